/*
 * Metadata callback for one audio item. It closes dialog 3, saves list state and fills the radio's
 * track-info fields from the item and the metadata, then marks track info as showing, syncs player
 * state, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev331365.app396518;

final class Radio84228MetadataListener implements MetadataListener
{
    final Radio84228 radio;
    final AudioItem audioItem;

    Radio84228MetadataListener(Radio84228 _radio, AudioItem _audioItem)
    {
        super();
        radio = _radio;
        audioItem = _audioItem;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata)
    {
        radio.removeDialog(3);
        radio.saveListState();
        radio.trackInfoTitle = audioItem.title;

        if(metadata != null)
        {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        else
        {
            // Without metadata, artist, album and year are blanked so values from a previous track
            // don't show.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.hideRefreshItem();
        radio.showingTrackInfo = true;
        radio.syncPlayerState();
        radio.showDialog(2);

        AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
