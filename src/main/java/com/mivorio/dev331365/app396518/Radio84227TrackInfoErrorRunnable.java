/*
 * Used when track info fails: it sets the same fields as the metadata listener, but leaves artist,
 * album, year and shoutcast empty and takes only the title and description from the item.
 */
package com.mivorio.dev331365.app396518;

final class Radio84227TrackInfoErrorRunnable
  implements Runnable
{
  final Radio84227 radio;
  final AudioItem item;

  Radio84227TrackInfoErrorRunnable(Radio84227 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.hideRefreshAction();
    // Here the UI is refreshed before the fields change; only the dialog, shown afterwards, reads
    // the new values.
    radio.updatePlayerUi();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.saveListPosition();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
