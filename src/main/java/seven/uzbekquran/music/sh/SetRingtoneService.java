package seven.uzbekquran.music.sh;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets an episode as the ringtone, notification or alarm sound: copies its audio (a bundled asset
 * from the playlist folder, or the file the audio cache holds for it) into the shared folder of
 * that sound type as a media store entry, and makes that entry the system default for the type.
 * Answers RINGTONE_SET, or ERROR when the audio can't be found or copied.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "seven.uzbekquran.music.sh.SetRingtoneService.";
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = PREFIX + "ERROR";
        try {
            Uri uri = copyAudio(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = PREFIX + "RINGTONE_SET";
        }
        catch (IOException e) {
            // answered with ERROR below
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the item's audio, named as in its uri, into the shared folder of the sound type and
     * answers its media store entry. From Android 10 the media store owns the shared folders, so
     * the copy is written through the entry; before, the file is written and the entry names it.
     */
    private Uri copyAudio(AudioItem item, String folder, int type) throws IOException {
        InputStream in = openAudio(item, folder);
        try {
            String name = Uri.parse(item.uri).getLastPathSegment();
            String directory = directoryFor(type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            ContentResolver resolver = getContentResolver();
            Uri table;
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            else {
                File directoryFile = Environment.getExternalStoragePublicDirectory(directory);
                directoryFile.mkdirs();
                file = new File(directoryFile, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            }
            Uri uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("No media store entry for " + name);
            }
            OutputStream out = file != null ? new FileOutputStream(file) : resolver.openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
            }
            return uri;
        }
        finally {
            in.close();
        }
    }

    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String asset = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(asset);
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cacheMap != null && cacheMap.isCached(item.uri)) {
            return new FileInputStream(cacheMap.getFilePath(item.uri));
        }
        throw new FileNotFoundException(item.uri);
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
