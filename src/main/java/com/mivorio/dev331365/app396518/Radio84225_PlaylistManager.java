/*
 * Runs playlist jobs (load, expand, save, cancel) for one radio module as a queued background
 * service and reports each result through local broadcasts. Each job sets a status that is kept
 * both in a field and in private shared preferences, so static helpers can read it from any
 * context. The playlist that was last loaded or expanded is held in a static field that is shared
 * with other classes in the package. Expanding and saving both work on that shared playlist, so a
 * load or an expand must come first. A cancel request is handled as soon as it arrives and can
 * stop a job while the job is running.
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

public class Radio84225_PlaylistManager extends IntentService {

	/**
	 * Actions and result broadcasts share this prefix, and getActionPrefix exposes it so that
	 * receivers can match on it.
	 */
	private static final String ACTION_PREFIX =
			"com.mivorio.dev331365.app396518.Radio84225.PlaylistManager.";
	/** Prefix of the extras, which leaves out the radio module name */
	private static final String EXTRA_PREFIX =
			"com.mivorio.dev331365.app396518.PlaylistManager.";
	/** Load playlist */
	static public final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/** Cancel current activity */
	static public final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/** Expand playlist */
	static public final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/** Save playlist */
	static public final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Extras for loading, saving and expanding
	/** Maximum acceptable age in milliseconds of the loaded playlist; zero or less accepts any age */
	static public final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/** Name of file to load playlist from, or save playlist to. */
	static public final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/** Flag indicating if the expanded playlist should be saved after expanding
	 * a playlist */
	static public final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
			"extra.SAVE_AFTER_EXPANDING";

	// Extras for the EXPAND action
	static public final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
			"extra.DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
			"extra.TRACK_TYPES_RES_ID";

	// Extras for broadcasting status
	static public final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Carried by the loaded and expanded broadcasts, and by error broadcasts when the id of the
	 * old playlist is known.
	 */
	static public final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/** Action broadcast after a playlist has been successfully loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/** Action broadcast after a playlist failed to load. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** Action broadcast after a playlist has been successfully expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** Action broadcast after a playlist has been successfully saved. */
	public static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/** Action broadcast after an error occurs. */
	public static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";

	/** Status persisted as SharedPreference */
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance; the load and expand jobs replace it, and the
	 * save job writes it out.
	 */
	static private Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read in onDestroy and broadcastError; volatile so the main
	 * thread sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by both load and save jobs, so onDestroy and onStartCommand act on whichever job
	 * ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared, so any job that checks it later in the same
	 * instance reports a cancellation.
	 */
	private volatile boolean cancelled;

	public Radio84225_PlaylistManager() {
		super("Radio84225_PlaylistManager");
	}

	/**
	 * Builds a load request whose max age is 0, which accepts a file of any age; without that
	 * extra, onHandleIntent would apply its one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.mivorio.dev331365.app396518.Radio84225.PlaylistManager.action.LOAD", null,
				context, Radio84225_PlaylistManager.class);
		intent.putExtra(Radio84225_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio84225_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the file opens and is fresh enough; otherwise returns null
	 * and leaves the reason in status. The time is taken before the open call, so a slow open does
	 * not make the file look older. Example: with maxAge 86400000 and lastModified 90000000 ms in
	 * the past, the age is too large and the status becomes STALE. A negative age, from a file
	 * time in the future, is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus stat = null;
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader was cancelled or reported an error without throwing, stat stays
				// null and the status that the caller set is kept.
				if (!loader.isCancelled() && !loader.hasError()) {
					long age = now - loader.lastModified;
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Runs before the caller checks for cancellation, so the audio service may
						// get a playlist that is then reported as cancelled.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						stat = PlaylistStatus.STALE;
					}
				}
			} catch (FileNotFoundException e) {
				stat = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				stat = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
			if (stat != null) setStatus(stat);
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus saved; UNKNOWN is returned when nothing has been saved yet.
	 * The stored name must match a PlaylistStatus constant for valueOf to succeed.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev331365.app396518.Radio84225.PlaylistManager",
				Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(STATUS_KEY)) {
				String key = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				stat = PlaylistStatus.valueOf(key);
			}
		}
		return stat;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips writing and ends in ERROR_SAVING plus an
	 * error broadcast. A write that throws ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean okay = false;
		if ((playlist != null) && (filename != null) && (!filename.equals(""))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader kept from a load job, so onDestroy now sees this writer and,
			// while the status is SAVING, leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				okay = true;
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!okay) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Callers set the status before they broadcast, because broadcastError and the not-loaded
	 * broadcast read this field at send time.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		persistStatus(STATUS_KEY, stat);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent keyIntent = new Intent();
		keyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		keyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		keyIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(keyIntent);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev331365.app396518.Radio84225.PlaylistManager",
				Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call that runs after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent keyIntent = new Intent();
		keyIntent.setAction(BROADCAST_ERROR);
		keyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		keyIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) keyIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) keyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(keyIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; only a pending or running load is asked to cancel.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String extraFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age is 86400000 ms, which is one day.
				final long extraMaxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if ("".equals(extraFilename) || extraFilename == null) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(extraFilename, null);
				} else {
					Playlist playlist = loadPlaylist(extraFilename, extraMaxAgeMs);
					// Cancellation is checked before the result, so a cancel that arrives after a
					// successful read still reports CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(extraFilename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent keyIntent = new Intent();
							keyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							keyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success; a failed or stale
							// load keeps the previous one.
							setCurrentPlaylist(playlist);
							keyIntent.putExtra(EXTRA_FILENAME, extraFilename);
							keyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(keyIntent);
						}
					} else {
						Intent keyIntent = new Intent();
						keyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						keyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						keyIntent.putExtra(EXTRA_STATUS, status.name());
						keyIntent.putExtra(EXTRA_FILENAME, extraFilename);
						broadcastManager.sendBroadcast(keyIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = getCurrentPlaylist();
				if (oldPlaylist != null) {
					String oldPlaylistId = oldPlaylist.id;
					Playlist newPlaylist = null;
					// Each missing resource id defaults to 0 and is passed to getStringArray as it
					// is.
					final int extraFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int extraTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int extraDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int extraTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String extraFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename forces the flag off; a null filename still lets the
					// flag through, and savePlaylist then rejects it.
					final boolean extraSaveAfterExpanding = ("".equals(extraFilename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id,
									oldPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(extraFilesResId);
								String[] titles = res.getStringArray(extraTitlesResId);
								String[] descriptions = res.getStringArray(extraDescriptionsResId);
								String[] trackTypes = res.getStringArray(extraTrackTypesResId);
								// Description, shuffle mode, repeat mode and current index are
								// copied from the old playlist, so the expanded playlist keeps its
								// playback settings.
								expander.description = oldPlaylist.description;
								expander.shuffleMode = oldPlaylist.shuffleMode;
								expander.repeatMode = oldPlaylist.repeatMode;
								expander.currentIndex = oldPlaylist.currentIndex;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is given the old playlist, before the shared one is
						// replaced.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (newPlaylist != null) {
							Intent keyIntent = new Intent();
							keyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							keyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							keyIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(keyIntent);
						}
						// The save runs after the expanded broadcast, so receivers can get the
						// expanded broadcast and then a saved or error broadcast.
						if (extraSaveAfterExpanding) {
							savePlaylist(newPlaylist, extraFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The status is set before savePlaylist runs, so a save that fails on its input
				// still passes through SAVING before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This is true only for a non-null intent whose action is ACTION_CANCEL.
		if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// A cancel intent is still queued here, and onHandleIntent ignores it when it reaches it.
		return super.onStartCommand(intent, flags, startId);
	}

}
