/*
 * Answers a history-clear request only through the event bus: NetworkCallback calls the empty
 * handler, then posts the HistoryClearResponseEvent built here from the response or the error.
 */
package otv.zedtema.video.network.callback;

import android.content.Context;

import otv.zedtema.video.eventbus.event.network.DataResponseEvent;
import otv.zedtema.video.network.model.DataResponse;

import retrofit.RetrofitError;

/**
 * Clears no local data itself and only posts success or failure events.
 */
public class HistoryClearCallback extends NetworkCallback<Object>
{
	public HistoryClearCallback( Context context )
	{
		super( context );
	}

	/**
	 * Runs for any parsed body, whatever its success flag, so that flag reaches subscribers only
	 * inside the posted event.
	 */
	@Override
	protected void onSuccess( DataResponse<Object> response )
	{

	}

	@Override
	protected void onFailure( RetrofitError error )
	{

	}

	@Override
	protected Object buildSuccessEvent( DataResponse<Object> response )
	{
		return new DataResponseEvent.HistoryClearResponseEvent( response );
	}

	@Override
	protected Object buildFailureEvent( RetrofitError error )
	{
		return new DataResponseEvent.HistoryClearResponseEvent( error );
	}

}
