/*
 * Ties a fragment to a host activity that must implement BaseFragmentHostActivity. Once the view
 * exists, the host gets the title from getTitle, which is null unless a subclass overrides it, and
 * requestRefresh forwards to the host's refresh.
 */
package otv.zedtema.video.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public abstract class BaseFragment extends OtvFragment {

    private BaseFragmentHostActivity hostActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach, so the later host calls never face a host of the wrong type.
        if (!(context instanceof BaseFragmentHostActivity)) {
            throw new RuntimeException("Host activity must implement BaseFragmentHostActivity");
        }
        hostActivity = (BaseFragmentHostActivity) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateTitle();
    }


    protected void updateTitle() {
        hostActivity.setTitle(getTitle());
    }

    protected void requestRefresh() {
        hostActivity.refresh();
    }

    protected String getTitle() {
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public interface BaseFragmentHostActivity {

        void setTitle(String title);

        void refresh();
    }
}
