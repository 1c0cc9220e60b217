package com.priritor.wardamusic;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast saying track info could not be fetched.
 */
final class Audio546367_TrackInfoFailure implements Runnable {
        final Audio546367 audio;

        Audio546367_TrackInfoFailure(final Audio546367 audio) {
                this.audio = audio;
        }

        @Override
        public final void run() {
                audio.removeDialog(Audio546367.DIALOG_GETTING_TRACK_INFO);
                Toast.makeText(audio, R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
        }
}
