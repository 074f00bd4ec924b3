/*
 * Robolectric tests for the Radio84227 screen, whose rows are, in order, LIVE, a bundled jingle
 * asset and the address expanded from an M3U link. openScreen serves the link, marks LIVE and
 * EXTRA playable and runs the service, so LIVE is playing. The bundled row needs extra Robolectric
 * setup in the tests that touch it. A media info provider lets the player prepare it, and a file
 * descriptor transform gives its metadata a key. Other tests cover controls, stats lookups,
 * sharing, refresh and the up button.
 */
package com.mivorio.dev331365.app396518;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Radio84227Test {
    static final String LIVE = "http://talk.example.com:8000/live";
    static final String LINK = "http://talk.example.com:8000/more.m3u";
    static final String EXTRA = "http://extra.example.com:8000/talk";
    static final String STATS = "http://talk.example.com:8000/7.html";

    private AudioHost host;
    private Radio84227 radio;

    @Before
    public void openScreen() throws Exception {
        host = new AudioHost();
        // The one address in this M3U body becomes row 2, after the bundled row 1.
        host.serve(LINK, "#EXTM3U\n" + EXTRA + "\n");
        AudioHost.playable(LIVE);
        AudioHost.playable(EXTRA);
        radio = (Radio84227) StartApp.open(StartApp.launch(), "Radio 84227");
        host.runServices();
    }

    @After
    public void closeHost() {
        host.close();
    }

    @Test
    public void opensWithItsExpandedStationsAndPlaysTheFirst() {
        assertEquals(3, AudioHost.rows(radio));
        // Row 1 is the jingle, so the expanded entry sits at playlist index 2.
        assertEquals("Station Jingle", ((TextView) AudioHost.row(radio, 1).findViewById(android.R.id.text1)).getText());
        assertEquals(EXTRA, AudioHost.audioService().getPlaylist().getUri(2));
        assertTrue(AudioHost.audioService().isPlaying());
        assertEquals("Example Talk Live", AudioHost.text(radio, R.id.track_title));
    }

    @Test
    public void tappingAStationPlaysIt() throws Exception {
        AudioHost.row(radio, 2).performClick();
        host.runServices();
        assertEquals(EXTRA, AudioHost.audioService().getCurrentItem().uri);
        assertEquals("Example Talk Extra", AudioHost.text(radio, R.id.track_title));
    }

    @Test
    public void tappingTheBundledAssetPlaysIt() throws Exception {
        // The jingle is never marked playable. Instead, every data source gets a media info of
        // 3,600,000 ms duration with no preparation delay, so the player can start it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        AudioHost.row(radio, 1).performClick();
        host.runServices();
        assertTrue(AudioHost.audioService().isPlaying());
        // The asset is kept by its bare file name, with no scheme.
        assertEquals("station-jingle.wav", AudioHost.audioService().getCurrentItem().uri);
    }

    @Test
    public void controlBarPausesSkipsAndStops() throws Exception {
        radio.findViewById(R.id.pause).performClick();
        host.runServices();
        assertTrue(AudioHost.audioService().isPaused());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        // Prev from row 0 wraps to the last row, EXTRA at index 2. Next from there wraps back to
        // row 0, LIVE.
        radio.findViewById(R.id.prev).performClick();
        host.runServices();
        assertEquals(EXTRA, AudioHost.audioService().getCurrentItem().uri);
        radio.findViewById(R.id.next).performClick();
        host.runServices();
        assertEquals("Example Talk Live", AudioHost.text(radio, R.id.track_title));
        radio.findViewById(R.id.stop).performClick();
        host.runServices();
        assertTrue(AudioHost.audioService().isStopped());
        // After stop the pause button is gone, not merely hidden.
        assertEquals(View.GONE, radio.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStats() throws Exception {
        // A second field of 0 makes the stats text start with the metadata_status_offline string,
        // and the empty song field leaves the title alone.
        host.serve(STATS, "<html><body>3,0,9,50,2,64,</body></html>");
        AudioHost.chooseFromRowMenu(radio, 0, R.string.audio_context_menu_track_info);
        assertEquals("Example Talk Live", host.shownInfo(R.id.title_text));
        assertTrue(host.shownInfo(R.id.shoutcast_text).startsWith(radio.getString(R.string.metadata_status_offline)));
    }

    @Test
    public void anEmptyStatsPageIsNotFetchedAgain() throws Exception {
        // An empty body gives an empty stats text and is remembered. The second lookup still shows
        // the row's description but must not fetch STATS, so the count stays at 1.
        host.serve(STATS, "");
        AudioHost.chooseFromRowMenu(radio, 0, R.string.audio_context_menu_track_info);
        assertEquals("", host.shownInfo(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        AudioHost.chooseFromRowMenu(radio, 0, R.string.audio_context_menu_track_info);
        assertEquals("The talk station's live programme.", host.shownInfo(R.id.description_text));
        assertEquals(1, (int) host.hits.get(STATS));
    }

    @Test
    public void trackInfoOfTheBundledAssetShowsItsTags() throws Exception {
        // Every file descriptor data source is mapped to the key jingle, the asset's included. The
        // artist tag added under that key is therefore found for the bundled row.
        DataSource.setFileDescriptorTransform((fd, offset) -> "jingle");
        ShadowMediaMetadataRetriever.addMetadata("jingle", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Example Talk");
        AudioHost.chooseFromRowMenu(radio, 1, R.string.audio_context_menu_track_info);
        assertEquals("Station Jingle", host.shownInfo(R.id.title_text));
        assertEquals("Example Talk", host.shownInfo(R.id.artist_text));
        assertEquals("The station's jingle, bundled with the app.", host.shownInfo(R.id.description_text));
    }

    @Test
    public void sharesWhatIsPlayingAndARowWithoutAWebAddress() {
        shadowOf(radio).clickMenuItem(R.id.share);
        assertEquals("Listening to Example Talk Live " + LIVE,
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The jingle has no web address, so its share text ends at the title.
        AudioHost.chooseFromRowMenu(radio, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Station Jingle",
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheLinkAgain() throws Exception {
        // A plain two-address body gives 4 rows after refresh, 2 fixed plus EXTRA and /night, with
        // the stored status SAVED.
        host.serve(LINK, EXTRA + "\nhttp://extra.example.com:8000/night\n");
        shadowOf(radio).clickMenuItem(R.id.refresh);
        host.runServices();
        assertEquals(4, AudioHost.rows(radio));
        assertEquals(PlaylistStatus.SAVED, Radio84227_PlaylistManager.readStatus(radio));
    }

    @Test
    public void upReturnsToTheRoot() {
        // Up starts Activity000 and finishes this screen.
        shadowOf(radio).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
        assertTrue(radio.isFinishing());
    }
}
