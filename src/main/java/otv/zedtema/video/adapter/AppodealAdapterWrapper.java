/*
 * Interleaves native ads into the rows of another list adapter and presents the merged sequence to
 * a list view. The first ad sits at merged position adOffset and later ones every adInterval
 * positions, with wrapped rows filling the gaps. getCount, getItemViewType, getItem and getView
 * each recompute this mapping from the offset, the interval and the ad list; no table is stored.
 * Ad rows use view type 1 and their own layout, so the list recycles ad views and wrapped views
 * separately. getCount reports zero rows until setWrappedAdapter has been called.
 */
package otv.zedtema.video.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.appodeal.ads.NativeAd;

import java.util.ArrayList;
import java.util.List;

import otv.zedtema.video.R;
import otv.zedtema.video.network.PicassoImageLoader;

public class AppodealAdapterWrapper extends BaseAdapter {

    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Set once in the constructor and never replaced; setNativeAds copies the caller's ads into
     * it, so later changes to the caller's list do not show here.
     */
    private List<NativeAd> nativeAds;

    /**
     * Merged position of the first ad; rows before it come straight from the wrapped adapter at
     * the same position.
     */
    private int adOffset;
    /**
     * Distance between consecutive ads in merged positions. It is used as a divisor in getView,
     * getItem and getItemViewType, so it must be at least 1. The default of 1 puts all ads back to
     * back from adOffset on.
     */
    private int adInterval;
    private ListAdapter wrappedAdapter;

    public AppodealAdapterWrapper(Activity activity, List<NativeAd> nativeAds) {
        this.context = activity.getApplicationContext();
        this.inflater = LayoutInflater.from(activity);
        // Created before setNativeAds is called, because that method first walks the current list
        // to unregister old ads.
        this.nativeAds = new ArrayList<>();
        this.setNativeAds(nativeAds);
        this.adOffset = 0;
        this.adInterval = 1;
    }

    public void setAdOffset(int adOffset) {
        this.adOffset = adOffset;
    }

    public void setAdInterval(int adInterval) {
        this.adInterval = adInterval;
    }

    public void setWrappedAdapter(ListAdapter wrappedAdapter) {
        this.wrappedAdapter = wrappedAdapter;
    }

    @Override
    public int getCount() {
        int wrappedCount = getWrappedCount();
        // Ads stand at merged positions offset, offset + interval, ..., as getView places them,
        // so interval - 1 wrapped rows lie between two ads; a slot counts while a wrapped row
        // follows it. Example: 7 wrapped rows, offset 3 and interval 4 give 2 slots (after rows 2
        // and 5), so 2 ads make the count 9.
        int nativeAdsCount = 0;
        while (nativeAdsCount < getNativeAdCount()
                && adOffset + nativeAdsCount * (adInterval - 1) < wrappedCount) {
            nativeAdsCount++;
        }

        nativeAdsCount = Math.min(nativeAdsCount, getNativeAdCount());

        // With no wrapped rows the list is empty, so ads never appear on their own.
        return wrappedCount > 0 ? wrappedCount + nativeAdsCount : 0;
    }

    private int getNativeAdCount() {
        return nativeAds != null ? nativeAds.size() : 0;
    }

    private int getWrappedCount() {
        return wrappedAdapter != null ? wrappedAdapter.getCount() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Maps the row as getView does: an ad row gives its ad, any other row the wrapped item.
        if (getItemViewType(i) == 1) {
            return getNativeAd((i - adOffset) / adInterval);
        }
        // Subtracts the ads placed before i, capped at the ads available. Example: offset 3,
        // interval 4 and i = 8 give ceil(5 / 4) = 2 preceding ads, so this is wrapped row 6.
        int nativeAdIndex = i >= adOffset ? Math.min(getAdSlotCount(i - adOffset), getNativeAdCount()) : 0;
        return wrappedAdapter.getItem(i - nativeAdIndex);
    }

    public NativeAd getNativeAd(int i) {
        return nativeAds.get(i);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View result = null;
        int nativeAdsCount = getNativeAdCount();
        if (i >= adOffset && nativeAdsCount != 0) {
            int offsettedI = (i - adOffset);
            // Number of ad slots before i. With offset 3 and interval 4, i = 7 gives 1, which is
            // the index of the ad drawn on this row. i = 8 gives ceil(5 / 4) = 2, so that row
            // shows wrapped row 6.
            int nativeAdIndex = getAdSlotCount(offsettedI);
            // Capping at the ad count makes rows after the last ad shift back by exactly the
            // number of ads shown.
            nativeAdIndex = Math.min(nativeAdIndex, nativeAdsCount);
            // An ad is drawn only on a slot position that still has an ad; getItemViewType applies
            // the same test, so the view type and the drawn view agree.
            result = (offsettedI % adInterval != 0 || nativeAdsCount <= nativeAdIndex) ?
                    wrappedAdapter.getView(i - nativeAdIndex, convertView, viewGroup) :
                    getAdView(nativeAdIndex, convertView, viewGroup);
        } else {
            result = wrappedAdapter.getView(i, convertView, viewGroup);
        }
        return result;
    }

    /**
     * Ceiling division: how many of the slots 0, adInterval, 2 * adInterval and so on lie before
     * width. For example, width 0 gives 0, and width 4 with interval 4 gives 1.
     */
    private int getAdSlotCount(int width) {
        return (width + adInterval - 1) / adInterval;
    }

    private View getAdView(int nativeAdIndex, View view, ViewGroup parent) {
        final NativeAd nativeAd = getNativeAd(nativeAdIndex);
        // The ad's earlier view registration is dropped first and is made again on rootFl once the
        // row is filled.
        nativeAd.unregisterViewForInteraction();

        final ViewHolder viewHolder;
        if (view != null) {
            // The list only passes back views of the same view type, so a non-null convert view
            // was built by this method and carries its ViewHolder.
            viewHolder = (ViewHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.list_item_native_ads, parent, false);

            viewHolder = new ViewHolder((TextView) view.findViewById(R.id.nativeAdListItemTitleTv),
                    (TextView) view.findViewById(R.id.nativeAdListItemDescriptionTv),
                    (TextView) view.findViewById(R.id.nativeAdListItemCallToActionTv),
                    (ImageView) view.findViewById(R.id.nativeAdListItemPreviewIv),
                    (ImageView) view.findViewById(R.id.nativeAdListItemIconIv),
                    view.findViewById(R.id.nativeAdListItemSponsoredIndicatorTv),
                    view.findViewById(R.id.nativeAdListItemRootFl),
                    (FrameLayout) view.findViewById(R.id.nativeAdListItemProviderRootFl));
            view.setTag(viewHolder);
        }

        final String title = nativeAd.getTitle();
        final String description = nativeAd.getDescription();
        viewHolder.titleTv.setText(title);
        viewHolder.descriptionTv.setText(description);
        viewHolder.callToActionTv.setText(nativeAd.getCallToAction());

        viewHolder.sponsoredIndicator.setVisibility(View.VISIBLE);
        viewHolder.previewIv.setImageBitmap(nativeAd.getImage());
        viewHolder.iconIv.setImageBitmap(nativeAd.getIcon());

        // Clears the previous ad's provider view. A view can have only one parent, so a provider
        // view still attached elsewhere is detached before addView, which would otherwise throw.
        viewHolder.providerRootFl.removeAllViews();
        View providerView = nativeAd.getProviderView(context);
        if (providerView != null) {
            ViewParent parentView = providerView.getParent();
            if (parentView != null) {
                ((ViewGroup)parentView).removeView(providerView);
            }
            viewHolder.providerRootFl.addView(providerView);
        }

        String iconUrl = nativeAd.getIconUrl();
        final boolean hasIcon = iconUrl != null && !iconUrl.isEmpty();
        // The icon and the main image stay visible only when the ad has a URL for them; the loader
        // then fetches into the same ImageView, over the bitmap set above.
        viewHolder.iconIv.setVisibility(hasIcon ? View.VISIBLE : View.GONE);
        if (hasIcon) {
            getImageLoader().loadImage(iconUrl, viewHolder.iconIv);
        }


        String mainImageUrl = nativeAd.getMainImageUrl();
        final boolean hasMainImage = mainImageUrl != null && !mainImageUrl.isEmpty();
        viewHolder.previewIv.setVisibility(hasMainImage ? View.VISIBLE : View.GONE);
        if (hasMainImage) {
            getImageLoader().loadImage(mainImageUrl, viewHolder.previewIv);
        }

        nativeAd.registerViewForInteraction((ViewGroup) viewHolder.rootFl);

        return view;
    }

    private PicassoImageLoader getImageLoader() {
        return PicassoImageLoader.getInstance(context);
    }

    @Override
    public long getItemId(int i) {
        // The merged position serves as the id, so an id names a row slot and shifts when ads are
        // inserted before it.
        return i;
    }

    @Override
    public int getItemViewType(int i) {
        int result = 0;
        if (i < adOffset) {
            result = 0;
        } else {
            final int nativeAdsCount = getNativeAdCount();
            final int offsettedI = (i - adOffset);
            // Floor division here equals getView's ceiling at slot positions, which are the only
            // positions that can hold an ad.
            final int nativeAdIndex = (offsettedI / adInterval);
            result = (offsettedI % adInterval != 0 || nativeAdsCount <= nativeAdIndex) ? 0 : 1;
        }
        return result;
    }

    public void setNativeAds(List<NativeAd> nativeAds) {
        // Old ads are unregistered before the list is replaced. A null argument leaves no ads, and
        // notifyDataSetChanged makes the list recount and rebind.
        for (NativeAd nativeAd : this.nativeAds) {
            nativeAd.unregisterViewForInteraction();
        }
        this.nativeAds.clear();
        if (nativeAds != null) {
            this.nativeAds.addAll(nativeAds);
        }
        notifyDataSetChanged();
    }

    /**
     * Child views of one ad row, looked up once when the row is inflated and kept as the row's
     * tag.
     */
    private static class ViewHolder {

        public final TextView titleTv;
        public final TextView descriptionTv;
        public final TextView callToActionTv;
        public final ImageView previewIv;
        public final ImageView iconIv;
        public final View sponsoredIndicator;
        public final View rootFl;
        public final FrameLayout providerRootFl;

        public ViewHolder(TextView titleTv, TextView descriptionTv, TextView callToActionTv, ImageView previewIv, ImageView iconIv, View sponsoredIndicator, View rootFl, FrameLayout providerRootFl) {
            this.titleTv = titleTv;
            this.descriptionTv = descriptionTv;
            this.callToActionTv = callToActionTv;
            this.previewIv = previewIv;
            this.iconIv = iconIv;
            this.sponsoredIndicator = sponsoredIndicator;
            this.rootFl = rootFl;
            this.providerRootFl = providerRootFl;
        }
    }
}
