/*
 * Drives the ad library end to end against ZedAdsStubServer. setUp clears the library's static
 * singletons and points the network client at the stub. Each test then calls init and start, runs
 * the IntentServices the library asked for, fires alarms by hand, and logs actions to see which
 * banner screen opens. State crosses tests only through static fields, hence the reset before each
 * test. A test replaces server when it needs a restart or other campaign data.
 */
package com.melnerel.zedadslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.melnerel.zedadslib.activity.ZedAdsBannerActivity;
import com.melnerel.zedadslib.database.DatabaseManager;
import com.melnerel.zedadslib.database.model.Banner;
import com.melnerel.zedadslib.network.ZedAdsManager;
import com.melnerel.zedadslib.network.ZedAdsNetworkClient;
import com.melnerel.zedadslib.stubserver.ZedAdsStubServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The banner library against the ad-server stand-in, set up the way the app's App does it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZedAdsManagerTest {

    private static final String ID = "test-app";
    private static final String SECRET = "test-secret";
    /**
     * Campaign file the stub serves, resolved against the working directory.
     */
    private static final String CAMPAIGNS = "stubs/server/zedads-campaigns.json";

    private ZedAdsStubServer server;
    private Application app;
    private ZedAdsManager manager;

    @Before
    public void setUp() throws Exception {
        // The library's singletons outlive a test's application; each test starts without them.
        for (String f : new String[]{"network.ZedAdsManager#instance", "database.DatabaseManager#sInstance",
                "util.ZedAdsPreferencesManager#instance", "service.BackgroundWakeLockManager#instance"}) {
            // Each entry is class#field under com.melnerel.zedadslib. Setting the static field to
            // null forces the next getInstance to rebuild with this test's application.
            java.lang.reflect.Field field = Class.forName("com.melnerel.zedadslib." + f.split("#")[0])
                    .getDeclaredField(f.split("#")[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Port 0 picks a free port. baseUrl becomes the client default, so every client built
        // after this reaches the stub.
        server = new ZedAdsStubServer(0, ID, SECRET, Paths.get(CAMPAIGNS));
        ZedAdsNetworkClient.Builder.defaultBaseUrl = server.baseUrl();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets a 60 s retry, a 30 min no-campaigns wait, one retry, and one banner show per session;
     * the alarm and show checks below rely on these values.
     */
    private void init(String secret) {
        ZedAdsManager.init(app, ID, secret);
        manager = ZedAdsManager.getInstance();
        manager.setCampaignsRetryInterval(60_000);
        manager.setNoCampaignsUpdateInterval(1_800_000);
        manager.setMaxRetries(1);
        manager.setBannerShowLimit(1);
    }

    /** Runs the next service the library started, as Android would, and delivers its broadcasts. */
    private boolean runNextService() throws Exception {
        // Idling first lets services started from main-thread posts be queued before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        // Another library's service (the analytics one an earlier test's App started) is skipped.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(app).getNextStartedService();
        }
        // A false here ends runStartedServices' loop.
        if (intent == null) {
            return false;
        }
        Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName())
                .asSubclass(IntentService.class);
        // create, handleIntent and destroy run the service's work synchronously on this thread;
        // the idle after it delivers whatever that work posted.
        Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private void runStartedServices() throws Exception {
        // Repeats until the queue is empty, including services started by the ones just run.
        while (runNextService()) {
        }
    }

    /** Logs actions and returns the banner screen the library opened, if any. */
    private Intent act(int actions) {
        for (int i = 0; i < actions; i++) {
            manager.onActionLogged();
        }
        // null when no activity was started, for example when no banner is ready yet.
        return shadowOf(app).getNextStartedActivity();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    /** The next alarm, checked to fire delay ms after the given time (give or take the test's run). */
    private ShadowAlarmManager.ScheduledAlarm nextAlarm(long from, long delay) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The lower bound uses the time before start and the upper bound uses now, so the window
        // covers the test's run. For example, from 1000 with a 300000 delay accepts 301000 up to
        // now + 300000.
        assertTrue(alarm.triggerAtTime >= from + delay && alarm.triggerAtTime <= System.currentTimeMillis() + delay);
        return alarm;
    }

    private Banner banner(String id) {
        return DatabaseManager.getInstance(app).findBanner(id);
    }

    @Test
    public void syncPrepareShowRedirectAndClose() throws Exception {
        init(SECRET);
        long from = System.currentTimeMillis();
        manager.start();
        // The first service syncs campaigns into the database.
        runNextService();
        assertNotNull(banner("b2"));
        int port = server.port();
        // With the server down, the image downloads in the next service fail.
        server.stop();
        runNextService();
        assertNull(banner("b1").getImagePathVertical());
        // The failed download is retried by the banner prepare alarm.
        server = new ZedAdsStubServer(port, ID, SECRET, Paths.get(CAMPAIGNS));
        // The prepare alarm is due 300 000 ms (5 min) after start; sending its PendingIntent
        // starts the service again.
        nextAlarm(from, 300_000).operation.send();
        runStartedServices();
        assertTrue(new File(banner("b1").getImagePathVertical()).isFile());
        assertTrue(new File(banner("b1").getImagePathHorizontal()).isFile());

        // One action opens nothing; the second one opens b1.
        assertNull(act(1));
        Intent shown = act(1);
        assertEquals("b1", shown.getStringExtra("banner_id"));
        ActivityController<ZedAdsBannerActivity> screen = Robolectric.buildActivity(ZedAdsBannerActivity.class, shown).setup();
        ImageView image = screen.get().findViewById(R.id.zedAdsActivityBannerIv);
        Bitmap shownImage = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The shown image is scaled to the screen width.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, shownImage.getWidth());
        // Portrait shows the vertical image, which the stand-in paints blue (horizontal: orange).
        int pixel = shownImage.getPixel(0, 0);
        assertTrue(Color.blue(pixel) > Color.red(pixel));

        // Polls up to 5 s (500 × 10 ms), since the redirect activity may be started only after
        // work off the main thread.
        image.performClick();
        Intent redirect = null;
        for (int i = 0; i < 500 && redirect == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            redirect = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, redirect.getAction());
        // Replays the redirect with the Authorization header the intent carries, without following
        // it, so the 302 itself is visible.
        HttpURLConnection connection = (HttpURLConnection) new URL(redirect.getDataString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization",
                redirect.getBundleExtra("com.android.browser.headers").getString("Authorization"));
        assertEquals(302, connection.getResponseCode());
        assertTrue(connection.getHeaderField("Location").contains("banner_id=b1"));

        screen.get().findViewById(R.id.zedAdsActivityCloseTv).performClick();
        // The close button must finish the banner screen.
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void syncStoresANoonEndTimeAsSent() throws Exception {
        Path campaigns = Files.createTempFile("zedads-campaigns", ".json");
        campaigns.toFile().deleteOnExit();
        // A single banner with an endTime of 12:30; the other fields get minimal values.
        Files.write(campaigns, ("[{\"name\": \"summer\", \"banners\": [{\"id\": \"b3\", \"title\": 1, \"url\": 1,"
                + " \"startTime\": 1, \"endTime\": \"2030-07-01T12:30:00\"}]}]").getBytes(StandardCharsets.UTF_8));
        // Replaces setUp's server and updates the base URL before init, so the client reaches the
        // new one.
        server.stop();
        server = new ZedAdsStubServer(0, ID, SECRET, campaigns);
        ZedAdsNetworkClient.Builder.defaultBaseUrl = server.baseUrl();
        init(SECRET);
        manager.start();
        runNextService();
        // GregorianCalendar uses the default time zone, so the stored date must be 12:30 local
        // time on that day, as sent.
        assertEquals(new GregorianCalendar(2030, Calendar.JULY, 1, 12, 30).getTime(), banner("b3").getDate());
    }

    @Test
    public void badSignatureIsRefusedAndRetriedOnce() throws Exception {
        init("wrong-secret");
        long from = System.currentTimeMillis();
        manager.start();
        runStartedServices();
        assertNull(DatabaseManager.getInstance(app).findBannerToShow());

        // Fires the 60 s retry alarm set up by init; the retry also fails the signature check.
        nextAlarm(from, 60_000).operation.send();
        runStartedServices();
        assertNull(DatabaseManager.getInstance(app).findBannerToShow());
        // With maxRetries 1, the failed retry schedules nothing more.
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void lowestTimeViewsFirstThenShowLimitThenNoCampaigns() throws Exception {
        init(SECRET);
        manager.start();
        runStartedServices();
        Intent first = act(2);
        assertEquals("b1", first.getStringExtra("banner_id"));
        // Runs the banner screen through setup and destroy, then runs what that queued.
        Robolectric.buildActivity(ZedAdsBannerActivity.class, first).setup().destroy();
        runStartedServices();

        // b2 needs one action and 2 s since the session start or the last show; the session
        // allows one banner.
        Thread.sleep(2_100);
        // After 2 s, one action still opens nothing, because this session's single show is used
        // up.
        assertNull(act(1));
        // start begins a new session, so an immediate action again finds the 2 s wait unmet.
        manager.start();
        runStartedServices();
        assertNull(act(1));
        Thread.sleep(2_100);
        // Taken just before the show, since the no-campaigns alarm is set by the sync that follows
        // it.
        long from = System.currentTimeMillis();
        assertEquals("b2", act(1).getStringExtra("banner_id"));

        // Both banners are used up: the next sync finds none and waits the no-campaigns interval.
        runStartedServices();
        // 1 800 000 ms is the 30 min no-campaigns interval set in init.
        nextAlarm(from, 1_800_000);
    }
}
