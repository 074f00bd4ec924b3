/*
 * Robolectric tests for the Radio84224 screen, set up like the other radio tests. openScreen
 * serves an M3U link and marks three addresses playable before opening, so the screen starts with
 * its expanded list and its first station playing. Tests click controls or choose row menu items,
 * run host.runServices before reading the audio service, and read track info through
 * host.shownInfo and fetch counts through host.hits. One test saves the activity's state and
 * rebuilds it mid-lookup, to check that the interrupted lookup ends in a toast.
 */
package com.mivorio.dev331365.app396518;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Radio84224Test {
    /**
     * STATS is on LIVE's host and port, and the track info of row 0 fetches it.
     */
    static final String LIVE = "http://radio.example.net:8000/live";
    static final String FILE = "http://media.example.net/shows/evening-report.mp3";
    static final String LINK = "http://radio.example.net:8000/extra.m3u";
    static final String EXTRA = "http://extra.example.net:8000/stream";
    static final String STATS = "http://radio.example.net:8000/7.html";

    private AudioHost host;
    private Radio84224 radio;

    @Before
    public void openScreen() throws Exception {
        host = new AudioHost();
        // An extended M3U with one address line adds one row, so the list has 3 rows: LIVE, FILE
        // and EXTRA.
        host.serve(LINK, "#EXTM3U\n" + EXTRA + "\n");
        AudioHost.playable(LIVE);
        AudioHost.playable(FILE);
        AudioHost.playable(EXTRA);
        radio = (Radio84224) StartApp.open(StartApp.launch(), "Radio 84224");
        host.runServices();
    }

    @After
    public void closeHost() {
        host.close();
    }

    @Test
    public void opensWithItsExpandedStationsAndPlaysTheFirst() {
        assertEquals(3, AudioHost.rows(radio));
        // Row 2 is checked through its adapter item's uri, which shows that the expanded entry
        // holds EXTRA.
        assertEquals(EXTRA, ((PlaylistAdapter) ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter()).getItem(2).uri);
        assertTrue(AudioHost.audioService().isPlaying());
        assertEquals(0, AudioHost.audioService().currentTrackIndex);
        assertEquals("Example Radio Two Live", AudioHost.text(radio, R.id.track_title));
    }

    @Test
    public void tappingAStationPlaysIt() throws Exception {
        AudioHost.row(radio, 1).performClick();
        host.runServices();
        assertEquals(FILE, AudioHost.audioService().getCurrentItem().uri);
        assertTrue(AudioHost.audioService().isPlaying());
        assertEquals("Evening Report", AudioHost.text(radio, R.id.track_title));
    }

    @Test
    public void controlBarPausesSkipsAndStops() throws Exception {
        radio.findViewById(R.id.pause).performClick();
        host.runServices();
        assertTrue(AudioHost.audioService().isPaused());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        // Next pressed while paused still moves from row 0 to row 1, Evening Report.
        radio.findViewById(R.id.next).performClick();
        host.runServices();
        assertEquals("Evening Report", AudioHost.text(radio, R.id.track_title));
        radio.findViewById(R.id.stop).performClick();
        host.runServices();
        assertTrue(AudioHost.audioService().isStopped());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStats() throws Exception {
        // The assertions read the sixth field, 64, as the bitrate. The last field, Night Jazz, is
        // appended to the station title after two line separators.
        host.serve(STATS, "<html><body>7,1,20,50,5,64,Night Jazz</body></html>");
        AudioHost.chooseFromRowMenu(radio, 0, R.string.audio_context_menu_track_info);
        assertEquals("Example Radio Two Live" + System.lineSeparator() + System.lineSeparator() + "Night Jazz",
                host.shownInfo(R.id.title_text));
        assertTrue(host.shownInfo(R.id.shoutcast_text).contains("Bitrate: 64 kbit/s"));
    }

    /**
     * A stream whose stats page is no stats page is remembered and not asked again. When the screen
     * is recreated while the progress dialog still shows, that lookup is over and no track is left
     * to look up.
     */
    @Test
    public void aBadStatsPageIsNotAskedForAgainAndARecreatedLookupIsUnableToGetTrackInfo() throws Exception {
        host.serve(STATS, "<html><body>Not found</body></html>");
        AudioHost.chooseFromRowMenu(radio, 0, R.string.audio_context_menu_track_info);
        assertEquals("", host.shownInfo(R.id.shoutcast_text));
        // Dismissing the first dialog leaves room for the second lookup's dialog.
        ShadowDialog.getLatestDialog().dismiss();

        // This second lookup is left running with its progress dialog open while the state is
        // saved. The activity is then rebuilt from the same intent and that state.
        AudioHost.chooseFromRowMenu(radio, 0, R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(radio, state);
        radio = Robolectric.buildActivity(Radio84224.class, radio.getIntent()).setup(state).get();
        // the platform shows the restored progress dialog again (Robolectric restores no managed dialogs)
        radio.showDialog(3);
        // Idles the main looper so the queued work runs before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The rebuilt screen has no track left to look up, so it reports unable_to_get_track_info.
        // STATS was fetched only once, by the first lookup, because the bad page was remembered.
        assertEquals(radio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(1, (int) host.hits.get(STATS));
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        // Only the album tag is added. The title and description come from the screen's own row
        // data.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FILE),
                android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, "Reports 2024");
        AudioHost.chooseFromRowMenu(radio, 1, R.string.audio_context_menu_track_info);
        assertEquals("Evening Report", host.shownInfo(R.id.title_text));
        assertEquals("Reports 2024", host.shownInfo(R.id.album_text));
        assertEquals("Yesterday's evening report, recorded.", host.shownInfo(R.id.description_text));
    }

    @Test
    public void sharesWhatIsPlayingAndARow() {
        // Both shares build "Listening to " plus the title, a space and the uri.
        shadowOf(radio).clickMenuItem(R.id.share);
        assertEquals("Listening to Example Radio Two Live " + LIVE,
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        AudioHost.chooseFromRowMenu(radio, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Evening Report " + FILE,
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainAndTheSavedListIsLoadedNextTime() throws Exception {
        // This time the body is a plain list of two addresses without the #EXTM3U header. Refresh
        // is expected to give 4 rows: 2 fixed plus EXTRA and /late.
        host.serve(LINK, EXTRA + "\nhttp://extra.example.net:8000/late\n");
        shadowOf(radio).clickMenuItem(R.id.refresh);
        host.runServices();
        assertEquals(4, AudioHost.rows(radio));
        File saved = new File(radio.getFilesDir(), "Radio84224_playlist.json");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("/late"));

        // The link's body is set to null before reopening, and 4 rows are still expected, read
        // from the saved list.
        host.serve(LINK, null);
        radio = (Radio84224) StartApp.open(StartApp.launch(), "Radio 84224");
        host.runServices();
        assertEquals(4, AudioHost.rows(radio));
    }

    @Test
    public void upReturnsToTheRoot() {
        // Up starts Activity000 and finishes this screen.
        shadowOf(radio).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
        assertTrue(radio.isFinishing());
    }
}
