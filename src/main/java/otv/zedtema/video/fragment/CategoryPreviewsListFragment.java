/*
 * Lists the contents of one category, whose id comes from the fragment arguments, and tells the
 * host the season of the chosen content. loadContent clears the cached category and contents and
 * requests the category with its contents. The CategoryResponseEvent handler reads both back from
 * the local database, updates the title and list, and opens the content directly when there is
 * only one.
 */
package otv.zedtema.video.fragment;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import otv.zedtema.video.adapter.PreviewsListAdapter;
import otv.zedtema.video.adapter.PreviewsListAdapter.PreviewItemModel;
import otv.zedtema.video.db.ormlite.model.ApiImage;
import otv.zedtema.video.db.ormlite.model.Category;
import otv.zedtema.video.db.ormlite.model.Content;
import otv.zedtema.video.eventbus.event.network.DataResponseEvent;
import otv.zedtema.video.network.PicassoImageLoader.Image;
import otv.zedtema.video.util.Logger;

public class CategoryPreviewsListFragment extends PreviewsListFragment {

    private String title = null;
    private Category category;
    private List<Content> contents;
    private String categoryId;
    private CategoryPreviewsListFragmentEventsListener listener;

    /**
     * The id travels in the arguments bundle under key "id" so it survives re-creation; onAttach
     * reads it back.
     */
    public static BaseFragment newInstance(String categoryId) {
        BaseFragment fragment = new CategoryPreviewsListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", categoryId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        categoryId = getArguments().getString("id");
        if (!(context instanceof CategoryPreviewsListFragmentEventsListener)) {
            throw new RuntimeException(
                    "Host activity must implement CategoryPreviewsListFragmentEventsListener");
        }
        listener = (CategoryPreviewsListFragmentEventsListener) context;
    }

    @Override
    protected void loadContent() {
        category = null;
        contents = null;
        getApiManager().requestCategory(categoryId, true);
    }

    @Override
    protected boolean isContentLoaded() {
        // Both must be read; either still null after loadContent counts as not loaded.
        if (category == null) {
            return false;
        }
        return contents != null;
    }

    @Override
    protected ListAdapter createAdapter() {
        List<PreviewItemModel> items = new ArrayList<>();
        int size = contents != null ? contents.size() : 0;
        // The category icon is resolved only when there are contents; with none the adapter is
        // empty.
        if (size > 0) {
            ApiImage categoryImage = category.getIcon();
            String categoryImageUrl = null;
            if (categoryImage != null) {
                // Asks for a 100 by 100 pattern URL and falls back to the original; with no usable
                // URL the Image is built from 0 alone.
                categoryImageUrl = categoryImage.getPattern(100, 100);
                if (categoryImageUrl == null) {
                    categoryImageUrl = categoryImage.getOriginal();
                }
            }
            Image image;
            if (categoryImageUrl != null) {
                image = new Image(categoryImageUrl, 0);
            } else {
                image = new Image(0);
            }
            for (Content content : contents) {
                // Every item shares the same category Image as its second image.
                items.add(toPreviewItem(content, image));
            }
        }
        PreviewsListAdapter adapter = new PreviewsListAdapter(getContext(), items);
        adapter.setEventsListener(this);
        return adapter;
    }

    public PreviewItemModel toPreviewItem(Content content, Image image) {
        ApiImage thumbnail = content.getThumbnail();
        String imageUrl = null;
        if (thumbnail != null) {
            // Unlike the category icon, the thumbnail pattern is taken without a size.
            imageUrl = thumbnail.getPattern();
            if (imageUrl == null) {
                imageUrl = thumbnail.getOriginal();
            }
        }
        Image previewImage = null;
        if (imageUrl != null) {
            previewImage = new Image(imageUrl, null);
        }
        return new PreviewItemModel(content.getId(), content.getName(),
                content.getContentDescriptionSeason(),
                null,
                previewImage,
                image, true);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(DataResponseEvent.CategoryResponseEvent event) {
        // Reloads on every event, whatever its success flag, since category and contents are
        // reread from the database.
        loadCategory();
        loadContents();
        updateTitle();
        onContentChanged();
        // Directly navigate to the content if there is only one
        if (contents.size() == 1) {
            requestRefresh();
            openContent(contents.get(0).getId());
        } else {
            updateTitle();
            onContentChanged();
        }
    }

    @Override
    protected void updateTitle() {
        // The title is cached in a field because getTitle is called back by the base class; before
        // the category loads it is null.
        this.title = category != null ? category.getName() : null;
        super.updateTitle();
    }

    private void loadCategory() {
        category = getDatabaseManager().getCategory(categoryId);
    }

    private void loadContents() {
        contents = new ArrayList<>(
                getDatabaseManager().getCategoryContentsSortedBySeason(1, categoryId));
    }


    @Override
    protected String getTitle() {
        return title;
    }

    @Override
    public void onPlayClick(String itemId) {
        super.onPlayClick(itemId);
        openContent(itemId);
    }

    @Override
    public void onPreviewClick(String itemId) {
        super.onPreviewClick(itemId);
        openContent(itemId);
    }

    private void openContent(String itemId) {
        Content item = getDatabaseManager().getCategoryContent(itemId);
        // A content missing from the database is ignored.
        if (item == null) {
            return;
        }

        int season;
        try {
            // Season comes from the attribute value when present, parsed as an integer, and
            // otherwise from the season number field. For example an attribute value of "2" gives
            // season 2, while a non-numeric value is logged and falls back to season 1.
            season = (item.getAttr() != null && item.getAttr().getSeason() != null) ?
                    Integer.valueOf(item.getAttr().getSeason().getValue()) : item.getSeason_number();
        } catch (NumberFormatException e) {
            Logger.logException(e);
            season = 1;
        }
        // The category id, not the content id, goes to the host along with the season.
        listener.onContentSelected(season, categoryId);
    }

    public interface CategoryPreviewsListFragmentEventsListener {

        void onContentSelected(Integer season, String categoryId);
    }
}
