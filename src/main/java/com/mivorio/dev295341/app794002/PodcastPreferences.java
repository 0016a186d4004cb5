/*
 * Hosts the podcast preferences screen and offers a static lookup of the chosen default play mode.
 * onCreate puts a PodcastPreferencesFragment into the content container and installs the toolbar
 * as an action bar whose up button closes the screen.
 */
package com.mivorio.dev295341.app794002;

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
     * Reads the DEFAULT_PLAY_MODE key that the fragment's list preference writes. The stored
     * string must be a PlayMode constant name for valueOf, and STREAM is used when nothing is
     * stored.
     */
    public static PlayMode getPlayMode(Context context) {
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String pm = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            playMode = PlayMode.valueOf(pm);
        }
        return playMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onActivityCreate(this);
        setContentView(R.layout.podcast_preferences_layout);
        // replace rather than add, so a recreated activity swaps in a fresh fragment instead of
        // stacking a second one.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow finishes this activity rather than navigating to a parent.
        if (id == android.R.id.home) {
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
        // The analytics start here is paired with the stop in onStop.
        Analytics.onActivityStart(this, "Podcast Settings");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdLoader.onActivityStop(this);
        Analytics.onActivityStop(this);
    }

}
