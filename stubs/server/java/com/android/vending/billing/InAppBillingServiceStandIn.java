/*
 * Answers billing calls from fixed data and two static flags: register() clears the subscription,
 * setSubscribed() grants it, and getPurchases() then lists one subscription.
 */
package com.android.vending.billing;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the app store's in-app billing service (the one the anjlab BillingProcessor binds
 * with action com.android.vending.billing.InAppBillingService.BIND in package com.android.vending).
 * It answers as the store would for a user who has paid nothing: billing is supported, nothing is
 * owned, the catalogue lists the "package_1" subscription with its price, and every purchase is
 * refused (the buy request ends cancelled). Only a test's own call to {@link #setSubscribed} makes
 * it report an owned subscription; {@link #register} always starts unpaid.
 */
public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_NOT_OWNED = 8;
    private static final String SUBSCRIPTION_SKU = "package_1";

    private static volatile boolean subscribed;
    private static volatile boolean autoRenewing;

    /** Makes the Robolectric application bind this service for the library's intent; unpaid. */
    public static void register(Application application) {
        subscribed = false;
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", InAppBillingServiceStandIn.class.getName()),
                new InAppBillingServiceStandIn());
    }

    /** For tests only: the user owns the subscription, renewing or cancelled. */
    public static void setSubscribed(boolean renewing) {
        subscribed = true;
        autoRenewing = renewing;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if ("subs".equals(type) && skus != null && skus.contains(SUBSCRIPTION_SKU)) {
            details.add(json("productId", SUBSCRIPTION_SKU, "type", "subs",
                    "title", "Video on demand", "description", "All VOD categories",
                    "price", "199,00 RUB", "price_amount_micros", 199000000L,
                    "price_currency_code", "RUB", "subscriptionPeriod", "P1M"));
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Every buy call answers RESULT_USER_CANCELED with no BUY_INTENT, so no purchase flow can
        // start, unlike the store, which returns a pending intent.
        return response(RESULT_USER_CANCELED);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return response(RESULT_USER_CANCELED);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return response(RESULT_USER_CANCELED);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> purchases = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        // The continuation token is ignored and none is returned, so one page holds everything;
        // purchaseTime is the time of this call.
        if (subscribed && "subs".equals(type)) {
            purchases.add(json("orderId", "stand-in.order.1", "packageName", packageName,
                    "productId", SUBSCRIPTION_SKU, "purchaseTime", System.currentTimeMillis(),
                    "purchaseState", 0, "purchaseToken", "stand-in-token",
                    "autoRenewing", autoRenewing));
            signatures.add("");
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        // Gives current purchases as history, unlike the store, which also lists expired and
        // consumed ones.
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }
}
