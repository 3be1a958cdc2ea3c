/*
 * Tests the preferences screen and the default play mode it stores in the default shared
 * preferences. One test opens it from both screens' options menus and closes it with the toolbar's
 * up arrow. One picks a play mode through the list preference dialog. The last test stores the
 * download mode and checks that the episode screen's play button first downloads a track from a
 * local server, then plays it locally on the next press.
 */
package seven.uzbekquran.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/** The preferences screen, opened from both screens' options menus, and the play mode it sets. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    private static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // A 720 by 1280 exact layout, so the preference list has child rows that can be clicked.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
    }

    /**
     * Checks that the preferences item starts PodcastPreferences and returns that intent, so the
     * screen can be built from it.
     */
    private static Intent preferencesItem(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.preferences);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void thePreferencesItemOpensTheTitledScreenWhoseUpArrowFinishesIt() {
        ServiceRunner runner = new ServiceRunner();
        preferencesItem(Robolectric.buildActivity(Podcast9873.class).setup().get());
        Intent intent = preferencesItem(Robolectric.buildActivity(Podcast9873_Episode.class).setup().get());
        runner.settle();

        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.options_menu_preferences), toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        // The up arrow is the toolbar's ImageButton child, so each ImageButton found is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void choosingAPlayModeStoresItsNameAndTheSummaryFollows() {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) controller.get()
                .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored yet, the summary shows the stream mode.
        assertEquals("Stream", mode.getSummary().toString());

        layout(controller.get());
        // The first row opens the play mode dialog, which appears after the looper runs.
        fragment.getListView().getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceDialogFragmentCompat dialog = (PreferenceDialogFragmentCompat) fragment.getFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayMode.DOWNLOAD.name(), preferences.getString("DEFAULT_PLAY_MODE", null));
        assertEquals("Download first", mode.getSummary().toString());
    }

    @Test
    public void theStoredPlayModeMakesTheEpisodesPlayButtonDownloadFirst() throws Exception {
        // With no stored value the mode is STREAM, and the stored enum name is read back as the
        // enum.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(app));
        preferences.edit().putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 4096);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4096]);
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode.wav";
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            expander.folder = "Podcast9873/podcast_playlist_392832_271569_9873";
            ServiceRunner runner = new ServiceRunner();
            Podcast9873_PlaylistManager.setCurrentPlaylist(expander.expand(new String[] {uri}, new String[] {"Episode"},
                    new String[] {""}, new String[] {"FILE"}).getPlaylist());
            AudioService service = runner.service(AudioService.class);
            AudioCacheService cache = runner.service(AudioCacheService.class);
            Podcast9873_Episode screen = Robolectric.buildActivity(Podcast9873_Episode.class,
                    new Intent(app, Podcast9873_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
            runner.settle();

            screen.findViewById(R.id.play).performClick();
            // In download mode, the first press only fetches the file: the service stays inactive
            // and the status reads downloaded.
            runner.runUntil(() -> cache.isCached(uri));
            assertFalse(service.isActive());
            assertEquals(screen.getString(R.string.status_downloaded), ((TextView) screen.findViewById(R.id.status_text)).getText().toString());

            // A second press plays the cached copy, so playback is local.
            screen.findViewById(R.id.play).performClick();
            runner.settle();
            assertTrue(service.isPlaying());
            assertTrue(service.isLocal());
        } finally {
            // Stopped in finally, so the server is shut down even when an assertion fails.
            server.stop(0);
        }
    }
}
