package seven.uzbekquran.music.sh;

import android.content.Context;

/**
 * The audio cache's record of one track: fileName is the track's uri (the key), path the local
 * copy, complete the downloaded mark, progress the saved play position in milliseconds.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public String fileName;
    public String path = "";
    public boolean complete;
    public CacheStatus status = CacheStatus.NONE;
    public int progress = -1;

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
