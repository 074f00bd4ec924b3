/*
 * Metadata callback that copies the item's title and description plus any fetched artist, album
 * and year into the radio's track fields, then saves list state, shows dialog 2 and logs an
 * analytics event.
 */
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
    public final void onMetadata(final MediaMetadata metadata) {
        // All track fields are set before refreshPlayerUi and showDialog, so the dialog
        // shows this item's values.
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.trackTitle = item.title;
        // Null metadata blanks artist, album and year instead of leaving the previous track's
        // values in place.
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
        radio.saveListState();
        radio.showingTrackInfo = true;
        radio.refreshPlayerUi();
        radio.showDialog(2);
        AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
