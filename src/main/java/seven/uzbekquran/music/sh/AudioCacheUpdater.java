/*
 * Marks one track as downloaded in a named cache file on the IntentService's worker thread, then
 * answers with a local broadcast. When AudioCacheService has a map registered under that file
 * name, that map is changed in place. Otherwise the file is read with AudioCacheLoader.read, and a
 * missing file gives an empty map. Either way the whole map is written back with
 * AudioCacheSaver.write, so the file ends up holding every item of that map.
 */
package seven.uzbekquran.music.sh;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one: the
 * file's registered map, or else the file itself, gets KEY marked downloaded at PATH and is saved.
 * The answer echoes KEY, PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "seven.uzbekquran.music.sh.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_PREFIX = "seven.uzbekquran.music.sh.AudioCacheUpdater.broadcast.";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "seven.uzbekquran.music.sh.extra.";
    private static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
    private static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is started with startForegroundService, so on O and later it must enter the
        // foreground at once; the saver's helper posts a notification under a fresh id.
        AudioCacheSaver.startForeground(this);
    }

    @Override
    public void onDestroy() {
        // The flag is read only before the map is touched, so a destroy during the write still
        // lets it finish and answer SAVED or ERROR.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action gets no work and no broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        if (cancelled) {
            result = BROADCAST_CANCELLED;
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = load(filename);
                }
                // setStatus comes last, so any status listener fires only after the path and
                // cached flag are set; it fires only if the status really changes.
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result = BROADCAST_SAVED;
            } catch (IOException | IllegalArgumentException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
        broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The PendingIntent is copied only when present, so a receiver finds the extra absent
        // rather than set to null.
        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** A cache file that doesn't exist yet starts out empty. */
    private AudioCacheMap load(String filename) throws IOException {
        try {
            return AudioCacheLoader.read(this, filename);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
    }
}
