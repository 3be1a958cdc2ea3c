/*
 * Tests the episode screen against the real audio and cache services, using a local HTTP server as
 * the media source. setUp builds a three-track playlist: one bundled file and two remote tracks.
 * The second remote track's response is held until tearDown, so a download of it stays in
 * progress. Each test hands the playlist to the playlist manager, opens the screen on a track
 * index and drives it with clicks, menu picks, touches and main-looper time. Every helper that
 * acts on the screen ends with runner.settle(), so each assertion comes after that call.
 */
package seven.uzbekquran.music.sh;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static seven.uzbekquran.music.sh.Podcast9873.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.*;
import android.widget.*;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

/** The episode screen, with the real services and a local media server. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Holds back responses for "slow" paths. tearDown counts it down, and the handler's await
     * gives up after 10 seconds anyway.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Three hours before the test starts, so the screen's relative date for track 1 reads "3 hr.
     * ago".
     */
    private final long released = System.currentTimeMillis() - 3 * DateUtils.HOUR_IN_MILLIS;
    private HttpServer server;
    private Playlist playlist;
    private ServiceRunner runner;
    private AudioService service;
    private AudioCacheService cache;
    private ActivityController<Podcast9873_Episode> controller;
    private Podcast9873_Episode screen;

    @Before
    public void setUp() throws Exception {
        // The screen and the assertions share these service instances, so the state a click
        // changes can be checked directly on them.
        runner = new ServiceRunner();
        service = runner.service(AudioService.class);
        cache = runner.service(AudioCacheService.class);
        // Every media source reports a 60000 ms duration, which is the scale the seek bar drag
        // below is measured against.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets 4096 zero bytes typed as audio/wav, and the exchange is closed even when
        // the wait is interrupted.
        server.createContext("/", exchange -> {
            try {
                // slow.wav is held until the test ends
                if (exchange.getRequestURI().getPath().contains("slow")) release.await(10, TimeUnit.SECONDS);
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, 4096);
                exchange.getResponseBody().write(new byte[4096]);
            } catch (Exception cancelled) {
            }
            exchange.close();
        });
        server.start();
        // Tracks 1 and 2 are addressed through this base URL, while welcome.wav is a plain name
        // inside the bundled folder.
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.folder = "Podcast9873/podcast_playlist_392832_271569_9873";
        // The four arrays line up by index: file, title, description and type. Track 1 is given a
        // null description, so the screen shows its no_description text.
        playlist = expander.expand(new String[] {"welcome.wav", base + "episode1.wav", base + "slow.wav"},
                new String[] {"Welcome", "Episode 1", "Episode 2"}, new String[] {"Hello", null, "Second"},
                new String[] {"FILE", "FILE", "FILE"}).getPlaylist();
        AudioItem one = playlist.getItem(1);
        // Formats the date as, for example, "Tue, 3 Jun 2025 09:00:00 UTC", so the screen can
        // parse it and show it relative to now.
        one.dateText = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.US).format(new Date(released));
        // 125 seconds, shown as total time "2:05".
        one.duration = 125;
        one.author = "Ann";
        // Text that is not a date; the tests expect it shown exactly as given.
        playlist.getItem(2).dateText = "early summer";
    }

    @After
    public void tearDown() {
        // Releases any held slow.wav handler before the server is stopped.
        release.countDown();
        server.stop(0);
    }

    /** The plain start: the manager holds the playlist and the intent names the track. */
    private void open(int track) {
        // Set before the activity is built, because setup() runs the screen's creation with the
        // TRACK_INDEX intent.
        Podcast9873_PlaylistManager.setCurrentPlaylist(playlist);
        controller = Robolectric.buildActivity(Podcast9873_Episode.class, track(track)).setup();
        screen = controller.get();
        runner.settle();
    }

    private Intent track(int index) {
        return new Intent(app, Podcast9873_Episode.class).putExtra("TRACK_INDEX", index);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Compares with the localized string, so it works under any test locale.
     */
    private void assertStatus(int label) {
        assertEquals(screen.getString(label), text(R.id.status_text));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runner.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        runner.settle();
    }

    /**
     * Moves the main looper's clock forward by millis, which lets position updates and blinking
     * timers fire.
     */
    private void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runner.settle();
    }

    /**
     * Measures the whole window at exactly 720 by 720 pixels, so views have sizes for touches and
     * view holders exist for clicks.
     */
    private static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        int size = View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY);
        decor.measure(size, size);
        decor.layout(0, 0, 720, 720);
    }

    /**
     * Keeps menu order and skips hidden items, so tests can compare against an exact ordered list.
     */
    private static List<Integer> shown(Menu menu) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) ids.add(menu.getItem(i).getItemId());
        return ids;
    }

    /**
     * Runs create and then prepare on a fresh menu, as the framework does, so the visibility
     * reflects the screen's current state.
     */
    private List<Integer> shownMenu() {
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return shown(menu);
    }

    /**
     * retainAll keeps the menu order and drops every id except the three download-related ones.
     */
    private List<Integer> downloadItems() {
        List<Integer> ids = shownMenu();
        ids.retainAll(asList(R.id.download, R.id.cancel_download, R.id.delete));
        return ids;
    }

    /** The button's context menu entry ids; then the entry pick is chosen. */
    private List<Integer> contextMenu(int button, int pick) {
        // The returned list is read from this menu, which was built before the pick ran, so it
        // shows what was offered at that moment.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.findViewById(button).createContextMenu(menu);
        screen.onContextItemSelected(menu.findItem(pick));
        runner.settle();
        return shown(menu);
    }

    @Test
    public void theListsTapOpensTheBundledTrackWhichPlaysAtOnce() {
        Podcast9873 list = Robolectric.buildActivity(Podcast9873.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler);
        // The list fills its adapter asynchronously, so the test waits for at least one row before
        // it lays out and taps.
        runner.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        layout(list);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The intent the list started is used to build the episode screen, so the track index
        // passed by the tap is what is tested.
        screen = Robolectric.buildActivity(Podcast9873_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
        runner.settle();
        assertEquals("Welcome", text(R.id.title_text));

        click(R.id.play);
        assertTrue(service.isPlaying());
        // The first row is the bundled track, so playback comes from a local file and not a
        // stream.
        assertTrue(service.isLocal());
        assertStatus(R.string.status_playing);
    }

    @Test
    public void plainStartShowsTheTrackWithItsStatusAndSavedPosition() {
        String uri = playlist.getUri(1);
        // Saved progress of 4000 ms in a paused state should come back as seek bar 4000 and time
        // "0:04".
        cache.setCurrentFile("audio_cache.dat");
        cache.setItemProgress(uri, 4000);
        cache.setItemState(uri, CacheItem.CacheStatus.PAUSED);
        open(1);
        assertEquals("Episode 1", text(R.id.title_text));
        // Index 1 is shown one-based, as "2 of 3".
        assertEquals(screen.getString(R.string.x_of_y, 2, 3), text(R.id.track_text));
        assertEquals("3 hr. ago", text(R.id.date_text));
        assertEquals(screen.getString(R.string.no_description), text(R.id.description_text));
        assertEquals("2:05", text(R.id.time_total));
        assertStatus(R.string.status_paused);
        assertEquals(4000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void anotherTrackIndexInANewIntentLoadsThatTrack() {
        open(1);
        // The same activity gets the new intent and must reload its views for track 2, shown as "3
        // of 3".
        controller.newIntent(track(2));
        assertEquals("Episode 2", text(R.id.title_text));
        assertEquals(screen.getString(R.string.x_of_y, 3, 3), text(R.id.track_text));
        assertEquals("early summer", text(R.id.date_text));
    }

    @Test
    public void playStreamsTheRemoteTrackADragSeeksAndPausedTimeBlinks() {
        open(1);
        // Under the default play mode, a remote track is streamed, not downloaded.
        click(R.id.play);
        assertTrue(service.isStreaming());
        assertStatus(R.string.status_streaming);

        // Two seconds of playback before the drag, so the seek starts from a nonzero position.
        play(2000);
        layout(screen);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // A tap at 75% of the bar's width, on a 60000 ms track, lands near 45000 ms, which is well
        // above the 30000 ms checked below.
        float x = bar.getWidth() * 0.75f, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        runner.settle();
        assertTrue(bar.getProgress() > 30000);
        // After the seek, the service position is within 100 ms of the bar, and the cache stores
        // the bar's value as the track's progress.
        assertEquals(bar.getProgress(), service.getPosition(), 100);
        assertEquals(bar.getProgress(), cache.getItemProgress(playlist.getUri(1)));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertStatus(R.string.status_paused);
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time hides after 500 ms and shows again after another 500 ms.
        play(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        play(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void playStreamsALiveStreamAtOnce() {
        // Live streams have no download step, so play must start playback at once.
        playlist.getItem(1).type = AudioItem.Type.LIVE_STREAM;
        open(1);
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
    }

    @Test
    public void theOptionsMenuOffersDownloadCancelOrDeleteAsTheCacheAllows() {
        // Track 2 is slow.wav, and its response is held, so the download stays in progress and
        // cancel_download stays offered.
        open(2);
        assertEquals(asList(R.id.download), downloadItems());
        menu(R.id.download);
        assertEquals(asList(R.id.cancel_download), downloadItems());
        menu(R.id.cancel_download);
        // Cancelling finishes asynchronously, so the test waits for the cache to report CANCELLED.
        runner.runUntil(() -> cache.getItemStatus(playlist.getUri(2)) == CacheItem.CacheStatus.CANCELLED);
        assertStatus(R.string.status_cancelled);
        assertEquals(asList(R.id.download), downloadItems());

        String uri = playlist.getUri(1);
        // Track 1's server answers at once, so its download finishes and the menu offers delete
        // instead.
        controller.newIntent(track(1));
        menu(R.id.download);
        runner.runUntil(() -> cache.isCached(uri));
        assertEquals(asList(R.id.delete), downloadItems());
        menu(R.id.delete);
        runner.runUntil(() -> !cache.isCached(uri));
        assertEquals(asList(R.id.download), downloadItems());
    }

    @Test
    public void gotoShowsWhileAnotherTrackOfTheListPlaysAndShareSendsTheTrack() {
        open(0);
        click(R.id.play);
        // goto_current_track is hidden while the screen shows the track that is playing.
        assertFalse(shownMenu().contains(R.id.goto_current_track));
        controller.newIntent(track(1));
        // After switching to track 1 while track 0 still plays, the menu offers a way back to the
        // playing track.
        assertTrue(shownMenu().contains(R.id.goto_current_track));

        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        // The shared text is built as "title (author, abbreviated date) uri" inside the
        // listening_to string.
        String date = DateUtils.formatDateTime(screen, released, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        assertEquals(screen.getString(R.string.listening_to, "Episode 1 (Ann, " + date + ") " + playlist.getUri(1)),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Jumps back to track 0, the one still playing.
        menu(R.id.goto_current_track);
        assertEquals("Welcome", text(R.id.title_text));
    }

    @Test
    public void contextMenuOffersWhatTheTrackStateAllowsAndEachEntryWorks() {
        String uri = playlist.getUri(1);
        open(1);
        // A stopped remote track offers download-and-play, download and stream, in that order.
        assertEquals(asList(MI_CATEGORY_DOWNLOAD_AND_PLAY, MI_CATEGORY_DOWNLOAD, MI_CATEGORY_STREAM), contextMenu(R.id.play, MI_CATEGORY_STREAM));
        assertTrue(service.isStreaming());
        play(2000);
        // Once streaming, pause, stop and rewind are added, with rewind shown because the position
        // is past zero.
        assertEquals(asList(MI_CATEGORY_DOWNLOAD_AND_PLAY, MI_CATEGORY_DOWNLOAD, MI_CATEGORY_PAUSE, MI_CATEGORY_STOP, MI_CATEGORY_REWIND), contextMenu(R.id.pause, MI_CATEGORY_PAUSE));
        assertTrue(service.isPaused());
        contextMenu(R.id.play, MI_CATEGORY_REWIND);
        assertEquals(0, service.getPosition());
        assertEquals(0, cache.getItemProgress(uri));
        contextMenu(R.id.play, MI_CATEGORY_STOP);
        assertTrue(service.isStopped());

        // Download-and-play waits for the file and then plays it locally, so the test waits until
        // the service is playing.
        contextMenu(R.id.play, MI_CATEGORY_DOWNLOAD_AND_PLAY);
        runner.runUntil(() -> service.isPlaying());
        assertTrue(service.isLocal());
        List<Integer> entries = contextMenu(R.id.pause, MI_CATEGORY_DELETE);
        entries.remove(Integer.valueOf(MI_CATEGORY_REWIND)); // rewind shows once the bar is past 0
        assertEquals(asList(MI_CATEGORY_PAUSE, MI_CATEGORY_STOP, MI_CATEGORY_DELETE), entries);
        // Delete runs asynchronously, and the status shows deleted once the file is gone.
        runner.runUntil(() -> !cache.isCached(uri));
        assertStatus(R.string.status_deleted);
    }

    @Test
    public void rewindSetsThePlayingTrackBackToZeroAndStopStopsIt() {
        open(0);
        click(R.id.play);
        // Three seconds in, so rewind has a nonzero position to reset.
        play(3000);
        menu(R.id.rewind);
        assertEquals(0, service.getPosition());
        assertEquals(0, cache.getItemProgress(playlist.getUri(0)));
        // Zero milliseconds is shown as "0:00".
        assertEquals("0:00", text(R.id.time_current));
        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void theToolbarThemeGivesTheTextAndButtonColour() {
        open(1);
        assertEquals(screen.getColor(R.color.primary_text_default_material_light),
                ((TextView) screen.findViewById(R.id.time_current)).getCurrentTextColor());
        // A colour filter on the play button means it is tinted from the toolbar theme.
        assertNotNull(((ImageView) screen.findViewById(R.id.play)).getColorFilter());
    }
}
