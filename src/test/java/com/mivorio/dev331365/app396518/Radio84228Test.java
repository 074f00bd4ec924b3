/*
 * Drives the Radio 84228 screen through its real activity, opened from the launcher's root list.
 * Before the screen opens, the channel playlist is served and all three stream URLs are marked
 * playable. After each tap or menu choice, host.runServices() lets the player's pending work
 * finish before the test reads the player state, the control bar, the info dialog, started intents
 * or the saved playlist file.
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
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Radio84228Test {
    /**
     * LINK is served as a .pls playlist whose only File1 entry is CHANNEL; the refresh test
     * replaces it with a two-entry list.
     */
    static final String LIVE = "http://jazz.example.com:8000/live";
    static final String SESSION = "http://jazz.example.com/sessions/studio-session.mp3";
    static final String LINK = "http://jazz.example.com:8000/channels.pls";
    static final String CHANNEL = "http://jazz2.example.com:8000/stream";

    private AudioHost host;
    private Radio84228 radio;

    @Before
    public void openScreen() throws Exception {
        host = new AudioHost();
        // Served and marked playable before the screen opens, because opening it starts playing
        // the first station at once.
        host.serve(LINK, "[playlist]\nFile1=" + CHANNEL + "\n");
        AudioHost.playable(LIVE);
        AudioHost.playable(SESSION);
        AudioHost.playable(CHANNEL);
        radio = (Radio84228) StartApp.open(StartApp.launch(), "Radio 84228");
        // Lets the work the screen handed to the services finish, so every test starts with LIVE
        // playing.
        host.runServices();
    }

    @After
    public void closeHost() {
        host.close();
    }

    @Test
    public void opensWithItsStationsAndPlaysTheFirst() {
        // Three rows, the third titled Jazz Channels, and the first row's stream, LIVE, is the one
        // playing.
        assertEquals(3, AudioHost.rows(radio));
        assertEquals("Jazz Channels", ((TextView) AudioHost.row(radio, 2).findViewById(android.R.id.text1)).getText().toString());
        assertTrue(AudioHost.audioService().isPlaying());
        assertEquals(LIVE, AudioHost.audioService().getCurrentItem().uri);
        assertEquals("Jazz Live", AudioHost.text(radio, R.id.track_title));
    }

    @Test
    public void tappingAStationPlaysIt() throws Exception {
        AudioHost.row(radio, 1).performClick();
        host.runServices();
        assertTrue(AudioHost.audioService().isPlaying());
        assertEquals(SESSION, AudioHost.audioService().getCurrentItem().uri);
        assertEquals("Studio Session", AudioHost.text(radio, R.id.track_title));
    }

    @Test
    public void controlBarPausesSkipsAndStops() throws Exception {
        // Pause swaps in the play button; next then moves the current track from index 0 to 1, and
        // stop resets the title to the no_track text.
        radio.findViewById(R.id.pause).performClick();
        host.runServices();
        assertTrue(AudioHost.audioService().isPaused());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        radio.findViewById(R.id.next).performClick();
        host.runServices();
        assertEquals(1, AudioHost.audioService().currentTrackIndex);
        radio.findViewById(R.id.stop).performClick();
        host.runServices();
        assertTrue(AudioHost.audioService().isStopped());
        assertEquals(radio.getString(R.string.no_track), AudioHost.text(radio, R.id.track_title));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationStats() throws Exception {
        // The expected title is the station name, two line separators, then the last comma field,
        // Blue in Green; the sixth field, 96, is expected as the bitrate.
        host.serve("http://jazz.example.com:8000/7.html", "<html><body>7,1,30,50,5,96,Blue in Green</body></html>");
        AudioHost.chooseFromRowMenu(radio, 0, R.string.audio_context_menu_track_info);
        assertEquals("Jazz Live" + System.lineSeparator() + System.lineSeparator() + "Blue in Green",
                host.shownInfo(R.id.title_text));
        assertTrue(host.shownInfo(R.id.shoutcast_text).contains("Bitrate: 96 kbit/s"));
    }

    @Test
    public void aStationPageThatIsNoStatsPageIsRememberedAndNotAskedForAgain() throws Exception {
        // A page without the stats line leaves only the station name; asking again after closing
        // the dialog shows empty stats and must not request the page a second time.
        host.serve("http://jazz.example.com:8000/7.html", "<html><body>Not found</body></html>");
        AudioHost.chooseFromRowMenu(radio, 0, R.string.audio_context_menu_track_info);
        assertEquals("Jazz Live", host.shownInfo(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        AudioHost.chooseFromRowMenu(radio, 0, R.string.audio_context_menu_track_info);
        assertEquals("", host.shownInfo(R.id.shoutcast_text));
        assertEquals(1, (int) host.hits.get("http://jazz.example.com:8000/7.html"));
    }

    @Test
    public void trackInfoOfTheRecordingShowsItsTags() throws Exception {
        // Tags are keyed by SESSION as a data source, so only row 1 gets them; the expected
        // description is not added here.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SESSION),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Trio");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SESSION),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        AudioHost.chooseFromRowMenu(radio, 1, R.string.audio_context_menu_track_info);
        assertEquals("Studio Session", host.shownInfo(R.id.title_text));
        assertEquals("The Trio", host.shownInfo(R.id.artist_text));
        assertEquals("2024", host.shownInfo(R.id.year_text));
        assertEquals("Last night's studio session, recorded.", host.shownInfo(R.id.description_text));
    }

    @Test
    public void sharesWhatIsPlayingAndARow() throws Exception {
        // The options-menu share uses the station now playing, LIVE since setup; the row-menu
        // share uses row 1 whatever is playing.
        shadowOf(radio).clickMenuItem(R.id.share);
        assertEquals("Listening to Jazz Live " + LIVE,
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        AudioHost.chooseFromRowMenu(radio, 1, R.string.audio_context_menu_share);
        Intent shared = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Studio Session " + SESSION, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheChannelLinkAgainAndSavesTheList() throws Exception {
        // With a second File entry, refresh grows the list from three rows to four, writes the
        // /late URL to Radio84228_playlist.json and leaves the stored status SAVED.
        host.serve(LINK, "[playlist]\nFile1=" + CHANNEL + "\nFile2=http://jazz2.example.com:8000/late\n");
        shadowOf(radio).clickMenuItem(R.id.refresh);
        host.runServices();
        assertEquals(4, AudioHost.rows(radio));
        File saved = new File(radio.getFilesDir(), "Radio84228_playlist.json");
        assertTrue(new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8").contains("/late"));
        assertEquals(PlaylistStatus.SAVED, Radio84228_PlaylistManager.readStatus(radio));
    }

    @Test
    public void upReturnsToTheRoot() {
        // Up starts the root activity and finishes this screen.
        shadowOf(radio).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
        assertTrue(radio.isFinishing());
    }
}
