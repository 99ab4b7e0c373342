/*
 * Robolectric tests of TV guide syncing: TvProgramSyncJobIntentService fetches one channel's
 * programs for a time range from the backend rule's server, stores them through
 * OrmliteDatabaseManager and posts a TvProgramSyncEvent, which onEvent collects. setUp registers
 * for events and stores channel 101, which every test uses. sync fills the intent extras the
 * service reads and calls onHandleWork on the test thread, then takes the last event at once, so
 * it relies on the service posting before it returns. The cases are a range fetch, skipping ranges
 * already stored, the weekly full sync with its next alarm, and the time filter on stored
 * programs.
 */
package otv.zedtema.video.service;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import otv.zedtema.video.StandInBackend;
import otv.zedtema.video.db.ormlite.DataMapUtils;
import otv.zedtema.video.db.ormlite.OrmliteDatabaseManager;
import otv.zedtema.video.db.ormlite.model.FullTvProgram;
import otv.zedtema.video.db.ormlite.model.TvChannel;
import otv.zedtema.video.db.ormlite.model.TvProgram;
import otv.zedtema.video.eventbus.EventHelper;
import otv.zedtema.video.eventbus.event.network.TvProgramSyncEvent;
import otv.zedtema.video.start.JobSchedulerStandIn;
import otv.zedtema.video.util.TimeUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TvProgramSyncTest
{
	/**
	 * All times here are epoch milliseconds, and ranges are built on whole hours.
	 */
	private static final long HOUR = TimeUnit.HOURS.toMillis( 1 );

	@Rule
	public StandInBackend backend = new StandInBackend();

	private final List<TvProgramSyncEvent> events = new CopyOnWriteArrayList<>();
	private final Context context = RuntimeEnvironment.getApplication();
	private OrmliteDatabaseManager database;

	@Before
	public void setUp()
	{
		EventHelper.setRegistered( true, this );
		database = OrmliteDatabaseManager.getInstance( context );
		// Every test syncs or stores programs for channel 101, which this row provides.
		database.insertChannels( Collections.singletonList( new TvChannel( "101", "Тест Первый", null, new ArrayList<TvProgram>(), true ) ) );
	}

	@After
	public void tearDown()
	{
		EventHelper.setRegistered( false, this );
	}

	public void onEvent( TvProgramSyncEvent event )
	{
		events.add( event );
	}

	/**
	 * Runs one job as enqueueSync hands it to the service, and returns the event it posts.
	 */
	private TvProgramSyncEvent sync( long from, long to )
	{
		// The extra keys must match the ones the service reads; from and to are epoch
		// milliseconds.
		Intent intent = new Intent( context, TvProgramSyncJobIntentService.class );
		intent.putExtra( "channel_id", "101" );
		intent.putExtra( "start_date", from );
		intent.putExtra( "end_date", to );
		// Runs the work directly instead of through the job queue, so no scheduling delay is
		// involved.
		Robolectric.buildService( TvProgramSyncJobIntentService.class ).create().get().onHandleWork( intent );
		// If the service posted nothing, this throws an index exception on an empty list, or
		// returns the event from an earlier sync in the same test.
		return events.get( events.size() - 1 );
	}

	@Test
	public void guideOfARangeIsSyncedIntoTheDatabaseAndAnnounced()
	{
		// Rounds down to the hour and goes back six: at 14:35, from is 08:00 and to is 13:00, a
		// range wholly in the past.
		long from = System.currentTimeMillis() / HOUR * HOUR - 6 * HOUR;
		long to = from + 5 * HOUR;

		TvProgramSyncEvent event = sync( from, to );

		assertTrue( event.isSuccess() );
		assertEquals( "101", event.getChannelId() );
		assertEquals( from, event.getStartTime() );
		assertEquals( to, event.getEndTime() );
		// With true, programs that only overlap the range are returned too, as
		// programsAreFilteredByTime shows.
		List<FullTvProgram> programs = database.getFullTvPrograms( from, to, "101", true );
		// Only a lower bound, since how many programs fall in five hours depends on the guide
		// served.
		assertTrue( programs.size() >= 3 );
		for ( FullTvProgram program : programs )
		{
			// Overlap rule: a program counts if it ends after from and starts before to, so ones
			// cut by either edge are included.
			assertTrue( program.getStopTime() > from && program.getStartTime() < to );
			assertEquals( "101", program.getTvChannel().getRemoteId() );
		}
		// Widening the query by an hour before and two after finds nothing more, so the sync
		// stored only programs overlapping the requested range.
		assertEquals( programs.size(), database.getFullTvPrograms( from - HOUR, to + 2 * HOUR, "101", true ).size() );
	}

	@Test
	public void storedRangeKeepsItsProgramsAndOnlyWhatIsNotStoredIsFetched()
	{
		// Starts one hour before the current hour: at 14:35 the range is 13:00 to 16:00, which
		// covers now.
		long current = System.currentTimeMillis() / HOUR * HOUR - HOUR;
		assertTrue( sync( current, current + 3 * HOUR ).isSuccess() );
		long id = database.getFullTvPrograms( current, current + 3 * HOUR, "101", true ).get( 0 ).getId();

		// An unsuccessful event here marks a skipped fetch, not an error.
		assertFalse( "stored: not fetched again", sync( current, current + 3 * HOUR ).isSuccess() );
		assertFalse( "inside a stored range", sync( current + HOUR, current + 2 * HOUR ).isSuccess() );
		// The same id shows the skipped syncs neither deleted nor reinserted the stored programs.
		assertEquals( id, database.getFullTvPrograms( current, current + 3 * HOUR, "101", true ).get( 0 ).getId() );
		// A range that starts exactly where the stored one ends is treated as not stored and is
		// fetched.
		assertTrue( "not stored yet", sync( current + 3 * HOUR, current + 4 * HOUR ).isSuccess() );
	}

	@Test
	@Config(shadows = JobSchedulerStandIn.class)
	public void fullSyncStoresEveryChannelsWeekThenSchedulesTheNextWeek()
	{
		JobSchedulerStandIn.reset();
		database.insertChannels( Arrays.asList( new TvChannel( "101", "Тест Первый", null, new ArrayList<TvProgram>(), true ),
				new TvChannel( "102", "Тест Познавательный", null, new ArrayList<TvProgram>(), true ) ) );
		// Idling the main looper runs what scheduleSync queued there, so the checks below see its
		// results.
		TvProgramSyncJobIntentService.scheduleSync( context );
		shadowOf( Looper.getMainLooper() ).idle();
		JobSchedulerStandIn.reset();

		long weekStart = TimeUtils.getSyncIntervalStart().getTimeInMillis();
		long weekEnd = TimeUtils.getSyncIntervalEnd().getTimeInMillis();
		// Exactly one recorded update range per channel for the whole sync interval.
		assertEquals( 1, database.countUpdateRanges( "101", weekStart, weekEnd ) );
		assertEquals( 1, database.countUpdateRanges( "102", weekStart, weekEnd ) );
		// peekNextScheduledAlarm gives the alarm due next among those pending.
		long next = shadowOf( (AlarmManager) context.getSystemService( Context.ALARM_SERVICE ) ).peekNextScheduledAlarm().triggerAtTime;
		// Accepts only a trigger from 4 up to 28 hours after the interval end: with weekEnd at
		// midnight, from 04:00 that day until 04:00 the next.
		assertTrue( "weekly, not the retry", next >= weekEnd + 4 * HOUR && next < weekEnd + 28 * HOUR );
	}

	@Test
	public void programsAreFilteredByTime()
	{
		TvChannel channel = database.getChannelByRemoteId( "101" );
		otv.zedtema.video.network.model.TvChannel source = new Gson().fromJson( "{\"id\":\"101\",\"tvprogram\":["
				+ "{\"title\":\"A\",\"start_time_ts\":90,\"stop_time_ts\":150,\"icon\":[]},"
				+ "{\"title\":\"B\",\"start_time_ts\":150,\"stop_time_ts\":200,\"icon\":[]},"
				+ "{\"title\":\"no start\",\"stop_time_ts\":250,\"icon\":[]},"
				+ "{\"title\":\"C\",\"start_time_ts\":200,\"stop_time_ts\":300,\"icon\":[]}]}",
				otv.zedtema.video.network.model.TvChannel.class );
		List<FullTvProgram> programs = DataMapUtils.mapFullTvPrograms( source );
		// The entry with no start_time_ts is dropped, leaving A, B and C.
		assertEquals( 3, programs.size() );
		for ( FullTvProgram program : programs )
		{
			program.setTvChannel( channel );
		}
		database.insertFullTvPrograms( programs );

		// The checks hold only if the seconds in the JSON become milliseconds: B spans 150000 to
		// 200000 and lies inside 100000 to 250000, while A (90000 to 150000) and C (200000 to
		// 300000) each cross an edge.
		List<FullTvProgram> inside = database.getFullTvPrograms( 100000, 250000, "101", false );
		assertEquals( 1, inside.size() );
		assertEquals( "B", inside.get( 0 ).getTitle() );
		// With true, A and C overlap the range and are counted along with B.
		assertEquals( 3, database.getFullTvPrograms( 100000, 250000, "101", true ).size() );
	}
}
