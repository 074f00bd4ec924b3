/*
 * Listener that passes stream stats and the audio item on to radio.showTrackInfo and handles only
 * certain errors.
 */
package com.mivorio.dev331365.app396518;

final class Radio84228TrackInfoListener implements OnlineInfoTask.PlaybackErrorListener
{
    final Radio84228 radio;
    final AudioItem audioItem;

    Radio84228TrackInfoListener(Radio84228 _radio, AudioItem _audioItem)
    {
        super();
        radio = _radio;
        audioItem = _audioItem;
    }

    @Override
    public final void onStreamStats(StreamStats stats)
    {
        radio.showTrackInfo(audioItem, stats);
    }

    @Override
    public final void onError(String html, int responseCode)
    {
        // Only response codes -3 and -1 store the HTML in lastBadHtml; other codes are ignored.
        if(responseCode == -3 || responseCode == -1)
        {
            radio.lastBadHtml = html;
        }
    }
}
