package com.mivorio.dev531981.app579990;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound (extras AUDIO_ITEM, AUDIO_FOLDER,
 * RINGTONE_TYPE, a RingtoneManager type): copies it (an asset in the playlist's folder, or the
 * file at its URL) to the shared storage's folder for that sound, registers it with the
 * MediaStore as that kind of sound and makes it the default through RingtoneManager. Then it
 * broadcasts RINGTONE_SET, or ERROR with the reason in extra ERROR_MESSAGE, both with the
 * request's extras.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev531981.app579990.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The action is changed to ERROR only in the catch below. Otherwise the broadcast reports
        // success.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Copy, then register, then set as default: the MediaStore entry needs the file in
            // place. A failure at any step skips the steps after it.
            Uri uri = addToMediaStore(copyToStorage(item, folder, type), item, type);
            // Writing the default needs permission to change system settings. Without it a
            // SecurityException is thrown and reported as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // RingtoneManager drops a sound it cannot use without a word, so it is read back.
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new IOException("The sound was not taken: " + uri);
            }
        } catch (IOException | SecurityException e) {
            result.setAction(PREFIX + "ERROR");
            // The message may be null when the exception carries none.
            result.putExtra("com.mivorio.dev531981.app579990.extra.ERROR_MESSAGE", e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request goes back with the result, so the receiver gets the item,
        // folder and type it asked about.
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @SuppressWarnings("deprecation")
    private File copyToStorage(AudioItem item, String folder, int type) throws IOException {
        // Alarm goes to Alarms and notification to Notifications. Any other type, TYPE_ALL
        // included, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The name comes from the item's URI, so setting the same track again overwrites the same
        // file. A URI ending in song.mp3 gives song.mp3.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), URLUtil.guessFileName(item.uri, null, null));
        if (item.isAsset()) {
            // The result of mkdirs is ignored. A folder that cannot be made shows up as an
            // IOException when the file is opened.
            file.getParentFile().mkdirs();
            // Folder "rings" and URI "a.mp3" give "rings/a.mp3". A null or empty folder opens the
            // URI as the asset path itself.
            String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            try (InputStream in = getAssets().open(assetPath); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        } else {
            HttpUtils.saveToFile(HttpUtils.openConnection(item.uri, "audio/*", null, 30000, 60000), file, null);
        }
        return file;
    }

    @SuppressWarnings("deprecation")
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        // Null for an unknown extension. audio/mpeg is then used.
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Falls back to the file name when the track has no title or an empty one.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Each of the three types sets exactly one flag. TYPE_ALL sets none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The table follows the path's volume.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // A track set before has its old entry replaced.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        // A null from insert becomes an IOException, so the request is reported as ERROR.
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            throw new IOException("The MediaStore did not take " + path);
        }
        return uri;
    }
}
