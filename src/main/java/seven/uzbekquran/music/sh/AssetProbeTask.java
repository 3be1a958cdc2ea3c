package seven.uzbekquran.music.sh;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Probes the metadata of a bundled asset through its AssetFileDescriptor, which it closes. The
 * descriptor carries no name, so the item it answers has no uri and only the title found.
 */
public class AssetProbeTask extends UriInfo.ProbeTask<AssetFileDescriptor> {

    public AssetProbeTask(UriInfo.Listener listener) {
        super(listener);
    }

    @Override
    String uriOf(AssetFileDescriptor descriptor) {
        return null;
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) {
        retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        try {
            return super.doInBackground(descriptors);
        }
        finally {
            try {
                descriptors[0].close();
            }
            catch (IOException e) {
                // the probe's outcome stands
            }
        }
    }
}
