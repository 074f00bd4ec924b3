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
    Radio84226.access$5200(this.this$0);
    Radio84226.access$5400(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio84226.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
