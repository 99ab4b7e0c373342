/*
 * Turns a list of Content rows into a preview list. PreviewsListFragment calls loadContent on
 * start, which runs the subclass's startLoading; the subclass stores its rows with setContents.
 * Once contents is non-null, onContentChanged builds an adapter of preview items from them. Row
 * events come back through the listener methods, which look contents up by id.
 */
package otv.zedtema.video.fragment;

import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import otv.zedtema.video.adapter.PreviewsListAdapter;
import otv.zedtema.video.adapter.PreviewsListAdapter.PreviewItemModel;
import otv.zedtema.video.db.ormlite.model.ApiImage;
import otv.zedtema.video.db.ormlite.model.Content;
import otv.zedtema.video.network.PicassoImageLoader.Image;
import tv.melnerel.com.video.activity.ContentVideoActivity;

/**
 * Lists stored contents as playable rows. Subclasses read them from the database in startLoading
 * and hand them over through setContents; a tap on a row or its play button opens the player.
 */
public abstract class ContentPreviewsListFragment extends PreviewsListFragment {

    /**
     * Null until setContents runs; that null is what isContentLoaded reports as not loaded.
     */
    private List<? extends Content> contents;

    protected abstract void startLoading();

    /**
     * Only stores the list. Rows change at the next onContentChanged, which runs right after
     * loadContent in onStart and reload, or when the subclass calls it.
     */
    protected void setContents(List<? extends Content> contents) {
        this.contents = contents;
    }

    @Override
    protected void loadContent() {
        startLoading();
    }

    @Override
    protected boolean isContentLoaded() {
        return contents != null;
    }

    @Override
    protected ListAdapter createAdapter() {
        List<PreviewItemModel> items = new ArrayList<>();
        // Runs only when isContentLoaded is true, so contents is non-null here; an empty list
        // gives an empty adapter.
        for (Content content : contents) {
            items.add(toPreviewItem(content));
        }
        PreviewsListAdapter adapter = new PreviewsListAdapter(getContext(), items);
        // Row clicks come back to this fragment's onPlayClick, onPreviewClick and onInfoClick.
        adapter.setEventsListener(this);
        return adapter;
    }

    /**
     * The description goes in the info slot, so the info button shows only for contents that have
     * one.
     */
    private PreviewItemModel toPreviewItem(Content content) {
        ApiImage thumbnail = content.getThumbnail();
        String imageUrl = null;
        if (thumbnail != null) {
            // The pattern URL is preferred; the original is used only when the thumbnail has no
            // pattern, and a content without a thumbnail gets no image.
            imageUrl = thumbnail.getPattern();
            if (imageUrl == null) {
                imageUrl = thumbnail.getOriginal();
            }
        }
        return new PreviewItemModel(content.getId(), content.getName(),
                content.getContentDescription(), content.getDescription(),
                imageUrl != null ? new Image(imageUrl, null) : null, null, true);
    }

    private Content findContent(String id) {
        for (Content content : contents) {
            // Linear search by id: the first match wins, and an unknown id gives null.
            if (content.getId().equals(id)) {
                return content;
            }
        }
        return null;
    }

    @Override
    public void onPlayClick(String id) {
        super.onPlayClick(id);
        startActivity(ContentVideoActivity.newIntent(getContext(), id));
    }

    @Override
    public void onPreviewClick(String id) {
        super.onPreviewClick(id);
        startActivity(ContentVideoActivity.newIntent(getContext(), id));
    }

    @Override
    public void onInfoClick(String id) {
        super.onInfoClick(id);
        Content content = findContent(id);
        // An id no longer in the list, for example after a reload, shows nothing.
        if (content != null) {
            new AlertDialog.Builder(getContext())
                    .setTitle(content.getName())
                    .setMessage(content.getDescription())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
