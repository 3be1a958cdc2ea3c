/*
 * Runs the cache service, the list screen and the episode screen against an HttpServer on a
 * loopback port. The server chooses each response by the path's ending, and a semaphore lets a
 * test hold a download partway. Tests act through long-press menus, menu items, service intents or
 * direct service calls, then drive the ServiceRunner until a status, file or saved map shows the
 * expected state. newProcess destroys the cache service and swaps in a fresh runner to act like a
 * restart. writeCache and saved write and read cache files in the app's files directory, to check
 * what persists.
 */
package seven.uzbekquran.music.sh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

/** Downloads, deletes and the saved cache, run from the screens and the service against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * CACHE is the file the tests expect as the current cache; OLD_CACHE is the earlier file name,
     * whose content the service merges in.
     */
    private static final String CACHE = "audio_cache.dat";
    private static final String OLD_CACHE = "Podcast9873_cache.dat";
    /**
     * 40000 splits evenly into four 10000-byte quarters for the slow response.
     */
    private static final byte[] AUDIO = new byte[40000];

    static {
        // Each byte holds its index modulo 256, so a chunk written at the wrong offset fails
        // assertArrayEquals.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /** Each permit lets the slow download's server send one more quarter of the file. */
    private final Semaphore quarters = new Semaphore(0);
    private HttpServer server;
    private String base;
    private ServiceRunner runner;
    private ActivityController<Podcast9873> list;
    private ActivityController<Podcast9873_Episode> episode;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean page = path.endsWith("page.mp3");
            boolean missing = path.endsWith("missing.mp3");
            // page.mp3 returns a small HTML body, missing.mp3 returns nothing, and any other path
            // returns AUDIO.
            byte[] body = page ? "<p>x</p>".getBytes() : missing ? new byte[0] : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 tells HttpServer to send no body, which suits the 404; otherwise the
            // exact length becomes Content-Length.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.endsWith("slow.mp3")) {
                    for (int part = 0; part < 4; part++) {
                        // Part 0 goes out at once, and each later part waits up to 30 seconds for
                        // a permit. tryAcquire returns false on timeout, and the part is then
                        // written anyway.
                        if (part > 0) quarters.tryAcquire(30, TimeUnit.SECONDS);
                        // For example, part 2 writes bytes 20000 to 29999.
                        out.write(body, part * body.length / 4, body.length / 4);
                        out.flush();
                    }
                } else {
                    out.write(body);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // A cached pool gives each exchange its own thread, so a slow response blocked on the
        // semaphore does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Every test starts with external storage mounted and a connected Wi-Fi network; some
        // tests change the network later.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setWifi(true);
        runner = new ServiceRunner();
    }

    /** As if the process ended and started again: the services go, with the maps they registered. */
    private void newProcess() {
        // Screens close first so they let go of the service; only then is the cache service
        // destroyed and a new runner built, whose services start from scratch.
        closeScreens();
        cache().onDestroy();
        runner.settle();
        runner = new ServiceRunner();
    }

    @After
    public void tearDown() {
        // Three permits are the most that one slow response can wait for, so a test that stopped
        // early leaves no server thread blocked before the server stops.
        quarters.release(3);
        closeScreens();
        runner.service(AudioCacheService.class).onDestroy();
        server.stop(0);
    }

    private void closeScreens() {
        // The episode screen closes before the list, and null entries are skipped, so this works
        // whichever screens were opened.
        for (ActivityController<?> screen : new ActivityController<?>[]{episode, list}) {
            if (screen != null) {
                screen.pause().stop().destroy();
            }
        }
        episode = null;
        list = null;
        runner.settle();
    }

    /** Opens the list and points its episodes 1..3 at the local server as ep1.mp3.. unless named. */
    private void openList(String... names) {
        list = Robolectric.buildActivity(Podcast9873.class).setup();
        // The playlist has four rows: row 0 is left as it is, and rows 1 to 3 are repointed below.
        runner.runUntil(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 4);
        runner.settle();
        for (int i = 1; i < 4; i++) {
            // Names fill rows in order and defaults fill the rest. For example,
            // openList("missing.mp3", "page.mp3") gives ep1 missing.mp3, ep2 page.mp3 and ep3
            // ep3.mp3.
            playlist().items.get(i).uri = base + (i <= names.length ? names[i - 1] : "ep" + i + ".mp3");
        }
    }

    private RecyclerView recycler() {
        return list.get().findViewById(R.id.recycler);
    }

    private Playlist playlist() {
        return ((PodcastAdapter) recycler().getAdapter()).playlist;
    }

    private AudioCacheService cache() {
        return runner.service(AudioCacheService.class);
    }

    private View row(int position) {
        View screen = list.get().getWindow().getDecorView();
        // Measuring and laying out on each call makes sure a view holder exists for the position;
        // findViewHolderForAdapterPosition returns null for rows without a view.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    private String status(int position) {
        return ((TextView) row(position).findViewById(R.id.status_text)).getText().toString();
    }

    /** The entry of the row's long-press menu titled titleId, or null. */
    private MenuItem entry(int position, int titleId) {
        // Builds the menu a long-press would show and finds the entry by comparing titles with the
        // resource string.
        ContextMenuBuilder menu = new ContextMenuBuilder(list.get());
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(titleId))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private boolean offers(int position, int titleId) {
        return entry(position, titleId) != null;
    }

    private void longPress(int position, int titleId) {
        MenuItem entry = entry(position, titleId);
        // Fails with the entry's title when the row does not offer it.
        assertNotNull(app.getString(titleId) + " offered", entry);
        list.get().onContextItemSelected(entry);
    }

    private String label(CacheItem.CacheStatus status) {
        return status.getLabel(app);
    }

    private void download(int position) {
        // The uri is read before the press because the cache is queried by uri, not by row.
        String uri = playlist().getUri(position);
        longPress(position, R.string.audio_context_menu_download);
        runner.runUntil(() -> cache().isCached(uri));
        runner.settle();
    }

    private void setWifi(boolean wifi) {
        // Builds a connected network of Wi-Fi or mobile type; the cache's Wi-Fi checks read this
        // shadowed network.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** null: offline. */
    private void setNetwork(NetworkInfo network) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    private Notification downloadNotification() {
        // Returns null while no notification with the download id is posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
    }

    /** Writes a cache file holding one item, as a saver before this run did. */
    private void writeCache(String filename, String uri, String path, CacheItem.CacheStatus status) throws IOException {
        // A standalone map used only to build one item and write it out in the cache file format.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(uri, path);
        // Only the DOWNLOADED status is marked as cached, matching what a real saver would record.
        map.setCached(uri, status == CacheItem.CacheStatus.DOWNLOADED);
        map.setStatus(uri, status);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(app.getFileStreamPath(filename)))) {
            map.write(out);
        }
    }

    private void act(String action, String extra, String value) {
        // The action and extra names are the fixed prefixes plus the given suffix, for example
        // action DOWNLOAD with extra FROM_URI.
        app.startService(new Intent("seven.uzbekquran.music.sh.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra("seven.uzbekquran.music.sh.extra." + extra, value));
    }

    /** The map saved in filename; empty while there is none. */
    private AudioCacheMap saved(String filename) {
        try {
            // Reading a file that does not exist yet fails, and EMPTY is returned so polling loops
            // can keep waiting.
            return AudioCacheLoader.read(app, filename);
        } catch (IOException e) {
            return AudioCacheMap.EMPTY;
        }
    }

    @Test
    public void listDownloadLandsInTheCacheFolderThenDeleteRemovesIt() throws IOException {
        openList();
        String uri = playlist().getUri(1);
        download(1);

        File file = new File(cache().getFilePath(uri));
        // The downloaded file must sit directly in the cache map's directory and hold the exact
        // served bytes.
        assertEquals(new File(cache().cache.getDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(label(CacheItem.CacheStatus.DOWNLOADED), status(1));
        assertTrue(offers(1, R.string.audio_context_menu_play));
        assertTrue(offers(1, R.string.audio_context_menu_delete));
        assertFalse(offers(1, R.string.audio_context_menu_download));
        // a second request for the cached file downloads nothing and leaves no notification
        assertNull(downloadNotification());
        // Asks again for a file that is already cached, to check that nothing is fetched.
        cache().downloadFile(uri, false);
        runner.settle();
        assertNull(downloadNotification());

        // the file is on this device, so it is deleted offline too
        setNetwork(null);
        // The delete entry is used with no active network.
        longPress(1, R.string.audio_context_menu_delete);
        runner.runUntil(() -> !cache().isCached(uri));
        runner.settle();
        assertFalse(file.exists());
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(offers(1, R.string.audio_context_menu_download));
    }

    @Test
    public void downloadAndPlayStartsTheTrackOnceDownloaded() {
        // Every source reports a 10000 ms length, so the player can prepare whatever file the
        // download produced.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        openList();
        String uri = playlist().getUri(2);
        longPress(2, R.string.audio_context_menu_download_and_play);
        AudioService audio = runner.service(AudioService.class);
        runner.runUntil(audio::isPlaying);

        assertTrue(cache().isCached(uri));
        assertEquals(2, audio.trackIndex);
        // Track 2 playing without streaming shows that it played from the downloaded copy.
        assertFalse(audio.isStreaming());
    }

    @Test
    public void episodeShowsProgressAndCancelLeavesNoFile() {
        // Episode 1 is served in gated quarters, so the download stays under way until the test
        // releases permits.
        openList("slow.mp3");
        String uri = playlist().getUri(1);
        row(1).performClick();
        Intent open = shadowOf(list.get()).getNextStartedActivity();
        // The tapped row starts the episode screen, which is built here from the captured intent.
        episode = Robolectric.buildActivity(Podcast9873_Episode.class, open).setup();
        runner.settle();
        Podcast9873_Episode screen = episode.get();
        TextView statusText = screen.findViewById(R.id.status_text);
        ProgressBar bar = screen.findViewById(R.id.download_progress);

        shadowOf(screen).clickMenuItem(R.id.download);
        // Reads the bytes done from the download notification, or 0 while none is posted.
        IntSupplier downloaded = () -> downloadNotification() == null ? 0
                : downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS);
        runner.runUntil(() -> downloaded.getAsInt() > 0);
        // the service's own Downloading status may follow the first report; the next report shows the sizes again
        runner.settle();
        int first = downloaded.getAsInt();
        // One permit lets the second quarter through, and waiting for a larger value makes sure a
        // fresh progress report arrived.
        quarters.release();
        runner.runUntil(() -> downloaded.getAsInt() > first);
        runner.settle();
        String label = statusText.getText().toString();
        assertTrue(label, label.matches("Downloading .+ of .+"));
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar counts KiB and the notification counts bytes: 40000 / 1024 = 39 against 40000.
        assertEquals(AUDIO.length / 1024, bar.getMax());
        assertEquals(AUDIO.length, downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        shadowOf(screen).clickMenuItem(R.id.cancel_download);
        runner.settle();
        // The two remaining permits let the server thread finish after the cancel, instead of
        // blocking until its timeout.
        quarters.release(2);
        runner.runUntil(() -> cache().getItemStatus(uri) == CacheItem.CacheStatus.CANCELLED);
        runner.settle();
        assertEquals(label(CacheItem.CacheStatus.CANCELLED), statusText.getText().toString());
        assertFalse(cache().isCached(uri));
        assertFalse(new File(cache().getFilePath(uri)).exists());
    }

    @Test
    public void failingDownloadsEndInErrorWithTheirMessage() {
        // Row 1 gets a 404 and row 2 an HTML page, so each error follows a different path with its
        // own message.
        openList("missing.mp3", "page.mp3");
        String[] messages = {app.getString(R.string.download_http_error, 404, "Not Found"),
                app.getString(R.string.download_unacceptable_type, "text/html")};
        // Each failure must end as ERROR, show that label on the row, toast its message and leave
        // no file.
        for (int i = 1; i <= 2; i++) {
            String uri = playlist().getUri(i);
            longPress(i, R.string.audio_context_menu_download);
            runner.runUntil(() -> cache().getItemStatus(uri) == CacheItem.CacheStatus.ERROR);
            runner.settle();
            assertEquals(label(CacheItem.CacheStatus.ERROR), status(i));
            assertEquals(messages[i - 1], ShadowToast.getTextOfLatestToast());
            assertFalse(new File(cache().getFilePath(uri)).exists());
        }
    }

    @Test
    public void cacheOutlivesTheProcessAndTheOldCacheIsMergedOnce() throws IOException {
        String first = base + "ep1.mp3";
        String third = base + "ep3.mp3";
        // left by an earlier version: episode 3 downloaded
        File kept = new File(new AudioCacheMap(null).createFilePath(third));
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), AUDIO);
        writeCache(OLD_CACHE, third, kept.getPath(), CacheItem.CacheStatus.DOWNLOADED);
        openList();
        // The merge is done once the third episode shows as cached and the old file is gone.
        runner.runUntil(() -> cache().isCached(third) && !app.getFileStreamPath(OLD_CACHE).exists());
        download(1);

        newProcess();
        assertTrue(app.getFileStreamPath(CACHE).exists());
        // A second old cache file appears after the first merge. It must not be merged: ep2 stays
        // unknown and the file is left in place.
        writeCache(OLD_CACHE, base + "ep2.mp3", kept.getPath(), CacheItem.CacheStatus.DOWNLOADED);
        openList();
        runner.runUntil(() -> cache().isCached(first) && cache().isCached(third));
        runner.settle();
        assertEquals(label(CacheItem.CacheStatus.DOWNLOADED), status(1));
        assertEquals(label(CacheItem.CacheStatus.DOWNLOADED), status(3));
        assertFalse(cache().hasItem(base + "ep2.mp3"));
        assertTrue(app.getFileStreamPath(OLD_CACHE).exists());
    }

    /** Stops and starts the list again: it binds the cache anew, which runs its sync pass. */
    private void restartList() {
        // Going through stop and restart makes the list bind the cache again.
        list.pause().stop().restart().start().resume();
        runner.settle();
    }

    @Test
    public void syncPassDropsVanishedFilesAndResumesQueuedDownloadsOnWifi() throws IOException {
        openList();
        String first = playlist().getUri(1);
        String second = playlist().getUri(2);
        download(1);
        // The file is removed behind the cache's back; the next bind must notice it and drop the
        // entry.
        assertTrue(new File(cache().getFilePath(first)).delete());
        restartList();
        runner.runUntil(() -> !cache().isCached(first));
        assertFalse(offers(1, R.string.audio_context_menu_delete));

        // a download under way when the cache was saved comes back queued, and waits for Wi-Fi
        newProcess();
        // Records the second episode as DOWNLOADING in the current cache file before the new
        // process opens it.
        writeCache(CACHE, second, cache().cache.createFilePath(second), CacheItem.CacheStatus.DOWNLOADING);
        // On mobile data the resumed entry must stop at QUEUED; switching to Wi-Fi and binding
        // again must complete it.
        setWifi(false);
        openList();
        restartList();
        runner.runUntil(() -> cache().getItemStatus(second) == CacheItem.CacheStatus.QUEUED);
        setWifi(true);
        restartList();
        runner.runUntil(() -> cache().isCached(second));
        assertTrue(new File(cache().getFilePath(second)).exists());
    }

    @Test
    public void serviceActionsWorkWithoutAScreen() {
        // No screen is opened; every step goes through the service's intent actions.
        String uri = base + "ep1.mp3";
        act("DOWNLOAD", "FROM_URI", uri);
        runner.runUntil(() -> cache().isCached(uri));
        String path = cache().getFilePath(uri);
        assertTrue(new File(path).exists());
        // the first cache file chosen keeps what was recorded before
        cache().setCurrentFile(CACHE);
        runner.settle();
        assertTrue(cache().isCached(uri));

        // The saved copy is taken before the delete, so it still lists the uri after the live map
        // drops it.
        act("SAVE_CACHE", "FILENAME", "service.dat");
        runner.runUntil(() -> saved("service.dat").isCached(uri));
        runner.settle();
        act("DELETE", "FROM_URI", uri);
        runner.runUntil(() -> !cache().isCached(uri));
        assertFalse(new File(path).exists());

        // Keeps the live map so the wait below can tell when LOAD_CACHE has registered a different
        // map for service.dat.
        AudioCacheMap live = cache().cache;
        act("LOAD_CACHE", "FILENAME", "service.dat");
        runner.runUntil(() -> AudioCacheService.getCacheMap("service.dat") != live);
        assertTrue(AudioCacheService.getCacheMap("service.dat").isCached(uri));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedNextTime() throws InterruptedException {
        String uri = base + "ep1.mp3";
        AudioCacheService service = cache();
        // Both cache states are kept in a.dat, the file this test saves and reads back.
        service.setCurrentFile("a.dat");
        runner.settle();
        service.setItemState(uri, CacheItem.CacheStatus.PAUSED);
        AudioCacheService.saveCache(app, service);
        // the saver writes the file; its answer waits on the main looper while the status changes
        Intent save = shadowOf(app).getNextStartedService();
        // The saver is run directly on the captured intent, so its file write happens here while
        // its reply waits on the main looper.
        runner.service(AudioCacheSaver.class).onStartCommand(save, 0, 1);
        Thread.sleep(10); // so the change comes in a later millisecond than the save's start
        // Polls every 10 ms, for up to 1000 tries (about 10 seconds), until a.dat holds PAUSED.
        for (int i = 0; i < 1000 && saved("a.dat").getStatus(uri) != CacheItem.CacheStatus.PAUSED; i++) {
            Thread.sleep(10);
        }
        service.setItemState(uri, CacheItem.CacheStatus.STOPPED);
        runner.settle();

        AudioCacheService.saveCache(app, service);
        runner.settle();
        // STOPPED was set after the first save began, so it must come out in the second save.
        assertEquals(CacheItem.CacheStatus.STOPPED, saved("a.dat").getStatus(uri));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() {
        String uri = base + "slow.mp3";
        AudioCacheService service = cache();
        // The download starts while a.dat is current, then b.dat is switched in while the slow
        // response is still held.
        service.setCurrentFile("a.dat");
        runner.settle();
        service.downloadFile(uri, false);
        runner.runUntil(() -> service.getItemStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
        service.setCurrentFile("b.dat");
        // Releasing the three held quarters lets the download finish after the switch.
        quarters.release(3);
        runner.runUntil(() -> saved("a.dat").isCached(uri));
        // The finished download must be recorded in a.dat and not in the map now current for
        // b.dat.
        assertFalse(service.isCached(uri));
    }
}
