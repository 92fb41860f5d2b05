package com.renrorex.morning.devotionals.tools;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.renrorex.morning.devotionals.R;

import java.util.Calendar;

/**
 * Schedules and cancels the daily alarm that reaches AlarmReceiver. It also toggles
 * SampleBootReceiver, so alarms are restored after a reboot only while enabled.
 */
public class ReminderUtil extends WakefulBroadcastReceiver {
  /**
   * Set by setAlarm, or by cancelAlarm on an instance that never set an alarm, so that it cancels
   * the alarm that another instance or an earlier start scheduled.
   */
  private android.app.AlarmManager alarmMgr;
  private PendingIntent alarmIntent;
  private static final String TAG = "MD";
  
  @Override
  public void onReceive(Context context, Intent intent) {
    // AlarmReceiver is a receiver, not a service: it runs here, while this broadcast keeps the
    // device awake.
    Intent alarm = new Intent(context, AlarmReceiver.class);
    new AlarmReceiver().onReceive(context, alarm);
  }

  public void setAlarm(Context context) {
    alarmMgr = (android.app.AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    Intent i = new Intent(context, AlarmReceiver.class);
    // Every method uses the same intent and request code 0, so a later setAlarm replaces the
    // earlier alarm instead of adding one.
    alarmIntent = PendingIntent.getBroadcast(context, 0, i, 0);

    //Init Calendar
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(System.currentTimeMillis());

    // The default resources must parse as integers: an hour from 0 to 23 and a minute from 0 to
    // 59.
    int h = Integer.parseInt(context.getString(R.string.pref_reminder_default_hour));
    int min = Integer.parseInt(context.getString(R.string.pref_reminder_default_min));

    // Seconds keep their current value. If the time has already passed today, the alarm fires at
    // once and then repeats daily from that start.
    cal.set(Calendar.HOUR_OF_DAY,h);
    cal.set(Calendar.MINUTE,min);
    //Save values to shared preferences
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    // Stores the defaults so the settings screen and the receivers read the same time.
    editor.putInt(context.getString(R.string.pref_reminder_hour), h);
    editor.putInt(context.getString(R.string.pref_reminder_min), min);
    editor.apply();

    // Set the alarm here
    alarmMgr.setRepeating(android.app.AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
        android.app.AlarmManager.INTERVAL_DAY, alarmIntent);
    // Enable {@code SampleBootReceiver} to automatically restart the alarm when the
    // device is rebooted.
    ComponentName receiver = new ComponentName(context, SampleBootReceiver.class);
    PackageManager pm = context.getPackageManager();

    pm.setComponentEnabledSetting(receiver,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP);
    Log.d(TAG, "Alarm Set First Time");
  }



    //Set alarm with passed values
    public void setAlarm(Context context,int h,int m) {
        // Same as above, but with the given time and without writing preferences. Callers store
        // the time themselves.
        alarmMgr = (android.app.AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(context, 0, i, 0);

        //Init Calendar
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        cal.set(Calendar.HOUR_OF_DAY,h);
        cal.set(Calendar.MINUTE,m);

        // Set the alarm here
        alarmMgr.setRepeating(android.app.AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                android.app.AlarmManager.INTERVAL_DAY, alarmIntent);
        // Enable {@code SampleBootReceiver} to automatically restart the alarm when the
        // device is rebooted.
        ComponentName receiver = new ComponentName(context, SampleBootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        Log.d(TAG, "Alarm Updated");
    }

  public void cancelAlarm(Context context) {
    // The same intent and request code as setAlarm find the alarm that is set.
    if (alarmMgr == null) {
      alarmMgr = (android.app.AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
    }
    alarmMgr.cancel(alarmIntent);

    // Disable {@code SampleBootReceiver} so that it doesn't automatically restart the
    // alarm when the device is rebooted.
    ComponentName receiver = new ComponentName(context, SampleBootReceiver.class);
    PackageManager pm = context.getPackageManager();
    pm.setComponentEnabledSetting(receiver,
      PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
      PackageManager.DONT_KILL_APP);
    
    Log.d(TAG, "Alarm Cancelled");
  }  
}
