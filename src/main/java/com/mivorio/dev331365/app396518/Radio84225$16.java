package com.mivorio.dev331365.app396518;

final class Radio84225$16 implements MetadataListener {
    final Radio84225 this$0;
    final AudioItem val$item;

    Radio84225$16(Radio84225 radio84225, AudioItem audioItem) {
        this.this$0 = radio84225;
        this.val$item = audioItem;
    }

    @Override // com.mivorio.dev331365.app396518.MetadataListener
    public final void onMetadata(MediaMetadata metadata) {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshAction();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path, whether or not metadata arrived.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.saveListState();
        this.this$0.showingTrackInfo = true;
        this.this$0.syncPlaybackUi();
        this.this$0.showDialog(2);
        AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
