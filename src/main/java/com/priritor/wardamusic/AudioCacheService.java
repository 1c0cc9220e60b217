/*
 * Runs as an Android service that owns the in-memory map of cached audio items, keyed by URL, and
 * drives helper services that load, save, download and update cache files. Requests come in as
 * start-command intents or as direct calls through the bound binder. Results come back as local
 * broadcasts, caught by four inner receivers registered in onCreate. The receivers update item
 * statuses, clear the loadingFilename and savingFilename guards, and rebroadcast outcomes under
 * the cache's own action names. A static filename-to-map registry holds maps by file,
 * lastModifiedTime against lastSavedTime decides whether a save is due, and a download counter
 * keeps the service in the foreground until the last download ends.
 */
package com.priritor.wardamusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Prefix for per-file boolean flags in the private preferences file: markNotFound writes the
     * key "notfound_" + filename and isNotFound reads the same key.
     */
    private static final String NOT_FOUND_PREF_NAME = "notfound_";
    private static final String SHARED_PREFS_NAME = "AudioCacheService";

    /**
     * Names the file the current cacheMap belongs to, and stays empty until openCache sets it.
     * SAVE_CACHE and LOAD_CACHE intents without a filename fall back to it. The downloader
     * receiver also compares against it to decide whether a broadcast belongs to this map.
     */
    String currentFilename = "";
    /**
     * Filename of the save in flight. queueSave refuses a second save of the same name until the
     * saver's SAVED, CANCELLED or ERROR broadcast resets it to "".
     */
    private String savingFilename;
    /**
     * Filename of the load in flight. loadFile refuses a second load of the same name until the
     * loader receiver resets it to "" on a normal LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    private String loadingFilename;
    /**
     * A filename to load once the current save ends. The saver receiver passes it to loadFile
     * after every outcome and then empties it. loadFile and the LOADED handler also empty it when
     * that same name gets loaded.
     */
    private String queuedSaveFilename = "";
    /**
     * Millisecond timestamp that is set only on a successful SAVED broadcast. A save is due while
     * lastModifiedTime is greater than this.
     */
    private long lastSavedTime;
    /**
     * Stamped by each status change and by each load. Both timestamps start at 0, so nothing
     * counts as changed before the first change.
     */
    private long lastModifiedTime;
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs whose download is under way. The set is kept null rather than empty, because every
     * removal nulls it once it empties, so all checks go through isPendingUrl.
     */
    private Set<String> pendingUrls;

    /**
     * Number of downloads the service is waiting on. downloadFile raises it, and each terminal
     * broadcast for a current or pending URL lowers it. On reaching zero the service saves if
     * changed and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Relays the map's delete outcomes: success becomes a DELETED broadcast, and failure becomes
     * an ERROR broadcast whose message is the resource text with the path filled in.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String url, String absolutePath, boolean success) {
            if (success) {
                broadcastDeleted(url, absolutePath);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, absolutePath));
            }
        }
    };

    /**
     * The map for currentFilename. openCache and the merge-and-delete path replace it. onDestroy
     * sets it to null, after which the accessor methods return their defaults.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Static, so it outlives any one service instance. It is created on the first registration. A
     * ConcurrentHashMap rejects null keys and values, which is why registerCache removes the entry
     * instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Returns null for a null or empty filename, or before anything was ever registered. Callers
     * read null as "no map held for this file".
     */
    public static AudioCacheMap getCache(final String filename) {
        return ((filename != null) &&
                (filename.length() > 0) && (caches != null))
                ? caches.get(filename)
                : null;
    }

    /**
     * Null or empty filenames are ignored. A null cache removes the filename's entry, and any
     * other cache replaces the entry.
     */
    public static void registerCache(final String filename,
                                     final AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (caches == null) caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * apply() writes the flag asynchronously. Null or empty filenames are ignored.
     */
    private static void markNotFound(final Context context,
                                     final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            final SharedPreferences prefs =
                    context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREF_NAME + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The filename must be non-null, because length() is called on it directly. The method returns
     * false for an empty name or a key that was never written.
     */
    static boolean isNotFound(final Context context, final String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            final SharedPreferences prefs =
                    context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(NOT_FOUND_PREF_NAME + filename, false);
            }
        }
        return result;
    }

    /**
     * With no map registered under the filename, it creates a fresh map wired to this service's
     * callbacks, registers it and starts a load. Otherwise it adopts the registered map and
     * rewires its callbacks to this service. When merging is true, it first folds the current
     * map's items into that map. currentFilename is set in both cases, so the loader's later
     * LOADED broadcast for this name passes the currentFilename check.
     */
    final void openCache(final String filename, final boolean merging) {
        final AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusCallback;
            registerCache(filename, cacheMap);
            loadFile(filename);
        } else {
            cache.deleteCallback = deleteCallback;
            cache.statusListener = statusCallback;
            // Merging is skipped when the registered map already is the current one, because
            // merging a map into itself would be pointless.
            if (merging && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        currentFilename = filename;
    }

    /**
     * Always saves the current map, whatever the filename. For example, saveFile("b") while
     * currentFilename is "a" also registers the current map under "b".
     */
    final void saveFile(final String filename) {
        queueSave(filename, cacheMap);
    }

    /**
     * The builder is built once and then reused, and later calls only change its content text and
     * progress. Its channel id "audio_cache" matches the channel onCreate creates on Android O and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new TitledLocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast sent and received here goes through this manager, so it stays inside the
        // app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The static context is set here, before downloadFile or deleteItem can ask
        // ConnectionChecker whether the device is connected.
        ConnectionChecker.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. On those versions the channel must exist
        // before startForeground or notify posts on it. It uses low importance, no badge, no
        // lights or vibration, and stays hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map, but it could not attach statusCallback. This
        // replaces a null or shared EMPTY map and then attaches the callback, so status changes
        // are tracked from the start.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusCallback;

        if (downloaderReceiver == null) {
            // Listens for the downloader's five outcomes. Each broadcast says which cache file
            // started the download.
            final IntentFilter filter =
                    new IntentFilter("com.example.wardamusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.wardamusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.wardamusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.wardamusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.wardamusic.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.example.wardamusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.wardamusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.wardamusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh service has no save in flight, so queueSave's equality check lets the
                // first save through.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.example.wardamusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.wardamusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.wardamusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.wardamusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.example.wardamusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.wardamusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.wardamusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, because equals is called on getAction()
        // directly. START and SET_ITEM do nothing more than make sure the service is running.
        final String action = intent.getAction();

        if (action.equals("com.example.wardamusic.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.example.wardamusic.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.example.wardamusic.extra.FILENAME");
            // A missing or empty filename falls back to currentFilename. If both are empty,
            // queueSave ignores the request.
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only while
            // lastModifiedTime is greater than lastSavedTime.
            if (!intent.getBooleanExtra("com.example.wardamusic.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveFile(filename);
            }

        } else if (action.equals("com.example.wardamusic.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.example.wardamusic.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            loadFile(filename);

        } else if (action.equals("com.example.wardamusic.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.example.wardamusic.AudioCache.action.DOWNLOAD")) {

            // The boolean that downloadFile returns is dropped here, so callers of this action
            // learn the outcome only from the broadcasts.
            downloadFile(
                    intent.getStringExtra("com.example.wardamusic.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.wardamusic.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.wardamusic.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.wardamusic.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.example.wardamusic.AudioCache.action.DELETE")) {

            deleteItem(intent.getStringExtra("com.example.wardamusic.extra.FROM_URI"));

        }

        // START_NOT_STICKY: after the system kills the process, the service is not recreated until
        // a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no helper broadcast can reach this instance
        // while it tears down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save must come before cacheMap is nulled, because queueSave registers the map under
        // currentFilename and starts the saver with that name.
        saveIfChanged();

        if (cacheMap != null) {
            // The map may stay reachable through the static registry, so its callbacks are
            // detached to stop it from calling into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Ignores a null or empty filename, a null map, or a save of a name that is already being
     * saved. The map is registered under the filename, and the saver receives only the filename as
     * an extra. ContextCompat uses startForegroundService on API 26 and later, and plain
     * startService before that.
     */
    private void queueSave(final String filename, final AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null)) {
            if (!filename.equals(savingFilename)) {

                final Intent service = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);

                service.putExtra("com.example.wardamusic.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, service);

            }
        }
    }

    /**
     * Allows one load per filename at a time. The loader gets only the filename, and the result
     * comes back through AudioCacheLoaderReceiver.
     */
    final void loadFile(final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFilename)) {

                final Intent service = new Intent(this, AudioCacheLoader.class);

                service.putExtra("com.example.wardamusic.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(service);

                // A queued load of this same name is dropped, since the load has now started.
                if (filename.equals(queuedSaveFilename)) queuedSaveFilename = "";

            }
        }
    }

    /**
     * Example: modified at 1500 and saved at 1200 gives true. After a SAVED broadcast stamps 1800,
     * it gives false until the next status change.
     */
    private boolean hasChangedSinceSave() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Saves under currentFilename, so nothing happens while that name is empty.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            saveFile(currentFilename);
        }
    }

    /**
     * An optional outer listener that, when non-null, gets each status change after the broadcast
     * has gone out.
     */
    private AudioCacheManager.StatusListener statusListener;
    /**
     * Attached to every map this service adopts. Each change stamps lastModifiedTime, which makes
     * hasChangedSinceSave true, and broadcasts STATUS_CHANGE carrying the status enum's name and
     * the item key.
     */
    private AudioCacheManager.StatusListener statusCallback = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(final String key,
                                          final CacheItem.CacheItemStatus status) {

            lastModifiedTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("com.example.wardamusic.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.wardamusic.extra.STATUS", status.name());
            intent.putExtra("com.example.wardamusic.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Reacts only to broadcasts for the filename currently being saved, and ignores stale ones for
     * other names. All three outcomes reset savingFilename and then start any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.example.wardamusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String filename = intent.getStringExtra("com.example.wardamusic.extra.FILENAME");

                if ((filename != null) && filename.equals(savingFilename)) {

                    // The timestamp is stamped only on success, so after a cancel or error the map
                    // still counts as changed and the next saveIfChanged tries again.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(filename);

                    savingFilename = "";
                    if (queuedSaveFilename != null && queuedSaveFilename.length() > 0) {
                        loadFile(queuedSaveFilename);
                        queuedSaveFilename = "";
                    }

                }

            } else if ("com.example.wardamusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra("com.example.wardamusic.extra.FILENAME");

                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedSaveFilename != null && queuedSaveFilename.length() > 0) {
                        loadFile(queuedSaveFilename);
                        queuedSaveFilename = "";
                    }
                }

            } else if ("com.example.wardamusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra("com.example.wardamusic.extra.FILENAME");

                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedSaveFilename != null && queuedSaveFilename.length() > 0) {
                        loadFile(queuedSaveFilename);
                        queuedSaveFilename = "";
                    }
                }

            }

        }
    }

    /**
     * Handles two kinds of load. A normal load is adopted only if its filename still equals
     * currentFilename. A MERGE_AND_DELETE load of another file folds the current items into that
     * file's map, then deletes the file and flags it as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.example.wardamusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String filename = intent.getStringExtra("com.example.wardamusic.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {

                    // The loaded file must differ from the current one. The current map is merged
                    // into the loaded map, which then becomes current and is registered under
                    // currentFilename. currentFilename thus keeps naming the same file while the
                    // map holds both sets of items.
                    if (intent.getBooleanExtra("com.example.wardamusic.extra.MERGE_AND_DELETE", false)) {

                        boolean proceed = false;

                        if (!filename.equals(currentFilename)) {

                            final AudioCacheMap loadedMap = getCache(filename);
                            if (loadedMap != null) {

                                // Merge the current cache map into the loaded one, which becomes current
                                if (loadedMap != null) {
                                    loadedMap.deleteCallback = deleteCallback;
                                    loadedMap.statusListener = statusCallback;

                                    if ((loadedMap != cacheMap) && (cacheMap != null)) {
                                        loadedMap.merge(cacheMap);

                                    }

                                    cacheMap = loadedMap;
                                    registerCache(currentFilename, cacheMap);
                                }

                                // Delete the cache file as it's no longer needed
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public final void onDeleteResult(boolean result) { /* Do nothing */ }
                                    })).execute(path);
                                }
                                // The file is flagged as not found and dropped from the registry,
                                // so isNotFound and getCache both treat it as gone.
                                markNotFound(AudioCacheService.this, filename);

                                if (caches != null && (filename != null) && (filename.length() > 0)) {
                                    caches.remove(filename);
                                }
                                proceed = true;

                            }

                        }

                        if (proceed) {

                            // Stamping here makes the merged map count as changed, so the next
                            // saveIfChanged writes it out.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                        }

                    } else if (filename.equals(currentFilename)) {

                        // merging is true, so items added to the interim map while the load was
                        // running are folded into the loaded map instead of being lost.
                        openCache(filename, true);

                        if (filename.equals(queuedSaveFilename)) queuedSaveFilename = "";
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFilename is reset here only for a normal load. The
                        // merge-and-delete branch above leaves it as it was.
                        loadingFilename = "";

                    }
                }

            } else if ("com.example.wardamusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra("com.example.wardamusic.extra.FILENAME");

                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            } else if ("com.example.wardamusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                final String filename = intent.getStringExtra("com.example.wardamusic.extra.FILENAME");

                // For a merge load, a missing file only sets the not-found flag. A normal load
                // reports an error, but only if it is the load in flight.
                if (intent.getBooleanExtra("com.example.wardamusic.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }

            } else if ("com.example.wardamusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra("com.example.wardamusic.extra.FILENAME");

                // Errors in merge loads are not reported. A normal load reports one only if it is
                // the load in flight.
                if (!intent.getBooleanExtra("com.example.wardamusic.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }

            }

        }
    }

    /**
     * Handles the downloader's outcomes for URLs of the current map. A broadcast counts if its
     * cache filename equals currentFilename, or if the URL is still an item of the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.example.wardamusic.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is false when the download was started under another cache file, or when
            // the extra is missing.
            final boolean isCurrent = (filename != null) && filename.equals(currentFilename);

            if ("com.example.wardamusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String url = intent.getStringExtra("com.example.wardamusic.extra.FROM_URI");

                if ((url != null) && (url.length() > 0)) {

                    if (isCurrent || cacheMap.hasItem(url)) {

                        final String absolutePath = intent.getStringExtra("com.example.wardamusic.extra.TO_PATH");

                        cacheMap.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADING);
                        // A URL seen as downloading is added to the pending set, so its later
                        // terminal broadcast lowers the counter.
                        addPendingUrl(url);

                        broadcastDownloading(url, absolutePath);

                    }

                }

            }

            // This starts a second if chain, but an action matches at most one constant, so no
            // broadcast is handled twice.
            if ("com.example.wardamusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String url = intent.getStringExtra("com.example.wardamusic.extra.FROM_URI");

                if ((url != null) && (url.length() > 0)) {

                    if (isCurrent || cacheMap.hasItem(url)) {

                        final String absolutePath = intent.getStringExtra("com.example.wardamusic.extra.TO_PATH");

                        cacheMap.setCached(url, true);
                        cacheMap.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);

                        boolean decrement = false;

                        // The autoplay intent fires only after the item is marked cached. A
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.example.wardamusic.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.example.wardamusic.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) { }
                            }
                        }

                        // The check runs before the URL leaves the pending set, because
                        // isPendingUrl would return false afterwards.
                        if (isCurrent || isPendingUrl(url)) {
                            decrement = true;
                        }

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        broadcastDownloaded(url, absolutePath);

                        if (decrement) {
                            activeDownloads--;
                            // Example: with two downloads the counter is 2. The first DOWNLOADED
                            // lowers it to 1 and the service stays in the foreground. The second
                            // lowers it to 0, saves if changed, and removes the notification.
                            // Clamping to 0 absorbs decrements for URLs the counter never raised.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }

                    // The download belongs to another cache file: let the updater record it there
                    if (!isCurrent) {
                        final String absolutePath = intent.getStringExtra("com.example.wardamusic.extra.TO_PATH");
                        if ((filename != null) && !filename.isEmpty()
                                && (url != null) && !url.isEmpty()
                                && (absolutePath != null) && !absolutePath.isEmpty()) {

                            final Intent service = new Intent("com.example.wardamusic.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            // All original extras are copied, so AUTOPLAY and AUTOPLAY_INTENT
                            // travel too. The updater receiver reads those same extras from the
                            // SAVED broadcast. The three puts after this then override filename,
                            // key and path.
                            if (intent != null) service.putExtras(intent.getExtras());

                            service.putExtra("com.example.wardamusic.extra.AUDIO_CACHE_FILENAME", filename);
                            service.putExtra("com.example.wardamusic.extra.KEY", url);
                            service.putExtra("com.example.wardamusic.extra.PATH", absolutePath);

                            ContextCompat.startForegroundService(AudioCacheService.this, service);
                        }
                    }

                }

            } else if ("com.example.wardamusic.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String url = intent.getStringExtra("com.example.wardamusic.extra.FROM_URI");

                if ((url != null) && (url.length() > 0)) {

                    if (isCurrent || cacheMap.hasItem(url)) {

                        // A cancel changes only the status and the bookkeeping. Unlike DOWNLOADED
                        // and ERROR, it sends no cache broadcast of its own.
                        cacheMap.setStatus(url, CacheItem.CacheItemStatus.CANCELLED);
                        boolean decrement = false;

                        if (isCurrent || isPendingUrl(url)) {
                            decrement = true;
                        }

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }

                }

            } else if ("com.example.wardamusic.FileDownloader.broadcast.ERROR".equals(action)) {

                final String url = intent.getStringExtra("com.example.wardamusic.extra.FROM_URI");

                if ((url != null) && (url.length() > 0)) {

                    if (isCurrent || cacheMap.hasItem(url)) {

                        cacheMap.setStatus(url, CacheItem.CacheItemStatus.ERROR);
                        final String errorMsg = intent.getStringExtra("com.example.wardamusic.extra.ERROR_MESSAGE");

                        // The downloader's message is forwarded together with the URL. Without a
                        // message, a generic ERROR with an empty FILE goes out instead.
                        if ((errorMsg != null) && (errorMsg.length() > 0)) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.wardamusic.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.wardamusic.extra.ERROR_MESSAGE", errorMsg);
                            errorIntent.putExtra("com.example.wardamusic.extra.FILE", url);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        boolean decrement = false;

                        if (isCurrent || isPendingUrl(url)) {
                            decrement = true;
                        }

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }

                }

            } else if ("com.example.wardamusic.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String url = intent.getStringExtra("com.example.wardamusic.extra.FROM_URI");

                if ((url != null) && (url.length() > 0)) {

                    if (isCurrent || cacheMap.hasItem(url)) {

                        // Both counts default to 0 when the extra is missing.
                        final long progressBytes = intent.getLongExtra("com.example.wardamusic.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.example.wardamusic.extra.TOTAL_BYTES", 0);

                        String filePath = intent.getStringExtra("com.example.wardamusic.extra.TO_PATH");
                        // Keeps only the name after the last '/' or, if there is none, after the
                        // last '\\'. For example, "/data/files/song.mp3" becomes "song.mp3", and a
                        // missing path gives "".
                        String file = "";
                        if (filePath != null) {
                            file = filePath;
                            int index = file.lastIndexOf('/');
                            if (index < 0) index = file.lastIndexOf('\\');
                            if (index >= 0) file = file.substring(index + 1);
                        }

                        // setProgress takes int values, so the byte counts are cast. Counts above
                        // 2147483647 do not survive the cast unchanged. Passing false means the
                        // progress bar is determinate.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(file)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // It uses the same id as startForeground, so each update replaces the
                        // foreground notification rather than adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }

            }

        }

    }

    /**
     * Handles the updater's outcome after it records a download in another cache file. SAVED
     * always fires any autoplay intent and broadcasts DOWNLOADED. For a pending key it also
     * empties the pending entry and lowers the counter. CANCELLED and ERROR only do that pending
     * bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.example.wardamusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String key = intent.getStringExtra("com.example.wardamusic.extra.KEY");

                if (key != null && key.length() > 0) {

                    final String path = intent.getStringExtra("com.example.wardamusic.extra.PATH");

                    if (intent.getBooleanExtra("com.example.wardamusic.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.example.wardamusic.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) { }
                        }
                    }

                    // Both branches broadcast DOWNLOADED. Only a pending key also gets the set
                    // cleanup and the counter decrement.
                    if (!isPendingUrl(key)) {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    } else {

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    }

                }

            } else if ("com.example.wardamusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                final String key = intent.getStringExtra("com.example.wardamusic.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPendingUrl(key)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    }
                }

            } else if ("com.example.wardamusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                final String key = intent.getStringExtra("com.example.wardamusic.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPendingUrl(key)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    }
                }

            }

        }
    }

    /**
     * Returns true when the URL is already pending (no second download and no count change), when
     * it is cached with its file on disk (ALREADY_IN_CACHE is broadcast), or when a download was
     * started. Returns false for no map, an empty URL or no connection. The counter is incremented
     * and the foreground entered only when a download is started.
     */
    @Override
    public final boolean downloadFile(final String url, final boolean overwriteIfExists,
                                      final boolean autoplay, final PendingIntent autoplayIntent) {

        // This check comes before any validation. A null URL is never pending, so it goes on to
        // the checks below and ends up returning false.
        if (isPendingUrl(url)) return true;

        // The text is cleared, so the notification handed to startForeground does not show a
        // previous download's file name.
        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if ((cacheMap != null) && (url != null) && (url.length() > 0)) {

            // If the item is cached but its file is missing from disk, it falls through and is
            // downloaded again.
            if (!overwriteIfExists && cacheMap.isCached(url)) {

                final String absolutePath = cacheMap.getFilePath(url);
                if (new File(absolutePath).exists()) {

                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.READY);

                    final Intent intent = new Intent();
                    intent.setAction("com.example.wardamusic.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.wardamusic.extra.FROM_URI", url);
                    intent.putExtra("com.example.wardamusic.extra.TO_PATH", absolutePath);
                    broadcastManager.sendBroadcast(intent);

                    return true;
                }

            }

            // Without a connection the method returns false and the map is left untouched.
            if (ConnectionChecker.isConnected()) {

                cacheMap.setStatus(url, CacheItem.CacheItemStatus.QUEUED);
                // The result of mkdirs is ignored, and the call does nothing if the directory
                // already exists.
                new File(cacheMap.getDirectory()).mkdirs();
                // The generated path is stored in the map first, so getFilePath(url) supplies it
                // as TO_PATH.
                final String filePath = cacheMap.generateFilename(url);
                cacheMap.setFilename(url, filePath);

                final Intent service = new Intent(this, FileDownloader.class);

                service.putExtra("com.example.wardamusic.extra.FROM_URI", url);
                service.putExtra("com.example.wardamusic.extra.TO_PATH", cacheMap.getFilePath(url));
                service.putExtra("com.example.wardamusic.extra.ACCEPT_HEADER", "audio/*");
                service.putExtra("com.example.wardamusic.extra.AUTOPLAY", autoplay);

                // This tags the download with the cache file that started it. The downloader
                // receiver compares the tag against currentFilename, or sends the download to the
                // updater for another file.
                service.putExtra("com.example.wardamusic.extra.AUDIO_CACHE_FILENAME", currentFilename);
                service.putExtra("com.example.wardamusic.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    service.putExtra("com.example.wardamusic.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                service.putExtra("com.example.wardamusic.extra.OVERWRITE", false);

                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // text/html is listed as an unacceptable MIME type for the downloader.
                unacceptableMimeTypes.add("text/html");

                service.putStringArrayListExtra(
                        "com.example.wardamusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The counter rises and the foreground starts before the downloader is started.
                // The URL is then marked as pending, so a repeat call returns early without
                // counting the download twice.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(service);
                addPendingUrl(url);
                return true;

            }

        }

        return false;
    }

    public final boolean download(final String url) {
        return downloadFile(url, false, false, null);
    }

    /**
     * Needs a map, a non-empty URL, a connection and a cached item, and otherwise returns false.
     * It returns true as soon as these hold, before the file is actually deleted. A file already
     * missing from disk just becomes uncached with status READY, and no broadcast is sent.
     */
    @Override
    public final boolean deleteItem(final String url) {

        boolean result = false;

        if ((cacheMap != null) && (url != null) && (url.length() > 0)
                && ConnectionChecker.isConnected()
                && cacheMap.isCached(url)) {

            final String path = cacheMap.getFilePath(url);
            if ((path != null) && (path.length() > 0)) {

                if ((new File(path)).exists()) {

                    (new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public final void onDeleteResult(final boolean result) {
                            if (result) {
                                // On success the item becomes uncached with status READY, ready to
                                // be downloaded again.
                                cacheMap.setCached(url, false);
                                cacheMap.setStatus(url, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    })).execute(path);

                } else {
                    cacheMap.setCached(url, false);
                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.READY);
                }

            }

            result = true;

        }

        return result;
    }

    /**
     * Returns "" once the map is null, for example after onDestroy.
     */
    @Override
    public final String getFilePath(final String url) {
        return (cacheMap != null) ?
                cacheMap.getFilePath(url) : "";
    }

    /**
     * Returns CacheItem.empty() once the map is null, so callers always get an item back.
     */
    public final CacheItem getItem(final String url) {
        return (cacheMap != null) ? cacheMap.getItem(url) : CacheItem.empty();
    }

    @Override
    public final void setItemStatus(final String url,
                                    final CacheItem.CacheItemStatus status) {
        // This setter and the ones below do nothing while the map is null.
        if (cacheMap != null) cacheMap.setStatus(url, status);
    }

    @Override
    public final void setProgress(final String url,
                              final int progress) {
        if (cacheMap != null) cacheMap.setProgress(url, progress);
    }

    public final void setPosition(final String url, final int position) {
        if (cacheMap != null) cacheMap.setPosition(url, position);
    }

    @Override
    public final boolean hasItem(final String url) {
        return (cacheMap != null) ?
                cacheMap.hasItem(url) : false;
    }

    @Override
    public final boolean isCached(final String url) {
        return (cacheMap != null) ?
                cacheMap.isCached(url) : false;
    }

    @Override
    public final void setCached(final String url,
                                final boolean cached) {
        if (cacheMap != null) cacheMap.setCached(url, cached);
    }

    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.wardamusic.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.wardamusic.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.wardamusic.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.wardamusic.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.wardamusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.wardamusic.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String uri, final String absolutePath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.wardamusic.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.wardamusic.extra.FROM_URI", uri);
        intent.putExtra("com.example.wardamusic.extra.TO_PATH", absolutePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String uri, final String absolutePath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.wardamusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.wardamusic.extra.FROM_URI", uri);
        intent.putExtra("com.example.wardamusic.extra.TO_PATH", absolutePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String uri, final String absolutePath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.wardamusic.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.wardamusic.extra.FROM_URI", uri);
        intent.putExtra("com.example.wardamusic.extra.TO_PATH", absolutePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE and no message, unlike broadcastErrorMessage, which names the URL and
     * gives a text.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.example.wardamusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.wardamusic.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String uri, final String error) {
        final Intent intent = new Intent();
        intent.setAction("com.example.wardamusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.wardamusic.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.wardamusic.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe on both sides: a null set means nothing is pending, and a null URL never is.
     */
    final boolean isPendingUrl(final String url) {
        return (pendingUrls != null) && (url != null) && pendingUrls.contains(url);
    }

    /**
     * ArraySet is a compact set for small sizes and is created lazily. Adding a URL that is
     * already present changes nothing.
     */
    private void addPendingUrl(final String url) {
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

}
