/*
 * Keeps an audio download cache for a chosen cache file, hands the actual work to helper services
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) and turns their local
 * broadcasts into status changes and broadcasts of its own. A download request goes through
 * startDownload, which marks the key QUEUED, starts FileDownloader, records the key in
 * pendingDownloads and raises activeDownloads. FileDownloaderReceiver then updates the key's
 * status as results arrive and drops the foreground notification when the count returns to zero.
 * The maps themselves live in the static cacheMaps, keyed by cache filename, and the one for
 * currentFile is held in cache. Every status change stamps lastChangeTime, and saves run only
 * while it is newer than lastSaveTime. The receivers are registered in onCreate and unregistered
 * in onDestroy, so results are handled only between those two calls.
 */
package seven.uzbekquran.music.sh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Actions handled in onStartCommand; each is the shared prefix followed by a verb.
	 */
	private static final String ACTION_PREFIX = "seven.uzbekquran.music.sh.AudioCache.action.";
	private static final String ACTION_START = ACTION_PREFIX + "START";
	private static final String ACTION_SAVE_CACHE = ACTION_PREFIX + "SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = ACTION_PREFIX + "LOAD_CACHE";
	private static final String ACTION_SET_ITEM = ACTION_PREFIX + "SET_ITEM";
	private static final String ACTION_DOWNLOAD = ACTION_PREFIX + "DOWNLOAD";
	private static final String ACTION_DELETE = ACTION_PREFIX + "DELETE";

	/**
	 * Actions of the broadcasts this service sends through broadcaster, each with CATEGORY_DEFAULT
	 * added.
	 */
	private static final String BROADCAST_PREFIX = "seven.uzbekquran.music.sh.AudioCache.broadcast.";
	private static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";
	private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
	private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
	private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
	private static final String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
	private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
	private static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";

	/**
	 * Actions FileDownloader broadcasts; the filter built in onCreate uses these strings, so they
	 * must match what the downloader sends. The CANCEL action is sent to FileDownloader by
	 * cancelDownload.
	 */
	private static final String DOWNLOADER_BROADCAST_PREFIX = "seven.uzbekquran.music.sh.FileDownloader.broadcast.";
	private static final String DOWNLOADER_DOWNLOADED = DOWNLOADER_BROADCAST_PREFIX + "DOWNLOADED";
	private static final String DOWNLOADER_DOWNLOADING = DOWNLOADER_BROADCAST_PREFIX + "DOWNLOADING";
	private static final String DOWNLOADER_PROGRESS = DOWNLOADER_BROADCAST_PREFIX + "PROGRESS";
	private static final String DOWNLOADER_CANCELLED = DOWNLOADER_BROADCAST_PREFIX + "CANCELLED";
	private static final String DOWNLOADER_ERROR = DOWNLOADER_BROADCAST_PREFIX + "ERROR";
	private static final String DOWNLOADER_ACTION_CANCEL = "seven.uzbekquran.music.sh.FileDownloader.action.CANCEL";

	/**
	 * Loader results; a result carries EXTRA_MERGE_AND_DELETE when it answers a mergeFile request
	 * rather than a loadCache request.
	 */
	private static final String LOADER_BROADCAST_PREFIX = "seven.uzbekquran.music.sh.AudioCacheLoader.broadcast.";
	private static final String LOADER_LOADED = LOADER_BROADCAST_PREFIX + "LOADED";
	private static final String LOADER_FILE_NOT_FOUND = LOADER_BROADCAST_PREFIX + "FILE_NOT_FOUND";
	private static final String LOADER_CANCELLED = LOADER_BROADCAST_PREFIX + "CANCELLED";
	private static final String LOADER_ERROR = LOADER_BROADCAST_PREFIX + "ERROR";

	/**
	 * Saver results, matched against savingFile in AudioCacheSaverReceiver.
	 */
	private static final String SAVER_BROADCAST_PREFIX = "seven.uzbekquran.music.sh.AudioCacheSaver.broadcast.";
	private static final String SAVER_SAVED = SAVER_BROADCAST_PREFIX + "SAVED";
	private static final String SAVER_CANCELLED = SAVER_BROADCAST_PREFIX + "CANCELLED";
	private static final String SAVER_ERROR = SAVER_BROADCAST_PREFIX + "ERROR";

	/**
	 * Updater results, keyed by EXTRA_KEY, for downloads recorded into a cache file other than the
	 * current one.
	 */
	private static final String UPDATER_BROADCAST_PREFIX = "seven.uzbekquran.music.sh.AudioCacheUpdater.broadcast.";
	private static final String UPDATER_SAVED = UPDATER_BROADCAST_PREFIX + "SAVED";
	private static final String UPDATER_CANCELLED = UPDATER_BROADCAST_PREFIX + "CANCELLED";
	private static final String UPDATER_ERROR = UPDATER_BROADCAST_PREFIX + "ERROR";

	/**
	 * Extra names shared with the helper services; both sides must use the same strings.
	 */
	private static final String EXTRA_PREFIX = "seven.uzbekquran.music.sh.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
	private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
	private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
	private static final String EXTRA_ONLY_IF_CHANGED = EXTRA_PREFIX + "ONLY_IF_CHANGED";
	private static final String EXTRA_MERGE_AND_DELETE = EXTRA_PREFIX + "MERGE_AND_DELETE";
	private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
	private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
	private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
	private static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
	private static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
	private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
	private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
	private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";

	/**
	 * Used both for the channel created in onCreate on API 26 and later and for the notification
	 * builder.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	/**
	 * Set in onCreate; every broadcast and receiver registration in this class goes through it.
	 */
	LocalBroadcastManager broadcaster;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Downloads holding the service in the foreground; raised once per started request and lowered
	 * when a counted request ends, clamped at zero. Reaching zero triggers saveIfChanged and
	 * stopForeground.
	 */
	private int activeDownloads;

	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Filename of the load in progress, "" when none; loadCache drops a second request for the
	 * same name.
	 */
	private String loadingFile;
	/**
	 * Filename of the save in progress, "" when none; startSaver drops a second save for the same
	 * name until the saver reports.
	 */
	private String savingFile;

	/**
	 * Static so the maps outlive a service instance; created on the first registerCacheMap call as
	 * a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * hasUnsavedChanges compares these two: a change at 1000 after a save that started at 900
	 * leaves 1000 > 900, so the data still counts as unsaved.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/** When the running save started. */
	private long savingSince;

	/**
	 * Optional extra receiver of status changes; statusListener calls it after broadcasting when
	 * it is non-null.
	 */
	private StatusListener listener;

	/**
	 * Cache filename that cache belongs to; "" until setCurrentFile first picks one.
	 */
	private String currentFile = "";

	/**
	 * A filename whose load waits for the running save to report; the saver receiver loads it, and
	 * loadCache clears it when it starts that load itself.
	 */
	private String pendingFile = "";

	/**
	 * With a live instance the save is decided right away; otherwise the service is started with
	 * ONLY_IF_CHANGED. A freshly created instance has both timestamps at 0, so hasUnsavedChanges
	 * is false and that start does no save.
	 */
	static void saveCache(Context context, AudioCacheService service)
	{
		if (context == null)
		{
			return;
		}
		if (service != null)
		{
			service.saveIfChanged();
			return;
		}
		Intent intent = new Intent(ACTION_SAVE_CACHE, null,
								   context.getApplicationContext(), AudioCacheService.class);
		intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
		context.startService(intent);
	}


	/**
	 * Empty names are ignored, a null map removes the entry and any other map replaces the one
	 * stored under filename.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
	{
		if ((filename == null) || (filename.length() <= 0))
		{
			return;
		}
		if (cacheMaps == null)
		{
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheMaps != null)
		{
			if (cacheMap != null)
			{
				cacheMaps.put(filename, cacheMap);
			}
			else
			{
				cacheMaps.remove(filename);
			}
		}
	}


	/**
	 * currentFile is passed as the name, so startSaver skips the save while no file is chosen or
	 * while a save of that file is still running.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFile, cache);
		}
	}


	/**
	 * Stores a "notfound_" flag in the class's private preferences. mergeFile reads it and skips
	 * merges of a file already merged or missing. apply writes the flag without blocking.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
																   Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}


	/**
	 * The map is registered under filename before the saver starts, and only the name goes in the
	 * intent. savingSince is taken now so that a SAVED result can move lastSaveTime back to this
	 * moment.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap)
	{
		if ((filename != null) && (filename.length() > 0)
			&& (cacheMap != null)
			&& (!filename.equals(savingFile)))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.registerCacheMap(filename, cacheMap);
			intent.putExtra(EXTRA_FILENAME, filename);
			// Set before the start, so a second call that comes before the result is rejected by
			// the guard above.
			savingFile = filename;
			savingSince = System.currentTimeMillis();
			// On API 26 and later this is startForegroundService, which requires the started
			// service to enter the foreground soon after it starts.
			ContextCompat.startForegroundService(this, intent);
		}
	}


	/**
	 * Each change stamps lastChangeTime, which makes hasUnsavedChanges true. It then broadcasts
	 * STATUS_CHANGE with the status name and key, and finally forwards the change to listener.
	 */
	private StatusListener statusListener = new StatusListener()
	{
		@Override
		public void onStatusChange(String file, CacheItem.CacheStatus status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, file);
			broadcaster.sendBroadcast(intent);
			if (listener != null)
			{
				listener.onStatusChange(file, status);
			}
		}
	};


	/**
	 * Turns a map's delete result into DELETED, or into ERROR with a localized message naming the
	 * path.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleted(String key, String path, boolean result)
		{
			if (result)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};


	/**
	 * Map for currentFile. The field initializer runs before onCreate, which replaces it only when
	 * it is null or the shared EMPTY map.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapListener);


	/**
	 * A map already registered under filename is reused and given this service's listeners.
	 * Otherwise a map is registered at once and a load is queued: with merge the current map, so
	 * the items collected before the first file was chosen stay, else a fresh one. When the loader
	 * reports LOADED for the current file, it calls back here with merge set. With merge, the
	 * current map is merged into the registered one before being replaced, so items touched while
	 * loading are not dropped.
	 */
	private void openCache(String filename, boolean merge)
	{
		AudioCacheMap tmpMap = AudioCacheService.getCacheMap(filename);
		if (tmpMap == null)
		{
			if ((!merge) || (cache == null))
			{
				cache = new AudioCacheMap(mapListener);
			}
			// Attached before the load is queued, so status changes made during the load are
			// broadcast and stamp lastChangeTime.
			cache.statusListener = statusListener;
			AudioCacheService.registerCacheMap(filename, cache);
			loadCache(filename);
		}
		else
		{
			tmpMap.deleteListener = mapListener;
			tmpMap.statusListener = statusListener;
			if (merge && (cache != null) && (tmpMap != cache))
			{
				tmpMap.merge(cache);
			}
			cache = tmpMap;
		}
		currentFile = filename;
	}


	/**
	 * The same name is a no-op. The first choice keeps the items gathered so far by opening with
	 * merge. A switch re-registers and saves the old map, then opens the new file fresh. Example:
	 * with currentFile "a" and a call with "b", the map is registered as "a", a save of "a"
	 * starts, and openCache("b", false) registers a new map as "b" and queues its load.
	 */
	public void setCurrentFile(String filename)
	{
		if (filename.length() > 0)
		{
			if (cache != null)
			{
				if (filename.equals(currentFile))
				{
					return;
				}
				if ((currentFile == null) || (currentFile.length() <= 0))
				{
					openCache(filename, true);
					return;
				}
				AudioCacheService.registerCacheMap(currentFile, cache);
				saveFile(currentFile);
			}
			openCache(filename, false);
		}
	}


	/**
	 * Strict comparison: equal timestamps count as saved.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}


	/**
	 * Built once and reused, so progress updates only change the text and bar; setOnlyAlertOnce
	 * keeps the repeated notify calls from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}


	/**
	 * Returns null for an empty name and before any map has been registered.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if ((filename == null) || (filename.length() <= 0))
		{
			return null;
		}
		if (cacheMaps != null)
		{
			return cacheMaps.get(filename);
		}
		return null;
	}


	/**
	 * Each bind gets a new ServiceBinder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification channel is created only on API 26 and later; it has low importance and
		// is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
																  getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replacing the shared EMPTY map here means the listener set on the next line is not
		// attached to the instance other holders share.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY))
		{
			cache = new AudioCacheMap(mapListener);
		}
		cache.statusListener = statusListener;

		// Each receiver is registered only while its field is null, so a repeated onCreate does
		// not register it twice.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
			filter.addAction(DOWNLOADER_DOWNLOADING);
			filter.addAction(DOWNLOADER_PROGRESS);
			filter.addAction(DOWNLOADER_CANCELLED);
			filter.addAction(DOWNLOADER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcaster.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter(SAVER_SAVED);
			filter.addAction(SAVER_CANCELLED);
			filter.addAction(SAVER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcaster.registerReceiver(saverReceiver, filter);
				// Clears any stale save marker, so startSaver is not blocked by a save from before
				// registration.
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(LOADER_LOADED);
			filter.addAction(LOADER_FILE_NOT_FOUND);
			filter.addAction(LOADER_CANCELLED);
			filter.addAction(LOADER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcaster.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter(UPDATER_SAVED);
			filter.addAction(UPDATER_CANCELLED);
			filter.addAction(UPDATER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcaster.registerReceiver(updaterReceiver, filter);
			}
		}
	}


	/**
	 * SAVE and LOAD fall back to currentFile when no filename is given. START_NOT_STICKY asks the
	 * system not to recreate the service after it is killed unless new start intents are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals(ACTION_START))
		{
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (((filename == null) || (filename.length() == 0))
				&& (currentFile != null) && (currentFile.length() > 0))
			{
				filename = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// With ONLY_IF_CHANGED, an instance with nothing new since the last successful save
			// returns without starting the saver.
			if ((onlyIfChanged) && (!hasUnsavedChanges()))
			{
				return START_NOT_STICKY;
			}
			saveFile(filename);
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (((filename == null) || (filename.length() == 0))
				&& (currentFile != null) && (currentFile.length() > 0))
			{
				filename = currentFile;
			}
			loadCache(filename);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			// A missing FROM_URI extra reads as null, which startDownload rejects.
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(fromUri);
		}
		return START_NOT_STICKY;
	}


	/**
	 * Receivers are removed first so no result arrives during teardown. The final save runs while
	 * cache is still set. Listeners are then detached because the map may remain in the static
	 * cacheMaps after this instance is gone.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null)
		{
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null)
		{
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}


	/**
	 * Returning true makes the system call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}


	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}


	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}


	/**
	 * Keys with a download request in flight, kept on an ArraySet and set back to null whenever it
	 * becomes empty.
	 */
	private Set<String> pendingDownloads;


	private void addPending(String key)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}


	/**
	 * A null set or a null key counts as not pending.
	 */
	boolean isPending(String key)
	{
		return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
	}


	/**
	 * No overwrite and no autoplay intent; see startDownload.
	 */
	public boolean downloadFile(String fromUri, boolean autoplay)
	{
		return startDownload(fromUri, false, autoplay, null);
	}


	/**
	 * A key already pending returns true without a second request. A call that starts the
	 * downloader raises activeDownloads and puts the service in the foreground. A file that is
	 * already cached and present on disk is marked READY and reported as ALREADY_IN_CACHE. Nothing
	 * is downloaded in that case.
	 */
	public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
								 PendingIntent autoplayIntent)
	{
		if (isPending(fromUri))
		{
			return true;
		}
		// cache is null after onDestroy; an empty key is refused the same way.
		if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0))
		{
			return false;
		}
		if ((!overwrite) && cache.isCached(fromUri))
		{
			String toPath = cache.getFilePath(fromUri);
			// The cached flag alone is not enough; when the file is gone from disk the code falls
			// through to a new download.
			if (new File(toPath).exists())
			{
				cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, toPath);
				broadcaster.sendBroadcast(intent);
				return true;
			}
		}
		// Returning here, before the counter is raised, keeps activeDownloads equal to the number
		// of requests actually sent.
		if (!NetworkChecker.isAvailable())
		{
			return false;
		}
		// The service enters the foreground before the downloader starts; progress updates later
		// reuse the same notification id.
		Notification notification = getNotificationBuilder().setContentText("").build();
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);

		cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
		// The cache directory is created if missing, and the new path is stored in the item before
		// it is read back for the intent.
		new File(cache.getDirectory()).mkdirs();
		String toPath = cache.createFilePath(fromUri);
		cache.setPath(fromUri, toPath);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
		intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		// Results carry this name back, and the receiver compares it with currentFile to tell
		// whether the request belongs to the file that is open now.
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
		intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
		if (autoplayIntent != null)
		{
			intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		intent.putExtra(EXTRA_OVERWRITE, overwrite);
		// text/html is sent as the one unacceptable content type.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
		startService(intent);
		// Added only after the request is sent, so a repeated call for the same key returns early
		// in isPending.
		addPending(fromUri);
		return true;
	}


	/**
	 * Sends ERROR with an empty file and no message.
	 */
	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcaster.sendBroadcast(intent);
	}


	void broadcastErrorMessage(String file, String message)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, file);
		broadcaster.sendBroadcast(intent);
	}


	/**
	 * Returns false with no cache, with an empty key or for a key not marked cached. An empty path
	 * returns true with nothing changed. An existing file is deleted asynchronously, and true is
	 * returned before that finishes. A missing file only has its flags reset, with no DELETED
	 * broadcast.
	 */
	public boolean deleteCachedFile(final String fromUri)
	{
		if (cache == null)
		{
			return false;
		}
		if ((fromUri == null) || (fromUri.length() <= 0))
		{
			return false;
		}
		if (cache.isCached(fromUri))
		{
			final String filePath = cache.getFilePath(fromUri);
			if ((filePath == null) || (filePath.length() <= 0))
			{
				return true;
			}
			if (new File(filePath).exists())
			{
				new FileDeleteTask(new FileDeleteTask.DeleteCallback()
				{
					@Override
					public void onComplete(boolean result)
					{
						if (result)
						{
							// Runs when the delete task completes; on success the key is marked
							// not cached and READY before DELETED is sent.
							cache.setCached(fromUri, false);
							cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
							broadcastDeleted(fromUri, filePath);
						}
						else
						{
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
						}
					}
				}).execute(filePath);
			}
			else
			{
				cache.setCached(fromUri, false);
				cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
			}
			return true;
		}
		return false;
	}


	/**
	 * This and the following accessors delegate to cache and fall back when it is null after
	 * onDestroy: false, CacheItem.empty(), "", -1 or NONE.
	 */
	public boolean hasItem(String fromUri)
	{
		if (cache != null)
		{
			return cache.contains(fromUri);
		}
		return false;
	}


	public CacheItem getItem(String fromUri)
	{
		if (cache != null)
		{
			return cache.getItem(fromUri);
		}
		return CacheItem.empty();
	}


	public boolean isCached(String fromUri)
	{
		if (cache != null)
		{
			return cache.isCached(fromUri);
		}
		return false;
	}


	public String getFilePath(String fromUri)
	{
		if (cache != null)
		{
			return cache.getFilePath(fromUri);
		}
		return "";
	}


	public void setItemState(String fromUri, CacheItem.CacheStatus status)
	{
		if (cache != null)
		{
			cache.setStatus(fromUri, status);
		}
	}


	public void setItemProgress(String fromUri, int progress)
	{
		if (cache != null)
		{
			cache.setProgress(fromUri, progress);
		}
	}


	public void setItemProgressState(String fromUri, int progress, CacheItem.CacheStatus status)
	{
		if (cache != null)
		{
			cache.setProgressAndStatus(fromUri, progress, status);
		}
	}


	@Override
	public int getItemProgress(String fromUri)
	{
		if (cache != null)
		{
			return cache.getProgress(fromUri);
		}
		return -1;
	}


	@Override
	public CacheItem.CacheStatus getItemStatus(String fromUri)
	{
		if (cache != null)
		{
			return cache.getStatus(fromUri);
		}
		return CacheItem.CacheStatus.NONE;
	}


	/**
	 * Only QUEUED or DOWNLOADING keys send a cancel to FileDownloader. Counters and status change
	 * later, when the CANCELLED broadcast comes back.
	 */
	public void cancelDownload(String fromUri)
	{
		if ((cache != null) && (fromUri != null) && (fromUri.length() > 0))
		{
			CacheItem.CacheStatus status = cache.getStatus(fromUri);
			if ((status == CacheItem.CacheStatus.QUEUED)
				|| (status == CacheItem.CacheStatus.DOWNLOADING))
			{
				Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null,
										   getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				startService(intent);
			}
		}
	}


	/**
	 * Saves the current map under the given name, whatever file it belongs to.
	 */
	private void saveFile(String filename)
	{
		startSaver(filename, cache);
	}


	/**
	 * An empty name or the load already running is ignored. loadingFile is set before the start so
	 * a repeat call in between is dropped.
	 */
	void loadCache(String filename)
	{
		if ((filename == null) || (filename.length() <= 0))
		{
			return;
		}
		if (filename.equals(loadingFile))
		{
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		loadingFile = filename;
		startService(intent);
		if (filename.equals(pendingFile))
		{
			pendingFile = "";
		}
	}


	/**
	 * Asks the loader to load another cache file for merging into the current map, unless it is
	 * the current file or already flagged not found. The result arrives in
	 * AudioCacheLoaderReceiver.
	 */
	public void mergeFile(String filename)
	{
		boolean isNotFound = false;
		if (filename.length() > 0)
		{
			if (filename.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(),
															   Context.MODE_PRIVATE);
				if (prefs != null)
				{
					isNotFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if ((!isNotFound) && (!filename.equals(currentFile)))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(intent);
			}
		}
	}


	/**
	 * broadcastLoaded, broadcastDeleted, broadcastCancelled, broadcastDownloaded and
	 * broadcastDownloading each send one local broadcast with CATEGORY_DEFAULT and the given name,
	 * key or path.
	 */
	void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}


	void broadcastDeleted(String file, String path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, file);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcaster.sendBroadcast(intent);
	}


	void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}


	void broadcastDownloaded(String file, String path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, file);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcaster.sendBroadcast(intent);
	}


	/**
	 * Sets only the map's cached flag; the file on disk is left untouched.
	 */
	public void setItemEnabled(String fromUri, boolean saveEnabled)
	{
		if (cache != null)
		{
			cache.setCached(fromUri, saveEnabled);
		}
	}

	/**
	 * Applies loader results. A merge result folds the loaded map into the current one. A normal
	 * LOADED result is applied only for currentFile, and other outcomes are reported only for the
	 * load in progress.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (LOADER_LOADED.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename == null) || (filename.length() <= 0))
				{
					return;
				}
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (mergeAndDelete)
				{
					boolean mergeResult = false;
					// The loader is expected to have registered the loaded map under filename; the
					// current map's items are merged into it, and it becomes the current map.
					if ((filename.length() > 0) && (!filename.equals(currentFile)))
					{
						AudioCacheMap tmpMap = AudioCacheService.getCacheMap(filename);
						if (tmpMap != null)
						{
							tmpMap.deleteListener = mapListener;
							tmpMap.statusListener = statusListener;
							if ((tmpMap != cache) && (cache != null))
							{
								tmpMap.merge(cache);
							}
							cache = tmpMap;
							// Registered under currentFile so later lookups and saves of the
							// current file use the merged map.
							AudioCacheService.registerCacheMap(currentFile, cache);
							// getFileStreamPath resolves the name inside the app's private files
							// directory.
							File file = getFileStreamPath(filename);
							final String filePath = file.getAbsolutePath();
							if (file.exists())
							{
								new FileDeleteTask(new FileDeleteTask.DeleteCallback()
								{
									@Override
									public void onComplete(boolean result)
									{
										// the merged file is removed regardless of the result
									}
								}).execute(filePath);
							}
							// Flagged and unregistered so mergeFile will not request this file
							// again.
							AudioCacheService.markNotFound(AudioCacheService.this, filename);
							if (cacheMaps != null)
							{
								cacheMaps.remove(filename);
							}
							mergeResult = true;
						}
					}
					if (mergeResult)
					{
						// Stamping the change time makes the next saveIfChanged write the merged
						// result.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				}
				else if (filename.equals(currentFile))
				{
					openCache(filename, true);
					if (filename.equals(pendingFile))
					{
						pendingFile = "";
					}
					// Counts the load as a change, so the next saveIfChanged writes the file.
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFile = "";
				}
			}
			else if (LOADER_CANCELLED.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(loadingFile)))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if (LOADER_FILE_NOT_FOUND.equals(action))
			{
				// A merge source that is missing is flagged so it is not requested again. A
				// missing current file reports a generic error.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (mergeAndDelete)
				{
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				}
				else if ((filename != null) && (filename.equals(loadingFile)))
				{
					broadcastError();
					loadingFile = "";
				}
			}
			else if (LOADER_ERROR.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Failed merges are dropped without any broadcast.
				if ((mergeAndDelete) || (filename == null))
				{
					return;
				}
				if (filename.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}


	void broadcastDownloading(String file, String path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, file);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcaster.sendBroadcast(intent);
	}


	/**
	 * Applies FileDownloader results. Events for a request made under another cache file are
	 * applied only when the key is also in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// The downloader sends back the cache filename that startDownload or cancelDownload
			// put in the request.
			boolean isCurrentFile = (filename != null) && (filename.equals(currentFile));
			if (DOWNLOADER_DOWNLOADING.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri == null) || (fromUri.length() <= 0))
				{
					return;
				}
				if (!isCurrentFile)
				{
					if (!cache.contains(fromUri))
					{
						return;
					}
				}
				String toPath = intent.getStringExtra(EXTRA_TO_PATH);
				cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
				// Marked pending here too, so a startDownload for a key already downloading
				// returns early.
				addPending(fromUri);
				broadcastDownloading(fromUri, toPath);
			}
			if (DOWNLOADER_DOWNLOADED.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri == null) || (fromUri.length() <= 0))
				{
					return;
				}
				if ((isCurrentFile) || (cache.contains(fromUri)))
				{
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setCached(fromUri, true);
					cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					// Taken before the key is removed from pendingDownloads, since isPending would
					// be false afterwards.
					boolean isCounted = ((isCurrentFile) || (isPending(fromUri)));
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(fromUri, toPath);

					// Only counted requests lower activeDownloads; the last one saves any changes
					// and removes the notification.
					if (isCounted)
					{
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// downloads for another cache file are recorded in that file by the updater
				if ((!isCurrentFile))
				{
					// All the downloader's extras are passed on, so the autoplay values reach the
					// updater, and the updater's SAVED result arrives in
					// AudioCacheUpdaterReceiver.
					String cachePath = intent.getStringExtra(EXTRA_TO_PATH);
					if ((filename != null) && (filename.length() > 0)
						&& (fromUri != null) && (fromUri.length() > 0)
						&& (cachePath != null) && (cachePath.length() > 0))
					{
						Intent extraIntent = new Intent("seven.uzbekquran.music.sh.AudioCacheUpdater.action.SET_DOWNLOADED", null,
														getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
						{
							extraIntent.putExtras(intent.getExtras());
						}
						extraIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
						extraIntent.putExtra(EXTRA_KEY, fromUri);
						extraIntent.putExtra(EXTRA_PATH, cachePath);
						ContextCompat.startForegroundService(AudioCacheService.this, extraIntent);
					}
				}
			}
			else if (DOWNLOADER_PROGRESS.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri == null) || (fromUri.length() <= 0))
				{
					return;
				}
				if (!isCurrentFile)
				{
					if (!cache.contains(fromUri))
					{
						return;
					}
				}
				// The text is the file name after the last '/' or '\': "/x/cache/a.mp3" gives
				// "a.mp3". Byte counts are cast to int for setProgress.
				long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
				long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
				String toPath = intent.getStringExtra(EXTRA_TO_PATH);
				String filePath = "";
				if (toPath != null)
				{
					filePath = toPath;
					int pathSeparator = filePath.lastIndexOf('/');
					if (pathSeparator < 0)
					{
						pathSeparator = filePath.lastIndexOf('\\');
					}
					if (pathSeparator >= 0)
					{
						filePath = filePath.substring(pathSeparator + 1);
					}
				}
				Notification notification = getNotificationBuilder()
										.setContentText(filePath)
										.setProgress((int) totalBytes, (int) progressBytes, false)
										.build();
				// Posting under the foreground id updates the notification shown since
				// startForeground.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			else if (DOWNLOADER_CANCELLED.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri == null) || (fromUri.length() <= 0))
				{
					return;
				}
				if (!isCurrentFile)
				{
					if (!cache.contains(fromUri))
					{
						return;
					}
				}
				cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

				// Only counted requests lower activeDownloads; reaching zero saves and leaves the
				// foreground.
				if ((isCurrentFile) || (isPending(fromUri)))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if (DOWNLOADER_ERROR.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri == null) || (fromUri.length() <= 0))
				{
					return;
				}
				if (!isCurrentFile)
				{
					if (!cache.contains(fromUri))
					{
						return;
					}
				}
				// A non-empty message is forwarded without EXTRA_FILE; otherwise the generic error
				// is sent.
				cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if ((errorMessage != null) && (errorMessage.length() > 0))
				{
					Intent intentError = new Intent();
					intentError.setAction(BROADCAST_ERROR);
					intentError.addCategory(Intent.CATEGORY_DEFAULT);
					intentError.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
					broadcaster.sendBroadcast(intentError);
				}
				else
				{
					broadcastError();
				}

				if ((isCurrentFile) || (isPending(fromUri)))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles the updater's results for downloads recorded into another cache file. SAVED sends
	 * the autoplay intent when asked and broadcasts DOWNLOADED. Any outcome for a pending key
	 * releases it from the count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (UPDATER_SAVED.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if ((fromUri == null) || (fromUri.length() <= 0))
				{
					return;
				}
				String toPath = intent.getStringExtra(EXTRA_PATH);
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				if (autoplay)
				{
					PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if (autoplayIntent != null)
					{
						try
						{
							autoplayIntent.send();
						}
						catch (PendingIntent.CanceledException e)
						{
						}
					}
				}
				if (isPending(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(fromUri, toPath);
					// The key was pending, so it was counted in activeDownloads; reaching zero
					// saves and leaves the foreground.
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				else
				{
					broadcastDownloaded(fromUri, toPath);
				}
			}
			else if (UPDATER_CANCELLED.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if ((fromUri == null) || (fromUri.length() <= 0))
				{
					return;
				}
				if (isPending(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if (UPDATER_ERROR.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if ((fromUri == null) || (fromUri.length() <= 0))
				{
					return;
				}
				if (isPending(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Results for any file other than savingFile are ignored. Only SAVED moves lastSaveTime, to
	 * when that save started, so a change made while it ran still counts as unsaved, as do the
	 * changes after a cancelled or failed save. Each outcome frees the saver and starts any
	 * pendingFile load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (SAVER_SAVED.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename == null) || (!filename.equals(savingFile)))
				{
					return;
				}
				lastSaveTime = savingSince;
				Intent intentSave = new Intent();
				intentSave.setAction(BROADCAST_SAVED);
				intentSave.addCategory(Intent.CATEGORY_DEFAULT);
				intentSave.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intentSave);
				savingFile = "";
				// The deferred load starts only after the save result, and pendingFile is then
				// cleared.
				if ((pendingFile != null) && (pendingFile.length() > 0))
				{
					loadCache(pendingFile);
					pendingFile = "";
				}
			}
			else if (SAVER_CANCELLED.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(savingFile)))
				{
					broadcastCancelled(filename);
					savingFile = "";
					if ((pendingFile != null) && (pendingFile.length() > 0))
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if (SAVER_ERROR.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(savingFile)))
				{
					broadcastError();
					savingFile = "";
					if ((pendingFile != null) && (pendingFile.length() > 0))
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

}
