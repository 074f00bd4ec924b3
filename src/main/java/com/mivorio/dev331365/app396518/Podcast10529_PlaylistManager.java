/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file through a PlaylistLoader, EXPAND builds a new playlist from string-array resources
 * with a PlaylistExpander, and SAVE writes the current playlist. Each step records its
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static status
 * queries can read the last state from any context without a live service. Results go out as local
 * broadcasts whose actions share getActionPrefix(). A successful load or expand replaces the
 * static currentPlaylist, which EXPAND and SAVE take as input. A CANCEL intent is caught in
 * onStartCommand before it is queued, and it flags cancellation and stops the running loader or
 * expander.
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

/**
 * The PlaylistManager, an {@link IntentService}, is used to load, save and expand playlists.
 *
 */
public class Podcast10529_PlaylistManager extends IntentService {
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so the failure status must be set before those calls.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; it is only ever set to true, so it stays set for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * One instance serves both reading and writing; whichever operation ran last owns it, and
	 * cancel handling acts on that instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Kept after an EXPAND finishes; the LOAD path also checks whether it is cancelled.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it is shared across service instances and with callers of the static accessors;
	 * EXPAND and SAVE read it, and LOAD and EXPAND replace it on success.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set in onCreate; every broadcast method depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	
	
	
	public Podcast10529_PlaylistManager() {
		super("Podcast10529_PlaylistManager");
	}

	
	/**
	 * Every intent action and broadcast action is this prefix plus a suffix such as "action.LOAD",
	 * and the comparisons in onStartCommand and onHandleIntent rebuild the same concatenation.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev331365.app396518.Podcast10529.PlaylistManager.";
	}
	

	/**
	 * Builds an explicit LOAD intent; the max age of 0 makes loadPlaylist accept the file at any
	 * age, instead of using the one-day default that applies when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast10529_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", playlistFilename);
		loadIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return loadIntent;
	}
	
	
	
	
	/**
	 * Updates the field and persists the name under STATUS with a synchronous commit, so getStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;		
		putStatus("STATUS", status);
	}
	
	
	/**
	 * Seeds the playlist that a later EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Reads the persisted status rather than the field, so it works without a running service and
	 * returns UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException if the
	 * stored text names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences statusSettings = contextWrapper.getSharedPreferences("com.mivorio.dev331365.app396518.Podcast10529.PlaylistManager", Context.MODE_PRIVATE);
		
		if ( statusSettings != null ){
			if ( statusSettings.contains("STATUS") ) {
				String status = statusSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				loadedStatus = PlaylistStatus.valueOf(status);
			}
		}
		return loadedStatus;
	}
	
	
	/**
	 * Returns true if the PlaylistManager has the last saved status EXPANDING
	 * 
	 * @param contextWrapper The ContextWrapper used for getting the SharedPreferences
	 * @return true if last status is EXPANDING, false otherwise
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		
		return (currentStatus == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Returns true if the PlaylistManager has the last saved status LOADING or EXPANDING
	 * 
	 * @param contextWrapper The ContextWrapper used for getting the SharedPreferences
	 * @return true if last status is LOADING or EXPANDING, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Returns true if the PlaylistManager has the last saved status SAVING or EXPANDING
	 * 
	 * @param contextWrapper The ContextWrapper used for getting the SharedPreferences 
	 * @return true if last status is SAVING or EXPANDING, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Needs the service's context, which is usable from onCreate on.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, on the main thread, because onHandleIntent handles intents one
		// at a time and would only reach it after the running work had finished.
		if ( (intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) ) {
			cancelled = true;
			
			if ( loader != null ) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			
			if ( expander != null ) {
				expander.cancel();
			}
			
			// Stopping leads to onDestroy, which also cancels a loader or expander that is still
			// running or pending.
			stopSelf();
		}
		
		// The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a write in progress is not cut off when the
		// service is destroyed.
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null && (loader.isRunning() || loader.isPending()) ) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		
		if ( expander != null && (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if ( workIntent != null ) {
			String action = workIntent.getAction();
			
			if ( (getActionPrefix() + "action.LOAD").equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
					
				String loadFilename = workIntent.getStringExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAgeMs = workIntent.getLongExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ( loadFilename != null && !"".equals(loadFilename) ) {
					Playlist loadedPlaylist = loadPlaylist(loadFilename, maxAgeMs);
					
					// Cancellation is tested after loading returns: the service flag, a cancelled
					// loader or a cancelled leftover expander each turn the result into
					// CANCELLED_LOADING, even when a playlist was read.
					if ( !cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()) ) {
						// A null result leaves the status at STALE, NOT_FOUND or ERROR_LOADING, or
						// still at LOADING if the loader reported an error; that status goes out
						// in the not-loaded broadcast.
						if ( loadedPlaylist != null ) {
							if ( loadedPlaylist != null ) {
								Intent broadcastIntent = new Intent();
								
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Replaced before broadcasting so receivers can fetch the new
								// playlist through getCurrentPlaylist.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", loadFilename);
								broadcastIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Broadcast the status that kept the playlist from loading
							broadcastIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", loadFilename);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(loadFilename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFilename, null);
				}
			}
			else if ( (getActionPrefix() + "action.EXPAND").equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				// A local copy of the static playlist, so the input stays the same even if
				// setCurrentPlaylist is called during expansion.
				Playlist inputPlaylist = currentPlaylist;
				String originalPlaylistId = null;
				
				if ( inputPlaylist != null ) {
					originalPlaylistId = inputPlaylist.id;
					
					// Each id names a string-array resource, and the four arrays are passed to
					// expand together; a missing extra gives 0.
					int fileSrcResId = workIntent.getIntExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleSrcResId = workIntent.getIntExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descSrcResId = workIntent.getIntExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = workIntent.getIntExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
							
					boolean shouldSave = false;
					String saveFilename = workIntent.getStringExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so shouldSave can still be true;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					if ( !"".equals(saveFilename) ) {
						shouldSave = workIntent.getBooleanExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
						
					// Checked before any work, so a CANCEL that arrived earlier skips expansion
					// entirely.
					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Doesn't matter what the filename is as we aren't saving the playlist
						broadcastError(null, inputPlaylist.id);
						return;
					}
					else if ( inputPlaylist != null ) {
						Resources res = getResources();
						if ( res != null ) {
							// Stored in the field before expand runs, so onStartCommand and
							// onDestroy can cancel it mid-expansion.
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							
							if ( expander != null ) {
								String[] fileSrcArray = res.getStringArray(fileSrcResId);
								String[] titleSrcArray = res.getStringArray(titleSrcResId);
								String[] descSrcArray = res.getStringArray(descSrcResId);
								String[] trackTypeArray = res.getStringArray(trackTypesResId);
								
								// Metadata is copied from the input playlist; the tracks come only
								// from the resource arrays.
								expander.author = inputPlaylist.author;
								expander.imageUrl = inputPlaylist.imageUrl;
								expander.description = inputPlaylist.description;
								expander.copyright = inputPlaylist.copyright;
								
								expandedPlaylist = expander.expand(fileSrcArray, titleSrcArray, descSrcArray, trackTypeArray).build();
							}
						}
					}
						
					// Cancellation takes precedence over a result: a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Doesn't matter what the filename is as we aren't saving the playlist
						broadcastError(null, originalPlaylistId);
					}
					else if ( expandedPlaylist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is given the input playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(inputPlaylist);
						
						if ( expandedPlaylist != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;
							
							broadcastIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if ( shouldSave ) {
							// This method will set the status to SAVING, then SAVED (or ERROR_SAVING)
							savePlaylist(expandedPlaylist, saveFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// Doesn't matter what the filename is as we aren't saving the playlist
						broadcastError(null, originalPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Doesn't matter what original playlist ID or filename are. The current playlist was null.
					broadcastError(null, null);
				}
			}
			else if ( (getActionPrefix() + "action.SAVE").equals(action) ) {
				// savePlaylist sets SAVING again itself; a null current playlist or a null or
				// empty filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, workIntent.getStringExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME"));
			}
			else if ( (getActionPrefix() + "action.CANCEL").equals(action) ) {
				// Cancelling is handled in onStartCommand()
			} 
		}
	}
	
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev331365.app396518.Podcast10529.PlaylistManager", Context.MODE_PRIVATE);
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Opens the file first to get its lastModified time and reads it only if it is fresh. With
	 * maxAge 86400000, a file modified 3600000 ms ago gives a freshness of 3600000, so it is read
	 * and the status becomes FRESH. One modified two days ago gives 172800000, so the status
	 * becomes STALE and null is returned. A file dated in the future gives a negative freshness
	 * and also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		PlaylistStatus loadFailureCode = null;
		
		if ( loader != null ) {			
			try {
				// Taken before open, so the time spent opening does not count against the file's
				// age.
				long now = System.currentTimeMillis();
				
				loader.open(this, filename);
				
				// If the loader was cancelled or reports an error, nothing is read and the status
				// stays LOADING.
				if ( !loader.isCancelled() && !loader.hasError() ) {
					long fileFreshness = 0;
					fileFreshness = now - loader.lastModified;
					
					// A max age of zero or less accepts a file of any age
					if ( maxAge <= 0 || (fileFreshness >= 0 && fileFreshness <= maxAge) ) {
						newPlaylist = loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} 
			catch (FileNotFoundException exFileNotFound) {
				loadFailureCode = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException exIO) {
				exIO.printStackTrace();
				loadFailureCode = PlaylistStatus.ERROR_LOADING;
			}
			
			if ( loadFailureCode != null ) {
				setStatus(loadFailureCode);
			}
		}
		
		return newPlaylist;
	}

	
	/**
	 * Success returns early after the SAVED broadcast. A null playlist, a null or empty filename,
	 * or an IOException from write all fall through to ERROR_SAVING and an error broadcast that
	 * carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			
			// Yes, we're using the PlaylistLoader for saving playlists, too.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if ( loader != null ) {
				try {
					loader.write(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					
					return;
				} 
				catch (IOException exIO) {
					exIO.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	

	/**
	 * The status extra comes from the field, so callers set the failure status first; the filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcastIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.STATUS", status.name());
		if ( filename != null ) {
			errorBroadcastIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", filename);
		}
		
		if ( playlistId != null ) {
			errorBroadcastIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(errorBroadcastIntent);
	}	
}
