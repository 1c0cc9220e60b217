/*
 * Each start with a FROM_URI puts a fresh cancel flag in the downloads map on the main thread and
 * queues a job on the single worker thread. The job runs download, removes its own flag, then
 * posts stopIfIdle back to the main thread, so the service stops once no download is queued or
 * running. download checks the response code and content type before copy streams the body, and
 * any failure becomes one ERROR broadcast sent after the connection is closed. onDestroy raises
 * every flag so pending jobs end early.
 */
package com.priritor.wardamusic;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one file at a time on a worker thread, and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with the request's extras (FROM_URI,
 * TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT ...). A cancelled or failed download
 * leaves no file. The CANCEL action (extra FROM_URI) is acted on at once, on the main thread.
 */
public class FileDownloader extends Service {

    private static final String ACTION_CANCEL = "com.example.wardamusic.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.wardamusic.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.wardamusic.extra.";
    /**
     * Least time between two PROGRESS broadcasts of a download, in milliseconds.
     */
    private static final long PROGRESS_INTERVAL = 250;

    /**
     * Cancel flags of the queued and running downloads, by FROM_URI.
     */
    private final ConcurrentHashMap<String, AtomicBoolean> downloads = new ConcurrentHashMap<>();
    /**
     * One thread runs jobs one after another in arrival order, so a CANCEL for a queued url is
     * seen when its job begins.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String url = (intent != null) ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        // A CANCEL for a url with no flag in the map changes nothing but may still stop an idle
        // service.
        if (url != null && ACTION_CANCEL.equals(intent.getAction())) {
            final AtomicBoolean cancel = downloads.get(url);
            if (cancel != null) cancel.set(true);
            stopIfIdle();
        } else if (url != null) {
            final AtomicBoolean cancel = new AtomicBoolean();
            // A second request for the same url replaces the first job's flag, so a later CANCEL
            // reaches only the newest job.
            downloads.put(url, cancel);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent, cancel);
                    // The two-argument remove deletes only this job's flag, leaving a newer flag
                    // for the same url in place.
                    downloads.remove(url, cancel);
                    // Posting to the main thread orders this check after any onStartCommand
                    // already handled, so a url queued meanwhile keeps the map non-empty and the
                    // service alive.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopIfIdle();
                        }
                    });
                }
            });
        } else {
            // Intents without FROM_URI, including a null intent, only trigger the idle check.
            stopIfIdle();
        }
        return START_NOT_STICKY;
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) stopSelf();
    }

    @Override
    public void onDestroy() {
        // After shutdown, queued jobs still run, but each sees its raised flag at once and
        // broadcasts CANCELLED without connecting.
        for (final AtomicBoolean cancel : downloads.values()) cancel.set(true);
        worker.shutdown();
        super.onDestroy();
    }

    private void download(final Intent request, final AtomicBoolean cancel) {
        final File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        String error = null;
        boolean written = false;
        HttpURLConnection connection = null;
        try {
            // A job cancelled while queued ends here before any network access.
            if (cancel.get()) {
                broadcast(request, "CANCELLED");
                return;
            }
            connection = (HttpURLConnection) new URL(
                    request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);

            // A non-2xx status becomes the error text, e.g. 404 gives "HTTP 404 Not Found".
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (isUnacceptable(connection.getContentType(),
                    request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                error = "Unacceptable content type: " + connection.getContentType();
            } else {
                broadcast(request, "DOWNLOADING");
                // Set before copying so that an exception partway through deletes the partial
                // file; failures before this point leave any existing file at TO_PATH alone.
                written = true;
                if (copy(connection, file, request, cancel)) {
                    broadcast(request, "DOWNLOADED");
                } else {
                    file.delete();
                    broadcast(request, "CANCELLED");
                }
            }
        } catch (final IOException | RuntimeException e) {
            // Falls back to toString for exceptions that carry no message.
            error = (e.getMessage() != null) ? e.getMessage() : e.toString();
        } finally {
            if (connection != null) connection.disconnect();
        }
        if (error != null) {
            if (written) file.delete();
            final Intent intent = new Intent(BROADCAST + "ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtras(request);
            intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Copies the response body to the file with PROGRESS broadcasts; false when cancelled.
     */
    private boolean copy(final HttpURLConnection connection, final File file,
                         final Intent request, final AtomicBoolean cancel) throws IOException {
        // -1 when the server sends no length, and receivers then get TOTAL_BYTES of -1.
        final long total = connection.getContentLength();
        final File parent = file.getParentFile();
        // A failed mkdirs surfaces as the IOException thrown by FileOutputStream, which download
        // turns into ERROR.
        if (parent != null) parent.mkdirs();

        final InputStream in = connection.getInputStream();
        final OutputStream out = new FileOutputStream(file);
        try {
            final byte[] buffer = new byte[8192];
            long done = 0;
            // Starting at 0 makes the first chunk always broadcast progress.
            long lastProgress = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked after each read, so at most one buffer of 8192 bytes is read past a
                // cancel and none of it is written.
                if (cancel.get()) return false;
                out.write(buffer, 0, count);
                done += count;
                final long now = System.currentTimeMillis();
                // With chunks at t, t+100 and t+300 ms, PROGRESS goes out at t and t+300 only.
                if (now - lastProgress >= PROGRESS_INTERVAL) {
                    lastProgress = now;
                    broadcastProgress(request, done, total);
                }
            }
            if (cancel.get()) return false;
            // The final PROGRESS is sent regardless of the interval, so receivers see the full
            // byte count.
            broadcastProgress(request, done, total);
            return true;
        } finally {
            // Runs on the cancel return too, closing the file before download deletes it.
            out.close();
            in.close();
        }
    }

    /**
     * True when the media type (without parameters) is one of the list's, ignoring case.
     */
    private static boolean isUnacceptable(final String contentType, final List<String> types) {
        if (contentType == null || types == null) return false;
        // "text/html; charset=UTF-8" becomes "text/html", which then matches a listed "TEXT/HTML".
        final String mediaType = contentType.split(";")[0].trim();
        for (final String type : types) {
            if (mediaType.equalsIgnoreCase(type)) return true;
        }
        return false;
    }

    private void broadcastProgress(final Intent request, final long done, final long total) {
        final Intent intent = new Intent(BROADCAST + "PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match each PROGRESS to its download by
        // FROM_URI.
        intent.putExtras(request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcast(final Intent request, final String result) {
        final Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        broadcastManager.sendBroadcast(intent);
    }
}
