/*
 * Binds preview items to rows inflated from one layout: title, description, preview image,
 * optional icon, info and play buttons, and an indicator view. Taps on the preview image, the info
 * button and the play button are reported to a single events listener, passing the item's id. The
 * constructor copies the given list, and all reads go through that copy; each PreviewItemModel is
 * immutable once built. The imagesEnabled flag is passed to every image load, so it must be set
 * before rows are drawn, as the circular pager does.
 */
package otv.zedtema.video.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import otv.zedtema.video.R;
import otv.zedtema.video.network.PicassoImageLoader;

public class PreviewsListAdapter extends ArrayAdapter {

    private ArrayList<PreviewItemModel> items;
    private final LayoutInflater inflater;
    /**
     * May be null, or set at any time, because each click handler reads it only when the click
     * happens.
     */
    private PreviewsListEventsListener eventsListener;
    private boolean imagesEnabled;

    /**
     * Every callback receives the id of the item that the row showed when it was bound.
     */
    public interface PreviewsListEventsListener {
        void onPreviewClick(String previewId);
        void onInfoClick(String previewId);
        void onPlayClick(String previewId);
    }

    /**
     * A null infoUrl hides the info button, a null description hides the description and a null
     * iconImage hides the icon. playable shows the play button, and free shows the indicator view.
     */
    public static class PreviewItemModel {
        public final String id, title, description, infoUrl;
        public final boolean playable;
        public final boolean free;
        public final PicassoImageLoader.Image previewImage;
        public final PicassoImageLoader.Image iconImage;

        /**
         * Short form: free is set to false, so the indicator stays hidden.
         */
        public PreviewItemModel(String id, String title, String description, String infoUrl, PicassoImageLoader.Image previewImage, PicassoImageLoader.Image iconImage, boolean playable) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.infoUrl = infoUrl;
            this.previewImage = previewImage;
            this.iconImage = iconImage;
            this.playable = playable;
            this.free = false;
        }

        public PreviewItemModel(String id, String title, String description,
                                String infoUrl, PicassoImageLoader.Image previewImage,
                                PicassoImageLoader.Image iconImage, boolean playable, boolean free) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.infoUrl = infoUrl;
            this.previewImage = previewImage;
            this.iconImage = iconImage;
            this.playable = playable;
            this.free = free;
        }
    }

    @Override
    public Object getItem(int i) {
        // Returns the model from the private copy, not from the list held by the base class.
        return getItemModel(i);
    }

    public PreviewsListAdapter(Context context, List<PreviewItemModel> previewItemModelList) {
        super(context, R.layout.list_item_preview, previewItemModelList);
        // A null list gives a null copy, and getCount then reports zero rows.
        items = previewItemModelList != null ? new ArrayList<PreviewItemModel>(previewItemModelList) : null;
        inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imagesEnabled = true;
    }

    public void setImagesEnabled(boolean imagesEnabled) {
        this.imagesEnabled = imagesEnabled;
    }

    public void setEventsListener(PreviewsListEventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        final ViewHolder viewHolder;
        if (view != null) {
            viewHolder = (ViewHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.list_item_preview, parent, false);

            viewHolder = new ViewHolder((TextView) view.findViewById(R.id.previewListItemTitleIv),
                    (TextView) view.findViewById(R.id.previewListItemDescriptionTv),
                    (ImageButton) view.findViewById(R.id.previewListItemInformationIb),
                    (ImageView) view.findViewById(R.id.previewListItemPreviewIv),
                    (ImageView) view.findViewById(R.id.previewListItemIconIv),
                    (ImageButton) view.findViewById(R.id.previewListItemPlayIb),
                    view.findViewById(R.id.previewListItemPaidIndicatorView));
            view.setTag(viewHolder);
        }

        final PreviewItemModel previewItem = getItemModel(position);

        // Visibility is set on every bind because a recycled row keeps the previous item's state.
        // The play listener is replaced only when the button is shown.
        viewHolder.playButton.setVisibility(previewItem.playable ? View.VISIBLE : View.GONE);
        final String id = previewItem.id;
        if (previewItem.playable) {
            // The handler keeps this item's id rather than the position, so a tap reports the item
            // bound to the row.
            viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (eventsListener != null) {
                        eventsListener.onPlayClick(id);
                    }
                }
            });
        }

        String infoUrl = previewItem.infoUrl;
        // Only null hides the info button; an empty URL still shows it.
        final boolean hasInfoUrl = infoUrl != null;
        viewHolder.infoButton.setVisibility(hasInfoUrl ? View.VISIBLE : View.GONE);
        if (hasInfoUrl) {
            viewHolder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (eventsListener != null) {
                        eventsListener.onInfoClick(id);
                    }
                }
            });
        }

        // Unlike the buttons, the preview image always gets a handler.
        viewHolder.previewIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (eventsListener != null) {
                    eventsListener.onPreviewClick(id);
                }
            }
        });

        final boolean hasIcon = previewItem.iconImage != null;

        viewHolder.iconIv.setVisibility(hasIcon ? View.VISIBLE : View.GONE);

        if (hasIcon) {
            loadImage(viewHolder.iconIv, previewItem.iconImage);
        }
        // The preview image is loaded on every bind, whether or not previewImage is null, unlike
        // the icon.
        loadImage(viewHolder.previewIv, previewItem.previewImage);

        viewHolder.titleTv.setText(previewItem.title);

        final boolean hasDescription = previewItem.description != null;
        viewHolder.descriptionTv.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // When the description is hidden its text is not cleared, so a recycled row keeps the old
        // text out of sight.
        if (hasDescription) {
            viewHolder.descriptionTv.setText(previewItem.description);
        }

        // Visible exactly when free is true.
        viewHolder.paidIndicator.setVisibility(previewItem.free ? View.VISIBLE : View.GONE);
        return view;
    }

    private void loadImage(ImageView imageView, PicassoImageLoader.Image image) {
        // Fetches the loader from the adapter's context on each call and passes the current
        // imagesEnabled value.
        PicassoImageLoader.getInstance(getContext()).loadImage(imageView, image, imagesEnabled);
    }

    public PreviewItemModel getItemModel(int i) {
        // Throws when items is null or i is out of range, as List.get does; getCount keeps the
        // list view within range.
        return items.get(i);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Child views of one preview row, found once when the row is inflated and stored as its tag.
     */
    public static class ViewHolder {
        public final TextView titleTv, descriptionTv;
        public final ImageButton infoButton;
        public final ImageView previewIv;
        public final ImageView iconIv;
        public final ImageButton playButton;
        public final View paidIndicator;

        public ViewHolder(TextView titleTv, TextView descriptionTv, ImageButton infoButton, ImageView previewIv, ImageView iconIv, ImageButton playButton, View paidIndicator) {
            this.titleTv = titleTv;
            this.descriptionTv = descriptionTv;
            this.infoButton = infoButton;
            this.previewIv = previewIv;
            this.iconIv = iconIv;
            this.playButton = playButton;
            this.paidIndicator = paidIndicator;
        }
    }
}
