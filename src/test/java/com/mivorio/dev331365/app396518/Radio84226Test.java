/*
 * Robolectric tests for the Radio84226 screen, whose list is LIVE, FILE and the one station
 * expanded from a PLS link. openScreen serves the link and marks the three addresses playable
 * before opening, so the expanded list is ready and LIVE is playing. Tests click controls or
 * choose row menu items, run host.runServices before reading the audio service, and read dialogs
 * through host.shownInfo and fetch counts through host.hits. A refresh test checks the saved file
 * and the stored status from Radio84226_PlaylistManager.
 */
package com.mivorio.dev331365.app396518;

import android.content.Intent;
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
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Radio84226Test {
    static final String LIVE = "http://jazz.example.com:8000/live";
    static final String FILE = "http://media.example.com/shows/jazz-hour.mp3";
    static final String LINK = "http://jazz.example.com:8000/late.pls";
    static final String LATE = "http://late.example.com:8000/stream";
    /**
     * STATS is on LIVE's host and port, and row 0's track info fetches it.
     */
    static final String STATS = "http://jazz.example.com:8000/7.html";

    private AudioHost host;
    private Radio84226 radio;

    @Before
    public void openScreen() throws Exception {
        host = new AudioHost();
        // A PLS body with one File1 entry makes row 2, so the list has 3 rows.
        host.serve(LINK, "[playlist]\nNumberOfEntries=1\nFile1=" + LATE + "\n");
        AudioHost.playable(LIVE);
        AudioHost.playable(FILE);
        AudioHost.playable(LATE);
        radio = (Radio84226) StartApp.open(StartApp.launch(), "Radio 84226");
        host.runServices();
    }

    @After
    public void closeHost() {
        host.close();
    }

    @Test
    public void opensWithItsExpandedStationsAndPlaysTheFirst() {
        assertEquals(3, AudioHost.rows(radio));
        assertEquals("Example Jazz Late Night", ((TextView) AudioHost.row(radio, 2).findViewById(android.R.id.text1)).getText());
        // The service's playlist holds LATE at index 2, which matches the title shown in row 2.
        assertEquals(LATE, AudioHost.audioService().getPlaylist().getUri(2));
        assertTrue(AudioHost.audioService().isPlaying());
        assertEquals("Example Jazz Live", AudioHost.text(radio, R.id.track_title));
    }

    @Test
    public void tappingAStationPlaysIt() throws Exception {
        AudioHost.row(radio, 1).performClick();
        host.runServices();
        assertEquals(FILE, AudioHost.audioService().getCurrentItem().uri);
        assertEquals("The Jazz Hour", AudioHost.text(radio, R.id.track_title));
    }

    @Test
    public void controlBarPausesSkipsAndStops() throws Exception {
        radio.findViewById(R.id.pause).performClick();
        host.runServices();
        assertTrue(AudioHost.audioService().isPaused());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        // Next from paused row 0 moves to row 1, The Jazz Hour. Stop leaves the play button
        // visible.
        radio.findViewById(R.id.next).performClick();
        host.runServices();
        assertEquals("The Jazz Hour", AudioHost.text(radio, R.id.track_title));
        radio.findViewById(R.id.stop).performClick();
        host.runServices();
        assertTrue(AudioHost.audioService().isStopped());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStats() throws Exception {
        // The assertions read the first field, 7, as listeners and the fifth, 5, as unique
        // listeners. The last field, Blue in Green, is appended to the title after two line
        // separators.
        host.serve(STATS, "<html><body>7,1,30,100,5,128,Blue in Green</body></html>");
        AudioHost.chooseFromRowMenu(radio, 0, R.string.audio_context_menu_track_info);
        assertEquals("Example Jazz Live" + System.lineSeparator() + System.lineSeparator() + "Blue in Green",
                host.shownInfo(R.id.title_text));
        assertTrue(host.shownInfo(R.id.shoutcast_text).contains("Listeners: 7 (5 unique)"));
    }

    @Test
    public void aStatsPageThatDoesNotParseIsNotFetchedAgain() throws Exception {
        // A body with no comma fields gives an empty stats text, and that result is remembered.
        host.serve(STATS, "<html><body>Not found</body></html>");
        AudioHost.chooseFromRowMenu(radio, 0, R.string.audio_context_menu_track_info);
        assertEquals("", host.shownInfo(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        // The second lookup still shows the station title but must not fetch STATS, so the hit
        // count stays at 1.
        AudioHost.chooseFromRowMenu(radio, 0, R.string.audio_context_menu_track_info);
        assertEquals("Example Jazz Live", host.shownInfo(R.id.title_text));
        assertEquals(1, (int) host.hits.get(STATS));
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        // Only the album tag is added. The description comes from the screen's own row data.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FILE),
                android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kind of Blue");
        AudioHost.chooseFromRowMenu(radio, 1, R.string.audio_context_menu_track_info);
        assertEquals("The Jazz Hour", host.shownInfo(R.id.title_text));
        assertEquals("Kind of Blue", host.shownInfo(R.id.album_text));
        assertEquals("Last week's jazz hour, recorded.", host.shownInfo(R.id.description_text));
    }

    @Test
    public void sharesWhatIsPlayingAndARow() {
        shadowOf(radio).clickMenuItem(R.id.share);
        assertEquals("Listening to Example Jazz Live " + LIVE,
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        AudioHost.chooseFromRowMenu(radio, 1, R.string.audio_context_menu_share);
        // A row share is an ACTION_SEND intent whose text is "Listening to " plus the title, a
        // space and the uri.
        Intent shared = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to The Jazz Hour " + FILE, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheLinkAgainAndSavesTheList() throws Exception {
        // Two entries without a NumberOfEntries line give 4 rows after refresh: 2 fixed plus LATE
        // and /quiet. The list is then saved to Radio84226_playlist.json with status SAVED.
        host.serve(LINK, "[playlist]\nFile1=" + LATE + "\nFile2=http://late.example.com:8000/quiet\n");
        shadowOf(radio).clickMenuItem(R.id.refresh);
        host.runServices();
        assertEquals(4, AudioHost.rows(radio));
        File saved = new File(radio.getFilesDir(), "Radio84226_playlist.json");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("/quiet"));
        assertEquals(PlaylistStatus.SAVED, Radio84226_PlaylistManager.getStoredStatus(radio));
    }

    @Test
    public void upReturnsToTheRoot() {
        // Up starts Activity000 and finishes this screen.
        shadowOf(radio).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
        assertTrue(radio.isFinishing());
    }
}
