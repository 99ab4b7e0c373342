/*
 * Puts images into ImageViews through one Picasso instance bound to the application context,
 * choosing on each call between a bundled resource, a placeholder and a download. Every public
 * load ends in load, which clears the view or shows the placeholder when there is no URL, and
 * otherwise starts a Picasso request that uses the placeholder as the error image too. Channel
 * logos first try a bundled icon from HardcodeUtils.
 */
package otv.zedtema.video.network;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import otv.zedtema.video.db.ormlite.model.TvChannel;
import otv.zedtema.video.util.HardcodeUtils;

/**
 * Loads the app's images (channel logos, previews, icons) with one Picasso instance.
 */
public class PicassoImageLoader {

    private static PicassoImageLoader instance;

    private final Picasso picasso;

    private PicassoImageLoader(Context context) {
        // Picasso is given the application context, so the singleton keeps no activity alive.
        picasso = Picasso.with(context.getApplicationContext());
    }

    public static synchronized PicassoImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new PicassoImageLoader(context);
        }
        return instance;
    }

    public Picasso getPicasso() {
        return picasso;
    }

    public void loadChannelLogo(TvChannel channel, ImageView imageView, boolean fit) {
        // The placeholder is the default icon from HardcodeUtils.
        loadChannelLogo(channel, imageView, fit, HardcodeUtils.getDefaultIconResId());
    }

    /**
     * A bundled channel icon wins over the logo URL; without a channel or a URL the placeholder
     * is shown.
     */
    public void loadChannelLogo(TvChannel channel, ImageView imageView, boolean fit, int placeholderResId) {
        // A null channel skips the bundled-icon lookup; load then gets a null URL and shows the
        // placeholder.
        Integer iconResId = channel != null ? HardcodeUtils.getChannelIconResId(channel.getRemoteId()) : null;
        if (iconResId != null) {
            imageView.setImageResource(iconResId);
        } else {
            load(channel != null ? channel.getLogoUrl() : null, imageView, fit, placeholderResId);
        }
    }

    public void loadImage(String url, ImageView imageView) {
        load(url, imageView, false, null);
    }

    public void loadImage(String url, ImageView imageView, Boolean fit, Integer placeholderResId) {
        // A null fit counts as false.
        load(url, imageView, fit != null && fit, placeholderResId);
    }

    /**
     * With images disabled, or no image, only the placeholder resource is shown.
     */
    public void loadImage(ImageView imageView, Image image, boolean enabled) {
        if (image == null) {
            // A null image clears whatever the view showed before.
            imageView.setImageDrawable(null);
        } else if (image.url == null || !enabled) {
            // A resId of 0 counts as no resource.
            if (image.resId != null && image.resId != 0) {
                imageView.setImageResource(image.resId);
            } else {
                imageView.setImageDrawable(null);
            }
        } else {
            // Here resId serves as both placeholder and error image.
            load(image.url, imageView, false, image.resId);
        }
    }

    private void load(String url, ImageView imageView, boolean fit, Integer placeholderResId) {
        // Both null and 0 mean no placeholder.
        boolean hasPlaceholder = placeholderResId != null && placeholderResId != 0;
        // A null or empty URL never reaches Picasso; the view gets the placeholder, or is cleared,
        // at once.
        if (url == null || url.isEmpty()) {
            if (hasPlaceholder) {
                imageView.setImageResource(placeholderResId);
            } else {
                imageView.setImageDrawable(null);
            }
            return;
        }
        RequestCreator creator = picasso.load(url);
        if (hasPlaceholder) {
            creator.placeholder(placeholderResId).error(placeholderResId);
        }
        if (fit) {
            // fit waits for the view's size, and centerInside then scales the image to lie within
            // it while keeping its aspect ratio.
            creator.fit().centerInside();
        }
        creator.into(imageView);
    }

    /**
     * An image by URL with a placeholder resource, or a bundled resource alone.
     */
    public static class Image {
        public final String url;
        public final Integer resId;

        /**
         * The second argument is stored as resId; it is the placeholder and error image, or the
         * whole picture when there is no URL or images are off.
         */
        public Image(String url, Integer placeholderResId) {
            this.url = url;
            this.resId = placeholderResId;
        }

        public Image(int resId) {
            this(null, resId);
        }
    }
}
