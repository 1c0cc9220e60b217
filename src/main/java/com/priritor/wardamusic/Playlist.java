package com.priritor.wardamusic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a cursor, its repeat and shuffle modes, and the key that tells which
 * source it was built from.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { AUTOMATIC }

    /**
     * MANUAL is a user's previous/next; AUTOMATIC is the move after a track ends, which repeats
     * one track or stops at the end as the repeat mode says.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String key;
    public String name;
    public String title;
    public String description;
    public String category;
    public String folder;
    public String ownerClassName;
    public String sourceType;
    public Builder.Source source;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Item indices in play order while shuffling; null until the first shuffle.
     */
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public UpdateMode updateMode;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Builds the list that a serializer has read.
     */
    Playlist(final Serializer loaded, final Context context) {
        final Playlist source = loaded.playlist;
        id = source.id;
        key = source.key;
        name = source.name;
        title = source.title;
        description = source.description;
        category = source.category;
        folder = source.folder;
        ownerClassName = source.ownerClassName;
        sourceType = source.sourceType;
        this.source = source.source;
        items = source.items;
        shuffleOrder = source.shuffleOrder;
        repeatMode = source.repeatMode;
        shuffleMode = source.shuffleMode;
        updateMode = source.updateMode;
        currentIndex = source.currentIndex;
    }

    /**
     * A list can be refreshed from the resource arrays when the app ships tracks in them.
     */
    static boolean isExpandable(final Context context) {
        return context.getResources().getStringArray(R.array.Audio546367_track_files).length > 0;
    }

    /**
     * Lists are merged in memory on the main thread; there is nothing to set up first.
     */
    static void prepareMerge() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(final int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSameAs(final Playlist other) {
        return other != null && ObjectUtils.equal(key, other.key);
    }

    /**
     * A new random play order of all items.
     */
    public void shuffle() {
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves the cursor to the next track in play order and returns it. After the last track a
     * manual move and ALL_TRACKS wrap to the first; an automatic move with OFF returns -1 and
     * leaves the cursor. An automatic move with ONE_TRACK stays on the current track.
     */
    public int next(final AdvanceMode mode) {
        if (items.isEmpty()) {
            return -1;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        final List<Integer> order = playOrder();
        final int position = order.indexOf(currentIndex) + 1;
        if (position < order.size()) {
            currentIndex = order.get(position);
        } else if (mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
        } else {
            return -1;
        }
        return currentIndex;
    }

    /**
     * Moves the cursor to the previous track in play order, wrapping to the last.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        final List<Integer> order = playOrder();
        final int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position >= 0 ? position : order.size() - 1);
        return currentIndex;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Builds a list from the four resource arrays of a screen.
     */
    public static class Builder {

        public enum Source { RESOURCES }

        public String key;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public Source source;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(final Context context) {
        }

        /**
         * The arrays are parallel, one entry per track; missing titles, descriptions or types
         * are left empty.
         */
        public void setTracks(final String[] files, final String[] titles,
                              final String[] descriptions, final String[] types) {
            items.clear();
            for (int i = 0; i < files.length; i++) {
                addTrack(files, titles, descriptions, types, i);
            }
        }

        private void addTrack(final String[] files, final String[] titles,
                              final String[] descriptions, final String[] types, final int i) {
            items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                    AudioItem.Type.parse(entry(types, i))));
        }

        /**
         * The list's id is its key, so a list expanded or loaded from the same source keeps it.
         */
        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.key = key;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.sourceType = source != null ? source.name() : null;
            playlist.items = new ArrayList<>(items);
            return playlist;
        }

        private static String entry(final String[] array, final int index) {
            return array != null && index < array.length ? array[index] : "";
        }
    }

    /**
     * Reads and writes a list as a JSON file stamped with the time it was saved.
     */
    public static class Serializer {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /**
         * When the file was written, in wall-clock milliseconds.
         */
        public long timestamp;
        private Playlist playlist;

        public Serializer() {
        }

        public Serializer(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a list leaves the state
         * FAILED.
         */
        public void read(final Context context, final String filename) throws IOException {
            state = State.RUNNING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final Playlist result = new Playlist();
                timestamp = json.getLong("timestamp");
                result.id = json.optString("id", null);
                result.key = json.optString("key", null);
                result.name = json.optString("name", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.category = json.optString("category", null);
                result.folder = json.optString("folder", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                result.sourceType = json.optString("sourceType", null);
                if (result.sourceType != null) {
                    result.source = Builder.Source.valueOf(result.sourceType);
                }
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                if (json.has("updateMode")) {
                    result.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                }
                final JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject item = items.getJSONObject(i);
                    final AudioItem audioItem = new AudioItem(item.getString("uri"),
                            item.optString("title", ""), item.optString("description", ""),
                            AudioItem.Type.parse(item.optString("type")));
                    audioItem.artist = item.optString("artist", null);
                    audioItem.album = item.optString("album", null);
                    audioItem.year = item.optString("year", null);
                    result.items.add(audioItem);
                }
                final JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    result.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        result.shuffleOrder.add(order.getInt(i));
                    }
                }
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                playlist = result;
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
            }
        }

        public void write(final DataOutputStream out) throws IOException {
            try {
                final JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("key", playlist.key);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("sourceType", playlist.sourceType);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                if (playlist.updateMode != null) {
                    json.put("updateMode", playlist.updateMode.name());
                }
                json.put("currentIndex", playlist.currentIndex);
                final JSONArray items = new JSONArray();
                for (final AudioItem audioItem : playlist.items) {
                    final JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("artist", audioItem.artist);
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    item.put("type", audioItem.type.name());
                    items.put(item);
                }
                json.put("items", items);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a list from the resource arrays on the playlist manager's worker thread; cancel()
     * stops it between tracks.
     */
    public static class Expander {

        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public volatile State state = State.PENDING;
        public Builder.Source source;
        public String description;
        public String title;
        public String category;
        private final String id;
        private final String name;
        private final Builder builder = new Builder(null);

        /**
         * The id is the list's key, so the expanded list isSameAs the one it replaces.
         */
        public Expander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Expander addTracks(final String[] files, final String[] titles,
                                  final String[] descriptions, final String[] types) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                builder.addTrack(files, titles, descriptions, types, i);
            }
            return this;
        }

        /**
         * Null when cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            builder.key = id;
            builder.source = source;
            final Playlist playlist = builder.build();
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            state = State.DONE;
            return playlist;
        }
    }
}
