/*
 * Drives the Podcast 10529 screens end to end against a fake host. Episodes are listed from a
 * served RSS feed, then opened, streamed, downloaded into the audio cache, cancelled, deleted,
 * seeked, shared and configured. Each test starts from openScreen, which serves a two-episode feed
 * and one episode's audio, launches the app, opens the podcast by name and runs the pending
 * services so the list is filled. After any tap that starts work, host.runServices must run before
 * asserting. The static helpers here are reused by the Podcast 11616 tests, so changes to them
 * affect both podcasts.
 */
package com.mivorio.dev331365.app396518;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Podcast10529Test {
    static final String FEED = "http://podcast10529.example.com/feed.xml";
    static final String EPISODE_2 = "http://podcast10529.example.com/audio/ep2.mp3";
    static final String EPISODE_1 = "http://podcast10529.example.com/audio/ep1.mp3";

    private AudioHost host;
    private Podcast10529 podcast;

    /** An RSS feed of the podcast's host; each episode is a title and its file. */
    static String feed(String author, String... episodes) {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Feed</title>"
                + "<itunes:author>" + author + "</itunes:author>");
        // Episodes come in title and URL pairs, so an odd count reads past the end and throws.
        // Every item gets the same pubDate and a 30:00 duration, which the detail and share tests
        // rely on.
        for (int i = 0; i < episodes.length; i += 2) {
            feed.append("<item><title>").append(episodes[i]).append("</title><description>About ").append(episodes[i])
                    .append("</description><pubDate>Tue, 02 Jan 2024 10:00:00 +0000</pubDate>")
                    .append("<itunes:duration>30:00</itunes:duration><enclosure url=\"").append(episodes[i + 1])
                    .append("\" type=\"audio/mpeg\"/></item>");
        }
        return feed.append("</channel></rss>").toString();
    }

    static int rows(Activity activity) {
        // getItemCount counts the adapter's data items, so rows that are off screen are included.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /** Taps the row and opens the episode screen it starts. */
    static Activity openEpisode(Activity list, int position, AudioHost host) throws Exception {
        // The click does not create the episode activity. It is built by StartApp from the next
        // started intent, and pending services run before it is returned.
        AudioHost.row(list, position).performClick();
        Activity episode = StartApp.start(shadowOf(list).getNextStartedActivity());
        host.runServices();
        return episode;
    }

    static AudioCacheService cache() {
        // Looks up the running AudioCacheService through StartApp; tests use it to read file
        // paths, progress and download states.
        return StartApp.service(AudioCacheService.class);
    }

    /** Streams the list's first episode, then turns shuffle on and off from the list's menu. */
    static void assertTheShuffleMenuTurnsShuffleOnAndOff(Activity list, AudioHost host) throws Exception {
        // A row is streamed first, so the audio service holds the list whose shuffle mode the menu
        // items change.
        AudioHost.chooseFromRowMenu(list, 0, R.string.audio_context_menu_stream);
        host.runServices();
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AudioHost.audioService().getShuffleMode());
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, AudioHost.audioService().getShuffleMode());
    }

    /** Serves the feed with a date that no form reads, refreshes the list and shares its first episode. */
    static String shareWithAnUnreadableDate(Activity list, AudioHost host, String url, String feed) throws Exception {
        // The replace matches only the fixed pubDate that feed writes, so the passed feed must
        // come from feed.
        host.serve(url, feed.replace("Tue, 02 Jan 2024 10:00:00 +0000", "Spring 2024"));
        shadowOf(list).clickMenuItem(R.id.refresh);
        // The refreshed feed must be loaded before sharing; otherwise row 0 still carries the
        // readable date.
        host.runServices();
        AudioHost.chooseFromRowMenu(list, 0, R.string.audio_context_menu_share);
        return shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Before
    public void openScreen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCacheMap("audio_cache.dat", null); // a new process: no cache kept in memory
        host = new AudioHost();
        host.serve(FEED, feed("Ann Host", "Episode 2: Tides", EPISODE_2, "Episode 1: Waves", EPISODE_1));
        host.serve(EPISODE_2, "tides audio");
        // Marks the episode URL as playable for the player; later tests mark downloaded copies the
        // same way, by file path.
        AudioHost.playable(EPISODE_2);
        // The podcast is opened by its title from the launched root screen, and runServices then
        // fills its list from the feed.
        podcast = (Podcast10529) StartApp.open(StartApp.launch(), "Podcast 10529");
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
        // The two feed episodes plus a Trailer row that the feed does not contain make three rows,
        // and the feed's order is kept.
        assertEquals(3, rows(podcast));
        assertEquals("Episode 2: Tides", ((TextView) AudioHost.row(podcast, 0).findViewById(android.R.id.text1)).getText());
        assertEquals("About Episode 1: Waves", ((TextView) AudioHost.row(podcast, 1).findViewById(android.R.id.text2)).getText());
        assertEquals("Trailer", ((TextView) AudioHost.row(podcast, 2).findViewById(android.R.id.text1)).getText());
    }

    @Test
    public void refreshReadsTheFeedAgainAndTheSavedListIsLoadedLater() throws Exception {
        // A third episode at the top of the feed makes four rows after refresh and is written into
        // the saved playlist file.
        host.serve(FEED, feed("Ann Host", "Episode 3: Currents", "http://podcast10529.example.com/audio/ep3.mp3",
                "Episode 2: Tides", EPISODE_2, "Episode 1: Waves", EPISODE_1));
        shadowOf(podcast).clickMenuItem(R.id.refresh);
        host.runServices();
        assertEquals(4, rows(podcast));
        assertTrue(new String(Files.readAllBytes(new File(podcast.getFilesDir(), "Podcast10529_playlist.json").toPath()),
                "UTF-8").contains("Episode 3: Currents"));

        // With the feed unreachable, reopening still shows four rows, so they come from the saved
        // file and the status reads SAVED.
        host.serve(FEED, null);
        podcast = (Podcast10529) StartApp.open(StartApp.launch(), "Podcast 10529");
        host.runServices();
        assertEquals(4, rows(podcast));
        assertEquals(PlaylistStatus.SAVED, Podcast10529_PlaylistManager.getStatus(podcast));
    }

    @Test
    public void aFeedThatFailsToLoadStopsTheRefreshAndKeepsTheList() throws Exception {
        host.serve(FEED, null);
        shadowOf(podcast).clickMenuItem(R.id.refresh);
        host.runServices();
        // A failed fetch sets ERROR_EXPANDING, removes the refresh item's spinner action view and
        // leaves the three rows in place.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast10529_PlaylistManager.getStatus(podcast));
        assertNull(MenuItemCompat.getActionView(shadowOf(podcast).getOptionsMenu().findItem(R.id.refresh)));
        assertEquals(3, rows(podcast));
    }

    @Test
    public void anEpisodeOpensWithItsDetails() throws Exception {
        // Row 1 is the second of three rows, hence "2 of 3". The total time comes from the feed's
        // itunes:duration and the artist from itunes:author.
        Activity episode = openEpisode(podcast, 1, host);
        assertEquals("Episode 1: Waves", AudioHost.text(episode, R.id.title_text));
        assertEquals("2 of 3", AudioHost.text(episode, R.id.track_text));
        assertEquals("About Episode 1: Waves", AudioHost.text(episode, R.id.description_text));
        assertEquals("30:00", AudioHost.text(episode, R.id.time_total));
        assertEquals("Ann Host", AudioHost.text(episode, R.id.artist_text));
        // The readable pubDate makes the date line visible.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
    }

    @Test
    public void thePlayingNotificationReopensTheEpisode() throws Exception {
        episode().findViewById(R.id.play).performClick();
        host.runServices();
        Notification playing = shadowOf(AudioHost.audioService()).getLastForegroundNotification();
        // The notification's content intent is started as an activity and must land on the episode
        // being played.
        Activity reopened = StartApp.start(shadowOf(playing.contentIntent).getSavedIntent());
        assertEquals("Episode 2: Tides", AudioHost.text(reopened, R.id.title_text));
    }

    @Test
    public void playStreamsTheEpisode() throws Exception {
        Activity episode = episode();
        episode.findViewById(R.id.play).performClick();
        host.runServices();
        assertTrue(AudioHost.audioService().isPlaying());
        // Nothing was downloaded, so playback is a stream of the episode URL.
        assertTrue(AudioHost.audioService().isStreaming());
        assertEquals(EPISODE_2, AudioHost.audioService().getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theShuffleMenuTurnsShuffleOnAndOffForTheStreamedList() throws Exception {
        assertTheShuffleMenuTurnsShuffleOnAndOff(podcast, host);
    }

    @Test
    public void aDownloadedEpisodeIsInTheCacheAndPlaysFromIt() throws Exception {
        Activity episode = episode();
        shadowOf(episode).clickMenuItem(R.id.download);
        host.runServices();
        // The cache decides where the file is stored; its content must equal what the host served.
        File file = new File(cache().getFilePath(EPISODE_2));
        assertEquals("tides audio", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getStatus(EPISODE_2));
        assertEquals("Downloaded", AudioHost.text(episode, R.id.status_text));
        // The cache state is also written to audio_cache.dat as JSON, so it outlives the in-memory
        // map that openScreen clears.
        assertTrue(new String(Files.readAllBytes(new File(episode.getFilesDir(), "audio_cache.dat").toPath()), "UTF-8")
                .contains("\"state\":\"DOWNLOADED\""));

        // Playback now reads the local file, so that path must be marked playable too.
        AudioHost.playable(file.getPath());
        episode.findViewById(R.id.play).performClick();
        host.runServices();
        assertTrue(AudioHost.audioService().isPlaying());
        assertTrue(AudioHost.audioService().isCachedPlayback());
    }

    @Test
    public void downloadAndPlayFromTheListPlaysTheDownloadedFile() throws Exception {
        // The cache path is known before the download, so it is marked playable ahead of the
        // combined download-and-play.
        AudioHost.playable(cache().getFilePath(EPISODE_2));
        AudioHost.chooseFromRowMenu(podcast, 0, R.string.audio_context_menu_download_and_play);
        host.runServices();
        assertTrue(cache().isCached(EPISODE_2));
        assertTrue(AudioHost.audioService().isPlaying());
        assertTrue(AudioHost.audioService().isCachedPlayback());
        assertEquals(EPISODE_2, AudioHost.audioService().getCurrentItem().uri);
    }

    @Test
    public void aCancelledDownloadLeavesNothingInTheCache() throws Exception {
        Activity episode = episode();
        // Download and cancel are both chosen before any service runs, and the result must be
        // CANCELLED with no file left.
        AudioHost.chooseFromMenu(episode, episode.findViewById(R.id.buttons), R.string.audio_context_menu_download);
        AudioHost.chooseFromMenu(episode, episode.findViewById(R.id.buttons), R.string.audio_context_menu_cancel_download);
        host.runServices();
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getStatus(EPISODE_2));
        assertEquals("Cancelled", AudioHost.text(episode, R.id.status_text));
        assertFalse(new File(cache().getFilePath(EPISODE_2)).exists());
    }

    @Test
    public void aFailedDownloadShowsItsErrorOnTheEpisodeAndTheList() throws Exception {
        // Serving null makes the episode fetch fail; the error shows as HTTP 404 on the status
        // line and in a toast.
        host.serve(EPISODE_2, null);
        Activity episode = episode();
        shadowOf(episode).clickMenuItem(R.id.download);
        host.runServices();
        assertEquals(CacheItem.CacheState.ERROR, cache().getStatus(EPISODE_2));
        assertEquals("Error: HTTP 404", AudioHost.text(episode, R.id.status_text));
        assertEquals("HTTP 404", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingADownloadedEpisodeRemovesItsFile() throws Exception {
        Activity episode = episode();
        shadowOf(episode).clickMenuItem(R.id.download);
        host.runServices();
        // The delete item is visible once the episode is downloaded.
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        shadowOf(episode).clickMenuItem(R.id.delete);
        // Deletion is awaited by polling the cache instead of by runServices.
        host.waitFor(() -> !cache().isCached(EPISODE_2));
        assertFalse(new File(cache().getFilePath(EPISODE_2)).exists());
        assertEquals("Deleted", AudioHost.text(episode, R.id.status_text));
        assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seekingAndRewindingMoveThePlayer() throws Exception {
        Activity episode = episode();
        episode.findViewById(R.id.play).performClick();
        host.runServices();
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Progress is in milliseconds and fromUser is true, so 90,000 ms seeks the player and is
        // shown as 1:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90_000, true);
        host.runServices();
        assertEquals(90_000, AudioHost.audioService().getPosition());
        assertEquals("1:30", AudioHost.text(episode, R.id.time_current));

        shadowOf(episode).clickMenuItem(R.id.rewind);
        host.runServices();
        // Rewind returns the player to 0 and also resets the progress the cache keeps for the
        // episode.
        assertEquals(0, AudioHost.audioService().getPosition());
        assertEquals(0, cache().getProgress(EPISODE_2));
    }

    @Test
    public void sharesTheEpisode() throws Exception {
        Activity episode = episode();
        shadowOf(episode).clickMenuItem(R.id.share);
        String shared = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The share text reads "Listening to title (author, date) url"; only the parts around the
        // date are checked.
        assertTrue(shared, shared.startsWith("Listening to Episode 2: Tides (Ann Host, "));
        assertTrue(shared, shared.endsWith(") " + EPISODE_2));
    }

    @Test
    public void theEpisodeScreenFollowsTheDefaultPlayModeSetInSettings() throws Exception {
        Activity episode = episode();
        shadowOf(episode).clickMenuItem(R.id.preferences);
        PodcastPreferences settings = (PodcastPreferences) StartApp.start(shadowOf(episode).getNextStartedActivity());
        ListPreference playMode = (ListPreference) ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
        // The play mode is set through the preference itself, and its summary shows the chosen
        // entry.
        playMode.setValue("DOWNLOAD");
        assertEquals("Download, then play", playMode.getSummary().toString());

        // The episode is opened again so the new default applies: play then downloads first and
        // plays from the cache.
        episode = episode();
        AudioHost.playable(cache().getFilePath(EPISODE_2));
        episode.findViewById(R.id.play).performClick();
        host.runServices();
        assertTrue(cache().isCached(EPISODE_2));
        assertTrue(AudioHost.audioService().isCachedPlayback());
    }

    @Test
    public void sharingAnEpisodeWhoseDateCannotBeReadLeavesTheDateOut() throws Exception {
        // Without a readable date, the parentheses hold only the author.
        assertEquals("Listening to Episode 1: Waves (Ann Host) " + EPISODE_1,
                shareWithAnUnreadableDate(podcast, host, FEED, feed("Ann Host", "Episode 1: Waves", EPISODE_1)));
    }

    @Test
    public void upReturnsToTheRoot() {
        shadowOf(podcast).clickMenuItem(android.R.id.home);
        // Up starts the root activity and finishes the podcast screen.
        assertEquals(Activity000.class.getName(), shadowOf(podcast).getNextStartedActivity().getComponent().getClassName());
        assertTrue(podcast.isFinishing());
    }
}
