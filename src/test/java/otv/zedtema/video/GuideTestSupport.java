/*
 * Helpers shared by the guide and reminder tests, all run on the Robolectric application context.
 * fetchChannels sends ApiManager's channel request and blocks until OrmliteDatabaseManager holds
 * at least one channel. sync calls the sync service's work method directly for one channel and
 * time range. programPage searches the fragment tree for a channel's page. Callers fetch channels
 * before building ProgramActivity, and call sync after reading a page's window so the stored
 * programs cover that window.
 */
package otv.zedtema.video;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.fragment.TvChannelProgramFragment;
import otv.zedtema.video.network.ApiManager;
import otv.zedtema.video.service.TvProgramSyncJobIntentService;

/**
 * For the guide and reminder tests: fetches the stand-in back-end's channels, and runs a guide
 * sync job as the service would.
 */
public class GuideTestSupport {

    public static void fetchChannels() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        ApiManager.getInstance(context).fetchChannels();
        // The fetch returns before its response arrives, so the channel count is polled while the
        // main looper runs; a server with no channels makes this time out after 10 s.
        StandInBackend.await(() -> OrmliteDatabaseManager.getInstance(context).countChannels() > 0);
    }

    /**
     * One job of TvProgramSyncJobIntentService.enqueueSync; Robolectric's job scheduler runs none.
     */
    public static void sync(String channelId, long from, long to) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvProgramSyncJobIntentService.class);
        intent.putExtra("channel_id", channelId);
        intent.putExtra("start_date", from);
        intent.putExtra("end_date", to);
        // onHandleWork is not public, so reflection reaches it. The service is built through
        // Robolectric so its onCreate has run before the call, and the work runs synchronously on
        // the test thread.
        Method onHandleWork = TvProgramSyncJobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(Robolectric.buildService(TvProgramSyncJobIntentService.class).create().get(), intent);
    }

    /**
     * The guide's page for the channel, among the pages the pager fragment holds.
     */
    public static TvChannelProgramFragment programPage(FragmentActivity activity, String channelId) {
        // Two levels are searched: the activity's top-level fragments, then each one's child
        // fragments, where the pager keeps its pages.
        for (Fragment pager : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment fragment : pager.getChildFragmentManager().getFragments()) {
                if (fragment instanceof TvChannelProgramFragment
                        && channelId.equals(fragment.getArguments().getString("channelId"))) {
                    return (TvChannelProgramFragment) fragment;
                }
            }
        }
        throw new AssertionError("no page for channel " + channelId);
    }
}
