/*
 * Drives the night clock activity CydaVio under Robolectric with a fake accelerometer. Each test
 * builds the clock from the intent that the waker's spawn alarm launches, then feeds readings and
 * checks either the window's brightness or whether the activity is finishing. Readings are sent
 * along one axis only, so each value is the whole magnitude, and a shake is one high reading
 * followed by one at rest.
 */
package com.CydaVio;

import static com.CydaVio.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.WindowManager.LayoutParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ClockTest {
	/**
	 * REST is about Earth's gravity, so it reads as a phone lying still; SHAKE is well above it.
	 */
	private static final float REST = 9.8f, SHAKE = 30f;
	private SensorManager sensors;
	private Sensor accelerometer;
	private ActivityController<CydaVio> controller;
	private CydaVio clock;

	@Before
	public void openClock() throws Exception {
		// Both fields are static on CydaVio, so they are reset before each test to keep one test's
		// readings and beat state from carrying into the next.
		CydaVio.readings.clear();
		CydaVio.BeatStarted = false;
		sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is registered before the activity is built so that the clock's setup can find
		// an accelerometer to listen to.
		shadowOf(sensors).addSensor(accelerometer);
		controller = Robolectric.buildActivity(CydaVio.class, spawnClock()).setup();
		clock = controller.get();
	}

	private void read(float total, int times) {
		for (int i = 0; i < times; i++)
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {total, 0, 0}).build());
	}

	private void shake() {
		read(SHAKE, 1);
		read(REST, 1);
	}

	private float brightness() {
		return clock.getWindow().getAttributes().screenBrightness;
	}

	@Test
	public void opensFullScreenDarkAndComesBackDark() {
		assertNotNull(clock.findViewById(R.id.digitalClock1));
		int flags = clock.getWindow().getAttributes().flags;
		int wanted = LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_DISMISS_KEYGUARD;
		assertEquals(wanted, flags & wanted);
		assertEquals(0f, brightness(), 0f);
		// Forty-four readings at rest before the shake fill the clock's window;
		// noStepBeforeWindowIsFull shows that 41 are too few.
		read(REST, 44);
		shake();
		assertEquals(0.1f, brightness(), 0.001f);
		// Pausing and resuming puts the brightness back to 0, dark again.
		controller.pause().resume();
		assertEquals(0f, brightness(), 0f);
	}

	@Test
	public void shakesStepBrightnessUpToHalfThenWrapToDark() {
		read(REST, 44);
		// Each shake adds 0.1: shakes 1 to 5 give 0.1 to 0.5, and the sixth wraps back to 0.
		for (int step = 1; step <= 5; step++) {
			shake();
			assertEquals(step / 10f, brightness(), 0.001f);
		}
		shake();
		assertEquals(0f, brightness(), 0f);
	}

	@Test
	public void noStepBeforeWindowIsFull() {
		read(REST, 41);
		shake();
		assertEquals(0f, brightness(), 0f);
	}

	@Test
	public void oneStepForOneRiseAndFall() {
		read(REST, 44);
		// Three high readings followed by three at rest still count as one step, so the result is
		// 0.1 and not 0.3.
		read(SHAKE, 3);
		read(REST, 3);
		assertEquals(0.1f, brightness(), 0.001f);
	}

	@Test
	public void killBroadcastCloses() {
		broadcast(CydaVio.KILL_NIGHT_CLOCK);
		assertTrue(clock.isFinishing());
	}

	@Test
	public void centreKeyCloses() {
		// Key code 23 is Android's KEYCODE_DPAD_CENTER.
		clock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 23));
		assertTrue(clock.isFinishing());
	}
}
