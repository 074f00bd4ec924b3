/*
 * Fills the radio's track-info fields from the item alone on the error path and shows dialog 2
 * with them, after closing dialog 3, hiding the refresh action and syncing the playback UI.
 */
package com.mivorio.dev331365.app396518;

final class Radio84225TrackInfoErrorRunnable implements Runnable {
    final Radio84225 radio;
    final AudioItem item;

    Radio84225TrackInfoErrorRunnable(Radio84225 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.hideRefreshAction();
        this.radio.syncPlaybackUi();
        this.radio.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast lines are blanked, so no values left from an earlier
        // track stay in these shared fields.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.saveListState();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
