package com.priritor.wardamusic;

/**
 * Shows the track info dialog with only the item's title and description; every other track info
 * field is cleared, and the progress dialog is removed first.
 */
final class Audio546367_PlainTrackInfo implements Runnable {
        final Audio546367 audio;
        final AudioItem item;

        Audio546367_PlainTrackInfo(final Audio546367 audio, final AudioItem item) {
                this.audio = audio;
                this.item = item;
        }

        @Override
        public final void run() {
                audio.removeDialog(Audio546367.DIALOG_GETTING_TRACK_INFO);
                audio.trackInfoTask = null;
                audio.gettingTrackInfo = null;
                audio.trackInfoTitle = item.title;

                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
                audio.trackInfoShoutcast = "";
                audio.trackInfoDescription = item.description;

                audio.trackInfoScrollY = 0;

                audio.showingTrackInfo = true;

                audio.showDialog(Audio546367.DIALOG_TRACK_INFO);
        }
}
