/*
 * Runs on the IntentService worker, one intent at a time. onHandleIntent reads the item and type,
 * then saveSound picks the public folder, builds the MediaStore row and copies the bytes from
 * openSource into it. RingtoneManager then takes the returned content URI as the default. From
 * Android 10 the MediaStore places the file; before that, the file is written directly and its row
 * is replaced. Any exception along the way, a missing item included, ends in the ERROR broadcast.
 */
package com.mivorio.dev453956.app849486;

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
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes one episode the phone's ringtone, notification or alarm sound: its file is copied into
 * the public Ringtones, Notifications or Alarms folder, entered in the MediaStore as that kind of
 * sound and set as the default of that type through RingtoneManager. The outcome is broadcast
 * locally as RINGTONE_SET or ERROR (category DEFAULT). The caller holds WRITE_SETTINGS and
 * WRITE_EXTERNAL_STORAGE and passes no live stream.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    /**
     * Extras the caller puts on the start intent; the two action strings after them are the
     * broadcasts it listens for.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev453956.app849486.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev453956.app849486.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev453956.app849486.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.mivorio.dev453956.app849486.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev453956.app849486.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR and changes only after the default is set, so every failure still sends
        // exactly one broadcast.
        String result = ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // A missing type means a ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            Uri sound = saveSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            // Runs only after saveSound has copied the bytes and created the row, in both of its
            // branches.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = RINGTONE_SET;
        } catch (Exception ex) {
            Log.e(TAG, "Unable to set the sound", ex);
        }

        Intent broadcast = new Intent(result);
        // A receiver's filter must list DEFAULT, because every category of an intent has to be in
        // the filter for it to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the item's file, under its own name, into the public folder of the sound type and
     * enters it in the MediaStore as that kind of sound. Returns the content URI of the copy.
     */
    private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
        // Every type other than notification and alarm, including an unknown number, goes to
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // Last segment of the path, with the query dropped: ".../a/episode.mp3?x=1" gives
        // "episode.mp3".
        String name = new File(Uri.parse(item.uri).getPath()).getName();
        // The name is encoded first because getFileExtensionFromUrl yields nothing for names with
        // characters such as spaces: "My Show.MP3" becomes "My%20Show.MP3", which gives "MP3",
        // lowered to "mp3".
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name)).toLowerCase());

        ContentValues values = new ContentValues();
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        if (mimeType != null) {
            // Left out, the MediaStore takes the type from the file name.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // For each of the three known types exactly one of these flags is true; for any other
        // number all three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Since Android 10 the MediaStore places the file itself: it is given the folder and
            // the file's content is written through it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // The row is created first, and the stream for the file the MediaStore placed is
            // opened from it afterwards.
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            try {
                copy(openSource(item, folder), resolver.openOutputStream(uri));
            } catch (IOException ex) {
                // Removes the row just inserted, so a failed copy leaves no empty sound entry
                // behind.
                resolver.delete(uri, null, null);
                throw ex;
            }
            return uri;
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs runs only when the folder is missing; false from it means the folder could not be
        // made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        File file = new File(dir, name);
        // An existing file with the same name in that folder is overwritten.
        copy(openSource(item, folder), new FileOutputStream(file));

        // An entry left by an earlier copy of the same file is replaced.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // Matched by absolute path, so only a row for this exact file is removed before the new
        // one goes in.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        // DATA tells the MediaStore where the file it is being given already lies.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + file);
        }
        return uri;
    }

    /**
     * Copies everything and closes both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The nested finally closes out even when closing in throws, and both closes run when a
        // read or write fails.
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /**
     * Opens the item's audio as its type says where it lives; a live stream has no file.
     */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        // Each AudioItem type has its own way in; the caller owns the returned stream, and copy
        // closes it.
        switch (item.type) {
            case ASSET:
                // Folder "audio" with uri "intro.mp3" opens "audio/intro.mp3"; a null or empty
                // folder opens the uri as given.
                return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            case LOCAL_FILE:
                // For a local file the uri is a plain file system path.
                return new FileInputStream(item.uri);
            case RAW_RESOURCE:
                // A full android.resource: URI goes through the content resolver, like a content
                // URI.
                if (!item.uri.startsWith("android.resource:")) {
                    // A name in res/raw; its extension is ignored ("intro.mp3" is R.raw.intro).
                    String name = item.uri.replaceFirst("\\.[^.]*$", "");
                    // getIdentifier gives 0 for an unknown name. openRawResource then throws
                    // Resources.NotFoundException, which the catch in onHandleIntent turns into
                    // ERROR.
                    return getResources().openRawResource(getResources().getIdentifier(name, "raw", getPackageName()));
                }
                return getContentResolver().openInputStream(Uri.parse(item.uri));
            case CONTENT_URI:
                return getContentResolver().openInputStream(Uri.parse(item.uri));
            case REMOTE_FILE:
                return new URL(item.uri).openStream();
            default:
                // Any other type, live streams included, ends here.
                throw new IOException("A live stream has no file to copy: " + item.uri);
        }
    }
}
