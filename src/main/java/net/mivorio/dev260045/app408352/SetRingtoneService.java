/*
 * Runs on the IntentService worker, one intent at a time: reads the item, asset folder and sound
 * type from extras, refuses a null item, a live stream or unmounted storage, fills MediaStore
 * values, copies the audio into a new MediaStore entry and makes it the default for that type.
 * Checked failures end in one ERROR broadcast with a message; success ends in RINGTONE_SET.
 */
package net.mivorio.dev260045.app408352;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as ringtone, notification sound or alarm: copies the bundled asset (or downloads the
 * remote file) to public storage, registers it in MediaStore and makes it the default sound of
 * that type. Answers with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of the extra names and of both broadcast actions, e.g. PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "net.mivorio.dev260045.app408352.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        if (item == null) {
            sendError(getString(R.string.audio_item_is_null));
            return;
        }
        if (item.type.isLiveStream()) {
            sendError(getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        // Both the direct write before Android 10 and the MediaStore insert target external
        // storage, so it must be mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sendError(getString(R.string.unable_to_set_no_external_storage, typeName));
            return;
        }

        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the URI's last segment, e.g. "sounds/bell.mp3" gives "bell.mp3"; it
        // becomes the display name or the file in the public folder.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true for the three known types, and the file is never
        // listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // From Android 10 on, MediaStore places the file in the public folder; before, we write it there.
        Uri uri = null;
        File file = null;
        // Assets are opened under the folder when one is given, e.g. folder "tones" and uri
        // "bell.mp3" give "tones/bell.mp3"; other items are read from their URL.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // file is set only on the pre-Android 10 path, so it decides whether the copy goes
            // straight to the file or through the inserted row's URI.
            try (OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            // Any I/O failure, whether opening the asset or URL or copying the bytes, is reported
            // with the item's URI.
            sendError(getString(R.string.error_reading_asset, item.uri));
            return;
        }
        // Before Android 10 the row is added only after the file has been fully written.
        if (file != null) {
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "RINGTONE_SET"));
    }

    private void sendError(String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "ERROR")
                .putExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE", message));
    }
}
