package seven.uzbekquran.music.sh;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index (-1 = none) and the modes that move it. The id is the
 * bundled folder the playlist belongs to, so it stays the same across loads and expansions.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum ListMode { MANUAL }

    /** MANUAL: the user asked for another track. AUTOMATIC: the current track ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    private static final Random random = new Random();

    public String id;
    public String name;
    public String url;
    public String folder;
    public String source;
    public String detailActivity;
    /** The activity that shows the tracks; the episode screen adopts a service playlist it names. */
    public String activityClassName;
    /** Contained in the class names of the playlist's screens: the folder's top directory. */
    public String classNameKeyword;
    public String uriMode;
    public String basePath;
    public String baseUri;
    public String fileExtension;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ListMode listMode = ListMode.MANUAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public List<AudioItem> items = new ArrayList<AudioItem>();

    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist that a loaded file holds. */
    public Playlist(PlaylistFile file, Context context) {
        Playlist loaded = file.playlist;
        id = loaded.id;
        name = loaded.name;
        url = loaded.url;
        folder = loaded.folder;
        source = loaded.source;
        detailActivity = loaded.detailActivity;
        activityClassName = loaded.activityClassName;
        classNameKeyword = loaded.classNameKeyword;
        uriMode = loaded.uriMode;
        basePath = loaded.basePath;
        baseUri = loaded.baseUri;
        fileExtension = loaded.fileExtension;
        playbackOrder = loaded.playbackOrder;
        repeatMode = loaded.repeatMode;
        listMode = loaded.listMode;
        items = loaded.items;
    }

    /** Playlists compare by their fields as they are, so there is nothing to set up. */
    public static void prepare() {
    }

    /** True when the list comes from the track arrays rather than from the bundled folder alone. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getStringArray(R.array.Podcast9873_track_files).length > 0;
    }

    public int size() { return items.size(); }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (ValueComparer.equal(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() { return currentIndex; }

    public void setCurrentIndex(int index) { currentIndex = index; }

    public boolean isCurrentIndex(int index) { return index == currentIndex; }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    /**
     * Moves to the track before the current one (a random other one when shuffling). Before the
     * first track it wraps to the last only with ALL_TRACKS. Returns false, leaving the index
     * as it was, when there is no track to move to.
     */
    public boolean previous() {
        return move(-1);
    }

    /**
     * Moves to the track after the current one (a random other one when shuffling). After the last
     * track it wraps to the first only with ALL_TRACKS. With ONE_TRACK an AUTOMATIC advance stays
     * on the current track, while a MANUAL one moves on. Returns false, leaving the index as it
     * was, when there is no track to play next.
     */
    public boolean next(AdvanceMode mode) {
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return move(1);
    }

    /** One step (-1 or 1) through the list, wrapping only with ALL_TRACKS; shuffled, a random other track. */
    private boolean move(int step) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int index;
        if (playbackOrder == PlaybackOrder.SHUFFLE && count > 1) {
            index = randomOtherIndex(count);
        } else {
            index = currentIndex + step;
            if (index < 0 || index >= count) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                index = step > 0 ? 0 : count - 1;
            }
        }
        currentIndex = index;
        return true;
    }

    private int randomOtherIndex(int count) {
        if (!isValidIndex(currentIndex)) {
            return random.nextInt(count);
        }
        int index = random.nextInt(count - 1);
        return index >= currentIndex ? index + 1 : index;
    }

    public boolean isSameAs(Playlist other) {
        return other != null && ValueComparer.equal(id, other.id);
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("url", url);
        json.put("folder", folder);
        json.put("source", source);
        json.put("detailActivity", detailActivity);
        json.put("activityClassName", activityClassName);
        json.put("classNameKeyword", classNameKeyword);
        json.put("uriMode", uriMode);
        json.put("basePath", basePath);
        json.put("baseUri", baseUri);
        json.put("fileExtension", fileExtension);
        json.put("playbackOrder", playbackOrder.name());
        json.put("repeatMode", repeatMode.name());
        json.put("listMode", listMode.name());
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("uri", item.uri);
            itemJson.put("title", item.title);
            itemJson.put("description", item.description);
            itemJson.put("dateText", item.dateText);
            itemJson.put("album", item.album);
            itemJson.put("artist", item.artist);
            itemJson.put("author", item.author);
            itemJson.put("source", item.source);
            itemJson.put("duration", item.duration);
            itemJson.put("type", item.type.name());
            array.put(itemJson);
        }
        json.put("items", array);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = optString(json, "id");
        playlist.name = optString(json, "name");
        playlist.url = optString(json, "url");
        playlist.folder = optString(json, "folder");
        playlist.source = optString(json, "source");
        playlist.detailActivity = optString(json, "detailActivity");
        playlist.activityClassName = optString(json, "activityClassName");
        playlist.classNameKeyword = optString(json, "classNameKeyword");
        playlist.uriMode = optString(json, "uriMode");
        playlist.basePath = optString(json, "basePath");
        playlist.baseUri = optString(json, "baseUri");
        playlist.fileExtension = optString(json, "fileExtension");
        playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.listMode = ListMode.valueOf(json.getString("listMode"));
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject itemJson = array.getJSONObject(i);
            AudioItem item = new AudioItem(optString(itemJson, "uri"), optString(itemJson, "title"),
                    optString(itemJson, "description"), AudioItem.Type.valueOf(itemJson.getString("type")));
            item.dateText = optString(itemJson, "dateText");
            item.album = optString(itemJson, "album");
            item.artist = optString(itemJson, "artist");
            item.author = optString(itemJson, "author");
            item.source = optString(itemJson, "source");
            item.duration = itemJson.optInt("duration");
            playlist.items.add(item);
        }
        return playlist;
    }

    /** A missing key (JSONObject.put drops null values) reads back as null. */
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * The playlist as saved in an app private file: the playlist's JSON with the time it was
     * written ("timestamp", milliseconds).
     */
    public static class PlaylistFile {

        public enum FileState { NEW, LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

        public volatile FileState state = FileState.NEW;
        public long timestamp;

        private Playlist playlist;

        public PlaylistFile() { }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException. A cancel that arrives while
         * reading leaves the state CANCELLED and nothing loaded.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject read = new JSONObject(bytes.toString("UTF-8"));
                timestamp = read.getLong("timestamp");
                playlist = fromJson(read);
            } catch (JSONException | IllegalArgumentException x) {
                state = FileState.ERROR;
                throw new IOException(x);
            }
            state = FileState.LOADED;
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject written = playlist.toJson();
                timestamp = System.currentTimeMillis();
                written.put("timestamp", timestamp);
                out.write(written.toString().getBytes("UTF-8"));
            } catch (JSONException x) {
                throw new IOException(x);
            }
        }

        public boolean isCancelled() { return state == FileState.CANCELLED; }
    }

    /**
     * Builds a playlist: from the bundled folder (build with a context), or from the four track
     * arrays (expand). The folder and modes set on the expander are copied to the result.
     */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;
        public String folder;
        public ListMode listMode = ListMode.MANUAL;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivity;
        public String uriMode;
        public String basePath;
        public String baseUri;
        public String fileExtension;

        private Context context;
        private String name;
        private Playlist playlist;

        /** The playlist is named after the app. */
        public PlaylistExpander(Context context) {
            this.context = context;
            this.name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        /** Expands again the playlist with this id, which is its folder. */
        public PlaylistExpander(String id, String name) {
            this.folder = id;
            this.name = name;
        }

        public PlaylistExpander withContext(Context context) {
            this.context = context;
            return this;
        }

        /** The playlist, with the files of the bundled folder when the expander has a context. */
        public Playlist build() {
            Playlist result = newPlaylist();
            if (context != null) {
                try {
                    for (String file : context.getAssets().list(folder)) {
                        int dot = file.lastIndexOf('.');
                        String title = dot > 0 ? file.substring(0, dot) : file;
                        result.items.add(new AudioItem(file, title, "", AudioItem.Type.FILE));
                    }
                } catch (IOException x) {
                    // an unreadable folder lists no tracks
                }
            }
            return result;
        }

        /**
         * Builds the playlist from the track arrays (types are AudioItem.Type names). A cancel
         * between two tracks stops it with no playlist.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            Playlist result = newPlaylist();
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                result.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            if (isCancelled()) {
                return this;
            }
            playlist = result;
            state = ExpandState.DONE;
            return this;
        }

        private Playlist newPlaylist() {
            Playlist result = new Playlist();
            result.id = folder;
            result.name = name;
            result.folder = folder;
            result.detailActivity = detailActivity;
            result.activityClassName = detailActivity;
            result.classNameKeyword = folder != null ? folder.split("/")[0] : null;
            result.listMode = listMode;
            result.playbackOrder = playbackOrder;
            result.repeatMode = repeatMode;
            result.uriMode = uriMode;
            result.basePath = basePath;
            result.baseUri = baseUri;
            result.fileExtension = fileExtension;
            return result;
        }

        public Playlist getPlaylist() { return playlist; }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() { return state == ExpandState.CANCELLED; }
    }
}
