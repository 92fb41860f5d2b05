/*
 * Settings screen that builds its preferences from XML, shows each current value as a summary, and
 * turns the daily reminder alarm on, off or to a new time through ReminderUtil. onCreate fills
 * every summary once through initSummary and updatePrefSummary. While the screen is in the
 * foreground, onSharedPreferenceChanged refreshes summaries as values are written. Picking a
 * reminder time goes from onPreferenceTreeClick to a TimePickerDialog, whose listener stores the
 * hour and minute and reschedules the alarm if the reminder is on. The static context and the
 * prefs field are set in onCreate and must exist before any alarm call or listener runs.
 */
package com.renrorex.morning.devotionals;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.TimePicker;
import android.widget.Toast;

import com.renrorex.morning.devotionals.tools.ReminderUtil;
import com.renrorex.morning.devotionals.tools.SeekBarPreference;

public class UserSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set to this activity in onCreate; the alarm calls in this class pass it to ReminderUtil.
     */
    public static Context context;
    private static final String TAG = "MD";
    SharedPreferences prefs;
    /**
     * Key of the most recent preference change; updatePrefSummary stores the series id only when
     * it equals pref_series_title, and it stays null during the first summary pass in onCreate.
     */
    String pKey = null;
    //Alarm Reminder
    ReminderUtil alarm = new ReminderUtil();
    //TimePicker listener
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            //Store selected time in shared preferences
            SharedPreferences.Editor editor = prefs.edit();
            // These stored values are what StartReminder, AlarmReceiver's time check and the boot
            // receiver read later.
            editor.putInt(getString(R.string.pref_reminder_hour), hourOfDay);
            editor.putInt(getString(R.string.pref_reminder_min), minute);
            editor.apply();
            //Cancel old alarm if exists and set new alarm
            if (prefs.getBoolean(getString(R.string.pref_reminder_state), false)) {
                // Cancelling first also disables the boot receiver, then setAlarm schedules the
                // new time and enables it again; with the reminder off only the stored time
                // changes, to be used when StartReminder runs.
                alarm.cancelAlarm(context);
                alarm.setAlarm(context, hourOfDay, minute);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any alarm call, since the time listener and onSharedPreferenceChanged
        // pass this static field to ReminderUtil.
        context = this;
        setTitle(R.string.pref_settings_title);
        setContentView(R.layout.list);

        addPreferencesFromResource(R.xml.preferences);
        //Init shared preferences for later use
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // With readAgain false, XML defaults are written only for keys not set before, so the
        // user's choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Only top-level entries are walked here; initSummary recurses into categories.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            initSummary(getPreferenceScreen().getPreference(i));
        }

        PreferenceManager preferenceManager = getPreferenceManager();
        ListPreference seriesList = (ListPreference) preferenceManager.findPreference("pref_series_title");
        // Entries and values come from the same array, so the stored value is the shown series
        // name and the summary displays it; updatePrefSummary derives the numeric id from its
        // position.
        seriesList.setEntries(R.array.SeriesNamesArray);
        seriesList.setEntryValues(R.array.SeriesNamesArray);

        ///Get Package Information
        PackageInfo pkgInfo = null;
        try {
            pkgInfo = this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //Set App Version
        try{
            // If the package lookup failed, pkgInfo is null and the empty catch leaves the version
            // summary as declared in XML.
            String version = pkgInfo.versionName;
            Preference pref;
            pref = preferenceManager.findPreference("pref_app_version");
            pref.setSummary(version);
        }catch(Exception e){}

        //Get Daily Reminder time and set it to preferences sub title
        int h = prefs.getInt(getString(R.string.pref_reminder_hour), Integer.parseInt(getString(R.string.pref_reminder_default_hour)));
        int m = prefs.getInt(getString(R.string.pref_reminder_min), Integer.parseInt(getString(R.string.pref_reminder_default_min)));
        // Minutes are zero-padded, hours are not: hour 7 and minute 5 give "7:05", hour 14 and
        // minute 30 give "14:30".
        String time = h + ":" + (m < 10 ? "0" + m : m);
        findPreference(getString(R.string.pref_daily_reminder_time)).setSummary(time);

    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "Back button is pressed");
        // Values are already saved as each preference changes, so leaving only shows the toast and
        // finishes.
        Toast.makeText(this, getString(R.string.user_settings_saved), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Paired with the unregister in onPause, so summaries are refreshed on change only while
        // this screen is visible.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "Key: " + key);
        // Series changes skip the branches below but still reach updatePrefSummary, which stores
        // the series id.
        if (!key.equals("pref_series_title")) {

            if (key.equals("pref_day_night")) {
                Preference pref;
                pref = findPreference(key);
                //Get key value (boolean)
                boolean value = sharedPreferences.getBoolean(key, false);
                if (value) {
                    pref.setSummary(getString(R.string.night_mode_enabled));
                } else {
                    pref.setSummary(getString(R.string.night_mode_disabled));
                }
            } else if (key.equals("pref_reminder_state")) {
                Preference pref;
                pref = findPreference(key);
                //Get key value (boolean)
                boolean value = sharedPreferences.getBoolean(key, false);
                if (value) {
                    // Schedules from the stored hour and minute and enables the time entry;
                    // turning off cancels the alarm, which also disables the boot receiver, and
                    // greys out the time entry.
                    StartReminder();
                    pref.setSummary(getString(R.string.daily_reminder_on));
                    getPreferenceScreen().findPreference("pref_daily_reminder_time").setEnabled(true);
                } else {
                    alarm.cancelAlarm(context);
                    pref.setSummary(getString(R.string.daily_reminder_off));
                    getPreferenceScreen().findPreference("pref_daily_reminder_time").setEnabled(false);
                }
                // Writes the state under the resource key that the time listener checks.
                SetReminderState(value);
            } else if (key.equals("pref_reminder_hour") || key.equals("pref_reminder_min")) {
                Preference pref = findPreference("pref_daily_reminder_time");
                //Get values
                int h = sharedPreferences.getInt(getString(R.string.pref_reminder_hour), Integer.parseInt(getString(R.string.pref_reminder_default_hour)));
                int m = sharedPreferences.getInt(getString(R.string.pref_reminder_min), Integer.parseInt(getString(R.string.pref_reminder_default_min)));
                String time = h + ":" + (m < 10 ? "0" + m : m);
                pref.setSummary(time);
            }
        }

        // Recorded before updatePrefSummary so it can tell a series change apart from the first
        // summary pass.
        if (key.length() > 0)
            pKey = key;
        //Update summary of the changed preference
        updatePrefSummary(findPreference(key));
    }

    //Start Daily Reminder
    private void StartReminder() {
        // Falls back to the resource defaults, so an unset time schedules the default hour and
        // minute.
        int h = prefs.getInt(getString(R.string.pref_reminder_hour), Integer.parseInt(getString(R.string.pref_reminder_default_hour)));
        int m = prefs.getInt(getString(R.string.pref_reminder_min), Integer.parseInt(getString(R.string.pref_reminder_default_min)));
        alarm.setAlarm(context, h, m);
    }


    //Set daily reminder enabled/disabled
    private void SetReminderState(boolean state) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getString(R.string.pref_reminder_state), state);
        editor.apply();
    }

    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        String version;
        //Get App version
        try {
            // Looked up on each click for the feedback subject; any failure gives "N/A" instead of
            // stopping the click.
            version = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            version = "N/A";
        }

        // Each matched key launches an activity; the message subject carries the version found
        // above.
        if (preference.getKey().equals("pref_feedback")) {
            Intent emailIntent = new Intent(
                    Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "office@devotionals.example", null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Съобщение от приложението: MD v." + version);
            startActivity(Intent.createChooser(emailIntent, "Изпрати имейл:"));
        } else if (preference.getKey().equals("pref_website")) {
            // This and the next two keys open web pages in whichever app handles ACTION_VIEW.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://devotionals.example"));
            startActivity(intent);
        } else if (preference.getKey().equals("pref_google_play")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
            startActivity(i);
        } else if (preference.getKey().equals("pref_donate")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=office%40devotionals%2eexample&lc=BG&item_name=Example%20Team&item_number=Support%20Web%20and%20Mobile%20development&currency_code=EUR&bn=PP%2dDonationsBF%3abtn_donate_SM%2egif%3aNonHosted"));
            startActivity(i);
        } else if (preference.getKey().equals("pref_daily_reminder_time")) {
            // Get the user's current time
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UserSettings.this);
            //Get values
            int h = prefs.getInt(getString(R.string.pref_reminder_hour), Integer.parseInt(getString(R.string.pref_reminder_default_hour)));
            int m = prefs.getInt(getString(R.string.pref_reminder_min), Integer.parseInt(getString(R.string.pref_reminder_default_min)));
            //Create new dialog
            TimePickerDialog dialog = new TimePickerDialog(UserSettings.this, mTimeSetListener, h, m, true);
            dialog.show();
        }

        // Reached for every key, so the default handling still runs after the launches above.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void initSummary(Preference p) {
        // Categories only group entries, so they are walked recursively; any other preference gets
        // its summary set.
        if (p instanceof PreferenceCategory) {
            PreferenceCategory pCat = (PreferenceCategory) p;
            for (int i = 0; i < pCat.getPreferenceCount(); i++) {
                initSummary(pCat.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }
    }

    private void updatePrefSummary(Preference p) {
        if (p instanceof SeekBarPreference) {
            // The font size is read from prefs, not from the preference: a stored 18 shows the
            // font summary text followed by " 18px".
            int fs = prefs.getInt("pref_font_size", Integer.parseInt(getString(R.string.default_font_size)));
            p.setSummary(getString(R.string.font_summary) + " " + fs + "px");
        }
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            //Store series id
            if (pKey != null && pKey.equals("pref_series_title")) {
                // findIndexOfValue is zero-based and gives -1 for an unknown value, so the stored
                // id is one-based: the third series stores 3, an unmatched value stores 0.
                int index = listPref.findIndexOfValue(listPref.getValue());
                index += 1;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("pref_series_id", index);
                editor.apply();
            }
            p.setSummary(listPref.getValue());
        }
        if (p != null) {
            String key = p.getKey();
            if (key != null && key.equals("pref_daily_reminder_time")) {
                // Keeps the time entry disabled while the reminder is off; only the reminder-state
                // branch of onSharedPreferenceChanged enables it again.
                if (!prefs.getBoolean("pref_reminder_state", false)) {
                    p.setEnabled(false);
                }
            }
        }
    }
}
