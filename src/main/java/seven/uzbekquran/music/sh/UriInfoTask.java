package seven.uzbekquran.music.sh;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Probes the metadata of a remote file, given by its uri. */
public class UriInfoTask extends LoadTask<String> {

    private final UriInfo.Listener listener;

    public UriInfoTask(UriInfo.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        UriInfo info = new UriInfo(uris[0]);
        item = info.toAudioItem();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(info.uri, new HashMap<String, String>());
            info.read(retriever);
            item = info.toAudioItem();
            return info;
        }
        catch (RuntimeException e) {
            return e;
        }
        finally {
            UriInfo.release(retriever);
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
