package com.priritor.wardamusic;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, keyed by track url. Setters create the record when it is
 * missing and stamp its time; getters never create one. Null urls are ignored.
 */
public class AudioCacheMap {

    /**
     * Told the outcome of a file delete.
     */
    public interface DeleteCallback {
        void onDeleted(String url, String absolutePath, boolean success);
    }

    /**
     * A shared map that holds nothing; no listener is ever attached to it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FORMAT_VERSION = 1;

    volatile DeleteCallback deleteCallback;
    /**
     * Told each time a record's status changes to another value.
     */
    volatile AudioCacheManager.StatusListener statusListener;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(final DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * The cache folder: the app's external Music folder, found through the application context
     * that AudioCacheService gives ConnectionChecker; the public Music folder before that.
     */
    final String getDirectory() {
        final Context context = ConnectionChecker.context;
        final File dir = (context != null)
                ? context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) : null;
        return ((dir != null) ? dir : Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC)).getAbsolutePath();
    }

    /**
     * The file of the url's record in the cache folder; a key with no record or no file name is
     * taken as the file name itself.
     */
    final String getFilePath(final String url) {
        final CacheItem item = (url != null) ? items.get(url) : null;
        final String name = (item != null && item.fileName != null && item.fileName.length() > 0)
                ? item.fileName : url;
        return new File(getDirectory(), (name != null) ? name : "").getAbsolutePath();
    }

    /**
     * A file name for the url in the cache folder, from the url's last path segment with its
     * extension kept; "-1", "-2" ... is added before the extension while the name belongs to
     * another record or to a file that is not this url's. Example: "http://a/b/song.mp3" gives
     * "song.mp3", or "song-1.mp3" when that is taken.
     */
    final String generateFilename(final String url) {
        String name = (url != null) ? Uri.parse(url).getLastPathSegment() : null;
        if (name == null || name.length() == 0) name = "audio";
        name = name.replaceAll("[^\\p{L}\\p{N}._-]", "_");

        final int dot = name.lastIndexOf('.');
        final String base = (dot > 0) ? name.substring(0, dot) : name;
        final String extension = (dot > 0) ? name.substring(dot) : "";

        String result = name;
        for (int i = 1; isTaken(result, url); i++) {
            result = base + "-" + i + extension;
        }
        return result;
    }

    private boolean isTaken(final String name, final String url) {
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(url) && name.equalsIgnoreCase(entry.getValue().fileName)) {
                return true;
            }
        }
        final CacheItem own = (url != null) ? items.get(url) : null;
        return new File(getDirectory(), name).exists()
                && (own == null || !name.equals(own.fileName));
    }

    /**
     * The url's record, or CacheItem.empty() when there is none.
     */
    final CacheItem getItem(final String url) {
        final CacheItem item = (url != null) ? items.get(url) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    final boolean hasItem(final String url) {
        return (url != null) && items.containsKey(url);
    }

    final boolean isCached(final String url) {
        return getItem(url).saved;
    }

    final CacheItem.CacheItemStatus getStatus(final String url) {
        return getItem(url).status;
    }

    final void setCached(final String url, final boolean cached) {
        if (url != null) record(url).saved = cached;
    }

    final void setStatus(final String url, final CacheItem.CacheItemStatus status) {
        if (url == null || status == null) return;
        final CacheItem item = record(url);
        if (item.status != status) {
            item.status = status;
            final AudioCacheManager.StatusListener listener = statusListener;
            if (listener != null) listener.onStatusChanged(url, status);
        }
    }

    final void setFilename(final String url, final String fileName) {
        if (url != null) record(url).fileName = (fileName != null) ? fileName : "";
    }

    final void setProgress(final String url, final int progress) {
        if (url != null) record(url).progress = progress;
    }

    final void setPosition(final String url, final int position) {
        if (url != null) record(url).position = position;
    }

    private CacheItem record(final String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            final CacheItem prior = items.putIfAbsent(url, item);
            if (prior != null) item = prior;
        }
        item.timestamp = System.currentTimeMillis();
        return item;
    }

    /**
     * Takes the other map's records that this map lacks or holds older.
     */
    final void merge(final AudioCacheMap other) {
        if (other == null || other == this) return;
        for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final CacheItem mine = items.get(entry.getKey());
            if (mine == null || entry.getValue().timestamp > mine.timestamp) {
                items.put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    /**
     * Reads a map from a file in the app's files folder, as save wrote it; a missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap load(final Context context, final String filename) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        final DataInputStream in = new DataInputStream(
                new BufferedInputStream(context.openFileInput(filename)));
        try {
            map.read(in);
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Writes the records to a file in the app's files folder.
     */
    final void save(final Context context, final String filename) throws IOException {
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            write(out);
        } finally {
            out.close();
        }
    }

    /**
     * Writes the records: format version, count, then per record key, file name, status name,
     * saved flag, progress, position and time stamp.
     */
    private void write(final DataOutputStream out) throws IOException {
        final List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        out.writeInt(FORMAT_VERSION);
        out.writeInt(entries.size());
        for (final Map.Entry<String, CacheItem> entry : entries) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeUTF(item.status.name());
            out.writeBoolean(item.saved);
            out.writeInt(item.progress);
            out.writeInt(item.position);
            out.writeLong(item.timestamp);
        }
        out.flush();
    }

    /**
     * Adds the records written by write. A download that was running when they were written did
     * not survive, so it reads back as QUEUED.
     */
    private void read(final DataInputStream in) throws IOException {
        if (in.readInt() != FORMAT_VERSION) throw new IOException("Unknown cache file format");
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            final String key = in.readUTF();
            final CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
            if (item.status == CacheItem.CacheItemStatus.DOWNLOADING) {
                item.status = CacheItem.CacheItemStatus.QUEUED;
            }
            item.saved = in.readBoolean();
            item.progress = in.readInt();
            item.position = in.readInt();
            item.timestamp = in.readLong();
            items.put(key, item);
        }
    }
}
