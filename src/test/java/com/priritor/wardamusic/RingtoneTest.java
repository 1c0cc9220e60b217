/*
 * Drives the row context menu's Ringtone, Notification sound and Alarm sound picks and checks the
 * outcome in RingtoneManager's defaults and the media store. Each test starts with mounted storage
 * and write-settings access refused through the AppOps shadow, then grants or withholds access,
 * answers dialogs and the storage request, and calls settle() before asserting. assertSoundSet
 * follows a type's default URI to its media store row and compares the copy's folder, name prefix,
 * kind flag and bytes with an asset; assertNothingSet and mediaRows check that no default was set
 * and count the rows. select takes a list position and a menu group and passes them to rowItem.
 */
package com.priritor.wardamusic;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The row menu's Ringtone, Notification sound and Alarm sound, through the write-settings
 * and storage requests to SetRingtoneService, which copies the track and makes it the default.
 */
public class RingtoneTest extends AppTestSupport {

    /**
     * The only runtime permission these flows ask for; answerStorageRequest fails unless the
     * activity's last request names exactly this one.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** A device with its storage mounted, whose user has not yet let the app write settings. */
    @Before
    public void setUpDevice() {
        // Mounted storage lets the copy go ahead; tests that need the no-storage toast unmount it
        // themselves.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the app-op errored, the first pick in a test goes through the confirm dialog, so
        // tests that want an immediate result call allowWriteSettings(true) before launching.
        allowWriteSettings(false);
    }

    /**
     * Group 2 is the notification pick and group 3 the alarm pick, going by what each assertion
     * expects; the first pick has to cross both access steps, the second needs neither.
     */
    @Test
    public void notificationAndAlarmSoundsAreSetAfterTheAccessRequests() throws Exception {
        launch();
        // no write-settings access yet: the confirm dialog, then the system's screen
        select(0, 2);
        // The positive button must lead to the system screen started for a result, which is read
        // back next.
        click(DialogInterface.BUTTON_POSITIVE);
        final ShadowActivity.IntentForResult screen =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        // Access is switched on before the result is delivered, so the mode the app sees when it
        // handles the return is already allowed.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        // then the storage permission, asked from the system
        answerStorageRequest(true);
        // Lets the work started by the granted request finish before the default is read.
        settle();
        // No playlist is written here, so row 0 is the track named track1 and its copy must match
        // track1.wav byte for byte.
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.Media.IS_NOTIFICATION, "track1", "track1.wav");

        // with both granted the alarm sound is set at once
        select(1, 3);
        // No dialog or request is answered this time: the alarm default must be set by the pick
        // and settle alone.
        settle();
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.Media.IS_ALARM, "track2", "track2.wav");
    }

    /**
     * A GSM phone type stands for a device that can ring; with both accesses granted before
     * launch, group 1 on row 2 sets the ringtone without any dialog.
     */
    @Test
    public void ringtoneNeedsTelephony() throws Exception {
        final TelephonyManager telephony =
                (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        launch();
        // The MenuItem is kept so it can be chosen again after telephony is turned off, as an item
        // from a menu built earlier would be.
        final MenuItem ringtone = select(2, 1);
        settle();
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.Media.IS_RINGTONE, "track3", "track3.wav");

        // without telephony the row offers no ringtone, and a menu built before says why
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Rebuilt now, row 0's menu has no group 1 item at all.
        assertNull(rowItem(0, 1));
        // The stale item must not set anything: the toast explains why and the media store still
        // holds only the one row from track3.
        activity.onContextItemSelected(ringtone);
        settle();
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, mediaRows());
    }

    /**
     * Row 0 is a live stream and row 1 a bundled file; with all access granted beforehand, each
     * failure is reached past the access checks.
     */
    @Test
    public void liveStreamAndMissingStorageShowToastsAndSetNothing() throws Exception {
        writePlaylist("{\"uri\":\"http://127.0.0.1:9/live\",\"title\":\"Radio\","
                + "\"type\":\"LIVE_STREAM\"}", "{\"uri\":\"track1.wav\",\"title\":\"Tone\"}");
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        launch();
        select(0, 2);
        settle();
        // The toast names the kind of sound that was picked, here the notification sound.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        // Unmounting storage is what turns row 1's alarm pick, a plain file, into the no-storage
        // toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(1, 3);
        settle();
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // Neither failure may leave a default or a media store row behind.
        assertNothingSet();
    }

    /**
     * Three ways the flow stops: the confirm dialog declined, the settings screen left without
     * access, and storage denied after the rationale.
     */
    @Test
    public void declinedOrDeniedAccessSetsNothing() throws Exception {
        launch();
        // the confirm dialog declined: no settings screen
        select(0, 2);
        click(DialogInterface.BUTTON_NEGATIVE);
        // No started activity shows that the negative button ends the flow there.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // the settings screen left without access: no storage request
        select(0, 2);
        click(DialogInterface.BUTTON_POSITIVE);
        final ShadowActivity.IntentForResult screen =
                shadowOf(activity).getNextStartedActivityForResult();
        // The settings screen returns cancelled while the app-op is still errored, so the flow
        // must not reach the storage request.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // storage denied before: the rationale, then the system request, denied again
        allowWriteSettings(true);
        // With the rationale flag set, the app shows its own dialog before the system request; its
        // positive button leads to the request that is then denied.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(0, 3);
        click(DialogInterface.BUTTON_POSITIVE);
        answerStorageRequest(false);
        settle();
        assertNothingSet();
    }

    /**
     * Serves a track from a local server so a remote row can be copied, and checks that a failed
     * download sends one error broadcast.
     */
    @Test
    public void remoteTrackIsFetchedAndAFailedFetchIsReported() throws Exception {
        // The served body is the bundled asset, so assertSoundSet can compare the downloaded copy
        // with track1.wav.
        final byte[] body = Files.readAllBytes(new File("src/main/assets/track1.wav").toPath());
        // Port 0 lets the system choose a free port, read back when building the base URL.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /sounds/tone.wav is found; any other path gets 404 with length -1, which in the
            // JDK server means no response body.
            final boolean found = exchange.getRequestURI().getPath().equals("/sounds/tone.wav");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(body);
                }
            }
        });
        server.start();
        try {
            final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/";
            writePlaylist("{\"uri\":\"" + base + "tone.wav\",\"title\":\"Remote\"}",
                    "{\"uri\":\"" + base + "gone.wav\",\"title\":\"Gone\"}");
            allowWriteSettings(true);
            shadowOf(app).grantPermissions(STORAGE);
            launch();
            final List<Intent> broadcasts = new ArrayList<>();
            // Error broadcasts go through LocalBroadcastManager, so the receiver is registered
            // there rather than on the context.
            final IntentFilter errors = new IntentFilter(SetRingtoneService.BROADCAST_ERROR);
            // The default category is added so an error intent that carries it still matches the
            // filter.
            errors.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    broadcasts.add(intent);
                }
            }, errors);

            select(0, 3);
            settle();
            // The copy's name starts with tone, the remote file's name, while its bytes match
            // track1.wav.
            assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                    MediaStore.Audio.Media.IS_ALARM, "tone", "track1.wav");
            // A successful copy sends no error broadcast.
            assertTrue(broadcasts.isEmpty());

            select(1, 3);
            settle();
            // The 404 on gone.wav yields exactly one broadcast, whose message names the alarm
            // sound, and the media store keeps only the earlier row.
            assertEquals(1, broadcasts.size());
            assertEquals(activity.getString(R.string.unable_to_copy_sound,
                    activity.getString(R.string.alarm_sound)),
                    broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
            assertEquals(1, mediaRows());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /** Builds the row's context menu as the app registers it and chooses the group's item. */
    private MenuItem select(final int position, final int group) {
        final MenuItem item = rowItem(position, group);
        // A null item means the row's menu lacks that group, which fails here instead of inside
        // onContextItemSelected.
        assertNotNull(item);
        activity.onContextItemSelected(item);
        return item;
    }

    /**
     * Clicks a button on the latest dialog, which must be an AlertDialog that is still showing,
     * then settles so the click's work is done before the caller asserts.
     */
    private void click(final int button) {
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        settle();
    }

    /**
     * Sets the write-settings app-op for this process's uid and package; MODE_ERRORED stands for
     * not granted, MODE_ALLOWED for granted.
     */
    private void allowWriteSettings(final boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The system's answer to the activity's storage request. */
    private void answerStorageRequest(final boolean granted) {
        final ShadowActivity.PermissionsRequest request =
                shadowOf(activity).getLastRequestedPermission();
        // The last request must name storage alone, so a request that bundles other permissions
        // fails here.
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        // The shadow's grant or deny is set before the callback, so a permission check made while
        // handling the result agrees with the result passed in.
        if (granted) {
            shadowOf(app).grantPermissions(STORAGE);
        } else {
            shadowOf(app).denyPermissions(STORAGE);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {granted ? PackageManager.PERMISSION_GRANTED
                        : PackageManager.PERMISSION_DENIED});
    }

    /** The type's default is a media store row of that kind; its file is in the type's folder. */
    private void assertSoundSet(final int type, final String directory, final String column,
                                final String name, final String asset) throws Exception {
        // A null default means nothing was set for this type.
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        try (Cursor row = app.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA, column}, null, null, null)) {
            assertTrue(row.moveToFirst());
            final File copy = new File(row.getString(0));
            // The copy's folder must be the type's, for example Alarms for an alarm default.
            assertEquals(directory, copy.getParentFile().getName());
            assertTrue(copy.getName().startsWith(name));
            assertEquals(1, row.getInt(1));
            // Byte equality proves the copy is the asset itself, whether it came from the app's
            // assets or from the server.
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets", asset).toPath()),
                    Files.readAllBytes(copy.toPath()));
        }
    }

    /**
     * Counts every row in the external audio table, so tests can check that a failure added no
     * copy.
     */
    private int mediaRows() {
        try (Cursor rows = app.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return rows.getCount();
        }
    }

    private void assertNothingSet() {
        // Only notification and alarm defaults are checked, the two kinds the tests calling this
        // pick.
        for (final int type : new int[] {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
        assertEquals(0, mediaRows());
    }
}
