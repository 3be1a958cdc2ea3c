package seven.uzbekquran.music.sh;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The episode screen with the real services, Robolectric's MediaPlayer and a local media server. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final CountDownLatch release = new CountDownLatch(1);
    private final Date released = new Date(System.currentTimeMillis() - 3 * DateUtils.HOUR_IN_MILLIS);
    private HttpServer server;
    private Playlist playlist;
    private ServiceRunner runner;
    private AudioService service;
    private AudioCacheService cache;
    private ActivityController<Podcast9873_Episode> controller;
    private Podcast9873_Episode screen;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (OutputStream out = exchange.getResponseBody()) {
                // slow.wav is held back until the test lets it go
                if (exchange.getRequestURI().getPath().contains("slow")) release.await(10, TimeUnit.SECONDS);
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, 4096);
                out.write(new byte[4096]);
            } catch (Exception e) {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.folder = "Podcast9873/podcast_playlist_392832_271569_9873";
        expander.detailActivity = Podcast9873_Episode.class.getName();
        playlist = expander.expand(new String[] {"welcome.wav", base + "episode1.wav", base + "episode2.wav", base + "slow.wav"},
                new String[] {"Welcome", "Episode 1", "Episode 2", "Episode 3"}, new String[] {"Hello", null, "Second", "Third"},
                new String[] {"FILE", "FILE", "FILE", "FILE"}).getPlaylist();
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        playlist.getItem(1).dateText = rfc822.format(released);
        playlist.getItem(1).duration = 125;
        playlist.getItem(1).author = "Ann";
        playlist.getItem(2).dateText = "early summer";

        runner = new ServiceRunner();
        service = runner.service(AudioService.class);
        cache = runner.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /** A plain start: the manager holds the playlist and the intent names the track. */
    private void open(int track) {
        Podcast9873_PlaylistManager.setCurrentPlaylist(playlist);
        controller = Robolectric.buildActivity(Podcast9873_Episode.class,
                new Intent(app, Podcast9873_Episode.class).putExtra("TRACK_INDEX", track)).setup();
        screen = controller.get();
        runner.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runner.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        runner.settle();
    }

    private void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runner.settle();
    }

    private void layout() {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
    }

    /** The ids of the options menu items shown now. */
    private List<Integer> shownMenu() {
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) shown.add(menu.getItem(i).getItemId());
        }
        return shown;
    }

    /** The titles of the button's context menu entries; the one titled pick (if any) is chosen. */
    private List<String> contextMenu(int button, int pick) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.findViewById(button).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
            if (pick != 0 && titles.get(i).equals(screen.getString(pick))) chosen = menu.getItem(i);
        }
        if (chosen != null) {
            screen.onContextItemSelected(chosen);
            runner.settle();
        }
        return titles;
    }

    private List<String> strings(int... ids) {
        List<String> result = new ArrayList<>();
        for (int id : ids) result.add(screen.getString(id));
        return result;
    }

    @Test
    public void theListsTapOpensTheBundledTrackWhichPlaysAtOnce() {
        Podcast9873 list = Robolectric.buildActivity(Podcast9873.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler);
        try { runner.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 4); } catch (AssertionError e) { System.out.println("DEBUG count " + (rows.getAdapter() == null ? "null" : rows.getAdapter().getItemCount())); throw e; }
        View decor = list.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        screen = Robolectric.buildActivity(Podcast9873_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
        runner.settle();
        assertEquals("Welcome", text(R.id.title_text));
        assertEquals(screen.getString(R.string.x_of_y, 1, 4), text(R.id.track_text));
        assertEquals(screen.getResources().getStringArray(R.array.Podcast9873_track_descriptions)[0], text(R.id.description_text));
        assertEquals(View.GONE, screen.findViewById(R.id.date_text).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(service.isLocal());
        assertEquals(0, service.trackIndex);
        assertEquals(screen.getString(R.string.status_playing), text(R.id.status_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aPlainStartShowsTheTrackWithItsStatusAndSavedPosition() {
        String uri = playlist.getUri(1);
        cache.setCurrentFile("audio_cache.dat");
        cache.setItemProgress(uri, 4000);
        cache.setItemState(uri, CacheItem.CacheStatus.PAUSED);
        open(1);
        assertEquals("Episode 1", text(R.id.title_text));
        assertEquals(screen.getString(R.string.x_of_y, 2, 4), text(R.id.track_text));
        assertEquals(DateUtils.getRelativeTimeSpanString(released.getTime() / 1000 * 1000, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(), text(R.id.date_text));
        assertEquals(screen.getString(R.string.no_description), text(R.id.description_text));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals(screen.getString(R.string.status_paused), text(R.id.status_text));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(125000, bar.getMax());
        assertEquals(4000, bar.getProgress());
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void anotherTrackIndexInANewIntentLoadsThatTrack() {
        open(1);
        controller.newIntent(new Intent(app, Podcast9873_Episode.class).putExtra("TRACK_INDEX", 2));
        assertEquals("Episode 2", text(R.id.title_text));
        assertEquals(screen.getString(R.string.x_of_y, 3, 4), text(R.id.track_text));
        assertEquals("early summer", text(R.id.date_text));
        assertEquals("Second", text(R.id.description_text));
    }

    @Test
    public void playStreamsTheRemoteTrackADragSeeksItAndThePausedTimeBlinks() {
        String uri = playlist.getUri(1);
        open(1);
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(1, service.trackIndex);
        assertEquals(screen.getString(R.string.status_streaming), text(R.id.status_text));

        play(2000);
        layout();
        SeekBar bar = screen.findViewById(R.id.seekbar);
        float x = bar.getWidth() * 0.75f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        runner.settle();
        assertTrue(bar.getProgress() > 30000);
        assertEquals(bar.getProgress(), service.getPosition());
        assertEquals(bar.getProgress(), cache.getItemProgress(uri));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(screen.getString(R.string.status_paused), text(R.id.status_text));
        View time = screen.findViewById(R.id.time_current);
        play(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        play(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        play(500);
        click(R.id.play);
        assertTrue(service.isPlaying());
        play(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void theOptionsMenuOffersDownloadAndCancelAsTheCacheAllows() {
        open(1);
        assertEquals(asList(R.id.share, R.id.download, R.id.rewind, R.id.stop, R.id.preferences), shownMenu());
        menu(R.id.download);
        runner.runUntil(() -> cache.isCached(playlist.getUri(1)));
        assertEquals(screen.getString(R.string.status_downloaded), text(R.id.status_text));
        assertEquals(asList(R.id.share, R.id.rewind, R.id.stop, R.id.preferences), shownMenu());

        controller.newIntent(new Intent(app, Podcast9873_Episode.class).putExtra("TRACK_INDEX", 3));
        menu(R.id.download);
        assertEquals(asList(R.id.share, R.id.cancel_download, R.id.rewind, R.id.stop, R.id.preferences), shownMenu());
        menu(R.id.cancel_download);
        runner.runUntil(() -> cache.getItemStatus(playlist.getUri(3)) == CacheItem.CacheStatus.CANCELLED);
        runner.settle();
        assertEquals(screen.getString(R.string.status_cancelled), text(R.id.status_text));
        assertTrue(shownMenu().contains(R.id.download));
    }

    @Test
    public void goToCurrentTrackShowsWhileAnotherTrackOfThisListPlaysAndShareSendsTheTrack() {
        open(0);
        click(R.id.play);
        assertFalse(shownMenu().contains(R.id.goto_current_track));
        controller.newIntent(new Intent(app, Podcast9873_Episode.class).putExtra("TRACK_INDEX", 1));
        assertTrue(shownMenu().contains(R.id.goto_current_track));

        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String date = DateUtils.formatDateTime(screen, released.getTime() / 1000 * 1000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        assertEquals(screen.getString(R.string.listening_to, "Episode 1 (Ann, " + date + ") " + playlist.getUri(1)),
                share.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.goto_current_track);
        assertEquals("Welcome", text(R.id.title_text));
    }

    @Test
    public void theButtonsContextMenuOffersWhatTheTrackStateAllowsAndEachEntryWorks() {
        String uri = playlist.getUri(1);
        open(1);
        assertEquals(strings(R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
                R.string.audio_context_menu_stream), contextMenu(R.id.play, R.string.audio_context_menu_stream));
        assertTrue(service.isStreaming());
        play(2000);
        assertEquals(strings(R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
                R.string.audio_context_menu_pause, R.string.audio_context_menu_stop, R.string.audio_context_menu_rewind),
                contextMenu(R.id.pause, R.string.audio_context_menu_pause));
        assertTrue(service.isPaused());
        contextMenu(R.id.play, R.string.audio_context_menu_stop);
        assertTrue(service.isStopped());

        contextMenu(R.id.play, R.string.audio_context_menu_download_and_play);
        runner.runUntil(() -> service.isPlaying());
        assertTrue(cache.isCached(uri));
        assertTrue(service.isLocal());
        assertEquals(strings(R.string.audio_context_menu_pause, R.string.audio_context_menu_stop, R.string.audio_context_menu_delete),
                contextMenu(R.id.pause, R.string.audio_context_menu_delete));
        runner.runUntil(() -> !cache.isCached(uri));
        runner.settle();
        assertEquals(screen.getString(R.string.status_deleted), text(R.id.status_text));
    }

    @Test
    public void rewindSetsThePlayingTrackBackToZeroAndStopStopsIt() {
        String uri = playlist.getUri(0);
        open(0);
        click(R.id.play);
        play(3000);
        menu(R.id.rewind);
        assertEquals(0, service.getPosition());
        assertEquals(0, cache.getItemProgress(uri));
        assertEquals("0:00", text(R.id.time_current));
        play(2000);
        contextMenu(R.id.pause, R.string.audio_context_menu_rewind);
        assertEquals(0, service.getPosition());
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theToolbarThemeGivesTheTextAndButtonColour() {
        open(1);
        for (int id : new int[] {R.id.time_current, R.id.time_total, R.id.status_text, R.id.track_text, R.id.date_text}) {
            assertEquals(Color.WHITE, ((TextView) screen.findViewById(id)).getCurrentTextColor());
        }
        assertNotEquals(null, ((android.widget.ImageView) screen.findViewById(R.id.play)).getColorFilter());
    }
}
