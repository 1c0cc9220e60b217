package com.priritor.wardamusic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset of the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, as named in the track types array ("file" or "live_stream").
     */
    public enum Type {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Unknown or empty names give FILE.
         */
        public static Type parse(final String name) {
            if (name != null && name.trim().equalsIgnoreCase(LIVE_STREAM.name())) {
                return LIVE_STREAM;
            }
            return FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type = Type.FILE;

    public AudioItem(final String uri, final String title, final String description,
                     final Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : Type.FILE;
    }

    /**
     * An item that matches no track, for comparisons.
     */
    public static AudioItem none() {
        return new AudioItem(null, null, null, Type.FILE);
    }

    /**
     * Trims the uri and drops a trailing slash, so "http://a/b/" and " http://a/b" compare equal.
     */
    public static String normalizeUri(final String uri) {
        String result = uri == null ? "" : uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Both items exist and name the same track: equal, or the same normalized uri ignoring case.
     */
    public static boolean isSameTrack(final AudioItem a, final AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b) || (a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    /**
     * A uri without a scheme names a file in the app's assets.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    public boolean isWebLink() {
        final String lower = uri == null ? "" : uri.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isDownloadable() {
        return isWebLink();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        final AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
                && type == item.type;
    }

    @Override
    public int hashCode() {
        return (uri == null ? 0 : uri.hashCode()) * 31 + (title == null ? 0 : title.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(),
                    in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
