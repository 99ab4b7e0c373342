/*
 * Replaces the locally stored history with the server's list. On success with non-null data it
 * clears the history table, maps the contents, and for each entry saves its genres and content
 * type, then the history row. A null data list leaves stored history untouched, while an empty
 * list clears it and saves nothing. A failure changes nothing here, and events go out through
 * NetworkCallback.
 */
package otv.zedtema.video.network.callback;

import android.content.Context;

import java.util.List;

import otv.zedtema.video.db.ormlite.DataMapUtils;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.db.ormlite.model.HistoryContent;
import otv.zedtema.video.eventbus.event.network.DataResponseEvent;
import otv.zedtema.video.network.model.Content;
import otv.zedtema.video.network.model.DataResponse;

import retrofit.RetrofitError;

public class HistoryListFetchCallback extends NetworkCallback<List<Content>>
{

	public HistoryListFetchCallback( Context context )
	{
		super( context );
	}

	@Override
	protected void onSuccess( DataResponse<List<Content>> response )
	{
		List<Content> contents = response.getData();
		// Checked before clearHistory, so a response with no data does not wipe what is stored.
		if ( contents == null )
		{
			return;
		}
		getDatabaseManager().clearHistory();
		saveHistory( contents );
	}

	@Override
	protected void onFailure( RetrofitError error )
	{

	}

	private void saveHistory( List<Content> history )
	{
		final OrmliteDatabaseManager databaseManager = getDatabaseManager();
		DataMapUtils.MappedHistoryContent[] mappedHistory = DataMapUtils.mapHistoryContents( history );
		saveHistoryContents( mappedHistory, databaseManager );
	}

	private void saveHistoryContents( DataMapUtils.MappedHistoryContent[] mappedHistory, OrmliteDatabaseManager database )
	{
		for ( DataMapUtils.MappedHistoryContent content : mappedHistory )
		{
			HistoryContent historyContent = content.getContent();
			// For each entry, genres and type are saved before its history row.
			database.insertGenres( content.getGenres() );
			database.saveContentType( content.getType() );
			database.saveHistoryContent( historyContent );
		}
	}

	@Override
	protected Object buildSuccessEvent( DataResponse<List<Content>> response )
	{
		return new DataResponseEvent.HistoryContentResponseEvent( response );
	}

	@Override
	protected Object buildFailureEvent( RetrofitError error )
	{
		return new DataResponseEvent.HistoryContentResponseEvent( error );
	}

}
