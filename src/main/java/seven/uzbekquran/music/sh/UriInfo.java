package seven.uzbekquran.music.sh;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

/**
 * What a metadata probe found in a file: title, artist, album, year and bitrate (bits per second,
 * 0 when unknown). uri is the probed file, null for a bundled asset opened by descriptor.
 */
public class UriInfo {

    public interface Listener {
        void onUriInfoRetrieved(AudioItem item, UriInfo info);

        void onUriInfoCancelled();

        void onUriInfoError(AudioItem item, String errorMessage);
    }

    public final String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public int bitrate;

    public UriInfo(String uri) {
        this.uri = uri;
    }

    /** Reads the metadata of the retriever's data source. */
    void read(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String rate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (rate != null) {
            bitrate = Integer.parseInt(rate);
        }
    }

    /**
     * The item the listener gets: the uri, the found title (else the uri's last segment) and, as
     * its description, the found artist, album and year, one a line.
     */
    AudioItem toAudioItem() {
        String itemTitle = title != null && title.length() > 0 ? title : lastSegment(uri);
        StringBuilder description = new StringBuilder();
        for (String value : new String[]{artist, album, year}) {
            if (value != null && value.length() > 0) {
                if (description.length() > 0) {
                    description.append('\n');
                }
                description.append(value);
            }
        }
        return new AudioItem(uri, itemTitle, description.toString(), AudioItem.Type.FILE);
    }

    /** The found bitrate (in kbps, status online) as a TrackInfo; empty when none was found. */
    public TrackInfo getTrackInfo() {
        if (bitrate <= 0) {
            return TrackInfo.empty();
        }
        return new TrackInfo(1, 0, 0, 0, 0, bitrate / 1000, "");
    }

    /** The last path segment of a uri, or the uri itself when it has none; null for no uri. */
    static String lastSegment(String uri) {
        if (uri == null) {
            return null;
        }
        String segment = Uri.parse(uri).getLastPathSegment();
        return segment != null && segment.length() > 0 ? segment : uri;
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            // nothing was written; the probe's outcome stands
        }
    }

    /**
     * A metadata probe of one data source: UriInfoTask for a remote uri, AssetProbeTask for a
     * bundled asset. It answers the UriInfo found, and the item built from it, to the listener.
     */
    abstract static class ProbeTask<Params> extends LoadTask<Params> {

        private final Listener listener;

        ProbeTask(Listener listener) {
            this.listener = listener;
        }

        /** The probed uri, null when the source has none. */
        abstract String uriOf(Params source);

        abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

        @Override
        protected Object doInBackground(Params... sources) {
            UriInfo info = new UriInfo(uriOf(sources[0]));
            item = info.toAudioItem();
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, sources[0]);
                info.read(retriever);
                item = info.toAudioItem();
                return info;
            }
            catch (RuntimeException e) {
                return e;
            }
            finally {
                release(retriever);
            }
        }

        @Override
        protected void onLoaded(AudioItem item, Object result) {
            listener.onUriInfoRetrieved(item, (UriInfo) result);
        }

        @Override
        protected void onLoadCancelled() {
            listener.onUriInfoCancelled();
        }

        @Override
        protected void onLoadError(AudioItem item, String errorMessage) {
            listener.onUriInfoError(item, errorMessage);
        }
    }
}
