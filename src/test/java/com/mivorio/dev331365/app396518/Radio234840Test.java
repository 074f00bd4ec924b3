/*
 * Exercises the Radio 234840 station screen: its three rows, the player bar, track info with
 * station stats, sharing, and a refresh whose link fails. openScreen serves a .pls link with one
 * entry, marks the live stream and the recorded show as playable, opens the station by name and
 * runs the pending services. Playback and refresh results are checked only after host.runServices.
 */
package com.mivorio.dev331365.app396518;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Radio234840Test {
    static final String LIVE = "http://news.example.com:8000/live";
    static final String SHOW = "http://news.example.com/shows/evening-news.mp3";
    /**
     * The .pls body lists one stream; serving null for it later makes refresh fail.
     */
    static final String LINK = "http://news.example.com:8000/regions.pls";

    private AudioHost host;
    private Radio234840 radio;

    @Before
    public void openScreen() throws Exception {
        host = new AudioHost();
        host.serve(LINK, "[playlist]\nFile1=http://north.example.com:8000/news\n");
        AudioHost.playable(LIVE);
        AudioHost.playable(SHOW);
        radio = (Radio234840) StartApp.open(StartApp.launch(), "Radio 234840");
        host.runServices();
    }

    @After
    public void closeHost() {
        host.close();
    }

    @Test
    public void opensWithItsStationsAndWaitsForATap() {
        // Opening fills the rows but starts no playback, and the screen-level share names only the
        // app.
        assertEquals(3, AudioHost.rows(radio));
        assertTrue(AudioHost.audioService().isStopped());
        shadowOf(radio).clickMenuItem(R.id.share);
        assertEquals("Listening to " + radio.getString(R.string.app_name),
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tappingAStationPlaysItAndTheBarPausesSkipsAndStops() throws Exception {
        // Row 0 is the live stream titled News Live; next from it moves to the recorded show.
        AudioHost.row(radio, 0).performClick();
        host.runServices();
        assertTrue(AudioHost.audioService().isPlaying());
        assertEquals("News Live", AudioHost.text(radio, R.id.track_title));
        radio.findViewById(R.id.pause).performClick();
        host.runServices();
        assertTrue(AudioHost.audioService().isPaused());
        radio.findViewById(R.id.next).performClick();
        host.runServices();
        assertEquals(SHOW, AudioHost.audioService().getCurrentItem().uri);
        radio.findViewById(R.id.stop).performClick();
        host.runServices();
        assertTrue(AudioHost.audioService().isStopped());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationStats() throws Exception {
        // Stats are served on the live stream's host and port. The first and fifth fields give 3
        // listeners and 2 unique.
        host.serve("http://news.example.com:8000/7.html", "<html><body>3,1,8,20,2,64,Headlines</body></html>");
        AudioHost.chooseFromRowMenu(radio, 0, R.string.audio_context_menu_track_info);
        // The title line joins the station name and the current song with a blank line between
        // them.
        assertEquals("News Live" + System.lineSeparator() + System.lineSeparator() + "Headlines",
                host.shownInfo(R.id.title_text));
        assertTrue(host.shownInfo(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
    }

    @Test
    public void trackInfoOfTheRecordingShowsItsTitleAndDescription() throws Exception {
        AudioHost.chooseFromRowMenu(radio, 1, R.string.audio_context_menu_track_info);
        assertEquals("Evening News", host.shownInfo(R.id.title_text));
        assertEquals("Yesterday's evening news, recorded.", host.shownInfo(R.id.description_text));
        // The recording has no station stats, so that text is empty.
        assertEquals("", host.shownInfo(R.id.shoutcast_text));
    }

    @Test
    public void sharesARow() {
        AudioHost.chooseFromRowMenu(radio, 1, R.string.audio_context_menu_share);
        Intent shared = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The row's share text is the title followed by its URL, with no author or date.
        assertEquals("Listening to Evening News " + SHOW, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshThatCannotReachTheLinkKeepsTheStationsAndStopsTheSpinner() throws Exception {
        host.serve(LINK, null);
        MenuItem refresh = shadowOf(radio).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(radio).clickMenuItem(R.id.refresh);
        // The action view is read right after the click and before services run, to show the
        // spinner appeared and was later removed.
        View spinner = refresh.getActionView();
        host.runServices();
        // The failed link sets ERROR_EXPANDING, but the three stations stay.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio234840_PlaylistManager.readStatus(radio));
        assertTrue(spinner != null);
        assertNull(refresh.getActionView());
        assertEquals(3, AudioHost.rows(radio));
    }

    @Test
    public void upReturnsToTheRoot() {
        shadowOf(radio).clickMenuItem(android.R.id.home);
        // Up opens the root activity and finishes the radio screen.
        assertEquals(Activity000.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
        assertTrue(radio.isFinishing());
    }
}
