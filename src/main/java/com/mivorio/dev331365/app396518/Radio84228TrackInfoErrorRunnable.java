/*
 * Runnable that fills the radio's track info from the audio item alone, with artist, album, year
 * and shoutcast fields blank, then shows dialog 2 and logs an error-labelled analytics event.
 */
package com.mivorio.dev331365.app396518;

final class Radio84228TrackInfoErrorRunnable implements Runnable
{
    final Radio84228 radio;
    final AudioItem audioItem;

    Radio84228TrackInfoErrorRunnable(Radio84228 _radio, AudioItem _audioItem)
    {
        super();
        radio = _radio;
        audioItem = _audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.saveListState();
        // Unlike the metadata path, player state is synced before the track-info fields change.
        radio.syncPlayerState();
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.hideRefreshItem();
        radio.showingTrackInfo = true;
        radio.showDialog(2);

        AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
