/*
 * Lists every VOD category as a preview item and passes a clicked one to the host activity.
 * loadContent clears the cached list and asks the API manager for categories. When the
 * CategoriesResponseEvent arrives, the list is reread from the local database and onContentChanged
 * is signalled. isContentLoaded stays false in between.
 */
package otv.zedtema.video.fragment;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import otv.zedtema.video.R;
import otv.zedtema.video.adapter.PreviewsListAdapter;
import otv.zedtema.video.adapter.PreviewsListAdapter.PreviewItemModel;
import otv.zedtema.video.db.ormlite.model.ApiImage;
import otv.zedtema.video.db.ormlite.model.Category;
import otv.zedtema.video.eventbus.event.network.DataResponseEvent;
import otv.zedtema.video.network.PackageType;
import otv.zedtema.video.network.PicassoImageLoader.Image;

public class CategoriesPreviewsListFragment extends PreviewsListFragment {

    /**
     * Null means not loaded yet; loadContent resets it and the categories event fills it from the
     * database.
     */
    private List<Category> categories;

    private CategoriesPreviewsListFragmentEventsListener listener;

    public static BaseFragment newInstance() {
        return new CategoriesPreviewsListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host lacking this listener fails at attach rather than at the first click.
        if (!(context instanceof CategoriesPreviewsListFragmentEventsListener)) {
            throw new RuntimeException(
                    "Host activity must implement CategoriesPreviewsListFragmentEventsListener");
        }
        listener = (CategoriesPreviewsListFragmentEventsListener) context;
    }

    @Override
    protected void loadContent() {
        categories = null;
        // The result isn't taken from this call; it arrives later as a CategoriesResponseEvent.
        getApiManager().fetchCategories(PackageType.VOD, false);
    }

    @Override
    protected boolean isContentLoaded() {
        return categories != null;
    }

    @Override
    protected ListAdapter createAdapter() {
        List<PreviewItemModel> items = new ArrayList<>();
        int size = categories != null ? categories.size() : 0;
        if (size > 0) {
            for (Category c : categories) {
                items.add(toPreviewItem(c));
            }
        }
        PreviewsListAdapter adapter = new PreviewsListAdapter(getContext(), items);
        adapter.setEventsListener(this);
        return adapter;
    }

    public static PreviewItemModel toPreviewItem(Category category) {
        return toPreviewItem(category, false);
    }

    public static PreviewItemModel toPreviewItem(Category category, boolean enabled) {
        // Picks the icon's pattern URL and falls back to the original; with no icon or neither URL
        // the item gets no image. For example an icon with pattern null and original set yields an
        // Image built from the original.
        ApiImage icon = category.getIcon();
        String imageUrl = null;
        if (icon != null) {
            imageUrl = icon.getPattern();
            if (imageUrl == null) {
                imageUrl = icon.getOriginal();
            }
        }
        Image image = null;
        if (imageUrl != null) {
            image = new Image(imageUrl, null);
        }
        return new PreviewItemModel(category.getId(), category.getName(), null,
                category.getDescription(), image,
                null, false, enabled);
    }

    @Override
    public void onPreviewClick(String id) {
        super.onPreviewClick(id);
        if (id == null) {
            // A null id is ignored; otherwise the category is looked up in the database, not in
            // the cached list, before the host is told.
            return;
        }
        Category category = getDatabaseManager().getCategory(id);
        notifyCategoryClicked(category);

    }

    @Override
    public void onInfoClick(String id) {
        super.onInfoClick(id);
        showCategoryById(id);
    }

    private void showCategoryById(String id) {
        Category category = null;
        // Linear search of the cached list by id; an unknown id shows no dialog.
        for (Category c : categories) {
            if (id.equals(c.getId())) {
                category = c;
                break;
            }
        }
        if (category != null) {
            showInfoDialog(category.getName(), category.getDescription());
        }

    }

    private void showInfoDialog(String name, String description) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(name);
        alertDialogBuilder.setMessage(description);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
        alertDialogBuilder.show();
    }

    private void notifyCategoryClicked(Category category) {
        listener.onCategorySelected(category);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(DataResponseEvent.CategoriesResponseEvent event) {
        loadData();
        onContentChanged();
    }


    private void loadData() {
        categories = getDatabaseManager().getCategories();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.all_videos);
    }

    public interface CategoriesPreviewsListFragmentEventsListener {

        void onCategorySelected(Category category);
    }
}
