/*
 * Robolectric tests drive the introduction and search screens the way a returning user reaches
 * them from MainActivity's menu. Each test seeds the default SharedPreferences and starts
 * MainActivity. It then clicks a menu item and builds the next activity from the intent the shadow
 * recorded, so that activity sees exactly the extras MainActivity put in. Search is followed end
 * to end: the list narrows after typing, a tap finishes the search screen and starts MainActivity
 * with a zero-based day index, and that index takes effect only once.
 */
package com.renrorex.morning.devotionals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IntroductionAndSearchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same default store the activities read, so values committed here before
     * setupActivity decide what they show.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void returningUser() {
        // Without this, MainActivity's first start would open the welcome dialog over the screens
        // under test.
        MainActivityTest.pastTheFirstStart(prefs);
    }

    @Test
    public void introductionShowsTheSeriesPageAndSubtitleAndCloses() {
        // The series id picks the asset folder the introduction loads from, and the title becomes
        // the action bar subtitle.
        prefs.edit().putInt("pref_series_id", 2).putString("pref_series_title", "Хляб за душата").commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_introduction);
        // The shadow records the intent without launching it; building the activity from it hands
        // over the real extras.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroductionActivity.class.getName(), started.getComponent().getClassName());

        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class, started).setup().get();
        WebView page = (WebView) intro.findViewById(R.id.web_introduction);
        // The introduction is page 0 of the series folder, so series 2 gives 2/0.html.
        assertEquals("file:///android_asset/2/0.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("Хляб за душата", intro.getSupportActionBar().getSubtitle());

        intro.onBackPressed();
        assertTrue(intro.isFinishing());

        // This instance is started without MainActivity's intent, to check the up arrow on its
        // own.
        IntroductionActivity up = Robolectric.setupActivity(IntroductionActivity.class);
        // the up arrow goes up to the manifest's parent; the system, not Robolectric, then closes it
        assertTrue(shadowOf(up).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), up.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void searchListsFiltersAndOpensTheTappedDayOnce() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_search);
        // Opening search finishes MainActivity, which is why leaving search has to start
        // MainActivity again.
        assertTrue(main.isFinishing());
        Intent started = shadowOf(main).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
        ListView list = (ListView) search.findViewById(R.id.list_view);
        assertEquals(3, list.getAdapter().getCount());

        ((EditText) search.findViewById(R.id.inputSearch)).setText("Надежда");
        // The filter's work is posted to the main looper after the text changes; idling runs it
        // before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertTrue(search.isFinishing());
        Intent open = shadowOf(search).getNextStartedActivity();
        // The extra is zero-based: 31 days of January plus 28 of February plus 5, minus 1, gives
        // 63.
        assertEquals(63, open.getIntExtra("id", -1)); // 5.3

        ActivityController<MainActivity> day = Robolectric.buildActivity(MainActivity.class, open).setup();
        ViewPager pager = (ViewPager) day.get().findViewById(R.id.pager);
        assertEquals(63, pager.getCurrentItem());
        // Asset files are numbered from 1, so index 63 loads 64.html, here from the default series
        // 1.
        assertEquals("file:///android_asset/1/64.html", shadowOf(MainActivityTest.currentPage(day.get())).getLastLoadedUrl());
        // the extra is used once: the page turned to afterwards stays when the app comes back
        pager.setCurrentItem(70);
        // Stopping and starting again runs the activity's start path once more; if the extra were
        // applied again, the pager would return to 63.
        day.pause().stop().start();
        assertEquals(70, pager.getCurrentItem());
    }

    @Test
    public void searchBackReturnsToThePages() {
        SearchActivity search = Robolectric.setupActivity(SearchActivity.class);
        search.onBackPressed();
        assertTrue(search.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dayOfASearchTitle() {
        SearchActivity search = Robolectric.setupActivity(SearchActivity.class);
        // Unlike the intent extra, this result counts from 1: 31 + 28 + 15 gives 74 for 15 March.
        // Spaces around the date are tolerated, and a title with no day.month part gives 0.
        assertEquals(74, search.findDayByTitle("15.3 - Доверие"));
        assertEquals(1, search.findDayByTitle(" 1.1 "));
        assertEquals(0, search.findDayByTitle("Без дата"));
    }
}
