package otv.zedtema.video.network;

import android.util.Base64;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs API requests with the same scheme as the ad client's ZedAdsApiAuthEncoder: a signing key
 * is made as Base64(HmacSHA256) of the HTTP method keyed with the timestamp; with it the base string
 * CLIENT_ID={ID};HTTPVerb={method};PATH={path};QUERY={MD5 of query};BODY={MD5 of body};TIMESTAMP={timestamp};
 * is signed, again as Base64(HmacSHA256). Path and query come from the URL relative to the base URL.
 */
public class AuthEncoder
{
	private static final String CLIENT_ID = "otv-android";

	/**
	 * Seconds since the epoch.
	 */
	public static String getTimestamp()
	{
		return String.valueOf( System.currentTimeMillis() / 1000L );
	}

	public static String signRequest( String timestamp, String relativePath, String body, String httpMethod )
	{
		int queryStart = relativePath.indexOf( '?' );
		String path = queryStart < 0 ? relativePath : relativePath.substring( 0, queryStart );
		String query = queryStart < 0 ? "" : relativePath.substring( queryStart + 1 );
		String secretKey = hmacSha256( httpMethod, timestamp );
		String signatureBaseString = "CLIENT_ID=" + CLIENT_ID +
				";HTTPVerb=" + httpMethod +
				";PATH=" + path +
				";QUERY=" + md5Hex( query ) +
				";BODY=" + md5Hex( body ) +
				";TIMESTAMP=" + timestamp + ";";
		return hmacSha256( signatureBaseString, secretKey );
	}

	public static String buildAuthorizationHeader( String timestamp, String signature )
	{
		return "Signature client_id=\"" + CLIENT_ID + "\",algorithm=\"hmac-sha256\",timestamp=\"" + timestamp + "\",signature=\"" + signature + "\"";
	}

	private static String hmacSha256( String src, String key )
	{
		try
		{
			Mac sha256Hmac = Mac.getInstance( "HmacSHA256" );
			Key secretKey = new SecretKeySpec( key.getBytes( "UTF-8" ), "HmacSHA256" );
			sha256Hmac.init( secretKey );
			return Base64.encodeToString( sha256Hmac.doFinal( src.getBytes( "UTF-8" ) ), Base64.NO_WRAP );
		}
		catch ( Exception e )
		{
			throw new IllegalStateException( e );
		}
	}

	private static String md5Hex( String src )
	{
		try
		{
			byte[] digest = MessageDigest.getInstance( "MD5" ).digest( src.getBytes( "UTF-8" ) );
			StringBuilder sb = new StringBuilder();
			for ( byte b : digest )
			{
				sb.append( String.format( "%02x", b & 0xff ) );
			}
			return sb.toString();
		}
		catch ( Exception e )
		{
			throw new IllegalStateException( e );
		}
	}
}
