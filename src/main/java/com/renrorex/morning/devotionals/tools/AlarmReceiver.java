package com.renrorex.morning.devotionals.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.renrorex.morning.devotionals.MainActivity;
import com.renrorex.morning.devotionals.R;

import java.util.Calendar;

/**
 * Woken by the daily repeating alarm. It shows the reminder only when the clock is at the stored
 * hour and minute or less than an hour past it.
 */
public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "MD";
	/**
	 * Fixed id, so each new reminder replaces the previous one instead of stacking.
	 */
	private static final int MID = 846;
	private static final int DAY_MIN = 24 * 60;
	/**
	 * How many minutes after the stored time a late delivery still shows the reminder.
	 */
	private static final int LATE_WINDOW_MIN = 60;

	@Override
	public void onReceive(Context context, Intent intent) {
		//Get shared preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		//Get values
		int h = prefs.getInt(context.getString(R.string.pref_reminder_hour), Integer.parseInt(context.getString(R.string.pref_reminder_default_hour)));
		int m = prefs.getInt(context.getString(R.string.pref_reminder_min), Integer.parseInt(context.getString(R.string.pref_reminder_default_min)));
        
        //Get current time
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        int currentMin = cal.get(Calendar.MINUTE);
        // The repeating alarm is inexact and may come some minutes late, so a delivery up to an
        // hour after the stored time shows the reminder. An immediate fire, when the alarm was
        // scheduled more than an hour after today's time, shows nothing.
        int minutesLate = ((currentHour - h) * 60 + currentMin - m + DAY_MIN) % DAY_MIN;
        if (minutesLate < LATE_WINDOW_MIN) {
            // Show notification
        	Log.v(TAG,"Alarm notification");
            showNotification(context);
        }
	}
	
	//Show daily reminder
	private void showNotification (Context context){
		
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_clean);
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(context.getString(R.string.reminder_message));
        bigStyle.setBigContentTitle(context.getString(R.string.reminder_title));
        
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, MainActivity.class);
        // Request code 0 and flags 0 reuse the same PendingIntent each time. A tap opens
        // MainActivity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
		
		// The notification is dismissed when tapped and uses the default sound, light and
		// vibration.
		NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.logo)
        .setContentTitle(context.getString(R.string.reminder_title))
        .setContentText(context.getString(R.string.reminder_message))
        .setLargeIcon(largeIcon)
        .setWhen(System.currentTimeMillis())
        .setContentIntent(resultPendingIntent)
        .setAutoCancel(true)
        .setStyle(bigStyle)
        .setDefaults(Notification.DEFAULT_ALL) //Sound and light and vibration
        .setPriority(Notification.PRIORITY_HIGH);
		
        //Create the Notification Manager
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(MID,mNotifyBuilder.build());
	}

}
