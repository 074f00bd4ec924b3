/*
 * Passes online info callbacks for one track to Podcast11616: stream stats are shown for the
 * stored item, and some error types record the failing URI.
 */
package com.mivorio.dev331365.app396518;

final class Podcast11616TrackInfoListener implements OnlineInfoTask.PlaybackErrorListener {
	final Podcast11616 podcast;
	final AudioItem item;

	Podcast11616TrackInfoListener(Podcast11616 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onError(String audioUri, int errorType) {
		// Only error types -3 and -1 record the URI; any other type is ignored.
		if ( errorType == -3 || errorType == -1 ) {
			podcast.lastBadHtml = audioUri;
		}
	}

	@Override
	public final void onStreamStats(StreamStats streamStats) {
		this.podcast.showTrackInfo(item, streamStats);
	}
}
