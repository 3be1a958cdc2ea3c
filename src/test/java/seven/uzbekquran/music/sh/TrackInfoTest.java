/*
 * Exercises the playlist screen's track-info action against an HttpServer on a free loopback port.
 * Each test places an AudioItem in a row of the current playlist and picks track info through
 * onContextItemSelected with group 6. ServiceRunner then pumps services and loopers until the info
 * dialog or a toast appears. The checks cover the dialog's texts and visibility, or the screen's
 * pendingItem, loadTask and showingTrackInfo fields. File metadata comes from Robolectric's
 * ShadowMediaMetadataRetriever, and live-stream details come from the local server's headers and
 * status page.
 */
package seven.uzbekquran.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/** The list's track info (context menu group 6) against a local server standing in for the stream server. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The dialog's lines are expected joined by the platform separator, so expected strings are
     * built with it.
     */
    private static final String LS = System.lineSeparator();
    /** Podcast9873.TRACK_INFO_PROGRESS_DIALOG_ID. */
    private static final int PROGRESS_DIALOG_ID = 3;

    private HttpServer server;
    private String base;
    private ServiceRunner runner;
    private ActivityController<Podcast9873> controller;
    private Podcast9873 activity;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The runner is created before the activity so static state is cleared and service binds
        // are answered by the time the screen starts.
        runner = new ServiceRunner();
        controller = Robolectric.buildActivity(Podcast9873.class).setup();
        activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waits until the list holds rows, so rows 0 and 1 exist for setItem; a test that sets
        // nothing relies on row 0 being a bundled asset.
        runner.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop(0);
    }

    /** Puts an item into the screen's playlist, the one the playlist manager handed it. */
    private void setItem(int row, AudioItem item) {
        // The row is replaced inside the playlist object the screen already holds, so the screen
        // sees it without reloading.
        Podcast9873_PlaylistManager.getCurrentPlaylist().items.set(row, item);
    }

    /** Picks "track info" for a row, as the list's context menu would. */
    private Dialog showInfo(int row) {
        // The menu item's id carries the row, and group 6 selects track info.
        RoboMenuItem menuItem = new RoboMenuItem(row);
        menuItem.setGroupId(6);
        activity.onContextItemSelected(menuItem);
        // At this point the latest dialog is the progress dialog, which the cancel test then
        // cancels.
        return ShadowDialog.getLatestDialog();
    }

    private Dialog infoDialog() {
        // showingTrackInfo turns true once the info dialog is up, so the latest dialog is then the
        // info one.
        runner.runUntil(() -> activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The screen closes the progress dialog with removeDialog. On a device that dismisses it;
     * Robolectric's removeDialog only lets the screen forget it, so that is what is checked.
     */
    private boolean progressClosed() {
        return shadowOf(activity).getDialogById(PROGRESS_DIALOG_ID) == null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void respond(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 sends no body; 0 would mean a chunked body of unknown length.
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Test
    public void liveStreamShowsTheServerStatus() {
        // The icy-name and icy-description headers supply the stream's name and description.
        server.createContext("/live", exchange -> {
            exchange.getResponseHeaders().add("icy-name", "Radio One");
            exchange.getResponseHeaders().add("icy-description", "News all day");
            respond(exchange, "");
        });
        // Expected mapping from the asserts: 12 and 9 fill the current-listeners line, 40 the peak
        // line, 100 the maximum line and 128 the bitrate line, with the online status line shown
        // for this response. Everything after the sixth comma, its comma included, is the song.
        server.createContext("/7.html", exchange -> respond(exchange, "<html><body>12,1,40,100,9,128,Song, with a comma</body></html>"));
        setItem(0, new AudioItem(base + "/live", "Radio", "", AudioItem.Type.LIVE_STREAM));

        showInfo(0);
        Dialog info = infoDialog();
        assertTrue(progressClosed());
        // Stream name and song are joined by one blank line.
        assertEquals("Radio One" + LS + LS + "Song, with a comma", text(info, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + LS
                + activity.getString(R.string.metadata_current_listeners, 12, 9) + LS
                + activity.getString(R.string.metadata_peak_listeners, 40) + LS
                + activity.getString(R.string.metadata_max_listeners, 100) + LS
                + activity.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        assertEquals("News all day", text(info, R.id.description_text));
    }

    @Test
    public void bundledAssetShowsWhatItsProbeFinds() {
        // Every file-descriptor data source maps to the key "bundled asset", so the title added
        // under that key is what the probe of asset row 0 returns.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled asset");
        ShadowMediaMetadataRetriever.addMetadata("bundled asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Welcome to the show");

        showInfo(0);
        Dialog info = infoDialog();
        assertEquals("Welcome to the show", text(info, R.id.title_text));
        // With only a title found, every other field and the description heading are hidden.
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_heading, R.id.description_text}) {
            assertFalse(shown(info, id));
        }
    }

    @Test
    public void remoteFileShowsItsMetadata() {
        String uri = base + "/episode.wav";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode One");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");
        // A bitrate of 128000 bits per second is expected to show as 128 at the end of the status
        // text.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        setItem(1, new AudioItem(uri, "Episode", "", AudioItem.Type.FILE));

        showInfo(1);
        Dialog info = infoDialog();
        assertEquals("Episode One", text(info, R.id.title_text));
        assertEquals("The Host", text(info, R.id.description_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void fileWithoutMetadataIsTitledByItsName() {
        // No metadata is registered for this URI, so the title falls back to the path's last
        // segment with the query dropped, episode.wav.
        setItem(1, new AudioItem(base + "/episode.wav?id=1", "Episode", "", AudioItem.Type.FILE));

        showInfo(1);
        Dialog info = infoDialog();
        assertEquals("episode.wav", text(info, R.id.title_text));
        assertFalse(shown(info, R.id.shoutcast_text));
        assertFalse(shown(info, R.id.description_text));
    }

    @Test
    public void missingAssetClosesTheProgressAndNamesTheError() {
        setItem(0, new AudioItem("missing.wav", "Missing", "", AudioItem.Type.FILE));

        showInfo(0);
        runner.runUntil(() -> ShadowToast.getLatestToast() != null);
        // The toast's text is expected to start with the item's name and a newline, and the
        // message is printed if that check fails.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("missing.wav\n"));
        assertTrue(progressClosed());
        assertNull(activity.pendingItem);
    }

    @Test
    public void serverThatDoesNotAnswerClosesTheProgress() {
        // With the server stopped the fetch cannot connect; the test needs only the progress
        // closed, no task left and no info shown.
        server.stop(0);
        setItem(0, new AudioItem(base + "/live", "Radio", "", AudioItem.Type.LIVE_STREAM));

        showInfo(0);
        runner.runUntil(this::progressClosed);
        assertNull(activity.loadTask);
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void cancellingTheProgressCancelsTheFetch() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // The handler blocks on the latch so the fetch is still in flight when the progress dialog
        // is cancelled.
        server.createContext("/live", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            respond(exchange, "");
        });
        setItem(0, new AudioItem(base + "/live", "Radio", "", AudioItem.Type.LIVE_STREAM));

        Dialog progress = showInfo(0);
        // The task is kept before cancelling, since the screen is expected to clear loadTask
        // afterwards.
        LoadTask task = activity.loadTask;
        progress.cancel();
        // Idling the main looper runs the cancel and dismiss callbacks before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertTrue(progressClosed());
        assertNull(activity.pendingItem);
        assertTrue(task.isCancelled());

        // Releasing the handler lets the cancelled task finish, which must still show no info
        // dialog.
        answer.countDown();
        runner.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(activity.showingTrackInfo);
    }
}
