package seven.uzbekquran.music.sh;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click, item-click and item-menu listener, so refreshList passes this
 * activity into several argument slots of the PodcastAdapter constructor, and list taps and long
 * presses come back to onItemClick and onCreateItemMenu.
 */
public class Podcast9873 extends AndromoActivity implements View.OnClickListener, PodcastAdapter.OnItemClickListener, PodcastAdapter.OnItemMenuListener
{
    /**
     * Static, so it is shared by every instance of the screen. When false, onCreateItemMenu leaves
     * out the download and download-and-play entries for a downloadable item, but it still offers
     * the cancel, stream, pause, stop and rewind entries that apply.
     */
    private static boolean cacheDownloadEnabled = true;

    /**
     * Shared gate that isAdEligible asks, with the key "none", whether ads may be shown for this
     * screen.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Found in onCreate; most later code casts its adapter to PodcastAdapter, so the adapter set
     * by refreshList is the only kind this screen uses.
     */
    protected RecyclerView recyclerView;
    /**
     * Shared by refreshList, which scrolls to the saved index, and savePosition, which reads the
     * first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Every receiver is registered in onStart and unregistered in onStop through this one
     * instance, because LocalBroadcastManager only unregisters a receiver on the manager that
     * registered it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Stays -1 until onCreate finds this class's name in R.array.activity_000_classes; the share
     * actions pass it to ActivityTitles.get for their fallback text.
     */
    int activityIndex = -1;

    /**
     * pendingRequest and pendingPosition hold the ringtone menu group and the adapter position
     * while a permission or write-settings prompt is open. They are -1 when nothing is pending,
     * and the denial, cancel and result paths reset both to -1.
     */
    private int pendingRequest = -1;
    private int pendingPosition = -1;

    // temp data saved across instances
    private int lastSelection;
    /**
     * True while the track info dialog is showing; it is saved and restored across recreation, and
     * onCreate then asks the playlist manager for a load with a zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * Set from Playlist.isExpandable. It decides whether onCreate asks the manager to load the
     * playlist or builds it from resources, and it gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoPlayTrack is set, refreshList or the audio connection starts
     * track 0 once, under the same stopped-or-paused-elsewhere rule that applies to autoPlayTrack.
     */
    private boolean autoPlayPending;
    private boolean instanceRetained;
    /**
     * Last message shown in the title view; saved in onSaveInstanceState so onCreate can put the
     * same text back after recreation.
     */
    private String statusText;
    /**
     * The refresh action item, found in onCreateOptionsMenu only when needsRefresh is set; it is
     * null otherwise, and the spinner methods check for that.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner start that was asked for before the options menu existed;
     * onCreateOptionsMenu starts the spinner once the refresh item is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and survives recreation through the saved state.
     */
    private boolean needsRefresh;

    // track info dialog data
    String trackTitle;
    /**
     * These track info fields are filled by showTrackInfo on the handler's thread, read by
     * onPrepareDialog and saved in onSaveInstanceState so the dialog can be rebuilt after
     * recreation. showTrackInfo sets album, artist and year to empty strings, so onPrepareDialog
     * hides those rows.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The item whose info is being fetched; non-null means the progress dialog has work in flight.
     * It is saved as a parcelable so a recreated activity knows to restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it, and
     * the listeners clear it when they finish.
     */
    LoadTask loadTask;
    /**
     * Compared by isNewErrorPage with a stream URI: a live stream whose URI equals this value gets
     * empty info at once instead of a remote lookup. Declared volatile so a write on any thread is
     * seen by later reads on another.
     */
    volatile String lastErrorPage;

    /**
     * Name passed to the cache service's setCurrentFile whenever the cache is bound or rebound; a
     * LOADED broadcast naming it starts a new sync pass.
     */
    private static final String PLAYLIST_ARCHIVE_FILENAME = "audio_cache.dat";
    /**
     * Archive merged into the current cache file after setCurrentFile; a LOADED broadcast naming
     * it also starts a sync pass.
     */
    private static final String CACHE_ARCHIVE_FILENAME = "Podcast9873_cache.dat";
    /**
     * File the playlist manager loads, expands into and saves; buildPlayIntent also embeds it in
     * the nested load intent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast9873_playlist.json";
    /**
     * Resource playlist folder handed to every PlaylistExpander here; asset probing also prefixes
     * item URIs with the playlist's folder.
     */
    private static final String RES_PLAYLIST_FOLDER = "Podcast9873/podcast_playlist_392832_271569_9873";

    /**
     * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
     * onPrepareDialog; the two must differ.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    // context menu groups
    private static final int MI_CATEGORY_SET_RINGTONE = 1;
    /**
     * The three ringtone group ids also serve as permission request codes:
     * requestStoragePermission hands them to requestPermissions, and onRequestPermissionsResult
     * switches on them to know which sound type to set.
     */
    private static final int MI_CATEGORY_SET_NOTIFICATION_SOUND = 2;
    private static final int MI_CATEGORY_SET_ALARM_SOUND = 3;
    private static final int MI_CATEGORY_SHARE = 4;
    private static final int MI_CATEGORY_TRACK_INFO = 6;
    /**
     * Download and playback group ids; onCreateItemMenu adds entries with these as the group and
     * the adapter position as the item id, and onContextItemSelected switches on the group.
     */
    static final int MI_CATEGORY_DOWNLOAD_AND_PLAY = 11;
    static final int MI_CATEGORY_DOWNLOAD = 12;
    static final int MI_CATEGORY_CANCEL = 13;
    static final int MI_CATEGORY_STREAM = 14;
    static final int MI_CATEGORY_PLAY = 15;
    static final int MI_CATEGORY_PAUSE = 16;
    static final int MI_CATEGORY_STOP = 17;
    static final int MI_CATEGORY_REWIND = 18;
    static final int MI_CATEGORY_DELETE = 19;

    /**
     * Builds the lowercased prefix plus "_event", giving "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Opens the episode screen for the tapped row. The playlist is published through the manager's
     * static setCurrentPlaylist so the episode screen can reach the same list, and the start is
     * deferred until any interstitial has run. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast9873_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast9873_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.runAfterInterstitial(this, new StartActivityRunnable(this, intent));
    }

    /**
     * Builds a PendingIntent that starts AudioService with the PLAY action, the track index,
     * player type 2, the playlist id when there is a playlist, the manager's action prefix and the
     * title when it is non-empty. It also embeds a second PendingIntent that asks the playlist
     * manager to load PLAYLIST_FILENAME. Download-and-play hands the result to the cache service
     * as its autoplay intent.
     */
    static PendingIntent buildPlayIntent(Context context, Playlist playlist, int position, String trackName, int requestCode) {
        Intent playIntent = new Intent("seven.uzbekquran.music.sh.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("seven.uzbekquran.music.sh.extra.TRACK_INDEX", position);
        playIntent.putExtra("seven.uzbekquran.music.sh.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("seven.uzbekquran.music.sh.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("seven.uzbekquran.music.sh.extra.PLAYLIST_MANAGER_PREFIX", Podcast9873_PlaylistManager.getActionPrefix());
        if (trackName != null && !trackName.isEmpty()) {
            playIntent.putExtra("seven.uzbekquran.music.sh.extra.TITLE", trackName);
        }
        Intent playlistLoadIntent = Podcast9873_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // The nested intent gets its own request code from NotificationIds.next, so it is not
        // matched with the outer PendingIntent, which uses the caller's code.
        PendingIntent playlistPendingIntent = PendingIntent.getService(context, NotificationIds.next(), playlistLoadIntent, 0);
        playIntent.putExtra("seven.uzbekquran.music.sh.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
        // With flags 0, an existing PendingIntent with the same request code and an equal intent
        // is returned unchanged, so callers pass a fresh code from NotificationIds.next to get the
        // extras set here.
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the "listening to" share text. With a title it appends the album, artist and date in
     * parentheses, then the URI; without a title it falls back on the URI alone. Example: title
     * "Ep 1", artist "Ann", no album or date, URI "ep1.mp3" gives "Ep 1 (Ann) ep1.mp3" inside the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                // fall back on the track's URI
                String uri = item.uri;
                if (uri != null && uri.length() > 0) description = item.uri;
            } else {
                String album = item.album;
                String artist = item.artist;
                String releaseDate = item.dateText;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;
                String text = title;
                // Parentheses are added only when at least one of album, artist or date is
                // present; a bare title is followed by just a space and the URI.
                if (hasAlbum || hasArtist || hasReleaseDate) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasReleaseDate) {
                            // Each branch parses the stored date text and formats it as an
                            // abbreviated date in the device locale, joined to what comes before
                            // by a comma except when the date stands alone.
                            Date date = DateParser.parse(releaseDate);
                            text += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasReleaseDate) {
                            Date date = DateParser.parse(releaseDate);
                            text += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasReleaseDate) {
                        Date date = DateParser.parse(releaseDate);
                        text += DateUtils.formatDateTime(this,
                                date.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    text += ")";
                }
                // The text is non-empty whenever a title exists, so one space always separates it
                // from the appended URI here.
                description = (text.length() > 0 ? text + " " : text) + item.uri;
            }
        }
        // The result is always wrapped in listening_to, so even a missing item yields the wrapper
        // text around an empty description.
        return getString(R.string.listening_to, description);
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the given age limit. The
     * answer arrives on PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("seven.uzbekquran.music.sh.Podcast9873.PlaylistManager.action.LOAD", null, this, Podcast9873_PlaylistManager.class);
        intent.putExtra("seven.uzbekquran.music.sh.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("seven.uzbekquran.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Both buttons share one listener, so callers switch on the button argument; a back press or
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows the fetched track info. The task references are cleared at once, and the dialog work
     * is posted to the activity's handler. The title gets the stream title after a blank line when
     * the info has one, and the status block lists online state, listeners, peak, maximum and
     * bitrate.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // clear track info objects
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            // can't remove other dialogs here because this runs asynchronously
            handler.post(new Runnable () {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    String title = "";
                    String shoutcast = "";
                    String artist = "";
                    String album = "";
                    String year = "";
                    String description = item.description;
                    // TrackInfo.empty() is compared by reference and marks "no info", so only the
                    // title and description are kept in that case.
                    if (info != null && info != TrackInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            title = item.title + lineBreak + lineBreak + info.getStreamTitle();
                        } else {
                            title = item.title;
                        }

                        // A status of 0 selects the offline string; any other value selects the
                        // online one.
                        shoutcast = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineBreak
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        title = item.title;
                    }

                    trackTitle = title;
                    trackArtist = artist;
                    trackAlbum = album;
                    trackYear = year;
                    trackShoutcast = shoutcast;
                    trackDescription = description;
                    // Fresh info starts at the top; onPrepareDialog scrolls the description to
                    // scrollY after layout.
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewErrorPage(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service, to the playlist and to the REPEAT_MODE preference,
     * then shows the message if there is one. Menu callers pass null and get no toast. One Toast
     * is reused, so quick taps replace its text rather than stacking toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("seven.uzbekquran.music.sh.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the preference is stored before the toast
                // appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastErrorPage; null is never treated as new.
     * Example: lastErrorPage null and url "a" gives true.
     */
    private boolean isNewErrorPage(String url) {
        return url != null && ! url.equals(lastErrorPage);
    }

    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        // False when no cache service is given or the name is null or empty, so the sync task
        // treats those entries as missing files.
        return cacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Runs a ringtone action once storage write permission is held. The request and position are
     * stored first because the dialog and permission callbacks read them later. Without permission
     * it shows a rationale dialog or requests directly, and onRequestPermissionsResult finishes
     * the work.
     */
    private void requestStoragePermission(final int requestCode, final int selectedItemPosition) {
        pendingRequest = requestCode;
        pendingPosition = selectedItemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int result) {
                                switch (result) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequest as read at click time as the request
                                        // code, so the result is matched against the stored
                                        // ringtone group.
                                        ActivityCompat.requestPermissions(Podcast9873.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequest = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequest = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // With permission already held, only the three ringtone groups act; any other code
            // just clears the pending pair.
            switch (requestCode) {
                case MI_CATEGORY_SET_RINGTONE:
                    setAsRingtone(selectedItemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MI_CATEGORY_SET_NOTIFICATION_SOUND:
                    setAsRingtone(selectedItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MI_CATEGORY_SET_ALARM_SOUND:
                    setAsRingtone(selectedItemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Stores the text for the saved state and shows it in the track title view, looking that view
     * up again whenever playTrackAt or onStop has dropped the cached reference.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    // hands the given playlist to the audio service, keeping the service's current track if it belongs to it
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the activity's playlist is this same object, or matches it in every listed
                // field, only the player state is copied. Otherwise the current track is located
                // again in the new playlist.
                Playlist.prepare();
                Playlist current = playlist;
                boolean isSamePlaylist = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ValueComparer.equal(servicePlaylist.name, current.name) ||
                                !ValueComparer.equal(servicePlaylist.id, current.id) ||
                                !ValueComparer.equal(servicePlaylist.url, current.url) ||
                                !ValueComparer.equal(servicePlaylist.folder, current.folder) ||
                                !ValueComparer.equal(servicePlaylist.playbackOrder, current.playbackOrder) ||
                                !ValueComparer.equal(servicePlaylist.source, current.source) ||
                                !ValueComparer.equal(servicePlaylist.repeatMode, current.repeatMode) ||
                                !ValueComparer.equal(servicePlaylist.listMode, current.listMode) ||
                                !ValueComparer.equal(servicePlaylist.items, current.items) ||
                                !ValueComparer.equal(servicePlaylist.detailActivity, current.detailActivity)) {
                            isSamePlaylist = false;
                        }
                    }
                    else {
                        isSamePlaylist = false;
                    }
                }
                // A different service playlist that is not isSameAs the new one means the service
                // plays another list, so the method returns without touching the service.
                if (!isSamePlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the service's index is -1 or points at a track that is not the one
                    // playing, the playing item is searched by equals and then by URI. Example:
                    // the playing episode was at index 3 and the new list adds one at the front,
                    // so it is found at 4.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.tracksMatch(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            int index = -1;
                            if (newPlaylist.items != null && item != null) {
                                for (int i = 0, listSize = newPlaylist.items.size(); i < listSize; i++) {
                                    if (item.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            position = index;
                            if (position == -1) {
                                // try to match the track by URI
                                position = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copying the player state lets the new playlist show whether the service is
                // playing, paused or stopped.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached also when the service has no playlist yet, so a freshly bound service
            // receives this list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Starts playback of one row. It sets the playlist index, reads the item through the adapter's
     * playlist, hands the playlist to the service and sends the play action with the index. Saved
     * progress goes as SEEK_TO only when getItemProgress returns 0 or more. recyclerView must
     * already be set by onCreate.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
        }
        else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("seven.uzbekquran.music.sh.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int progress = cacheService.getItemProgress(item.uri);
                if (progress >= 0) {
                    startIntent.putExtra("seven.uzbekquran.music.sh.extra.SEEK_TO", progress);
                }
            }
            startService(startIntent);
            // Dropping the cached title view makes setStatusText look it up again next time.
            titleView = null;
            // The service is bound here only when it is not bound yet; audioBinding tells onStart
            // a bind is already under way.
            if (!audioBound) {
                audioBinding = true;
                bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Asks the user, through the shared confirm dialog, to grant write-settings access. OK opens
     * the system screen for this package with request code 50, and onActivityResult then moves on
     * to requestStoragePermission with the stored request and position.
     */
    private void requestWriteSettings(final int requestCode, final int selectedItemPosition) {
        pendingRequest = requestCode;
        pendingPosition = selectedItemPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:seven.uzbekquran.music.sh"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequest = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Maps a RingtoneManager type to its label; callers pass only the ringtone, notification and
     * alarm types, and any other value throws IllegalArgumentException.
     */
    private String ringtoneLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid
     * and the item is not a live stream. For TYPE_RINGTONE only, it also requires a phone radio;
     * notification and alarm sounds are allowed without one. It then starts SetRingtoneService
     * with the item, the playlist folder and the type, and each failed check shows its own toast
     * instead.
     */
    private void setAsRingtone(int selectedItemPosition, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(selectedItemPosition) ? playlist.getItem(selectedItemPosition) : null;
                if (item != null) {
                    // live streams can't be set as ringtones
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // set ringtone designation is not allowed on wi-fi only devices
                    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    boolean isPhone = true;
                    // A missing TelephonyManager leaves isPhone true, so the ringtone is
                    // attempted.
                    if (manager != null) {
                        isPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    }
                    if (! isPhone &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("seven.uzbekquran.music.sh.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("seven.uzbekquran.music.sh.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("seven.uzbekquran.music.sh.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a resource-based playlist with the expander and publishes it as the manager's current
     * playlist before sending EXPAND. The intent carries the resource array ids for files, titles,
     * descriptions and types, the file name and the save-after flag. The spinner starts now;
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("seven.uzbekquran.music.sh.Podcast9873.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast9873_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = RES_PLAYLIST_FOLDER;
        expander.listMode = Playlist.ListMode.MANUAL;
        expander.playbackOrder = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivity = "seven.uzbekquran.music.sh.Podcast9873_Episode";
        Playlist expanded = expander.build();
        Podcast9873_PlaylistManager.setCurrentPlaylist(expanded);
        intent.putExtra("seven.uzbekquran.music.sh.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast9873_track_files);
        intent.putExtra("seven.uzbekquran.music.sh.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast9873_track_titles);
        intent.putExtra("seven.uzbekquran.music.sh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast9873_track_descriptions);
        intent.putExtra("seven.uzbekquran.music.sh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast9873_track_types);
        intent.putExtra("seven.uzbekquran.music.sh.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("seven.uzbekquran.music.sh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Pushes the current playlist into the list and runs any pending autoplay. The adapter is
     * created on the first call and updated later; its cache is replaced only by a non-null
     * service, so a missing cache does not clear one already set. The list then scrolls to the
     * saved "listIndex", defaulting to 0.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // update recycler view adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastAdapter(this, this, this, playlist, cacheService));
        }
        else {
            PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }

        // scroll to saved position
        final SharedPreferences preferences = getPreferences(android.content.Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // play indicated track
        if (playlist != null &&
                audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: play when stopped, or when paused on another playlist.
                // Example: the service is playing anything, so nothing starts, yet autoPlayTrack
                // is still reset so the request is not retried.
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistSame) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if ( autoPlayPending) {
                boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistSame) {
                    playTrackAt(0);
                }
            }
            else {
                // Nothing to autoplay, so autoPlayPending needs no reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Supplies the playback order given to every playlist this screen builds or receives, in
     * onCreate, expandPlaylist and the playlist receiver.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            }
            else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            }
            else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Saves the list position and the playlist's player state and current index in this activity's
     * preferences; refreshList reads "listIndex" back to restore the scroll.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // determine list position (-1 => list is empty, save 0)
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) means no row is fully visible, for example an empty list, and is
            // stored as 0 so the restore stays in range.
            int index = (firstPosition == RecyclerView.NO_POSITION) ? 0 : firstPosition;

            // save list position and player state
            SharedPreferences preferences = getPreferences(android.content.Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service's playlist matches this screen's by isSameAs, whatever the
     * service's play state; prev and next use it to choose who moves, and AudioServiceReceiver
     * drops broadcasts when it is false.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected final String getPrefix() {
        return "Podcast";
    }

    @Override
    protected final String getTitleText() {
        return this.getString(R.string.Podcast9873_activity_title);
    }

    /**
     * From API 23 writing system settings needs Settings.System.canWrite; earlier versions grant
     * it with the install, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Lets the shared AdGate decide, under the key "none", whether ads may appear.
     */
    @Override
    protected final boolean isAdEligible() {
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Expands the refresh item's action view as a spinner, or, before the menu exists, sets
     * progressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears progressWhenReady in both cases, so a deferred start that had not yet happened is
     * dropped.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Publishes this screen's playlist through setCurrentPlaylist, then asks the manager to SAVE
     * it under PLAYLIST_FILENAME; the PLAYLIST_SAVED broadcast that follows triggers nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("seven.uzbekquran.music.sh.Podcast9873.PlaylistManager.action.SAVE", null, this, Podcast9873_PlaylistManager.class);
        intent.putExtra("seven.uzbekquran.music.sh.PlaylistManager.extra.FILENAME", Podcast9873.PLAYLIST_FILENAME);
        Podcast9873_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Keeps the previous position only when there was one; -1 means nothing was selected before.
     */
    @Override
    protected final void onSelectionChanged(int oldAdapterPosition, int newAdapterPosition)
    {
        if (oldAdapterPosition != -1) {
            lastSelection = oldAdapterPosition;
        }
    }

    /**
     * Builds the long-press menu for one row. The item id of every entry is the adapter position,
     * so onContextItemSelected knows the row. Items not yet local or cached get download, cancel
     * and stream choices; others get play, pause, stop, rewind and delete. Share is added when
     * enabled.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int selectedItemPosition) {
        if (playlist != null && playlist.isValidIndex(selectedItemPosition)) {
            AudioItem selectedItem = playlist.getItem(selectedItemPosition);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // add group items for playlist/cache/file item options
            if (cacheService != null) {
                // check if item can be downloaded and isn't downloaded yet
                boolean isDownloadable = selectedItem == null ?
                        false :
                        selectedItem.isDownloadable() &&
                                !selectedItem.isLocalFile() &&
                                !cacheService.isCached(selectedItem.uri);
                if (isDownloadable) {
                    // check if download queue is enabled
                    if (cacheDownloadEnabled) {
                        String uri = selectedItem.uri;
                        CacheItem.CacheStatus cacheStatus = cacheService != null ?
                                cacheService.getItemStatus(uri) :
                                CacheItem.CacheStatus.NONE;
                        boolean canDownload = true;
                        // Download is hidden while the item is queued, downloading, downloaded or
                        // playing; download-and-play is also hidden while it streams.
                        if (cacheStatus == CacheItem.CacheStatus.QUEUED ||
                                cacheStatus == CacheItem.CacheStatus.DOWNLOADING ||
                                cacheStatus == CacheItem.CacheStatus.DOWNLOADED ||
                                cacheStatus == CacheItem.CacheStatus.PLAYING) {
                            canDownload = false;
                        }
                        // if the item is not being fetched, add group items to download it
                        if (canDownload) {
                            if (cacheService.getItemStatus(selectedItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(MI_CATEGORY_DOWNLOAD_AND_PLAY,
                                        selectedItemPosition,
                                        Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MI_CATEGORY_DOWNLOAD,
                                    selectedItemPosition,
                                    Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only during an active download, whatever cacheDownloadEnabled
                    // says.
                    boolean isDownloading = false;
                    if (cacheService != null) {
                        isDownloading = cacheService.getItemStatus(selectedItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    }
                    if (isDownloading) {
                        menu.add(MI_CATEGORY_CANCEL,
                                selectedItemPosition,
                                Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // add a group item to stream the item unless it is already being fetched
                    String uri = selectedItem.uri;
                    CacheItem.CacheStatus cacheStatus = cacheService != null ?
                            cacheService.getItemStatus(uri) :
                            CacheItem.CacheStatus.NONE;
                    boolean canStream = true;
                    // Stream is hidden while the item streams, downloads, is downloaded or is
                    // playing through the cache.
                    if (cacheStatus == CacheItem.CacheStatus.STREAMING ||
                            cacheStatus == CacheItem.CacheStatus.DOWNLOADING ||
                            cacheStatus == CacheItem.CacheStatus.DOWNLOADED ||
                            cacheStatus == CacheItem.CacheStatus.PLAYING) {
                        canStream = false;
                    }
                    if (canStream) {
                        menu.add(MI_CATEGORY_STREAM,
                                selectedItemPosition,
                                Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }

                    // add options to pause, stop and rewind item
                    boolean isPlaylistSame = audioService != null ?
                            playlist.isSameAs(audioService.getPlaylist()) :
                            false;
                    boolean isSelectedTrackPlaying = isPlaylistSame ?
                            playlist.isCurrentIndex(selectedItemPosition) :
                            false;
                    // Pause needs the service to be playing; stop also allows paused, and rewind
                    // needs a position past 0.
                    if (isSelectedTrackPlaying && audioService.isPlaying()) {
                        menu.add(MI_CATEGORY_PAUSE,
                                selectedItemPosition,
                                Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }

                    if (isSelectedTrackPlaying &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MI_CATEGORY_STOP,
                                selectedItemPosition,
                                Menu.NONE,
                                R.string.audio_context_menu_stop);

                        // offer rewind if playback has progressed
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MI_CATEGORY_REWIND,
                                    selectedItemPosition,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getItemProgress(selectedItem.uri) > 0) {
                        menu.add(MI_CATEGORY_REWIND,
                                selectedItemPosition,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }
                // download and download cancelled groups are Not added
                // Stream group is Not added
                else {
                    // check if the playlist is playing this podcast
                    boolean isPlaylistSame = audioService != null ?
                            playlist.isSameAs(audioService.getPlaylist()) :
                            false;
                    // check if this podcast is playing
                    boolean isSelectedTrackPlaying = isPlaylistSame ?
                            playlist.isCurrentIndex(selectedItemPosition) :
                            false;
                    // check player state
                    AudioService.PlayerState playerState = playlist.playerState;
                    // Play is offered unless this very row is current and Playing; a Preparing
                    // current row still gets both play and pause.
                    if (!isSelectedTrackPlaying ||
                            playerState != AudioService.PlayerState.Playing) {
                        menu.add(MI_CATEGORY_PLAY,
                                selectedItemPosition,
                                Menu.NONE,
                                R.string.audio_context_menu_play);
                    }
                    if (isSelectedTrackPlaying) {
                        if (playerState == AudioService.PlayerState.Playing ||
                                playerState == AudioService.PlayerState.Preparing) {
                            menu.add(MI_CATEGORY_PAUSE,
                                    selectedItemPosition,
                                    Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }
                        // Stop appears for any state other than Stopped, paused included.
                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(MI_CATEGORY_STOP,
                                    selectedItemPosition,
                                    Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }

                        // offer rewind if playback has progressed
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MI_CATEGORY_REWIND,
                                    selectedItemPosition,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    // if there is saved progress, add group item to start from beginning
                    else if (cacheService.getItemProgress(selectedItem.uri) > 0) {
                        menu.add(MI_CATEGORY_REWIND,
                                selectedItemPosition,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }

                    // check if item is downloaded
                    if (selectedItem != null && cacheService.isCached(selectedItem.uri)) {
                        menu.add(MI_CATEGORY_DELETE,
                                selectedItemPosition,
                                Menu.NONE,
                                R.string.audio_context_menu_delete);
                    }
                }

            }

            // add group item for share
            if (shareItemEnabled) {
                menu.add(MI_CATEGORY_SHARE,
                        selectedItemPosition,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Reports that the base class should not manage ads; the banner is loaded by this class in
     * onCreate and onAdLayoutReady.
     */
    @Override
    protected final boolean showsAds() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * After the base class lays out its ad area, a banner is loaded into the content ad layout.
     */
    @Override
    public final void onAdLayoutReady() {
        super.onAdLayoutReady();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 comes from requestWriteSettings. When the user granted the permission and a
     * ringtone action is still pending, the chain continues with the storage permission step;
     * otherwise the pending pair is cleared. Every code is still passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 &&
                        pendingPosition != -1) {
                    requestStoragePermission(pendingRequest, pendingPosition);
                }
            }
            else {
                pendingRequest = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons. Play hands this playlist to the service and plays its
     * current index, or 0 with no playlist. Prev and next go through the service only when it
     * plays this playlist; otherwise they just move the local index and redraw, without starting
     * playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("seven.uzbekquran.music.sh.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("seven.uzbekquran.music.sh.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getString(R.string.Podcast9873_activity_title);
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            Playlist.PlaybackOrder order = getPlaybackOrder();
            if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                order = Playlist.PlaybackOrder.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // With no playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes a long-press choice: the item id is the adapter position and the group is the
     * action. Cases that break fall through to return true, so the selection counts as consumed
     * even when a check failed. An item id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedItemAdapterPosition = item.getItemId();
        if (selectedItemAdapterPosition != -1) {
            switch (item.getGroupId()) {
                case MI_CATEGORY_SET_RINGTONE:
                    if (ringtoneAllowed) {
                        // Ringtone actions first ensure write-settings access and then storage
                        // permission; each step can pause for a system prompt and resume from the
                        // stored pending pair.
                        if (canWriteSettings()) {
                            requestStoragePermission(MI_CATEGORY_SET_RINGTONE, selectedItemAdapterPosition);
                        }
                        else {
                            requestWriteSettings(MI_CATEGORY_SET_RINGTONE, selectedItemAdapterPosition);
                        }
                    }
                    break;
                case MI_CATEGORY_SET_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(MI_CATEGORY_SET_NOTIFICATION_SOUND, selectedItemAdapterPosition);
                        }
                        else {
                            requestWriteSettings(MI_CATEGORY_SET_NOTIFICATION_SOUND, selectedItemAdapterPosition);
                        }
                    }
                    break;
                case MI_CATEGORY_SET_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(MI_CATEGORY_SET_ALARM_SOUND, selectedItemAdapterPosition);
                        }
                        else {
                            requestWriteSettings(MI_CATEGORY_SET_ALARM_SOUND, selectedItemAdapterPosition);
                        }
                    }
                    break;

                case MI_CATEGORY_SHARE:
                    if (shareItemEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(selectedItemAdapterPosition);
                            if (selectedItem != null) {
                                // The share text comes from describeItem; only an empty result
                                // uses the fallback of the activity title from ActivityTitles.
                                String text = describeItem(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // download, cancel download, play, pause, stop and rewind context menu items
                case MI_CATEGORY_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedItemAdapterPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // A fresh request code keeps this play PendingIntent from being merged
                            // with an earlier one that has other extras.
                            int requestCode = NotificationIds.next();
                            PendingIntent playIntent = buildPlayIntent(this, playlist, selectedItemAdapterPosition, selectedItem.title, requestCode);
                            if (playIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, playIntent);
                            }
                            else {
                                Intent intent = new Intent("seven.uzbekquran.music.sh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("seven.uzbekquran.music.sh.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("seven.uzbekquran.music.sh.extra.AUTOPLAY", true);
                                intent.putExtra("seven.uzbekquran.music.sh.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Podcast9873_activity_title);
                        }
                    }
                    break;
                // Same checks as download-and-play, but without an autoplay intent, so the file is
                // only stored.
                case MI_CATEGORY_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedItemAdapterPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(selectedItem.uri, false);
                            }
                            else {
                                Intent intent = new Intent("seven.uzbekquran.music.sh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("seven.uzbekquran.music.sh.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("seven.uzbekquran.music.sh.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                // Stream and play both go through playTrackAt, which is a no-op when the service
                // is unbound or the row has no item.
                case MI_CATEGORY_STREAM:
                case MI_CATEGORY_PLAY:
                    playTrackAt(selectedItemAdapterPosition);
                    getEventName();
                    getString(R.string.Podcast9873_activity_title);
                    break;
                case MI_CATEGORY_PAUSE:
                    // Pause and stop act only on the row the service is playing from this
                    // playlist; for any other row nothing is sent.
                    if (audioService != null && playlist != null) {
                        boolean isSelectedTrackPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(selectedItemAdapterPosition);
                        if (isSelectedTrackPlaying) {
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case MI_CATEGORY_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isSelectedTrackPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(selectedItemAdapterPosition);
                        if (isSelectedTrackPlaying) {
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                // Rewind seeks the playing row to 0 and clears its saved progress; for any other
                // row it only clears the saved progress, which needs a bound cache. The list is
                // redrawn so progress markers update.
                case MI_CATEGORY_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isSelectedTrackPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(selectedItemAdapterPosition);
                        if (isSelectedTrackPlaying) {
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(selectedItemAdapterPosition), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(selectedItemAdapterPosition), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Delete works with or without a bound cache: directly, or through a DELETE intent
                // to AudioCacheService; the DELETED broadcast later shows a toast.
                case MI_CATEGORY_DELETE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedItemAdapterPosition);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            }
                            else {
                                Intent intent = new Intent("seven.uzbekquran.music.sh.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("seven.uzbekquran.music.sh.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the choice does nothing.
                case MI_CATEGORY_CANCEL:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(selectedItemAdapterPosition);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
                // starts the actual fetch.
                case MI_CATEGORY_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedItemAdapterPosition);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingItem = selectedItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Called at creation time.
     * @param savedInstanceState saved state to restore.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setupActionBar();

        // recyclerView and layoutManager must be set before refreshList or the playlist broadcasts
        // run, because both use them without a null check on the list itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this class in the activity list by full name. Example: package
        // "seven.uzbekquran.music.sh" plus "." plus entry "Podcast9873" matches the class name. No
        // match leaves -1.
        if (activityIndex == -1) {
            String[] activities = getResources().getStringArray(R.array.activity_000_classes);
            ComponentName componentName = new ComponentName(this, this.getClass());
            String className = componentName.getClassName();
            String packageName = this.getPackageName();
            packageName += "."; // convert to namespace qualifier
            activityIndex = -1;
            for (int i = 0, count = activities.length; i < count; i++) {
                if (className.equals(packageName + activities[i])) {
                    activityIndex = i; // found
                    break;
                }
            }
        }

        boolean needTrackInfo = false;
        // Restores the dialog, spinner, refresh and expandability state saved by
        // onSaveInstanceState under the same keys; a saved pendingItem means a track info fetch
        // must be started again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorPage = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needTrackInfo = pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // read intent, if there is one
        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra of -1 or absent means no track is to be started; refreshList
            // or the audio connection consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // load playlist
        if (!Podcast9873_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needsRefresh = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms is passed as the age limit for the saved
                // playlist.
                long maxAge = 24L * 60L * 60L * 1000L; // 24 hours, in milliseconds
                // While the track info dialog is up or a fetch is pending, the age limit passed is
                // 0 instead.
                if (showingTrackInfo || needTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = RES_PLAYLIST_FOLDER;
                Playlist.PlaylistExpander configured = expander.withContext(this);
                configured.listMode = Playlist.ListMode.MANUAL;
                configured.playbackOrder = getPlaybackOrder();
                configured.repeatMode = Playlist.RepeatMode.OFF;
                configured.detailActivity = "seven.uzbekquran.music.sh.Podcast9873_Episode";
                playlist = configured.build();
                refreshList();
            }
        }
        else {
            // With the manager busy, its broadcast will deliver the playlist. Only a fresh start
            // recomputes expandability; after recreation the saved values stand. An expansion in
            // progress shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needsRefresh = playlistExpandable;
            }
            if (Podcast9873_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // set volume control stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // instantiate ad layout
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // retrieve display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The display rotation at creation is kept in displayRotation.
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
    }

    /**
     * Creates the dialogs once per id. The track info view is kept in dialogView so
     * onPrepareDialog and onSaveInstanceState can reach its rows; OK or cancel marks it as no
     * longer showing. Cancelling the progress dialog stops a running fetch and removes the dialog,
     * so the next showDialog creates it fresh.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(
                        this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(dialogView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is always shown as an action with its icon, or removed when disabled. Refresh is kept
     * only when needsRefresh, and a spinner start deferred by progressWhenReady begins as soon as
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // configure share menu item
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // configure refresh menu item
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.addMenuItems(inflater, menu);
    }

    /**
     * Cancels any info fetch and drops the service reference so late callbacks find no service
     * through this activity.
     */
    @Override
    protected void onDestroy() {
        // release track info objects
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Menu choices set repeat modes without a toast, open the current episode, refresh, share,
     * stop or open preferences. Shuffle choices report themselves unhandled and so reach the base
     * class, as does any unknown id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                {
                    Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_on:
                {
                    Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                // Go to current track opens the episode screen only when the service plays this
                // playlist and an index is set; otherwise a toast says there is none.
                if (playlist != null &&
                        audioService != null) {
                    boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();
                    if (isPlaylistSame && position != -1) {
                        Intent intent = new Intent(this, Podcast9873_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", position);
                        Podcast9873_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion, so refreshList can scroll back to
                // it when the new list arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Podcast9873_activity_title);
                break;

            case R.id.share:
                {
                    String text = "";
                    // With an active service, the share text is its now-playing text, unless empty
                    // or the no-track string, followed by the playing item's URI. Without one, the
                    // playlist's current item is described, and with nothing at all the activity
                    // title is used.
                    if (audioService != null && audioService.isActive()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += nowPlayingItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                    }
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.preferences:
                {
                    Intent intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
                }
                break;

            default:
                handled = false;
        }
        if (handled) return true;
        else {
            if (super.onOptionsItemSelected(item)) return true;
            else return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the position on every pause keeps "listIndex" current for the next refreshList.
        savePosition();
        instanceRetained = false;
    }

    /**
     * Fills the dialogs each time they are shown. For track info, each row with its heading and
     * divider is visible only when its text is non-empty, and the description scroll is restored
     * after layout. For the progress dialog, the fetch for pendingItem starts here, so every
     * showDialog call begins a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && dialogView != null) {
                    TextView textView = null;
                    View heading = null;
                    View line = null;

                    // show track title
                    textView = (TextView)dialogView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    // show track artist
                    heading = dialogView.findViewById(R.id.artist_heading);
                    line = dialogView.findViewById(R.id.artist_line);
                    textView = (TextView)dialogView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    // show track album
                    heading = dialogView.findViewById(R.id.album_heading);
                    line = dialogView.findViewById(R.id.album_line);
                    textView = (TextView)dialogView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    // show track year
                    heading = dialogView.findViewById(R.id.year_heading);
                    line = dialogView.findViewById(R.id.year_line);
                    textView = (TextView)dialogView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    // show shoutcast information
                    heading = dialogView.findViewById(R.id.shoutcast_heading);
                    line = dialogView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)dialogView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    // show track description
                    heading = dialogView.findViewById(R.id.description_heading);
                    line = dialogView.findViewById(R.id.description_line);
                    textView = (TextView)dialogView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // scrollTo is posted so it runs after the text is laid out; scrolling
                            // before layout would have no content height to scroll through.
                            final ScrollView scrollView = (ScrollView)dialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use RemoteInfoTask unless the URI equals lastErrorPage, which
                    // gets empty info at once. Other items are probed as bundled assets or through
                    // UriInfoTask, and all paths end in showTrackInfo or in removing the progress
                    // dialog.
                    if (item.type.isLiveStream()) {
                        if (isNewErrorPage(item.uri)) {
                            pendingItem = item;
                            RemoteInfoTask.Listener listener = new RemoteInfoTask.Listener() {
                                public void onTrackInfoLoaded(AudioItem loadedItem, TrackInfo info) {
                                    showTrackInfo(loadedItem, info);
                                }

                                public void onTrackInfoCancelled() {
                                    loadTask = null;
                                    pendingItem = null;
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                }

                                public void onTrackInfoError(AudioItem failedItem, String errorMessage) {
                                    loadTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        // can't remove other dialogs here because this runs asynchronously
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                            }
                                        });
                                    }
                                }
                            };
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            loadTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        UriInfo.Listener uriListener = new UriInfo.Listener() {
                            public void onUriInfoRetrieved(AudioItem loadedItem, UriInfo info) {
                                if (info != null) {
                                    showTrackInfo(loadedItem, info.getTrackInfo());
                                }
                                else {
                                    showTrackInfo(loadedItem, TrackInfo.empty());
                                }
                            }

                            public void onUriInfoCancelled() {
                                loadTask = null;
                                pendingItem = null;
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                            }

                            public void onUriInfoError(AudioItem failedItem, String errorMessage) {
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // can't remove other dialogs here because this runs asynchronously
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetProbeTask assetProbeTask = new AssetProbeTask(uriListener);
                            loadTask = assetProbeTask;
                            try {
                                String asset = item.uri;
                                String assetFolder = playlist.folder;
                                // Asset paths are joined as folder + "/" + uri when the playlist
                                // has a folder. Example: folder "audio" and uri "ep1.mp3" give
                                // "audio/ep1.mp3".
                                if (assetFolder != null && ! "".equals(assetFolder)) {
                                    asset = assetFolder + "/" + asset;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(asset);
                                assetProbeTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            }
                            catch (final IOException e) {
                                // A missing asset ends the fetch: the task references are cleared,
                                // and the post removes the dialog and shows the URI with the error
                                // text.
                                e.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // can't remove other dialogs here because this runs asynchronously
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                            Toast.makeText(Podcast9873.this, item.uri + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            UriInfoTask uriInfoTask = new UriInfoTask(uriListener);
                            loadTask = uriInfoTask;
                            uriInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // No pending item means nothing to fetch, so the progress dialog is dismissed
                    // through the handler.
                    if (handler != null) {
                        // can't remove other dialogs here because this runs asynchronously
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Go to current track is visible only when the service plays this playlist and it has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isPlaylistSame = playlist != null && audioService != null ?
                    playlist.isSameAs(audioService.getPlaylist()) :
                    false;
            int position = playlist != null ?
                    playlist.getCurrentIndex() : -1;
            item.setVisible(isPlaylistSame && position != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a ringtone action once storage permission is granted, using the stored position.
     * An empty grantResults array means the request was interrupted, and it is treated as denied.
     * The pending pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MI_CATEGORY_SET_RINGTONE:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
            case MI_CATEGORY_SET_NOTIFICATION_SOUND:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
            case MI_CATEGORY_SET_ALARM_SOUND:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                    }
                    break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingPosition = -1;
    }

    /**
     * Returning to an expandable list resets the interstitial and refreshes the playlist according
     * to the manager's last status: EXPANDED expands again, SAVED loads with the 24-hour limit,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resetInterstitial();
            LoadStatus loadStatus = Podcast9873_PlaylistManager.readStatus(this);
            if (loadStatus == LoadStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (loadStatus == LoadStatus.SAVED) {
                long maxAge = 24L * 60L * 60L * 1000L; // 24 hours, in milliseconds
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        instanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores, under the same keys. The description scroll offset is stored
     * only while the dialog shows and its scroll view exists; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorPage);

        // save track info data
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && dialogView != null) {
            View scrollView = dialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // save properties
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save ui state
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode, binds the audio service, starts and binds the cache service,
     * and registers the four receivers. The bound and binding flags, and the null checks on
     * receivers, keep repeated starts from binding or registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bind audio service
        if (!audioBound &&
                !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("seven.uzbekquran.music.sh.audio.action.START", null, this, AudioService.class);
            intent.putExtra("seven.uzbekquran.music.sh.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // bind audio cache service
        if ((!cacheBound) &&
                (!cacheBinding)) {
            // The cache service is started before it is bound, so it keeps running after onStop
            // unbinds.
            cacheBinding = true;
            // open cache
            Intent startIntent = new Intent("seven.uzbekquran.music.sh.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            // bind cache
            bindService(startIntent, cacheConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound &&
                cacheService != null) {
            cacheService.setCurrentFile(PLAYLIST_ARCHIVE_FILENAME);
            cacheService.mergeFile(CACHE_ARCHIVE_FILENAME);
        }

        // register cache receiver
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("seven.uzbekquran.music.sh.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("seven.uzbekquran.music.sh.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("seven.uzbekquran.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("seven.uzbekquran.music.sh.AudioCache.broadcast.DELETED");
            intentFilter.addAction("seven.uzbekquran.music.sh.AudioCache.broadcast.LOADED");
            intentFilter.addAction("seven.uzbekquran.music.sh.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("seven.uzbekquran.music.sh.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        // register audio receiver
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("seven.uzbekquran.music.sh.broadcast.STATE_CHANGED");
            intentFilter.addAction("seven.uzbekquran.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("seven.uzbekquran.music.sh.broadcast.POSITION_CHANGED");
            intentFilter.addAction("seven.uzbekquran.music.sh.broadcast.TRACK_CHANGED");
            intentFilter.addAction("seven.uzbekquran.music.sh.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // register ringtone setter receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("seven.uzbekquran.music.sh.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("seven.uzbekquran.music.sh.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // register list loader receiver
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("seven.uzbekquran.music.sh.Podcast9873.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("seven.uzbekquran.music.sh.Podcast9873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("seven.uzbekquran.music.sh.Podcast9873.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("seven.uzbekquran.music.sh.Podcast9873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("seven.uzbekquran.music.sh.Podcast9873.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync pass, unbinds both services, including a bind still on the way, and
     * unregisters and clears every receiver so onStart registers new ones.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save playlist
        if (playlistExpandable &&
                !Podcast9873_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // stop buffer status task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind audio service, also while its connection is still on the way
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // disable cache service reference in adapter
        PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
        // The adapter loses its cache reference before the service is unbound, so rows are not
        // drawn from a service this activity no longer holds.
        if (adapter != null) {
            adapter.setCache(null);
        }

        // save cached files
        AudioCacheService.saveCache( this, cacheService);

        // unbind cache service
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        // unregister receivers
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // release ui objects
        titleView = null;
        progressBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the bound audio service. If the service has no playlist or an empty one, it gets
     * this screen's playlist. If its playlist matches this one, the screen adopts the service's
     * instance so both share one current index and state. A playlist from another screen is left
     * alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioService = (AudioService)binder.service.get();
            audioBound = true;

            // determine if the running player service (if any) is playing
            // this activity's playlist
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                boolean oldPlaylistIsEmpty = oldPlaylist == null ||
                        oldPlaylist.size() == 0;
                if (oldPlaylistIsEmpty) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                }
                else if (playlist.isSameAs(oldPlaylist)) {
                    // assign playlist to service and update ui
                    playlist = oldPlaylist;
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                    PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }

                // start update buffers status task
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }

                // Autoplay that was waiting for the service runs now, under refreshList's rule: only
                // when the service is stopped, or paused on another playlist. Both markers are
                // cleared so refreshList does not start it again.
                boolean mayAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The menu is rebuilt so go to current track reflects the newly bound service.
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; audioService still refers to the lost service until
        // onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };
    /**
     * audioBound is true between onServiceConnected and unbind; audioBinding is true from
     * bindService until onStop, so onStart and playTrackAt do not bind again.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Receives the bound cache service. It selects the playlist archive, merges the cache archive,
     * marks the audio service active when it plays this playlist, gives the adapter the cache and
     * starts a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            cacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;

            // load cache archive
            cacheService.setCurrentFile(PLAYLIST_ARCHIVE_FILENAME);
            cacheService.mergeFile(CACHE_ARCHIVE_FILENAME);

            // identify audio service as active if playlists are identical
            if (audioService != null &&
                    playlist != null) {
                boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
                if (isPlaylistSame) {
                    audioService.setPlaylistActive(true);
                }
            }

            // assign cache objects to recycler view adapter
            PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // start update buffers status task
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Drops the cache reference from the adapter; cacheService itself stays set until
            // onStop.
            cacheBound = false;
            loader = null;
            PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };
    // must be at instance scope so bind/unbind has the same reference
    private AudioCacheService cacheService;
    /**
     * cacheBound and cacheBinding follow the same rule as the audio flags: set while bound or
     * binding, and both reset by onStop.
     */
    private boolean cacheBound = false;
    private boolean cacheBinding = false;
    private AudioCacheApi loader;
    /**
     * The latest sync pass; every new CacheSyncTask cancels the one stored here, so onStop only
     * has to cancel this one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Shared by the UI, the service callbacks, the receivers and the background sync pass. It may
     * be swapped for the service's own instance in onServiceConnected.
     */
    private Playlist playlist;
    /**
     * Set in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private int displayRotation = -1;

    private View dialogView;
    /**
     * Description scroll offset in pixels; reset to 0 for new info, saved while the dialog shows
     * and applied after layout in onPrepareDialog.
     */
    int scrollY;

    // ui objects
    private Toast toast = null;
    private TextView titleView;
    /**
     * Updated by POSITION_CHANGED broadcasts and progressRunnable; both skip their work while it
     * is null.
     */
    private SeekBar progressBar;

    // receiver objects
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The allowed flags gate the three ringtone actions in onContextItemSelected; a false flag
     * makes the choice do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareItemEnabled controls the per-row share entry and shareMenuEnabled the options-menu
     * share action.
     */
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled by blinkRunner on each run to alternate the time view between visible and invisible.
     */
    private boolean indicatorVisible = false;
    /**
     * Created with the activity on the thread that builds it, so posted dialog work runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Track to start from the AutoPlayTrack extra, or -1; refreshList or the audio connection
     * consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("seven.uzbekquran.music.sh.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("seven.uzbekquran.music.sh.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's current
     * playlist, reset repeat to OFF, set the playback order, sync the service and redraw; only
     * LOADED saves again. NOT_LOADED starts an expansion, and an ERROR_EXPANDING status stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("seven.uzbekquran.music.sh.Podcast9873.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // determine if we're playing the active playlist
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // update playlist properties
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                // assign new playlist to this activity
                Playlist temp = Podcast9873_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // update state in audio service
                    updateServicePlaylist(playlist);
                    // refreshList runs after updateServicePlaylist, so its autoplay check sees the
                    // service already updated.
                    refreshList();
                    // save the updated playlist to the cache
                    savePlaylist();

                    if (isPlaying) {
                        // update audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("seven.uzbekquran.music.sh.Podcast9873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("seven.uzbekquran.music.sh.Podcast9873.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // update playlist properties
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                // assign new playlist to this activity
                Playlist temp = Podcast9873_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // update state in audio service
                    updateServicePlaylist(playlist);
                    refreshList();

                    if (isPlaying) {
                        // update audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops after an expansion even when the manager had no playlist to
                // hand over.
                stopRefreshSpinner();
            }
            else if ("seven.uzbekquran.music.sh.Podcast9873.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("seven.uzbekquran.music.sh.Podcast9873.PlaylistManager.broadcast.ERROR".equals(action)) {
                LoadStatus loadStatus = null;
                String loadStatusString = intent.getStringExtra("seven.uzbekquran.music.sh.PlaylistManager.extra.STATUS");
                if (loadStatusString != null) {
                    // valueOf requires the extra to be the exact name of a LoadStatus constant;
                    // only ERROR_EXPANDING changes anything here.
                    loadStatus = LoadStatus.valueOf(loadStatusString);
                    switch (loadStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. Status changes redraw the list; a deletion of a file in
     * this playlist shows a toast; a LOADED event for either archive starts a sync pass and
     * redraws; an error with a non-empty message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("seven.uzbekquran.music.sh.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("seven.uzbekquran.music.sh.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "seven.uzbekquran.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // look up the item that was loaded
                String uri = intent.getStringExtra("seven.uzbekquran.music.sh.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOf(uri);
                }
            }
            else if ("seven.uzbekquran.music.sh.AudioCache.broadcast.DELETED".equals(action)) {
                // find the item that was deleted
                String uri = intent.getStringExtra("seven.uzbekquran.music.sh.extra.FROM_URI");
                // URIs not in this playlist, such as files deleted from another screen, produce no
                // toast.
                boolean found = uri != null && uri.length() > 0 && playlist != null ?
                        playlist.indexOf(uri) != -1 :
                        false;
                if (found) {
                        Toast.makeText(Podcast9873.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("seven.uzbekquran.music.sh.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("seven.uzbekquran.music.sh.extra.FILENAME");
                if (filename != null) {
                    boolean isPlaylistArchive = filename.equals(PLAYLIST_ARCHIVE_FILENAME);
                    boolean isCache = filename.equals(CACHE_ARCHIVE_FILENAME);

                    if (isPlaylistArchive ||
                            isCache) {
                        // start update buffers status task
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute(new Void[0]);
                        }

                        // update ui
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("seven.uzbekquran.music.sh.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("seven.uzbekquran.music.sh.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("seven.uzbekquran.music.sh.extra.ERROR_MESSAGE");
                if (message != null) {
                    if (message.length() > 0) {
                        Toast.makeText(Podcast9873.
                                this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Reacts to audio service broadcasts only while the service plays this playlist. State changes
     * redraw the list, position updates move the progress bar and set the time text, and errors go
     * to the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // if the service isn't playing the current playlist, just exit
            boolean isPlaying = isPlayingPlaylist();
            if (!isPlaying) {
                return;
            }

            if ("seven.uzbekquran.music.sh.broadcast.STATE_CHANGED".equals(action)) {
                // update ui
                intent.getStringExtra("seven.uzbekquran.music.sh.extra.STATE");
                intent.getIntExtra("seven.uzbekquran.music.sh.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("seven.uzbekquran.music.sh.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position extra defaults to 0 and is formatted by FormatUtils.formatTime.
                    int position = intent.getIntExtra("seven.uzbekquran.music.sh.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatTime(position));
                    }
                }
            }
            else if ("seven.uzbekquran.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("seven.uzbekquran.music.sh.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("seven.uzbekquran.music.sh.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("seven.uzbekquran.music.sh.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Found lazily by id and kept; the blink and progress updates both use it.
     */
    private TextView currentTimeView;
    // must be at instance scope so bind/unbind has the same reference
    private AudioService audioService;
    /**
     * Each run sets the time view to the current flag value and then flips the flag. Example: with
     * the flag false the view turns invisible and the flag becomes true.
     */
    private BlinkHelper blinkRunner = new BlinkHelper(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(indicatorVisible ?
                                View.VISIBLE :
                                View.INVISIBLE);
                        indicatorVisible = !indicatorVisible;
                    }
                }
            });

    /**
     * Shows the service position on the progress bar and time text, and shows "0:00" when the
     * position is -1. It reposts itself every 1000 ms while the service is playing and stops
     * otherwise, so it must be posted again to resume.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null &&
                    progressBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatTime(position));
                    }
                }
                else {
                    progressBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                // are we done?
                if (audioService.isPlaying()) {
                    // not done yet, repost update
                    progressBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    // brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
            // The pass this one replaces stops, so onStop's cancel reaches every pass.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // onStop nulls the fields while a pass may still run, so the pass keeps its own copies
            // and checks the files through them.
            final AudioCacheService cacheService = Podcast9873.this.cacheService;
            final AudioService audioService = Podcast9873.this.audioService;
            boolean changed = false;
            if (playlist != null &&
                    cacheService != null) {
                // Read-only media still counts as mounted, since cached files only need to be
                // readable.
                String storageState = Environment.getExternalStorageState();
                boolean mounted = Environment.MEDIA_MOUNTED.equals(storageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Queued downloads resume only while Wi-Fi is available.
                boolean wifiAvailable = NetworkChecker.isWifiAvailable();

                if (audioService != null) {
                    boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // playing item, so no item here matches as now playing.
                    AudioItem nowPlayingItem = isPlaylistSame ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isNowPlaying = item.isSameAs(nowPlayingItem);
                        if (cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            // A complete entry whose file is missing or unreadable loses its
                            // enabled mark. Example: the storage card is removed, mounted is
                            // false, the item is disabled and the list is redrawn.
                            if (cacheItem.complete) {
                                // drop the mark if the file is gone
                                if (!(mounted && cachedFileExists(cacheService, cacheItem.fileName))) {
                                    cacheService.setItemEnabled(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (mounted && cachedFileExists(cacheService, cacheItem.fileName)) {
                                    cacheService.setItemEnabled(uri, true);
                                }
                                else {
                                    cacheService.setItemState(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            if (wifiAvailable && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                // resume queued downloads
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.downloadFile(item.uri, false);
                                }
                            }
                            else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                    cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                                    (!isPlaylistSame || !isNowPlaying)) {
                                cacheService.setItemState(uri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The item the service is playing gets STREAMING or PLAYING according to
                        // the service, or PAUSED; a stopped service leaves its state alone.
                        if (isPlaylistSame &&
                                isNowPlaying) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemState(uri, CacheItem.CacheStatus.STREAMING);
                                }
                                else {
                                    cacheService.setItemState(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                changed = true;
                            }
                            else if (audioService.isPaused()) {
                                cacheService.setItemState(uri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no audio service only the file checks run, in the same way: complete
                    // entries with missing files are disabled, and DOWNLOADED entries are enabled
                    // or reset.
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.complete) {
                                if (mounted && cachedFileExists(cacheService, cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setItemEnabled(uri, false);
                            }
                            else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (mounted && cachedFileExists(cacheService, cacheItem.fileName)) {
                                    cacheService.setItemEnabled(uri, true);
                                }
                                else {
                                    cacheService.setItemState(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // The boxed flag tells onPostExecute whether any cache state changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the background pass; the list is redrawn only when
         * something changed and the pass was not cancelled in the meantime.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() &&
                    changed &&
                    recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
