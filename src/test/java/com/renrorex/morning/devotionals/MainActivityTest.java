/*
 * Robolectric tests of MainActivity's day pager, its first-start dialogs, its menu actions and the
 * hooks its pages call, plus static helpers that the other test classes reuse. The helpers find
 * the current page's WebView among the pager's fragments, work out which asset a page index loads,
 * mark the first start as done, press dialog buttons and format today's title. Expectations
 * therefore follow the assets and the calendar at the time of the run. State passes between the
 * app and the tests through the default SharedPreferences: tests write before setupActivity and
 * read after the UI acts. Several helpers idle the main looper because fragment creation, dialog
 * clicks and spinner selection post their work to it.
 */
package com.renrorex.morning.devotionals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrorex.morning.devotionals.tools.ReminderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** The WebView of the pager's current page. */
    static WebView currentPage(MainActivity activity) {
        // Idling lets the pager's pending fragment transactions finish, so the current item has a
        // view to find.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The pager keeps neighbouring fragments with views as well, so the match is by the
            // section number argument, which counts from 1: item 0 has section 1. Null entries and
            // fragments without a view are skipped.
            if (f != null && f.getView() != null && f.getArguments().getInt(
                    MainActivity.DummySectionFragment.ARG_SECTION_NUMBER) == pager.getCurrentItem() + 1) {
                return (WebView) f.getView().findViewById(R.id.section_web);
            }
        }
        // Reached when no fragment carries the current item's number, for example if the page was
        // never created.
        throw new AssertionError("no page view at " + pager.getCurrentItem());
    }

    /** What page index (0..364) loads: its own asset, or empty.html where the series has none. */
    static String pageUrl(Context context, int series, int index) {
        // Index 0 maps to 1.html, so series 1 with index 63 gives 1/64.html.
        String page = series + "/" + (index + 1) + ".html";
        try {
            // Opening and closing the stream only tests that the asset exists. An IOException
            // means the series has no page for that day, as with series 1 at index 1.
            context.getAssets().open(page).close();
            return "file:///android_asset/" + page;
        } catch (IOException e) {
            return "file:///android_asset/empty.html";
        }
    }

    /** Marks the welcome and what's-new dialogs as seen. */
    static void pastTheFirstStart(SharedPreferences prefs) {
        // These are the keys MainActivity checks before showing the welcome and what's-new
        // dialogs, so they have to be written before an activity is built.
        prefs.edit().putInt("is_started", 1).putInt("pref_what_new_1", 1).commit();
    }

    /** Starts MainActivity past the first-start dialogs, as a returning user does. */
    private ActivityController<MainActivity> returning(Intent intent) {
        pastTheFirstStart(prefs);
        // A null intent starts the activity as the launcher would, without a day extra.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The dialog's positive button, as the user taps it. */
    static void press(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's listener work is posted, so idling runs it before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int current(MainActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
    }

    /** Today's page title: "d.M.yyyy", where 29 February shares the page of the 28th. */
    static String todayTitle() {
        // Calendar months count from 0, hence the + 1. The pager has 365 pages, so 29 February is
        // shown as the 28th: 29.2.2024 gives "28.2.2024".
        Calendar today = Calendar.getInstance();
        int day = today.get(Calendar.DAY_OF_MONTH), month = today.get(Calendar.MONTH) + 1;
        if (day == 29 && month == 2) {
            day = 28;
        }
        return day + "." + month + "." + today.get(Calendar.YEAR);
    }

    static String title(MainActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Titles come from the pager's adapter, which is also the source of the "d.M.yyyy" format
        // that todayTitle builds.
        return pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString();
    }

    @Test
    public void firstStartSchedulesReminderWelcomesAndOpensTodaysPage() {
        // the Application, started from the manifest, scheduled the default reminder once
        assertTrue(prefs.getBoolean("pref_reminder_set", false));
        ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The default reminder time is 7:00; one alarm means it was scheduled only once.
        Calendar at = ReminderTest.triggerAt(alarms);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The first MainActivity start stores series 1 and its default title when no series is
        // set.
        assertEquals(1, prefs.getInt("pref_series_id", 0));
        assertEquals(app.getString(R.string.default_series_title), prefs.getString("pref_series_title", null));
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertEquals(app.getString(R.string.welcome_message),
                ((TextView) welcome.findViewById(R.id.WelcomeText)).getText().toString());

        welcome.findViewById(R.id.buttoncontinue).performClick();
        WebView page = currentPage(activity);
        assertEquals(todayTitle(), title(activity));
        // pageUrl is used because today's date may have no page in series 1 and load empty.html
        // instead.
        assertEquals(pageUrl(app, 1, current(activity)), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void whatIsNewShowsOncePerVersionAfterTheWelcome() {
        Robolectric.setupActivity(MainActivity.class);
        // The welcome's continue button leads on to the what's-new dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttoncontinue).performClick();
        AlertDialog whatIsNew = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.what_is_new_title), shadowOf(whatIsNew).getTitle().toString());
        press(whatIsNew);
        // The positive button stores 1 under the versioned key, which is what keeps the dialog
        // from appearing again.
        assertEquals(1, prefs.getInt("pref_what_new_1", 0));

        // Clearing the latest dialog makes the null check below show that the second start opened
        // no alert.
        ShadowAlertDialog.reset();
        Robolectric.setupActivity(MainActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pagesLoadTheirAssetWithDateFontSizeAndNightMode() {
        prefs.edit().putInt("pref_font_size", 22).putBoolean("pref_day_night", true).commit();
        MainActivity activity = returning(null).get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // One page per day of a 365-day year, titled with the current year from 1.1 to 31.12.
        assertEquals(365, pager.getAdapter().getCount());
        assertEquals("1.1." + Calendar.getInstance().get(Calendar.YEAR), pager.getAdapter().getPageTitle(0));
        assertEquals("31.12." + Calendar.getInstance().get(Calendar.YEAR), pager.getAdapter().getPageTitle(364));

        pager.setCurrentItem(0);
        WebView page = currentPage(activity);
        assertEquals("file:///android_asset/1/1.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(22, page.getSettings().getDefaultFontSize());
        // Robolectric loads no page, so the finish callback is called by hand. The night-mode flag
        // is then passed to the page's setUserVars as a quoted string.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals("setUserVars('true');", shadowOf(page).getLastEvaluatedJavascript());

        pager.setCurrentItem(1); // a day that the series has no page for
        assertEquals("file:///android_asset/empty.html", shadowOf(currentPage(activity)).getLastLoadedUrl());
    }

    @Test
    public void shownPageIsKeptForNinetyMinutesThenTodaysPage() {
        ActivityController<MainActivity> first = returning(null);
        ((ViewPager) first.get().findViewById(R.id.pager)).setCurrentItem(100);
        // Destroying the activity stores the shown page and the time after which it stops being
        // reused.
        first.pause().stop().destroy();

        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        // A new start within the allowed time reopens page 100 rather than today's page.
        assertEquals(100, current(again));

        // the remembered page's 90 minutes are over
        prefs.edit().putInt("current_lesson_page_time", (int) (System.currentTimeMillis() / 1000L) - 1).commit();
        // The stored value is the expiry moment in epoch seconds, so now minus one second has
        // already passed and today's page opens; the settings test writes now plus 60 to keep a
        // page.
        assertEquals(todayTitle(), title(Robolectric.setupActivity(MainActivity.class)));
    }

    @Test
    public void menuTodayGoesBackToTodaysPage() {
        MainActivity activity = returning(null).get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(current(activity) == 10 ? 11 : 10);
        // The pager was first moved to item 10 or 11, whichever is not today, so the jump back can
        // be seen.
        shadowOf(activity).clickMenuItem(R.id.action_today);
        assertEquals(todayTitle(), title(activity));
    }

    @Test
    public void menuGoToDateOpensTheChosenDaysPage() {
        MainActivity activity = returning(null).get();
        shadowOf(activity).clickMenuItem(R.id.action_goto);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, Calendar.MARCH, 5); // a leap year: the page is still that of 5.3
        press(picker);
        // The page follows day and month only; 5 March is index 63 in a leap year too, because 29
        // February has no page of its own.
        assertEquals(63, current(activity));
        assertEquals("file:///android_asset/1/64.html", shadowOf(currentPage(activity)).getLastLoadedUrl());
    }

    @Test
    public void menuSeriesStoresTheChoiceAndCloseReloadsThePages() {
        // With series 2 stored, the spinner should start at position 1: the position is the id
        // minus 1.
        prefs.edit().putInt("pref_series_id", 2).commit();
        MainActivity activity = returning(null).get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(73); // 15.3: series 3 has it
        shadowOf(activity).clickMenuItem(R.id.action_series);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the spinner the series is chosen with.
        Spinner spinner = (Spinner) shadowOf(dialog).getView();
        // Spinner selection is delivered through the looper, so it is idled before and after each
        // selection.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, spinner.getSelectedItemPosition()); // the current series
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing position 2 stores id 3 and the matching array title at once, before the dialog
        // is closed.
        assertEquals(3, prefs.getInt("pref_series_id", 0));
        assertEquals(app.getResources().getStringArray(R.array.SeriesNamesArray)[2],
                prefs.getString("pref_series_title", null));
        // The pages are not reloaded while the dialog is open, so item 73 still shows series 2,
        // which has no page for 15.3.
        assertEquals("file:///android_asset/empty.html", shadowOf(currentPage(activity)).getLastLoadedUrl());

        // Closing the dialog reloads the pages from series 3 and keeps item 73, which now loads
        // 74.html.
        press(dialog);
        assertEquals(73, current(activity));
        assertEquals("file:///android_asset/3/74.html", shadowOf(currentPage(activity)).getLastLoadedUrl());
    }

    @Test
    public void pageScriptsAlertInTheAppsDialogAndShowToasts() {
        MainActivity activity = returning(null).get();
        WebView page = currentPage(activity);
        // A one-element array lets the anonymous receiver record that the result was completed.
        final boolean[] confirmed = {false};
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                confirmed[0] = true;
            }
        });
        // Returning true means the app shows the alert itself. The HTML tags are stripped from the
        // message, and the dialog's title is the app's own.
        assertTrue(shadowOf(page).getWebChromeClient().onJsAlert(page, "file:///", "<b>Стих</b> 1:1", result));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_alert_bible), shadowOf(alert).getTitle().toString());
        assertEquals("Стих 1:1", shadowOf(alert).getMessage().toString());
        press(alert);
        // Pressing the positive button confirms the JsResult, which calls the receiver.
        assertTrue(confirmed[0]);

        ((MainActivity.WebAppInterface) shadowOf(page).getJavascriptInterface("Android")).showToast("Надежда", "5 март");
        // The page's JavaScript bridge is registered as "Android". showToast joins its two
        // arguments with " : ".
        assertEquals("Надежда : 5 март", ShadowToast.getTextOfLatestToast());
    }
}
