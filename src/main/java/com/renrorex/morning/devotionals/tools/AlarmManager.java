/*
 * Runs when the app process starts and, the first time only, schedules the daily reminder at the
 * default time.
 */
package com.renrorex.morning.devotionals.tools;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renrorex.morning.devotionals.R;

public class AlarmManager extends Application{
	
	@Override
	public void onCreate(){
		super.onCreate();
		//Get Preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		//Check if alarm is set already
		Boolean alarmSet = prefs.getBoolean(getString(R.string.pref_reminder_set), false);
		// The flag is written after scheduling, so later starts skip this and keep the user's
		// chosen time; setAlarm also stores the default hour and minute.
		if (alarmSet==false) {
		    Log.v("MD","Alarm: This will only happen the first time you run the app");
		    ReminderUtil alarm = new ReminderUtil(); 
			alarm.setAlarm(this);
			//Store alarm state in prefs
			SharedPreferences.Editor editor = prefs.edit();
		    editor.putBoolean(getString(R.string.pref_reminder_set), true);
		    editor.apply();
		}
	}
}
