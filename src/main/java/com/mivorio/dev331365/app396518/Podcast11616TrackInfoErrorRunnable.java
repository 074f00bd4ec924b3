/*
 * Shows the podcast screen's track info for one item when no metadata is available: it closes
 * dialog 3, stops the refresh animation and opens dialog 2 with only the item's title and
 * description.
 */
package com.mivorio.dev331365.app396518;

final class Podcast11616TrackInfoErrorRunnable implements Runnable {
	final Podcast11616 podcast;
	final AudioItem item;

	Podcast11616TrackInfoErrorRunnable(Podcast11616 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dismiss Progress dialog
		this.podcast.removeDialog(3);

		this.podcast.stopRefreshAnimation();


		this.podcast.trackInfoTitle = this.item.title;

		// Blanking these keeps values from an earlier item out of the dialog.
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";

		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.saveListState();
		this.podcast.showingTrackInfo = true;

		this.podcast.showDialog(2);

		AnalyticsManager.sendServiceEvent("Podcast", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
