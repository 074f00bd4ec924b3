/*
 * Relays an info lookup's results to the radio screen for one item: stats are shown as that item's
 * track info, and for error types -3 and -1 the failing URL is stored on the radio.
 */
package com.mivorio.dev331365.app396518;

final class TrackInfoErrorListener implements OnlineInfoTask.PlaybackErrorListener {
    final AudioItem item;
    final Radio84223 radio;

    TrackInfoErrorListener(Radio84223 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamStats(StreamStats stats) {
        this.radio.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(String url, int errorType) {
        if (errorType == -3 || errorType == -1) {
            this.radio.lastBadHtmlUrl = url;
        }
    }
}
