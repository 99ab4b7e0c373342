/*
 * Sets up the phone home screen, or on a tablet only forwards to TabletMainActivity and finishes.
 * Otherwise it wires the top buttons to other screens, starts the native ad manager, and swaps
 * fragments inside main_content. The first channel list is the root of the stack, and every screen
 * opened from it is pushed so that Back returns. The fragments call back through the implemented
 * interfaces: clicks on channels, categories and seasons become new fragments or the player, and
 * the ad interfaces draw on the native ad manager. Screens opened from the buttons also report an
 * action to ZedAdsManager.
 */
package otv.zedtema.video.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeAd;
import com.melnerel.zedadslib.network.ZedAdsManager;

import java.util.List;

import otv.zedtema.video.R;
import otv.zedtema.video.db.ormlite.model.Category;
import otv.zedtema.video.db.ormlite.model.TvChannel;
import otv.zedtema.video.eventbus.EventHelper;
import otv.zedtema.video.fragment.BaseFragment;
import otv.zedtema.video.fragment.CategoriesPreviewsListFragment;
import otv.zedtema.video.fragment.CategoryPreviewsListFragment;
import otv.zedtema.video.fragment.ChannelsPreviewsListFragment;
import otv.zedtema.video.fragment.SeasonPreviewsListFragment;
import otv.zedtema.video.util.AnalyticsHelper;
import otv.zedtema.video.util.ads.nativead.AppodealNativeAdManager;
import otv.zedtema.video.util.ads.nativead.event.NativeAdClickEvent;
import otv.zedtema.video.util.ads.nativead.event.NativeAdInitEvent;
import otv.zedtema.video.util.ads.nativead.event.NativeAdLoadedEvent;

/**
 * Phone home screen and launcher: the channel previews with native ads and the category carousel,
 * and the VOD category screens. On a tablet it hands over to TabletMainActivity.
 */
public class MainActivity extends OtvActivity implements
        BaseFragment.BaseFragmentHostActivity,
        ChannelsPreviewsListFragment.ChannelsPreviewsListFragmentEventsListener,
        ChannelsPreviewsListFragment.ChannelsPreviewsListAdManager,
        ChannelsPreviewsListFragment.NativeAdProvider,
        CategoriesPreviewsListFragment.CategoriesPreviewsListFragmentEventsListener,
        CategoryPreviewsListFragment.CategoryPreviewsListFragmentEventsListener {

    /**
     * Created in initAds; it stays null when onCreate forwards to the tablet screen, since initAds
     * is never reached there.
     */
    private AppodealNativeAdManager nativeAdManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so on a tablet no layout, button or ad is set up; finish
        // removes this activity so that Back does not return to it.
        if (getResources().getBoolean(R.bool.isTablet)) {
            startActivity(new Intent(this, TabletMainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        // Ads are set up before the first fragment is added, so the native ad manager exists by
        // the time the channel list asks for ads.
        initAds();
        findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pushed on the back stack, so Back returns to the channel list.
                showFragment(CategoriesPreviewsListFragment.newInstance(), true);
            }
        });
        findViewById(R.id.notifications_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both screens open only when at least one channel is stored.
                if (getDatabaseManager().countChannels() > 0) {
                    AnalyticsHelper.trackReminderScreenShown();
                    startActivity(new Intent(MainActivity.this, ReminderActivity.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    // Reported only when the reminder screen was actually opened, that is, when
                    // channels exist.
                    ZedAdsManager.getInstance().onActionLogged();
                }
            }
        });
        findViewById(R.id.program_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getDatabaseManager().countChannels() > 0) {
                    startActivity(new Intent(MainActivity.this, ProgramActivity.class));
                    ZedAdsManager.getInstance().onActionLogged();
                }
            }
        });
        findViewById(R.id.subscription_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SubscriptionActivity.class));
                ZedAdsManager.getInstance().onActionLogged();
            }
        });
        // On re-creation the fragment manager restores the fragments that were shown, so the root
        // list is added only on first creation.
        if (savedInstanceState == null) {
            showFragment(ChannelsPreviewsListFragment.newInstance(), false);
            // One banner session per start of the home screen.
            ZedAdsManager.getInstance().start();
        }
    }

    private void initAds() {
        // Starts the Appodeal SDK for native ads only.
        Appodeal.initialize(this, "YOUR_APPODEAL_APP_KEY", Appodeal.NATIVE);
        nativeAdManager = new AppodealNativeAdManager(this);
        // Ad clicks and loads are turned into bus events, so fragments on the bus can react
        // without holding the manager.
        nativeAdManager.setCallbacks(new AppodealNativeAdManager.AppodealNativeAdManagerCallbacks() {
            @Override
            public void onAdClicked(NativeAd ad) {
                EventHelper.postEvent(new NativeAdClickEvent());
            }

            @Override
            public void onAdsLoaded(List<NativeAd> nativeAds) {
                EventHelper.postEvent(new NativeAdLoadedEvent());
            }
        });
        // Posted during onCreate, before OtvActivity registers this activity in onStart, so only
        // subscribers already on the bus receive it.
        EventHelper.postEvent(new NativeAdInitEvent());
    }

    /**
     * Replaces whatever is in main_content; addToBackStack decides whether Back returns to the
     * previous fragment or leaves the activity.
     */
    private void showFragment(Fragment fragment, boolean addToBackStack) {
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_content, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // commit runs asynchronously, and it throws if called after the activity state was saved.
        transaction.commit();
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

    /**
     * Drops the screen on top of the stack, so that the one opened next takes its place.
     */
    @Override
    public void refresh() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onChannelClick(TvChannel channel) {
        // The player receives the channel's remote id under VideoActivity.EXTRA_URL.
        startActivity(new Intent(this, VideoActivity.class).putExtra(VideoActivity.EXTRA_URL, channel.getRemoteId()));
    }

    @Override
    public void onCategoryClick(String id) {
        showFragment(CategoryPreviewsListFragment.newInstance(id), true);
    }

    /**
     * The carousel and the promo row hand over a category id here.
     */
    @Override
    public void onChannelIdClick(String id) {
        onCategoryClick(id);
    }

    @Override
    public void onCategorySelected(Category category) {
        // A null selection is ignored, so no category screen is pushed without an id.
        if (category != null) {
            onCategoryClick(category.getId());
        }
    }

    @Override
    public void onContentSelected(Integer season, String categoryId) {
        // Season screens are pushed too, so Back walks up from a season to its category.
        showFragment(SeasonPreviewsListFragment.newInstance(season, categoryId), true);
    }

    /**
     * The fragments ask these flags; on the phone home screen the carousel, the random category
     * row, ads and native ads are always on.
     */
    @Override
    public boolean isCarouselEnabled() {
        return true;
    }

    @Override
    public boolean isRandomCategoryEnabled() {
        return true;
    }

    @Override
    public boolean isAdsEnabled() {
        return true;
    }

    /**
     * Returns ads that the manager already holds. requestNativeAds asks it to cache more, and
     * getLoadedNativeAdCount tells the list how many are ready.
     */
    @Override
    public List<NativeAd> getNativeAds(int count) {
        return nativeAdManager.getRandomAds(count);
    }

    @Override
    public void requestNativeAds(int count) {
        nativeAdManager.cacheAds(count);
    }

    @Override
    public void notifyNativeAdsChanged() {
    }

    @Override
    public boolean isNativeAdsEnabled() {
        return true;
    }

    @Override
    public int getLoadedNativeAdCount() {
        return nativeAdManager.getAdCount();
    }
}
