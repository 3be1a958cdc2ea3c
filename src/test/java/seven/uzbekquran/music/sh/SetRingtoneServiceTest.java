/*
 * Starts SetRingtoneService through ServiceRunner with intents shaped like the app's own, then
 * waits for the local broadcast it answers with, RINGTONE_SET or ERROR. On success it checks the
 * type's default sound: it must be a media store row in that type's standard folder, flagged for
 * that type, holding the same bytes as the source. The sources are a bundled asset and a
 * downloaded file registered in the audio cache map. On failure it checks that the earlier default
 * and an empty media store are left as they were.
 */
package seven.uzbekquran.music.sh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Action and extra names are all this prefix plus a suffix, so it must match the names the
     * service reads and broadcasts.
     */
    private static final String PREFIX = "seven.uzbekquran.music.sh.SetRingtoneService.";
    /**
     * Asset folder passed to the service; the asset test reads its expected bytes from this same
     * path.
     */
    private static final String FOLDER = "Podcast9873/podcast_playlist_392832_271569_9873";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    private ServiceRunner runner;

    @Before
    public void setUp() {
        // The runner must exist before getInstance below, because its constructor clears the
        // LocalBroadcastManager singleton; registering first would attach the receiver to an
        // instance the service never sees.
        runner = new ServiceRunner();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Answers are kept in arrival order so setSound can pick the one that follows its
                // own start.
                answers.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service with the intent as Podcast9873.setAsRingtone builds it; answers its broadcast. */
    private String setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // before is the index the next answer will take; waiting for the list to grow and reading
        // that index keeps an earlier call's broadcast from being taken as this one's.
        int before = answers.size();
        app.startService(intent);
        runner.runUntil(() -> answers.size() > before);
        return answers.get(before);
    }

    /** The type's default sound is a media store entry in the type's folder holding the audio. */
    private void assertDefaultIsCopy(int type, String folder, String flag, String name, byte[] audio) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, flag};
        try (Cursor row = app.getContentResolver().query(sound, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(name, row.getString(0));
            // The media store keeps RELATIVE_PATH with a trailing slash, hence folder plus "/".
            assertEquals(folder + "/", row.getString(1));
            // The type's flag column must read 1, e.g. IS_ALARM for TYPE_ALARM.
            assertEquals(1, row.getInt(2));
        }
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(audio, in.readAllBytes());
        }
    }

    @Test
    public void bundledAssetBecomesTheDefaultOfEachType() throws Exception {
        byte[] asset;
        try (InputStream in = app.getAssets().open(FOLDER + "/welcome.wav")) {
            asset = in.readAllBytes();
        }
        // Three parallel arrays: index i pairs a type with its standard folder and its media store
        // flag.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            // A bare name of type FILE is expected to resolve to the asset of that name in FOLDER,
            // the same file read above.
            AudioItem item = new AudioItem("welcome.wav", "Welcome", "A short welcome.", AudioItem.Type.FILE);
            assertEquals(PREFIX + "RINGTONE_SET", setSound(item, types[i]));
            assertDefaultIsCopy(types[i], folders[i], flags[i], "welcome.wav", asset);
        }
    }

    @Test
    public void downloadedEpisodeIsCopiedFromTheCache() throws Exception {
        String uri = "http://127.0.0.1/episode1.wav";
        File download = File.createTempFile("download", ".wav");
        Files.write(download.toPath(), new byte[]{1, 2, 3});
        // Marks the URI as cached at the temp file and registers the map under the name the
        // service looks up, so no network is needed.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(uri, download.getPath());
        cache.setCached(uri, true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);

        AudioItem item = new AudioItem(uri, "Episode 1", "", AudioItem.Type.FILE);
        assertEquals(PREFIX + "RINGTONE_SET", setSound(item, RingtoneManager.TYPE_NOTIFICATION));
        // The expected name comes from the URI's last segment, episode1.wav, not from the temp
        // file's generated name.
        assertDefaultIsCopy(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "episode1.wav", new byte[]{1, 2, 3});
    }

    @Test
    public void audioThatCannotBeFoundChangesNoDefault() {
        // A fixed earlier default, which must still be in place after both failed attempts.
        Uri before = Uri.parse("content://media/external/audio/media/7");
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, before);

        // No cache entry exists for this URI, since the runner cleared the cache maps, so the
        // service has nothing to copy and answers ERROR.
        AudioItem notDownloaded = new AudioItem("http://127.0.0.1/episode2.wav", "Episode 2", "", AudioItem.Type.FILE);
        assertEquals(PREFIX + "ERROR", setSound(notDownloaded, RingtoneManager.TYPE_RINGTONE));
        // No asset of this name exists in FOLDER, which also yields ERROR.
        AudioItem missingAsset = new AudioItem("gone.wav", "Gone", "", AudioItem.Type.FILE);
        assertEquals(PREFIX + "ERROR", setSound(missingAsset, RingtoneManager.TYPE_RINGTONE));

        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Failed attempts must insert no audio row at all.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
