/*
 * Tests the podcast list screen and the playlist manager service that loads, expands, saves and
 * reports on the playlist file. A local broadcast receiver records each manager broadcast,
 * together with its status, into heard. Tests open the list screen, wait for a given broadcast,
 * and compare the recorded sequence and the rows on screen. Some tests send manager intents
 * directly to reach its error and cancel paths. One shadow empties the track-file array so the
 * list is built from the bundled folder instead. One test checks next and previous on a Playlist
 * directly.
 */
package seven.uzbekquran.music.sh;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Every manager action and broadcast name starts with this prefix, followed by "action." or
     * "broadcast.".
     */
    private static final String PREFIX = Podcast9873_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "seven.uzbekquran.music.sh.PlaylistManager.extra.";
    /**
     * Name of the saved playlist file in the app's private files, where the tests check, age and
     * replace it.
     */
    private static final String FILE = "Podcast9873_playlist.json";
    private static final List<String> TITLES = asList("Welcome", "Episode 1", "Episode 2", "Episode 3");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the prefix and "broadcast." so only the bare name, for example
            // "PLAYLIST_SAVED", is recorded.
            String name = intent.getAction().substring(PREFIX.length() + "broadcast.".length());
            // PLAYLIST_LOADED carries no status: the manager's own is read while nothing else runs
            String status = name.equals("PLAYLIST_LOADED") ? Podcast9873_PlaylistManager.readStatus(app).name()
                    : intent.getStringExtra(EXTRA + "STATUS");
            // Entries read "NAME STATUS", or just "NAME" when there is no status.
            heard.add(status != null ? name + " " + status : name);
        }
    };
    private ServiceRunner runner;
    private ActivityController<Podcast9873> controller;

    @Before
    public void setUp() {
        runner = new ServiceRunner();
        IntentFilter filter = new IntentFilter();
        // The filter adds the default category, and the manager's broadcasts are received with it
        // present.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        close();
    }

    private void open() {
        controller = Robolectric.buildActivity(Podcast9873.class).setup();
    }

    private void close() {
        if (controller != null) {
            // Runs the full pause, stop and destroy sequence and settles, so the next open starts
            // from a closed screen; the guard makes a second call harmless.
            controller.pause().stop().destroy();
            runner.settle();
            controller = null;
        }
    }

    private void openUntil(String broadcast) {
        // Cleared first, so heard holds only the broadcasts from this open.
        heard.clear();
        open();
        // Waits for the given broadcast, then settles so any work that followed it is done too.
        runner.runUntil(() -> heard.contains(broadcast));
        runner.settle();
    }

    private RecyclerView list() {
        View screen = controller.get().getWindow().getDecorView();
        DisplayMetrics display = app.getResources().getDisplayMetrics();
        // Lays the window out at display size, so the RecyclerView creates child views that can be
        // read.
        screen.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, display.widthPixels, display.heightPixels);
        return controller.get().findViewById(R.id.recycler);
    }

    private List<String> shownTitles() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        // Only rows that are laid out count, so this reflects what fits on the screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    /**
     * The filename extra is always set, and other extras are added per test.
     */
    private Intent managerIntent(String action) {
        return new Intent(PREFIX + "action." + action, null, app, Podcast9873_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    @Test
    public void firstStartExpandsTheTrackArraysAndSavesThem() {
        openUntil("PLAYLIST_SAVED");

        // On a first start there is no file, so loading reports NOT_FOUND, and the arrays are then
        // expanded and saved.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(TITLES, shownTitles());
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void laterStartShowsTheSavedListWithoutExpanding() {
        openUntil("PLAYLIST_SAVED");
        close();

        openUntil("PLAYLIST_SAVED");

        // A saved file that is not old loads as FRESH, with no expansion, and is saved again.
        assertEquals(asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED"), heard);
        assertEquals(TITLES, shownTitles());
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void refreshExpandsAgainWithTheSpinnerAndKeepsTheScrollRow() {
        openUntil("PLAYLIST_SAVED");
        Podcast9873 activity = controller.get();
        RecyclerView list = list();
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        list.scrollToPosition(2);
        // Laid out again so the scroll takes effect before refresh.
        list();
        heard.clear();

        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item's action view stays expanded while the refresh runs, and collapses once
        // the save arrives.
        assertTrue(refresh.isActionViewExpanded());
        runner.runUntil(() -> heard.contains("PLAYLIST_SAVED"));

        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertFalse(refresh.isActionViewExpanded());
        // The first visible row, 2, is stored in the activity's preferences and restored after the
        // reload.
        assertEquals(2, activity.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
        list();
        assertEquals(2, rows.findFirstCompletelyVisibleItemPosition());

        // with no list listening, the service holding the list gets the expanded one from the manager alone
        close();
        AudioService service = runner.service(AudioService.class);
        Playlist shown = service.getPlaylist();
        // A new Playlist with the same id and name replaces the manager's current one, so the
        // expand result is visibly a different object.
        Podcast9873_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(shown.id, shown.name).build());
        app.startService(managerIntent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast9873_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast9873_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast9873_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast9873_track_types));
        // The check is on identity: it waits until the service holds an object other than the
        // original playlist.
        runner.runUntil(() -> service.getPlaylist() != shown);
        assertEquals(TITLES.size(), service.getPlaylist().size());
    }

    @Test
    public void tapOnAnEpisodeOpensItsScreen() {
        openUntil("PLAYLIST_SAVED");

        list().findViewHolderForAdapterPosition(2).itemView.performClick();

        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Podcast9873_Episode.class.getName(), started.getComponent().getClassName());
        // The tap passes the row's adapter position as TRACK_INDEX, and the manager's current
        // playlist holds that track.
        assertEquals(2, started.getIntExtra("TRACK_INDEX", -1));
        assertEquals("Episode 2", Podcast9873_PlaylistManager.getCurrentPlaylist().getItem(2).title);
    }

    @Test
    public void longPressBuildsTheRowMenu() {
        openUntil("PLAYLIST_SAVED");

        assertTrue(list().findViewHolderForAdapterPosition(1).itemView.performLongClick());
        runner.settle();

        assertEquals("Episode 1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void managerErrorPathsAnswerWithTheirStatus() throws Exception {
        openUntil("PLAYLIST_SAVED");
        heard.clear();

        // Three failing requests: a load with an empty file name, a save with no current playlist,
        // and an expand with no array ids.
        app.startService(Podcast9873_PlaylistManager.createLoadIntent(app, ""));
        Podcast9873_PlaylistManager.setCurrentPlaylist(null);
        app.startService(managerIntent("SAVE"));
        app.startService(managerIntent("EXPAND"));
        runner.runUntil(() -> heard.size() == 3);
        assertEquals(asList("ERROR ERROR_LOADING", "ERROR ERROR_SAVING", "ERROR ERROR_EXPANDING"), heard);

        // a load under way: the file is a pipe, so the manager waits for it until we write
        File file = app.getFileStreamPath(FILE);
        assertTrue(file.delete());
        // Replaces the file with a named pipe. A read from it waits until a writer sends data,
        // which keeps the load in LOADING.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        heard.clear();
        app.startService(Podcast9873_PlaylistManager.createLoadIntent(app, FILE));
        runner.runUntil(() -> Podcast9873_PlaylistManager.readStatus(app) == LoadStatus.LOADING);
        app.startService(managerIntent("CANCEL"));
        runner.settle();
        // Opening the pipe for writing unblocks the load, which then reports that it was
        // cancelled.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        runner.runUntil(() -> !heard.isEmpty());
        assertEquals(asList("ERROR CANCELLED_LOADING"), heard);
    }

    @Test
    @Config(shadows = WithoutTrackArrays.class)
    public void notExpandableListIsBuiltFromTheBundledFolder() {
        open();

        // With no track files, the single row comes from the bundled folder, and no manager
        // broadcast is sent.
        assertEquals(asList("welcome"), shownTitles());
        runner.settle();
        assertEquals(asList(), heard);
    }

    @Test
    @Config(shadows = WithoutTrackArrays.class)
    public void autoPlayStartsTheTrackButNotOverAnotherListWhenTheScreenIsRecreated() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        AudioService service = runner.service(AudioService.class);
        // AutoPlayTrack 0 makes the list screen start playing its first track.
        controller = Robolectric.buildActivity(Podcast9873.class, new Intent(app, Podcast9873.class).putExtra("AutoPlayTrack", 0)).setup();
        runner.runUntil(service::isPlaying);
        assertEquals("welcome", service.getCurrentItem().title);

        service.setPlaylist(new Playlist.PlaylistExpander("other", "Other").expand(new String[] {"/sdcard/other.wav"},
                new String[] {"Other"}, new String[] {""}, new String[] {"FILE"}).getPlaylist());
        // Starts playing a different list in the service, not through the screen.
        app.startService(new Intent("seven.uzbekquran.music.sh.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("seven.uzbekquran.music.sh.extra.TRACK_INDEX", 0));
        runner.runUntil(() -> "Other".equals(service.getCurrentItem().title));
        // Recreating the screen runs its creation again with the same AutoPlayTrack extra, and the
        // other list must keep playing.
        controller.recreate();
        runner.settle();
        assertEquals("Other", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void staleFileIsExpandedAgain() throws Exception {
        openUntil("PLAYLIST_SAVED");
        close();
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Timestamp set 25 hours back, so the next load reports STALE and expands again.
        json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        openUntil("PLAYLIST_SAVED");

        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAndOrder() {
        Playlist playlist = new Playlist.PlaylistExpander("folder", "name")
                .expand(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"}, new String[3], new String[]{"FILE", "FILE", "FILE"})
                .getPlaylist();
        playlist.setCurrentIndex(2);
        // At the last of three tracks with default settings, a manual next returns false and the
        // index stays at 2.
        assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps 2 to 0, and previous wraps 0 back to 2.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(0);
        // ONE_TRACK repeats on an automatic advance (0 stays 0), but a manual next still moves,
        // from 0 to 1.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        // In shuffle, 20 manual nexts each land on a track other than the current one.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
            assertNotEquals(before, playlist.getCurrentIndex());
        }
    }

    /** Resources whose track file array is empty, so the playlist is not expandable. */
    @Implements(Resources.class)
    public static class WithoutTrackArrays extends ShadowResources {
        @RealObject
        private Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            // Goes through the reflector's @Direct method, so other ids get the real resource
            // lookup and not this shadow again.
            return id == R.array.Podcast9873_track_files ? new String[0] : reflector(ResourcesDirect.class, real).getStringArray(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesDirect {
        @Direct
        String[] getStringArray(int id);
    }
}
