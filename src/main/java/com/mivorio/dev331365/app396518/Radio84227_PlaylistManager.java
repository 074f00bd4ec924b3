/*
 * Background service that loads, expands and saves a playlist on IntentService's single worker
 * thread, one queued intent at a time, and reports each outcome through local broadcasts. A load
 * reads a named file and keeps it only if it is fresh enough. An expand builds a fuller playlist
 * from four string-array resources applied to the current playlist, and a save writes a playlist
 * to a file. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so the static is* helpers can check progress from outside the service. The static
 * currentPlaylist is the shared hand-off: loads and expands set it, expands and saves read it, so
 * an expand or save has nothing to work on until a load succeeds or setCurrentPlaylist is called.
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

public class Radio84227_PlaylistManager extends IntentService
{
    /**
     * Actions dispatched in onHandleIntent; queued intents run their branch one after another, in
     * arrival order.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILENAME = "com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev331365.app396518.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * CANCEL is intercepted in onStartCommand on the main thread, because on the worker queue it
     * would only run after the work it is meant to stop.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.action.CANCEL";

    /**
     * Volatile because the worker thread replaces them and onStartCommand and onDestroy read them
     * on the main thread to cancel work in progress; during a save, loader holds the writer.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrored to shared preferences by setStatus; broadcastPlaylistNotLoaded and broadcastError
     * copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and checked after each load and before each expand; it stays set for
     * the life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Prefix of the action and broadcast action strings used by this service.
     */
    public static String getNamePrefix()
    {
        return "com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.";
    }

    public Radio84227_PlaylistManager()
    {
        super("Radio84227_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a load started this way
     * accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio84227_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
     * already running on the worker thread. The cancel intent is still passed to super and queued,
     * where onHandleIntent ignores it, and stopSelf asks the service to stop, which leads to
     * onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left to finish
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        // A running or pending expansion is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // LOAD reports exactly one outcome: loaded, not loaded, or error (for a cancelled load
            // or a missing filename).
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit is 86400000 ms, which is 24 hours;
                // createLoadIntent always sets 0, which removes the limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a cancel that arrives mid-load
                    // discards even a playlist that was read, although loadPlaylist may already
                    // have called AudioService.onPlaylistLoaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null)
                    {
                        // Only this path updates currentPlaylist during a load, inside
                        // broadcastPlaylistLoaded.
                        broadcastPlaylistLoaded(filename, playlist.id, playlist);
                    }
                    else
                    {
                        // Reached for a stale, missing or unreadable file or a loader error; the
                        // broadcast carries whatever status loadPlaylist left.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on a snapshot of the static field, so a later setCurrentPlaylist
                // does not change the playlist being expanded.
                final Playlist currentPlaylistToExpand = currentPlaylist;
                if (currentPlaylistToExpand != null)
                {
                    final String playlistToExpandID = currentPlaylistToExpand.id;
                    // Resource IDs of four parallel string arrays; each defaults to 0 when its
                    // extra is missing.
                    final int filesResID = intent.getIntExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string is rejected here, so a null filename still enables the
                    // save, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filenameToSave) &&
                            intent.getBooleanExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before expansion starts aborts with
                    // CANCELLED_EXPANDING, before any expander is created.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistToExpand.id);
                        return;
                    }
                    else if (currentPlaylistToExpand != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // Storing the new expander in the field lets onStartCommand and
                            // onDestroy cancel this run.
                            expander = new Playlist.PlaylistExpander(currentPlaylistToExpand.id, currentPlaylistToExpand.name);
                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copy the current playlist's details to the expander
                                expander.itemTitle = currentPlaylistToExpand.itemTitle;
                                expander.description = currentPlaylistToExpand.description;
                                expander.author = currentPlaylistToExpand.author;
                                expander.imageUrl = currentPlaylistToExpand.imageUrl;

                                // Runs synchronously on the worker thread; onStartCommand may call
                                // cancel on the expander meanwhile, which the isCancelled check
                                // below detects.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

                            }
                        }
                    }
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandID);
                        return;
                    }
                    if (expandedPlaylist != null)
                    {
                        // AudioService is told about the original playlist, then the broadcast
                        // switches currentPlaylist to the expanded one, and only after that is the
                        // result saved, so a save failure does not undo the expansion.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylistToExpand);
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filenameToSave);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpandID);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever currentPlaylist holds at that moment.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Opens the file, checks its age against maxAgeMillis and reads it only when fresh; otherwise
     * returns null. NOT_FOUND, STALE or ERROR_LOADING is set where the cause is known. The new
     * loader goes into the field before opening, so a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Time is taken before open, so age is measured from when loading started.
                long nowMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasError())
                {
                    final long loadedMillis = loader.lastModified;
                    final long ageMillis = nowMillis - loadedMillis;

                    // Example: with maxAgeMillis 86400000 and a file modified 3600000 ms before
                    // nowMillis, the age is 3600000 and the file is FRESH; at an age of 90000000
                    // it is STALE. A negative age, meaning a timestamp after nowMillis, counts as
                    // STALE unless the limit is off.
                    if ((maxAgeMillis <= 0L) || ((ageMillis >= 0L && ageMillis <= maxAgeMillis)))
                    {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before the caller's cancellation check
                        // and broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                 // FileNotFoundException is a subclass of IOException, so it is caught first to
                 // report NOT_FOUND rather than ERROR_LOADING.
                 setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /**
     * Shared by SAVE and save-after-expand; writes playlistToSave to filename and broadcasts
     * either SAVED or an error. A null playlist or a null or empty filename fails before any
     * writer is created.
     */
    private void savePlaylist(Playlist playlistToSave, String filename)
    {
        if (playlistToSave == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The writer replaces the loader field, and while status is SAVING, onDestroy leaves it
        // running.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null)
        {
            return;
        }
        try
        {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // Keeps the volatile field and the persisted copy in step; commit writes synchronously, so
        // readStatus sees the new value once this returns.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * Reads the status persisted by setStatus, so callers need no service instance, and gives
     * UNKNOWN if nothing was saved yet. valueOf throws IllegalArgumentException if the stored name
     * matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev331365.app396518.Radio84227.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            savedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }
    private void saveStatus(String key, PlaylistStatus newStatus)
    {
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev331365.app396518.Radio84227.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, String playlistID, Playlist playlist)
    {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so receivers calling getCurrentPlaylist get the
        // new playlist; the intent carries only the filename and ID.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why loading failed, for example STALE or NOT_FOUND.
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        //NOTE: This doesn't set or receive any filenames.

        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces currentPlaylist with the expanded playlist before receivers run.
        currentPlaylist = playlist;
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is always sent, while filename and ID are added only when non-null, so receivers
        // must treat both as optional.
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
            intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }



    /**
     * Static, so it outlives each service instance and other classes can read or set it through
     * the accessors below.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * These helpers check the persisted status, so they reflect the last recorded step even when
     * no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
}
