/*
 * Static page with no state or logic, only its inflated layout.
 */
package otv.zedtema.video.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import otv.zedtema.video.R;

/**
 * The guide's last page: the cross-promo page telling of more channels.
 */
public class MoreChannelsFragment extends Fragment {

    public static MoreChannelsFragment newInstance() {
        return new MoreChannelsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_more_channels, container, false);
    }
}
