/*
 * Refreshes the stored recommended contents from a response. The table is cleared when the body
 * reports success. A non-empty data list is then mapped and saved entry by entry: genres and
 * content type first, then the content row. The fetch time is recorded only when something is
 * saved. A failure changes nothing here, and NetworkCallback posts the events.
 */
package otv.zedtema.video.network.callback;

import android.content.Context;

import java.util.List;

import otv.zedtema.video.db.ormlite.DataMapUtils;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.db.ormlite.model.RecommendedContent;
import otv.zedtema.video.eventbus.event.network.DataResponseEvent;
import otv.zedtema.video.network.model.Content;
import otv.zedtema.video.network.model.DataResponse;

import retrofit.RetrofitError;

public class RecommendedListFetchCallback extends NetworkCallback<List<Content>>
{

	public RecommendedListFetchCallback( Context context )
	{
		super( context );
	}

	@Override
	protected void onSuccess( DataResponse<List<Content>> response )
	{
		// Clearing depends on the body's success flag, not on the data, so a successful empty list
		// leaves the table empty.
		if( response.isSuccess() )
		{
			getDatabaseManager().clearRecommendedContents();
		}
		List<Content> contents = response.getData();
		// Example: success with 0 items clears the table, saves nothing and keeps the old fetch
		// time; isSuccess false with 3 items keeps the old rows and adds the 3.
		if ( contents != null && contents.size() > 0 )
		{
			getPreferences().setRecommendedFetchTime( System.currentTimeMillis() );
			saveRecommended( contents );
		}
	}

	@Override
	protected void onFailure( RetrofitError error )
	{

	}

	private void saveRecommended( List<Content> recommended )
	{
		DataMapUtils.MappedRecommendedContent[] mappedRecommended = DataMapUtils.mapRecommendedContents( recommended );
		final OrmliteDatabaseManager databaseManager = getDatabaseManager();
		saveRecommendedContents( mappedRecommended, databaseManager );
	}

	private void saveRecommendedContents( DataMapUtils.MappedRecommendedContent[] mappedRecommended, OrmliteDatabaseManager database )
	{
		// For each entry, genres and type are saved before its recommended content row.
		for ( DataMapUtils.MappedRecommendedContent content : mappedRecommended )
		{
			RecommendedContent recommendedContent = content.getContent();
			database.insertGenres( content.getGenres() );
			database.saveContentType( content.getType() );
			database.saveRecommendedContent( recommendedContent );
		}
	}

	@Override
	protected Object buildSuccessEvent( DataResponse<List<Content>> response )
	{
		return new DataResponseEvent.RecommendedContentResponseEvent( response );
	}

	@Override
	protected Object buildFailureEvent( RetrofitError error )
	{
		return new DataResponseEvent.RecommendedContentResponseEvent( error );
	}

}
