/*
 * A JUnit rule that gives every test fresh app state and a live local HTTP server. before clears
 * the static singleton fields of the app's managers by reflection, so the next getInstance calls
 * build new objects. It then starts BackendServer and stores the server's base URL under
 * ApiManager.BASE_URL_KEY; after stops the server. await is the polling loop tests use between an
 * asynchronous request and their assertions.
 */
package otv.zedtema.video;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import otv.zedtema.video.alarm.AlarmHelper;
import otv.zedtema.video.db.HelperDb;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.network.ApiManager;
import otv.zedtema.video.network.PicassoImageLoader;
import otv.zedtema.video.stubserver.BackendServer;
import otv.zedtema.video.util.TimeFormatUtils;
import otv.zedtema.video.util.ToastHelper;
import otv.zedtema.video.util.filter.FilterManager;
import otv.zedtema.video.util.filter.FilterPreferencesManager;
import otv.zedtema.video.util.prefs.CachedDataPreferencesManager;
import otv.zedtema.video.util.prefs.DataSyncPreferencesManager;
import otv.zedtema.video.util.prefs.VideoPreferencesManager;
import otv.zedtema.video.util.prefs.VideoRecordPreferencesManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in back-end on a free port and points the app at it through the api_base_url
 * preference. The app's singletons are dropped first, so each test gets its own database and
 * client.
 */
public class StandInBackend extends ExternalResource
{
	public BackendServer server;

	@Override
	protected void before() throws Throwable
	{
		for ( Class<?> type : new Class<?>[]{ ApiManager.class, OrmliteDatabaseManager.class,
				CachedDataPreferencesManager.class, DataSyncPreferencesManager.class,
				VideoPreferencesManager.class, VideoRecordPreferencesManager.class, FilterManager.class,
				FilterPreferencesManager.class, TimeFormatUtils.class, ToastHelper.class, PicassoImageLoader.class,
				HelperDb.class, AlarmHelper.class } )
		{
			// HelperDb and AlarmHelper keep their singleton in a field named _instance, the others
			// in instance; a class without the named field makes getDeclaredField throw, failing
			// the test in setup.
			Field instance = type.getDeclaredField( type == HelperDb.class || type == AlarmHelper.class ? "_instance" : "instance" );
			instance.setAccessible( true );
			instance.set( null, null );
		}
		// Port 0 lets the system pick a free port. commit writes the URL synchronously, so it is
		// stored before the test body runs.
		server = BackendServer.start( 0 );
		PreferenceManager.getDefaultSharedPreferences( RuntimeEnvironment.getApplication() ).edit()
				.putString( ApiManager.BASE_URL_KEY, server.getBaseUrl() ).commit();
	}

	@Override
	protected void after()
	{
		server.stop();
	}

	/**
	 * Runs the main looper, where Retrofit delivers callbacks, until done or 10 s have passed.
	 */
	public static void await( Callable<Boolean> done ) throws Exception
	{
		// The condition is checked before each wait, so a condition that is already true returns
		// at once. Each round runs the main looper's due messages, then sleeps 10 ms to give
		// network threads time.
		long deadline = System.currentTimeMillis() + 10000;
		while ( !done.call() )
		{
			if ( System.currentTimeMillis() > deadline )
			{
				throw new AssertionError( "timed out" );
			}
			shadowOf( Looper.getMainLooper() ).idle();
			Thread.sleep( 10 );
		}
	}
}
