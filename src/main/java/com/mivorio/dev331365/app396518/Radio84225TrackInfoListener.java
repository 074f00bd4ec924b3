/*
 * Takes the result of an online info lookup for one item: stats go to the radio's showTrackInfo,
 * and an error with code -3 or -1 records its url as lastBadInfoUrl.
 */
package com.mivorio.dev331365.app396518;

final class Radio84225TrackInfoListener implements OnlineInfoTask.PlaybackErrorListener {
    final Radio84225 radio;
    final AudioItem item;

    Radio84225TrackInfoListener(Radio84225 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamStats(StreamStats stats) {
        this.radio.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(String url, int error) {
        // Any other error code is ignored and leaves lastBadInfoUrl as it was.
        if (error != -3 && error != -1) {
            return;
        }
        this.radio.lastBadInfoUrl = url;
    }
}
