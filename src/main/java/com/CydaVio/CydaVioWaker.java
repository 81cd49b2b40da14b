/*
 * Background service that runs the nightly schedule. onCreate registers a receiver for screen
 * state, notification flag and schedule actions, and listens for call state. It turns the saved
 * start and end times into calendar dates, posts a stopped or running notification, and sets daily
 * repeating start and stop alarms. The start alarm begins a repeating spawn alarm at the saved
 * interval, the stop alarm cancels it, and each spawn relaunches the CydaVio activity only when
 * the screen is off and no call is active. onDestroy cancels all three alarms and removes the
 * listeners.
 */
package com.CydaVio;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Background service that sets daily start and stop alarms. Between them it repeatedly launches
 * CydaVio at the saved respawn rate and shows a status notification.
 */
public class CydaVioWaker extends Service {
	/**
	 * Today's date with the saved time, shifted by a day in onCreate when the current window began
	 * yesterday or ends tomorrow.
	 */
	Calendar startCal;
	Calendar endCal;
    /**
     * All three fields hold the same system alarm service; the pending intents are what keep the
     * alarms apart.
     */
    private AlarmManager startNC;
    private PendingIntent startNCPending;
    private AlarmManager stopNC;
    private PendingIntent stopNCPending;
    private AlarmManager spawnNC;
    private PendingIntent spawnNCPending;

    TelephonyManager telephonyManager;
    SharedPreferences cfg;
    public static final String KILL_NIGHT_CLOCK = "Kill_Night_Clock";
    public static final String NIGHT_CLOCK_START = "NC_start";
    public static final String NIGHT_CLOCK_STOP = "NC_stop";
    public static final String NIGHT_CLOCK_SPAWN = "NC_spawn";

	public static final String NIGHT_CLOCK_SHOW_NOTIFICATION = "NC_show_notification";
	public static final String NIGHT_CLOCK_HIDE_NOTIFICATION = "NC_hide_notification";

    /**
     * Starts false and is changed only by the show and hide broadcasts; onDestroy reads it to
     * decide whether to post the disabled notification.
     */
    private boolean notify;
    private static final String TAG = "Night Clock Waker";

    /**
     * One ID for every status, so each notifyClock call replaces the previous notification.
     */
    private int NCNotifID = 1234;
    Notification note;
    RemoteViews contentView;
    NotificationManager notifManager;
    
	/**
	 * Keys and defaults mirror CydaVioPreferences.
	 */
	final String PREFS_NAME = "CydaVioPreferences";
    final String RESPAWN_RATE = "RespawnRate";
    final String START_HOUR = "StartHour";
    final String START_MINUTE = "StartMinute";
    final String END_HOUR = "EndHour";
    final String END_MINUTE = "EndMinute";
    final String NOTIFY = "Notify";
    /**
     * offHook is kept current by the phone listener; because screenOff starts false, spawning does
     * nothing until a screen-off broadcast arrives.
     */
    boolean offHook = false;
	int counter = 0;
	boolean screenOff = false;
    
    
   BroadcastReceiver mReceiver = new BroadcastReceiver() {

    	
        @Override
        public void onReceive(Context ctx, Intent intent) {
      		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
      			screenOff = true;
    		else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
    			screenOff = false;			
        	else
        	if (intent.getAction().equals(NIGHT_CLOCK_SHOW_NOTIFICATION))
        		notify = true;    		
     		else
        	if (intent.getAction().equals(NIGHT_CLOCK_HIDE_NOTIFICATION))
        		notify = false;
     		else
    		if (intent.getAction().equals(NIGHT_CLOCK_START)) {
   		        // Launch alarm
   		    	Log.i(TAG, "Alarm RTC Night Clock Start");
   		    	notifyClock(2);
   		        // Starts at startCal, possibly in the past, and repeats every saved interval: 30
   		        // minutes gives 30 * 60 * 1000 = 1,800,000 ms.
   		        spawnNC.setRepeating(
   		        		AlarmManager.RTC,
   		        		startCal.getTimeInMillis(),
   		        		cfg.getInt(RESPAWN_RATE, 30) * 60 * 1000, 
   		        		spawnNCPending);

    		}
        	else
        	if (intent.getAction().equals(NIGHT_CLOCK_STOP)) 
        	{
   		        // Stop spawning
   		    	Log.i(TAG, "Alarm RTC Night Clock Stop");
   		    	notifyClock(1);
   		        // Cancelling with the same pending intent ends the repeating spawns until the next
   		        // start alarm.
   		        spawnNC.cancel(spawnNCPending);
            }
        	else
        	if (intent.getAction().equals(NIGHT_CLOCK_SPAWN)) 
        	{
   		        // Launch CydaVio application activity!!!
                final Intent i = new Intent(getBaseContext(), CydaVio.class);
                // NEW_TASK is required to start an activity from a service context.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                		Intent.FLAG_ACTIVITY_NEW_TASK |
                		Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

   		        if ((screenOff) && (!offHook))
   		        {
   		        	// Closes any open CydaVio instance before a new one is started.
   		        	sendBroadcast(new Intent(KILL_NIGHT_CLOCK));
   		            getApplication().startActivity(i);
   		        }   		            		       
            }
        }
    }; 
    
    
	  PhoneStateListener listener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				super.onCallStateChanged(state, incomingNumber);
				// Ringing and off-hook both count as busy; only idle allows a spawn.
				switch (state) {
				   case TelephonyManager.CALL_STATE_IDLE:
				      // phone idle
				      offHook = false;				      
				      break;
				   default:
				      offHook = true;
				      // call occuring
				}
				
			}
	  };
	  

	public void onStart(Intent i, int startId) {
	    super.onStart(i, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		contentView = new RemoteViews("com.CydaVio", R.layout.notification);
        notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(NIGHT_CLOCK_SHOW_NOTIFICATION);
		filter.addAction(NIGHT_CLOCK_HIDE_NOTIFICATION);
		filter.addAction(NIGHT_CLOCK_START);
		filter.addAction(NIGHT_CLOCK_STOP);
		filter.addAction(NIGHT_CLOCK_SPAWN);
		startNC = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		stopNC = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		spawnNC = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
       	registerReceiver(mReceiver, filter);
       	
       	// get preferences
        cfg = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state callbacks keep offHook current until onDestroy switches them off.
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        
		startCal = new GregorianCalendar();
		endCal = new GregorianCalendar();

	    // Each calendar keeps today's date and the current milliseconds; only hour, minute and
	    // second are replaced, with the second fixed at 30.
	    startCal.set(Calendar.HOUR_OF_DAY, cfg.getInt(START_HOUR, 22));
	    startCal.set(Calendar.MINUTE, cfg.getInt(START_MINUTE, 0));
	    startCal.set(Calendar.SECOND, 30);
	    endCal.set(Calendar.HOUR_OF_DAY, cfg.getInt(END_HOUR, 5));
	    endCal.set(Calendar.MINUTE, cfg.getInt(END_MINUTE, 0));
	    endCal.set(Calendar.SECOND, 30);
	    
	    Calendar nowCal = new GregorianCalendar();
	    // Minutes since midnight, so 22:00 becomes 1320 and 05:00 becomes 300.
	    int endTime = endCal.get(Calendar.MINUTE) + endCal.get(Calendar.HOUR_OF_DAY)*60;
	    int startTime = startCal.get(Calendar.MINUTE) + startCal.get(Calendar.HOUR_OF_DAY)*60;
	    int nowTime = nowCal.get(Calendar.MINUTE) + nowCal.get(Calendar.HOUR_OF_DAY)*60;
	    	// With start 22:00 (1320) and end 05:00 (300): at 23:15 (1395) the end moves to
	    	// tomorrow and the status is running; at 03:00 (180) the start moves to yesterday and
	    	// the status is running; at 12:00 (720) the end moves to tomorrow and the status is
	    	// stopped.
	    	if (startTime > endTime) // schedule runs past midnight
	    	{
	    		if (nowTime < startTime)
	    		{
	    			// between end and start: not running
		    		if (nowTime > endTime)
		    		{
		    			endCal.add(Calendar.DATE, 1);
		    			notifyClock(1);
		    		}
		    		else 
		    			// now is between 00:00 and end
		    			if (nowTime <= endTime) 
		    			{
		    				// get last night's start date!
		    				startCal.add(Calendar.DATE, -1);
		    				notifyClock(2);
		    			}
	    		}
	    		else // nowTime >= startTime
	    		{
	    			if (nowTime >= startTime)
	    			{
		    			endCal.add(Calendar.DATE, 1);
		    			notifyClock(2);	    			
	    			}
	    		}	    		
	    	}
	    	else // start and end on the same day
	    	{
	    		// With start 08:00 (480) and end 17:00 (1020): 07:00 gives stopped, 12:00 gives
	    		// running, and 20:00 moves the start to tomorrow and gives stopped.
	    		if (startTime <= endTime)
	    		{
		    		if (nowTime < endTime)
	    			{
	    				if (nowTime < startTime)
	    				{
		    	    			// not started yet today
		    	    			notifyClock(1);		    	    			
	    				}
	    				else // now is later than start
	    				if (nowTime >= startTime)
	    				{
		    	    			// started today
		    	    			notifyClock(2);	    	    			
	    				}		    	    			
	    			}
		    		else
		    			// already over for today
		    			if (nowTime >= endTime)
		    			{
		    				// starts tomorrow
		    				startCal.add(Calendar.DATE, 1);
		    				notifyClock(1);
		    			}
	    		}		    		
	    	}
	    	
	    Log.i(TAG, "Night Clock service starts on "+startCal.getTime()+"\n" +
		"Night Clock stops on"+endCal.getTime());

	    // All three use request code 0 but different actions, so they stay distinct;
	    // FLAG_UPDATE_CURRENT reuses an existing match.
	    startNCPending = PendingIntent.getBroadcast(this, 0, new Intent(NIGHT_CLOCK_START), PendingIntent.FLAG_UPDATE_CURRENT);
	    stopNCPending = PendingIntent.getBroadcast(this, 0, new Intent(NIGHT_CLOCK_STOP), PendingIntent.FLAG_UPDATE_CURRENT);
	    spawnNCPending = PendingIntent.getBroadcast(this, 0, new Intent(NIGHT_CLOCK_SPAWN), PendingIntent.FLAG_UPDATE_CURRENT);
		// A start date moved to yesterday lies in the past, so this alarm fires at once and begins
		// spawning for the window already under way.
		startNC.setRepeating(AlarmManager.RTC, startCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, startNCPending);
	    stopNC.setRepeating(AlarmManager.RTC, endCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, stopNCPending);

}
		
		// IBinder - object
		@Override
		public IBinder onBind(Intent intent) { 
			// Returning null means the service can only be started, not bound.
			return null;	}
	
		/**
		 * Builds the single ongoing, non-clearable notification from the shared RemoteViews;
		 * tapping it opens the settings screen. Status 1 means stopped, 2 running and 3 disabled,
		 * and any other value posts nothing.
		 */
		public void notifyClock(int status)
		{			
			// TODO: use resource strings
		        Intent intent = new Intent(this, CydaVioPreferences.class);
		        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, 0);
		        
		        Calendar now;
				switch (status) {
				case 1: 
					contentView.setImageViewResource(R.id.image, R.drawable.ic_nc_stopped);
					int minute = startCal.get(Calendar.MINUTE);
					// Minutes are zero-padded but hours are not, so a start at 8:05 reads "Starts
					// daily at 8:05".
					contentView.setTextViewText(R.id.StatusMessage, "Starts daily at "+startCal.get(Calendar.HOUR_OF_DAY) + ":" + (minute<=9 ? "0" + minute : minute)+", select this to setup.");
					contentView.setTextViewText(R.id.Title, "Night Clock stopped");
					note = new Notification(R.drawable.ic_nc_stopped, "Night Clock stopped", System.currentTimeMillis());
					note.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
					note.contentView = contentView;
			        pending = PendingIntent.getActivity(this, 0, new Intent(this, CydaVioPreferences.class), 0);
			        note.contentIntent = pending;
			        notifManager.notify(NCNotifID, note);		
				break;
				case 2: 
					contentView.setImageViewResource(R.id.image, R.drawable.ic_nc_enabled);
					now = new GregorianCalendar();
					minute = now.get(Calendar.MINUTE);
					// Shows the current time rather than the scheduled start, since it is called
					// when the window begins or is found already running.
					contentView.setTextViewText(R.id.StatusMessage, "Started at "+now.get(Calendar.HOUR_OF_DAY) + ":" + (minute<=9 ? "0" + minute : minute)+", select this to setup.");
					contentView.setTextViewText(R.id.Title, "Night Clock running");
					note = new Notification(R.drawable.ic_nc_enabled, "Night Clock running", System.currentTimeMillis());
					note.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
					note.contentView = contentView;
			        pending = PendingIntent.getActivity(this, 0, new Intent(this, CydaVioPreferences.class), 0);
			        note.contentIntent = pending;
			        notifManager.notify(NCNotifID, note);		        
				break;
				
				case 3:
					contentView.setImageViewResource(R.id.image, R.drawable.ic_nc_disabled);
					
					contentView.setTextViewText(R.id.StatusMessage, "Disabled, select this to setup.");
					contentView.setTextViewText(R.id.Title, "Night Clock disabled");
					note = new Notification(R.drawable.ic_nc_disabled, "Night Clock disabled", System.currentTimeMillis());
					note.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
					note.contentView = contentView;
			        pending = PendingIntent.getActivity(this, 0, new Intent(this, CydaVioPreferences.class), 0);
			        note.contentIntent = pending;
			        notifManager.notify(NCNotifID, note);		        
					break;
				}
				
			}

	
	@Override
	public void onDestroy() {
		// Only when the last notification broadcast was show; after a hide, the current
		// notification is left as it is.
		if (notify) notifyClock(3);
		startNC.cancel(startNCPending);
		stopNC.cancel(stopNCPending);
		spawnNC.cancel(spawnNCPending);
		unregisterReceiver(mReceiver);
		// LISTEN_NONE stops the call-state callbacks that update offHook.
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
		Log.i(TAG, "Night Clock service destroyed. ");
	}
}
