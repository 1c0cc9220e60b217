/*
 * Tests the offline-copy feature through the screen's row menu. Each test writes a saved list of
 * tracks served by a local HTTP server that is started for that test, launches the screen and
 * picks menu items. It then polls the shared cache map, the cache directory, notifications or
 * local broadcasts until the expected state shows up. How the server answers each path (a 404, an
 * HTML type, or a second half held back) sets up each outcome. The release latch lets a test
 * choose when a held download may finish.
 */
package com.priritor.wardamusic;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Offline copies, from the row menu: tracks come from an HTTP server on 127.0.0.1 and
 * are given through a fresh Audio546367_playlist.json.
 */
public class CacheTest extends AppTestSupport {

    /**
     * Menu group ids that select() and rowItem() match against the getGroupId of the row menu's
     * items.
     */
    private static final int DOWNLOAD = 12, DOWNLOAD_AND_PLAY = 11, CANCEL = 13, DELETE = 19;

    /**
     * A cached pool serves each exchange on its own thread, so a handler blocked on /held.mp3 does
     * not stall other requests; stopServer's shutdownNow interrupts whatever is still running.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    /**
     * Set by launchWith; url, status and file index into it, so they work only after launchWith
     * has run.
     */
    private String[] paths;
    /**
     * Opens the second half of /held.mp3.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void serveTracks() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the real port only after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Only /page.mp3 is labelled text/html, so it can end in ERROR even though its
                // body is as long as the good tracks.
                exchange.getResponseHeaders().add("Content-Type",
                        path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
                // The 16384-byte declared length is sent as two 8192-byte halves, and the first is
                // flushed, so a client reading /held.mp3 has exactly 8192 bytes while the handler
                // waits; the progress check for 8192 depends on this.
                exchange.sendResponseHeaders(200, 16384);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[8192]);
                    out.flush();
                    if (path.equals("/held.mp3")) {
                        // The 10-second timeout lets the response finish even in a test that never
                        // counts down.
                        release.await(10, TimeUnit.SECONDS);
                    }
                    out.write(new byte[8192]);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that shutdownNow sets, so the pool thread can
                    // end.
                    Thread.currentThread().interrupt();
                }
            }
            // Both branches reach this close, so the 404 exchange is released too.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 1000 ms duration, so the MediaPlayer shadow can prepare a
        // downloaded file when a test plays it.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopServer() {
        // Counting down first lets a handler still blocked on /held.mp3 return before the server
        // and pool stop.
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    /**
     * Launches the screen on a fresh list of the server's tracks at the given paths.
     */
    private void launchWith(final String... trackPaths) throws Exception {
        paths = trackPaths;
        final String[] items = new String[paths.length];
        for (int row = 0; row < paths.length; row++) {
            items[row] = "{\"uri\":\"" + url(row) + "\",\"title\":\"" + paths[row]
                    + "\",\"description\":\"\",\"type\":\"FILE\"}";
        }
        // The list is written before launch so the screen loads these rows and not an earlier
        // list.
        writePlaylist(items);
        launch();
    }

    private String url(final int row) {
        return base + paths[row];
    }

    /**
     * The map that setUpHost registers under "audio_cache.dat".
     */
    private static AudioCacheMap cache() {
        return AudioCacheService.getCache("audio_cache.dat");
    }

    private CacheItem.CacheItemStatus status(final int row) {
        return cache().getStatus(url(row));
    }

    private File file(final int row) {
        // The path without its leading slash, so "/held.mp3" becomes held.mp3 inside the cache
        // directory.
        return new File(cache().getDirectory(), paths[row].substring(1));
    }

    private void select(final int row, final int group) {
        final MenuItem item = rowItem(row, group);
        assertNotNull("row " + row + " offers group " + group, item);
        // onContextItemSelected must also report the item as handled.
        assertTrue(activity.onContextItemSelected(item));
    }

    @Test
    public void downloadsWithProgressAndKeepsTheCacheFileOverARestart() throws Exception {
        launchWith("/held.mp3");
        select(0, DOWNLOAD);
        // QUEUED is checked at once, before any settle lets the download start.
        assertEquals(CacheItem.CacheItemStatus.QUEUED, status(0));

        final NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the download notification reports 8192: the first half has arrived while the
        // server holds back the second half.
        waitFor(() -> {
            final Notification shown = shadowOf(notifications)
                    .getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) == 8192;
        });
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADING, status(0));
        // While the download runs, the row menu offers CANCEL.
        assertNotNull(rowItem(0, CANCEL));
        release.countDown();
        waitFor(() -> status(0) == CacheItem.CacheItemStatus.DOWNLOADED);
        assertEquals(16384, file(0).length());
        // The map is saved to the files directory separately from the download, so the test waits
        // for that file too.
        waitFor(() -> new File(app.getFilesDir(), "audio_cache.dat").exists());

        // The screen is ended before restartServices so that both the old screen and the old
        // services are gone before the new launch; DELETE being offered afterwards shows the entry
        // was loaded back from the saved map.
        controller.pause().stop().destroy();
        restartServices();
        launch();
        waitFor(() -> rowItem(0, DELETE) != null);
    }

    @Test
    public void aDownloadTriedOfflineHoldsBackNoLaterSave() throws Exception {
        launchWith("/song.mp3");
        final ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the first DOWNLOAD is tried offline; the network is restored
        // before the second, which must still lead to the cache file being saved, with no download
        // notification left in place afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        select(0, DOWNLOAD);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        select(0, DOWNLOAD);
        waitFor(() -> new File(app.getFilesDir(), "audio_cache.dat").exists());
        final NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadAndPlayPlaysTheLocalCopy() throws Exception {
        launchWith("/song.mp3");
        select(0, DOWNLOAD_AND_PLAY);
        final AudioService audio = service(AudioService.class);
        waitFor(audio::isPlaying);
        // Not streaming while playing means the service plays the downloaded file rather than the
        // URL.
        assertFalse(audio.isStreaming());
        assertTrue(file(0).exists());
    }

    @Test
    public void cancelledDownloadKeepsNoFile() throws Exception {
        launchWith("/held.mp3");
        select(0, DOWNLOAD);
        // Cancels only after the first half has arrived, while the server still holds the rest.
        waitFor(() -> status(0) == CacheItem.CacheItemStatus.DOWNLOADING);
        select(0, CANCEL);
        // settle delivers the cancel before release lets the server send the second half.
        settle();
        release.countDown();
        waitFor(() -> status(0) == CacheItem.CacheItemStatus.CANCELLED);
        assertFalse(file(0).exists());
        // A cancelled row offers DOWNLOAD again.
        assertNotNull(rowItem(0, DOWNLOAD));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        launchWith("/song.mp3");
        select(0, DOWNLOAD);
        waitFor(() -> rowItem(0, DELETE) != null);
        assertTrue(file(0).exists());
        select(0, DELETE);
        // Waits on the map, since removal and file deletion happen after the menu call returns.
        waitFor(() -> !cache().isCached(url(0)));
        assertFalse(file(0).exists());
        assertNotNull(rowItem(0, DOWNLOAD));
    }

    @Test
    public void notFoundAndHtmlEndInError() throws Exception {
        launchWith("/missing.mp3", "/page.mp3");
        final List<Intent> errors = new ArrayList<>();
        // An intent matches a filter only when every category it carries is in the filter, so
        // adding CATEGORY_DEFAULT lets a broadcast that carries that category reach this receiver.
        final IntentFilter filter = new IntentFilter("com.example.wardamusic.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                errors.add(intent);
            }
        }, filter);
        select(0, DOWNLOAD);
        select(1, DOWNLOAD);
        waitFor(() -> status(0) == CacheItem.CacheItemStatus.ERROR
                && status(1) == CacheItem.CacheItemStatus.ERROR);
        // One ERROR broadcast for each failed download: the 404 and the HTML page.
        assertEquals(2, errors.size());
        assertFalse(file(0).exists());
        assertFalse(file(1).exists());
    }

    @Test
    public void oldActivityCacheIsMergedIntoTheSharedOne() throws Exception {
        // Builds a map in the older per-screen file Audio546367_cache.dat that marks the track as
        // cached under the name old.mp3.
        final AudioCacheMap old = new AudioCacheMap(null);
        old.setFilename(base + "/song.mp3", "old.mp3");
        old.setCached(base + "/song.mp3", true);
        old.save(app, "Audio546367_cache.dat");
        // An empty old.mp3 is created in the map's directory, so the entry refers to a file that
        // exists.
        new FileOutputStream(new File(old.getDirectory(), "old.mp3")).close();

        launchWith("/song.mp3");
        // Passes once the entry shows up in the shared map (the row offers DELETE) and the old
        // per-screen file has been deleted.
        waitFor(() -> rowItem(0, DELETE) != null
                && !new File(app.getFilesDir(), "Audio546367_cache.dat").exists());
    }
}
