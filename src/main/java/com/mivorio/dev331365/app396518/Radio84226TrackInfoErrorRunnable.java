/*
 * Shows track info on the Radio84226 screen without metadata: dialog 3 closes, the refresh action
 * hides, and dialog 2 opens with the item's title and description only.
 */
package com.mivorio.dev331365.app396518;

final class Radio84226TrackInfoErrorRunnable implements Runnable
{
  final Radio84226 radio;
  final AudioItem item;

  Radio84226TrackInfoErrorRunnable(Radio84226 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    this.radio.hideRefreshAction();
    // Here the playback UI is updated before showingTrackInfo is set, while the metadata listener
    // sets the flag first.
    this.radio.updatePlaybackUi();
    this.radio.trackInfoTitle = this.item.title;
    // Artist, album, year and shoutcast are blanked so values from an earlier item don't reach the
    // dialog.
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
