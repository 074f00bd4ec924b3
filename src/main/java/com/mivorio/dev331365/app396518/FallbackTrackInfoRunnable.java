/*
 * Runnable that fills the radio's track fields from the item alone, blanking artist, album, year
 * and shoutcast, then saves list state, shows dialog 2 and logs an analytics event for the error
 * path.
 */
package com.mivorio.dev331365.app396518;

final class FallbackTrackInfoRunnable
        implements Runnable {
    final Radio84224 radio;
    final AudioItem item;

    FallbackTrackInfoRunnable(final Radio84224 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        // The UI refresh runs before the track fields change here, so it does not see this item's
        // values.
        this.radio.refreshPlayerUi();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.saveListState();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
