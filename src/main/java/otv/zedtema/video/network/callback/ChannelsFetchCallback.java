/*
 * Stores TV channels from a channel list response and posts a ChannelsResponseEvent. On failure
 * with an empty channel table it inserts the HardcodeUtils channel list instead, so a first fetch
 * that fails still leaves channels to show.
 */
package otv.zedtema.video.network.callback;

import android.content.Context;

import java.util.List;

import otv.zedtema.video.db.ormlite.DataMapUtils;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.eventbus.event.network.DataResponseEvent;
import otv.zedtema.video.network.model.DataResponse;
import otv.zedtema.video.network.model.TvChannel;
import otv.zedtema.video.util.HardcodeUtils;

import retrofit.RetrofitError;

public class ChannelsFetchCallback extends NetworkCallback<List<TvChannel>>
{
	/**
	 * Key for the fetch time, so separate channel fetches keep separate times.
	 */
	private final String prefKey;

	public ChannelsFetchCallback( Context context, String prefKey )
	{
		super( context );
		this.prefKey = prefKey;
	}

	@Override
	protected void onSuccess( DataResponse<List<TvChannel>> response )
	{
		getPreferences().setChannelsFetchTime( prefKey, System.currentTimeMillis() );
		List<TvChannel> channels = response.getData();
		List<otv.zedtema.video.db.ormlite.model.TvChannel> ormliteChannels = DataMapUtils.mapTvChannels( channels );
		// The mapped list goes through HardcodeUtils.addMissingChannels before the insert, so any
		// channels it adds are inserted in the same call.
		HardcodeUtils.addMissingChannels( ormliteChannels );
		getDatabaseManager().insertChannels( ormliteChannels );
	}

	@Override
	protected Object buildSuccessEvent( DataResponse<List<TvChannel>> response )
	{
		return new DataResponseEvent.ChannelsResponseEvent( response );
	}

	@Override
	protected void onFailure( RetrofitError error )
	{
		OrmliteDatabaseManager databaseManager = getDatabaseManager();
		long count = databaseManager.countChannels();
		// Only an empty table gets the built-in channels; rows from an earlier fetch stay as they
		// are.
		if ( count == 0L )
		{
			databaseManager.insertChannels( HardcodeUtils.getAllChannels() );
		}
	}

	@Override
	protected Object buildFailureEvent( RetrofitError error )
	{
		return new DataResponseEvent.ChannelsResponseEvent( error );
	}


}
