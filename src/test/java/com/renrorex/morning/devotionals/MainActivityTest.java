package com.renrorex.morning.devotionals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** The WebView of the pager's current page. */
    static WebView currentPage(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getView() != null && f.getArguments().getInt(
                    MainActivity.DummySectionFragment.ARG_SECTION_NUMBER) == pager.getCurrentItem() + 1) {
                return (WebView) f.getView().findViewById(R.id.section_web);
            }
        }
        throw new AssertionError("no page view at " + pager.getCurrentItem());
    }

    /** What page index (0..364) loads: its own asset, or empty.html where the series has none. */
    static String pageUrl(Context context, int series, int index) {
        String page = series + "/" + (index + 1) + ".html";
        try {
            context.getAssets().open(page).close();
            return "file:///android_asset/" + page;
        } catch (IOException e) {
            return "file:///android_asset/empty.html";
        }
    }

    @Test
    public void firstStartSchedulesReminderWelcomesAndOpensTodaysPage() {
        // the Application, started from the manifest, scheduled the default reminder once
        assertTrue(prefs.getBoolean("pref_reminder_set", false));
        ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.getNextScheduledAlarm().getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(1, prefs.getInt("pref_series_id", 0));
        assertEquals(app.getString(R.string.default_series_title), prefs.getString("pref_series_title", null));
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertEquals(app.getString(R.string.welcome_message),
                ((TextView) welcome.findViewById(R.id.WelcomeText)).getText().toString());

        welcome.findViewById(R.id.buttoncontinue).performClick();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        WebView page = currentPage(activity);
        Calendar today = Calendar.getInstance();
        int day = today.get(Calendar.DAY_OF_MONTH), month = today.get(Calendar.MONTH) + 1;
        if (day == 29 && month == 2) {
            day = 28; // 29 February shares the page of the 28th
        }
        assertEquals(day + "." + month + "." + today.get(Calendar.YEAR),
                pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        assertEquals(pageUrl(app, 1, pager.getCurrentItem()), shadowOf(page).getLastLoadedUrl());
    }
}
