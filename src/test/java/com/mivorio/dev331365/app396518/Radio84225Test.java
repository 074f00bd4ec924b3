/*
 * Robolectric tests for the Radio84225 screen, whose three rows need no playlist link: LIVE, FILE
 * and a bundled sound titled Station Chime. openScreen marks the two web addresses playable, opens
 * the screen and runs the service, so row 0 is playing when a test begins. Tests click controls or
 * choose row menu items and run host.runServices before reading playback state. They check track
 * info, sharing, the up button, and that a stats page once found empty is never fetched again,
 * even across a recreated lookup.
 */
package com.mivorio.dev331365.app396518;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Radio84225Test {
    /**
     * LIVE is package-private so Radio84223Test can mark this station playable before opening this
     * screen.
     */
    static final String LIVE = "http://radio.example.org:8000/live";
    static final String FILE = "http://media.example.org/shows/weekly-review.mp3";
    static final String STATS = "http://radio.example.org:8000/7.html";

    private AudioHost host;
    private Radio84225 radio;

    @Before
    public void openScreen() throws Exception {
        host = new AudioHost();
        AudioHost.playable(LIVE);
        AudioHost.playable(FILE);
        radio = (Radio84225) StartApp.open(StartApp.launch(), "Radio 84225");
        host.runServices();
    }

    @After
    public void closeHost() {
        host.close();
    }

    @Test
    public void opensWithItsStationsAndPlaysTheFirst() {
        // With no link to expand, the 3 rows are the fixed LIVE, FILE and the bundled Station
        // Chime.
        assertEquals(3, AudioHost.rows(radio));
        assertEquals("Station Chime", ((TextView) AudioHost.row(radio, 2).findViewById(android.R.id.text1)).getText());
        assertTrue(AudioHost.audioService().isPlaying());
        assertEquals(LIVE, AudioHost.audioService().getCurrentItem().uri);
        assertEquals("Example Radio Three Live", AudioHost.text(radio, R.id.track_title));
        assertNull(shadowOf(radio).getOptionsMenu().findItem(R.id.refresh)); // the list does not expand
    }

    @Test
    public void tappingAStationPlaysIt() throws Exception {
        AudioHost.row(radio, 1).performClick();
        host.runServices();
        assertEquals(FILE, AudioHost.audioService().getCurrentItem().uri);
        assertEquals("Weekly Review", AudioHost.text(radio, R.id.track_title));
    }

    @Test
    public void controlBarPausesSkipsAndStops() throws Exception {
        radio.findViewById(R.id.pause).performClick();
        host.runServices();
        assertTrue(AudioHost.audioService().isPaused());
        // Next from a paused row 0 moves to row 1. After stop, the play button is shown again.
        radio.findViewById(R.id.next).performClick();
        host.runServices();
        assertEquals("Weekly Review", AudioHost.text(radio, R.id.track_title));
        radio.findViewById(R.id.stop).performClick();
        host.runServices();
        assertTrue(AudioHost.audioService().isStopped());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStats() throws Exception {
        // The second field is 0 here, and the stats text is expected to start with "Station is off
        // air". The song field is empty, so nothing is appended to the title.
        host.serve(STATS, "<html><body>3,0,9,25,2,96,</body></html>");
        AudioHost.chooseFromRowMenu(radio, 0, R.string.audio_context_menu_track_info);
        assertEquals("Example Radio Three Live", host.shownInfo(R.id.title_text));
        assertTrue(host.shownInfo(R.id.shoutcast_text).startsWith("Station is off air"));
    }

    /**
     * A stream whose stats page is empty is remembered and not asked again. When the screen is
     * recreated while the progress dialog still shows, that lookup is over and no track is left to
     * look up.
     */
    @Test
    public void anEmptyStatsPageIsNotAskedForAgainAndARecreatedLookupIsUnableToGetTrackInfo() throws Exception {
        // A single space counts as an empty page. The stats text stays empty, and the page is
        // remembered for the later lookup.
        host.serve(STATS, " ");
        AudioHost.chooseFromRowMenu(radio, 0, R.string.audio_context_menu_track_info);
        assertEquals("", host.shownInfo(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();

        // This second lookup is left running while the state is saved and the activity rebuilt
        // from the same intent with that state.
        AudioHost.chooseFromRowMenu(radio, 0, R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(radio, state);
        radio = Robolectric.buildActivity(Radio84225.class, radio.getIntent()).setup(state).get();
        // the platform shows the restored progress dialog again (Robolectric restores no managed dialogs)
        radio.showDialog(3);
        // Idles the main looper so the queued work runs before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        // No track is left to look up after recreation, so the toast says
        // unable_to_get_track_info. STATS was still fetched only once.
        assertEquals(radio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(1, (int) host.hits.get(STATS));
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        // Only the year tag is added. The stats text stays empty for a file row.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FILE),
                android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        AudioHost.chooseFromRowMenu(radio, 1, R.string.audio_context_menu_track_info);
        assertEquals("Weekly Review", host.shownInfo(R.id.title_text));
        assertEquals("2023", host.shownInfo(R.id.year_text));
        assertEquals("", host.shownInfo(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfTheBundledSoundShowsItsTexts() throws Exception {
        // Row 2 is the bundled sound, and its title and description are read from the screen's
        // data.
        AudioHost.chooseFromRowMenu(radio, 2, R.string.audio_context_menu_track_info);
        assertEquals("Station Chime", host.shownInfo(R.id.title_text));
        assertEquals("The chime the station plays on the hour.", host.shownInfo(R.id.description_text));
    }

    @Test
    public void sharesWhatIsPlayingAndARow() {
        shadowOf(radio).clickMenuItem(R.id.share);
        assertEquals("Listening to Example Radio Three Live " + LIVE,
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        AudioHost.chooseFromRowMenu(radio, 2, R.string.audio_context_menu_share);
        // The bundled row has no web address, so the share text ends at its title with no uri
        // appended.
        assertEquals("Listening to Station Chime",
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upReturnsToTheRoot() {
        // Up starts Activity000 and finishes this screen.
        shadowOf(radio).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
        assertTrue(radio.isFinishing());
    }
}
