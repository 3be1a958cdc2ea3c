package seven.uzbekquran.music.sh;

/**
 * Told of every status change of a cache item, keyed by the track's uri.
 */
public interface StatusListener {
    void onStatusChange(String file, CacheItem.CacheStatus status);
}
