package seven.uzbekquran.music.sh;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is the track's location and the audio cache's key: a bundled asset
 * is named relative to the playlist folder, anything with a scheme is remote.
 */
public class AudioItem implements Parcelable {

    /** A track type, as the Podcast9873_track_types array names it. */
    public enum Type {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    /** The release date as given, e.g. "Tue, 10 Jun 2025 10:00:00 GMT". */
    public String dateText;
    public String album;
    public String artist;
    public String author;
    public String source;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        dateText = in.readString();
        album = in.readString();
        artist = in.readString();
        author = in.readString();
        source = in.readString();
        duration = in.readInt();
        type = Type.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Two items are the same track when uri and title agree. */
    public boolean isSameAs(AudioItem other) {
        return other != null && ValueComparer.equal(uri, other.uri) && ValueComparer.equal(title, other.title);
    }

    /** True when both items play the same file, whatever their titles. */
    public boolean matchesFile(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean tracksMatch(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /** A file bundled in the playlist's asset folder: a uri without a scheme. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    /** A copy on this device: a file: uri or path. */
    public boolean isCached() {
        return uri != null && (uri.startsWith("file:") || uri.startsWith("/"));
    }

    /** Plays from this device without the network: a bundled asset or a local file. */
    public boolean isLocalFile() {
        return isAsset() || isCached();
    }

    /** A remote file that the audio cache can fetch. */
    public boolean isDownloadable() {
        return !type.isLiveStream() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Only a live stream has no file to fetch and is always played from the network. */
    public boolean isStreamable() {
        return type.isLiveStream();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(dateText);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(author);
        out.writeString(source);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
