/*
 * Hosts the podcast settings screen: an AppCompat activity that places PodcastPreferencesFragment
 * in its content area and sets up a toolbar whose up arrow closes it. A static helper reads the
 * default play mode that the fragment's list preference edits.
 */
package seven.uzbekquran.music.sh;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Uses the default shared preferences and the DEFAULT_PLAY_MODE key, falling back to STREAM; a
     * stored string that names no PlayMode makes valueOf throw.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode result = PlayMode.STREAM;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            result = PlayMode.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE", result.name()));
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // replace keeps a single fragment in the container even when the activity is recreated
        // with one already restored.
        fragmentManager.beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Without a toolbar view, whatever action bar the theme supplies, if any, is configured
        // below.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int itemId = item.getItemId();

        // Up finishes the activity rather than navigating to a parent activity.
        if (itemId == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdLoader.onActivityStop(this);
    }
}
