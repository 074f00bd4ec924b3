/*
 * Turns media metadata for one item into the radio's track-info fields, saves the list state,
 * updates the playback UI and shows dialog 2, after closing dialog 3 and hiding the refresh
 * action.
 */
package com.mivorio.dev331365.app396518;

final class Radio84226MetadataListener implements MetadataListener
{
  final Radio84226 radio;
  final AudioItem item;

  Radio84226MetadataListener(Radio84226 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(MediaMetadata metadata)
  {
    this.radio.removeDialog(3);
    this.radio.hideRefreshAction();
    this.radio.trackInfoTitle = this.item.title;
    // A null metadata result still opens the dialog, with artist, album and year blank, so only
    // the item's own title and description show.
    if (metadata != null)
    {
      this.radio.trackInfoArtist = metadata.artist;
      this.radio.trackInfoAlbum = metadata.album;
      this.radio.trackInfoYear = metadata.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.saveListState();
    this.radio.showingTrackInfo = true;
    this.radio.updatePlaybackUi();
    this.radio.showDialog(2);
    AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
