package otv.zedtema.video.start;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Stand-in for the device's job scheduler under Robolectric, whose own scheduler keeps the jobs
 * without running them. Work enqueued for a JobIntentService (the TV-guide sync) is run the way the
 * device runs it: the service is created and its onHandleWork gets the work's intent, here on the
 * main looper. Used by the start command and by tests through {@code @Config(shadows = ...)}; such
 * tests call {@link #reset()} before and after, since JobIntentService keeps the scheduler of the
 * first application that enqueued work in a static map, across the tests of one JVM.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobSchedulerStandIn extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    public static void reset() {
        try {
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    @Override
    public int enqueue(final JobInfo job, JobWorkItem work) {
        final Intent intent = work.getIntent();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(job.getService().getClassName());
                    Service service = Robolectric.buildService(type).create().get();
                    Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                    onHandleWork.setAccessible(true);
                    onHandleWork.invoke(service, intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return super.enqueue(job, work);
    }
}
