package otv.zedtema.video.network.callback;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.List;

import otv.zedtema.video.eventbus.event.network.DataResponseEvent;
import otv.zedtema.video.network.model.ContentUrl;
import otv.zedtema.video.network.model.DataResponse;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

/**
 * Nothing is stored. The content URLs reach subscribers only through the posted events.
 */
public class ContentUrlFetchCallback extends NetworkCallback<List<ContentUrl>>
{

	private final String contentId;

	public ContentUrlFetchCallback( Context context, String contentId )
	{
		super( context );
		this.contentId = contentId;
	}

	@Override
	protected void onSuccess( DataResponse<List<ContentUrl>> response )
	{

	}

	@Override
	protected void onFailure( RetrofitError error )
	{

	}

	@Override
	protected Object buildSuccessEvent( DataResponse<List<ContentUrl>> response )
	{
		return new DataResponseEvent.ContentUrlResponseEvent( response, contentId, response );
	}

	@Override
	protected Object buildFailureEvent( RetrofitError error )
	{
		DataResponse<List<ContentUrl>> response = null;
		String errorMessage = null;
		try
		{
			// The error body is parsed only to get the server's message. The catch covers errors
			// with no response, no body, a body that is not a byte array or not JSON, and then
			// errorMessage stays null.
			byte[] byteArray = ((TypedByteArray) error.getResponse().getBody()).getBytes();
			String json = new String( byteArray );
			response = new Gson().fromJson( json, DataResponse.class );
		}
		catch ( NullPointerException | ClassCastException | JsonParseException e )
		{
			// do nothing
		}
		if ( response != null )
		{
			errorMessage = response.getMessage();
		}
		return new DataResponseEvent.ContentUrlResponseEvent( error, errorMessage, contentId );
	}


}
