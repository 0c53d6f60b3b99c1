/*
 * Hosts the preferences screen. It inflates its layout, places a PodcastPreferencesFragment in the
 * content container and sets up the toolbar as an action bar with an up button. A static helper
 * lets other code read the chosen default play mode from the default shared preferences.
 */
package com.valmelio.indo;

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
     * Reads DEFAULT_PLAY_MODE, the key that the fragment's list preference edits, and falls back
     * to STREAM when it is unset. A stored value that is not a PlaybackMode constant name makes
     * valueOf throw.
     */
    public static PlaybackMode getDefaultPlayMode(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        PlaybackMode playMode = PlaybackMode.STREAM;

        if (preferences != null)
            playMode = PlaybackMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name()));

        return playMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);
        // replace swaps out any fragment already in the container instead of stacking a second one
        // on top of it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes this activity and returns to whichever screen opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // AdLoader is notified after the superclass has finished its own stop work.
        AdLoader.onActivityStopped(PodcastPreferences.this);
    }
}
