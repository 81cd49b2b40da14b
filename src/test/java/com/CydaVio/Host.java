package com.CydaVio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The host's part in the tests, as Android would do it: services, alarms, broadcasts, the clock. */
final class Host {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The preferences file that the settings screen writes and the waker reads. */
	static SharedPreferences saved() {
		return app().getSharedPreferences("CydaVioPreferences", Context.MODE_PRIVATE);
	}

	/** Pins the local time of day by the default time zone; TimeZone.setDefault(null) undoes it. */
	static void localTime(int hour, int minute) {
		long day = AlarmManager.INTERVAL_DAY;
		long utc = System.currentTimeMillis() % day / 60000 * 60000;
		long offset = Math.floorMod((hour * 60 + minute) * 60000L - utc, day);
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Pinned"));
	}

	/** Opens the settings screen and creates the waker from the intent that it started. */
	static ServiceController<CydaVioWaker> startWaker() {
		Robolectric.buildActivity(CydaVioPreferences.class).setup();
		return createWaker();
	}

	static ServiceController<CydaVioWaker> createWaker() {
		Intent started = shadowOf(app()).getNextStartedService();
		return Robolectric.buildService(CydaVioWaker.class, started).create().startCommand(0, 1);
	}

	static void broadcast(String action) {
		app().sendBroadcast(new Intent(action));
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ScheduledAlarm alarm(String action) {
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				return alarm;
		return null;
	}

	/** Fires the alarm that the waker scheduled for this action. */
	static void fire(String action) throws Exception {
		alarm(action).operation.send();
		idle();
	}

	static Notification note() {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(1234);
	}

	/** A text of the status notification as its layout shows it. */
	static String noteText(int id) {
		View shown = note().contentView.apply(app(), new FrameLayout(app()));
		return ((TextView) shown.findViewById(id)).getText().toString();
	}

	/** A started waker inside its night, with the screen off. */
	static void nightWithScreenOff() throws Exception {
		startWaker();
		fire(CydaVioWaker.NIGHT_CLOCK_START);
		broadcast(Intent.ACTION_SCREEN_OFF);
	}

	/** The clock as the waker's spawn alarm launches it, the screen being off. */
	static Intent spawnClock() throws Exception {
		nightWithScreenOff();
		fire(CydaVioWaker.NIGHT_CLOCK_SPAWN);
		return shadowOf(app()).getNextStartedActivity();
	}
}
