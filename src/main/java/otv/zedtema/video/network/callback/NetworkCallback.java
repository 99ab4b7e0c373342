/*
 * Base for Retrofit callbacks whose body is a DataResponse. On success it runs the subclass's
 * onSuccess, then posts the event from buildSuccessEvent. On failure it runs onFailure, then posts
 * the event from buildFailureEvent. Subclasses do their storage work through the database and
 * preference singletons, obtained from the shared application context.
 */
package otv.zedtema.video.network.callback;

import android.content.Context;

import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.eventbus.EventHelper;
import otv.zedtema.video.network.model.DataResponse;
import otv.zedtema.video.util.prefs.DataSyncPreferencesManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the raw Callback, so success gets an Object; the cast there throws if the body is not
 * a DataResponse, and T itself is not checked.
 */
public abstract class NetworkCallback<T> implements Callback
{
	private final Context context;

	@SuppressWarnings("unchecked")
	@Override
	public void success( Object o, Response response )
	{
		dispatchResponse( (DataResponse<T>) o, response );
	}

	public NetworkCallback( Context context )
	{
		// Only the application context is kept, so a callback that outlives an Activity does not
		// hold on to it.
		this.context = context.getApplicationContext();
	}


	public final void dispatchResponse( DataResponse<T> response, Response rawResponse )
	{
		// Storage runs before the event is posted, so subscribers that read the database on the
		// event see the saved data.
		onSuccess( response );
		postEvent( buildSuccessEvent( response ) );
	}

	@Override
	public final void failure( RetrofitError error )
	{
		onFailure( error );
		postEvent( buildFailureEvent( error ) );
	}

	protected abstract void onSuccess( DataResponse<T> response );

	protected abstract void onFailure( RetrofitError error );

	protected abstract Object buildSuccessEvent( DataResponse<T> response );

	protected abstract Object buildFailureEvent( RetrofitError error );

	protected OrmliteDatabaseManager getDatabaseManager()
	{
		return OrmliteDatabaseManager.getInstance( context );
	}

	protected DataSyncPreferencesManager getPreferences()
	{
		return DataSyncPreferencesManager.getInstance( context );
	}

	protected Context getContext()
	{
		return context;
	}

	private void postEvent( Object event )
	{
		EventHelper.postEvent( event );
	}
}
