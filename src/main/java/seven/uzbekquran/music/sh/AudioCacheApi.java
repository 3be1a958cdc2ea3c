package seven.uzbekquran.music.sh;

/**
 * What the list adapter reads from the audio cache: an item's saved play position and status.
 */
public interface AudioCacheApi {
    int getItemProgress(String fromUri);

    CacheItem.CacheStatus getItemStatus(String fromUri);
}
