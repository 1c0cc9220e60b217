package com.priritor.wardamusic;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio546367$19 implements Runnable {
        final Audio546367 audio;

        Audio546367$19(final Audio546367 audio) {
                this.audio = audio;
        }

        @Override
        public final void run() {
                audio.removeDialog(3);
                Toast.makeText(audio, R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
        }
}
