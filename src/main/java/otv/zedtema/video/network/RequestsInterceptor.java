/*
 * Signs each outgoing OkHttp request, tags it with a device id, and reads the JSON body to decide
 * between success and a token failure. Each attempt starts from the original request: the user
 * token goes into the query, a signature over timestamp, relative URL, body and method becomes the
 * Authorization header, and x-tema-debug gets the device id. parseResponse reads the body, has the
 * ServiceClient parse it, and rebuilds the response so later readers still get the text. A 403
 * code makes it refresh the session and resend once, re-signed with the new token. The optional
 * listener is told of the request and of the outcome.
 */
package otv.zedtema.video.network;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import otv.zedtema.video.network.model.DataResponse;
import otv.zedtema.video.network.model.ObjectDataResponse;
import otv.zedtema.video.util.Logger;

public class RequestsInterceptor implements Interceptor
{
	/**
	 * Shared by signing and parsing: it supplies the user token and base URL for each signature,
	 * parses bodies, and refreshes the session.
	 */
	private final ServiceClient serviceClient;
	/**
	 * Not final and may stay null; every call on it is guarded.
	 */
	private RequestsListener listener;
	private final String deviceId;

	public RequestsInterceptor( ServiceClient serviceClient, String deviceId )
	{
		this.serviceClient = serviceClient;
		this.deviceId = deviceId;
	}

	public void setListener( RequestsListener listener )
	{
		this.listener = listener;
	}

	@Override
	public Response intercept( Chain chain ) throws IOException
	{
		// Kept unmodified, so each signing pass starts from the placeholder and picks up a token
		// changed by refreshSession.
		Request originalRequest = chain.request();
		if ( listener != null )
		{
			listener.onRequest( originalRequest );
		}
		Response response = null;
		while ( response == null )
		{
			// Built fresh on each pass, with a new timestamp from AuthEncoder, so the resend below
			// does not reuse the first signature.
			Request signedRequest = addDeviceIdHeader( signRequest( originalRequest ) );
			Logger.logTagged( "Authorization", "<redacted>" );
			Logger.logTagged( "Device specific id", signedRequest.headers().get( "x-tema-debug" ) );

			StatusCodeCheckModel statusCodeCheck = parseResponse( chain.proceed( signedRequest ), signedRequest );
			if ( statusCodeCheck.isForbidden() )
			{
				// Must run before re-signing, because replaceUserToken reads getUserToken(); only
				// one resend is made, and a second 403 is returned as it comes.
				serviceClient.refreshSession();
				Request resentRequest = addDeviceIdHeader( signRequest( originalRequest ) );
				statusCodeCheck = parseResponse( chain.proceed( resentRequest ), resentRequest );
				response = statusCodeCheck.getResponse();
			}
			else
			{
				response = statusCodeCheck.getResponse();
			}
			// The listener outcome comes from the check of the response handed back, the resent
			// one after a session refresh.
			if ( statusCodeCheck.isSuccess() )
			{
				if ( listener != null )
				{
					listener.onSuccess( response );
				}
			}
			else
			{
				if ( listener != null )
				{
					listener.onFailure( response );
				}
			}
		}
		return response;
	}

	/**
	 * Called after signRequest on each attempt and replaces any x-tema-debug value with deviceId;
	 * the signature does not cover headers.
	 */
	private Request addDeviceIdHeader( Request originalRequest )
	{
		return originalRequest.newBuilder()
				.removeHeader( "x-tema-debug" )
				.header( "x-tema-debug", deviceId ).build();
	}

	private Request signRequest( Request originalRequest )
	{
		Request modifiedRequest = replaceUserToken( originalRequest );
		String timestamp = AuthEncoder.getTimestamp();
		// The signature covers only timestamp, URL relative to the base URL with its query, body
		// text and upper-case method.
		String signature = AuthEncoder.signRequest( timestamp,
				relativePath( modifiedRequest ),
				bodyToString( modifiedRequest.body() ),
				requestMethod( modifiedRequest ) );
		String authorizationHeader = AuthEncoder.buildAuthorizationHeader( timestamp, signature );
		return modifiedRequest.newBuilder()
				.removeHeader( "Authorization" )
				.header( "Authorization", authorizationHeader ).build();
	}

	private String bodyToString( RequestBody body )
	{
		try
		{
			final Buffer buffer = new Buffer();
			// A null body, or an IOException while writing it, is signed as the empty string.
			if ( body != null )
			{
				body.writeTo( buffer );
				return buffer.readUtf8();
			}
		}
		catch ( IOException e )
		{
			Logger.logException( e );
		}
		return "";
	}

	private Request replaceUserToken( Request request )
	{
		String encodedQuery = request.url().encodedQuery();
		if ( encodedQuery != null )
		{
			// The {user_token} placeholder as it appears URL-encoded in the query; only its first
			// occurrence is replaced.
			final String tokenPlaceholder = "%7Buser_token%7D";
			if ( encodedQuery.contains( tokenPlaceholder ) )
			{
				final String userToken = serviceClient.getUserToken();
				final HttpUrl url = request.url().newBuilder().encodedQuery( encodedQuery.replaceFirst( tokenPlaceholder, userToken ) ).build();

				return request.newBuilder()
						.url( url ).build();
			}
		}
		return request;
	}

	private String requestMethod( Request request )
	{
		return request.method().toUpperCase();
	}

	private String relativePath( Request request )
	{
		// Example: with base URL B, the URL B + "v1/items?x=1" gives "v1/items?x=1"; the query
		// stays in the signed path.
		String url = request.url().toString();
		return url.replace( serviceClient.getBaseUrl(), "" );
	}

	/**
	 * A response body can be read only once, so its text is kept and put back into a rebuilt
	 * response with the response's own media type. An IOException while reading is logged and
	 * rethrown, so the caller gets the failure instead of a consumed response.
	 */
	private StatusCodeCheckModel parseResponse( Response response, Request request ) throws IOException
	{
		String json = null;
		DataResponse dataResponse = null;
		try
		{
			json = response.body().string();
			dataResponse = serviceClient.parseDataResponse( json );
		}
		catch ( IOException e )
		{
			Logger.logException( e );
			throw e;
		}
		catch ( JsonSyntaxException e )
		{
			// A body that is not valid JSON is rethrown with the raw text and the request URL in
			// the message.
			throw new JsonSyntaxException( "Unable to parse json: " + json + " from " + request.url() );
		}
		Integer code = null;
		boolean success = false;

		if ( json != null && dataResponse != null )
		{
			code = dataResponse.getCode();
			success = dataResponse.isSuccess();
			// token errors reported without a code are treated as 403
			if ( code == null )
			{
				final String message = dataResponse.getMessage();
				if ( "InvalidAccessToken".equals( message ) || "UserNotFound".equals( message ) )
				{
					code = 403;
				}
			}
		}

		if ( json != null )
		{
			final MediaType type = response.body().contentType();
			final ResponseBody body = ResponseBody.create( type, json );
			response = response.newBuilder().body( body ).build();
		}
		// success comes from the body's own flag, and the code from the body or the token mapping,
		// not from the HTTP status line.
		return new StatusCodeCheckModel( response, code, success );
	}

	/**
	 * Called synchronously from intercept: onRequest once, then onSuccess or onFailure once for
	 * the response that intercept returns.
	 */
	public interface RequestsListener
	{
		void onRequest( Request request );

		void onSuccess( Response response );

		void onFailure( Response response );
	}

	/**
	 * The code is null when the body had no code and was not mapped to 403.
	 */
	private class StatusCodeCheckModel
	{
		private final Response response;
		private final Integer code;
		private final boolean success;

		private StatusCodeCheckModel( Response response, Integer code, boolean success )
		{
			this.response = response;
			this.code = code;
			this.success = success;
		}

		public boolean isForbidden()
		{
			// Only an explicit 403 in the body, or one mapped from a token message, leads to a
			// session refresh.
			return code != null && code == 403;
		}

		public Response getResponse()
		{
			return response;
		}

		public boolean isSuccess()
		{
			return success;
		}
	}

	/**
	 * Supplies the interceptor with response parsing, session refresh and URL data from the service API
	 */
	public interface ServiceClient
	{
		ObjectDataResponse parseDataResponse( String json );

		void refreshSession();

		String getUserToken();

		String getBaseUrl();
	}
}
