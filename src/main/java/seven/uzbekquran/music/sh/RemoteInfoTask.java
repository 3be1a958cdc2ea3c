/*
 * Finds a live stream's name, description and server state in the background. It first opens the
 * stream only to read its icy headers into the item. It then requests the SHOUTcast status page on
 * the same host and port and parses it into a TrackInfo. doInBackground returns either that
 * TrackInfo or the exception that stopped it, rather than throwing. The three load callbacks pass
 * each outcome to the Listener.
 */
package seven.uzbekquran.music.sh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's info: its name and description from the stream's icy-name and
 * icy-description headers, and the server's state from its SHOUTcast status page
 * http://host:port/7.html, whose body is
 * "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"
 * inside html and body tags (the song title may hold commas).
 */
public class RemoteInfoTask extends LoadTask<String> {

    public interface Listener {
        void onTrackInfoLoaded(AudioItem item, TrackInfo info);

        void onTrackInfoCancelled();

        void onTrackInfoError(AudioItem item, String errorMessage);
    }

    /**
     * This limit applies to connecting and to each read, for both requests.
     */
    private static final int TIMEOUT_MS = 15000;

    private final Listener listener;

    public RemoteInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        String uri = uris[0];
        // The item is built before any network work, so it holds defaults even when a later step
        // fails: the title is the uri's last segment (a uri ending in "/live" gives "live") and
        // the description is the uri.
        item = new AudioItem(uri, UriInfo.lastSegment(uri), uri, AudioItem.Type.LIVE_STREAM);
        try {
            // Only the stream's headers are read; its audio is left unread.
            URL streamUrl = new URL(uri);
            HttpURLConnection stream = open(streamUrl);
            try {
                String name = stream.getHeaderField("icy-name");
                String description = stream.getHeaderField("icy-description");
                // A missing or empty header keeps the default from the uri.
                if (name != null && name.length() > 0) {
                    item.title = name;
                }
                if (description != null && description.length() > 0) {
                    item.description = description;
                }
            }
            finally {
                // Disconnecting drops the stream before its body is read, so no audio is
                // downloaded.
                stream.disconnect();
            }

            // getPort() is -1 when the uri names no port, and this URL constructor then uses the
            // protocol's default port. A stream on port 8000 is asked for /7.html on port 8000.
            HttpURLConnection page = open(new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html"));
            // A SHOUTcast v1 server answers a non-browser client with the stream instead of the page.
            page.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                return parseStatusPage(read(page.getInputStream()));
            }
            finally {
                page.disconnect();
            }
        }
        catch (IOException | RuntimeException e) {
            // NumberFormatException from parsing is a RuntimeException, so a malformed number is
            // returned here too.
            return e;
        }
    }

    private static HttpURLConnection open(URL url) throws IOException {
        // Nothing connects yet; the first getHeaderField or getInputStream call makes the request.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    /**
     * Reads to end of stream, decodes the bytes as UTF-8, and closes the stream even when a read
     * fails.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
        finally {
            in.close();
        }
    }

    private static TrackInfo parseStatusPage(String page) throws IOException {
        // Removes the tags, then splits into at most 7 fields so the commas of the song title stay
        // in it. For example, "<html><body>3,1,10,100,5,128,A, B</body></html>" gives the fields
        // 3, 1, 10, 100, 5, 128 and "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Not a status page: " + page);
        }
        // The order is changed to the constructor's: status first, then current, peak, max and
        // unique listeners and the bitrate. The example above gives status 1, current 3, peak 10,
        // max 100, unique 5, bitrate 128.
        return new TrackInfo(Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[0].trim()),
                Integer.parseInt(fields[2].trim()),
                Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()),
                Integer.parseInt(fields[5].trim()),
                fields[6].trim());
    }

    @Override
    protected void onLoaded(AudioItem item, Object result) {
        // doInBackground returns only a TrackInfo or an exception, and this cast expects the
        // TrackInfo.
        listener.onTrackInfoLoaded(item, (TrackInfo) result);
    }

    @Override
    protected void onLoadCancelled() {
        listener.onTrackInfoCancelled();
    }

    @Override
    protected void onLoadError(AudioItem item, String errorMessage) {
        listener.onTrackInfoError(item, errorMessage);
    }
}
