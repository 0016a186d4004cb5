/*
 * Copies one audio item, named by the intent's AUDIO_ITEM extra, into the public notifications,
 * alarms or ringtones folder that matches RINGTONE_TYPE. It reads from an app asset under
 * AUDIO_FOLDER, a local file path, or an HTTP connection, in that order of checks. It then
 * registers the copy in the media store and makes it the default sound of that type. It ends with
 * a RINGTONE_SET or ERROR broadcast.
 */
package com.mivorio.dev295341.app794002;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to the public ringtone, notification or alarm folder, adds it to the media store and makes it the
 * default sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and broadcast action of this service is this prefix plus a suffix, so
     * senders and receivers must use the same full strings.
     */
    private static final String P = "com.mivorio.dev295341.app794002.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // Without the extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        HttpURLConnection connection = null;
        try {
            // Any type that is neither notification nor alarm lands in the ringtones folder.
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            // The file is named after the last path segment of the item's uri, so two items with
            // the same last segment write to the same file.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(folder + "/" + item.uri);
            } else if (item.isLocalFile()) {
                in = new FileInputStream(item.uri);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                in = connection.getInputStream();
            }
            // Both streams are closed by try-with-resources even when the copy throws, and the
            // output is flushed to disk before the media store is told about it.
            try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = input.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            // For the three known types exactly one of these flags is true; for any other type
            // value all three are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(P + "RINGTONE_SET");
        } catch (Exception e) {
            broadcast(P + "ERROR");
        } finally {
            // Only the HTTP branch sets connection, so asset and file copies skip this.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String action) {
        sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
