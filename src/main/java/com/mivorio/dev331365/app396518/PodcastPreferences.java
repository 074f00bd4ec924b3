/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar with an up button and
 * reports its start and stop to analytics. It also offers a static reader for the stored default
 * play mode.
 */
package com.mivorio.dev331365.app396518;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when nothing is stored. The key must match the one the fragment looks
     * up. A stored value that is not a PlayMode name makes valueOf throw IllegalArgumentException.
     */
    public static PlayMode getDefaultPlayMode (Context context) {
        PlayMode playMode = PlayMode.STREAM;
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            String s = sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            playMode = PlayMode.valueOf(s);
        }
        return playMode;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsManager.initialize(this);

        setContentView(R.layout.podcast_preferences_layout);

        // This runs on every onCreate, including recreation, so a fresh fragment replaces any
        // restored one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // The home (up) button finishes the activity; the item is still passed on to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume () {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsManager.activityStarted(this, "Podcast Settings");
    }

    @Override
    public void onStop (){
        super.onStop();
        // Stop is reported to the ad loader as well as to analytics.
        AdLoader2.activityStopped(this);
        AnalyticsManager.activityStopped(this);
    }
}
