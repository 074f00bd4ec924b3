package com.mivorio.dev331365.app396518;

final class Podcast11616$16 implements MetadataListener {
	final Podcast11616 podcast;
	final AudioItem item;

	Podcast11616$16(Podcast11616 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata) {
		// Dismiss Progress dialog
		this.podcast.removeDialog(3);

		Podcast11616.access$4700(this.podcast);

		this.podcast.trackTitle = this.item.title;

		if (metadata != null) {
			this.podcast.trackArtist = metadata.artist;
			this.podcast.trackAlbum = metadata.album;
			this.podcast.trackGenre = metadata.genre;
		} else {
			this.podcast.trackArtist = "";
			this.podcast.trackAlbum = "";
			this.podcast.trackGenre = "";
		}

		this.podcast.trackComment = "";

		this.podcast.trackDescription = this.item.description;
		Podcast11616.access$4500(this.podcast);
		this.podcast.trackInfoReady = true;

		Podcast11616.access$4900(this.podcast);

		this.podcast.showDialog(2);

		AnalyticsManager.sendServiceEvent("Podcast", "Show Track Info",
				"MediaMetadata");
	}
}
