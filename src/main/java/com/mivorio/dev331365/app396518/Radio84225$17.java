package com.mivorio.dev331365.app396518;

final class Radio84225$17 implements Runnable {
    final Radio84225 this$0;
    final AudioItem val$item;

    Radio84225$17(Radio84225 radio84225, AudioItem audioItem) {
        this.this$0 = radio84225;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshAction();
        this.this$0.syncPlaybackUi();
        this.this$0.trackInfoTitle = this.val$item.title;
        // This path has no metadata, so artist, album, year and shoutcast are blanked, keeping
        // earlier values out of the dialog.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.saveListState();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
