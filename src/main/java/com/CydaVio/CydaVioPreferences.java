/*
 * Settings screen for the waker service. It loads the saved switch, the start and end times and
 * the respawn interval into the widgets, then starts or stops the service to match the switch.
 * Toggling the switch starts or stops the service at once without saving. Save writes every value
 * and, when enabled, restarts the service so it rereads them. Cancel closes without writing.
 */
package com.CydaVio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

public class CydaVioPreferences extends Activity {
	
    /**
     * CydaVioWaker reads the same file and keys, so names and defaults must stay identical in
     * both classes.
     */
    final String PREFS_NAME = "CydaVioPreferences";
    final String RESPAWN_RATE = "RespawnRate";
    final String START_HOUR = "StartHour";
    final String START_MINUTE = "StartMinute";
    final String END_HOUR = "EndHour";
    final String END_MINUTE = "EndMinute";
	final String OFF_SWITCH = "OffSwitch";
	final String NOTIFY = "Notify";
	/**
	 * These action strings match the ones the waker's receiver filters on, and the waker sets or
	 * clears its notify flag when it receives them.
	 */
	public static final String NIGHT_CLOCK_WAKEUP = "NC_wakeup";
	public static final String NIGHT_CLOCK_SHOW_NOTIFICATION = "NC_show_notification";
	public static final String NIGHT_CLOCK_HIDE_NOTIFICATION = "NC_hide_notification";

	private TextView Respawntxt;
	private SeekBar freqBar;
    /**
     * Opened in onCreate and read from the Save click handler.
     */
    SharedPreferences config;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);
        
        config = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
		final ToggleButton offSwitch = (ToggleButton)findViewById(R.id.toggleButton1);
		// With no saved value the switch starts on, so the waker runs by default.
		offSwitch.setChecked(config.getBoolean(OFF_SWITCH, true));
		final Intent wakerService = new Intent(CydaVioPreferences.this, CydaVioWaker.class);
	    // Setting the waker's notify flag makes a later stopService post the disabled notification
	    // from the waker's onDestroy.
	    sendBroadcast(new Intent(NIGHT_CLOCK_SHOW_NOTIFICATION));
        if (offSwitch.isChecked())
	    	startService(wakerService);
        else
        	stopService(new Intent(CydaVioPreferences.this, CydaVioWaker.class));    	
      
        offSwitch.setOnClickListener(new View.OnClickListener(){
           	public void onClick(View v) {
           	    sendBroadcast(new Intent(NIGHT_CLOCK_SHOW_NOTIFICATION));
           		// The switch acts on the service immediately, but its state is stored only when
           		// Save is pressed.
           		if (offSwitch.isChecked())
        	    	startService(wakerService);
               else
               	stopService(wakerService);	        	
	        }
	    });
        
		final TimePicker startPicker = (TimePicker) findViewById(R.id.startTime);
		startPicker.setIs24HourView(true);
		// Defaults of 22:00 and 05:00 must match the defaults used in CydaVioWaker.
		startPicker.setCurrentHour(config.getInt(START_HOUR, 22));
		startPicker.setCurrentMinute(config.getInt(START_MINUTE, 0));
	
		final TimePicker endPicker = (TimePicker) findViewById(R.id.endTime);
		endPicker.setIs24HourView(true);
		endPicker.setCurrentHour(config.getInt(END_HOUR, 5));
		endPicker.setCurrentMinute(config.getInt(END_MINUTE, 0));
		
		Respawntxt = (TextView) findViewById(R.id.Respawn);
        // With no saved value the interval is 30 minutes, shown as "Enable every 30 minutes."; a
        // value of 1 uses the singular wording.
        int respawnRate = config.getInt(RESPAWN_RATE, 30);
        Respawntxt.setText("Enable every "+(respawnRate == 1 ? "minute." : ""+respawnRate+" minutes."));
        
		freqBar = (SeekBar) findViewById(R.id.seekBar1);
		freqBar.setProgress(respawnRate);
		freqBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) { }
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					int val = freqBar.getProgress() ; 
		        	// The bar is clamped to a minimum of 1, so a stored respawn rate is never 0
		        	// and the waker's repeat interval stays positive.
		        	if (val <= 1)
		        	{ 
		        		freqBar.setProgress(1); 
		        		Respawntxt.setText("Enable every minute."); 
		        	}
		        	else 
		        		Respawntxt.setText("Enable every "+val+" minutes.");
			}
		});
		
		Button save = (Button) findViewById(R.id.Save);
		save.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				SharedPreferences.Editor configEditor = config.edit();
			    configEditor.putBoolean(OFF_SWITCH, offSwitch.isChecked());
				configEditor.putInt(START_HOUR, startPicker.getCurrentHour().intValue());
				configEditor.putInt(START_MINUTE, startPicker.getCurrentMinute().intValue());
				configEditor.putInt(END_HOUR, endPicker.getCurrentHour().intValue());
				configEditor.putInt(END_MINUTE, endPicker.getCurrentMinute().intValue());
				configEditor.putInt(RESPAWN_RATE, freqBar.getProgress());
				// commit writes synchronously, so the restarted service reads the new values in
				// its onCreate.
				configEditor.commit();	
				if (offSwitch.isChecked())
				{
					// first hide
				    sendBroadcast(new Intent(NIGHT_CLOCK_HIDE_NOTIFICATION));
					stopService(wakerService);
					// then startup!
					startService(wakerService);
				}				
				// When the switch is off, Save only stores the values; the service was already
				// stopped by the switch handler.
				finish();
			}
		});
		
		Button cancel = (Button) findViewById(R.id.Cancel);
		cancel.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				finish();
			}
		});	
		
		Button about = (Button) findViewById(R.id.About);
		about.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(CydaVioPreferences.this);
				dialog.setMessage("Copyright \u00a9 2011.\nAlex Sample.\nAt least some rights reserved.")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = dialog.create();
				alertDialog.show();
			}
	
		});
	
	}
	
	 @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	    	super.onConfigurationChanged(newConfig);
	    }
	
	

}
