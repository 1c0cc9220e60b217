package com.priritor.wardamusic;

/**
 * Fills the track info fields from a lookup result, then shows the track info dialog after the
 * progress dialog is removed.
 */
final class Audio546367_TrackInfoReceiver implements TrackInfoListener {
        final Audio546367 audio;
        final AudioItem item;

        Audio546367_TrackInfoReceiver(final Audio546367 audio, final AudioItem item) {
                this.audio = audio;
                this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfoResult trackInfoResult) {
                audio.removeDialog(Audio546367.DIALOG_GETTING_TRACK_INFO);
                audio.trackInfoTask = null;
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

                audio.trackInfoScrollY = 0;

                // showingTrackInfo is set before the dialog is shown.
                audio.showingTrackInfo = true;

                audio.gettingTrackInfo = null;

                audio.showDialog(Audio546367.DIALOG_TRACK_INFO);
        }

}
