/*
 * Registers each fragment on the event bus while it is started, and gives subclasses the API
 * manager for their context.
 */
package otv.zedtema.video.fragment;

import android.support.v4.app.Fragment;

import otv.zedtema.video.eventbus.EventHelper;
import otv.zedtema.video.network.ApiManager;

/**
 * Base of the app's fragments: the API client, and the event bus for subclasses that subscribe
 * while started.
 */
public abstract class OtvFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        EventHelper.setRegistered(true, this);
    }

    @Override
    public void onStop() {
        EventHelper.setRegistered(false, this);
        super.onStop();
    }

    protected ApiManager getApiManager() {
        // getContext() is null before attach and after detach, so call this only while the
        // fragment is attached.
        return ApiManager.getInstance(getContext());
    }
}
