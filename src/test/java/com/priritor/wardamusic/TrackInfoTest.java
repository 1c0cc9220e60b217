/*
 * Runs the row menu's Track info action on four rows, a bundled asset, a remote file, a live
 * stream and a missing file, with a local HTTP server answering the stream's status page and the
 * metadata shadow supplying embedded fields. The gate latch holds both the server handler and the
 * asset read inside pass until a test counts it down, and asked tells the test a fetch has begun;
 * the default gate of zero never blocks. Tests wait for the info dialog or a new toast through
 * waitFor, then read its title, description and status text views.
 */
package com.priritor.wardamusic;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Track info, also across a restart: the row menu's Track info for an asset track, a remote
 * file and a live stream, served by a local Shoutcast-like server; the file metadata comes from
 * the MediaMetadataRetriever shadow.
 */
// tall enough to lay out all four rows
@Config(qualifiers = "h1000dp")
public class TrackInfoTest extends AppTestSupport {

    /**
     * Comma-separated status page; the expected text maps 12 to listeners, 10 to unique, 40 to
     * peak, 100 to maximum and 128 to kbps, and the song title keeps its own comma.
     */
    private static final String STATUS =
            "<html><body>12,1,40,100,10,128,Artist - Song, Live</body></html>";

    private HttpServer server;
    private String remote;
    /**
     * volatile because the server's handler thread reads these while the test thread changes them
     * between picks.
     */
    private volatile int code = 200;
    private volatile String body = STATUS;
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Counted down on the first pass only, so a test can wait until a fetch has reached the server
     * or the asset read.
     */
    private final CountDownLatch asked = new CountDownLatch(1);

    /**
     * The server, or the device reading an asset, answers once the gate opens.
     */
    private void pass() {
        asked.countDown();
        try {
            // A 10-second bound keeps a gate that is never opened from hanging the test.
            gate.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void serveAndList() throws Exception {
        // the host names an asset's descriptor
        DataSource.setFileDescriptorTransform((fd, start) -> {
            pass();
            // Every descriptor maps to the same key, so the asset row finds the title registered
            // below under asset.
            return "asset";
        });
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Embedded A");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is handled; the live stream row's status is read there.
        server.createContext("/7.html", exchange -> {
            pass();
            final byte[] bytes = body.getBytes("UTF-8");
            // code and body are read at each request, so a test can switch to a 404 or a bad page
            // between picks.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        remote = base + "/song.mp3";
        // Rows 0 to 3 are the asset, the remote file, the live stream and a missing asset,
        // matching the positions the tests pick.
        writePlaylist(
                "{\"uri\":\"track1.wav\",\"title\":\"Tone A\",\"description\":\"Asset\",\"type\":\"FILE\"}",
                "{\"uri\":\"" + remote + "\",\"title\":\"Remote song\",\"description\":\"Remote\",\"type\":\"FILE\"}",
                "{\"uri\":\"" + base + "/stream\",\"title\":\"Radio\",\"description\":\"Live\",\"type\":\"LIVE_STREAM\"}",
                "{\"uri\":\"missing.wav\",\"title\":\"Lost\",\"type\":\"FILE\"}");
    }

    @After
    public void stopServer() {
        // Opening the gate first lets a handler still waiting in pass return before the server
        // stops.
        gate.countDown();
        server.stop(0);
    }

    /**
     * Picks Track info in the row's context menu, built as the row view builds it; returns the
     * progress dialog.
     */
    private Dialog trackInfo(final int position) {
        // Group 6 holds Track info in the row's context menu.
        activity.onContextItemSelected(rowItem(position, 6));
        return ShadowDialog.getLatestDialog();
    }

    private Dialog infoDialog() {
        // Waits until the latest dialog is a showing AlertDialog, the info dialog that takes over
        // from the progress dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(final Dialog dialog, final int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void fileTracksShowTheirEmbeddedTitleAndTheDescription() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Embedded song");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote),
                MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        launch();

        final Dialog progress = trackInfo(0);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog info = infoDialog();
        assertFalse(progress.isShowing());
        // The title text joins the playlist title and the embedded title with a blank line.
        assertEquals("Tone A\n\nEmbedded A", text(info, R.id.title_text));
        assertEquals("Asset", text(info, R.id.description_text));
        info.dismiss();

        trackInfo(1);
        info = infoDialog();
        assertEquals("Remote song\n\nEmbedded song", text(info, R.id.title_text));
        assertEquals("Remote", text(info, R.id.description_text));
        // A bitrate of 192000 shows as 192 kbps, divided by 1000.
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 192 kbps"));
    }

    @Test
    public void liveStreamShowsTheServersSongTitleStatusListenersAndBitrate() {
        launch();
        trackInfo(2);
        final Dialog info = infoDialog();
        assertEquals("Radio\n\nArtist - Song, Live", text(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 (10 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("Live", text(info, R.id.description_text));
    }

    /**
     * Picks Track info and expects the progress dialog to go and the error toast to name the track.
     */
    private void failsFor(final int position, final String title) {
        // The count is taken before picking so the wait ends on a new toast, even if its text
        // matches an earlier one.
        final int toasts = ShadowToast.shownToastCount();
        final Dialog progress = trackInfo(position);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertFalse(progress.isShowing());
        assertEquals(activity.getString(R.string.error_unable_to_get_track_info, title),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anHttpErrorABadPageOrAFileThatCannotBeReadEndsInTheErrorToast() {
        // Reading the remote file's metadata throws, which must end in the error toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote),
                new IllegalArgumentException("not audio"));
        launch();
        // First a 404 from the status page, then a 200 page without the comma-separated fields;
        // both must fail the same way.
        code = 404;
        failsFor(2, "Radio");
        code = 200;
        body = "<html><body>Server down</body></html>";
        failsFor(2, "Radio");
        failsFor(1, "Remote song");
        // missing.wav has no asset to read, so the file path fails too.
        failsFor(3, "Lost");
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // A closed gate holds the fetch in pass until the progress dialog has been cancelled.
        gate = new CountDownLatch(1);
        launch();
        final Dialog progress = trackInfo(2);
        final AsyncTask<?, ?, ?> task = activity.trackInfoTask;
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        progress.cancel();
        gate.countDown();
        // After the gate opens the task runs to the end; the latest dialog staying the progress
        // dialog shows that no info dialog followed.
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        settle();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aRestartBringsBackTheFetchAndTheInfoDialog() throws Exception {
        // The fetch is held while the activity is recreated, so opening the gate afterwards checks
        // that its result reaches the new activity.
        gate = new CountDownLatch(1);
        launch();
        trackInfo(0);
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        controller.recreate();
        activity = controller.get();
        gate.countDown();
        final Dialog info = infoDialog();
        assertSame(activity, info.getOwnerActivity());

        // A second recreate with the dialog open: the old dialog closes and a new one is restored
        // with the same texts.
        controller.recreate();
        activity = controller.get();
        settle();
        final Dialog restored = ShadowDialog.getLatestDialog();
        assertNotSame(info, restored);
        assertFalse(info.isShowing());
        assertTrue(restored.isShowing());
        assertEquals("Tone A\n\nEmbedded A", text(restored, R.id.title_text));
        assertEquals("Asset", text(restored, R.id.description_text));
    }
}
