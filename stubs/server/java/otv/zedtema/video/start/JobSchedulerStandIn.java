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
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

/**
 * Stand-in for the device's job scheduler under Robolectric, whose own scheduler keeps the jobs
 * without running them. Work enqueued for a JobIntentService (the TV-guide sync) is run the way the
 * device runs it: the service is created and its onHandleWork gets the work's intent, one item
 * at a time in the order it was queued, here on the main looper. Used by the start command and by
 * tests through {@code @Config(shadows = ...)}; such tests call {@link #reset()} before and after,
 * since JobIntentService keeps the scheduler of the first application that enqueued work in a
 * static map, across the tests of one JVM.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobSchedulerStandIn extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final Queue<Runnable> queued = new ArrayDeque<>();
    private static boolean running;

    public static void reset() {
        queued.clear();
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
        queued.add(new Runnable() {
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
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                runQueued();
            }
        });
        return super.enqueue(job, work);
    }

    /**
     * Building a service idles the main looper, which would run later work first; a call made
     * while the queue is running leaves its work to the running call, which takes it in order.
     */
    private static void runQueued() {
        if (running) {
            return;
        }
        running = true;
        try {
            Runnable next;
            while ((next = queued.poll()) != null) {
                next.run();
            }
        } finally {
            running = false;
        }
    }
}
