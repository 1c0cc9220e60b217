/*
 * Adapts radio-info fetcher callbacks to the Audio546367 activity: results show track info for the
 * stored item, and the HTML from errors with code -3 or -1 is kept in lastBadHtml.
 */
package com.priritor.wardamusic;

final class Audio546367_RadioInfoForwarder implements RadioInfoFetcher.Listener {
        final Audio546367 audio;
        final AudioItem item;

        Audio546367_RadioInfoForwarder(final Audio546367 audio, final AudioItem item) {
                this.audio = audio;
                this.item = item;
        }

        @Override
        public final void onRadioInfo(final RadioInfo radioInfo) {
                audio.showTrackInfo(item, radioInfo);
        }

        @Override
        public final void onError(final String html, final int code) {
                // Any other error code is ignored, and lastBadHtml keeps its previous value.
                switch (code) {
                case -3:
                case -1:
                        audio.lastBadHtml = html;
                        break;
                }
        }
}
