/*
 * Callback for an OnlineInfoTask: stream stats go straight to radio.showTrackInfo for the item,
 * and an error with issue code -1 or -3 stores its content type in radio.lastBadHtml, while other
 * codes are ignored.
 */
package com.mivorio.dev331365.app396518;

final class TrackPlaybackErrorListener
        implements OnlineInfoTask.PlaybackErrorListener {
    final Radio84224 radio;
    final AudioItem item;

    TrackPlaybackErrorListener(final Radio84224 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamStats(StreamStats streamStats) {
        radio.showTrackInfo(item, streamStats);
    }

    @Override
    public final void onError(String contentType, int issue) {
        if (issue == -3 || issue == -1)
            this.radio.lastBadHtml = contentType;
    }
}
