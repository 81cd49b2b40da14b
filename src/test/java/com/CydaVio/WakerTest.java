/*
 * Tests CydaVioWaker, the service that keeps the night window. From the saved start and end times
 * and a pinned local time, it picks the status notification and schedules daily start and stop
 * alarms; while the window is running, a repeating spawn alarm launches the clock. Helpers in Host
 * start the waker through the settings screen, find alarms by their intent action, and fire them.
 * The window helper compares scheduled times against at, which counts days from now, so every case
 * is stated as the day offset of each alarm.
 */
package com.CydaVio;

import static com.CydaVio.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WakerTest {
	/**
	 * Undoes the time zone that localTime pinned, so later tests are not affected.
	 */
	@After
	public void systemZone() {
		TimeZone.setDefault(null);
	}

	/** Saves the window, pins now, starts the waker and checks the status and both daily alarms. */
	private void window(int startHour, int startMinute, int endHour, int endMinute, int nowHour,
			String title, String message, int startDay, int endDay) {
		saved().edit()
				.putInt("StartHour", startHour).putInt("StartMinute", startMinute)
				.putInt("EndHour", endHour).putInt("EndMinute", endMinute).commit();
		// The minute is pinned at 20, which is why the running messages match "H:2" followed by
		// one digit.
		localTime(nowHour, 20);
		startWaker();
		assertEquals(title, noteText(R.id.Title));
		assertTrue(noteText(R.id.StatusMessage), noteText(R.id.StatusMessage).matches(message));
		// Dropping the trigger's milliseconds lets it match at, which puts each expected time at
		// second 30 of its minute.
		assertEquals(at(startDay, startHour, startMinute), alarm(CydaVioWaker.NIGHT_CLOCK_START).getTriggerAtMs() / 1000 * 1000);
		assertEquals(at(endDay, endHour, endMinute), alarm(CydaVioWaker.NIGHT_CLOCK_STOP).getTriggerAtMs() / 1000 * 1000);
		// 86400000 ms is one day, so the start alarm repeats daily.
		assertEquals(86400000L, alarm(CydaVioWaker.NIGHT_CLOCK_START).getIntervalMs());
	}

	/**
	 * day is an offset from today: -1 is yesterday and 1 is tomorrow.
	 */
	private static long at(int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 30);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private static final String STOPPED = "Night Clock stopped", RUNNING = "Night Clock running";

	@Test
	public void startPostsStatusThatOpensSettings() {
		// At 12:20 a 22:00 to 5:00 window is still ahead: the start is tonight, day 0, and the
		// stop is tomorrow morning, day 1.
		window(22, 0, 5, 0, 12, STOPPED, "Starts daily at 22:00, select this to setup\\.", 0, 1);
		Notification note = note();
		assertEquals(R.drawable.ic_nc_stopped, note.icon);
		Intent tap = shadowOf(note.contentIntent).getSavedIntent();
		assertTrue(shadowOf(note.contentIntent).isActivityIntent());
		assertEquals(CydaVioPreferences.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void overnightWindowAfterMidnightIsRunningSinceLastNight() {
		// At 2:20 the same window began yesterday at 22:00, day -1, and ends today at 5:00, day 0.
		window(22, 0, 5, 0, 2, RUNNING, "Started at 2:2\\d, select this to setup\\.", -1, 0);
		assertEquals(R.drawable.ic_nc_enabled, note().icon);
	}

	@Test
	public void overnightWindowInTheEveningIsRunningUntilTomorrow() {
		window(22, 0, 5, 0, 23, RUNNING, "Started at 23:2\\d, select this to setup\\.", 0, 1);
	}

	@Test
	public void sameDayWindowBeforeStartPadsMinutes() {
		// Minutes are padded to two digits and hours are not: 9:05.
		window(9, 5, 17, 0, 8, STOPPED, "Starts daily at 9:05, select this to setup\\.", 0, 0);
	}

	@Test
	public void sameDayWindowInsideIsRunning() {
		window(9, 5, 17, 0, 12, RUNNING, "Started at 12:2\\d, select this to setup\\.", 0, 0);
	}

	@Test
	public void sameDayWindowAfterEndStartsTomorrow() {
		// At 18:20 a 9:05 to 17:00 window is over, so the next start is tomorrow while the stop
		// stays at today's 17:00.
		window(9, 5, 17, 0, 18, STOPPED, "Starts daily at 9:05, select this to setup\\.", 1, 0);
	}

	@Test
	public void startAlarmRunsAndSpawnsAtRespawnRate() throws Exception {
		saved().edit().putInt("RespawnRate", 7).commit();
		startWaker();
		fire(CydaVioWaker.NIGHT_CLOCK_START);
		assertEquals(RUNNING, noteText(R.id.Title));
		// A rate of 7 gives 7 × 60 × 1000 = 420000 ms between spawns, and the first spawn comes at
		// the start alarm's time.
		assertEquals(7 * 60 * 1000L, alarm(CydaVioWaker.NIGHT_CLOCK_SPAWN).getIntervalMs());
		assertEquals(alarm(CydaVioWaker.NIGHT_CLOCK_START).getTriggerAtMs(), alarm(CydaVioWaker.NIGHT_CLOCK_SPAWN).getTriggerAtMs());
	}

	@Test
	public void stopAlarmStopsSpawning() throws Exception {
		startWaker();
		fire(CydaVioWaker.NIGHT_CLOCK_START);
		fire(CydaVioWaker.NIGHT_CLOCK_STOP);
		assertEquals(STOPPED, noteText(R.id.Title));
		// Firing the stop alarm removes the spawn alarm altogether.
		assertNull(alarm(CydaVioWaker.NIGHT_CLOCK_SPAWN));
	}

	@Test
	public void spawnKillsOldClockAndLaunchesClockWhileScreenIsOff() throws Exception {
		Intent clock = spawnClock();
		assertEquals(CydaVio.class.getName(), clock.getComponent().getClassName());
		// The clock is started from outside an activity, which Android only allows with
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((clock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		// The last broadcast sent is the kill action, so a clock that is already open is told to
		// close when a new one spawns.
		assertEquals(CydaVio.KILL_NIGHT_CLOCK, sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void spawnLaunchesNothingWhileScreenIsOn() throws Exception {
		nightWithScreenOff();
		// Turning the screen back on is enough to keep the spawn from launching a clock.
		broadcast(Intent.ACTION_SCREEN_ON);
		fire(CydaVioWaker.NIGHT_CLOCK_SPAWN);
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void spawnLaunchesNothingDuringCall() throws Exception {
		nightWithScreenOff();
		TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		// The call state is read when the spawn fires: off-hook blocks the launch, and the same
		// alarm fired again once the call state is idle launches the clock.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		fire(CydaVioWaker.NIGHT_CLOCK_SPAWN);
		assertNull(shadowOf(app()).getNextStartedActivity());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		fire(CydaVioWaker.NIGHT_CLOCK_SPAWN);
		assertNotNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void stopPostsDisabledAndCancelsAlarms() throws Exception {
		ServiceController<CydaVioWaker> waker = startWaker();
		fire(CydaVioWaker.NIGHT_CLOCK_START);
		// After the show-notification broadcast, destroying the waker posts the disabled status
		// and cancels all three alarms.
		broadcast(CydaVioWaker.NIGHT_CLOCK_SHOW_NOTIFICATION);
		waker.destroy();
		assertEquals("Night Clock disabled", noteText(R.id.Title));
		assertEquals(R.drawable.ic_nc_disabled, note().icon);
		assertNull(alarm(CydaVioWaker.NIGHT_CLOCK_START));
		assertNull(alarm(CydaVioWaker.NIGHT_CLOCK_STOP));
		assertNull(alarm(CydaVioWaker.NIGHT_CLOCK_SPAWN));
	}
}
