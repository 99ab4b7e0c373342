/*
 * Robolectric tests that drive ApiManager against the backend rule's server and check both the
 * rows it stores and the DataResponseEvents it posts. Each test registers with EventHelper before
 * it runs and unregisters after, so onEvent gathers every DataResponseEvent into a list that
 * awaitEvent polls. Requests finish asynchronously, so each check on stored data comes after an
 * awaited event or condition. The cases are the channel list, VOD categories followed by one
 * category and its URLs, an HTML error page given for content URLs, and a stale token that sign-up
 * replaces.
 */
package otv.zedtema.video.network;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import otv.zedtema.video.StandInBackend;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.db.ormlite.model.CategoryContent;
import otv.zedtema.video.db.ormlite.model.TvChannel;
import otv.zedtema.video.db.ormlite.model.TvProgram;
import otv.zedtema.video.eventbus.EventHelper;
import otv.zedtema.video.eventbus.event.network.DataResponseEvent;
import otv.zedtema.video.network.callback.CancellableCallback;
import otv.zedtema.video.network.callback.ContentUrlFetchCallback;
import otv.zedtema.video.network.model.DataResponse;
import otv.zedtema.video.network.model.TvChannelUrl;
import otv.zedtema.video.util.prefs.CachedDataPreferencesManager;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import static otv.zedtema.video.StandInBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiManagerTest
{
	/**
	 * JUnit rule wrapped around each test; its server supplies the base URL and port used below,
	 * and its static await waits until a condition holds.
	 */
	@Rule
	public StandInBackend backend = new StandInBackend();

	/**
	 * CopyOnWriteArrayList lets the test thread stream the list while onEvent adds to it; JUnit
	 * makes a new instance per test, so the list starts empty each time.
	 */
	private final List<DataResponseEvent> events = new CopyOnWriteArrayList<>();
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void register()
	{
		// Without this, onEvent is never called and awaitEvent never sees a matching event.
		EventHelper.setRegistered( true, this );
	}

	@After
	public void unregister()
	{
		// Keeps this instance from collecting events posted during later tests.
		EventHelper.setRegistered( false, this );
	}

	/**
	 * awaitEvent expects the event classes nested in DataResponseEvent, such as
	 * ChannelsResponseEvent, to arrive here through this one parameter type.
	 */
	public void onEvent( DataResponseEvent event )
	{
		events.add( event );
	}

	/**
	 * Returns the first collected event of the type, so if a test caused two of one type, the
	 * earlier one is the one checked.
	 */
	private <T extends DataResponseEvent> T awaitEvent( final Class<T> type ) throws Exception
	{
		await( () -> events.stream().anyMatch( type::isInstance ) );
		// get() finds a match here because await has just seen one and the list only grows.
		return type.cast( events.stream().filter( type::isInstance ).findFirst().get() );
	}

	private OrmliteDatabaseManager database()
	{
		// The same singleton that the API calls are expected to fill, read directly to check what
		// was stored.
		return OrmliteDatabaseManager.getInstance( context );
	}

	@Test
	public void channelListIsFetchedStoredAndAnnounced() throws Exception
	{
		// Returns before the request completes; the ChannelsResponseEvent marks completion.
		ApiManager.getInstance( context ).fetchChannels();

		assertTrue( awaitEvent( DataResponseEvent.ChannelsResponseEvent.class ).isSuccess() );
		assertEquals( 4, database().countChannels() );
		TvChannel channel = database().getChannelByRemoteId( "101" );
		assertEquals( "Тест Первый", channel.getName() );
		// Only the end of the path is compared, so the host part of the logo URL can differ.
		assertTrue( channel.getLogoUrl().endsWith( "/img/c0392b/100x100.png" ) );
		TvProgram current = channel.getTvProgram().get( 0 );
		long now = System.currentTimeMillis();
		// Uses the real clock: the first stored program must be airing now, with start inclusive
		// and stop exclusive.
		assertTrue( current.getStartTimeTs() <= now && now < current.getStopTimeTs() );
	}

	@Test
	public void vodCategoriesAndOneCategoryWithItsContentsAreStored() throws Exception
	{
		final ApiManager api = ApiManager.getInstance( context );
		api.fetchCategories( PackageType.VOD, false );

		assertTrue( awaitEvent( DataResponseEvent.CategoriesResponseEvent.class ).isSuccess() );
		assertEquals( 2, database().getCategories().size() );
		// The category list alone must leave the "series" category without contents until
		// requestCategory runs.
		assertEquals( 0, database().getCategoryContentsSortedByEpisodeAndSeason( "series" ).size() );
		// Polled instead of asserted right away, since the package id may be set after the
		// categories event arrives.
		await( () -> "package_1".equals( api.getPackageId( PackageType.VOD ) ) );
		assertEquals( "Кинозал", database().getTvPackage( "package_1" ).getName() );

		api.requestCategory( "series", true );

		assertTrue( awaitEvent( DataResponseEvent.CategoryResponseEvent.class ).isSuccess() );
		assertEquals( "Сериалы", database().getCategoryWithContents( "series" ).getName() );
		List<CategoryContent> episodes = database().getCategoryContentsSortedByEpisode( 1, "series" );
		assertEquals( 2, episodes.size() );
		// Sorted by episode, so index 1 holds episode 2, whose id is series-1-2.
		assertEquals( "series-1-2", episodes.get( 1 ).getId() );
		assertEquals( 2, episodes.get( 1 ).getEpisode_number() );

		// Passes the id read back from the database, so this also checks that stored ids match the
		// ones the server uses.
		api.fetchContentUrls( episodes.get( 1 ).getId() );

		DataResponseEvent.ContentUrlResponseEvent urls = awaitEvent( DataResponseEvent.ContentUrlResponseEvent.class );
		assertEquals( "series-1-2", urls.getContentId() );
		assertTrue( urls.getContentUrls().getData().get( 0 ).getUrls().getHls().endsWith( "/hls/vod/series-1-2/master.m3u8" ) );
	}

	@Test
	public void contentUrlsAnsweredByAnHtmlErrorPageAreAnnouncedAsAFailure() throws Exception
	{
		// Calls failure directly with a 502 Response built here, with no network involved; the
		// body is an HTML page, not the JSON a success would carry, and the test expects a failed
		// event that still names the content id rather than an exception.
		String url = backend.server.getBaseUrl() + "/contents/film-1/urls";
		Response page = new Response( url, 502, "Bad Gateway", Collections.<Header>emptyList(),
				new TypedByteArray( "text/html", "<html><body>502 Bad Gateway</body></html>".getBytes() ) );

		new ContentUrlFetchCallback( context, "film-1" ).failure( RetrofitError.httpError( url, page, null, null ) );

		DataResponseEvent.ContentUrlResponseEvent urls = awaitEvent( DataResponseEvent.ContentUrlResponseEvent.class );
		assertFalse( urls.isSuccess() );
		assertEquals( "film-1", urls.getContentId() );
	}

	@Test
	public void staleTokenIsRefreshedBySignUpAndTheRequestSucceeds() throws Exception
	{
		CachedDataPreferencesManager preferences = CachedDataPreferencesManager.getInstance( context );
		// A token the server must reject, which forces the sign-up path before the channel URL is
		// answered.
		preferences.setAuthToken( "stale" );
		// AtomicReference carries the answer from the callback's thread to the test thread.
		final AtomicReference<DataResponse<TvChannelUrl>> result = new AtomicReference<>();

		ApiManager.getInstance( context ).fetchChannelUrl( "102", new CancellableCallback<DataResponse<TvChannelUrl>>()
		{
			@Override
			protected void onSuccess( DataResponse<TvChannelUrl> response, Response rawResponse )
			{
				result.set( response );
			}

			@Override
			protected void onFailure( RetrofitError error )
			{
				// A failure throws on the callback's thread, so result stays null and the await
				// below never passes.
				throw error;
			}
		} );

		await( () -> result.get() != null );
		assertTrue( result.get().isSuccess() );
		// The expected URL is built from the server's actual port, so the check holds on whatever
		// port the rule chose.
		assertEquals( "http://127.0.0.1:" + backend.server.getPort() + "/hls/live/102/master.m3u8", result.get().getData().getUrl() );
		// A new token and a successful LoginResponseEvent together show that sign-up ran and
		// stored its result.
		assertNotEquals( "stale", preferences.getAuthToken() );
		assertTrue( awaitEvent( DataResponseEvent.LoginResponseEvent.class ).isSuccess() );
	}
}
