/*
 * Runnable that shows track info for an item when no metadata was fetched. It closes dialog 3,
 * fills the radio's track info fields with the item's title and description and empty strings
 * elsewhere, then opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev331365.app396518;

final class TrackInfoFallbackTask implements Runnable {
    final AudioItem item;
    final Radio84223 radio;

    TrackInfoFallbackTask(Radio84223 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.hideRefreshAction();
        this.radio.updateNowPlayingUi();
        this.radio.trackInfoTitle = this.item.title;
        // Blank strings clear values left from an earlier track.
        this.radio.trackInfoYear = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.saveScrollPosition();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
