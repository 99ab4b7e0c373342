package otv.zedtema.video.network.callback;

import android.content.Context;

import otv.zedtema.video.db.ormlite.DataMapUtils;
import otv.zedtema.video.eventbus.event.network.DataResponseEvent;
import otv.zedtema.video.network.model.Category;
import otv.zedtema.video.network.model.DataResponse;

import retrofit.RetrofitError;

/**
 * Fetches a single category and saves it under the same category id and include-contents flag
 * pair used for its fetch time.
 */
public class CategoryListFetchCallback extends NetworkCallback<Category>
{
	private final String categoryId;
	private final boolean includeContents;

	public CategoryListFetchCallback( Context context, String categoryId, boolean includeContents )
	{
		super( context );
		this.categoryId = categoryId;
		this.includeContents = includeContents;
	}

	@Override
	protected void onSuccess( DataResponse<Category> response )
	{
		getPreferences().setCategoryFetchTime( categoryId, includeContents, System.currentTimeMillis() );
		Category category = response.getData();
		final DataMapUtils.MappedCategory mappedCategory = DataMapUtils.mapCategory( category, includeContents );
		getDatabaseManager().saveMappedCategory( mappedCategory, includeContents );
	}

	@Override
	protected void onFailure( RetrofitError error )
	{

	}

	@Override
	protected Object buildSuccessEvent( DataResponse<Category> response )
	{
		// The event carries categoryId and includeContents, so subscribers can tell which request it
		// answers.
		return new DataResponseEvent.CategoryResponseEvent( response, categoryId, includeContents );
	}

	@Override
	protected Object buildFailureEvent( RetrofitError error )
	{
		return new DataResponseEvent.CategoryResponseEvent( error, categoryId, includeContents );
	}


}
