package com.mivorio.dev331365.app396518;

final class Radio84226$17 implements Runnable
{
  final Radio84226 this$0;
  final AudioItem val$item;

  Radio84226$17(Radio84226 paramRadio84226, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio84226;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.hideRefreshAction();
    this.this$0.updatePlaybackUi();
    this.this$0.trackInfoTitle = this.val$item.title;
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
