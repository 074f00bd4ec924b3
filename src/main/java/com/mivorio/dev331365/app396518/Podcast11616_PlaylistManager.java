/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A load reads a named file through a
 * Playlist.PlaylistLoader, can reject it as stale by age, and stores the result in the static
 * loadedPlaylist. Expand and save then work on that playlist, so a load or setCurrentPlaylist must
 * come first. Progress is kept in the volatile status field and in a private SharedPreferences
 * entry, which the static is...Expanding helpers read from other components. Cancel intents are
 * caught in onStartCommand on the main thread, which flags the running loader or expander.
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

public class Podcast11616_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager";
    /**
     * Handed to other classes through getKeyPrefix.
     */
    private static final String KEY_PREFIX = "com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.";
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev331365.app396518.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev331365.app396518.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev331365.app396518.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev331365.app396518.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev331365.app396518.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev331365.app396518.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev331365.app396518.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev331365.app396518.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance. Load and expand write it on the worker thread,
     * and expand and save read it there; other classes use setCurrentPlaylist and
     * getCurrentPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Once set, it stays true for the life of this instance, so every later load or expand handled
     * by the same instance reports cancellation.
     */
    private volatile boolean cancelRequested;

    private LocalBroadcastManager broadcaster;

    public Podcast11616_PlaylistManager ()   {
        super("Podcast11616_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAge > 0.
     * Without this extra, onHandleIntent would fall back to 86400000 ms (one day).
     */
    static Intent createLoadIntent (Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast11616_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /* Methods that can be called by the app to read the progress of the manager */

    static boolean isSavingOrExpanding (ContextWrapper cw) {
        // These helpers read the persisted status, not the service field, so callers need no
        // service instance. They see whatever status was written last, even after the service has
        // stopped.
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding (ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding (ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Keeps the in-memory and persisted status in step. Every call happens on the worker thread,
     * so the synchronous commit in saveStatus does not block the UI.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus (ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = cw.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void saveStatus (String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    public static String getKeyPrefix () {
        return KEY_PREFIX;
    }

    /**
     * Carries the current status name, so receivers can tell failures apart, such as ERROR_LOADING
     * and CANCELLED_EXPANDING. The file name and playlist id are added only when the caller knows
     * them.
     */
    private void broadcastError (String fileName, String playlistId) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved (String fileName) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /* Playlist load/save methods */

    static void setCurrentPlaylist (Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist () {
        return loadedPlaylist;
    }

    /**
     * Returns null when the file is stale or missing, on an IOException, or when the loader
     * reports cancellation or an error. In that last case no status is set here, so it stays
     * LOADING. The time is taken before open, so the time spent opening is not counted in the age.
     */
    private Playlist loadPlaylist (String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = now - loader.lastModified;
                    // Worked case: maxAge 86400000 and a file modified 25 hours ago give age
                    // 90000000 > maxAge, so the status is STALE. A negative age, from a
                    // modification time in the future, is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Null or empty input is rejected with ERROR_SAVING and an error broadcast. The loader is kept
     * in the field so onDestroy can see it, and onDestroy leaves it running while the status is
     * SAVING.
     */
    private void savePlaylist (Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // onCreate runs before any intent is delivered, so broadcaster is set before
        // onHandleIntent or the broadcast helpers use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // A save in progress is left to finish. Only a running or pending load is switched to
        // cancel mode.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String file = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // The one-day default applies only to intents built without this extra;
                // createLoadIntent always supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (file == null || "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                    return;
                }
                Playlist playlist = loadPlaylist(file, maxAge);
                // Cancellation wins even if a playlist was read, and loadedPlaylist is then left
                // unchanged. The expander check also covers an expand cancelled earlier on this
                // instance.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(file, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is replaced only on success; loadPlaylist has already set
                        // FRESH.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, file);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The broadcast status tells why. For example, STALE or NOT_FOUND, or LOADING
                    // when the loader reported an error without throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, file);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistIn = loadedPlaylist;
                if (playlistIn == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistIn.id;
                Playlist playlistOut = null;

                // All four ids must be supplied. 0 is not a valid resource id, so getStringArray
                // would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // A null file name passes the empty-string test. With the save flag set,
                // savePlaylist then rejects it with ERROR_SAVING after the expand succeeds.
                boolean saveFile = (! "".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancel that arrived before this point skips the expand entirely.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIn.id);
                    return;
                } else if (playlistIn != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlistIn.id, playlistIn.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander starts from the current playlist's four lists before
                            // the resource arrays are passed to expand.
                            expander.files = playlistIn.files;
                            expander.descriptions = playlistIn.descriptions;
                            expander.titles = playlistIn.titles;
                            expander.trackTypes = playlistIn.trackTypes;

                            playlistOut = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expand returns, so a cancel that arrives during the expand wins
                // over any result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlistOut != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlistIn);
                    if (playlistOut != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers calling getCurrentPlaylist
                        // get the expanded playlist.
                        loadedPlaylist = playlistOut;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistOut.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast. The status then moves from
                    // EXPANDED to SAVING, and on to SAVED or ERROR_SAVING.
                    if (saveFile) {
                        savePlaylist(playlistOut, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever loadedPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
        // handles queued intents one by one. Only this path can reach work already in progress.
        // stopSelf leads to onDestroy, and super still queues the cancel intent, which
        // onHandleIntent ignores.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
