/*
 * Routes an online info lookup's result for one item: stats go to showTrackInfo, and error code -3
 * or -1 keeps the given html in lastBadHtml.
 */
package com.mivorio.dev331365.app396518;

final class Radio84226TrackInfoListener implements OnlineInfoTask.PlaybackErrorListener
{
  final Radio84226 radio;
  final AudioItem item;

  Radio84226TrackInfoListener(Radio84226 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamStats(StreamStats stats) {
    this.radio.showTrackInfo(this.item, stats);
  }

  @Override
  public final void onError(String html, int errorCode) {
    // Any other code leaves lastBadHtml unchanged.
    if ((errorCode == -3) || (errorCode == -1))
      this.radio.lastBadHtml = html;
  }
}
