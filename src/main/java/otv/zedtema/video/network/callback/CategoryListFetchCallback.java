package otv.zedtema.video.network.callback;

import android.content.Context;

import otv.zedtema.video.db.ormlite.DataMapUtils;
import otv.zedtema.video.eventbus.event.network.DataResponseEvent;
import otv.zedtema.video.network.model.Category;
import otv.zedtema.video.network.model.DataResponse;

import retrofit.RetrofitError;

/**
 * Fetches a single category and saves it under the same category id and hidden-flag pair used for
 * its fetch time.
 */
public class CategoryListFetchCallback extends NetworkCallback<Category>
{
	private final String categoryId;
	private final boolean includeHidden;

	public CategoryListFetchCallback( Context context, String categoryId, boolean includeHidden )
	{
		super( context );
		this.categoryId = categoryId;
		this.includeHidden = includeHidden;
	}

	@Override
	protected void onSuccess( DataResponse<Category> response )
	{
		getPreferences().setCategoryFetchTime( categoryId, includeHidden, System.currentTimeMillis() );
		Category category = response.getData();
		final DataMapUtils.MappedCategory mappedCategory = DataMapUtils.mapCategory( category, includeHidden );
		getDatabaseManager().saveMappedCategory( mappedCategory, includeHidden );
	}

	@Override
	protected void onFailure( RetrofitError error )
	{

	}

	@Override
	protected Object buildSuccessEvent( DataResponse<Category> response )
	{
		// The event carries categoryId and includeHidden, so subscribers can tell which request it
		// answers.
		return new DataResponseEvent.CategoryResponseEvent( response, categoryId, includeHidden );
	}

	@Override
	protected Object buildFailureEvent( RetrofitError error )
	{
		return new DataResponseEvent.CategoryResponseEvent( error, categoryId, includeHidden );
	}


}
