/*
 * Opens an asset track's descriptor in a MediaMetadataRetriever, hands it to the inherited
 * readMetadata for the result, then releases the retriever and closes the descriptor, even when
 * reading throws.
 */
package com.priritor.wardamusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset track's embedded title and bitrate; closes the descriptor when done.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    ShoutcastInfo fetch(AssetFileDescriptor fd) throws Exception {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor may point inside a larger file, so the start offset and length
            // bound the track.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readMetadata(retriever);
        } finally {
            // Running in finally means fetch owns the descriptor: callers must not reuse it after
            // this call.
            retriever.release();
            fd.close();
        }
    }
}
