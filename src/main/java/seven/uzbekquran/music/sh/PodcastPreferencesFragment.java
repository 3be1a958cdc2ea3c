package seven.uzbekquran.music.sh;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps list preference summaries in step with their values, but only while the fragment is
 * resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {

        // Must run after super.onCreate has set up the preference manager.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen screen = this.a_4.a(d_3, b());

        PreferenceManager preferenceManager = this.a_4;

        boolean changed;
        // The screen is swapped only when it differs. The old screen's l() runs before it is
        // replaced.
        if (screen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = screen;
            changed = true;
        } else {
            changed = false;
        }

        if (changed && screen != null) {
            b = true;
            // At most one message 1 is pending at a time, however often the screen changes.
            if (c
                    && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // onResume uses this without a null check, so the screen must contain a ListPreference
        // with this key.
        this.playModePreference = (ListPreference) b().c(PREF_DEFAULT_PLAY_MODE);
    }

    private static final String PREF_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

    @Override
    public void onResume() {
        super.onResume();
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            // Registered only while resumed. onPause removes it.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference updatedPreference = a(key);
        // Keys not on this screen give null, and the instanceof test skips them.
        if (updatedPreference instanceof ListPreference) {
            updatedPreference.a(((ListPreference) updatedPreference).f());
        }
    }
}
