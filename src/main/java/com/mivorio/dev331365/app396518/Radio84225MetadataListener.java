/*
 * Finishes a track-info request on the Radio84225 screen once metadata for one item arrives. It
 * fills the trackInfo fields from the item and the metadata, saves list state and sets
 * showingTrackInfo. It then updates the playback UI and opens dialog 2, after closing dialog 3 and
 * hiding the refresh action. Null metadata leaves artist, album and year empty.
 */
package com.mivorio.dev331365.app396518;

final class Radio84225MetadataListener implements MetadataListener {
    final Radio84225 radio;
    final AudioItem item;

    Radio84225MetadataListener(Radio84225 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        this.radio.removeDialog(3);
        this.radio.hideRefreshAction();
        this.radio.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path, whether or not metadata arrived.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.saveListState();
        this.radio.showingTrackInfo = true;
        // Runs after showingTrackInfo is set, so the UI update already sees the flag as true.
        this.radio.syncPlaybackUi();
        this.radio.showDialog(2);
        AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
