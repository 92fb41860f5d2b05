/*
 * Hosts a ViewPager of 365 day pages for the chosen devotional series; each page is a fragment
 * whose WebView loads an asset named by series id and 1-based day number. onStart reloads the
 * saved page and preferences. On first run it writes the default series and shows a welcome
 * dialog; otherwise it calls startFragment, which decides which day to open. The current page is
 * remembered with an expiry 90 minutes ahead and saved in onPause, so returning within that window
 * restores it, and later returns open today. Static fields share the context, font size and series
 * id with the nested fragment and the JavaScript bridge.
 */
package com.renrorex.morning.devotionals;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MD";
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog.
     */
    private static final int WELCOME_MESSAGE = 1;
    private static final int WHAT_IS_NEW = 2;
    private static final int SELECT_SERIES = 3;
    /**
     * Set once the launch intent's id extra has been used, so later calls to startFragment ignore
     * that extra.
     */
    private boolean extrasClearedOut;
    /**
     * Set in onCreate; the fragment, the JavaScript toast bridge and setDefaults use it for
     * preferences, dialogs and toasts.
     */
    public static Context context;
    static FragmentActivity activity;
    /**
     * Zero-based page index to show and the epoch second until which it stays valid; setDefaults
     * persists both and getDefaults reads them back.
     */
    int CurrentLessonPage = 0;
    int CurrentLessonPageTime = 0;
    /**
     * Stays 1 if the package info lookup fails; used to key the per-version what's new flag.
     */
    int appVersionCode = 1;
    /**
     * Created with the activity, so the date picker opens on that moment's date rather than
     * re-reading the clock.
     */
    Calendar calendar = Calendar.getInstance();
    SharedPreferences prefs;
    int PrefIsStarted;

    /**
     * Static so DummySectionFragment can read them when building each page's asset path and font
     * size.
     */
    static int PrefSeriesId;
    String PrefSeriesTitle;
    static int PrefFontSize;
    /**
     * Page index passed to setCurrentItem; also updated on every page change.
     */
    static int NumOfStartDay;

    boolean PrefReminderSet;
    boolean PrefReminderState;
    int PrefReminderHour;
    int PrefReminderMin;


    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setTitle(R.string.app_short_name);

        context = this;
        activity = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // The screen stays on while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A lookup failure is swallowed and appVersionCode keeps its value of 1.
        try {
            // ------ get package info
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionCode = pInfo.versionCode;
        } catch (Exception e) {
        }

        // The adapter is attached to the pager only later, in startFragment, which on first run
        // waits for the welcome dialog.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // getDefaults runs first so startFragment sees the saved page and its expiry time.
        getDefaults();
        updateFromPreferances(prefs);
        // is_started is written as 1 only when the welcome dialog is built, so a fresh install
        // shows it once.
        if (PrefIsStarted == 0) {
            // setup default app for first start
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("pref_series_id", Integer.parseInt(getString(R.string.default_series_id)));
            editor.putString("pref_series_title", getString(R.string.default_series_title));
            editor.apply();
            // Re-read so PrefSeriesId and PrefSeriesTitle match the defaults just written; apply()
            // updates the in-memory preferences at once.
            updateFromPreferances(prefs);
            // The pager is filled from the dialog's continue button, which calls startFragment.
            showDialog(WELCOME_MESSAGE);
        } else {
            startFragment();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the current page with a fresh 90-minute expiry each time the activity leaves the
        // foreground.
        setDefaults(CurrentLessonPage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        super.finish();
    }

    private void startFragment() {
        try {
            getSupportActionBar().setHomeButtonEnabled(true);
            // Set subtitle of app
            getSupportActionBar().setSubtitle(PrefSeriesTitle);
        } catch (Exception ignored) {
        }
        // The key is the version code appended to pref_what_new_, e.g. pref_what_new_7. It stays 0
        // until that dialog's OK button is pressed, so the notes show once per version code.
        if (prefs.getInt("pref_what_new_" + appVersionCode, 0) == 0) {
            showDialog(WHAT_IS_NEW);
        }
        mSectionsPagerAdapter.notifyDataSetChanged();
        // Runs on every startFragment call, including after a series change, a date pick or the
        // today action.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Get bundle extra and override current lesson page with them
        Bundle extras = getIntent().getExtras();
        // An id extra comes from SearchActivity as a zero-based day index. It overrides the saved
        // page, but only the first time it is seen.
        if ((extras != null) && (!extrasClearedOut) && extras.containsKey("id")) {
            // ---- get value from bundle
            NumOfStartDay = extras.getInt("id");
            // ---- remember current day and page
            CurrentLessonPage = NumOfStartDay;
            CurrentLessonPageTime = rememberTimeOffset();
            // use the extra only once
            extrasClearedOut = true;
        } else {
            // Seconds since the epoch, cast to int like the stored expiry time.
            int CurrentTime = (int) (System.currentTimeMillis() / 1000L);
            // Example: a page saved at 10:00 gets expiry 11:30; starting at 11:00 reopens that
            // page, and starting at 12:00 opens today instead.
            if (CurrentLessonPageTime > CurrentTime) {
                NumOfStartDay = CurrentLessonPage;
            } else {
                NumOfStartDay = getNumCurrentDay();
            }
            CurrentLessonPage = NumOfStartDay;
            CurrentLessonPageTime = rememberTimeOffset();
        }

        // Pages are zero-based, so index 0 is day 1 of the year.
        mViewPager.setCurrentItem(NumOfStartDay);

        mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each swipe refreshes the 90-minute window and becomes the page that onPause
                // saves.
                NumOfStartDay = position;
                CurrentLessonPage = position;
                CurrentLessonPageTime = rememberTimeOffset();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    public void setDefaults(int value) {
        // Uses MainActivity.context, so it relies on onCreate having set that field.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.context).edit();
        editor.putInt("current_lesson_page", value);
        editor.putInt("current_lesson_page_time", rememberTimeOffset());
        editor.apply();
    }

    private void getDefaults() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When nothing is saved, the page defaults to today and the expiry to 0. That time is
        // already past, so startFragment opens today.
        int CurrentDay = getNumCurrentDay();
        // Remember current_lesson_page to Variables
        CurrentLessonPage = prefs.getInt("current_lesson_page", CurrentDay);
        CurrentLessonPageTime = prefs.getInt("current_lesson_page_time", 0);
    }

    // The remembered page stays valid for 90 minutes
    private int rememberTimeOffset() {
        int currentTime = (int) (System.currentTimeMillis() / 1000L);
        // Returns now plus 5400 seconds, e.g. 1,000,000 becomes 1,005,400.
        return (currentTime + 5400);
    }

    /**
     * Refreshes the cached preference fields; called on each start, after first-run defaults are
     * written, and after each series pick.
     */
    private void updateFromPreferances(SharedPreferences prefs) {
        PrefIsStarted = prefs.getInt("is_started", 0);
        PrefSeriesId = prefs.getInt("pref_series_id", Integer.parseInt(getString(R.string.default_series_id)));
        PrefSeriesTitle = prefs.getString("pref_series_title", getString(R.string.default_series_title));
        PrefFontSize = prefs.getInt("pref_font_size", Integer.parseInt(getString(R.string.default_font_size)));
        // the reminder part
        PrefReminderSet = prefs.getBoolean(getString(R.string.pref_reminder_set), false);
        PrefReminderState = prefs.getBoolean(getString(R.string.pref_reminder_state), false);
        PrefReminderHour = prefs.getInt(getString(R.string.pref_reminder_hour), Integer.parseInt(getString(R.string.pref_reminder_default_hour)));
        PrefReminderMin = prefs.getInt(getString(R.string.pref_reminder_min), Integer.parseInt(getString(R.string.pref_reminder_default_min)));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case WELCOME_MESSAGE: {
                SharedPreferences.Editor editor = prefs.edit();
                // is_started is saved as soon as the dialog is built, before the user presses
                // continue.
                editor.putInt("is_started", 1);
                editor.apply();
                dialog = new Dialog(context);
                dialog.setTitle(R.string.welcome_title);
                dialog.setContentView(R.layout.welcome);
                // Not cancelable, so the only way out is the continue button, which fills the
                // pager.
                dialog.setCancelable(false);
                TextView text = (TextView) dialog.findViewById(R.id.WelcomeText);
                text.setText(R.string.welcome_message);
                TextView textDescription = (TextView) dialog.findViewById(R.id.WelcomeDescription);
                textDescription.setText(R.string.welcome_description);
                Button bDialogContinue = (Button) dialog.findViewById(R.id.buttoncontinue);
                bDialogContinue.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        startFragment();
                        dialog.cancel();
                    }
                });
                dialog.show();
                break;
            }
            case WHAT_IS_NEW: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle(R.string.what_is_new_title);
                builder.setMessage(R.string.what_is_new_text);
                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("pref_what_new_" + appVersionCode, 1);
                        editor.apply();
                    }
                });
                builder.show();
                break;
            }
            case SELECT_SERIES: {
                ArrayAdapter<String> spinnerArrayAdapter;
                Resources res = getResources();
                String[] SeriesArray = res.getStringArray(R.array.SeriesNamesArray);
                spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.series_item, SeriesArray);
                final Spinner sp = new Spinner(this);
                sp.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                sp.setAdapter(spinnerArrayAdapter);
                sp.post(new Runnable() {
                    public void run() {
                        // Series ids are 1-based and spinner positions 0-based, so series 2
                        // selects position 1. Posting runs this on a later pass of the UI thread.
                        sp.setSelection(PrefSeriesId - 1);
                    }
                });
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_series)
                        .setMessage(R.string.series_choose)
                        .setPositiveButton(R.string.close_selection, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog rebuilds the pager with whatever series is
                                // now stored.
                                startFragment();
                            }
                        })
                        .setCancelable(false)
                        .setView(sp)
                        .create().show();
                // Each selection stores position + 1 as the series id, e.g. position 0 becomes
                // series 1, and stores the shown name as the series title.
                sp.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // --------- set prefs
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("pref_series_id", position + 1);
                        editor.putString("pref_series_title", (String) parent.getItemAtPosition(position));
                        editor.apply();
                        updateFromPreferances(prefs);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // do nothing
                    }

                });
                break;
            }
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * This method is called when a menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_today: {
                // Overwrites the current page with today and a fresh expiry, so the next
                // startFragment opens today.
                CurrentLessonPage = getNumCurrentDay();
                CurrentLessonPageTime = rememberTimeOffset();
                startFragment();
                break;
            }
            case R.id.action_goto: {
                openCalendarPopup();
                break;
            }
            case R.id.action_introduction: {
                Intent myIntent = new Intent(Intent.ACTION_MAIN);
                myIntent.setClass(MainActivity.this, IntroductionActivity.class);
                startActivity(myIntent);
                break;
            }
            case R.id.action_series: {
                showDialog(SELECT_SERIES);
                break;
            }
            case R.id.action_search: {
                Intent myIntent = new Intent(Intent.ACTION_MAIN);
                myIntent.setClass(MainActivity.this, SearchActivity.class);
                startActivity(myIntent);
                // This activity finishes. SearchActivity comes back by starting a new
                // MainActivity, with the chosen day as the id extra or, on back, with none.
                finish();
                break;
            }
            case R.id.action_settings: {
                startActivity(new Intent(getBaseContext(), UserSettings.class));
                break;
            }
            default:
            {

            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void openCalendarPopup() {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(
                MainActivity.this,
                mDateSetListener,
                year, month, day);

        dialog.show();
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int month, int day) {
            String DDMM;
            int num_day;
            // DatePicker months are zero-based, so one is added to build the day.month text that
            // getNumDay parses; 5 March becomes "5.3".
            month = month + 1;
            Log.d(TAG, "Year: " + year + ", Month: " + month + ", Day: " + day);
            DDMM = day + "." + month;
            num_day = getNumDay(DDMM);
            // getNumDay returns 0 on a parse failure; otherwise the 1-based day of the year
            // becomes a page index.
            if (num_day > 0) {
                num_day = num_day - 1;
                CurrentLessonPage = num_day;
                CurrentLessonPageTime = rememberTimeOffset();
                Log.i(TAG, "Calendar Go T0 Date: " + num_day);
                startFragment();
            } else {
                Log.v(TAG, "Returned wrong num day after go to day: " + num_day);
            }
        }
    };

    // Zero-based page index of today; in leap years days after Feb 28 are shifted back by one
    private int getNumCurrentDay() {
        Calendar calendar = Calendar.getInstance();
        // In a leap year 1 March is day 61 and maps to index 59, the same as 1 March in a common
        // year (day 60 minus 1).
        if (calendar.getActualMaximum(Calendar.DAY_OF_YEAR) == 366) {
            if (calendar.get(Calendar.DAY_OF_YEAR) < 60) {
                return calendar.get(Calendar.DAY_OF_YEAR) - 1;
            }
            return calendar.get(Calendar.DAY_OF_YEAR) - 2;
        }
        return calendar.get(Calendar.DAY_OF_YEAR) - 1;
    }

    private int getNumDay(String inpdate) {
        // ------- prepare
        Calendar calendar = new GregorianCalendar();
        // ---- parse date
        SimpleDateFormat sdf = new SimpleDateFormat("d.M", Locale.getDefault());
        Date date = null;
        try {
            // The pattern has no year, so the parsed date falls in 1970, a common year; "1.3"
            // therefore gives day 60 whatever the current year.
            date = sdf.parse(inpdate);
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Bound as Android in each WebView. Page scripts can call its annotated method, which shows
     * both arguments joined by a colon in a short toast.
     */
    public static class WebAppInterface {
        @JavascriptInterface
        public void showToast(String toast, String b) {
            Toast.makeText(MainActivity.context, toast + " : " + b, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A {@link Fragment} containing a simple view.
     */
    public static class DummySectionFragment extends Fragment {
        public static final String ARG_SECTION_NUMBER = "section_number";

        private boolean isNightMode = false;

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // ----- Get preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.context);
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            // ---- Get is night mode from preferences
            this.isNightMode = prefs.getBoolean(getString(R.string.pref_day_night), false);
            // ----- init web view
            WebView wView = (WebView) rootView.findViewById(R.id.section_web);
            wView.getSettings().setBuiltInZoomControls(true);
            wView.getSettings().setJavaScriptEnabled(true);
            wView.getSettings().setDefaultFontSize(PrefFontSize);
            wView.addJavascriptInterface(new WebAppInterface(), "Android");
            wView.setWebChromeClient(new WebChromeClient());
            wView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            wView.setScrollbarFadingEnabled(true);
            wView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
            // This client is the one in effect. It shows JavaScript alerts as native dialogs and
            // renders their message as HTML.
            wView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    new AlertDialog.Builder(MainActivity.context)
                            .setTitle(R.string.dialog_alert_bible)
                            .setMessage(Html.fromHtml(message))
                            .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                    // Returning true tells the WebView the alert is handled here; result.confirm()
                    // on the button lets the page script continue.
                    return true;
                }
            });
            wView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        view.evaluateJavascript("setUserVars('" + isNightMode + "');", null);
                    } else {
                        view.loadUrl("javascript:setUserVars('" + isNightMode + "');");
                    }
                }
            });
            wView.getSettings().setUseWideViewPort(false);
            wView.requestFocus(View.FOCUS_DOWN);
            // Section numbers are 1-based because getItem stores position + 1, so page index 0 of
            // series 1 loads 1/1.html.
            String goto_page = PrefSeriesId + "/" + getArguments().getInt(ARG_SECTION_NUMBER) + ".html";
            try {
                getResources().getAssets().open(goto_page).close();
                wView.loadUrl("file:///android_asset/" + goto_page);
            } catch (IOException e) {
                wView.loadUrl("file:///android_asset/empty.html");
            }
            return rootView;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        private SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public Fragment getItem(int position) {
            // Create a new fragment.
            Fragment fragment = new DummySectionFragment();
            Bundle args = new Bundle();
            // Stored as position + 1 to match the day file names.
            args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            GregorianCalendar calendar = new GregorianCalendar();
            int year = calendar.get(Calendar.YEAR);
            Resources res = getResources();
            String[] NumToDateArray = res.getStringArray(R.array.NumToDate);
            // NumToDate is indexed with position + 1, so its entry 0 is not read here; the current
            // year is appended to every title.
            return NumToDateArray[position + 1] + "." + year;
        }

        @Override
        public int getCount() {
            // Show 365 total pages.
            return 365;
        }
    }
}
