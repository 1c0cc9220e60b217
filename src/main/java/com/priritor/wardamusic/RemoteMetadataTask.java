package com.priritor.wardamusic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded title and bitrate of a track given by its uri.
 */
class RemoteMetadataTask extends TrackInfoTask<String> {

    RemoteMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    ShoutcastInfo fetch(String uri) throws Exception {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri, new HashMap<String, String>());
            return readMetadata(retriever);
        } finally {
            retriever.release();
        }
    }
}
