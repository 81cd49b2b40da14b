/*
 * Exercises the settings screen CydaVioPreferences: what it shows from the preferences file, what
 * Save and Cancel write, and how opening, saving and the on/off toggle start or stop the
 * CydaVioWaker service. Started and stopped services are read from Robolectric's shadow
 * application. A waker is only created when a test builds one from the started intent with
 * createWaker, so the notification texts depend on that call. Tests that pin the local time undo
 * it after each test.
 */
package com.CydaVio;

import static com.CydaVio.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * localTime changes the JVM's default time zone, which would otherwise leak into later tests.
	 */
	@After
	public void systemZone() {
		TimeZone.setDefault(null);
	}

	private static CydaVioPreferences open() {
		return Robolectric.buildActivity(CydaVioPreferences.class).setup().get();
	}

	private static void assertWaker(Intent intent) {
		assertEquals(CydaVioWaker.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void openShowsSavedDefaultsAndStartsWaker() {
		CydaVioPreferences screen = open();
		assertTrue(((ToggleButton) screen.findViewById(R.id.toggleButton1)).isChecked());
		TimePicker start = screen.findViewById(R.id.startTime), end = screen.findViewById(R.id.endTime);
		assertTrue(start.is24HourView() && end.is24HourView());
		// The ":0" glue only reads right for single-digit minutes, which holds for the default
		// minutes of 0: 22:00 to 5:00.
		assertEquals("22:00 5:00", start.getHour() + ":0" + start.getMinute() + " " + end.getHour() + ":0" + end.getMinute());
		// With nothing saved, the respawn rate is 30 minutes and the label spells it out.
		assertEquals(30, ((SeekBar) screen.findViewById(R.id.seekBar1)).getProgress());
		assertEquals("Enable every 30 minutes.", ((TextView) screen.findViewById(R.id.Respawn)).getText().toString());
		// With nothing saved the switch is on, so opening the screen alone starts the waker.
		assertWaker(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void openWithSwitchOffStopsWaker() {
		// OffSwitch false is the off state: the toggle shows unchecked and the screen stops the
		// waker instead of starting it.
		saved().edit().putBoolean("OffSwitch", false).commit();
		CydaVioPreferences screen = open();
		assertFalse(((ToggleButton) screen.findViewById(R.id.toggleButton1)).isChecked());
		assertNull(shadowOf(app()).getNextStartedService());
		assertWaker(shadowOf(app()).getNextStoppedService());
	}

	@Test
	public void switchStopsWakerThatPostsDisabledAndStartsItAgain() {
		CydaVioPreferences screen = open();
		// The waker must exist before the toggle is clicked so that its destroy can post the
		// disabled notification checked below.
		ServiceController<CydaVioWaker> waker = createWaker();
		screen.findViewById(R.id.toggleButton1).performClick();
		// Runs queued main-looper work before the stopped service is read.
		idle();
		assertWaker(shadowOf(app()).getNextStoppedService());
		// The shadow only records the stop, so the test destroys the waker itself to run its
		// shutdown.
		waker.destroy();
		assertEquals("Night Clock disabled", noteText(R.id.Title));
		screen.findViewById(R.id.toggleButton1).performClick();
		assertWaker(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void sliderLabelFollowsAndZeroIsRaisedToOne() {
		CydaVioPreferences screen = open();
		SeekBar rate = screen.findViewById(R.id.seekBar1);
		TextView label = screen.findViewById(R.id.Respawn);
		rate.setProgress(45);
		assertEquals("Enable every 45 minutes.", label.getText().toString());
		// A progress of 0 is raised to 1, and the label switches to the singular "minute".
		rate.setProgress(0);
		assertEquals(1, rate.getProgress());
		assertEquals("Enable every minute.", label.getText().toString());
	}

	@Test
	public void saveWritesValuesThatNewScreenShows() {
		CydaVioPreferences screen = open();
		((TimePicker) screen.findViewById(R.id.startTime)).setHour(21);
		((TimePicker) screen.findViewById(R.id.startTime)).setMinute(15);
		((TimePicker) screen.findViewById(R.id.endTime)).setHour(6);
		((TimePicker) screen.findViewById(R.id.endTime)).setMinute(45);
		((SeekBar) screen.findViewById(R.id.seekBar1)).setProgress(10);
		// One click turns the default-on switch off, which Save stores as OffSwitch false.
		screen.findViewById(R.id.toggleButton1).performClick();
		screen.findViewById(R.id.Save).performClick();
		assertTrue(screen.isFinishing());
		// All saved values are joined into one string so that a single assertion checks them; a
		// missing int key would show as 0.
		assertEquals("false 21:15 6:45 10", saved().getBoolean("OffSwitch", true) + " " + saved().getInt("StartHour", 0) + ":"
				+ saved().getInt("StartMinute", 0) + " " + saved().getInt("EndHour", 0) + ":" + saved().getInt("EndMinute", 0)
				+ " " + saved().getInt("RespawnRate", 0));
		CydaVioPreferences again = open();
		assertFalse(((ToggleButton) again.findViewById(R.id.toggleButton1)).isChecked());
		assertEquals(21, ((TimePicker) again.findViewById(R.id.startTime)).getHour());
		assertEquals(45, ((TimePicker) again.findViewById(R.id.endTime)).getMinute());
		assertEquals("Enable every 10 minutes.", ((TextView) again.findViewById(R.id.Respawn)).getText().toString());
	}

	@Test
	public void saveRestartsWakerWithNewTimes() {
		// Noon is before the new 20:00 start, so the rebuilt waker reports a start that is still
		// ahead.
		localTime(12, 0);
		ServiceController<CydaVioWaker> waker = startWaker();
		CydaVioPreferences screen = open();
		// Clears the intents left by startWaker and open so that createWaker below picks the one
		// that Save sent.
		shadowOf(app()).clearStartedServices();
		((TimePicker) screen.findViewById(R.id.startTime)).setHour(20);
		screen.findViewById(R.id.Save).performClick();
		idle();
		assertWaker(shadowOf(app()).getNextStoppedService());
		waker.destroy();
		// At this point the old waker's notification reads stopped rather than disabled.
		assertEquals("Night Clock stopped", noteText(R.id.Title));
		createWaker();
		assertEquals("Starts daily at 20:00, select this to setup.", noteText(R.id.StatusMessage));
	}

	@Test
	public void cancelClosesWithoutSaving() {
		CydaVioPreferences screen = open();
		((SeekBar) screen.findViewById(R.id.seekBar1)).setProgress(10);
		screen.findViewById(R.id.Cancel).performClick();
		assertTrue(screen.isFinishing());
		// The preferences file holds nothing at all, so neither opening the screen nor Cancel
		// writes anything.
		assertTrue(saved().getAll().isEmpty());
	}

	@Test
	public void aboutShowsCopyrightUntilOk() {
		open().findViewById(R.id.About).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertTrue(shadowOf(about).getMessage().toString().startsWith("Copyright \u00a9 2011."));
		// The dialog's negative button dismisses it, and idle lets the dismissal run.
		about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(about.isShowing());
	}
}
