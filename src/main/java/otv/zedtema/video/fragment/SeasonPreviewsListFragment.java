/*
 * Lists the episodes of one season of a category, titled with the category's name. The season
 * number and category id travel as fragment arguments and are read back on attach. When loading
 * starts they drive the database queries.
 */
package otv.zedtema.video.fragment;

import android.content.Context;
import android.os.Bundle;

import otv.zedtema.video.db.ormlite.model.Category;

public class SeasonPreviewsListFragment extends ContentPreviewsListFragment {

    private static final String EXTRA_SEASON_NUMBER = "season_number";
    private static final String EXTRA_CATEGORY_ID = "categoryId";

    private int seasonNumber;
    private String categoryId;

    private Category category;
    private String categoryName;

    /**
     * seasonNumber is unboxed when put into the bundle, so passing null throws.
     */
    public static BaseFragment newInstance(Integer seasonNumber,
                                           String categoryId) {
        SeasonPreviewsListFragment fragment = new SeasonPreviewsListFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_SEASON_NUMBER, seasonNumber);
        args.putString(EXTRA_CATEGORY_ID, categoryId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        seasonNumber = getArguments().getInt(EXTRA_SEASON_NUMBER);
        categoryId = getArguments().getString(EXTRA_CATEGORY_ID);
    }

    @Override
    protected void startLoading() {
        // The category is fetched before updateTitle runs, because that method reads it; an
        // unknown id leaves the title null.
        category = getDatabaseManager().getCategory(categoryId);
        setContents(getDatabaseManager().getCategoryContentsSortedByEpisode(
                seasonNumber, categoryId));
        updateTitle();
    }

    @Override
    protected void updateTitle() {
        categoryName = category != null ? category.getName() : null;
        super.updateTitle();
    }

    @Override
    protected String getTitle() {
        return categoryName;
    }

}
