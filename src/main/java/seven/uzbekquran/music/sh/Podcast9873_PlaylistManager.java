/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through LocalBroadcastManager. A load reads a
 * Playlist.PlaylistFile, checks its age and hands the Playlist to AudioService. An expand builds a
 * Playlist from four string-array resources for the current playlist and may then save it. The
 * result of a load or expand goes into the static currentPlaylist, which later expand and save
 * requests read. Each step also stores a LoadStatus in private SharedPreferences so other
 * components can query progress through readStatus, and cancel intents take effect in
 * onStartCommand before they are queued.
 */
package seven.uzbekquran.music.sh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads/saves playlists outside the UI thread.
 */
public class Podcast9873_PlaylistManager extends IntentService {

    /**
     * Default staleness limit for load intents that carry no EXTRA_MAX_AGE_MILLISECS;
     * onHandleIntent multiplies it by 1000, so 86,400 seconds becomes 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_SECS = 24*60*60; // 24 hours

    /**
     * Extra keys use this prefix while actions and broadcasts use getActionPrefix(), so senders
     * and receivers must use these constants rather than rebuild the strings.
     */
    private static final String EXTRA_PREFIX = "seven.uzbekquran.music.sh.PlaylistManager.";

    /**
     * These call getActionPrefix() during static initialization; it only returns a literal, so it
     * works although it is declared further down.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * A value of 0 or less turns the staleness check off, which is what createLoadIntent sends.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; a missing filename still reaches
     * savePlaylist, which then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Static, so it outlives a single intent and service instance within the process; set by
     * successful loads and expands and by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    private static final String PREFS_NAME = "seven.uzbekquran.music.sh.Podcast9873.PlaylistManager";
    /**
     * Key under which setStatus stores the LoadStatus name, so readStatus can answer from any
     * Context.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
     * name. Volatile because onDestroy and onStartCommand run on the main thread while
     * onHandleIntent runs on the worker.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Set only by a cancel intent and never reset, so once cancelled this service instance reports
     * every later load or expand as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Published while in use so cancel handling and onDestroy can mark the running file or
     * expander as cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public Podcast9873_PlaylistManager() {
        super(Podcast9873_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sends a max age of 0, so loadPlaylist skips the staleness check and accepts a saved file of
     * any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null /* uri */, context, Podcast9873_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Don't check "staleness" of playlist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Returns the broadcast action prefix for the service */
    public static String getActionPrefix() {
        return "seven.uzbekquran.music.sh.Podcast9873.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file still loading is marked cancelled when the service goes away, but while the
        // status is SAVING a file being written is left alone.
        if (status != LoadStatus.SAVING && playlistFile != null
                && (playlistFile.state == Playlist.PlaylistFile.FileState.LOADING || playlistFile.state == Playlist.PlaylistFile.FileState.SAVING)) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is stored before any checks, so isLoadingOrExpanding reports true from here
            // on.
            setStatus(LoadStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long staleAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_SECS * 1000);

            // An empty or missing filename fails at once; the error broadcast then has no filename
            // extra when it was null.
            if (filename == null || "".equals(filename)) {

                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);

                return;
            }

            Playlist playlist = loadPlaylist(filename, staleAgeMillis);

            // Results are reported only when neither the service, the file nor the expander was
            // cancelled; otherwise control falls through to CANCELLED_LOADING below.
            if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {

                if (playlist != null) {

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast goes out, so receivers
                        // calling getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    return;
                }

                // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                return;
            }

            // Reached only after a cancel; this overwrites whatever status loadPlaylist stored.
            setStatus(LoadStatus.CANCELLED_LOADING);
            broadcastError(filename, null);

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(LoadStatus.EXPANDING);

            // Works on one read of the static field for the whole expand; without a current
            // playlist the expand fails with ERROR_EXPANDING and no ids in the broadcast.
            Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlistToExpand.id;

            // Absent ids default to 0, and Resources.getStringArray throws NotFoundException for
            // an id that does not exist, so callers must supply all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            final boolean saveAfterExpanding =
                    (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist playlist = null;

            // A cancel that came before expansion starts ends with CANCELLED_EXPANDING and the
            // playlist id.
            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;

            } else if (playlistToExpand != null) {

                // Get resources for tracks to expand.
                Resources resources = getResources();

                if (resources != null) {

                    // Expand the tracks.
                    playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                    if (playlistExpander != null) {

                        String[] tracksToExpand = resources.getStringArray(filesResId);
                        String[] tracksTitlesToExpand = resources.getStringArray(titlesResId);
                        String[] tracksDescriptionsToExpand = resources.getStringArray(descriptionsResId);
                        String[] tracksTypesToExpand = resources.getStringArray(trackTypesResId);

                        // Copy the playlist's settings to the expander.
                        playlistExpander.uriMode = playlistToExpand.uriMode;
                        playlistExpander.basePath = playlistToExpand.basePath;
                        playlistExpander.baseUri = playlistToExpand.baseUri;
                        playlistExpander.fileExtension = playlistToExpand.fileExtension;

                        // Expand the audio track resources.
                        playlist = playlistExpander.expand(tracksToExpand, tracksTitlesToExpand, tracksDescriptionsToExpand, tracksTypesToExpand).getPlaylist();
                    }
                }
            }

            // Cancellation during expand is checked after it returns, so a playlist built by a
            // cancelled expander is dropped instead of published.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(LoadStatus.EXPANDED);
                // AudioService gets the expanded playlist, which also becomes currentPlaylist.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs on the same worker thread after the broadcast, so the status moves
                // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {

            setStatus(LoadStatus.SAVING);

            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            Playlist playlistToSave = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlistToSave, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Handled here, before the intent is queued, so the flag reaches work the worker is busy
        // with; the queued cancel intent later does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which again checks the file and expander
            // states.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the Playlist only when the file reads without error or cancel and is fresh enough;
     * every other path returns null and leaves the status that says why.
     */
    private Playlist loadPlaylist(String filename, long staleAgeMillis) {

        Playlist result = null;

        // Stored in the field before reading so a cancel can mark it while load is running.
        playlistFile = new Playlist.PlaylistFile();

        // Load the playlist.
        if (playlistFile != null) {

            try {

                // The time is taken before the read, so read duration does not count toward the
                // age.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // Returns null. A file that ended in ERROR sets ERROR_LOADING; a cancel leaves the
                // status LOADING, and the caller's cancel checks decide what is reported.
                if (playlistFile.state == Playlist.PlaylistFile.FileState.ERROR) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
                if (playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.FileState.ERROR) {
                    return result;
                }

                // Example: a file stamped 25 hours ago under the default limit gives an age of
                // 90,000,000 ms, above 86,400,000, so the result is STALE.
                long age = now - playlistFile.timestamp;

                // A negative age is treated as stale.
                if (staleAgeMillis > 0 && (age < 0 || age > staleAgeMillis)) {
                    setStatus(LoadStatus.STALE);
                    return null;
                }

                result = new Playlist(playlistFile, this);
                setStatus(LoadStatus.FRESH);

                // AudioService receives the playlist here, before onHandleIntent checks for
                // cancels and sends its broadcast.
                AudioService.onPlaylistLoaded(result);

            } catch (FileNotFoundException x) {
                // This catch must come before IOException, of which FileNotFoundException is a
                // subclass; a missing file ends as NOT_FOUND, not as an error.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the playlist into the app's private storage under filename, replacing any earlier
     * file, then broadcasts PLAYLIST_SAVED; any failure sets ERROR_SAVING and sends an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {

        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(LoadStatus.SAVING);

        // Published in the field so onDestroy and cancel handling can see the file being written.
        playlistFile = new Playlist.PlaylistFile(playlistToSave);
        if (playlistFile == null) {
            return;
        }

        try {

            playlistFile.state = Playlist.PlaylistFile.FileState.SAVING;
            DataOutputStream out = null;
            try {
                out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                playlistFile.write(out);
                playlistFile.state = Playlist.PlaylistFile.FileState.SAVED;
            } catch (IOException e) {
                // Marks the file ERROR and rethrows, so the outer catch reports the failure after
                // the finally block closes the stream.
                playlistFile.state = Playlist.PlaylistFile.FileState.ERROR;
                throw e;
            } finally {
                if (out != null) {
                    // Flushing pushes the buffered bytes to the file; an IOException from flush or
                    // close also reaches the outer catch.
                    out.flush();
                    out.close();
                }
            }

            setStatus(LoadStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status rather than a field, so it answers even when no instance of this
     * service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored string that names no LoadStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String name = prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name());
            result = LoadStatus.valueOf(name);
        }
        return result;
    }

    /**
     * Keeps the field and the preference in step; commit writes synchronously, so a readStatus
     * right after sees the new value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the current status field, so callers set the failure status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Replaces the playlist that later expand and save intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
