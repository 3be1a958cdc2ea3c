package seven.uzbekquran.music.sh;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist on a MediaPlayer. Screens send it the actions below through
 * startService and bind to read its state; it answers with local broadcasts. A bundled asset plays
 * from the playlist folder, an item the audio cache holds as downloaded from its file, anything
 * else streams from its uri.
 */
public class AudioService extends Service {

    public enum PlayerState { Playing, Preparing, Paused, Stopped }

    private static final String ACTION_PLAY = "seven.uzbekquran.music.sh.audio.action.PLAY";
    private static final String ACTION_PAUSE = "seven.uzbekquran.music.sh.audio.action.PAUSE";
    private static final String ACTION_STOP = "seven.uzbekquran.music.sh.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "seven.uzbekquran.music.sh.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "seven.uzbekquran.music.sh.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "seven.uzbekquran.music.sh.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "seven.uzbekquran.music.sh.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "seven.uzbekquran.music.sh.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "seven.uzbekquran.music.sh.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "seven.uzbekquran.music.sh.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "seven.uzbekquran.music.sh.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "seven.uzbekquran.music.sh.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = "seven.uzbekquran.music.sh.extra.SEEK_POSITION";
    private static final String EXTRA_FILE = "seven.uzbekquran.music.sh.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "seven.uzbekquran.music.sh.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "seven.uzbekquran.music.sh.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "seven.uzbekquran.music.sh.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "seven.uzbekquran.music.sh.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "seven.uzbekquran.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "seven.uzbekquran.music.sh.broadcast.ERROR";

    /** The cache file both screens open; its map says which items are downloaded. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running instance, which the playlist manager's static calls reach. */
    private static AudioService instance;

    public int playerType;
    /** Index of the track loaded last, kept after it stops; -1 before the first. */
    public int trackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private PlayerState playerState = PlayerState.Stopped;
    private MediaPlayer player;
    private boolean streaming;
    private int pendingSeek = -1;
    private boolean playlistActive;
    private boolean playlistChanged;

    // a PLAY that waits for the manager to load the playlist it names
    private String pendingPlaylistId;
    private int pendingTrack;
    private int pendingTrackSeek;

    /** Called by the playlist manager, on its worker thread, with a freshly loaded playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by the playlist manager, on its worker thread, with the playlist it expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist fresh) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takePlaylist(fresh);
                }
            }
        });
    }

    /**
     * A playlist with the id a waiting PLAY named is played at that track. One with the id of the
     * playlist held replaces it, keeping the loaded track current.
     */
    private void takePlaylist(Playlist fresh) {
        if (fresh == null || fresh.id == null) {
            return;
        }
        if (fresh.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = fresh;
            play(pendingTrack, pendingTrackSeek);
        }
        else if (playlist != null && fresh.id.equals(playlist.id)) {
            if (fresh.isValidIndex(trackIndex)) {
                fresh.setCurrentIndex(trackIndex);
            }
            fresh.playerState = playerState;
            playlist = fresh;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Sent after a download when the screen that asked may be gone: the manager loads
                // the list and hands it over through onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                pendingTrackSeek = seek;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            }
            else {
                play(index, seek);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.previous()) {
            load(playlist.getCurrentIndex(), -1);
        }
        else if (ACTION_NEXT.equals(action) && playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
            load(playlist.getCurrentIndex(), -1);
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index, or the playlist's current track (the first when none) for an
     * index out of range. The track already loaded resumes; seek, when 0 or more, is the start.
     */
    private void play(int index, int seek) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (isPrepared() && index == trackIndex && currentItem.matchesFile(playlist.getItem(index))) {
            if (seek >= 0) {
                player.seekTo(seek);
            }
            player.start();
            setState(PlayerState.Playing);
        }
        else {
            load(index, seek);
        }
    }

    /**
     * Loads the track at index into a new player and prepares it; prepared, it starts. Another
     * track that was active is first marked STOPPED in the audio cache, as stop() marks it.
     */
    private void load(int index, int seek) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cache != null && isActive() && !item.matchesFile(currentItem)) {
            cache.setStatus(currentItem.uri, CacheItem.CacheStatus.STOPPED);
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        trackIndex = index;
        currentItem = item;
        pendingSeek = seek;
        streaming = !item.isAsset() && (cache == null || !cache.isCached(item.uri));
        Intent changed = broadcast(BROADCAST_TRACK_CHANGED);
        changed.putExtra(EXTRA_TRACK_INDEX, index);
        send(changed);
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (pendingSeek > 0) {
                    mp.seekTo(pendingSeek);
                }
                mp.start();
                setState(PlayerState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                advance();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else if (!streaming) {
                player.setDataSource(cache.getFilePath(item.uri));
            }
            else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
            setState(PlayerState.Preparing);
        }
        catch (IOException e) {
            fail();
        }
    }

    /**
     * A finished track starts over next time. The playlist's automatic advance follows its repeat
     * mode (ONE_TRACK stays, ALL_TRACKS wraps); with no track to move to, playback stops.
     */
    private void advance() {
        reportPosition(0);
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            load(playlist.getCurrentIndex(), -1);
        }
        else {
            releasePlayer();
            setState(PlayerState.Stopped);
        }
    }

    private void pause() {
        if (playerState == PlayerState.Playing) {
            player.pause();
            reportPosition(player.getCurrentPosition());
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        if (playerState == PlayerState.Stopped) {
            return;
        }
        if (isPrepared()) {
            reportPosition(player.getCurrentPosition());
        }
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    /** A data source that can't be opened or prepared stops playback and is reported. */
    private void fail() {
        releasePlayer();
        setState(PlayerState.Stopped);
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_unable_to_play, currentItem.title));
        send(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Marks the item's row in the audio cache (Playing or Streaming, Paused, Stopped) before the
     * screens hear of the change.
     */
    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        CacheItem.CacheStatus status = null;
        if (state == PlayerState.Playing) {
            status = streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
        }
        else if (state == PlayerState.Paused) {
            status = CacheItem.CacheStatus.PAUSED;
        }
        else if (state == PlayerState.Stopped) {
            status = CacheItem.CacheStatus.STOPPED;
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cache != null && status != null) {
            cache.setStatus(currentItem.uri, status);
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        send(intent);
    }

    /** Stores the position as the item's saved one in the audio cache and reports it. */
    private void reportPosition(int position) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cache != null) {
            cache.setProgress(currentItem.uri, position);
        }
        Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        intent.putExtra(EXTRA_FILE, currentItem.uri);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlaylistActive(boolean active) {
        playlistActive = active;
    }

    public void setPlaylistChanged(boolean changed) {
        playlistChanged = changed;
    }

    /** The repeat mode belongs to the playlist, whose automatic advance reads it. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /** The track loaded last, or AudioItem.empty() before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != AudioItem.empty() ? currentItem.title : getString(R.string.no_track);
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, 0 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : 0;
    }

    /** Seeks the prepared track, or sets where a preparing one starts; stopped, it does nothing. */
    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            reportPosition(position);
        }
        else if (playerState == PlayerState.Preparing) {
            pendingSeek = position;
        }
    }

    /** True while a track is loaded: preparing, playing or paused. */
    public boolean isActive() {
        return playerState != PlayerState.Stopped;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
    }

    /** True when the track loaded last plays from the network. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean isLocal() {
        return !streaming;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
