/*
 * Robolectric tests for the Radio84223 screen, run against an AudioHost that serves canned web
 * bodies and marks stream addresses as playable. openScreen has to set up the served playlist link
 * and the playable addresses before the screen opens, because opening already expands the link and
 * starts the first station. Each test drives the UI by clicks or menu items and calls
 * host.runServices before it reads the audio service's state. Dialog contents are read through
 * host.shownInfo, and fetch counts through host.hits. The saved playlist is checked on disk and
 * through Radio84223_PlaylistManager.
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Radio84223Test {
    /**
     * These constants are package-private so other tests can read them, as this class reads
     * Radio84225Test.LIVE. LIVE and FILE are the fixed rows 0 and 1. LINK is the playlist link the
     * screen expands, and CLASSICS is the one entry it serves, which becomes row 2.
     */
    static final String LIVE = "http://radio.example.com:8000/live";
    static final String FILE = "http://media.example.com/shows/morning-interview.mp3";
    static final String LINK = "http://radio.example.com:8000/more.pls";
    static final String CLASSICS = "http://classics.example.com:8000/stream";

    private AudioHost host;
    private Radio84223 radio;

    @Before
    public void openScreen() throws Exception {
        host = new AudioHost();
        // The served body is a PLS playlist with a single File1 entry, so the opened list has 3
        // rows: LIVE, FILE and CLASSICS.
        host.serve(LINK, "[playlist]\nNumberOfEntries=1\nFile1=" + CLASSICS + "\n");
        // Each address a test expects to play is marked before the screen opens, since opening
        // starts row 0 at once.
        AudioHost.playable(LIVE);
        AudioHost.playable(FILE);
        AudioHost.playable(CLASSICS);
        // The screen is opened by its title through StartApp and then cast, so the test holds the
        // concrete screen class.
        radio = (Radio84223) StartApp.open(StartApp.launch(), "Radio 84223");
        // Runs the service work queued by opening, so the first station is already playing when a
        // test body begins.
        host.runServices();
    }

    @After
    public void closeHost() {
        // Closes this test's host, so the next openScreen starts with a new one.
        host.close();
    }

    @Test
    public void opensWithItsStationsAndPlaysTheFirst() {
        assertEquals(3, AudioHost.rows(radio));
        assertEquals("Example Radio Classics", ((TextView) AudioHost.row(radio, 2).findViewById(android.R.id.text1)).getText());
        assertTrue(AudioHost.audioService().isPlaying());
        assertEquals(0, AudioHost.audioService().currentTrackIndex);
        assertEquals("Example Radio Live", AudioHost.text(radio, R.id.track_title));
        // The foreground notification's content intent is unwrapped to the Intent it was built
        // from. That Intent must reopen this screen class and carry fromNotification set to true.
        Intent reopen = shadowOf(shadowOf(AudioHost.audioService()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Radio84223.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void tappingAStationPlaysIt() throws Exception {
        // Row 1 is FILE, so its title Morning Interview has to reach both the service's current
        // item and the track title.
        AudioHost.row(radio, 1).performClick();
        host.runServices();
        assertEquals(AudioService.PlaybackState.Playing, AudioHost.audioService().getPlaybackState());
        assertEquals(FILE, AudioHost.audioService().getCurrentItem().uri);
        assertEquals("Morning Interview", AudioHost.text(radio, R.id.track_title));
    }

    @Test
    public void controlBarPausesResumesSkipsAndStops() throws Exception {
        radio.findViewById(R.id.pause).performClick();
        host.runServices();
        assertTrue(AudioHost.audioService().isPaused());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        // Play after pause has to resume row 0 rather than move on, which the index check that
        // follows proves.
        radio.findViewById(R.id.play).performClick();
        host.runServices();
        assertTrue(AudioHost.audioService().isPlaying());
        assertEquals(0, AudioHost.audioService().currentTrackIndex);
        // Next from index 0 reaches row 1, and prev returns to row 0. Stop then resets the title
        // to the no_track string.
        radio.findViewById(R.id.next).performClick();
        host.runServices();
        assertEquals("Morning Interview", AudioHost.text(radio, R.id.track_title));
        radio.findViewById(R.id.prev).performClick();
        host.runServices();
        assertEquals("Example Radio Live", AudioHost.text(radio, R.id.track_title));
        radio.findViewById(R.id.stop).performClick();
        host.runServices();
        assertTrue(AudioHost.audioService().isStopped());
        assertEquals(radio.getString(R.string.no_track), AudioHost.text(radio, R.id.track_title));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStats() throws Exception {
        // The stats page sits on LIVE's host and port. The assertions read its fields as follows:
        // the first, 12, is the listener count and the fifth, 9, is the unique count. The last,
        // Morning Show, is appended to the station title after two line separators.
        host.serve("http://radio.example.com:8000/7.html", "<html><body>12,1,40,100,9,128,Morning Show</body></html>");
        AudioHost.chooseFromRowMenu(radio, 0, R.string.audio_context_menu_track_info);
        assertEquals("Example Radio Live" + System.lineSeparator() + System.lineSeparator() + "Morning Show",
                host.shownInfo(R.id.title_text));
        assertTrue(host.shownInfo(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
    }

    @Test
    public void trackInfoOfAPageThatIsNoStatsPageIsNotAskedForAgain() throws Exception {
        // A body with no comma fields leaves the stats text empty. The test expects that outcome
        // to be remembered, so a second lookup must not fetch the page again.
        host.serve("http://radio.example.com:8000/7.html", "<html><body>Not found</body></html>");
        AudioHost.chooseFromRowMenu(radio, 0, R.string.audio_context_menu_track_info);
        assertEquals("Example Radio Live", host.shownInfo(R.id.title_text));
        assertEquals("", host.shownInfo(R.id.shoutcast_text));
        // Dismisses the first info dialog so the second lookup's dialog becomes the latest one
        // read by shownInfo.
        ShadowDialog.getLatestDialog().dismiss();
        AudioHost.chooseFromRowMenu(radio, 0, R.string.audio_context_menu_track_info);
        assertEquals("Example Radio Live", host.shownInfo(R.id.title_text));
        // The first lookup fetched the page once, and the second did not fetch it, so the count
        // stays at 1.
        assertEquals(1, (int) host.hits.get("http://radio.example.com:8000/7.html"));
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        // Only the artist tag is added for FILE. The title and description checked below must
        // therefore come from the screen's own row data.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FILE),
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Host");
        AudioHost.chooseFromRowMenu(radio, 1, R.string.audio_context_menu_track_info);
        assertEquals("Morning Interview", host.shownInfo(R.id.title_text));
        assertEquals("Ann Host", host.shownInfo(R.id.artist_text));
        assertEquals("Last week's morning interview, recorded.", host.shownInfo(R.id.description_text));
    }

    @Test
    public void sharesWhatIsPlayingAndARow() throws Exception {
        // The share text is "Listening to " plus the title, a space and the uri. It holds both for
        // the options menu, which uses the playing station, and for a row's context menu.
        shadowOf(radio).clickMenuItem(R.id.share);
        Intent shared = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Example Radio Live " + LIVE, shared.getStringExtra(Intent.EXTRA_TEXT));
        AudioHost.chooseFromRowMenu(radio, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Morning Interview " + FILE,
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThroughTheManagerSavesAndIsLoadedLater() throws Exception {
        // This body has two entries and no NumberOfEntries line. Refresh is expected to give 4
        // rows: the 2 fixed rows plus File1 and File2.
        host.serve(LINK, "[playlist]\nFile1=" + CLASSICS + "\nFile2=http://classics.example.com:8000/night\n");
        shadowOf(radio).clickMenuItem(R.id.refresh);
        host.runServices();
        assertEquals(4, AudioHost.rows(radio));
        // The expanded list is saved as Radio84223_playlist.json in the files directory, and the
        // second entry's path shows it was written after the refresh.
        File saved = new File(radio.getFilesDir(), "Radio84223_playlist.json");
        assertTrue(new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8").contains("/night"));

        // The link's body is set to null before reopening. The reopened screen is still expected
        // to show 4 rows, with the stored status SAVED.
        host.serve(LINK, null);
        radio = (Radio84223) StartApp.open(StartApp.launch(), "Radio 84223");
        host.runServices();
        assertEquals(4, AudioHost.rows(radio));
        assertEquals(PlaylistStatus.SAVED, Radio84223_PlaylistManager.readStatus(radio));
    }

    @Test
    public void repeatAndShuffleMenuItemsSetTheModes() {
        // The modes chosen from the menu are read back from the service. The repeat mode is also
        // stored by its enum name under REPEAT_MODE in the AudioActivity preferences file.
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AudioHost.audioService().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AudioHost.audioService().getShuffleMode());
        assertEquals("ALL_TRACKS", radio.getSharedPreferences("com.mivorio.dev331365.app396518.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void anotherRadioLaunchedFreshLeavesThisStationPlaying() throws Exception {
        // Opening a second radio screen from a fresh launch must not take over playback: the
        // service keeps playing this screen's LIVE.
        AudioHost.playable(Radio84225Test.LIVE);
        StartApp.open(StartApp.launch(), "Radio 84225");
        host.runServices();
        assertTrue(AudioHost.audioService().isPlaying());
        assertEquals(LIVE, AudioHost.audioService().getCurrentItem().uri);
    }

    @Test
    public void theIndicatorsCycleRepeatAndTurnShuffleOnAndOff() {
        // From the starting mode, two clicks on the repeat indicator reach ALL_TRACKS and a third
        // returns to OFF. Two clicks on shuffle turn it on and back to SEQUENTIAL.
        View repeat = radio.findViewById(R.id.indicator_repeat);
        repeat.performClick();
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AudioHost.audioService().getPlaylist().repeatMode);
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.OFF, AudioHost.audioService().getPlaylist().repeatMode);
        View shuffle = radio.findViewById(R.id.indicator_shuffle);
        shuffle.performClick();
        shuffle.performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, AudioHost.audioService().getShuffleMode());
    }

    @Test
    public void upReturnsToTheRoot() {
        // Up starts Activity000 and finishes this screen.
        shadowOf(radio).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
        assertTrue(radio.isFinishing());
    }
}
