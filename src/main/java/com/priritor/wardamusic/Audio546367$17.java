package com.priritor.wardamusic;

/**
 * Fills the track info fields from a lookup result, then shows dialog 2 after dialog 3 is removed.
 */
final class Audio546367$17 implements TrackInfoListener {
        final Audio546367 audio;
        final AudioItem item;

        Audio546367$17(final Audio546367 audio, final AudioItem item) {
                this.audio = audio;
                this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfoResult trackInfoResult) {
                audio.removeDialog(3);
                Audio546367.access$5300(audio);
                audio.trackInfoTitle = item.title;
                // A null result leaves artist, album and year empty rather than null. The
                // shoutcast field is always cleared.
                if (trackInfoResult != null) {
                        audio.trackInfoArtist = trackInfoResult.artist;
                        audio.trackInfoAlbum = trackInfoResult.album;
                        audio.trackInfoYear = trackInfoResult.year;
                } else {
                        audio.trackInfoArtist = "";
                        audio.trackInfoAlbum = "";
                        audio.trackInfoYear = "";
                }
                audio.trackInfoShoutcast = "";
                audio.trackInfoDescription = item.description;

                Audio546367.access$5100(audio);

                // showingTrackInfo is set before showDialog(2) is called.
                audio.showingTrackInfo = true;

                Audio546367.access$5500(audio);

                audio.showDialog(2);
        }

}
