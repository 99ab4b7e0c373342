/*
 * Builds a list of channel previews for the host activity, each showing the channel's first listed
 * program, optionally followed by one promoted category and mixed with native ads, plus an
 * auto-scrolling category carousel. Loading starts in rebuildAdapter, which clears channels and
 * categories and asks the API manager for both. The matching response events reload each list from
 * the database and call onContentChanged, while isContentLoaded decides when createAdapter may
 * run. The host must implement the three interfaces checked in onAttach. Native ads are fetched on
 * start, dropped on stop and on any ad click, and pushed into the live ad wrapper through
 * setNativeAds.
 */
package otv.zedtema.video.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.appodeal.ads.NativeAd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import otv.zedtema.video.R;
import otv.zedtema.video.adapter.AppodealAdapterWrapper;
import otv.zedtema.video.adapter.CircularViewPagerAdapter;
import otv.zedtema.video.adapter.PreviewsListAdapter;
import otv.zedtema.video.db.ormlite.model.ApiImage;
import otv.zedtema.video.db.ormlite.model.Category;
import otv.zedtema.video.db.ormlite.model.TvChannel;
import otv.zedtema.video.db.ormlite.model.TvProgram;
import otv.zedtema.video.eventbus.event.network.DataResponseEvent;
import otv.zedtema.video.network.PackageType;
import otv.zedtema.video.network.PicassoImageLoader;
import otv.zedtema.video.util.HardcodeUtils;
import otv.zedtema.video.util.Logger;
import otv.zedtema.video.util.ads.nativead.event.NativeAdClickEvent;
import otv.zedtema.video.util.ads.nativead.event.NativeAdInitEvent;
import otv.zedtema.video.util.ads.nativead.event.NativeAdLoadedEvent;
import otv.zedtema.video.util.prefs.CachedDataPreferencesManager;
import otv.zedtema.video.view.AutoScrollViewPager;

public class ChannelsPreviewsListFragment extends PreviewsListFragment {
    /**
     * Number of native ads requested from the provider and taken from it at a time;
     * loadNativeAdsIfNeeded takes ads only once the provider holds at least this many.
     */
    private static final int MAX_NATIVE_ADS_TO_LOAD = 2;
    private List<TvChannel> channels;
    private List<Category> categories;
    private SimpleDateFormat timeFormat;
    private AutoScrollViewPager autoScrollPager;
    private ChannelsPreviewsListFragmentEventsListener eventsListener;
    private ChannelsPreviewsListAdManager adManager;
    /**
     * Snapshot of adManager.isAdsEnabled taken on each rebuild; it decides whether isContentLoaded
     * also waits for categories.
     */
    private boolean adsEnabled;
    private NativeAdProvider nativeAdProvider;
    /**
     * Ads currently handed to the list wrapper; null means none are held, and only then does
     * loadNativeAdsIfNeeded fetch again.
     */
    private List<NativeAd> nativeAds;

    public ChannelsPreviewsListFragment() {
    }

    public static BaseFragment newInstance() {
        return new ChannelsPreviewsListFragment();
    }

    /**
     * Casts the host context to each of the three callback interfaces and fails with a
     * RuntimeException if any is missing, so later uses of these fields can assume they are set.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ChannelsPreviewsListFragmentEventsListener) {
            eventsListener = (ChannelsPreviewsListFragmentEventsListener) context;
        } else {
            throw new RuntimeException("Host activity must implement " +
                    "ChannelsPreviewsListFragmentEventsListener");
        }

        if (context instanceof ChannelsPreviewsListAdManager) {
            adManager = (ChannelsPreviewsListAdManager) context;
        } else {
            throw new RuntimeException("Host activity must implement " +
                    "ChannelsPreviewsListAdManager");
        }

        if (context instanceof NativeAdProvider) {
            nativeAdProvider = (NativeAdProvider) context;
        } else {
            throw new RuntimeException("Host activity must implement " +
                    "NativeAdProvider");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Formats program start and stop times as 24-hour HH:mm in the device locale;
        // addChannelItems depends on this being set.
        timeFormat = new SimpleDateFormat("HH:mm", getResources().getConfiguration().locale);
    }

    @Override
    protected void loadContent() {
        this.rebuildAdapter();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetches ads again here because onStop discards them.
        loadNativeAdsIfNeeded();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dropping the ads leaves nativeAds null, so the next onStart requests fresh ones; the
        // carousel pager is also removed from the layout.
        clearNativeAds();
        toggleAutoScrollPager(false);
    }

    private void clearNativeAds() {
        setNativeAds(null);
    }

    private void rebuildAdapter() {
        // Clearing both lists makes isContentLoaded return false until the response events refill
        // them from the database.
        channels = null;
        categories = null;
        adsEnabled = adManager.isAdsEnabled();
        this.getApiManager().fetchChannels();
        this.getApiManager().fetchCategories(PackageType.VOD, false);
    }

    @Override
    protected boolean isContentLoaded() {
        if (channels == null) {
            return false;
        }
        // Categories feed only the random promo item and the carousel, so without ads the list can
        // be built as soon as channels arrive.
        if (adsEnabled && categories == null) {
            return false;
        }
        return true;
    }

    @Override
    protected ListAdapter createAdapter() {
        List<PreviewsListAdapter.PreviewItemModel> items = new ArrayList<>();
        addChannelItems(items);
        // Channel items come first, then at most one promoted category item.
        addRandomCategoryItem(items, nativeAdProvider.isNativeAdsEnabled() ? 4 : 0);
        PreviewsListAdapter adapter = new PreviewsListAdapter(getContext(), items);
        adapter.setEventsListener(this);
        // The inner adapter reports clicks to this fragment, and the ad wrapper is what the list
        // shows; setNativeAds depends on this when it casts getAdapter().
        return this.wrapWithAds(adapter);
    }

    private void addChannelItems(List<PreviewsListAdapter.PreviewItemModel> items) {
        if (channels != null) {
            String placeholder = getString(R.string.unknown);
            String noProgramDescription = getString(R.string.unknown);
            for (TvChannel channel : channels) {
                String channelId = channel.getRemoteId();
                PicassoImageLoader.Image previewImage = null;
                String title = null;
                String desc = null;

                ArrayList<TvProgram> programs = channel.getTvProgram();
                if (programs != null && programs.size() > 0) {
                    // Only the first program in the channel's list is shown; its title becomes the
                    // item title and its start and stop times become a range such as 18:00-19:30.
                    TvProgram nextProgram = programs.get(0);
                    long nextProgramEndMillis = nextProgram.getStopTimeTs();
                    Logger.logMessage("id=" + channel.getRemoteId() + " title=" + channel.getName());
                    title = nextProgram.getTitle();
                    desc = timeFormat.format(nextProgram.getStartTimeTs()) + "-" + timeFormat.format(nextProgramEndMillis);
                    List<String> icons = nextProgram.getIcon();
                    if (icons != null && icons.size() > 0) {
                        // Only the first icon URL is used; with none, the preview image stays
                        // null.
                        previewImage = new PicassoImageLoader.Image(icons.get(0), 0/*placeholderResId*/);
                    }
                } else {
                    title = placeholder;
                    desc = noProgramDescription;
                }
                Integer iconResId = HardcodeUtils.getChannelIconResId(channelId);
                // A bundled icon mapped to the channel id wins; otherwise the logo URL is loaded
                // with the default icon as its fallback.
                PicassoImageLoader.Image iconImage = iconResId != null ? new PicassoImageLoader.Image(iconResId) : new PicassoImageLoader.Image(channel.getLogoUrl(), HardcodeUtils.getDefaultIconResId());
                // Channel items keep the raw remote id, so onPlayClick looks them up in the
                // database instead of treating them as categories.
                items.add(new PreviewsListAdapter.PreviewItemModel(channelId, title, desc, null, previewImage, iconImage, true));
            }
        }
    }

    /**
     * Appends one category item, picked through a rotating index kept in preferences, only when
     * categories exist and the ad manager enables it.
     */
    private void addRandomCategoryItem(List<PreviewsListAdapter.PreviewItemModel> items, int indexToAdd) {
        int categorySize = categories != null ? categories.size() : 0;
        if (categorySize <= 0 || !adManager.isRandomCategoryEnabled()) {
            return;
        }
        Random random = new Random();
        int catIndex = random.nextInt(categorySize);
        Category cat = categories.get(catIndex);
        // Finds the position of the id that getLastPromoCategoryId returns for a randomly chosen
        // category's id; an id not in the list gives index 0.
        int finalIndex = indexOfCategory(CachedDataPreferencesManager.getInstance(getContext()).getLastPromoCategoryId(cat.getId()));
        // Steps one back and wraps: with 5 categories, a stored id at index 2 gives 1, while index
        // 0 or an unknown id gives -1, which wraps to 4.
        finalIndex--;
        if (finalIndex < 0) {
            finalIndex = categories.size() - 1;
        }
        // Stores the chosen id so the next rebuild starts from it and moves one further back.
        CachedDataPreferencesManager.getInstance(getContext()).setLastPromoCategoryId(categories.get(finalIndex).getId());
        items.add(items.size(),
                buildCategoryItem(categories.get(finalIndex),
                        true,
                        true)
        );
    }

    /**
     * Wraps the preview adapter in the native-ad wrapper with the ads held now, which may be null,
     * using offset 3 and interval 4.
     */
    private ListAdapter wrapWithAds(BaseAdapter wrapped) {
        AppodealAdapterWrapper wrapper = new AppodealAdapterWrapper(getActivity(), nativeAds);
        wrapper.setWrappedAdapter(wrapped);
        wrapper.setAdOffset(3);
        wrapper.setAdInterval(4);
        return wrapper;
    }

    private PreviewsListAdapter.PreviewItemModel buildCategoryItem(Category category, boolean promo, boolean prefixId) {
        ApiImage icon = category.getIcon();
        // Prefers the icon's pattern URL over the original; a category without an icon gets no
        // preview image.
        String imageUrl = icon != null ? icon.getPattern() != null ? icon.getPattern() : icon.getOriginal() : null;
        // The category_ prefix is how onPlayClick tells promo category items from channel items;
        // the carousel builds its items without it.
        return new PreviewsListAdapter.PreviewItemModel(
                prefixId ? "category_" + category.getId() : category.getId(),
                category.getName(),
                null,
                "",
                imageUrl != null ? new PicassoImageLoader.Image(imageUrl, null) : null,
                new PicassoImageLoader.Image(R.drawable.ic_launcher),
                promo,
                true);
    }

    /**
     * Linear search by id that returns 0 rather than -1 when nothing matches, which
     * addRandomCategoryItem then wraps to the last category.
     */
    private int indexOfCategory(String id) {
        for (int i = 0; i < categories.size(); i++) {
            Category cat = categories.get(i);
            if (id.equals(cat.getId())) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onPlayClick(String id) {
        super.onPlayClick(id);
        if (id == null) {
            return;
        }
        if (id.startsWith("category_")) {
            // Splits at the first underscore only, so category_12 gives 12 even if the category id
            // itself contains underscores.
            String catId = id.split("_", 2)[1];
            dispatchCategoryId(catId);
        } else {
            TvChannel channel = getDatabaseManager().getChannelByRemoteId(id);
            dispatchChannel(channel);
        }
    }

    @Override
    public void onInfoClick(String id) {
        super.onInfoClick(id);
        // Forwards the part after the first underscore, so category_12 becomes 12.
        dispatchChannelId(id.split("_", 2)[1]);
    }

    private void dispatchChannelId(String id) {
        eventsListener.onChannelIdClick(id);
    }

    private void dispatchChannel(TvChannel channel) {
        eventsListener.onChannelClick(channel);
    }

    private void dispatchCategoryId(String id) {
        eventsListener.onCategoryClick(id);
    }

    public void onEventMainThread(DataResponseEvent.ChannelsResponseEvent event) {
        // Channels are read from the database once the fetch reports back, not taken from the
        // event.
        loadChannels();
        onContentChanged();
    }

    public void onEventMainThread(DataResponseEvent.CategoriesResponseEvent event) {
        loadCategories();
        // The carousel is rebuilt on every categories response and shown only if the ad manager
        // enables it and categories exist.
        updateCarousel(adManager.isCarouselEnabled());
        onContentChanged();
    }

    private void updateCarousel(boolean carouselEnabled) {
        if (carouselEnabled ) {
            int categorySize = categories != null ? categories.size() : 0;
            toggleAutoScrollPager(categorySize > 0);
            if (categorySize > 0) {
                List<PreviewsListAdapter.PreviewItemModel> items = new ArrayList<>(categorySize);
                for (Category c : categories) {
                    items.add(buildCategoryItem(c, true, false));
                }
                // Shuffled so each rebuild starts the carousel in a different order.
                Collections.shuffle(items);
                CircularViewPagerAdapter adapter = new CircularViewPagerAdapter(autoScrollPager, items, getContext());
                autoScrollPager.setAdapter(adapter);
                // Carousel items carry plain category ids, so this listener sends play clicks
                // straight to dispatchCategoryId without the prefix check in onPlayClick.
                adapter.setEventsListener(new PreviewsListEventListenerImpl());
                autoScrollPager.startAutoScroll();
                // These give 4000 ms, 8000 ms and 0 ms for configure.
                long rotationDelay = TimeUnit.MILLISECONDS.convert(4, TimeUnit.SECONDS);
                long maxRotationDelay = TimeUnit.MILLISECONDS.convert(8, TimeUnit.SECONDS);
                long scrollDelay = TimeUnit.MILLISECONDS.convert(0, TimeUnit.SECONDS);
                autoScrollPager.configure(rotationDelay, maxRotationDelay, scrollDelay);
                autoScrollPager.setScrollDurationFactor(3);
            }
        } else {
            toggleAutoScrollPager(false);
        }
    }

    private void toggleAutoScrollPager(boolean visible) {
        if (visible) {
            if (autoScrollPager == null) {
                // Inflated only once while shown; hiding nulls the field, so the next show
                // inflates a new pager.
                autoScrollPager = (AutoScrollViewPager) inflateLayout(R.layout.layout_autoscroll_view_pager);
                // Clears the pager's adapter whenever it leaves the window.
                autoScrollPager.addOnAttachStateChangeListener(new OnAttachStateChangeListenerImpl(autoScrollPager));
            }
        } else if (!visible) {
            if (autoScrollPager != null) {
                removeView(autoScrollPager);
                autoScrollPager = null;
            }
        }
    }

    private void loadChannels() {
        channels = getDatabaseManager().getChannels();
    }

    private void loadCategories() {
        categories = getDatabaseManager().getCategories();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.online_tv);
    }

    public void loadData() {
        reload();
    }

    /**
     * Host callbacks for opening a channel, opening a category by id, or requesting a channel id's
     * info.
     */
    public interface ChannelsPreviewsListFragmentEventsListener {
        void onChannelClick(TvChannel channel);
        void onCategoryClick(String id);
        void onChannelIdClick(String id);
    }

    /**
     * Host switches for the carousel, the random promo category and ads.
     */
    public interface ChannelsPreviewsListAdManager {
        boolean isCarouselEnabled();
        boolean isRandomCategoryEnabled();
        boolean isAdsEnabled();
    }

    /**
     * Routes clicks from carousel pages, whose ids are plain category ids; preview clicks are
     * ignored.
     */
    private class PreviewsListEventListenerImpl implements PreviewsListAdapter.PreviewsListEventsListener {
        @Override
        public void onInfoClick(String id) {
            dispatchChannelId(id);
        }

        @Override
        public void onPlayClick(String id) {
            dispatchCategoryId(id);
        }

        @Override
        public void onPreviewClick(String id) {

        }
    }

    /**
     * Holds the pager it was created for and clears that pager's adapter on detach.
     */
    private static class OnAttachStateChangeListenerImpl implements View.OnAttachStateChangeListener {
        private final AutoScrollViewPager pager;

        private OnAttachStateChangeListenerImpl(AutoScrollViewPager autoScrollPager) {
            pager = autoScrollPager;
        }

        @Override
        public void onViewAttachedToWindow(View v) {

        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            pager.setAdapter(null);
        }
    }

    /**
     * Replaces the held ads, tells the provider, and while the fragment is added pushes them into
     * the current list adapter, which createAdapter always builds as the ad wrapper.
     */
    private void setNativeAds(List<NativeAd> nativeAds) {
        this.nativeAds = nativeAds;
        nativeAdProvider.notifyNativeAdsChanged();
        if (isAdded()) {
            ListAdapter adapter = getAdapter();
            if (null != adapter) {
                ((AppodealAdapterWrapper)adapter).setNativeAds(this.nativeAds);
            }
        }
    }

    public void onEventMainThread(NativeAdInitEvent event) {
        loadNativeAdsIfNeeded();
    }

    public void onEventMainThread(NativeAdLoadedEvent event) {
        // Takes up to MAX_NATIVE_ADS_TO_LOAD ads once the provider reports a load.
        setNativeAds(nativeAdProvider.getNativeAds(MAX_NATIVE_ADS_TO_LOAD));
    }

    public void onEventMainThread(NativeAdClickEvent event) {
        // Clearing first lets loadNativeAdsIfNeeded fetch replacements for the clicked ads.
        setNativeAds(null);
        loadNativeAdsIfNeeded();
    }

    /**
     * Runs only when no ads are held and native ads are enabled: with at least 2 loaded it takes
     * them at once, otherwise it clears the wrapper and requests 2, and a later
     * NativeAdLoadedEvent delivers them.
     */
    private void loadNativeAdsIfNeeded() {
        if (nativeAds == null && nativeAdProvider.isNativeAdsEnabled()) {
            if (nativeAdProvider.getLoadedNativeAdCount() >= MAX_NATIVE_ADS_TO_LOAD) {
                setNativeAds(nativeAdProvider.getNativeAds(MAX_NATIVE_ADS_TO_LOAD));
            } else {
                setNativeAds(null);
                nativeAdProvider.requestNativeAds(MAX_NATIVE_ADS_TO_LOAD);
            }
        }
    }

    public interface NativeAdProvider {
        List<NativeAd> getNativeAds(int count);
        void requestNativeAds(int count);
        void notifyNativeAdsChanged();
        boolean isNativeAdsEnabled();
        int getLoadedNativeAdCount();
    }
}
