/*
 * On any broadcast it receives, reads the saved REPEAT position. For positions 1 to 5 it sets a
 * repeating alarm to AlarmReceiver with the same intervals as the settings screens. Its
 * PendingIntent matches theirs, so setting it again replaces the existing alarm rather than adding
 * one.
 */
package com.ixraren.updatechecker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class onBootReceiver extends BroadcastReceiver {


	private Context con;
	private PendingIntent pendingIntent;
	private static final String PREFS = "MyPrefs1"; 
	
	@Override
	public void onReceive(Context context, Intent intent) {

		con = context;
		
		Intent alarmIntent= new Intent(con, AlarmReceiver.class);
		pendingIntent = PendingIntent.getBroadcast(con, 0, alarmIntent, 0);
		
		// A REPEAT never saved counts as position 0, as in the settings, and schedules nothing.
		int tm = con.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("REPEAT", 0);
		
		switch (tm) {
        case 0:
        	break;
        case 1:
        	startAlarm(10);
            break;
        case 2:
        	startAlarm(3600);
            break;
        case 3:
            startAlarm(43200);
            break;
        case 4:
            startAlarm(86400);
            break;
        case 5:    
            startAlarm(604800);
            break;
        // Positions outside 0 to 5 only show a toast and schedule nothing.
        default: Toast.makeText(con, "Switch failed!", Toast.LENGTH_SHORT).show();
        }

	}
	
	 /**
	  * time is seconds, multiplied by 1000 for milliseconds; the first alarm fires immediately.
	  */
	 public void startAlarm(int time){
		 
		 AlarmManager manager = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);
	     manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
	           time * 1000 ,pendingIntent);
	            
	 }

}
