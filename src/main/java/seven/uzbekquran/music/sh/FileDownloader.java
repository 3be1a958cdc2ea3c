/*
 * Downloads run one request at a time. onStartCommand runs on the main thread and records each
 * request's uri, and a CANCEL request's mark, in the two shared sets. IntentService then hands
 * every intent, in arrival order, to onHandleIntent on its single worker thread. onHandleIntent
 * announces the download and lets download() fetch the file and send PROGRESS reports. It then
 * reports the outcome and clears the uri from both sets. Every report is built by report() from
 * the request's extras and sent through LocalBroadcastManager, so only receivers in this process
 * get it.
 */
package seven.uzbekquran.music.sh;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. Every report echoes FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. A download that doesn't finish leaves no
 * file behind.
 */
public class FileDownloader extends IntentService {

    /**
     * A CANCEL intent names the download to stop by its FROM_URI extra.
     */
    private static final String ACTION_CANCEL = "seven.uzbekquran.music.sh.FileDownloader.action.CANCEL";

    private static final String BROADCAST_PREFIX = "seven.uzbekquran.music.sh.FileDownloader.broadcast.";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    private static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "seven.uzbekquran.music.sh.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /** PROGRESS is sent for the first block and then at most this often. */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Uris whose download is queued or running, and those of them asked to cancel. Both are
     * written on the main thread by onStartCommand and read by the worker.
     */
    private final Set<String> requested = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand, so the broadcaster exists before the first
        // report.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL arrives here on the main thread while the worker is busy downloading, so it is
     * handled here: the download is marked, and the worker skips it if it is still queued, or
     * stops after its next read if it is running. onHandleIntent ignores the CANCEL intent itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel counts only for a uri that is queued or running. A stray CANCEL is dropped,
            // so it cannot mark a later request for the same uri.
            if (requested.contains(fromUri)) {
                cancelled.add(fromUri);
            }
        } else if (fromUri != null) {
            // Without a uri there is nothing to mark; the intent is still queued below.
            requested.add(fromUri);
        }
        // The superclass queues every intent, CANCEL included, for the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel was already recorded in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        File file = new File(toPath);
        try {
            // A download cancelled while still queued sends no DOWNLOADING and skips the fetch. It
            // falls through to the CANCELLED branch below.
            if (!cancelled.contains(fromUri)) {
                broadcast(intent, BROADCAST_DOWNLOADING);
                String error = download(intent, fromUri, file);
                if (error != null) {
                    // A failed download may have written part of the file, so it is removed before
                    // ERROR is sent.
                    file.delete();
                    Intent report = report(intent, BROADCAST_ERROR);
                    report.putExtra(EXTRA_ERROR_MESSAGE, error);
                    broadcaster.sendBroadcast(report);
                    return;
                }
            }
            // Checked again after download(), because a cancel during the read loop also returns
            // null. It also catches a cancel that arrives just after the last block.
            if (cancelled.contains(fromUri)) {
                file.delete();
                broadcast(intent, BROADCAST_CANCELLED);
            } else {
                broadcast(intent, BROADCAST_DOWNLOADED);
            }
        } finally {
            // These run on the ERROR return as well, so a new request for the same uri starts
            // unmarked.
            requested.remove(fromUri);
            cancelled.remove(fromUri);
        }
    }

    /** Returns null when the file was written or the download was cancelled, otherwise the error message. */
    private String download(Intent intent, String fromUri, File file) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                conn.setRequestProperty("Accept", accept);
            }
            int code = conn.getResponseCode();
            // Any status outside 2xx ends the download; a 404 yields the message filled with 404
            // and the server's reason phrase.
            if (code < 200 || code >= 300) {
                return getString(R.string.download_http_error, code, conn.getResponseMessage());
            }
            String contentType = conn.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                // A header such as "audio/mpeg; charset=x" becomes "audio/mpeg". It is lowercased,
                // so entries in the unacceptable list only match when they are lowercase.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    return getString(R.string.download_unacceptable_type, mimeType);
                }
            }
            // getContentLength gives -1 when the size is unknown, so total is 0 in that case.
            long total = Math.max(0, conn.getContentLength());
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long progress = 0;
                // Starting at 0 makes the first block always report, since now minus 0 exceeds 250
                // ms.
                long lastReport = 0;
                int count;
                // The cancel mark is checked before every read, so a cancelled download stops
                // after at most one more block of up to 8192 bytes.
                while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = System.currentTimeMillis();
                    // progress == total forces a report for the final block. For example, two fast
                    // blocks of a 10000-byte file report at 8192 and at 10000. With total 0 the
                    // second test never holds.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS || progress == total) {
                        lastReport = now;
                        Intent report = report(intent, BROADCAST_PROGRESS);
                        report.putExtra(EXTRA_PROGRESS_BYTES, progress);
                        report.putExtra(EXTRA_TOTAL_BYTES, total);
                        broadcaster.sendBroadcast(report);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            return null;
        } catch (IOException e) {
            // Network failures, a file that cannot be opened and failed reads all arrive here.
            // When an exception has no message, its class name is used.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            if (conn != null) {
                // Runs on success, on error and on early return alike.
                conn.disconnect();
            }
        }
    }

    /**
     * Each report repeats the request's identifying extras so receivers can match it to their
     * request. AUTOPLAY defaults to false, and AUTOPLAY_INTENT is copied only when the request
     * carried one.
     */
    private Intent report(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        return intent;
    }

    /**
     * Used for reports that need no extra data beyond the request's.
     */
    private void broadcast(Intent request, String action) {
        broadcaster.sendBroadcast(report(request, action));
    }
}
