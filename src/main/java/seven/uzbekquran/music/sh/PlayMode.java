package seven.uzbekquran.music.sh;

/**
 * How the episode screen plays a remote item that is not cached: stream it, or download it first
 * and play the downloaded file. Stored by name under DEFAULT_PLAY_MODE.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
