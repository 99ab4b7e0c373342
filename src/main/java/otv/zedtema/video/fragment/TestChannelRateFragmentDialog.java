/*
 * Asks the user to rate a test channel as bad or good from a three-row list, with a cancel row.
 * The tapped row becomes a fixed label, which is sent with the channel name from the arguments to
 * the target fragment through onActivityResult. The two rating rows also thank the user with a
 * toast, and every tap dismisses the dialog.
 */
package otv.zedtema.video.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import otv.zedtema.video.R;
import otv.zedtema.video.util.ToastHelper;

public class TestChannelRateFragmentDialog extends AppCompatDialogFragment {

    private String channelName;

    public static TestChannelRateFragmentDialog newInstance(String channelName) {

        TestChannelRateFragmentDialog fragment = new TestChannelRateFragmentDialog();
        Bundle args = new Bundle();
        args.putString("channel_name", channelName);
        fragment.setArguments(args);
        fragment.setStyle(STYLE_NO_TITLE, 0);  /* Without title in dialog */

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The channel name is read here so that sendResult can attach it to the result.
        channelName = getArguments().getString("channel_name");

        View rootView = inflater.inflate(R.layout.fragment_dialog_test_channel_rate,
                container, false);
        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        // Row order matters: the click listener maps positions 0, 1 and 2 to Bad, Good and Cancel.
        final String[] items = new String[]{getString(R.string.test_channel_rate_dialog_list_item_bad),
                getString(R.string.test_channel_rate_dialog_list_item_good),
                getString(android.R.string.cancel)};

        ListAdapter adapter = new ArrayAdapter(
                getContext(),
                R.layout.list_item_test_channel_rate_dialog_list,
                android.R.id.text1,
                items);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                String selectedItem;
                boolean showToast = false;

                // The labels are fixed English strings that do not depend on the displayed text;
                // with three rows only positions 0 to 2 occur, and anything else would map to
                // None.
                switch (position) {
                    case 0:
                        selectedItem = "Bad";
                        showToast = true;
                        break;
                    case 1:
                        selectedItem = "Good";
                        showToast = true;
                        break;
                    case 2:
                        selectedItem = "Cancel";
                        break;
                    default:
                        selectedItem = "None";
                }

                // The result is sent before the toast and the dismissal, including for the cancel
                // row.
                sendResult(selectedItem);

                if (showToast) {
                    ToastHelper.getInstance(getContext())
                            .showToast(getString(R.string.test_channel_rate_dialog_final_thank_you));
                }

                dismiss();
            }
        });

        return rootView;
    }

    /**
     * Needs a target fragment set by the caller; it receives request and result codes of 0 and
     * finds the choice in the selected_item extra.
     */
    private void sendResult(String selectedItem) {
        Intent intent = new Intent();
        intent.putExtra("selected_item", selectedItem);
        intent.putExtra("channel_name", channelName);
        getTargetFragment().onActivityResult(0, 0, intent);
    }

}
