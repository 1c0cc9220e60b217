package com.priritor.wardamusic;

/**
 * Shows dialog 2 with only the item's title and description; every other track info field is
 * cleared, and dialog 3 is removed first.
 */
final class Audio546367$18 implements Runnable {
        final Audio546367 audio;
        final AudioItem item;

        Audio546367$18(final Audio546367 audio, final AudioItem item) {
                this.audio = audio;
                this.item = item;
        }

        @Override
        public final void run() {
                audio.removeDialog(3);
                Audio546367.access$5300(audio);
                Audio546367.access$5500(audio);
                audio.trackInfoTitle = item.title;

                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
                audio.trackInfoShoutcast = "";
                audio.trackInfoDescription = item.description;

                Audio546367.access$5100(audio);

                audio.showingTrackInfo = true;

                audio.showDialog(2);
        }
}
