package seven.uzbekquran.music.sh;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Probes the metadata of a remote file, given by its uri. */
public class UriInfoTask extends UriInfo.ProbeTask<String> {

    public UriInfoTask(UriInfo.Listener listener) {
        super(listener);
    }

    @Override
    String uriOf(String uri) {
        return uri;
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
