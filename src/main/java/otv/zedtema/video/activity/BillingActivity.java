/*
 * Wraps the store billing library for one subscription product and turns its callbacks into two
 * hooks that subclasses override, onBillingReady and onBillingFailed. The processor is created in
 * onCreate and released in onDestroy, so every billing method here may be used only between those
 * two. A purchase runs from purchaseSubscription through the store's screen, then onActivityResult
 * hands the result to the processor, which ends in onProductPurchased or onBillingError. The
 * purchaseStarted flag spans that path, so an error during it counts as a cancelled purchase.
 * showSubscriptionOffer puts a dialog in front of this path, and getNetworkBanner and showToast
 * give subclasses the toast helper.
 */
package otv.zedtema.video.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import otv.zedtema.video.billing.BillingProduct;
import otv.zedtema.video.fragment.SubscriptionDialogFragment;
import otv.zedtema.video.network.ApiManager;
import otv.zedtema.video.network.PackageType;
import otv.zedtema.video.util.AnalyticsHelper;
import otv.zedtema.video.util.ToastHelper;

/**
 * Base of the screens that depend on the VOD subscription. It owns the store's billing processor
 * for {@link BillingProduct#ADDITIONAL_CONTENT} and hands its callbacks on: initialisation ends in
 * onBillingReady, any billing error (also a purchase that ends unpaid) in onBillingFailed.
 */
public abstract class BillingActivity extends OtvActivity implements BillingProcessor.IBillingHandler {

    // The store's public key for purchase signatures; this placeholder verifies no purchase.
    private static final String LICENSE_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    /**
     * Every billing call here (subscribe, isSubscribed, transaction details, listing) uses this
     * one product's SKU.
     */
    private static final BillingProduct PRODUCT = BillingProduct.ADDITIONAL_CONTENT;

    private BillingProcessor billingProcessor;
    /**
     * True from the start of purchaseSubscription until the store reports a purchase or an error;
     * an error while it is set is tracked as a cancelled purchase.
     */
    private boolean purchaseStarted;

    /**
     * Lets a subclass show and hide a no-network notice without knowing how it is drawn.
     */
    public interface NetworkBanner {
        void showNoNetwork();

        void hideNoNetwork();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes this activity as the handler, so all library callbacks land in the overrides
        // below.
        billingProcessor = new BillingProcessor(this, LICENSE_KEY, this);
    }

    @Override
    protected void onDestroy() {
        // No billing call on this activity is valid after the processor is released here.
        billingProcessor.release();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The processor consumes the results that belong to its purchase flow; only the other
        // results reach the superclass and its fragments.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The library asks the store for the owned purchases once per install; this asks each time. */
    @Override
    public void onBillingInitialized() {
        billingProcessor.loadOwnedPurchasesFromGoogle();
        onBillingReady();
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Cleared first so that a later error is not taken for a cancelled purchase;
        // onBillingReady then lets the subclass read isSubscribed again.
        purchaseStarted = false;
        AnalyticsHelper.trackPurchase(productId);
        onBillingReady();
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Only an error while a purchase is under way is tracked as a cancellation, but every
        // error, during a purchase or not, ends in onBillingFailed.
        if (purchaseStarted) {
            purchaseStarted = false;
            AnalyticsHelper.trackPurchaseCancelled(PRODUCT.getSku());
        }
        onBillingFailed();
    }

    /** The subscription state can be read. */
    public void onBillingReady() {
    }

    /** Billing cannot be used, or a purchase ended without payment. */
    protected void onBillingFailed() {
    }

    public boolean isSubscribed() {
        return billingProcessor.isSubscribed(PRODUCT.getSku());
    }

    /** False for a subscription that ends with its paid period (cancelled) and for none. */
    public boolean isSubscriptionRenewing() {
        TransactionDetails details = billingProcessor.getSubscriptionTransactionDetails(PRODUCT.getSku());
        return details != null && details.purchaseInfo.purchaseData.autoRenewing;
    }

    public void purchaseSubscription() {
        purchaseStarted = true;
        // When subscribe returns false the purchase screen was not opened and no callback will
        // clear the flag, so it is cleared here.
        if (!billingProcessor.subscribe(this, PRODUCT.getSku())) {
            purchaseStarted = false;
        }
    }

    public SkuDetails getSkuDetails() {
        // Null until the store has returned the listing; showSubscriptionOffer then opens the
        // dialog with a null price text.
        return billingProcessor.getSubscriptionListingDetails(PRODUCT.getSku());
    }

    /**
     * The VOD package offer. Type 1 continues to the subscription screen, type 2 buys at once;
     * either way this screen gives up billing unless a purchase is under way.
     */
    public void showSubscriptionOffer(final int dialogType) {
        final String sku = PRODUCT.getSku();
        // A one-element array, because the two anonymous listeners must share a flag they can
        // change and can only capture effectively final locals.
        final boolean[] accepted = {false};
        SkuDetails details = getSkuDetails();
        SubscriptionDialogFragment dialog = SubscriptionDialogFragment.newInstance(dialogType,
                PackageType.VOD.getValue(), details != null ? details.priceText : null);
        // Setting accepted here makes any later dismissal of the dialog skip the cancellation
        // tracking and the onBillingFailed call.
        dialog.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accepted[0] = true;
                AnalyticsHelper.trackPurchaseStarted(dialogType, sku);
                if (dialogType == 1) {
                    startActivity(new Intent(BillingActivity.this, SubscriptionActivity.class));
                    onBillingFailed();
                } else {
                    purchaseSubscription();
                }
            }
        });
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Any dismissal before the positive button was clicked counts as declining the
                // offer.
                if (!accepted[0]) {
                    AnalyticsHelper.trackSubscriptionCancelled(dialogType, sku);
                    onBillingFailed();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "subscription_offer");
        // Tracked after show is called, for every offer, even when the listing price was not
        // loaded.
        AnalyticsHelper.trackSubscriptionDialogShown(dialogType, sku);
    }

    public void showToast(String message) {
        getToastHelper().showToast(message);
    }

    public ApiManager getApiManager() {
        return ApiManager.getInstance(this);
    }

    /** The no-network notice is the toast helper's no-internet toast. */
    public NetworkBanner getNetworkBanner() {
        // Fetched once and captured, so both methods of the returned banner act on the same
        // helper.
        final ToastHelper toastHelper = getToastHelper();
        return new NetworkBanner() {
            @Override
            public void showNoNetwork() {
                toastHelper.showNoInternetToast();
            }

            @Override
            public void hideNoNetwork() {
                toastHelper.cancelToast();
            }
        };
    }
}
