/*
 * Loads, expands and saves playlists on the IntentService worker thread, choosing the job from the
 * intent action and reporting each outcome through local broadcasts. Each stage goes through
 * setStatus, which writes the new PlaylistStatus both to a volatile field and to private
 * SharedPreferences, so the static isXxx helpers can read the last status from any ContextWrapper
 * without a service instance. The loaded or expanded playlist lives in the static currentPlaylist,
 * and expand and save act on whatever it holds when their intent is handled. Cancel intents are
 * caught in onStartCommand on the main thread, which sets flags that the worker checks once
 * loading or expanding returns.
 */
package com.mivorio.dev331365.app396518;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio84226_PlaylistManager extends IntentService
{
	/**
	 * Shared by every action and broadcast name; getActionPrefix returns it so receivers can build
	 * matching filters.
	 */
	private static final String INTENT_PREFIX             = "com.mivorio.dev331365.app396518.Radio84226.PlaylistManager.";
	private static final String ACTION_CANCEL             = INTENT_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD               = INTENT_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND             = INTENT_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE               = INTENT_PREFIX + "action.SAVE";
	private static final String BROADCAST_ERROR           = INTENT_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED  = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev331365.app396518.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME            = "com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID        = "com.mivorio.dev331365.app396518.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS   = "com.mivorio.dev331365.app396518.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID         = "com.mivorio.dev331365.app396518.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev331365.app396518.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS              = "com.mivorio.dev331365.app396518.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID       = "com.mivorio.dev331365.app396518.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.mivorio.dev331365.app396518.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Private preferences file whose only key written here is "STATUS", holding a PlaylistStatus
	 * name.
	 */
	private static final String PREFS_NAME                = "com.mivorio.dev331365.app396518.Radio84226.PlaylistManager";

	/**
	 * Static, so it outlives a single intent and a single service instance within the process;
	 * expand and save read it, and load and expand replace it on success.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker; nothing
	 * here resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Volatile because this may be set and read from a different thread than
	 * the one running the task.
	 */
	private volatile Playlist.PlaylistExpander expandTask;

	/**
	 * Volatile because this may be set and read from a different thread than
	 * the one running the task.
	 */
	private volatile Playlist.PlaylistLoader fileTask;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because this may be set and read from a different thread than
	 * the one running the task.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio84226_PlaylistManager()
	{
		super("Radio84226_PlaylistManager");
	}


	/**
	 * With the max age of zero set here, the staleness test in loadPlaylist never fires, so any
	 * file age is accepted; without the extra, onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio84226_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// Default to not using a cached playlist by passing a zero MAX_AGE_MILLISECS.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * This method does NOT handle canceling or notify the caller (via Intent) that it completed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		// Returns null on a stale, missing or unreadable file, and sets STALE, NOT_FOUND or
		// ERROR_LOADING respectively; if the loader ends cancelled or with an error, it also
		// returns null but leaves the status the caller set.
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistLoader();

		if (fileTask != null)
		{
			try
			{
				// The clock is read before open, so the time spent opening is not added to the
				// file's age.
				long now = System.currentTimeMillis();
				fileTask.open(this, filename);

				if (!fileTask.isCancelled() && !fileTask.hasError())
				{
					long fileAgeMilliseconds = now - fileTask.lastModified;

					// Example: a max age of 3,600,000 with a file 7,200,000 ms old gives STALE; a
					// negative age (a modification time after now) is also treated as stale, while
					// a max age of 0 accepts anything.
					if ( (maxAgeMilliseconds > 0) &&
					      ( (fileAgeMilliseconds < 0) || (fileAgeMilliseconds > maxAgeMilliseconds)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = fileTask.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast,
						// so it sees the playlist first.
						AudioService.onPlaylistLoaded(playlist);
					}
				}

			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Yields UNKNOWN when there are no preferences or no "STATUS" key; a stored string that names
	 * no enum constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if ( (sharedPreferences != null) && sharedPreferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return INTENT_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips writing and reports ERROR_SAVING with only
	 * the filename; otherwise the status moves SAVING, then SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ( (playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Holding the writer in fileTask while the status is SAVING is what lets onDestroy
			// leave it uncancelled.
			fileTask = new Playlist.PlaylistLoader(playlist);

			if (fileTask != null)
			{
				try
				{
					fileTask.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit in saveStatus writes synchronously, so the static readers see the new status once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null)
			{
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is included so a receiver can tell which stage failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper needs this manager, and onCreate runs before onStartCommand and
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is writing is left running so the save can finish; the expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if ((fileTask != null) && (fileTask.isPending() || fileTask.isRunning()))
				fileTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}

		if ( (expandTask != null) && (expandTask.isPending() || expandTask.isRunning()))
			expandTask.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra means one day, unlike the zero that createLoadIntent
				// always puts in.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ( (filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Checked after loading returns, so a cancel that arrives during the load
					// still ends as CANCELLED_LOADING even if a playlist was read.
					if (cancelled || ((fileTask != null) && fileTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// Covers stale, missing and failed files; the status extra tells them
						// apart, and a loader that reported an error without throwing leaves it at
						// LOADING.
						Intent notLoadedIntent = new Intent();

						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
					else if (playlist != null)
					{
						Intent loadedIntent = new Intent();

						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static is replaced before the broadcast, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Taken once, so a setCurrentPlaylist call during expansion does not change the
				// playlist being worked on.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expanded = null;

				if (playlist != null)
				{
					playlistId = playlist.id;
					// Each id defaults to 0, and getStringArray on 0 throws
					// Resources.NotFoundException, so all four extras must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, in which case the later savePlaylist
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
                                                 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources resources = getResources();

							if (resources != null)
							{
								expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);

								if (expandTask != null)
								{
									String[] audioItemFiles = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// These values are copied onto the expander so that the built
									// playlist carries the same settings, options, flags and
									// metadata.
									expandTask.settings = playlist.settings;
									expandTask.options = playlist.options;
									expandTask.flags = playlist.flags;
									expandTask.metadata = playlist.metadata;
									expanded = expandTask.expand(audioItemFiles, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Also reached after a cancel request, which then ends in the error branch.
					if ( (expandTask != null) && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (expanded != null)
						{
							Intent expandedIntent = new Intent();

							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static before the broadcast, and
							// the save below writes that expanded playlist.
							currentPlaylist = expanded;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// Runs after EXPANDED is set and broadcast, so the status then moves on to
						// SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expanded, filename);
					}
				}
				else
				{
					// With no current playlist, the error carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves the shared current playlist, not one passed in the intent; only the
				// filename comes from the extras.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel reaches running
		// tasks while the worker is busy; the cancel intent is still queued by super, where
		// onHandleIntent ignores it.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;

				if (fileTask != null)
					fileTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;

				if (expandTask != null)
					expandTask.cancel();

				// Stopping the service leads to onDestroy, which repeats the cancellation for any
				// loader that is not saving.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
