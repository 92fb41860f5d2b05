/*
 * Lists the day titles of the chosen series, filters them as the user types, and opens
 * MainActivity on the day of the tapped title. The series id from preferences picks one of three
 * title arrays; each title is expected to start with a day.month date before a dash.
 * findDayByTitle turns that date into a day of the year. The click handler passes it minus one as
 * the id extra, which MainActivity uses once as its start page. Both a successful pick and the
 * back button start MainActivity and finish this activity.
 */
package com.renrorex.morning.devotionals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SearchActivity extends AppCompatActivity {

    private static final String TAG = "MD";
    /**
     * Set in onCreate; the click handler starts MainActivity through it.
     */
    public static Context context;

    private ListView lv;
    EditText inputSearch;

    String[] names;
    ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        setTitle(R.string.app_short_name);
        context = this;
        try {
            getSupportActionBar().setHomeButtonEnabled(true);
        } catch (Exception e) {
            Log.e(TAG, "Select act: Cannot set title name!", e);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int PrefSeriesId = prefs.getInt("pref_series_id", Integer.parseInt(getString(R.string.default_series_id)));
        String PrefSeriesTitle = prefs.getString("pref_series_title", getString(R.string.default_series_title));
        // ----- Set subtitle for app
        try {
            getSupportActionBar().setSubtitle(PrefSeriesTitle);
        } catch (Exception e) {
            Log.e(TAG, "Audio act: Cannot set sub title name!");
        }
        // Only series ids 1 to 3 have a title array here; any other id leaves names null.
        if (PrefSeriesId == 1) {
            names = getResources().getStringArray(R.array.NamesArray_1);
        } else if (PrefSeriesId == 2) {
            names = getResources().getStringArray(R.array.NamesArray_2);
        } else if (PrefSeriesId == 3) {
            names = getResources().getStringArray(R.array.NamesArray_3);
        }
        lv = (ListView) findViewById(R.id.list_view);
        inputSearch = (EditText) findViewById(R.id.inputSearch);
        // Each row's item_names text view shows one title, and the click handler reads that view
        // back.
        adapter = new ArrayAdapter<>(this, R.layout.items, R.id.item_names, names);

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                int NumDayOfYear = 0;
                // ---------- Get title and find it -----------
                TextView title_text = (TextView) view.findViewById(R.id.item_names);
                String item_title = title_text.getText().toString();
                // ----- find day by title ------
                Log.d(TAG, "Title is: " + item_title);
                NumDayOfYear = findDayByTitle(item_title);
                // A result of 0 means the title could not be split or parsed. Otherwise the
                // 1-based day becomes a zero-based page: "1.2" gives day 32 and page 31.
                if (NumDayOfYear > 0) {
                    NumDayOfYear = NumDayOfYear - 1;
                    Log.d(TAG, "Find NumDayOfYear is: " + NumDayOfYear);
                    // ------- Go to main activity------
                    Intent viewTopicAct = new Intent(SearchActivity.context, MainActivity.class);
                    viewTopicAct.putExtra("id", NumDayOfYear);
                    SearchActivity.context.startActivity(viewTopicAct);
                    Log.v(TAG, "Go to main activity and close search.");
                    finish();
                } else {
                    Log.v(TAG, "Returned wrong num day after search: " + NumDayOfYear);
                }
            }
        });

        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // When user changed the Text
                SearchActivity.this.adapter.getFilter().filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                adapter.notifyDataSetChanged();
            }
        });

    }

    protected int findDayByTitle(String title) {
        String inpdate;
        try {
            // For a title like "5.3 - Name", the trimmed text before the first dash is "5.3"; a
            // title without a dash is parsed whole.
            String[] dates_title_record = title.split("-");
            // ------- 0 - day.month, 1 - day name-------
            dates_title_record[0] = dates_title_record[0].trim();  // remove spaces from end and start
            inpdate = dates_title_record[0];
        } catch (Exception e) {
            Log.e(TAG, "Error split date in search by title method.", e);
            return 0;
        }

        // ------- prepare
        Calendar calendar = new GregorianCalendar();
        // ---- parse date
        SimpleDateFormat sdf = new SimpleDateFormat("d.M", Locale.getDefault());
        Date date = null;
        try {
            // With no year in the pattern the date lands in 1970, so "5.3" gives day 64 (31 + 28 +
            // 5).
            date = sdf.parse(inpdate);
        } catch (ParseException e) {
            Log.e(TAG, "Error parse date format from search by title method.", e);
            e.printStackTrace();
            return 0;
        }
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "Introduction: Back button is pressed.");
        // Goes to a new MainActivity without an id extra, so it opens the saved or current day.
        Intent myIntent = new Intent(Intent.ACTION_MAIN);
        myIntent.setClass(SearchActivity.this, MainActivity.class);
        startActivity(myIntent);
        finish();
    }
}
