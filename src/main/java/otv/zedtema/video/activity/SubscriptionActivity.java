/*
 * Shows the video-on-demand subscription offer. The screen stays in its loading state until
 * billing reports it is ready. It then binds the VOD package's name, description, price and
 * subscribe or cancel state, and starts a shuffled, auto-scrolling slideshow of category previews.
 * Categories come from the local database; if none are stored, it asks the API for them and
 * rebuilds the slideshow when the categories response event arrives. Purchase and history-restore
 * callbacks rebind the package and recompute whether previews are shown. The info action on a
 * preview opens a dialog with that category's name and description.
 */
package otv.zedtema.video.activity;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import otv.zedtema.video.R;
import otv.zedtema.video.adapter.CircularViewPagerAdapter;
import otv.zedtema.video.adapter.PreviewsListAdapter;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.db.ormlite.model.Category;
import otv.zedtema.video.db.ormlite.model.TvPackage;
import otv.zedtema.video.eventbus.event.network.DataResponseEvent;
import otv.zedtema.video.fragment.CategoriesPreviewsListFragment;
import otv.zedtema.video.network.ApiManager;
import otv.zedtema.video.network.PackageType;
import otv.zedtema.video.view.AutoScrollViewPager;

public class SubscriptionActivity extends BillingActivity {
    private View loadingView;
    private View contentView;
    private Button subscribeButton;
    private TextView packageNameTv;
    private TextView packageDescriptionTv;
    private TextView priceTv;
    private TextView unsubscribeInfoTv;
    private AutoScrollViewPager categoriesPager;

    /**
     * Categories last read from the database. Each loadCategories call replaces this list, and the
     * preview info handler searches it to find the clicked category by id.
     */
    private List<Category> categories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscription);

        findViewById(R.id.subscription_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        loadingView = findViewById(R.id.loadingViewPb);
        contentView = findViewById(R.id.contentViewLl);
        subscribeButton = (Button) findViewById(R.id.subscriptionActivitySubscribeButton);
        packageNameTv = (TextView) findViewById(R.id.subscriptionActivityPackageNameTv);
        packageDescriptionTv = (TextView) findViewById(R.id.subscriptionActivityPackageDescriptionTv);
        priceTv = (TextView) findViewById(R.id.subscriptionActivityPriceTv);
        unsubscribeInfoTv = (TextView) findViewById(R.id.subscriptionActivityUnsubscribeInformationTv);
        categoriesPager = (AutoScrollViewPager) findViewById(R.id.subscriptionFragmentCategoriesAsvp);

        // Content stays hidden until onBillingInitialized calls showContent and binds the package,
        // since the binding reads subscription state and SKU details.
        showLoading();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Halts the slideshow once the screen is no longer visible.
        categoriesPager.stopAutoScroll();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        super.onPurchaseHistoryRestored();
        // Restored purchases can change whether previews should be shown.
        updatePreviewsVisibility();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        super.onProductPurchased(productId, details);
        // Rebinds the package so the button and status text follow the new subscription state.
        showVodPackage(getDatabaseManager().getTvPackages());
        updatePreviewsVisibility();
    }

    @Override
    public void onBillingInitialized() {
        super.onBillingInitialized();

        showContent();
        showVodPackage(getDatabaseManager().getTvPackages());

        if (!loadAndShowPreviews()) {
            // no categories stored yet: request them, previews are shown on response
            ApiManager.getInstance(this).fetchCategories(PackageType.VOD, false);
        }

        // Runs after loadAndShowPreviews, so the database manager's shouldShowPreviews flag
        // decides the final visibility and overrides the visibility set from whether categories
        // exist.
        updatePreviewsVisibility();
    }

    /**
     * Event bus handler for the category fetch started in onBillingInitialized. It rereads the
     * database and rebuilds the slideshow; here visibility follows only whether categories were
     * found.
     */
    public void onEventMainThread(DataResponseEvent.CategoriesResponseEvent e) {
        loadAndShowPreviews();
    }

    /**
     * Reloads categories and rebuilds the slideshow when at least one exists. A null or empty list
     * returns false and also hides the pager.
     */
    private boolean loadAndShowPreviews() {
        loadCategories();
        boolean previewsPresent = (this.categories != null && this.categories.size() > 0);
        if (previewsPresent) {
            startPreviewSlideshow();
        }
        setPreviewsVisible(previewsPresent);
        return previewsPresent;
    }

    private void startPreviewSlideshow() {
        List<PreviewsListAdapter.PreviewItemModel> items = this.buildPreviewItems();

        // randomize slides order
        Collections.shuffle(items);

        CircularViewPagerAdapter adapter = new CircularViewPagerAdapter(
                categoriesPager, items, this);

        adapter.setEventsListener(new PreviewsListEventsListener());
        categoriesPager.setAdapter(adapter);
        categoriesPager.stopAutoScroll();

        // 4 seconds and 8 seconds become 4000 and 8000 milliseconds for configure.
        long slideDuration = TimeUnit.MILLISECONDS.convert(4, TimeUnit.SECONDS);
        long slideInterval = TimeUnit.MILLISECONDS.convert(8, TimeUnit.SECONDS);

        categoriesPager.configure(slideDuration, slideInterval, 0);

        double scrollDurationFactor = 3.0;
        categoriesPager.setScrollDurationFactor(scrollDurationFactor);
    }

    private List<PreviewsListAdapter.PreviewItemModel> buildPreviewItems() {
        List<PreviewsListAdapter.PreviewItemModel> items
                = new ArrayList<>();
        for (Category category : this.categories) {
            // Each category becomes one slide, in database order until the shuffle reorders them.
            items.add(CategoriesPreviewsListFragment.toPreviewItem(category, true));
        }
        return items;
    }

    private void loadCategories() {
        this.categories = OrmliteDatabaseManager.getInstance(this).getCategories();
    }

    private void setPreviewsVisible(boolean isVisible) {
        this.categoriesPager.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }


    /**
     * Adapter callbacks for the slideshow: only the info action does anything, and preview and
     * play taps are ignored on this screen.
     */
    private class PreviewsListEventsListener implements PreviewsListAdapter.PreviewsListEventsListener {

        @Override
        public void onPreviewClick(String categoryId) {
            //DO NOTHING
        }

        @Override
        public void onPlayClick(String categoryId) {
            //DO NOTHING
        }

        @Override
        public void onInfoClick(String categoryId) {
            showCategoryDetails(categoryId);
        }

        /**
         * Linear search by id in the current categories list. An id no longer in the list, for
         * example after a reload, shows no dialog.
         */
        private void showCategoryDetails(String categoryId) {
            Category found = null;
            for (Category category : SubscriptionActivity.this.categories) {
                if (categoryId.equals(category.getId())) {
                    found = category;
                    break;
                }
            }
            if (found != null) {
                showInfoDialog(found.getName(), found.getDescription());
            }
        }

        private void showInfoDialog(String title, String details) {

            AlertDialog.Builder builder = new AlertDialog.Builder(SubscriptionActivity.this);
            builder.setTitle(title);
            builder.setMessage(details);
            // A null listener on the OK button only dismisses the dialog.
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

    private void updatePreviewsVisibility() {
        // Visibility here comes from the database manager's flag, not from whether categories are
        // loaded.
        setPreviewsVisible(getDatabaseManager().shouldShowPreviews());
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
    }

    private void showContent() {
        loadingView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    @Override
    public void finish() {
        super.finish();
        // The fade transition applies to every finish, including the back button and the
        // missing-package exit.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Finds the package whose id equals the API manager's VOD package id and binds it. Without a
     * match, the user gets an error toast and the activity closes, since there is nothing to
     * offer.
     */
    private void showVodPackage(List<TvPackage> packages) {
        TvPackage vodPackage = null;
        String vodId = getApiManager().getPackageId(PackageType.VOD);
        for (TvPackage pkg : packages) {
            if (vodId.equals(pkg.getId())) {
                vodPackage = pkg;
                break;
            }
        }
        if (vodPackage != null) {
            bindPackage(vodPackage);
        } else {
            showToast(getString(R.string.subscriptionDefaultPackageNotFoundError));
            finish();
        }
    }

    private void bindPackage(TvPackage vodPackage) {
        boolean isSubscribed = isSubscribed();
        boolean isRenewing = isSubscriptionRenewing();
        // subscribed, but the subscription will not renew: offer to subscribe again
        boolean isCancelled = isSubscribed && !isRenewing;
        // Three states result. Not subscribed: the button is shown and the status text hidden.
        // Subscribed and renewing: the button is hidden and cancel instructions are shown.
        // Subscribed but not renewing: both the button and the cancelled text are shown. The
        // purchase listener is attached only in the states where the button is visible.
        if (!isSubscribed || isCancelled) {
            subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchaseSubscription();
                }
            });
        }
        if (isSubscribed) {
            unsubscribeInfoTv.setText(getCancelStatusText());
        }
        subscribeButton.setVisibility(isSubscribed && !isCancelled ? View.GONE : View.VISIBLE);
        unsubscribeInfoTv.setVisibility(isSubscribed ? View.VISIBLE : View.GONE);
        packageNameTv.setText(vodPackage.getName());
        packageDescriptionTv.setText(vodPackage.getDescription());
        String priceText = getPriceText();
        priceTv.setText(getString(R.string.subscriptionPrice, priceText));
    }

    private String getCancelStatusText() {
        return !isSubscriptionRenewing() ? getString(R.string.subscriptionCancelled) : getString(R.string.subscriptionCancelInstructions);
    }

    private String getPriceText() {
        final SkuDetails info = getSkuDetails();
        // Without SKU details, the price reads as the unknown string.
        return info != null ? formatPrice(info.priceValue.doubleValue()) : getString(R.string.unknown);
    }

    /**
     * Whole prices drop the decimal part: for example, 5.0 casts to 5 and prints "5". Fractional
     * prices use Double's string form, so 4.99 prints "4.99".
     */
    private String formatPrice(double price) {
        final long asLong = (long) price;
        if (price == asLong) {
            return String.format("%d", asLong);
        } else {
            return String.format("%s", price);
        }
    }
}
