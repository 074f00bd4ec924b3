/*
 * Passes stream stats for one item to radio.showTrackInfo; on error, it keeps the HTML in
 * lastBadHtml only for codes -3 and -1 and ignores all other codes.
 */
package com.mivorio.dev331365.app396518;

final class Radio84227TrackInfoListener
  implements OnlineInfoTask.PlaybackErrorListener
{
  final Radio84227 radio;
  final AudioItem item;

  Radio84227TrackInfoListener(Radio84227 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onStreamStats(StreamStats stats)
  {
    radio.showTrackInfo(item, stats);
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1)) {
      radio.lastBadHtml = html;
    }
  }
}
