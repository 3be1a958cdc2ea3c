package seven.uzbekquran.music.sh;

/**
 * What a stream server's status page tells about a live stream: status (0 offline), listener
 * counts, bitrate in kbps and the title of the song playing. empty() stands for "nothing known".
 */
public class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String streamTitle;

    public TrackInfo(int status, int currentListeners, int peakListeners, int maxListeners,
                     int uniqueListeners, int bitrate, String streamTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
