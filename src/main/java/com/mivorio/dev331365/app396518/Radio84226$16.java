package com.mivorio.dev331365.app396518;

final class Radio84226$16 implements MetadataListener
{
  final Radio84226 this$0;
  final AudioItem val$item;

  Radio84226$16(Radio84226 paramRadio84226, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio84226;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onMetadata(MediaMetadata paramTrackMetadata)
  {
    // Dialog 3 is removed before dialog 2 is shown with the track info.
    this.this$0.removeDialog(3);
    this.this$0.hideRefreshAction();
    this.this$0.trackInfoTitle = this.val$item.title;
    // Without metadata, artist, album and year are blanked, so values from an earlier item are not
    // shown.
    if (paramTrackMetadata != null)
    {
      this.this$0.trackInfoArtist = paramTrackMetadata.artist;
      this.this$0.trackInfoAlbum = paramTrackMetadata.album;
      this.this$0.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared on this path.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.saveListState();
    // The flag is set before showDialog(2) is called.
    this.this$0.showingTrackInfo = true;
    this.this$0.updatePlaybackUi();
    this.this$0.showDialog(2);
    AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
