package com.mivorio.dev331365.app396518;

final class MetadataShowListener
        implements MetadataListener {
    final Radio84224 radio;
    final AudioItem item;

    MetadataShowListener(final Radio84224 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataReady(final MediaMetadata metadata) {
        // All track fields are set before updateTrackInfoDialog and showDialog, so the dialog
        // shows this item's values.
        radio.removeDialog(3);
        radio.cancelElapsedTimeUpdater();
        radio.trackTitle = item.title;
        if (metadata != null) {
            radio.trackArtist = metadata.artist;
            radio.trackAlbum = metadata.album;
            radio.trackYear = metadata.year;
        }
        else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.updateTrackNumShows();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoDialog();
        radio.showDialog(2);
        AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
