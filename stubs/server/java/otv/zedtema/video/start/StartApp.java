package otv.zedtema.video.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.melnerel.zedadslib.stubserver.ZedAdsStubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import otv.zedtema.video.activity.MainActivity;
import otv.zedtema.video.stubserver.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test, and not in the normal test run): starts the stand-in servers,
 * lets Robolectric create the application from the manifest, launches an activity, lets it load,
 * then prints the texts that the window shows and writes a PNG of it under target/.
 *
 * mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dactivity=CLASS] [-Dextra.url=VALUE] [-Dclick=ID] [-Dseconds=N]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp", shadows = JobSchedulerStandIn.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The ports that the app's settings name: api_base_url and the ad library's default.
        BackendServer.start(8080);
        new ZedAdsStubServer(8089, "YOUR_ZEDADS_APP_ID", "YOUR_ZEDADS_API_KEY",
                Paths.get("stubs/server/zedads-campaigns.json"));
        String name = System.getProperty("activity", "otv.zedtema.video.activity.MainActivity");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(name);
        Intent intent = new Intent();
        if (System.getProperty("extra.url") != null) {
            intent.putExtra("url", System.getProperty("extra.url"));
        }
        // As a user does, the launcher comes first and loads what the app stores on start.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (activityClass != MainActivity.class) {
            idle(2);
            activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        }
        if (System.getProperty("click") != null) {
            // A tap on the view of that id name, once the screen has loaded.
            idle(2);
            activity.findViewById(activity.getResources().getIdentifier(System.getProperty("click"), "id",
                    activity.getPackageName())).performClick();
        }
        idle(Integer.getInteger("seconds", 5));
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activityClass.getSimpleName() + " shows:");
        printTexts(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "start-" + activityClass.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static void idle(int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + 1000L * seconds;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
