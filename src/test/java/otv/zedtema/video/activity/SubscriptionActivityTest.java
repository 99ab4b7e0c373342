/*
 * Robolectric tests of SubscriptionActivity and its offer dialogs, with InAppBillingServiceStandIn
 * as the store. The @Before step asks ApiManager for the VOD categories and waits until the VOD
 * package id is known and the database reports previews to show. open builds the activity and
 * waits for its content view. The tests check the package name, the price, the subscribe button
 * and the paid badge, and the texts and buttons of two offer dialogs, read from the latest dialog
 * through offerView.
 */
package otv.zedtema.video.activity;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingServiceStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import otv.zedtema.video.R;
import otv.zedtema.video.StandInBackend;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.db.ormlite.model.Category;
import otv.zedtema.video.network.ApiManager;
import otv.zedtema.video.network.PackageType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static otv.zedtema.video.StandInBackend.await;

/** The store is the billing stand-in: unpaid unless a test says otherwise. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {
    @Rule
    public StandInBackend backend = new StandInBackend();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void storeVodPackageAndCategories() throws Exception {
        // fetchCategories returns before the response arrives, so the await polls until both the
        // package id and the previews are stored.
        ApiManager.getInstance(app).fetchCategories(PackageType.VOD, false);
        await(() -> !ApiManager.getInstance(app).getPackageId(PackageType.VOD).isEmpty()
                && OrmliteDatabaseManager.getInstance(app).shouldShowPreviews());
    }

    private SubscriptionActivity open() throws Exception {
        final SubscriptionActivity activity = Robolectric.setupActivity(SubscriptionActivity.class);
        // The visible content view is the sign that the activity has loaded its data.
        await(() -> activity.findViewById(R.id.contentViewLl).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** The offer's own layout; the AlertDialog around it has empty views under the same ids. */
    private static View offerView() {
        // The parent of the dialog's list view is taken as the offer layout, so the message and
        // button1 lookups below find the offer's own views.
        return (View) ShadowDialog.getLatestDialog().findViewById(android.R.id.list).getParent();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void unpaidUserSeesSubscribeButtonAndPurchaseEndsUnpaid() throws Exception {
        SubscriptionActivity activity = open();
        View subscribe = activity.findViewById(R.id.subscriptionActivitySubscribeButton);
        assertEquals("Кинозал", text(activity.findViewById(R.id.subscriptionActivityPackageNameTv)));
        // The screen's price uses the plain amount, while the offer dialogs below show a formatted
        // amount with its currency.
        assertEquals(activity.getString(R.string.subscriptionPrice, "199"),
                text(activity.findViewById(R.id.subscriptionActivityPriceTv)));
        assertEquals(View.VISIBLE, subscribe.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.subscriptionActivityUnsubscribeInformationTv).getVisibility());
        View badge = activity.findViewById(R.id.previewListItemPaidIndicatorView);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("Paid", text(badge));

        subscribe.performClick();
        // The click starts no purchase flow here: no intent sender request is recorded, and
        // isSubscribed stays false.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertFalse(activity.isSubscribed());
    }

    @Test
    public void subscriberSeesHowToCancelAndNoButtonUntilTheSubscriptionEnds() throws Exception {
        // The billing service is marked as subscribed before open builds the activity that queries
        // it.
        InAppBillingServiceStandIn.setSubscribed(true);
        SubscriptionActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.subscriptionActivitySubscribeButton).getVisibility());
        assertEquals(activity.getString(R.string.subscriptionCancelInstructions),
                text(activity.findViewById(R.id.subscriptionActivityUnsubscribeInformationTv)));

        // The store stands unpaid again: the next screen asks it and offers the subscription.
        InAppBillingServiceStandIn.register(app);
        activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subscriptionActivitySubscribeButton).getVisibility());
        assertFalse(activity.isSubscribed());
    }

    @Test
    public void offerShowsPriceAndIconsAndItsButtonsLeadWhereTheySay() throws Exception {
        // a stored category without an icon is left out of the gallery
        OrmliteDatabaseManager.getInstance(app).saveCategory(new Category("no-icon", new String[0],
                false, "RU", "", false, "1", "grid", "1", null, "No icon"));
        SubscriptionActivity activity = open();

        // Offer 1 shows a message with the formatted price and a continue button that opens
        // SubscriptionActivity.
        activity.showSubscriptionOffer(1);
        // Idling runs the dialog's show, so ShadowDialog reports it as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        View offer = offerView();
        assertEquals(activity.getString(R.string.subscription_dialog_message_1, "199,00 RUB"),
                text(offer.findViewById(android.R.id.message)));
        // The icon gallery keeps two items; the saved category without an icon is not among them.
        assertEquals(2, ((RecyclerView) offer.findViewById(android.R.id.list)).getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.text_continue), text(offer.findViewById(android.R.id.button1)));
        offer.findViewById(android.R.id.button1).performClick();
        assertEquals(SubscriptionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Offer 2 shows a fixed message and a button that carries the price; pressing it starts no
        // purchase here.
        activity.showSubscriptionOffer(2);
        shadowOf(Looper.getMainLooper()).idle();
        offer = offerView();
        assertEquals("Фильмы и сериалы без рекламы.", text(offer.findViewById(android.R.id.message)));
        assertEquals(activity.getString(R.string.subscription_dialog_positive_btn_text_template, "199,00 RUB"),
                text(offer.findViewById(android.R.id.button1)));
        offer.findViewById(android.R.id.button1).performClick();
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertFalse(activity.isSubscribed());
    }
}
