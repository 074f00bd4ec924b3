/*
 * Runs playlist load, expand and save jobs one at a time on a worker thread and reports each
 * outcome with a local broadcast. onHandleIntent picks the job from the intent action. LOAD reads
 * a file through Playlist.PlaylistLoader and can reject it as stale by age. EXPAND builds a new
 * playlist from four string-array resources on top of the current one, and SAVE writes the current
 * playlist to a file. Every step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static helpers such as isLoading can read progress from any Context.
 * CANCEL is acted on in onStartCommand on the main thread, not in the job queue.
 */
package com.mivorio.dev331365.app396518;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio84228_PlaylistManager extends IntentService {
    /**
     * Obtained in onCreate; every success and error broadcast goes through it, so results reach
     * only receivers in this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; setStatus also copies it to SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist outlives this service instance and is what EXPAND and SAVE operate
     * on.
     */
    private static Playlist currentPlaylist;
    /**
     * Set once by a CANCEL in onStartCommand; nothing shown resets it, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;

    public static final String ACTION_LOAD = "com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev331365.app396518.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev331365.app396518.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev331365.app396518.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev331365.app396518.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev331365.app396518.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev331365.app396518.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev331365.app396518.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev331365.app396518.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.broadcast.ERROR";

    private static final String PREFS_NAME = "com.mivorio.dev331365.app396518.Radio84228.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    public Radio84228_PlaylistManager() {
        super("Radio84228_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns the staleness check in loadPlaylist off, unlike a LOAD
     * intent without the extra, which gets one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio84228_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Returns null unless the file opens, the loader is neither cancelled nor failed, and the file
     * is fresh enough; each outcome except cancel or loader error sets its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader == null)
            return playlist;

        try {
            // Taken before open, so the age is measured from the start of this load.
            long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            // Leaves the status at LOADING; onHandleIntent then reports CANCELLED_LOADING if the
            // loader was cancelled, or a NOT_LOADED broadcast carrying LOADING if it only failed.
            if(playlistLoader.isCancelled() || playlistLoader.hasError()) {

            } else {
                long age = now - playlistLoader.lastModified;
                // With the one-day default of 86400000 ms, a file modified 25 hours ago has age
                // 90000000 and is STALE; a negative age (modified time after now) is also STALE,
                // and maxAgeMillis of 0 or less skips the test.
                if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);

                } else {
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch(FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Falls back to UNKNOWN when no status was ever stored; Enum.valueOf throws if the stored text
     * is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Shared by the ACTION_ and BROADCAST_ names, but not by the EXTRA_ keys, which lack the
     * Radio84228 part.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING; an IOException from write falls through to the same path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the shared loader means onDestroy and CANCEL act on this writer from now
            // on.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null)
                return;

            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists it, so readStatus elsewhere sees the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before the next step of
                // the job runs.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which job failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set here, since onCreate runs before any onHandleIntent that broadcasts.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while SAVING so a write in progress is not cancelled; the
        // expander is cancelled in any status.
        if(status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }

        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action)) {
                // Set before the filename check so the error broadcast below reports ERROR_LOADING
                // rather than a stale earlier status.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist result = loadPlaylist(filename, maxAge);

                // Also counts an expander cancelled during an earlier EXPAND handled by this
                // instance, since the field keeps the last expander.
                if(cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result means STALE, NOT_FOUND, ERROR_LOADING or a failed loader; the
                // status extra lets the receiver tell them apart.
                if(result == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    return;
                }

                if(result != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before sending so receivers calling getCurrentPlaylist see the new
                    // playlist.
                    currentPlaylist = result;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = Radio84228_PlaylistManager.currentPlaylist;
                if(playlist != null) {

                    String playlistId = playlist.id;

                    // A missing extra leaves 0, which getStringArray below rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving; a null one passes this test, and
                    // savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    // Checked before any resource work so a cancel that arrived earlier skips the
                    // expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The constructor takes only id and name, so the remaining
                                // metadata is copied from the current playlist here.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.imageUrl = playlist.imageUrl;
                                expander.subtitle = playlist.subtitle;
                                expander.description = playlist.description;
                                expander.author = playlist.author;

                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel from onStartCommand or onDestroy that arrived during
                    // expand; uses the id captured before the playlist could change.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }


                    if(expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the playlist as it was before expanding, since
                        // currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(playlist);

                        if(expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expanded;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast, so the status moves on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }

                // Reached only when there is no current playlist, so the error carries neither
                // filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null current playlist ends in ERROR_SAVING with an error broadcast.
                savePlaylist(Radio84228_PlaylistManager.currentPlaylist, filename);

            } else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect at once even while
     * onHandleIntent is busy with an earlier job; stopSelf then leads to onDestroy, which cancels
     * the loader or expander again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if(playlistLoader != null)
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            if(playlistExpander != null)
                playlistExpander.cancel();

            stopSelf();
        }

        // super queues every intent, CANCEL included, for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);

    }
}
