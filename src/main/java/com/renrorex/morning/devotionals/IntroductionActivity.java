/*
 * Shows the introduction page of the chosen series in a WebView, reading the series id, title,
 * font size and night-mode flag from the default shared preferences. The page path is the series
 * id followed by "/0.html" under the app assets. If that asset cannot be opened, a generic empty
 * page is shown instead. After each page load, the night-mode flag is handed to the page's
 * setUserVars script function. The back button just finishes the activity.
 */
package com.renrorex.morning.devotionals;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

public class IntroductionActivity extends ActionBarActivity {

    private static final String TAG = "MD";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.introduction);
        setTitle(R.string.app_short_name);
        // getSupportActionBar() can return null, so these calls are wrapped and any exception is
        // only logged.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } catch (Exception e) {
            Log.e(TAG, "About act: Cannot set title name!", e);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Defaults come from string resources parsed as ints, so those resources must hold plain
        // decimal numbers or parseInt throws before the view is set up.
        int PrefSeriesId = prefs.getInt("pref_series_id", Integer.parseInt(getString(R.string.default_series_id)));
        int PrefFontSize = prefs.getInt("pref_font_size", Integer.parseInt(getString(R.string.default_font_size)));
        String PrefSeriesTitle = prefs.getString("pref_series_title", getString(R.string.default_series_title));
        boolean isNightMode = prefs.getBoolean(getString(R.string.pref_day_night), false);
        // ----- Set subtitle for app
        try {
            getSupportActionBar().setSubtitle(PrefSeriesTitle);
        } catch (Exception e) {
            Log.e(TAG, "Audio act: Cannot set sub title name!");
        }
        // ----- Setup WEB
        WebView wView = (WebView) findViewById(R.id.web_introduction);
        wView.getSettings().setBuiltInZoomControls(true);
        wView.getSettings().setJavaScriptEnabled(true);
        wView.getSettings().setDefaultFontSize(PrefFontSize);
        // Exposes MainActivity's toast bridge to page scripts under the name Android.
        wView.addJavascriptInterface(new MainActivity.WebAppInterface(), "Android");
        wView.setWebChromeClient(new WebChromeClient());
        wView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        wView.setScrollbarFadingEnabled(true);
        wView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
        wView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // evaluateJavascript is used only above KitKat; older versions run the same call
                // through a javascript: URL. The flag reaches the script as the string 'true' or
                // 'false'.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript("setUserVars('" + isNightMode + "');", null);
                } else {
                    view.loadUrl("javascript:setUserVars('" + isNightMode + "');");
                }
            }
        });
        wView.getSettings().setUseWideViewPort(false);
        wView.requestFocus(View.FOCUS_DOWN);
        String goto_page = PrefSeriesId + "/0.html";
        try {
            // Opening and closing the asset only checks that it exists: a missing file throws
            // IOException and selects the fallback page. For series 2 the path is 2/0.html.
            getResources().getAssets().open(goto_page).close();
            wView.loadUrl("file:///android_asset/" + goto_page);
        } catch (IOException e) {
            wView.loadUrl("file:///android_asset/empty.html");
        }
        Log.v(TAG, "At Introduction Activity");
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "Introduction: Back button is pressed.");
        finish();
    }
}
