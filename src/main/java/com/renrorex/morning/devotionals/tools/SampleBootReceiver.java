package com.renrorex.morning.devotionals.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renrorex.morning.devotionals.R;

/**
 * This {@code BroadcastReceiver} automatically (re)starts the alarm when the device is
 * rebooted. When the user sets the alarm, the receiver is enabled.
 * When the user cancels the alarm, the receiver is disabled, so that rebooting the device
 * will not trigger this receiver.
 */
public class SampleBootReceiver extends BroadcastReceiver {
  ReminderUtil alarm = new ReminderUtil();
  @Override
  public void onReceive(Context context, Intent intent) {
    // Alarms are cleared on restart, so this re-creates the alarm from the stored time.
    // ReminderUtil enables this receiver only while the reminder is on.
    if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
      // Set the alarm here.
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      //Get Daily Reminder Time
      int h = prefs.getInt(context.getString(R.string.pref_reminder_hour), Integer.parseInt(context.getString(R.string.pref_reminder_default_hour)));
      int m = prefs.getInt(context.getString(R.string.pref_reminder_min), Integer.parseInt(context.getString(R.string.pref_reminder_default_min)));
      //Update alarm
      alarm.setAlarm(context, h, m);
    }
  }
}
