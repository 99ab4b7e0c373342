/*
 * Drives a list screen through three subclass hooks. onStart and reload call loadContent; then
 * onContentChanged asks isContentLoaded and either shows the loading view or sets a fresh adapter
 * from createAdapter. Views are bound in onCreateView, so onContentChanged does nothing before
 * that, and inflateLayout and removeView need it done. The click handlers are empty defaults that
 * subclasses extend.
 */
package otv.zedtema.video.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import otv.zedtema.video.R;
import otv.zedtema.video.adapter.PreviewsListAdapter;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;

/**
 * A list of preview rows above which subclasses may put header views. Content is loaded on start
 * and shown once the subclass says it is loaded.
 */
public abstract class PreviewsListFragment extends BaseFragment implements PreviewsListAdapter.PreviewsListEventsListener {

    private ViewGroup headerContainer;
    private ListView listView;
    private View loadingView;

    protected abstract void loadContent();

    protected abstract boolean isContentLoaded();

    protected abstract ListAdapter createAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_previews_list, container, false);
        headerContainer = (ViewGroup) view.findViewById(R.id.previews_header);
        listView = (ListView) view.findViewById(R.id.previews_list);
        loadingView = view.findViewById(R.id.previews_loading);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadContent();
        onContentChanged();
    }

    /**
     * Shows the loading view until the content is loaded, then a new adapter over it.
     */
    protected void onContentChanged() {
        // Before onCreateView has bound the views there is nothing to show, so the call is
        // skipped.
        if (listView == null) {
            return;
        }
        boolean loaded = isContentLoaded();
        loadingView.setVisibility(loaded ? View.GONE : View.VISIBLE);
        listView.setVisibility(loaded ? View.VISIBLE : View.GONE);
        if (loaded) {
            // A new adapter each time, so the list always matches the content, but its scroll
            // position is lost.
            listView.setAdapter(createAdapter());
        }
    }

    public void reload() {
        loadContent();
        onContentChanged();
    }

    protected ListAdapter getAdapter() {
        return listView != null ? listView.getAdapter() : null;
    }

    protected View inflateLayout(int layoutResId) {
        // Inflated with the header container as parent for layout params but attached by hand, so
        // the caller gets the new view rather than the container.
        View view = LayoutInflater.from(getContext()).inflate(layoutResId, headerContainer, false);
        headerContainer.addView(view);
        return view;
    }

    protected void removeView(View view) {
        headerContainer.removeView(view);
    }

    protected OrmliteDatabaseManager getDatabaseManager() {
        return OrmliteDatabaseManager.getInstance(getContext());
    }

    @Override
    public void onPreviewClick(String id) {
    }

    @Override
    public void onInfoClick(String id) {
    }

    @Override
    public void onPlayClick(String id) {
    }
}
