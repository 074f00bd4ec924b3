package com.mivorio.dev331365.app396518;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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
    static final String LIVE = "http://jazz.example.com:8000/live";
    static final String SESSION = "http://jazz.example.com/sessions/studio-session.mp3";
    static final String LINK = "http://jazz.example.com:8000/channels.pls";
    static final String CHANNEL = "http://jazz2.example.com:8000/stream";

    private AudioHost host;
    private Radio84228 radio;

    @Before
    public void openScreen() throws Exception {
        host = new AudioHost();
        host.serve(LINK, "[playlist]\nFile1=" + CHANNEL + "\n");
        AudioHost.playable(LIVE);
        AudioHost.playable(SESSION);
        AudioHost.playable(CHANNEL);
        radio = (Radio84228) StartApp.open(StartApp.launch(), "Radio 84228");
        host.runServices();
    }

    @After
    public void closeHost() {
        host.close();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static RecyclerView.Adapter<?> rows(Activity screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    static View row(Activity screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and chooses the context menu entry with this title. */
    static void chooseFromRowMenu(Activity screen, int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(titleRes))) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu entry " + screen.getString(titleRes));
    }

    /** The text the track info dialog shows in this view, once it shows; "" when hidden. */
    static String shownInfo(AudioHost host, int id) throws Exception {
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void opensWithItsStationsAndPlaysTheFirst() {
        assertEquals(3, rows(radio).getItemCount());
        assertEquals("Jazz Channels", ((TextView) row(radio, 2).findViewById(android.R.id.text1)).getText().toString());
        assertTrue(AudioHost.audioService().isPlaying());
        assertEquals(LIVE, AudioHost.audioService().getCurrentItem().uri);
        assertEquals("Jazz Live", text(radio, R.id.track_title));
    }

    @Test
    public void tappingAStationPlaysIt() throws Exception {
        row(radio, 1).performClick();
        host.runServices();
        assertTrue(AudioHost.audioService().isPlaying());
        assertEquals(SESSION, AudioHost.audioService().getCurrentItem().uri);
        assertEquals("Studio Session", text(radio, R.id.track_title));
    }

    @Test
    public void controlBarPausesSkipsAndStops() throws Exception {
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
        assertEquals(radio.getString(R.string.no_track), text(radio, R.id.track_title));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationStats() throws Exception {
        host.serve("http://jazz.example.com:8000/7.html", "<html><body>7,1,30,50,5,96,Blue in Green</body></html>");
        chooseFromRowMenu(radio, 0, R.string.audio_context_menu_track_info);
        assertEquals("Jazz Live" + System.lineSeparator() + System.lineSeparator() + "Blue in Green",
                shownInfo(host, R.id.title_text));
        assertTrue(shownInfo(host, R.id.shoutcast_text).contains("Bitrate: 96 kbit/s"));
    }

    @Test
    public void aStationPageThatIsNoStatsPageIsRememberedAndNotAskedForAgain() throws Exception {
        host.serve("http://jazz.example.com:8000/7.html", "<html><body>Not found</body></html>");
        chooseFromRowMenu(radio, 0, R.string.audio_context_menu_track_info);
        assertEquals("Jazz Live", shownInfo(host, R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        chooseFromRowMenu(radio, 0, R.string.audio_context_menu_track_info);
        assertEquals("", shownInfo(host, R.id.shoutcast_text));
        assertEquals(1, (int) host.hits.get("http://jazz.example.com:8000/7.html"));
    }

    @Test
    public void trackInfoOfTheRecordingShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SESSION),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Trio");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SESSION),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        chooseFromRowMenu(radio, 1, R.string.audio_context_menu_track_info);
        assertEquals("Studio Session", shownInfo(host, R.id.title_text));
        assertEquals("The Trio", shownInfo(host, R.id.artist_text));
        assertEquals("2024", shownInfo(host, R.id.year_text));
        assertEquals("Last night's studio session, recorded.", shownInfo(host, R.id.description_text));
    }

    @Test
    public void sharesWhatIsPlayingAndARow() throws Exception {
        shadowOf(radio).clickMenuItem(R.id.share);
        assertEquals("Listening to Jazz Live " + LIVE,
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        chooseFromRowMenu(radio, 1, R.string.audio_context_menu_share);
        Intent shared = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Studio Session " + SESSION, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheChannelLinkAgainAndSavesTheList() throws Exception {
        host.serve(LINK, "[playlist]\nFile1=" + CHANNEL + "\nFile2=http://jazz2.example.com:8000/late\n");
        shadowOf(radio).clickMenuItem(R.id.refresh);
        host.runServices();
        assertEquals(4, rows(radio).getItemCount());
        File saved = new File(radio.getFilesDir(), "Radio84228_playlist.json");
        assertTrue(new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8").contains("/late"));
        assertEquals(PlaylistStatus.SAVED, Radio84228_PlaylistManager.readStatus(radio));
    }

    @Test
    public void upReturnsToTheRoot() {
        shadowOf(radio).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
        assertTrue(radio.isFinishing());
    }
}
