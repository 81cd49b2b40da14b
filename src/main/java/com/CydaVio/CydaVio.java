/*
 * Shows a full-screen window over the lock screen and changes its brightness when the phone is
 * shaken. Each accelerometer event sums the three axes into one reading and keeps the latest 43
 * readings in a queue. From their mean and variance it derives a threshold, and a reading that
 * falls back below the threshold after having met it counts as one beat, which raises the
 * brightness by 0.1 or wraps it to dark. The sensor listener runs between onResume and onStop,
 * while a broadcast receiver tracks screen state and closes the activity on the kill action.
 */
package com.CydaVio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;

/**
 * Simple deskclock.
 * 
 * Dimmable screen (by shaking the phone).
 * 
 *  */

public class CydaVio extends Activity {

	static double total;
	/**
	 * averageEnergy and variance are accumulated with += inside each event and reset to 0 at its
	 * end, so they hold meaningful values only during onSensorChanged.
	 */
	static double averageEnergy = 0.0;
	static double variance = 0.0;
	static int beat = 0;
	/**
	 * True while readings are at or above the threshold; only the falling edge back below it
	 * counts a beat.
	 */
	static boolean BeatStarted = false;
	static Double threshold = 0.0;
	static boolean dimmed;
	public static final String KILL_NIGHT_CLOCK = "Kill_Night_Clock";	
	/**
	 * Sliding window of summed readings, trimmed to 43 entries once it fills.
	 */
	static Queue<Double> readings = new LinkedList<Double>();
	
	WindowManager.LayoutParams lp;
	boolean screenOff = true;
		
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context c, Intent intent) {
			// The waker service sends this action just before launching a new instance, so an
			// instance already open closes first.
			if (intent.getAction().equals(KILL_NIGHT_CLOCK))
			{
				finish();				
			}
			else
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
				screenOff = true;
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
				screenOff = false;
		}
		
	};
	
	// Window
	Window wdw;
	
	private SensorManager sensorManager;
	Timer myTimer;
	
	// data received from the sensor
	float x, y, z;
	
	// phone shake switches day/night-i.e. dims screen
	Sensor sensor;
	
	/**
	 * Brightness fraction given to the window; onPause and onStop reset it to 0, so the activity
	 * always comes back dark.
	 */
	float brightness = 0.0f;
	double C = 0.0;
	float value = 0.0f;
	
	@Override
	protected void onStop() {
		brightness = 0;
		sensorManager.unregisterListener(accelerationListener);
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		dim(brightness);
		super.onStart();
	}
	
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		dim(brightness);
		// Together with the unregister in onStop, readings are processed only between resume and
		// stop.
		sensorManager.registerListener(accelerationListener, sensor,SensorManager.SENSOR_DELAY_UI);
	}
	
    /* Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	if (!screenOff)
    	{
      	  	finish();
    	}
        
        setContentView(R.layout.main);
                
        wdw = getWindow();
        wdw.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        		| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        		| WindowManager.LayoutParams.FLAG_FULLSCREEN);
        lp = wdw.getAttributes();
        
 		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(KILL_NIGHT_CLOCK);
		registerReceiver(mReceiver, filter);

        
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Needs at least one accelerometer: the first one listed is used, and get(0) throws on an
        // empty list.
        sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
        dim(brightness);
    }
  
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    
    private SensorEventListener accelerationListener = new SensorEventListener(){
    	
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }
		public void onSensorChanged(SensorEvent event) {
			
			total = (event.values[0] + event.values[1] + event.values[2]);
		
			readings.add(total);
			// The first 43 events only fill the queue; from the 44th on, the oldest entry is
			// dropped and the remaining 43, including the newest reading, are averaged.
			if (readings.size() == 44)
			{
				readings.remove();
				
				for (Double t: readings) averageEnergy += t;
				averageEnergy = (averageEnergy / 43);
				
				for (Double t: readings) variance += (t - averageEnergy)*(t - averageEnergy);
				variance = (variance)/43;
				
				// Higher variance lowers the multiplier: with mean 10 and variance 100 the factor
				// is 1.3 - 0.05714 = 1.24286, giving a threshold of about 12.43.
				threshold = (-0.0005714*variance + 1.3)*averageEnergy;				
				
				if (total >= threshold)
				{
					if (!BeatStarted)
					{
					BeatStarted = true;
					}

				}
				else if (total < threshold)
				{
					if (BeatStarted)
					{
						BeatStarted = false;
						beat++;
						// step the screen brightness up, wrapping back to dark
						if (brightness <= 0.4f)
						{
							brightness += 0.1f;
							lp.screenBrightness = brightness;
							wdw.setAttributes(lp);				
						}
						else
							dim(brightness = 0.0f);
						
					}
				}
				
				// Without these resets the next event's += would add onto this event's results.
				variance = 0;
				averageEnergy = 0;
				}		
	}
	};
	
	boolean prevBeat = false;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
		
	protected void onPause() {
		brightness = 0.0f;
		super.onPause();
	}
	
	/**
	 * Sets the window's brightness attribute and reapplies the attributes so the change takes
	 * effect.
	 */
	private void dim(float bright) {
		lp.screenBrightness = bright;
		wdw.setAttributes(lp);
	}

}
