/*
 * Builds an AlertDialog with two buttons and reports the user's choice to analytics. The store
 * page URL comes from a string resource formatted with this app's package name, so it follows
 * whatever package the app is installed under.
 */
package otv.zedtema.video.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import otv.zedtema.video.R;
import otv.zedtema.video.util.AnalyticsHelper;
import otv.zedtema.video.util.IntentUtils;

/**
 * Asks the user to rate the app: "Rate" opens the app's store page, "Later" or going back closes
 * the dialog.
 */
public class RateDialogFragment extends AppCompatDialogFragment {

    public static RateDialogFragment newInstance() {
        return new RateDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsHelper.trackRateDialogMarket();
                        IntentUtils.openUrl(getString(R.string.rate_dialog_store_url,
                                getContext().getPackageName()), getContext());
                    }
                })
                .setNegativeButton(R.string.rate_dialog_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Later is tracked the same way as cancelling the dialog.
                        AnalyticsHelper.trackRateDialogClosed();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or a touch outside cancels the dialog and is tracked here; a button click dismisses
        // without cancelling, so each way out is tracked once.
        super.onCancel(dialog);
        AnalyticsHelper.trackRateDialogClosed();
    }
}
