/*
 * Shows the preferences from R.xml.podcast_preferences and keeps each list preference's summary
 * equal to its chosen entry. The play-mode summary is set on resume, and while resumed the
 * fragment listens to the default shared preferences to refresh the summary of any list preference
 * whose key changes.
 */
package seven.uzbekquran.music.sh;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        addPreferencesFromResource(R.xml.podcast_preferences);

        this.playModePreference = (ListPreference) findPreference(PREF_DEFAULT_PLAY_MODE);
    }

    private static final String PREF_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

    @Override
    public void onResume() {
        super.onResume();
        // Needs the play-mode preference to hold a value matching one of its entries, since
        // getEntry() is dereferenced here.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Unregistering here pairs with registering in onResume, so changes are handled only while
        // the fragment is resumed.
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference gives null for keys not on this screen, and the instanceof test then
        // skips them.
        Preference updatedPreference = findPreference(key);
        if (updatedPreference instanceof ListPreference) {
            updatedPreference.setSummary(((ListPreference) updatedPreference).getEntry());
        }
    }
}
