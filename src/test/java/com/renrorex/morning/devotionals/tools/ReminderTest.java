/*
 * Robolectric tests of the daily reminder: the alarm scheduled at application start, the
 * notification it posts, and the boot receiver setting the alarm again. fireAlarmWithReminderIn
 * stores a reminder time relative to now, sends the pending alarm's PendingIntent directly, and
 * reads back the notification under id 846. This lets each test check whether a notification is
 * posted depending on how the stored minute compares with the moment the alarm arrives. triggerAt
 * is shared with the other test classes to read the hour and minute of the next scheduled alarm.
 */
package com.renrorex.morning.devotionals.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.renrorex.morning.devotionals.MainActivity;
import com.renrorex.morning.devotionals.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowAlarmManager alarms =
            shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** Stores a reminder time minutes from now and lets the first start's alarm go off. */
    private Notification fireAlarmWithReminderIn(int minutes) throws Exception {
        Calendar at = Calendar.getInstance();
        // Only hour and minute are stored: at 10:58 with minutes = 2 the stored time is 11:00, and
        // a negative count can fall on the previous hour.
        at.add(Calendar.MINUTE, minutes);
        prefs.edit().putInt("pref_reminder_hour", at.get(Calendar.HOUR_OF_DAY))
                .putInt("pref_reminder_min", at.get(Calendar.MINUTE)).commit();
        // Sending the alarm's operation does what the system does when the alarm goes off.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the receiver posted no notification under this id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(846);
    }

    @Test
    public void alarmAtTheStoredMinutePostsTheNotificationThatOpensThePages() throws Exception {
        Notification n = fireAlarmWithReminderIn(0);
        assertNotNull(n);
        assertEquals(app.getString(R.string.reminder_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.reminder_message), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.reminder_message), n.extras.getString(Notification.EXTRA_BIG_TEXT));
        // The small icon is the app logo, and a large icon bitmap is set as well.
        assertEquals(R.drawable.logo, n.icon);
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_LARGE_ICON));

        // Tapping the notification starts MainActivity from the application context.
        n.contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alarmBeforeOrHoursAfterTheStoredMinutePostsNothingButALateOnePosts() throws Exception {
        // The three calls run one after another against the same scheduled alarm, each after
        // storing a new time; only the one 2 minutes late should post.
        assertNull(fireAlarmWithReminderIn(2)); // early, even if the clock ticks on before delivery
        assertNull(fireAlarmWithReminderIn(-120)); // an immediate fire, scheduled after today's time
        assertNotNull(fireAlarmWithReminderIn(-2)); // the system delivered the inexact alarm late
    }

    @Test
    public void bootSetsTheAlarmAgainAtTheStoredTime() {
        // 21:30 is stored, which differs from the 7:00 alarm of application start.
        prefs.edit().putInt("pref_reminder_hour", 21).putInt("pref_reminder_min", 30).commit();
        // Any action other than BOOT_COMPLETED leaves the alarm as it was.
        new SampleBootReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(7, triggerAt(alarms).get(Calendar.HOUR_OF_DAY)); // only BOOT_COMPLETED sets it

        // Sent as a broadcast so it reaches the receiver through its manifest registration.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Still one alarm: the boot receiver replaces the earlier one rather than adding a second.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(21, triggerAt(alarms).get(Calendar.HOUR_OF_DAY));
        assertEquals(30, triggerAt(alarms).get(Calendar.MINUTE));
    }

    /** When the next scheduled alarm goes off. */
    public static Calendar triggerAt(ShadowAlarmManager alarms) {
        Calendar at = Calendar.getInstance();
        // The trigger time is in epoch milliseconds; the Calendar turns it into the default time
        // zone's hour and minute.
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        return at;
    }
}
