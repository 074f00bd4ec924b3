package com.mivorio.dev331365.app396518;

final class Podcast11616$17 implements Runnable {
	final Podcast11616 podcast;
	final AudioItem item;

	Podcast11616$17(Podcast11616 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dismiss Progress dialog
		this.podcast.removeDialog(3);

		Podcast11616.access$4700(this.podcast);

		Podcast11616.access$4900(this.podcast);

		this.podcast.trackTitle = this.item.title;

		this.podcast.trackArtist = "";
		this.podcast.trackAlbum = "";
		this.podcast.trackGenre = "";
		this.podcast.trackComment = "";

		this.podcast.trackDescription = this.item.description;
		Podcast11616.access$4500(this.podcast);
		this.podcast.trackInfoReady = true;

		this.podcast.showDialog(2);

		AnalyticsManager.sendServiceEvent("Podcast", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
