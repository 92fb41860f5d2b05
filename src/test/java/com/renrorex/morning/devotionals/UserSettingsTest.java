/*
 * Robolectric tests of the UserSettings preference screen, opened in @Before through
 * MainActivity's settings menu item so it gets the same intent the app sends. Items are found by
 * key and tapped through the ListView as a user would, with the looper idled so click handlers and
 * dialogs run. Each result is checked in up to three places: the stored SharedPreferences, the
 * item's summary, and side effects such as scheduled alarms, the boot receiver's enabled state and
 * started intents. The reminder tests start from the single alarm that application start
 * scheduled.
 */
package com.renrorex.morning.devotionals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.renrorex.morning.devotionals.tools.ReminderTest;
import com.renrorex.morning.devotionals.tools.SampleBootReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private UserSettings settings;

    @Before
    public void openFromTheMenu() {
        MainActivityTest.pastTheFirstStart(prefs);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(main).getNextStartedActivity();
        settings = Robolectric.buildActivity(UserSettings.class, started).setup().get();
    }

    private Preference pref(String key) {
        return settings.findPreference(key);
    }

    /** The position of the item in the settings list. */
    private int position(String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are the Preference objects themselves, so an identity comparison
            // finds the row.
            if (list.getAdapter().getItem(i) == pref(key)) {
                return i;
            }
        }
        throw new AssertionError("no item " + key);
    }

    /** Taps the item of the settings list, as the user does. */
    private void tap(String key) {
        // The row view is passed as null; only the position is needed to reach the item's click
        // handling.
        settings.getListView().performItemClick(null, position(key), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private int bootReceiverState() {
        // The reminder switch enables or disables this receiver, and this state is how the tests
        // see it.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, SampleBootReceiver.class));
    }

    @Test
    public void opensWithEveryItemAndItsSummaryAndBackSaves() {
        assertEquals(app.getString(R.string.default_series_title), pref("pref_series_title").getSummary());
        // The default font size is 16, shown after the summary text with a px unit.
        assertEquals(app.getString(R.string.font_summary) + " 16px", pref("pref_font_size").getSummary());
        assertTrue(prefs.getBoolean("pref_reminder_state", false));
        // The reminder is on by default at 7:00; the hour has no leading zero.
        assertEquals("7:00", pref("pref_daily_reminder_time").getSummary());
        assertTrue(pref("pref_daily_reminder_time").isEnabled());
        assertEquals("1.0", pref("pref_app_version").getSummary());

        settings.onBackPressed();
        // Leaving with back shows the saved toast and finishes the screen.
        assertEquals(app.getString(R.string.user_settings_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void seriesChoiceStoresTheIdOfItsTitleAndThePagesFollow() {
        tap("pref_series_title");
        // The third title is picked; the id stored is its position plus 1, so 3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        String title = app.getResources().getStringArray(R.array.SeriesNamesArray)[2];
        assertEquals(title, prefs.getString("pref_series_title", null));
        assertEquals(3, prefs.getInt("pref_series_id", 0));
        assertEquals(title, pref("pref_series_title").getSummary());

        // back on the pages, on 15.3, which series 3 has
        prefs.edit().putInt("current_lesson_page", 73)
                .putInt("current_lesson_page_time", (int) (System.currentTimeMillis() / 1000L) + 60).commit();
        // Page 73 is stored with an expiry 60 seconds ahead, so MainActivity reopens 15.3 instead
        // of today's page.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals("file:///android_asset/3/74.html", shadowOf(MainActivityTest.currentPage(main)).getLastLoadedUrl());
        assertEquals(title, main.getSupportActionBar().getSubtitle());
    }

    @Test
    public void fontSizeSliderAndNightModeAreStoredWithTheirSummaries() {
        ListView list = settings.getListView();
        // getView builds the item's row, a vertical layout whose child 1 is the SeekBar placed
        // under the standard view.
        ViewGroup item = (ViewGroup) list.getAdapter().getView(position("pref_font_size"), null, list);
        SeekBar slider = (SeekBar) item.getChildAt(1);
        // The default 16 sits at progress 6 (16 − 10); adding 6 gives 12, which is stored as 12 +
        // 10 = 22.
        slider.setProgress(slider.getProgress() + 6);
        // setProgress does not end a touch, so the stop callback is called by hand; only that
        // callback stores the size.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertEquals(22, prefs.getInt("pref_font_size", 0));
        assertEquals(app.getString(R.string.font_summary) + " 22px", pref("pref_font_size").getSummary());

        // Tapping the checkbox item turns night mode on and updates its summary.
        tap("pref_day_night");
        assertTrue(prefs.getBoolean("pref_day_night", false));
        assertEquals(app.getString(R.string.night_mode_enabled), pref("pref_day_night").getSummary());
    }

    @Test
    public void reminderOffCancelsTheFirstStartsAlarmAndOnSetsItAgain() {
        assertEquals(1, alarms().getScheduledAlarms().size()); // from the first start
        // Turning the reminder off cancels the alarm, greys out the time item and disables the
        // boot receiver.
        tap("pref_reminder_state");
        assertFalse(prefs.getBoolean("pref_reminder_state", true));
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertFalse(pref("pref_daily_reminder_time").isEnabled());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
        assertEquals(app.getString(R.string.daily_reminder_off), pref("pref_reminder_state").getSummary());

        // Turning it on again schedules exactly one alarm and enables both again.
        tap("pref_reminder_state");
        assertTrue(prefs.getBoolean("pref_reminder_state", false));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertTrue(pref("pref_daily_reminder_time").isEnabled());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
    }

    @Test
    public void reminderTimeIsStoredShownAndScheduled() {
        tap("pref_daily_reminder_time");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // A 21:05 time checks that the minute is padded to two digits in the summary.
        picker.updateTime(21, 5);
        MainActivityTest.press(picker);
        assertEquals(21, prefs.getInt("pref_reminder_hour", 0));
        assertEquals(5, prefs.getInt("pref_reminder_min", 0));
        assertEquals("21:05", pref("pref_daily_reminder_time").getSummary());
        // Still one alarm, so setting a new time replaces the scheduled one rather than adding
        // another.
        assertEquals(1, alarms().getScheduledAlarms().size());
        Calendar at = ReminderTest.triggerAt(alarms());
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
    }

    @Test
    public void linksStartTheirIntents() {
        tap("pref_feedback");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // Feedback is sent as a chooser wrapping a mailto SENDTO intent whose subject ends with
        // the app version.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("v.1.0"));

        // Each link item starts a VIEW intent for a web address.
        for (String key : new String[]{"pref_website", "pref_google_play", "pref_donate"}) {
            tap(key);
            Intent view = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().startsWith("http"));
        }
    }
}
