/*
 * Handles a category list response. On success it records the fetch time for this package type and
 * include-contents pair. It then maps the categories with the same flag and saves each one.
 * NetworkCallback then posts a CategoriesResponseEvent on both paths, and a failure stores
 * nothing.
 */
package otv.zedtema.video.network.callback;

import android.content.Context;

import java.util.List;

import otv.zedtema.video.db.ormlite.DataMapUtils;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.eventbus.event.network.DataResponseEvent;
import otv.zedtema.video.network.model.Category;
import otv.zedtema.video.network.model.DataResponse;

import retrofit.RetrofitError;

/**
 * Stores the fetched category list and records when it was fetched, keyed by package type and
 * include-contents flag.
 */
public class CategoriesListFetchCallback extends NetworkCallback<List<Category>>
{

	private final boolean includeContents;
	private final String packageType;

	public CategoriesListFetchCallback( Context context, boolean includeContents, String packageType )
	{
		super( context );
		this.includeContents = includeContents;
		this.packageType = packageType;
	}

	@Override
	protected void onSuccess( DataResponse<List<Category>> response )
	{
		// Stamped before mapping and saving, so the time is recorded even if a later step throws.
		getPreferences().setCategoriesFetchTime( packageType, includeContents, System.currentTimeMillis() );
		List<Category> categories = response.getData();

		List<DataMapUtils.MappedCategory> mappedCategories = DataMapUtils.mapCategories( categories, includeContents );
		saveCategories( mappedCategories, includeContents );
	}

	/**
	 * Nothing is stored on failure; NetworkCallback still posts the failure event.
	 */
	@Override
	protected void onFailure( RetrofitError error )
	{

	}

	@Override
	protected Object buildSuccessEvent( DataResponse<List<Category>> response )
	{
		return new DataResponseEvent.CategoriesResponseEvent( response );
	}

	@Override
	protected Object buildFailureEvent( RetrofitError error )
	{
		return new DataResponseEvent.CategoriesResponseEvent( error );
	}

	private void saveCategories( List<DataMapUtils.MappedCategory> categories, boolean includeContents )
	{
		OrmliteDatabaseManager manager = OrmliteDatabaseManager.getInstance( getContext() );
		// Saved one at a time through the singleton manager; an empty list saves nothing.
		for ( DataMapUtils.MappedCategory category : categories )
		{
			manager.saveMappedCategory( category, includeContents );
		}
	}
}
