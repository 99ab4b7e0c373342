/*
 * Signs requests under a fixed client id: the relative URL is split into path and query before
 * both go to the encoder, and a caller takes one timestamp, signs with it and builds the
 * Authorization header from that same timestamp and signature.
 */
package otv.zedtema.video.network;

import com.melnerel.zedadslib.network.ZedAdsApiAuthEncoder;

/**
 * Signs API requests with the ad client's scheme, ZedAdsApiAuthEncoder, with no client secret and no base
 * path: path and query come from the URL relative to the base URL.
 */
public class AuthEncoder
{
	private static final String CLIENT_ID = "otv-android";

	/**
	 * One encoder, shared by every call.
	 */
	private static final ZedAdsApiAuthEncoder ENCODER = new ZedAdsApiAuthEncoder( CLIENT_ID, "", "" );

	/**
	 * Seconds since the epoch.
	 */
	public static String getTimestamp()
	{
		return String.valueOf( System.currentTimeMillis() / 1000L );
	}

	public static String signRequest( String timestamp, String relativePath, String body, String httpMethod )
	{
		// For /channels?access_token=x the path is /channels and the query access_token=x; with no
		// '?' the query is empty.
		int queryStart = relativePath.indexOf( '?' );
		String path = queryStart < 0 ? relativePath : relativePath.substring( 0, queryStart );
		String query = queryStart < 0 ? "" : relativePath.substring( queryStart + 1 );
		return ENCODER.buildSignature( timestamp, path, body, httpMethod, query );
	}

	public static String buildAuthorizationHeader( String timestamp, String signature )
	{
		return ENCODER.authorizationHeader( timestamp, signature );
	}
}
