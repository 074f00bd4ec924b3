/*
 * Fills the podcast screen's track-info fields for one item when its metadata lookup returns, then
 * opens dialog 2 after closing dialog 3. Title and description always come from the item, while
 * artist, album and year come from the metadata.
 */
package com.mivorio.dev331365.app396518;

final class Podcast11616MetadataListener implements MetadataListener {
	final Podcast11616 podcast;
	final AudioItem item;

	Podcast11616MetadataListener(Podcast11616 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata) {
		// Dismiss Progress dialog
		this.podcast.removeDialog(3);

		this.podcast.stopRefreshAnimation();

		this.podcast.trackInfoTitle = this.item.title;

		if (metadata != null) {
			this.podcast.trackInfoArtist = metadata.artist;
			this.podcast.trackInfoAlbum = metadata.album;
			this.podcast.trackInfoYear = metadata.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}

		this.podcast.trackInfoShoutcast = "";

		this.podcast.trackInfoDescription = this.item.description;
		// List state is saved after all trackInfo fields are set and before the dialog opens.
		this.podcast.saveListState();
		this.podcast.showingTrackInfo = true;


		this.podcast.showDialog(2);

		// The last label separates this path from the error runnable's "Error
		// (AssetFileDescriptor)".
		AnalyticsManager.sendServiceEvent("Podcast", "Show Track Info",
				"MediaMetadata");
	}
}
