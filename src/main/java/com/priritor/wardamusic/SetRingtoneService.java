/*
 * Runs each request on the IntentService worker thread: it reads the track, its asset folder and a
 * sound type from the intent, and maps the type to a public folder, a media-store flag column and
 * a display name. It then copies the track and makes the copy the system default for that type. On
 * Android Q and later the media store creates the entry first and the bytes are written through
 * its uri; on older versions the file is written directly and registered afterwards by its
 * absolute path. Each failure after the type is known removes what it can of the copy, sends one
 * error broadcast and returns; success ends with RINGTONE_SET carrying the new uri.
 */
package com.priritor.wardamusic;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public folder of a sound type, registers the copy with the media store
 * and makes it the default ringtone, notification sound or alarm sound. Broadcasts RINGTONE_SET
 * (extras RINGTONE_TYPE and RINGTONE_URI) or ERROR (extras RINGTONE_TYPE and ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and action name starts with this prefix, so they cannot collide with other
     * components' names.
     */
    private static final String PREFIX = "com.priritor.wardamusic.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An intent without a type is treated as a ringtone request.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        final String directoryName;
        final String typeColumn;
        final int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directoryName = Environment.DIRECTORY_RINGTONES;
                typeColumn = MediaStore.Audio.Media.IS_RINGTONE;
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryName = Environment.DIRECTORY_NOTIFICATIONS;
                typeColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryName = Environment.DIRECTORY_ALARMS;
                typeColumn = MediaStore.Audio.Media.IS_ALARM;
                typeNameId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are valid, as in Audio546367.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        // This check comes after the type switch so the error message can name the sound type.
        if (item == null || item.uri == null) {
            broadcastError(type, R.string.unable_to_copy_sound, typeNameId);
            return;
        }

        // the copy is named after the uri's last segment
        final String fileName = item.isWebLink()
                ? Uri.parse(item.uri).getLastPathSegment()
                : item.uri.substring(item.uri.lastIndexOf('/') + 1);
        final File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        final File file = new File(directory, fileName);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The type is guessed from the file extension; an unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
        values.put(typeColumn, true);
        final boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        Uri soundUri = null;
        try {
            if (scoped) {
                // Scoped storage: the media store makes the file in the type's folder, and the
                // track is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
                // When the media store refuses the insert it returns null; nothing is copied, and
                // soundUri stays null until the check after the second block reports
                // unable_to_set_sound.
                soundUri = getContentResolver().insert(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri != null) {
                    copyTrack(item, folder, getContentResolver().openOutputStream(soundUri));
                }
            } else {
                // If the folder cannot be made, the FileOutputStream constructor throws
                // FileNotFoundException, an IOException, and the catch reports a copy failure.
                directory.mkdirs();
                copyTrack(item, folder, new FileOutputStream(file));
            }
        } catch (final IOException | RuntimeException e) {
            e.printStackTrace();
            // Cleanup follows the branch: the older path deletes the partial file, the Q path
            // deletes the media-store row, which was made before copying began.
            if (!scoped) {
                file.delete();
            } else if (soundUri != null) {
                getContentResolver().delete(soundUri, null, null);
            }
            // An IOException means the bytes could not be copied; a RuntimeException, for example
            // from insert or openOutputStream, is reported as unable to set.
            broadcastError(type, e instanceof IOException
                    ? R.string.unable_to_copy_sound : R.string.unable_to_set_sound, typeNameId);
            return;
        }

        try {
            if (!scoped) {
                final String path = file.getAbsolutePath();
                // On older storage the file only exists now; DATA gives its location, and the
                // table to insert into is taken from the same path.
                values.put(MediaStore.MediaColumns.DATA, path);
                soundUri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(path), values);
            }
            if (soundUri != null) {
                // This writes a system setting, which is why this block has its own catch.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            }
        } catch (final RuntimeException e) {
            // e.g. a SecurityException when the app may not write system settings
            e.printStackTrace();
            broadcastError(type, R.string.unable_to_set_sound, typeNameId);
            return;
        }
        // Reached when an insert returned null on either path.
        if (soundUri == null) {
            broadcastError(type, R.string.unable_to_set_sound, typeNameId);
            return;
        }

        final Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        broadcast.putExtra(EXTRA_RINGTONE_URI, soundUri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the track to the stream and closes it: an asset (folder/uri when there is a folder),
     * or a web link fetched over HTTP.
     */
    private void copyTrack(final AudioItem item, final String folder, final OutputStream out)
            throws IOException {
        // Kept outside the try so finally can release whichever was opened; in stays null when the
        // request fails before a stream is opened.
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            if (item.isWebLink()) {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // The request is made here; any code other than 200 stops the copy before a byte
                // is written, so an error page is never stored as the sound.
                final int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + item.uri);
                }
                in = connection.getInputStream();
            } else {
                // Example: folder "tracks" with uri "a.mp3" opens asset "tracks/a.mp3"; a null or
                // empty folder opens "a.mp3".
                final String assetPath = (folder == null || folder.isEmpty())
                        ? item.uri : folder + "/" + item.uri;
                in = getAssets().open(assetPath);
            }
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            // The caller hands over an open stream and does not close it, so it is closed here on
            // every path, the HTTP error included.
            out.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The message is the reason string formatted with the name of the sound type.
     */
    private void broadcastError(final int type, final int reasonId, final int typeNameId) {
        final Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        // The reason string takes one format argument, filled with the localized name of the sound
        // type.
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(reasonId, getString(typeNameId)));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
