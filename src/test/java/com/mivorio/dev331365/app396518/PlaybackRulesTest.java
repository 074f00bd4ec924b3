/*
 * Checks the playlist manager service and the playlist rules under Robolectric. The ask helper
 * subscribes to the manager's four local result broadcasts and starts the service with an action,
 * a file name, a maximum age and the four track array resources. It then drains the started
 * services through AudioHost. Each answer pairs the broadcast name with the status the manager has
 * stored at that moment. savedList plants a list file of chosen content and age for the LOAD
 * cases.
 */
package com.mivorio.dev331365.app396518;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    /**
     * Action and broadcast names are built on this prefix; the receiver strips it plus
     * "broadcast." so only the result name, such as PLAYLIST_LOADED, is kept.
     */
    private static final String MANAGER = "com.mivorio.dev331365.app396518.Radio84223.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev331365.app396518.PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();

    /** Sends the manager one request and returns "BROADCAST STATUS" of what it answers. */
    private List<String> ask(String action, String filename, long maxAge) throws Exception {
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so adding the default category lets answers that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The status is read when the broadcast arrives, so each answer shows the status
                // stored alongside that result.
                answers.add(intent.getAction().substring(MANAGER.length() + "broadcast.".length()) + " "
                        + Radio84223_PlaylistManager.readStatus((android.content.ContextWrapper) context.getApplicationContext()));
            }
        }, filter);
        // The host exists only for this one request; try-with-resources closes it even when the
        // service run throws.
        try (AudioHost host = new AudioHost()) {
            context.startService(new Intent(MANAGER + "action." + action, null, context, Radio84223_PlaylistManager.class)
                    .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio84223_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio84223_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio84223_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio84223_track_types));
            // The answers list is filled while the services run here, so it is returned only after
            // this call.
            host.runServices();
        }
        return answers;
    }

    private File savedList(String json, long age) throws Exception {
        File file = new File(context.getFilesDir(), "list.json");
        try (FileWriter out = new FileWriter(file)) {
            out.write(json);
        }
        // Backdating the modification time sets the file's age: a file two days old checked
        // against a one-day maximum is reported STALE.
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    @Test
    public void managerReportsWhyNoListWasLoaded() throws Exception {
        // No list.json exists yet, so the answer is NOT_FOUND.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", ask("LOAD", "list.json", 86400000L).toString());
        savedList("{\"id\":\"a.B\",\"items\":[]}", 2 * 86400000L);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", ask("LOAD", "list.json", 86400000L).toString());
        // A maximum age of 0 loads the same two-day-old file as FRESH, so in these expectations 0
        // turns the age check off.
        assertEquals("[PLAYLIST_LOADED FRESH]", ask("LOAD", "list.json", 0).toString());
        savedList("<html>not a list</html>", 0);
        // The file exists but is not a list, so the failure is ERROR_LOADING rather than
        // NOT_FOUND.
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", ask("LOAD", "list.json", 0).toString());
    }

    @Test
    public void managerCannotExpandWithoutAListOrWhenALinkFails() throws Exception {
        // With no current playlist, EXPAND has nothing to expand and answers ERROR.
        Radio84223_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[ERROR ERROR_EXPANDING]", ask("EXPAND", "", 0).toString());
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = Radio84223.class.getName();
        Radio84223_PlaylistManager.setCurrentPlaylist(expander.build());
        assertEquals("[ERROR ERROR_EXPANDING]", ask("EXPAND", "", 0).toString()); // the .pls link answers 404
    }

    @Test
    public void statsPageIsReadOrRefused() {
        // Fields are comma-separated. The first is current listeners, the fifth unique listeners
        // and the sixth the bitrate. Everything after the sixth comma is the song title, commas
        // included.
        StreamStats stats = StreamStats.parse("<html><body>3,1,7,50,2,64,Songs, old and new</body></html>");
        assertEquals(3, stats.currentListeners);
        assertEquals(2, stats.uniqueListeners);
        assertEquals(64, stats.bitrate);
        assertEquals("Songs, old and new", stats.getSongTitle());
        // Non-numeric fields make parse return null rather than a partly filled object.
        assertNull(StreamStats.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
    }

    @Test
    public void nextTrackFollowsTheRepeatMode() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        Playlist playlist = expander.addTracks(context, R.array.Radio84223_track_files, R.array.Radio84223_track_titles,
                R.array.Radio84223_track_descriptions, R.array.Radio84223_track_types).build();
        // From index 2, which these expectations treat as the last track, AUTOMATIC under the
        // default repeat mode stops with -1, while MANUAL wraps to 0.
        playlist.setCurrentIndex(2);
        assertEquals(-1, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.next(Playlist.AdvanceMode.MANUAL));
        // next also moves the current index. After the MANUAL step the index is 0, so ONE_TRACK
        // repeats 0 automatically, but MANUAL still steps on to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, playlist.next(Playlist.AdvanceMode.MANUAL));
        // ALL_TRACKS wraps AUTOMATIC from index 2 back to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
    }
}
