/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. The latest loaded or expanded playlist is kept in a
 * static field that other components read through getCurrentPlaylist. Every status change is also
 * written to private shared preferences, so the static readStatus helpers can report progress
 * without binding to the service. Expanding works on whatever playlist is current, so a load or
 * setCurrentPlaylist must come first, and an expand can chain a save of its result. Cancel
 * requests skip the queue and flag the running loader or expander directly.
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

public class Radio234840_PlaylistManager extends IntentService {

	/**
	 * Preference file that holds the persisted status; readStatus and writeStatus must use the
	 * same name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev331365.app396518.Radio234840.PlaylistManager";

    /**
     * Each action string is getPrefix() followed by a short suffix such as action.LOAD.
     */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Results are sent only through LocalBroadcastManager with the default category, so receivers
     * must register with the local manager for these actions.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_FILENAME = "com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev331365.app396518.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev331365.app396518.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev331365.app396518.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev331365.app396518.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev331365.app396518.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev331365.app396518.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev331365.app396518.PlaylistManager.extra.STATUS";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy read
     * them on the main thread to cancel; each load and each save replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * 24*60*60*1000 = 86,400,000 ms; the L suffixes keep the product in long arithmetic.
     */
    private static final long MILLISECS_PER_DAY = 24L*60L*60L*1000L;
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev331365.app396518.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Used when a load intent carries no max-age extra, so a playlist older than one day then
     * counts as stale.
     */
    private static final long DEFAULT_RENEWAL_AGE_MILLISECS = MILLISECS_PER_DAY;
    /**
     * Any max age at or below zero makes loadPlaylist skip the age check.
     */
    private static final long NO_RENEWAL_AGE_MILLISECS = 0;

    /**
     * Static so it outlives each service instance, because IntentService stops once its queue is
     * empty; set on a successful load or expand.
     */
    private static Playlist currentPlaylist;

	/**
	 * Set on the main thread by a cancel request and checked by the worker between steps.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status given to setStatus; broadcasts read it, so callers set the
	 * status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Broadcast manager used to send local broadcasts */
    private LocalBroadcastManager broadcastManager;


	public Radio234840_PlaylistManager() {
		super("Radio234840_PlaylistManager");
	}

	/*
	 * API helpers
	 */

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service, so passing it to startService queues it for
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio234840_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_RENEWAL_AGE_MILLISECS);  // A max age of zero disables the staleness check
        return intent;
    }

	/**
	 * Reads the status that writeStatus persisted, so any component can see the service's
	 * progress; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    static void setCurrentPlaylist(Playlist playlist) {
        Radio234840_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status afresh on each call rather than the service's own
     * field.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        return "com.mivorio.dev331365.app396518.Radio234840.PlaylistManager.";
    }

	/*
	 * Lifecycle methods
	 */

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the broadcast manager instance used to send intent broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because onHandleIntent runs queued intents one
        // by one and would see a cancel only after the current work ends. The intent still goes to
        // super and is queued, and onHandleIntent then ignores it.
        if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
    			// stopSelf leads to onDestroy, which repeats the cancellation for any loader or
    			// expander still running or pending.
    			stopSelf();
    		}
        }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    public void onDestroy() {
		// The loader is not cancelled while saving, so a write in progress can finish even as the
		// service is destroyed.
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
        		// LOADING is persisted first so isLoadingOrExpanding reports true while the file
        		// is read.
        		setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Defaults to one day when the extra is missing; createLoadIntent always sets
    			// zero, which disables the check.
    			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_RENEWAL_AGE_MILLISECS);
    			if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    		        broadcastError(filename, null);
    			} else {
    				// Returns null when the file is stale, missing, unreadable or the loader was
    				// cancelled; loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING along
    				// the way.
    				Playlist playlist = loadPlaylist(filename, maxAge);
    				// Any cancel signal, whether the flag or a cancelled loader or expander held
    				// by this instance, overrides the result and reports CANCELLED_LOADING.
    				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
    			        broadcastError(filename, null);
    				} else {
    		    		if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE when the file is
                            // older than the max age, so receivers can tell why nothing loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());  // Status as enum name
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
    			        } else {
    			    		if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so a receiver calling
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
    			    		}
    			        }
    				}
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		// Expansion always starts from the current playlist; with none set,
        		// ERROR_EXPANDING is reported and nothing else happens.
        		Playlist playlist = currentPlaylist;
        		if (playlist == null) {
    	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
    		        broadcastError(null, null);
        		} else {
        			// Kept so error broadcasts name the playlist the expansion started from.
        			String oldPlaylistId = playlist.id;
	    			// Each resource id defaults to 0 when its extra is missing; the four string
	    			// arrays are passed to expand together.
	    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// A save is chained only when the extra asks for it and the filename is not
	    			// empty; savePlaylist still rejects a null filename with ERROR_SAVING.
	    			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			Playlist newPlaylist = null;
	    			// Check cancelled
	    			if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, playlist.id);
				        return;
	    			} else if (playlist != null) {
	    				Resources resources = getResources();
	    				if (resources != null) {
	        				// A new expander is made for each request from the source id and name,
	        				// and author, image, description and link are copied onto it before
	        				// expanding so the built playlist keeps them.
	        				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	    					if (expander != null) {
	        					String[] files = resources.getStringArray(filesResId);
	        					String[] titles = resources.getStringArray(titlesResId);
	        					String[] descriptions = resources.getStringArray(descriptionsResId);
	        					String[] trackTypes = resources.getStringArray(trackTypesResId);
	        					expander.author = playlist.author;
	        					expander.imageUrl = playlist.imageUrl;
	        					expander.description = playlist.description;
	        					expander.link = playlist.link;
	        					newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	    					}
	    				}
	    			}
    				// Checked before the null test so a cancelled expansion reports
    				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
    				if (expander != null && expander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, oldPlaylistId);
    				} else if (newPlaylist == null) {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
				        broadcastError(null, oldPlaylistId);
			        } else {
    		    		setStatus(PlaylistStatus.EXPANDED);
    		    		// AudioService is notified with the playlist as it was before expansion;
    		    		// currentPlaylist is switched to the new one just below.
    		    		AudioService.onPlaylistExpanded(playlist);
    		    		if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
    		    		}
    		    		// The save runs in the same worker call, so the status moves from EXPANDED
    		    		// to SAVING and then to SAVED or ERROR_SAVING.
    		    		if (saveAfterExpanding) {
    		    			savePlaylist(newPlaylist, filename);
    		    		}
    			     }
        		}
    		} else if (ACTION_SAVE.equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saves whatever playlist is current; a null playlist or an empty filename ends in
    			// ERROR_SAVING.
    			savePlaylist(currentPlaylist, filename);
    		} else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
    		} 	
        }
	}

	/*
	 * Utility methods
	 */

	private void setStatus(PlaylistStatus status) {
		// The field and the preference are updated together so the broadcasts and the static
		// readers agree.
		this.status = status;
        writeStatus(STATUS_KEY, status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker moves on
                // and readStatus sees it.
                editor.commit();
            }
        }
	}

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening the file, and the age is that time minus the
                // loader's lastModified.
                long timeNow = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long playlistAge = timeNow - loader.lastModified;
                    // With a max age of one day (86,400,000) a file modified two days earlier has
                    // an age of 172,800,000 and is STALE; a negative age, where lastModified is
                    // after now, is also stale.
                    if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the caller stores it in
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

	private void savePlaylist(Playlist playlist, String filename) {
		// All bad inputs take one path: ERROR_SAVING, with the filename, possibly null, in the
		// error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
		} else {
    		setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later cancel or onDestroy sees this writer;
            // onDestroy leaves it running because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
    			try {
    				loader.write(this, filename);
    	    		setStatus(PlaylistStatus.SAVED);
    		        broadcastPlaylistSaved(filename);
    			} catch (IOException e) {
    				e.printStackTrace();
    	    		setStatus(PlaylistStatus.ERROR_SAVING);
    		        broadcastError(filename, null);
    			}
            }
		}
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The filename and id are added only when non-null, so receivers must allow for either extra
     * being absent; the status is always included.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());  // Status as enum name
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
