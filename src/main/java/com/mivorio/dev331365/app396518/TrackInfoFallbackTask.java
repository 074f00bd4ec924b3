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
        Radio84223.hideRefreshAction(this.radio);
        Radio84223.updateNowPlayingUi(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoYear = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio84223.saveScrollPosition(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.sendServiceEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
