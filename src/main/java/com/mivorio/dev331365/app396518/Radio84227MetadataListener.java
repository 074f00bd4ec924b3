/*
 * Fills the Radio84227 track-info fields for one audio item from received media metadata, then
 * shows the track-info dialog and logs an analytics event.
 */
package com.mivorio.dev331365.app396518;

final class Radio84227MetadataListener
  implements MetadataListener
{
  final Radio84227 radio;
  final AudioItem item;

  Radio84227MetadataListener(Radio84227 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(MediaMetadata metadata)
  {
    radio.removeDialog(3);
    radio.hideRefreshAction();
    radio.trackInfoTitle = item.title;
    // With null metadata, artist, album and year become empty, while the title and description
    // always come from the item.
    if (metadata != null)
    {
      radio.trackInfoArtist = metadata.artist;
      radio.trackInfoAlbum = metadata.album;
      radio.trackInfoYear = metadata.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // The fields are assigned before updatePlayerUi and showDialog so both read the new values.
    radio.saveListPosition();
    radio.showingTrackInfo = true;
    radio.updatePlayerUi();
    radio.showDialog(2);
    AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
