/*
 * Receives media metadata for one item and shows it as track info on the radio screen. Dialog 3 is
 * closed, title and description come from the item, artist, album and year come from the metadata,
 * and dialog 2 opens once every field is set.
 */
package com.mivorio.dev331365.app396518;

final class TrackInfoMetadataCallback implements MetadataListener {
    final AudioItem item;
    final Radio84223 radio;

    TrackInfoMetadataCallback(Radio84223 radio, AudioItem item) {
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
            this.radio.trackInfoYear = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoArtist = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.saveScrollPosition();
        this.radio.showingTrackInfo = true;
        this.radio.updateNowPlayingUi();
        this.radio.showDialog(2);
        AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
