package otv.zedtema.video.network.callback;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Request callback, which also define additional inheritance methods which
 * behave differently for incoming success and error events if a request
 * was cancelled. Children are expected to use these methods instead of super ones
 *
 * @param <T> object data for requested resource
 */
public abstract class CancellableCallback<T> implements Callback<T>
{

	private boolean cancelled;

	private boolean finished;

	public CancellableCallback()
	{
		setCancelled( false );
		setFinished( false );
	}

	@Override
	public final void success( T o, Response response )
	{
		// finished is set even for a cancelled request, so it records delivery whether or not the
		// subclass hears about it.
		setFinished( true );
		if ( cancelled )
		{
			return;
		}
		onSuccess( o, response );
	}

	@Override
	public final void failure( RetrofitError error )
	{
		setFinished( true );
		if ( cancelled )
		{
			return;
		}
		onFailure( error );
	}

	private void setFinished( boolean finished )
	{
		this.finished = finished;
	}

	/**
	 * Cancelling only stops later results from reaching onSuccess or onFailure. The request itself
	 * keeps running.
	 */
	public void setCancelled( boolean cancelled )
	{
		this.cancelled = cancelled;
	}

	protected abstract void onSuccess( T o, Response response );

	protected abstract void onFailure( RetrofitError error );
}
