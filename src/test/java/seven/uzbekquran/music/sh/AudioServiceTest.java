/*
 * Opens the list screen with its four-row playlist before each test. Robolectric's MediaPlayer
 * reports every source as 10000 ms long, and each player shadow is collected as it is created.
 * Tests act through long-press menus, buttons and the options menu. play advances the main
 * looper's clock to stand in for listening time. Each test then checks the AudioService's state,
 * the progress the cache service keeps for a uri, and the row labels.
 */
package seven.uzbekquran.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Playback driven from the list screen, with the real services and Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * play(LENGTH) advances exactly one track's duration, so the current track reaches its end.
     */
    private static final int LENGTH = 10000;

    /**
     * Players are kept in creation order, so the list's size is how many players the service
     * created.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceRunner runner;
    private ActivityController<Podcast9873> controller;
    private Podcast9873 activity;
    private RecyclerView list;
    private AudioService service;
    private AudioCacheService cache;

    @Before
    public void openList() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        runner = new ServiceRunner();
        controller = Robolectric.buildActivity(Podcast9873.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recycler);
        // Waits until all four rows are loaded, so the services are fetched only after the screen
        // has bound them.
        runner.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        runner.settle();
        service = runner.service(AudioService.class);
        cache = runner.service(AudioCacheService.class);
    }

    @After
    public void closeList() {
        controller.pause().stop().destroy();
    }

    private Playlist playlist() {
        return ((PodcastAdapter) list.getAdapter()).playlist;
    }

    private View row(int position) {
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String status(int position) {
        return ((TextView) row(position).findViewById(R.id.status_text)).getText().toString();
    }

    /** Long-presses the row and picks the entry of its context menu titled titleId. */
    private void longPress(int position, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        MenuItem entry = null;
        // Unlike the cache test's lookup, this loop keeps the last entry with a matching title.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId))) {
                entry = menu.getItem(i);
            }
        }
        assertNotNull(activity.getString(titleId) + " offered", entry);
        activity.onContextItemSelected(entry);
        runner.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        runner.settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        runner.settle();
    }

    private void play(long millis) {
        // idleFor moves the main looper's clock forward, and the shadow player's position and
        // completion follow that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runner.settle();
    }

    @Test
    public void streamResumesFromTheSavedPosition() {
        // Saved progress of 4000 ms must be where streaming resumes, within a 100 ms tolerance.
        cache.setItemProgress(playlist().getUri(1), 4000);
        longPress(1, R.string.audio_context_menu_stream);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(1, service.trackIndex);
        assertEquals(4000, service.getPosition(), 100);
        assertEquals(activity.getString(R.string.status_streaming), status(1));
    }

    @Test
    public void bundledAndDownloadedItemsPlayFromThisDevice() {
        longPress(0, R.string.audio_context_menu_play);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(activity.getString(R.string.status_playing), status(0));

        String uri = playlist().getUri(2);
        // Writes a path straight into the live map under its default file name, so row 2 counts as
        // downloaded without a download.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        map.setPath(uri, "/sdcard/episode2.wav");
        map.setCached(uri, true);
        longPress(2, R.string.audio_context_menu_play);
        // The newest player must have been given the injected local path as its source.
        assertEquals(DataSource.toDataSource("/sdcard/episode2.wav"), players.get(players.size() - 1).getDataSource());
        assertTrue(service.isPlaying());
        assertTrue(service.isLocal());
    }

    @Test
    public void contextMenuPausesRewindsAndStopsThePlayingRow() {
        String uri = playlist().getUri(1);
        longPress(1, R.string.audio_context_menu_stream);
        play(2000);
        longPress(1, R.string.audio_context_menu_pause);
        assertTrue(service.isPaused());
        assertEquals(2000, service.getPosition(), 100);
        assertEquals(service.getPosition(), cache.getItemProgress(uri));
        assertEquals(activity.getString(R.string.status_paused), status(1));

        longPress(1, R.string.audio_context_menu_rewind);
        assertEquals(0, service.getPosition());
        assertEquals(0, cache.getItemProgress(uri));

        longPress(1, R.string.audio_context_menu_stop);
        assertTrue(service.isStopped());
        assertEquals(activity.getString(R.string.status_stopped), status(1));
    }

    @Test
    public void controlButtonsDriveTheServiceWhileItPlaysThisList() {
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(0, service.trackIndex);
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Pause then play reuses the first player, so still only one was created.
        assertEquals(1, players.size());
        click(R.id.next);
        assertEquals(1, service.trackIndex);
        // Moving on resets the row that was playing to the stopped label.
        assertEquals(activity.getString(R.string.status_stopped), status(0));
        longPress(0, R.string.audio_context_menu_play);
        assertEquals(0, service.trackIndex);
        assertEquals(activity.getString(R.string.status_stopped), status(1));
        click(R.id.next);
        click(R.id.prev);
        assertEquals(0, service.trackIndex);
        click(R.id.stop);
        assertTrue(service.isStopped());

        Playlist other = new Playlist.PlaylistExpander("other", "Other")
                .expand(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"FILE"}).getPlaylist();
        service.setPlaylist(other);
        click(R.id.next);
        assertEquals(1, playlist().getCurrentIndex());
        assertEquals(0, service.trackIndex);
    }

    @Test
    public void repeatMenuSetsTheServiceAndThePreference() {
        // Modes and menu ids are paired by index; each click must set both the service's repeat
        // mode and the REPEAT_MODE preference.
        String[] modes = {"ALL_TRACKS", "ONE_TRACK", "OFF"};
        int[] items = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        for (int i = 0; i < items.length; i++) {
            menu(items[i]);
            assertEquals(modes[i], service.getPlaylist().repeatMode.name());
            assertEquals(modes[i], activity.getSharedPreferences("seven.uzbekquran.music.sh.SoundBoardActivity", Context.MODE_PRIVATE)
                    .getString("REPEAT_MODE", null));
        }
    }

    @Test
    public void optionsMenuSharesGoesToAndStopsTheCurrentTrack() {
        menu(R.id.goto_current_track);
        // Nothing has played yet, so going to the current track only shows a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        longPress(1, R.string.audio_context_menu_stream);
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The share text is the listening-to string for the title followed by the track's uri.
        assertEquals(activity.getString(R.string.listening_to, "Episode 1") + " " + playlist().getUri(1),
                share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast9873_Episode.class.getName(), episode.getComponent().getClassName());
        // The episode screen is opened for the current track, index 1, through the TRACK_INDEX
        // extra.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void endedTrackMovesOnAndTheEpisodeScreenFollows() {
        longPress(1, R.string.audio_context_menu_stream);
        menu(R.id.goto_current_track);
        ActivityController<Podcast9873_Episode> episode = Robolectric.buildActivity(Podcast9873_Episode.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        runner.settle();
        // Track 1 runs to its end; the service moves on to track 2, and the open episode screen
        // switches to that title.
        play(LENGTH);
        assertTrue(service.isPlaying());
        assertEquals(2, service.trackIndex);
        assertEquals("Episode 2", ((TextView) episode.get().findViewById(R.id.title_text)).getText().toString());
        episode.pause().stop().destroy();
    }

    @Test
    public void oneTrackRepeatsAndTheLastTrackEndsStoppedWithRepeatOff() {
        menu(R.id.repeat_mode_single);
        longPress(3, R.string.audio_context_menu_stream);
        // Under single-track repeat, the last row plays again at its end, which takes a second
        // player.
        play(LENGTH);
        assertTrue(service.isPlaying());
        assertEquals(3, service.trackIndex);
        assertEquals(2, players.size());

        menu(R.id.repeat_mode_off);
        play(LENGTH);
        // With repeat off, the last track ends stopped and its saved progress is cleared to 0.
        assertTrue(service.isStopped());
        assertEquals(3, service.trackIndex);
        assertEquals(0, cache.getItemProgress(playlist().getUri(3)));
    }

    @Test
    public void playForAPlaylistTheServiceLacksLoadsItFirst() throws Exception {
        Playlist shown = playlist();
        // Clearing the service's playlist means the play intent must make the service load the
        // playlist by id, as a copy of its own.
        service.setPlaylist(null);
        Podcast9873.buildPlayIntent(activity, shown, 2, "Episode 2", 99).send();
        runner.runUntil(() -> service.isPlaying());
        assertEquals(2, service.trackIndex);
        assertEquals(shown.id, service.getPlaylist().id);
        assertNotSame(shown, service.getPlaylist());
    }

    @Test
    public void aSourceThatFailsEndsStoppedWithItsMessageAsStatus() {
        // Setting the data source for episode 1 throws, so the stream fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist().getUri(1)), new IOException("refused"));
        longPress(1, R.string.audio_context_menu_stream);
        assertTrue(service.isStopped());
        // The failure shows up in the track title view as the unable-to-play message with the
        // episode's title.
        assertEquals(activity.getString(R.string.audio_unable_to_play, "Episode 1"),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
