package com.priritor.wardamusic;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Cancellable background fetch of track info for one source. fetch runs on the worker thread; its
 * result goes to the callback's onResult, an exception to onError. A cancelled task reports
 * nothing.
 */
abstract class TrackInfoTask<Source> extends AsyncTask<Source, Void, ShoutcastInfo> {

    private final TrackInfoCallback callback;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    abstract ShoutcastInfo fetch(Source source) throws Exception;

    @Override
    protected ShoutcastInfo doInBackground(Source... sources) {
        try {
            return fetch(sources[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Not called once the task is cancelled.
     */
    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            callback.onResult(info);
        } else {
            callback.onError();
        }
    }

    /**
     * The embedded title and bitrate (bps in the file, kbps here) of the retriever's data source.
     */
    static ShoutcastInfo readMetadata(MediaMetadataRetriever retriever) {
        final ShoutcastInfo info = new ShoutcastInfo();
        info.songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        final String bitrate =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        }
        return info;
    }
}
