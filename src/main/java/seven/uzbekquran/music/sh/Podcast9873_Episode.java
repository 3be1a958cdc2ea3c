/*
 * Shows one podcast episode from a shared playlist and lets the user play, stream, pause, seek,
 * download, cancel, delete or share it. The screen binds to AudioService for playback and to
 * AudioCacheService for download state and saved positions, and both references stay null until
 * their connections arrive. It also listens to local broadcasts from those services and from a
 * file downloader. trackIndex picks the episode on screen, which may differ from the one the
 * service is playing; loadTrack fills the views, playTrack starts playback or a download, and the
 * receivers keep the status text, seek bar, buttons and menu items in step. Bindings and receivers
 * are set up in onStart and torn down in onStop, so they exist only while the screen is visible.
 */
package seven.uzbekquran.music.sh;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import seven.uzbekquran.music.sh.AudioService.PlayerState;
import seven.uzbekquran.music.sh.CacheItem.CacheStatus;

/**
 * Lifecycle work is split so that onCreate builds views once, while onStart and onStop bind,
 * register and release each time the screen becomes visible or hidden.
 */
public class Podcast9873_Episode extends AndromoActivity
{
	/**
	 * Gates the download entries in the context menu and the options menu; nothing in this class
	 * changes it.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Shared by all instances; checkAccess passes it this activity and the "none" key.
	 */
	private static AndromoActivity.AccessChecker accessChecker = new AndromoActivity.AccessChecker();

	/**
	 * Null until playerConnection delivers a live service, and cleared again on disconnect or in
	 * onStop, so every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * True only once onServiceConnected has received a non-null service.
	 */
	private boolean playerBound;
	/**
	 * Set as soon as bindService is called, before the connection arrives; it stops onStart from
	 * binding twice and lets onStop unbind a binding that is still pending.
	 */
	private boolean audioBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Set on connect even when the binder yields no service, so audioCacheService still has to be
	 * null-checked.
	 */
	private boolean cacheBound;
	/**
	 * Same role as audioBindRequested, for the cache service binding.
	 */
	private boolean cacheBindRequested;

	/**
	 * Flipped by the blink task on every run, so the current-time text alternates between shown
	 * and hidden.
	 */
	private boolean timeVisible;
	/**
	 * Last background color from onSelectionChanged; -1 values never reach it.
	 */
	private int backgroundColor;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Stays -1 until onCreate finds this screen's entry in the activity class array.
	 */
	int activityIndex = -1;
	/**
	 * Can be replaced by the service's own instance when the two describe the same list, so index
	 * changes made by the service show up here.
	 */
	private Playlist playlist;
	/**
	 * Index of the episode on screen, -1 while none is loaded; saved under "Track" in the instance
	 * state.
	 */
	private int trackIndex = -1;

	/**
	 * These stay null until onCreateOptionsMenu runs, and the update methods skip any that are
	 * still null.
	 */
	private MenuItem gotoCurrentMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	private boolean showShareMenu = true;

	/**
	 * Reloaded from PodcastPreferences on each onStart, so a changed preference applies the next
	 * time the screen is shown.
	 */
	private PlayMode playerMode = PlayMode.STREAM;

	/**
	 * Runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Replaced by applyThemeColor once the screen is built.
	 */
	private int themeColor = -536870913;

	/**
	 * View references below are looked up lazily on first use; onStop clears statusText and
	 * seekBar so they are found again later.
	 */
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ProgressBar downloadProgress;

	// Controls
	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * The buttons container swaps between these two listeners in updatePlayPauseButtons, so a tap
	 * on it always does the opposite of the current state.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Reconciles this screen's playlist with the one held by AudioService each time a binding is
	 * made.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// If the binder's service reference yields null, the connection is ignored and
			// playerBound stays false.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();
			if (audioService == null)
				return;

			playerBound = true;
			// Runs before the playlist checks, so the seek bar and buttons first reflect whatever
			// the service is doing right now.
			syncPlaybackUi();

			if (playlist != null)
			{
				// Activity already has a playlist; check if AudioService has
				// changed its playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by ours and tagged with player
				// type 2, the value the broadcast handler and the adoption branch below test for.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// We should still have the same playlist; just update our
					// playlist reference
					playlist = servicePlaylist;
				}
				else
				{
					// Check to see if the service is playing a media item;
					// don't interrupt that
					if (servicePlaylist.playerState != PlayerState.Preparing
							&& servicePlaylist.playerState != PlayerState.Playing
							&& servicePlaylist.playerState != PlayerState.Paused)
					{
						// Only an idle service is given our list; one that is preparing, playing
						// or paused keeps its own playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Rebuilds the options menu so the go-to-current item matches the service's
				// playlist.
				supportInvalidateOptionsMenu();

				// Check if we should start animating the status text
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.getPlayerState() == PlayerState.Paused)
				{
					// The blink starts only if the service's current item is the same file as the
					// track shown here.
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.matchesFile(audioService.getCurrentItem()))
						startBlink();
				}
			}
			else
			{
				// Activity does not have a playlist; check the service to see
				// if there's anything useful there
				Playlist servicePlaylist = audioService.getPlaylist();
				// Adoption needs a non-empty list tagged with player type 2 whose stored class
				// name equals this class or contains its keyword; any other service playlist is
				// left alone.
				if (servicePlaylist != null && servicePlaylist.size() > 0
						&& audioService.playerType == 2)
				{
					String ownClassName = Podcast9873_Episode.this.getClass().getName();
					if (ownClassName.equals(servicePlaylist.activityClassName)
							|| ownClassName.contains(servicePlaylist.classNameKeyword))
					{
						// The service holds a playlist from this activity
						playlist = servicePlaylist;
						// Shows the track the service considers current in the adopted list.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Called when the service process goes away; the next onStart binds again because both
		// flags are clear.
		public void onServiceDisconnected(ComponentName className)
		{
			playerBound = false;
			audioService = null;
		}
	};

	/**
	 * On connect, points the cache service at its data files, then refreshes the status, the saved
	 * seek position and the download menu items for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.service.get();
			// Marked bound even if the service reference is null; the block below then does
			// nothing.
			cacheBound = true;

			if (audioCacheService != null)
			{
				// Set the current cache file
				audioCacheService.setCurrentFile("audio_cache.dat");
				// Merges the episode list's own cache file into the current one; the LOADED
				// handler reacts to either name.
				audioCacheService.mergeFile("Podcast9873_cache.dat");

				if (playlist != null)
				{
					// getItem is called with -1 when no track is loaded, and the null check below
					// covers that case.
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						// Check if we should set a status message
						updateCacheStatus(item.uri);

						// Restore the saved position unless the service has this track loaded
						boolean isSameTrack = false;
						// When the service already has this exact track, syncPlaybackUi and the
						// progress updater show the live position, so the saved one must not
						// overwrite it.
						if (audioService != null)
						{
							Playlist servicePlaylist = audioService.getPlaylist();
							if (playlist.isSameAs(servicePlaylist)
									&& audioService.trackIndex == trackIndex)
								isSameTrack = true;
						}

						if (!isSameTrack)
							restoreSavedPosition(item.uri);
					}

					// The cache service is now available, so the download, cancel and delete items
					// can be shown where they apply.
					updateDownloadMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Reacts to playback broadcasts, but only applies state changes that concern the track on
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A state change counts only when it comes from player type 2, the shown track is the
			// playlist's current one and the broadcast item is the same file; anything else resets
			// the controls to a stopped look.
			if ("seven.uzbekquran.music.sh.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("seven.uzbekquran.music.sh.extra.STATE");
				int playerType = intent.getIntExtra("seven.uzbekquran.music.sh.extra.PLAYER_TYPE", 0);

				AudioItem item = intent
						.getParcelableExtra("seven.uzbekquran.music.sh.extra.CURRENT_ITEM");

				if (playerType == 2
						&& playlist != null && item != null
						&& playlist.getCurrentIndex() == trackIndex
						&& item.matchesFile(playlist.getCurrentItem()))
				{
					// Enum.valueOf throws for a null or unknown name, so the service has to send
					// an exact PlayerState name.
					PlayerState state = PlayerState.valueOf(stateName);
					updatePlayPauseButtons(state == PlayerState.Playing);

					CacheStatus status;
					if (state == PlayerState.Playing)
					{
						syncPlaybackUi();
						stopBlink();
						// The cache status wins when known; for example a DOWNLOADED item shows
						// DOWNLOADED while playing, and only a NONE status falls back to PLAYING.
						status = getCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
						setStatusText(status);
					}
					else if (state == PlayerState.Paused)
					{
						// Blinking status
						startBlink();
						// Paused shows a fixed PAUSED label and blinks the current time.
						status = CacheStatus.PAUSED;
						setStatusText(status);
					}
					else if (state == PlayerState.Stopped)
					{
						// Stopped clears the seek bar and time to zero before the status is set.
						resetProgress();
						stopBlink();

						status = getCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
						setStatusText(status);
					}
					else if (state == PlayerState.Preparing)
					{
						stopBlink();

						if (playlist != null)
						{
							// Buffering is shown only for a downloadable item without a cached
							// copy, since a cached file plays from local storage.
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null && playlistItem.isDownloadable())
							{
								if (audioCacheService == null
										|| !audioCacheService.isCached(playlistItem.uri))
								{
									showStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// Only a playing state can change whether the go-to-current item should be
					// offered.
					if (PlayerState.valueOf(stateName) == PlayerState.Playing)
						updateGotoMenuItem();
				}
				else
				{
					// A state for another track or player type means this screen's track is not
					// the one playing, so its controls go idle.
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			}
			else if ("seven.uzbekquran.music.sh.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates carry the file they belong to; those for other files are
				// dropped.
				String file = intent.getStringExtra("seven.uzbekquran.music.sh.extra.FILE");

				if (isCurrentFile(file))
				{
					// The position is in milliseconds, matching the seek bar maximum set from the
					// service duration or from the item duration times 1000.
					int seekPosition = intent.getIntExtra(
							"seven.uzbekquran.music.sh.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);

						String formattedTime = FormatUtils.formatTime(seekPosition);
						setCurrentTime(formattedTime);
					}

					// Saving each reported position lets restoreSavedPosition resume from it the
					// next time this episode is shown.
					if (audioCacheService != null)
						audioCacheService.setItemProgress(file, seekPosition);
				}
			}
			else if ("seven.uzbekquran.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("seven.uzbekquran.music.sh.broadcast.TRACK_CHANGED".equals(action))
			{
				// Changing track reloads the screen only for a different index; loadTrack ignores
				// an index for which the playlist has no item, such as the -1 default.
				int newTrackIndex = intent.getIntExtra("seven.uzbekquran.music.sh.extra.TRACK_INDEX",
						-1);
				if (newTrackIndex != trackIndex)
				{
					loadTrack(newTrackIndex);
				}
			}
			else if ("seven.uzbekquran.music.sh.broadcast.ERROR".equals(action))
			{
				// Errors are reported only while bound to the player.
				if (audioService != null)
					setStatusText(CacheStatus.ERROR);
			}
		}
	}
	;

	/**
	 * Mirrors download progress, cancellation and errors for the shown file from the file
	 * downloader's broadcasts.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("seven.uzbekquran.music.sh.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("seven.uzbekquran.music.sh.extra.FROM_URI");
				// Requires a non-empty URI equal to the shown track's URI, so broadcasts about
				// other episodes change nothing here.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					long progress = intent.getLongExtra("seven.uzbekquran.music.sh.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("seven.uzbekquran.music.sh.extra.TOTAL_BYTES", 0);

					// A positive total means the size is known, so both the label and the progress
					// bar can show a fraction.
					if (total > 0)
					{
						String progressLabel = FormatUtils.formatProgressLabel(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
						showStatusMessage(progressLabel);

						// ProgressBar takes int values, so the long byte counts go in as
						// kilobytes; the same unit is used for max and progress so their ratio is
						// kept.
						int downloadedKb = FormatUtils.toKilobytes(progress);
						int totalKb = FormatUtils.toKilobytes(total);

						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalKb);
							downloadProgress.setProgress(downloadedKb);
							// The bar hides itself once the downloaded amount reaches the total.
							downloadProgress.setVisibility(downloadedKb < totalKb ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// With no known size, only the byte count is shown and the progress bar is
						// left as it was.
						String progressLabel = FormatUtils.formatByteLabel(context, progress, context.getString(R.string.downloading_x_bytesize));
						showStatusMessage(progressLabel);
					}

					updateDownloadMenuItems();
				}
			}
			else if ("seven.uzbekquran.music.sh.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("seven.uzbekquran.music.sh.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					setStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
			else if ("seven.uzbekquran.music.sh.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("seven.uzbekquran.music.sh.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					String errorMessage = intent
							.getStringExtra("seven.uzbekquran.music.sh.extra.ERROR_MESSAGE");
					// A sender-supplied message is shown inside the error_message string; without
					// one the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						String errorLabel = context.getString(R.string.error_message, errorMessage);
						showStatusMessage(errorLabel);
					}
					else
					{
						setStatusText(CacheStatus.ERROR);
					}

					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}
	;

	/**
	 * Follows cache service events for the shown file and keeps the status text, progress bar,
	 * menu items and stored item state in step.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("seven.uzbekquran.music.sh.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("seven.uzbekquran.music.sh.extra.FILENAME");
				// Only loads of the two cache files this screen uses refresh the menu.
				if (fileName != null
						&& (fileName.equals("audio_cache.dat") || fileName
								.equals("Podcast9873_cache.dat")))
				{
					updateDownloadMenuItems();
				}
			}
			else if ("seven.uzbekquran.music.sh.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("seven.uzbekquran.music.sh.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					updateDownloadMenuItems();
				}
			}
			else if ("seven.uzbekquran.music.sh.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"seven.uzbekquran.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Both "downloaded" and "already cached" end in the same DOWNLOADED state for the
				// shown file.
				String fromUri = intent.getStringExtra("seven.uzbekquran.music.sh.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					hideDownloadProgress();
					updateDownloadMenuItems();
					setStatusText(CacheStatus.DOWNLOADED);

					if (audioCacheService != null && playlist != null)
					{
						// A position of -1 stands for no bound player; then only the state is
						// stored and any saved progress is kept.
						int position = -1;
						if (audioService != null)
							position = audioService.getPosition();

						if (position != -1)
							audioCacheService.setItemProgressState(fromUri, position, CacheStatus.DOWNLOADED);
						else
							audioCacheService.setItemState(fromUri, CacheStatus.DOWNLOADED);
					}
				}
			}
			else if ("seven.uzbekquran.music.sh.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("seven.uzbekquran.music.sh.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					// The deleted message stays for 4.5 seconds before the normal status is
					// restored.
					showStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{

							@Override
							public void run()
							{
								// Restoration order is playing, then paused, then whatever the
								// cache service reports for the shown file.
								if (audioService != null)
								{
									if (audioService.isPlaying())
										setStatusText(CacheStatus.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheStatus.PAUSED);
									else if (audioCacheService != null)
										setStatusText(audioCacheService
												.getItemStatus(getCurrentFile()));
								}
								else if (audioCacheService != null)
									setStatusText(audioCacheService.getItemStatus(getCurrentFile()));
								// Deleting removes the cached copy, so the download and delete
								// items have to be recomputed.
								updateDownloadMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast9873_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("seven.uzbekquran.music.sh.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("seven.uzbekquran.music.sh.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					setStatusText(CacheStatus.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			else if ("seven.uzbekquran.music.sh.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("seven.uzbekquran.music.sh.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					String errorMessage = intent
							.getStringExtra("seven.uzbekquran.music.sh.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						String errorLabel = context.getString(R.string.error_message, errorMessage);
						showStatusMessage(errorLabel);
					}
					else
					{
						setStatusText(CacheStatus.ERROR);
					}

					updateDownloadMenuItems();
				}
			}
			else if ("seven.uzbekquran.music.sh.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Status changes are keyed by FILE, not FROM_URI, and like the others apply only
				// to the shown file.
				String file = intent.getStringExtra("seven.uzbekquran.music.sh.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
				{
					String statusName = intent
							.getStringExtra("seven.uzbekquran.music.sh.extra.STATUS");
					if (statusName != null)
					{
						// The status name must match a CacheStatus constant exactly, as
						// Enum.valueOf throws for anything else.
						CacheStatus status = CacheStatus.valueOf(statusName);
						setStatusText(status);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Returns the cache service's status for the file, or defStatus when the service is unbound or
	 * reports NONE; for example, an unbound cache with defStatus STOPPED yields STOPPED.
	 */
	private CacheItem.CacheStatus getCacheStatus(String file, CacheItem.CacheStatus defStatus)
	{
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

		if (audioCacheService != null)
			status = audioCacheService.getItemStatus(file);

		if (status == CacheItem.CacheStatus.NONE)
			status = defStatus;
		return status;
	}

	/**
	 * A color of -1 means the color is read from the toolbar theme attribute; if that attribute
	 * resolves to 0 the previous themeColor is kept, and in every case the color is applied to the
	 * play and pause icons and the text views below.
	 */
	private void applyThemeColor(int color)
	{
		if (color == -1)
		{
			int resId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				themeColor = ThemeUtils.getColor(ThemeUtils.getThemeResource(this, resId));
			}
		}
		else
			themeColor = color;

		// SRC_IN tints the icon shape with the single theme color.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(themeColor);

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(themeColor);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(themeColor);

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(themeColor);

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(themeColor);
	}

	/**
	 * Starts the service first so it keeps running after the screen unbinds, then binds only if no
	 * binding exists yet; when already bound it just refreshes the controls.
	 */
	private void startAndBindService(Intent intent)
	{
		startService(intent);

		if (!playerBound)
		{
			audioBindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			syncPlaybackUi();
		}
	}

	/**
	 * A context menu item id is added only if the menu does not already hold it, so repeated calls
	 * cannot create duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resId)
	{
		MenuItem item = menu.findItem(id);
		if (item == null)
		{
			item = menu.add(Menu.NONE, id, Menu.NONE, resId);
		}
	}

	/**
	 * STOPPED and READY leave the status line blank; every other status shows its label.
	 */
	private void setStatusText(CacheItem.CacheStatus status)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null)
		{
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * Decides how to play the shown track: play it directly, play from the cache, stream it, or
	 * start a download first, depending on the item and on mode.
	 */
	private void playTrack(PlayMode mode)
	{
		// Nothing happens unless a playlist is set and trackIndex is a valid index in it.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				// The service gets our playlist and a changed flag before the PLAY intent, so it
				// plays TRACK_INDEX from this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistChanged(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				// Cached, local or streamable items play at once. Other items need the cache service
				// only when they are downloadable and not streamable: a cached copy plays, STREAM
				// mode streams, and any other mode downloads first.
				if (item.isCached() || item.isLocalFile() || item.isStreamable())
				{
					Intent intent = new Intent("seven.uzbekquran.music.sh.audio.action.PLAY", null, getApplicationContext(),
							AudioService.class);
					intent.putExtra("seven.uzbekquran.music.sh.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("seven.uzbekquran.music.sh.extra.PLAYER_TYPE", 2);

					// Playback starts at the seek bar position, so a position dragged while idle
					// becomes the start point; it is also saved to the cache.
					int startPosition = getSeekPosition();
					intent.putExtra("seven.uzbekquran.music.sh.extra.SEEK_TO", startPosition);
					if (audioCacheService != null)
						audioCacheService.setItemProgress(item.uri, startPosition);

					// PLAYING is shown at once; the next STATE_CHANGED broadcast corrects it if
					// needed.
					setStatusText(CacheStatus.PLAYING);

					startAndBindService(intent);
				}
				else if (!item.isStreamable() && item.isDownloadable())
				{
					if (audioCacheService == null)
					{
						Toast.makeText(
								this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
						return;
					}

					// The cache service can hold a copy even when the item itself is not marked
					// cached, and such a copy plays at once.
					if (audioCacheService.isCached(item.uri))
					{
						Intent intent = new Intent("seven.uzbekquran.music.sh.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("seven.uzbekquran.music.sh.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("seven.uzbekquran.music.sh.extra.PLAYER_TYPE", 2);

						int startPosition = getSeekPosition();
						intent.putExtra("seven.uzbekquran.music.sh.extra.SEEK_TO", startPosition);
						audioCacheService.setItemProgress(item.uri, startPosition);

						CacheStatus status = CacheStatus.PLAYING;
						// Shows STREAMING instead when the service is already streaming this same
						// file.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
								&& audioService.isStreaming())
						{
							status = CacheStatus.STREAMING;
						}
						setStatusText(status);

						startAndBindService(intent);
					}
					else if (mode == PlayMode.STREAM)
					{
						Intent intent = new Intent("seven.uzbekquran.music.sh.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("seven.uzbekquran.music.sh.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("seven.uzbekquran.music.sh.extra.PLAYER_TYPE", 2);

						int startPosition = getSeekPosition();
						intent.putExtra("seven.uzbekquran.music.sh.extra.SEEK_TO", startPosition);
						audioCacheService.setItemProgress(item.uri, startPosition);

						CacheStatus status = CacheStatus.STREAMING;
						// Shows PLAYING instead when the service's current item for this file is a
						// local copy.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
								&& audioService.isLocal())
						{
							status = CacheStatus.PLAYING;
						}
						setStatusText(status);

						startAndBindService(intent);
					}
					else
					{
						// In download-first mode a download starts only if the file is not already
						// queued, downloading, downloaded or playing.
						if (isDownloadable(item.uri))
						{
							String uri = item.uri;
							if (uri == null || uri.length() == 0)
								return;

							if (!NetworkChecker.isOnline())
							{
								Toast.makeText(
										this,
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
								return;
							}

							// The seek position is saved before the download starts, so playback
							// can later resume from it.
							int startPosition = getSeekPosition();
							audioCacheService.setItemProgress(item.uri, startPosition);
							// downloadFile returns false when the download could not be started,
							// and the user is told with a toast.
							if (!audioCacheService.downloadFile(uri, true))
							{
								Toast.makeText(
										this,
										R.string.error_unable_to_start_download,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible, and the container's click listener is switched to
	 * match.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * False without a cache service; otherwise true for every status except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, so NONE or ERROR, for example, allow a new download.
	 */
	private boolean isDownloadable(String file)
	{
		if (audioCacheService == null)
			return false;

		CacheStatus status = audioCacheService.getItemStatus(file);

		if (status == CacheStatus.QUEUED
				|| status == CacheStatus.DOWNLOADING
				|| status == CacheStatus.DOWNLOADED
				|| status == CacheStatus.PLAYING)
			return false;

		return true;
	}

	/**
	 * Makes index the shown track and fills every episode view from its item, then syncs status,
	 * position, duration, menus and controls with the services.
	 */
	private void loadTrack(int index)
	{
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;

		// Update the loaded track
		trackIndex = index;

		String title = item.title;
		String description = item.description;
		String date = item.dateText;

		String dateText = "";
		// A parsable date is shown relative to now, with minutes as the smallest unit and
		// abbreviated month and relative words; an unparsable one is shown as its raw text.
		if (date != null && date.length() > 0)
		{
			Date parsedDate = DateParser.parse(date);
			Date nowDate = new Date();
			if (parsedDate != null)
			{
				dateText = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				dateText = item.dateText;
			}
		}

		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null)
			textView.setText(title);

		textView = (TextView) findViewById(R.id.track_text);
		// The current track string contains the track numbering
		if (trackIndex != -1 && playlist != null)
		{
			// Numbering is 1-based, so trackIndex 0 in a 12-item playlist fills x_of_y with 1 and
			// 12.
			String trackText = getString(R.string.x_of_y, trackIndex + 1,
					playlist.size());
			if (textView != null)
			{
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0)
		{
			if (textView != null)
			{
				textView.setText(dateText);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null)
		{
			// A null description is replaced by the no_description string; an empty one is shown
			// as is.
			if (description == null)
				description = getString(R.string.no_description);
			textView.setText(description);
		}

		String artist = "";
		TextView headingView = (TextView) findViewById(R.id.artist_heading);
		View view = findViewById(R.id.artist_line);
		textView = (TextView) findViewById(R.id.artist_text);
		if (artist.length() > 0)
		{
			if (headingView != null)
				headingView.setVisibility(View.VISIBLE);
			if (view != null)
				view.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(artist);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (headingView != null)
				headingView.setVisibility(View.GONE);
			if (view != null)
				view.setVisibility(View.GONE);
			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		// The status line shows the cache state first; the player state branch further down can
		// override it.
		updateCacheStatus(item.uri);

		CacheStatus status = getCacheStatus(item.uri, CacheStatus.NONE);
		// Hides the progress bar unless this track is being downloaded right now, so a bar left
		// over from another track does not stay visible.
		if (status != CacheStatus.DOWNLOADING)
			hideDownloadProgress();

		// The saved position is applied before any live one, which syncPlaybackUi or broadcasts
		// then replace when this track is playing.
		restoreSavedPosition(item.uri);

		// Set total time for seek bar
		int duration = item.duration;
		// The duration is in seconds and the seek bar works in milliseconds, so a 90 second item
		// gets a maximum of 90000.
		if (duration > 0)
		{
			String formattedTime = FormatUtils.formatSeconds(duration);
			setTotalTime(formattedTime);
			if (getSeekBar() != null)
				seekBar.setMax(duration * 1000);
		}

		updateGotoMenuItem();
		updateDownloadMenuItems();

		// The same per-state handling as the STATE_CHANGED broadcast, driven by the service's
		// current state.
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());

			PlayerState state = audioService.getPlayerState();
			if (state == PlayerState.Playing)
			{
				syncPlaybackUi();
				stopBlink();
				status = getCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
				setStatusText(status);
			}
			else if (state == PlayerState.Paused)
			{
				// Blinking status
				startBlink();
				status = CacheStatus.PAUSED;
				setStatusText(status);
			}
			else if (state == PlayerState.Stopped)
			{
				resetProgress();
				stopBlink();

				status = getCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
				setStatusText(status);
			}
			else if (state == PlayerState.Preparing)
			{
				stopBlink();

				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null && playlistItem.isDownloadable())
					{
						if (audioCacheService == null
								|| !audioCacheService.isCached(playlistItem.uri))
						{
							showStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}

		getString(R.string.Podcast9873_activity_title);
		new StringBuilder("Podcast (").append(ActivityTitles.get(this, activityIndex)).append(")");
	}

	/**
	 * True only while the cache service reports QUEUED or DOWNLOADING for the file.
	 */
	private boolean isQueuedOrDownloading(String file)
	{
		if (audioCacheService == null)
			return false;

		CacheStatus status = audioCacheService.getItemStatus(file);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Compares against the shown track's URI; null or empty names never match.
	 */
	private boolean isCurrentFile(String file)
	{
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	/**
	 * Puts free text in the status line, unlike setStatusText, which maps a CacheStatus to its
	 * label.
	 */
	private void showStatusMessage(String message)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	/**
	 * Without a cache service the status line is left as it is.
	 */
	private void updateCacheStatus(String filename)
	{
		if (audioCacheService != null)
		{
			CacheStatus status = audioCacheService.getItemStatus(filename);
			setStatusText(status);
		}
	}

	/**
	 * Only a positive saved position moves the seek bar; zero or no cache service leaves it
	 * untouched.
	 */
	private void restoreSavedPosition(String file)
	{
		if (audioCacheService != null)
		{
			int savedPosition = audioCacheService.getItemProgress(file);
			if (savedPosition > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(savedPosition);
				String formattedPosition = FormatUtils.formatTime(savedPosition);
				setCurrentTime(formattedPosition);
			}
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);

		if (totalTimeText != null)
		{
			totalTimeText.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);

		if (currentTimeText != null)
			currentTimeText.setText(currentTime);
	}

	/**
	 * The field is filled lazily, and the method returns null while the layout has no seek bar.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * True when the service plays from the same playlist, whatever track it is on.
	 */
	private boolean hasActivePlaylist()
	{
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			return playlist.isSameAs(servicePlaylist);
		}
		return false;
	}

	/**
	 * Stricter than hasActivePlaylist: the service's track index must also equal the shown track.
	 */
	private boolean isCurrentTrackLoaded()
	{
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
			return isSamePlaylist && audioService.trackIndex == trackIndex;
		}
		return false;
	}

	/**
	 * Pauses only when the service holds this exact track; the cache entry is marked PAUSED before
	 * the PAUSE intent goes out.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
			if (isSamePlaylist && audioService.trackIndex == trackIndex)
			{
				if (audioCacheService != null)
					audioCacheService.setItemState(getCurrentFile(), CacheStatus.PAUSED);

				Intent intent = new Intent("seven.uzbekquran.music.sh.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Plays in the mode read from preferences in onStart.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			playTrack(playerMode);
			getString(R.string.Podcast9873_activity_title);
		}
	}

	/**
	 * Returns the seek bar progress in milliseconds, or 0 when there is no seek bar.
	 */
	private int getSeekPosition()
	{
		int seekPosition = 0;

		if (getSeekBar() != null)
		{
			seekPosition = seekBar.getProgress();
		}

		return seekPosition;
	}

	/**
	 * Returns the URI of the shown track, or an empty string when no item is loaded; the receivers
	 * reject empty values.
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Shows the go-to-current item only when the service plays from this playlist and its current
	 * track differs from the shown one; the menu is rebuilt only when visibility actually changes.
	 */
	private void updateGotoMenuItem()
	{
		// Only show the "go to current track" menu item if the currently loaded
		// track is not the same as the track we're playing
		if (gotoCurrentMenuItem == null)
			return;

		boolean visible = gotoCurrentMenuItem.isVisible();
		boolean shouldShow = true;

		if (audioService == null || trackIndex == -1 || !hasActivePlaylist())
		{
			shouldShow = false;
		}
		else if (playlist != null && playlist.getCurrentIndex() == trackIndex)
		{
			// We are currently on the same track being played
			shouldShow = false;
		}

		if (visible != shouldShow)
		{
			gotoCurrentMenuItem.setVisible(shouldShow);
			supportInvalidateOptionsMenu();
		}
	}

	private void updateDownloadMenuItems()
	{
		// The menu is invalidated only when at least one item changes visibility, which avoids
		// needless rebuilds on every progress broadcast.
		boolean shouldInvalidate = false;

		// Without a cache service or a playlist, all three download-related items are hidden.
		if (audioCacheService == null || playlist == null)
		{
			if (downloadMenuItem != null && downloadMenuItem.isVisible())
			{
				downloadMenuItem.setVisible(false);
				shouldInvalidate = true;
			}

			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible())
			{
				cancelDownloadMenuItem.setVisible(false);
				shouldInvalidate = true;
			}

			if (deleteMenuItem != null && deleteMenuItem.isVisible())
			{
				deleteMenuItem.setVisible(false);
				shouldInvalidate = true;
			}

			if (shouldInvalidate)
				supportInvalidateOptionsMenu();
			return;
		}

		String filename = getCurrentFile();
		AudioItem item = playlist.getItem(trackIndex);
		// True for a downloadable item that has no cached copy yet.
		boolean isDownloadable = (item != null && item.isDownloadable() && !audioCacheService.isCached(filename));

		boolean visible;
		boolean shouldShow;
		if (downloadMenuItem != null)
		{
			visible = downloadMenuItem.isVisible();
			// Download is offered only when the cache status also allows a new download, so a
			// QUEUED or DOWNLOADING file shows no second download item.
			shouldShow = (isDownloadable && isDownloadable(filename));
			if (visible != shouldShow)
			{
				downloadMenuItem.setVisible(shouldShow);
				shouldInvalidate = true;
			}
		}

		if (cancelDownloadMenuItem != null)
		{
			visible = cancelDownloadMenuItem.isVisible();
			// Cancel appears only while the status is exactly DOWNLOADING; a QUEUED file does not
			// show it here.
			shouldShow = (isDownloadable
					&& audioCacheService != null
					&& audioCacheService.getItemStatus(filename) == CacheItem.CacheStatus.DOWNLOADING);

			if (visible != shouldShow)
			{
				cancelDownloadMenuItem.setVisible(shouldShow);
				shouldInvalidate = true;
			}
		}

		if (deleteMenuItem != null)
		{
			visible = deleteMenuItem.isVisible();
			shouldShow = (isDownloadable
					&& audioCacheService.isCached(getCurrentFile()));

			if (visible != shouldShow)
			{
				deleteMenuItem.setVisible(shouldShow);
				shouldInvalidate = true;
			}
		}

		if (shouldInvalidate)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Puts the seek bar and current time back to zero for a stopped or foreign track.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Brings the seek bar, times and buttons in line with the service: live position and duration
	 * when it has this track prepared, otherwise the cached saved position.
	 */
	private void syncPlaybackUi()
	{
		// The seek bar is looked up on every call rather than reused, since onStop clears the
		// field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isSameTrack = false;
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
				isSameTrack = isSamePlaylist && audioService.trackIndex == trackIndex;
			}

			if (audioService.isPrepared() && isSameTrack)
			{
				// Set up total time bar size
				int totalTime = audioService.getDuration();
				// The service duration sets the maximum, so positions from the service and from
				// the seek bar share one millisecond scale.
				seekBar.setMax(totalTime);

				int currentTime = audioService.getPosition();
				String currentTimeString = "0:00";
				if (currentTime > 0)
				{
					seekBar.setProgress(currentTime);
					currentTimeString = FormatUtils.formatTime(currentTime);
				}
				else
				{
					seekBar.setProgress(0);
				}
				setCurrentTime(currentTimeString);

				String totalTimeString = "0:00";
				totalTime = audioService.getDuration();
				if (totalTime > 0)
				{
					totalTimeString = FormatUtils.formatTime(totalTime);
				}
				setTotalTime(totalTimeString);

				// The progress updater is started only while playing, and it keeps rescheduling
				// itself from then on.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem item = null;
				if (playlist != null)
					item = playlist.getItem(trackIndex);

				// For a track the service does not have, the saved position is shown instead, so
				// the next play resumes from there.
				if (audioCacheService != null && item != null)
				{
					int savedPosition = audioCacheService.getItemProgress(item.uri);
					String currentTimeString = "0:00";
					if (savedPosition > 0)
					{
						seekBar.setProgress(savedPosition);
						currentTimeString = FormatUtils.formatTime(savedPosition);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTimeString);
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// A fresh listener is attached on each sync, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
			// The pause button shows only when the service is playing this exact track.
			updatePlayPauseButtons(audioService.isPlaying() && isSameTrack);
		}
	}

	/**
	 * Handles user drags of the seek bar; changes made by code carry fromUser false and are
	 * ignored.
	 */
	class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
	{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser)
		{
			if (fromUser && audioService != null)
			{
				boolean isSameTrack = false;
				if (playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
					isSameTrack = isSamePlaylist && audioService.trackIndex == trackIndex;
				}

				// The service seeks only when it holds the shown track; otherwise the dragged
				// position is just saved, and playTrack later starts from it.
				if (isSameTrack)
					audioService.seekTo(progress);

				String formattedTime = FormatUtils.formatTime(progress);
				setCurrentTime(formattedTime);

				// track playback position
				if (audioCacheService != null)
				{
					audioCacheService.setItemProgress(getCurrentFile(), progress);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	}

	/**
	 * Moves the seek bar to the service position once a second while playing; it stops
	 * rescheduling when playback pauses or stops, and syncPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null)
			{
				if (audioService != null
						&& (audioService.isPlaying() || audioService.isPaused()))
				{
					boolean isLoadedTrack = false;
					if (playlist != null)
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
						isLoadedTrack = isSamePlaylist && audioService.trackIndex == trackIndex;
					}

					// The time is updated only for the track on screen, though the timer keeps
					// running while the service plays another track.
					if (isLoadedTrack)
					{
						int currentMillis = audioService.getPosition();
						if (currentMillis > 0)
						{
							seekBar.setProgress(currentMillis);
							String formattedTime = FormatUtils.formatTime(currentMillis);
							setCurrentTime(formattedTime);
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					// Rescheduling on the seek bar's own queue stops as soon as the service is no
					// longer playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	}
	;

	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			pausePlayback();
		}
	}

	// Timer for blinking the current time while paused
	private BlinkHelper blinkTimer = new BlinkHelper(new Runnable()
	{
		@Override
		public void run()
		{
			// Does nothing until currentTimeText has been looked up; after that each run flips its
			// visibility.
			if (currentTimeText != null)
			{
				if (timeVisible)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * The running flag keeps a second call from posting the task again; the first flip happens one
	 * interval later.
	 */
	private void startBlink()
	{
		if (blinkTimer != null)
		{
			BlinkHelper timer = blinkTimer;
			if (!timer.running)
			{
				timer.handler.postDelayed(timer.task, timer.interval);
				timer.running = true;
			}
		}
	}

	/**
	 * When currentTimeText has not been looked up yet, the timer is left as it is; otherwise the
	 * task is removed and the time is made visible again.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null && currentTimeText != null)
		{
			BlinkHelper timer = blinkTimer;
			timer.handler.removeCallbacks(timer.task);
			timer.running = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected final boolean isSupported()
	{
		return true;
	}

	@Override
	public final String[] getActivityClasses()
	{
		// The class list is the same array onCreate searches to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTypeName()
	{
		return "Podcast Episode";
	}

	@Override
	protected final String getTitleText()
	{
		return getString(R.string.Podcast9873_activity_title);
	}

	@Override
	protected final boolean checkAccess()
	{
		// Access is checked with the "none" key through the shared checker.
		return accessChecker.check(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		// The layout holds the music_controls stub that onCreate inflates.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public final void onAdLayoutReady()
	{
		super.onAdLayoutReady();

		// Ads load again into the content ad container once the base class reports its ad layout
		// is ready.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Carries out the context menu choices that onCreateContextMenu offered for the shown track;
	 * every listed id returns true, even when nothing could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem audioItem;
		int id = item.getItemId();

		switch (id)
		{
		case Podcast9873.MI_CATEGORY_STREAM:
			playTrack(PlayMode.STREAM);
			getString(R.string.Podcast9873_activity_title);
			break;

		case Podcast9873.MI_CATEGORY_DOWNLOAD_AND_PLAY:
			if (playlist != null)
			{
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					// Each download-and-play request gets a new notification id, so its play
					// intent does not replace another.
					int mediaId = NotificationIds.next();
					PendingIntent intent = Podcast9873.buildPlayIntent(
							this, playlist, trackIndex, audioItem.title, mediaId);

					// With a bound cache service the download starts directly; otherwise an intent
					// carrying the URI, AUTOPLAY and the play intent starts the service to do it.
					if (audioCacheService != null)
					{
						String uri = getCurrentFile();
						audioCacheService.startDownload(uri, false, true, intent);
					}
					else
					{
						Intent serviceIntent = new Intent(
								"seven.uzbekquran.music.sh.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra("seven.uzbekquran.music.sh.extra.FROM_URI",
								getCurrentFile());
						serviceIntent.putExtra("seven.uzbekquran.music.sh.extra.AUTOPLAY", true);
						serviceIntent.putExtra(
								"seven.uzbekquran.music.sh.extra.AUTOPLAY_INTENT", intent);
						startService(serviceIntent);
					}

					getString(R.string.Podcast9873_activity_title);
				}
				else
				{
					return true;
				}
			}
			else
			{
				return true;
			}
			break;

		case Podcast9873.MI_CATEGORY_DOWNLOAD:
			if (audioCacheService != null)
			{
				audioCacheService.downloadFile(getCurrentFile(), false);
			}
			else
			{
				Intent serviceIntent = new Intent(
						"seven.uzbekquran.music.sh.AudioCache.action.DOWNLOAD", null,
						this.getApplicationContext(),
						AudioCacheService.class);
				serviceIntent.putExtra("seven.uzbekquran.music.sh.extra.FROM_URI",
						getCurrentFile());
				serviceIntent.putExtra("seven.uzbekquran.music.sh.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}
			break;

		case Podcast9873.MI_CATEGORY_CANCEL:
			if (audioCacheService != null)
			{
				audioCacheService.cancelDownload(getCurrentFile());
			}
			break;

		case Podcast9873.MI_CATEGORY_DELETE:
			if (audioCacheService != null)
			{
				audioCacheService.deleteCachedFile(getCurrentFile());
			}
			else
			{
				Intent serviceIntent = new Intent(
						"seven.uzbekquran.music.sh.AudioCache.action.DELETE", null,
						this.getApplicationContext(),
						AudioCacheService.class);
				serviceIntent.putExtra("seven.uzbekquran.music.sh.extra.FROM_URI",
						getCurrentFile());
				startService(serviceIntent);
			}
			break;

		case Podcast9873.MI_CATEGORY_STOP:
			// Stop is sent only when the service plays from this playlist.
			if (hasActivePlaylist())
			{
				Intent intent = new Intent("seven.uzbekquran.music.sh.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;

		case Podcast9873.MI_CATEGORY_PLAY:
			playTrack(playerMode);
			getString(R.string.Podcast9873_activity_title);
			break;

		case Podcast9873.MI_CATEGORY_PAUSE:
			if (isCurrentTrackLoaded())
				pausePlayback();
			break;

		case Podcast9873.MI_CATEGORY_REWIND:
			if (hasActivePlaylist())
			{
				// Rewind seeks the service to 0 and clears the saved progress of the playlist's
				// current item, which is the one playing.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCacheService.setItemProgress(audioItem.uri, 0);
				}
				// The seek bar resets only when the shown track is the one the service holds.
				if (getSeekBar() != null && isCurrentTrackLoaded())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class is expected to run first, since initContent below and the view lookups
		// rely on it.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up the activity view
		initContent();

		// setInflatedId(View.NO_ID) lets the inflated controls keep the id from the
		// episode_controls layout.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Registering the play, pause and buttons views for context menus lets a long press open
		// the playback menu.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Find this activity's index
		if (activityIndex == -1)
		{
			int[] activityArrays =
			{ R.array.activity_000_classes };
			for (int n = 0; n <= 0; n++)
			{
				String[] activityClasses = getResources().getStringArray(
						activityArrays[n]);
				String packageName = getPackageName() + ".";

				for (int m = 0; m < activityClasses.length; m++)
				{
					String activityClassName = packageName + activityClasses[m];
					if ("seven.uzbekquran.music.sh.Podcast9873".equals(activityClassName))
					{
						activityIndex = m;
						break;
					}
				}
			}
		}

		if (savedInstanceState != null)
		{
			// The restored index is loaded here only if a playlist is already set; otherwise
			// onStart loads it once the playlist is fetched.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				// A missing TRACK_INDEX gives -1, which loadTrack ignores because the playlist has
				// no item at that index.
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast9873_PlaylistManager.getCurrentPlaylist();
				loadTrack(track);
			}
		}

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Makes the volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyThemeColor read the toolbar theme color.
		applyThemeColor(-1);
	}

	/**
	 * Builds the long-press menu from the shown track's state; nothing beyond the header is added
	 * until both the cache service and a playlist are available.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			// True for a downloadable item with no cached copy yet; such items get download and
			// stream choices instead of plain play.
			boolean needsDownload = (item != null && item.isDownloadable() && !audioCacheService
					.isCached(getCurrentFile()));

			if (!needsDownload)
			{
				if (audioService == null)
				{
					if (!isCurrentTrackLoaded() || !audioService.isPlaying())
						addMenuItem(menu, Podcast9873.MI_CATEGORY_PLAY, R.string.audio_context_menu_play);
				}
				else
				{
					// For a playable item, play is offered unless this exact track is playing,
					// pause while it plays, and stop while it plays or is paused.
					if (!isCurrentTrackLoaded() || !audioService.isPlaying())
						addMenuItem(menu, Podcast9873.MI_CATEGORY_PLAY, R.string.audio_context_menu_play);

					if (isCurrentTrackLoaded() && audioService.isPlaying())
						addMenuItem(menu, Podcast9873.MI_CATEGORY_PAUSE, R.string.audio_context_menu_pause);

					if (isCurrentTrackLoaded() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, Podcast9873.MI_CATEGORY_STOP, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// Download choices appear only when downloads are enabled and the file is not
				// already queued, downloading, downloaded or playing.
				if (downloadEnabled && isDownloadable(getCurrentFile()))
				{
					addMenuItem(menu, Podcast9873.MI_CATEGORY_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, Podcast9873.MI_CATEGORY_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItem(menu, Podcast9873.MI_CATEGORY_CANCEL, R.string.audio_context_menu_cancel_download);
				}

				CacheStatus status = CacheStatus.NONE;
				// status is assigned inside the expression; stream is offered unless the file is
				// already streaming, downloading, downloaded, playing or paused, so a QUEUED or
				// ERROR file can still be streamed.
				boolean canStream = (audioCacheService == null ? false :
					(status = audioCacheService.getItemStatus(getCurrentFile()))
							!= CacheStatus.STREAMING
							&& status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING
							&& status != CacheStatus.PAUSED);

				if (canStream)
				{
					addMenuItem(menu, Podcast9873.MI_CATEGORY_STREAM, R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackLoaded() && audioService.isPlaying())
					addMenuItem(menu, Podcast9873.MI_CATEGORY_PAUSE, R.string.audio_context_menu_pause);

				if (isCurrentTrackLoaded() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, Podcast9873.MI_CATEGORY_STOP, R.string.audio_context_menu_stop);
			}

			// Rewind is offered only when the seek bar is past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, Podcast9873.MI_CATEGORY_REWIND, R.string.audio_context_menu_rewind);
			}

			// Delete is offered for any file the cache service holds, whatever branch ran above.
			if (audioCacheService.isCached(getCurrentFile()))
			{
				addMenuItem(menu, Podcast9873.MI_CATEGORY_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps references to the go-to, download, cancel and delete items so later updates can toggle
	 * them without a menu lookup.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);

		// Shares as an action button when room allows, or removes the share item when sharing is
		// off.
		if (showShareMenu) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The base class adds its own items and supplies the return value.
		return super.addMenuItems(inflater, menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * A new intent replaces the stored one, picks up the manager's current playlist if any, and
	 * loads TRACK_INDEX when it is present.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist newPlaylist = Podcast9873_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;

			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1)
				loadTrack(track);
		}
	}

	/**
	 * Handles the toolbar and overflow items; the download and delete paths use the bound cache
	 * service or fall back to starting it with an intent.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String title = "";

		switch (item.getItemId())
		{
		case R.id.cancel_download:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFile());
			return true;

		case R.id.download:
			if (audioCacheService != null)
			{
				audioCacheService.downloadFile(getCurrentFile(), false);
			}
			else
			{
				Intent serviceIntent = new Intent(
						"seven.uzbekquran.music.sh.AudioCache.action.DOWNLOAD", null,
						this.getApplicationContext(),
						AudioCacheService.class);
				serviceIntent.putExtra("seven.uzbekquran.music.sh.extra.FROM_URI",
						getCurrentFile());
				serviceIntent.putExtra("seven.uzbekquran.music.sh.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}
			return true;

		case R.id.delete:
			if (audioCacheService != null)
			{
				audioCacheService.deleteCachedFile(getCurrentFile());
			}
			else
			{
				Intent serviceIntent = new Intent(
						"seven.uzbekquran.music.sh.AudioCache.action.DELETE", null,
						this.getApplicationContext(),
						AudioCacheService.class);
				serviceIntent.putExtra("seven.uzbekquran.music.sh.extra.FROM_URI",
						getCurrentFile());
				startService(serviceIntent);
			}
			return true;

		// Loads the track the playlist marks as current; otherwise a toast explains that there is
		// no current track or no playlist.
		case R.id.goto_current_track:
			int msgid = 0;
			if (playlist != null)
			{
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1)
				{
					loadTrack(currentTrack);
					return true;
				}
				else
				{
					msgid = R.string.no_current_track;
				}
			}
			else
			{
				msgid = R.string.error_no_playlist;
			}

			Toast.makeText(this, msgid, Toast.LENGTH_LONG).show();
			return true;

		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;

		case R.id.rewind:
			if (hasActivePlaylist())
			{
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCacheService.setItemProgress(audioItem.uri, 0);
				}
				if (getSeekBar() != null && isCurrentTrackLoaded())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		// Shares text built as title, then optional author, source and formatted date in
		// parentheses, then the URI; for example "Episode (Author, Source, date) uri". Without a
		// playlist the activity title is used.
		case R.id.share:
			title = getTitle().toString();
			if (playlist != null)
			{
				title = "";
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					title = audioItem.title;

					String author = audioItem.author;
					String speaker = audioItem.source;
					String dateText = audioItem.dateText;

					boolean showAuthor = (author != null && author.length() > 0);
					boolean showSpeaker = (speaker != null && speaker.length() > 0);
					boolean showDate = (dateText != null && dateText.length() > 0);

					// Author comes first when present, followed by the source; the date is added
					// only when it parses.
					if (showAuthor || showSpeaker || showDate) {
						title += " (";
						if (showAuthor) {
							title += author;
							if (showSpeaker)
							{
								title += ", " + speaker;
							}
							if (showDate) {
								Date date = DateParser.parse(dateText);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (showSpeaker) {
							title += speaker;
							if (showDate) {
								Date date = DateParser.parse(dateText);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (showDate) {
							Date date = DateParser.parse(dateText);
							if (date != null) {
								title += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title += ")";
					}

					title += " ";
					title += audioItem.uri;
				}
			}

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			// The built title fills the listening_to string, and the system chooser handles the
			// plain-text send.
			sendIntent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.listening_to, title));
            startActivity(sendIntent);
			return true;

		case R.id.stop:
			// Stop is sent only when the service plays from this playlist.
			if (hasActivePlaylist())
			{
				Intent stopIntent = new Intent("seven.uzbekquran.music.sh.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Recomputes item visibility each time the menu is shown, using the current playlist, track
	 * and cache state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean visible;

		if (gotoCurrentMenuItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				// Go-to-current shows only for the service's playlist with a current index that is
				// set and differs from the shown track.
				visible = isActivePlaylist && currentIndex != -1 && currentIndex != trackIndex;
				gotoCurrentMenuItem.setVisible(visible);
			}
			else
			{
				gotoCurrentMenuItem.setVisible(false);
			}
		}

		// Disabled downloads, no cache service or no playlist hide all three download items.
		if (!downloadEnabled || audioCacheService == null || playlist == null)
		{
			if (downloadMenuItem != null)
				downloadMenuItem.setVisible(false);

			if (cancelDownloadMenuItem != null)
				cancelDownloadMenuItem.setVisible(false);

			if (deleteMenuItem != null)
				deleteMenuItem.setVisible(false);
		}
		else
		{
			String filename = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = (item != null && item.isDownloadable() && !audioCacheService.isCached(filename));

			if (downloadMenuItem != null)
				downloadMenuItem
						.setVisible(isDownloadable && isDownloadable(filename));

			if (cancelDownloadMenuItem != null)
				cancelDownloadMenuItem
						.setVisible(isDownloadable && isQueuedOrDownloading(filename));

			// Unlike updateDownloadMenuItems, delete here needs only a downloadable item with a
			// cached copy.
			if (deleteMenuItem != null)
				deleteMenuItem.setVisible(item != null && item.isDownloadable()
						&& audioCacheService.isCached(getCurrentFile()));
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Restored in onCreate, so the same episode shows again after recreation.
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * A background color of -1 leaves both backgrounds unchanged; the text color always goes to
	 * applyThemeColor, where -1 means the theme color.
	 */
	@Override
	protected final void onSelectionChanged(int newBackgroundColor, int newTextColor)
	{
		if (newBackgroundColor != -1)
		{
			backgroundColor = newBackgroundColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(backgroundColor);

			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(backgroundColor);
		}

		applyThemeColor(newTextColor);
	}

	/**
	 * Each time the screen becomes visible it fetches the playlist, loads a track, binds both
	 * services, registers the receivers and syncs the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		Intent intent;

		// The playlist manager supplies the list when none is held yet; a saved trackIndex wins
		// over the intent's TRACK_INDEX.
		if (playlist == null)
			playlist = Podcast9873_PlaylistManager.getCurrentPlaylist();

		if (playlist != null)
		{
			if (trackIndex != -1)
				loadTrack(trackIndex);
			else
			{
				intent = getIntent();
				if (intent != null)
				{
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1)
						loadTrack(track);
				}
			}
		}

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The player is bound without being started; startAndBindService starts it once the user
		// plays something.
		if (!playerBound && !audioBindRequested)
		{
			audioBindRequested = true;

			intent = new Intent("seven.uzbekquran.music.sh.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("seven.uzbekquran.music.sh.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested)
		{
			// The cache service is started before binding so it keeps running after this screen
			// unbinds.
			cacheBindRequested = true;

			intent = new Intent("seven.uzbekquran.music.sh.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			// Set the current cache file
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeFile("Podcast9873_cache.dat");
		}

		// Each receiver field is null after onStop, so registration happens once per visible
		// period.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"seven.uzbekquran.music.sh.broadcast.STATE_CHANGED");
			intentFilter.addAction("seven.uzbekquran.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("seven.uzbekquran.music.sh.broadcast.POSITION_CHANGED");
			intentFilter.addAction("seven.uzbekquran.music.sh.broadcast.TRACK_CHANGED");
			intentFilter.addAction("seven.uzbekquran.music.sh.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (fileDownloaderReceiver == null)
		{
			// Register the receiver for file downloader status messages
			IntentFilter intentFilter = new IntentFilter(
					"seven.uzbekquran.music.sh.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("seven.uzbekquran.music.sh.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("seven.uzbekquran.music.sh.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("seven.uzbekquran.music.sh.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}

		if (audioCacheReceiver == null)
		{
			// Register the receiver for audio cache status messages
			IntentFilter intentFilter = new IntentFilter(
					"seven.uzbekquran.music.sh.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("seven.uzbekquran.music.sh.AudioCache.broadcast.LOADED");
			intentFilter.addAction("seven.uzbekquran.music.sh.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("seven.uzbekquran.music.sh.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("seven.uzbekquran.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("seven.uzbekquran.music.sh.AudioCache.broadcast.DELETED");
			intentFilter.addAction("seven.uzbekquran.music.sh.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("seven.uzbekquran.music.sh.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}

		// Runs last, after loadTrack and any restored binding, so the controls reflect the current
		// state.
		syncPlaybackUi();
	}

	/**
	 * Tears down everything onStart set up, in reverse dependency order.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Cache state is saved first, while audioCacheService is still referenced.
		AudioCacheService.saveCache(this, audioCacheService);

		// Unbind from the service, also while its connection is still on the way
		if (playerBound || audioBindRequested)
		{
			// Unbinds even when the connection is still pending, which also cancels it, and clears
			// both flags so onStart binds again.
			unbindService(playerConnection);
			playerBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Cleared so the next lookups find the views again instead of reusing stale references.
		statusText = null;
		seekBar = null;
	}
}
