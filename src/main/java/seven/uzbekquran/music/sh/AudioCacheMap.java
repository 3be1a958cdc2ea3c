package seven.uzbekquran.music.sh;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items, keyed by track uri. Every setter creates the item when it is absent.
 * The saver and updater read the map on their worker threads while the screens change it, so the
 * items live in a concurrent map.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Downloaded files live in the app's folder on external storage, as the list's sync pass expects. */
    private static final String DIRECTORY = "Android/data/seven.uzbekquran.music.sh/files/audio_cache";

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    DeleteListener deleteListener;
    StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String key) {
        return key == null ? null : items.get(key);
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public boolean contains(String key) {
        return find(key) != null;
    }

    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String key) {
        CacheItem item = find(key);
        return item != null && item.complete;
    }

    public void setCached(String key, boolean cached) {
        obtain(key).complete = cached;
    }

    /** The local copy's path, set when its download starts; "" for an unknown key. */
    public String getFilePath(String key) {
        CacheItem item = find(key);
        return item != null ? item.path : "";
    }

    public void setPath(String key, String path) {
        obtain(key).path = path;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * The same uri always gets the same path: the hash of the whole uri keeps tracks with the same
     * file name apart, and the uri's last segment keeps the name readable.
     */
    public String createFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), String.format("%08x_%s", key.hashCode(), name)).getPath();
    }

    public CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = find(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /** Only a real change of status reaches the status listener. */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChange(key, status);
            }
        }
    }

    public int getProgress(String key) {
        CacheItem item = find(key);
        return item != null ? item.progress : -1;
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** The other map's items are the newer ones: they replace this map's items of the same key. */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /** Writes a snapshot, so items added while writing don't upset the count. */
    void write(DataOutputStream out) throws IOException {
        List<CacheItem> snapshot = new ArrayList<CacheItem>(items.values());
        out.writeInt(snapshot.size());
        for (CacheItem item : snapshot) {
            out.writeUTF(item.fileName);
            out.writeUTF(item.path);
            out.writeBoolean(item.complete);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * A download that was under way when the map was written is not under way any more, so it is
     * read back as queued, which the list's sync pass resumes.
     */
    void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(in.readUTF());
            item.path = in.readUTF();
            item.complete = in.readBoolean();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            if (item.status == CacheItem.CacheStatus.DOWNLOADING) {
                item.status = CacheItem.CacheStatus.QUEUED;
            }
            item.progress = in.readInt();
            items.put(item.fileName, item);
        }
    }
}
