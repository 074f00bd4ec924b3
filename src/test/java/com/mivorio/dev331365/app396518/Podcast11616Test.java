/*
 * Runs the same checks for the Podcast 11616 screens, reusing the feed builder and helpers from
 * the Podcast 10529 tests with its own feed, host name and episode audio. openScreen serves a
 * two-episode feed, launches the app, opens the podcast by name and runs the pending services.
 * Every later tap is followed by runServices before asserting. Unlike the 10529 tests,
 * download-and-play is chosen from the episode's button menu, deletion from the list row menu, and
 * the status is read with readStatus.
 */
package com.mivorio.dev331365.app396518;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.mivorio.dev331365.app396518.Podcast10529Test.assertTheShuffleMenuTurnsShuffleOnAndOff;
import static com.mivorio.dev331365.app396518.Podcast10529Test.cache;
import static com.mivorio.dev331365.app396518.Podcast10529Test.feed;
import static com.mivorio.dev331365.app396518.Podcast10529Test.openEpisode;
import static com.mivorio.dev331365.app396518.Podcast10529Test.rows;
import static com.mivorio.dev331365.app396518.Podcast10529Test.shareWithAnUnreadableDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Podcast11616Test {
    static final String FEED = "http://podcast11616.example.com/feed.xml";
    static final String EPISODE_2 = "http://podcast11616.example.com/audio/ep2.mp3";
    static final String EPISODE_1 = "http://podcast11616.example.com/audio/ep1.mp3";

    private AudioHost host;
    private Podcast11616 podcast;

    @Before
    public void openScreen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCacheMap("audio_cache.dat", null); // a new process: no cache kept in memory
        host = new AudioHost();
        // Episode 2 comes first in the feed, so it is row 0 and the episode that every episode()
        // call opens.
        host.serve(FEED, feed("Bo Host", "Episode 2: Rivers", EPISODE_2, "Episode 1: Lakes", EPISODE_1));
        host.serve(EPISODE_2, "rivers audio");
        AudioHost.playable(EPISODE_2);
        podcast = (Podcast11616) StartApp.open(StartApp.launch(), "Podcast 11616");
        host.runServices();
    }

    @After
    public void closeHost() {
        host.close();
    }

    private Activity episode() throws Exception {
        return openEpisode(podcast, 0, host);
    }

    @Test
    public void opensWithTheEpisodesOfItsFeed() {
        // The two feed episodes and a Trailer row make three rows.
        assertEquals(3, rows(podcast));
        assertEquals("Episode 2: Rivers", ((TextView) AudioHost.row(podcast, 0).findViewById(android.R.id.text1)).getText());
        assertEquals("Trailer", ((TextView) AudioHost.row(podcast, 2).findViewById(android.R.id.text1)).getText());
    }

    @Test
    public void refreshReadsTheFeedAgainAndTheSavedListIsLoadedLater() throws Exception {
        // Refreshing with a third episode makes four rows. Reopening with the feed unreachable
        // keeps four, read back from the saved list with status SAVED.
        host.serve(FEED, feed("Bo Host", "Episode 3: Seas", "http://podcast11616.example.com/audio/ep3.mp3",
                "Episode 2: Rivers", EPISODE_2, "Episode 1: Lakes", EPISODE_1));
        shadowOf(podcast).clickMenuItem(R.id.refresh);
        host.runServices();
        assertEquals(4, rows(podcast));

        host.serve(FEED, null);
        podcast = (Podcast11616) StartApp.open(StartApp.launch(), "Podcast 11616");
        host.runServices();
        assertEquals(4, rows(podcast));
        assertEquals(PlaylistStatus.SAVED, Podcast11616_PlaylistManager.readStatus(podcast));
    }

    @Test
    public void anEpisodeOpensWithItsDetails() throws Exception {
        // Row 1 is the second of three rows, giving "2 of 3"; the duration and artist come from
        // the feed's itunes fields.
        Activity episode = openEpisode(podcast, 1, host);
        assertEquals("Episode 1: Lakes", AudioHost.text(episode, R.id.title_text));
        assertEquals("2 of 3", AudioHost.text(episode, R.id.track_text));
        assertEquals("About Episode 1: Lakes", AudioHost.text(episode, R.id.description_text));
        assertEquals("30:00", AudioHost.text(episode, R.id.time_total));
        assertEquals("Bo Host", AudioHost.text(episode, R.id.artist_text));
    }

    @Test
    public void playStreamsTheEpisode() throws Exception {
        Activity episode = episode();
        episode.findViewById(R.id.play).performClick();
        host.runServices();
        assertTrue(AudioHost.audioService().isPlaying());
        // Nothing is cached, so the episode is streamed from its URL.
        assertTrue(AudioHost.audioService().isStreaming());
        assertEquals(EPISODE_2, AudioHost.audioService().getCurrentItem().uri);
    }

    @Test
    public void theShuffleMenuTurnsShuffleOnAndOffForTheStreamedList() throws Exception {
        assertTheShuffleMenuTurnsShuffleOnAndOff(podcast, host);
    }

    @Test
    public void downloadAndPlayPlaysTheEpisodeFromTheCache() throws Exception {
        Activity episode = episode();
        // The cache path is marked playable before the combined choice, because playback starts
        // from the downloaded file.
        AudioHost.playable(cache().getFilePath(EPISODE_2));
        AudioHost.chooseFromMenu(episode, episode.findViewById(R.id.buttons), R.string.audio_context_menu_download_and_play);
        host.runServices();
        // The downloaded file holds exactly the served audio.
        assertEquals("rivers audio", new String(Files.readAllBytes(new File(cache().getFilePath(EPISODE_2)).toPath()), "UTF-8"));
        assertTrue(AudioHost.audioService().isPlaying());
        assertTrue(AudioHost.audioService().isCachedPlayback());
    }

    @Test
    public void aCancelledDownloadLeavesNothingInTheCache() throws Exception {
        Activity episode = episode();
        // Both choices are made before any service runs, and the episode must end CANCELLED with
        // no file.
        AudioHost.chooseFromMenu(episode, episode.findViewById(R.id.buttons), R.string.audio_context_menu_download);
        AudioHost.chooseFromMenu(episode, episode.findViewById(R.id.buttons), R.string.audio_context_menu_cancel_download);
        host.runServices();
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getStatus(EPISODE_2));
        assertEquals("Cancelled", AudioHost.text(episode, R.id.status_text));
        assertFalse(new File(cache().getFilePath(EPISODE_2)).exists());
    }

    @Test
    public void deletingADownloadedEpisodeFromTheListRemovesItsFile() throws Exception {
        // The row menu downloads the episode, and the same row's menu then deletes it.
        AudioHost.chooseFromRowMenu(podcast, 0, R.string.audio_context_menu_download);
        host.runServices();
        assertTrue(cache().isCached(EPISODE_2));
        AudioHost.chooseFromRowMenu(podcast, 0, R.string.audio_context_menu_delete);
        // Deletion is awaited by polling the cache rather than by runServices.
        host.waitFor(() -> !cache().isCached(EPISODE_2));
        assertFalse(new File(cache().getFilePath(EPISODE_2)).exists());
        assertEquals(podcast.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesAnEpisode() {
        // Row 1 is Episode 1. The share text wraps the author and date in parentheses, so only its
        // start and end are checked.
        AudioHost.chooseFromRowMenu(podcast, 1, R.string.audio_context_menu_share);
        String shared = shadowOf(podcast).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Listening to Episode 1: Lakes (Bo Host, "));
        assertTrue(shared, shared.endsWith(") " + EPISODE_1));
    }

    @Test
    public void sharingAnEpisodeWhoseDateCannotBeReadLeavesTheDateOut() throws Exception {
        // With the date unreadable, only the author stays in the parentheses.
        assertEquals("Listening to Episode 1: Lakes (Bo Host) " + EPISODE_1,
                shareWithAnUnreadableDate(podcast, host, FEED, feed("Bo Host", "Episode 1: Lakes", EPISODE_1)));
    }

    @Test
    public void upReturnsToTheRoot() {
        shadowOf(podcast).clickMenuItem(android.R.id.home);
        // Up starts the root activity and finishes the podcast screen.
        assertEquals(Activity000.class.getName(), shadowOf(podcast).getNextStartedActivity().getComponent().getClassName());
        assertTrue(podcast.isFinishing());
    }
}
