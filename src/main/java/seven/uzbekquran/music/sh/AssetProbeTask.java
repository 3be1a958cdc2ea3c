package seven.uzbekquran.music.sh;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Probes the metadata of a bundled asset through its AssetFileDescriptor, which it closes. The
 * descriptor carries no name, so the item it answers has no uri and only the title found.
 */
public class AssetProbeTask extends LoadTask<AssetFileDescriptor> {

    private final UriInfo.Listener listener;

    public AssetProbeTask(UriInfo.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        UriInfo info = new UriInfo(null);
        item = info.toAudioItem();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            info.read(retriever);
            item = info.toAudioItem();
            return info;
        }
        catch (RuntimeException e) {
            return e;
        }
        finally {
            UriInfo.release(retriever);
            try {
                descriptor.close();
            }
            catch (IOException e) {
                // the probe's outcome stands
            }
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
