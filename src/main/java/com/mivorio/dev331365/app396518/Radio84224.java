/*
 * Shows one audio playlist in a RecyclerView with play, pause and stop controls, and keeps those
 * controls in step with a bound AudioService by listening to its local broadcasts. The playlist is
 * built in one of two ways. It is built straight from resource arrays in onCreate, or it comes
 * from the Radio84224_PlaylistManager service, which loads, expands or saves a JSON file and
 * reports back through PlaylistManagerReceiver, handing the result over through its static current
 * playlist. Long-press menu actions share a track, fetch and show track info through two managed
 * dialogs, drive cache downloads, or hand a track to SetRingtoneService after a write-settings and
 * storage permission flow whose pending type and index are kept in fields. The service binding and
 * all receivers are set up in onStart and released in onStop, and shuffle and repeat choices
 * persist in SharedPreferences.
 */
package com.mivorio.dev331365.app396518;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row click, context
 * menu and adapter host for PlaylistAdapter, so setupList passes `this` three times when it builds
 * the adapter.
 */
public class Radio84224 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ListenerContracts.AdapterHost, ListenerContracts.AdLoadListener {
	/**
	 * Receives the audio service's local broadcasts, registered in onStart and unregistered in
	 * onStop. Every broadcast is dropped unless the service's playlist is the same as this
	 * activity's playlist, so playback of another playlist never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter runs before the action is even checked, so ERROR and
			// NOW_PLAYING_TEXT_CHANGED broadcasts about another playlist are also ignored.
			if (!isPlayingThisPlaylist()) { return; }
			if ("com.mivorio.dev331365.app396518.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.STATE");
				intent.getIntExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 0);
				// Enum.valueOf needs the extra to be the exact name of a PlaybackState constant; a
				// missing extra gives a NullPointerException and an unknown name an
				// IllegalArgumentException, both thrown on the main thread.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Stopped resets the position display to zero, shows the play button and ends
					// any pause blinking, leaving the time view visible so it is not stuck hidden
					// mid-blink.
					case Stopped: {
						// The seek bar is looked up again here because onStop sets the field to
						// null.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// If there's just a pending track title, don't show it.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// statusText is the last text given to setTrackTitle, so a title that
							// is already the no_track string is left as it is and anything else is
							// blanked.
							setTrackTitle("");
						}
						break;
					}
					// Paused starts the blink timer, whose runnable flips the time view between
					// visible and invisible on each run.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}
					case Playing: {
						// refreshPlayerUi reads the position from the service and, while it plays,
						// schedules progressUpdater, which keeps the time moving once a second.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
					// Preparing passes true to updatePlayPauseButtons, so the pause button already
					// shows while the next track loads, and the title is taken from the service's
					// now-playing text.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						// Stop blinking the time while the next track is prepared.
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					default:
						break;
				}
				// After any state change the whole list is redrawn so each row's play indicator
				// follows the new state; recyclerView is assumed to be set, which onCreate does.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev331365.app396518.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int positionMS = intent.getIntExtra("com.mivorio.dev331365.app396518.extra.SEEK_POSITION", 0);
					seekBar.setProgress(positionMS);
					setTimeText(TimeFormat.format(positionMS));
				}
				else {
					int positionMS = intent.getIntExtra("com.mivorio.dev331365.app396518.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormat.format(positionMS));
				}
			}
			else if ("com.mivorio.dev331365.app396518.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text falls back to the no_track string; otherwise, while the
				// service is stopped and a real title is on screen, the text is blanked so a
				// pending track name is not shown.
				String text = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					// If there's just a pending track title, don't show it.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev331365.app396518.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev331365.app396518.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a broadcast without a message leaves
				// the title as it was.
				String message = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev331365.app396518.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the results of LOAD, EXPAND and SAVE requests sent to Radio84224_PlaylistManager.
	 * The broadcast carries no playlist; the new one is read from the manager's static
	 * getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev331365.app396518.Radio84224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// samePlaylist is worked out before `playlist` is replaced, comparing the
				// service's list with the old one. It is also true when the service has no
				// playlist yet, and false when the service is not bound, which keeps audioService
				// non-null wherever it is used below.
				boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded playlist always gets repeat mode OFF, whatever was saved under
				// REPEAT_MODE, while shuffle comes from getPlaylistMode, so a stored PLAYLIST_MODE
				// wins.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio84224_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// By the time migratePlaylistState runs, `playlist` already is the new list,
					// so its matches check compares the service's list with this new one.
					migratePlaylistState(playlist);

					setupList();
					// Only the LOADED branch saves straight back to the file; the expand request
					// already asks the manager to save after expanding.
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlayerUi();
					// Nothing above starts blinking, so a service paused on this playlist gets its
					// blink timer restarted here.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev331365.app396518.Radio84224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing was saved to load, so expand the playlist instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev331365.app396518.Radio84224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as PLAYLIST_LOADED, but without saving or restarting the blink,
				// and the refresh spinner that expandPlaylist showed is hidden even when the
				// manager returned no playlist.
				boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio84224_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					migratePlaylistState(playlist);

					setupList();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev331365.app396518.Radio84224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev331365.app396518.Radio84224.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be a PlaylistStatus name; only ERROR_EXPANDING acts, by
				// stopping the refresh spinner, and other statuses are ignored.
				String statusString = intent.getStringExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings the audio cache service's records in line with the files on disk
	 * and with what the audio service is playing. It returns a Boolean telling whether any record
	 * changed, and onPostExecute redraws the list only in that case. The `activity` field must be
	 * assigned before execute, since every step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio84224 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// When caching is disabled, indicateCached makes every "cached" test below false.
				// A persistent entry then loses its flag, and a DOWNLOADED entry is reset to NONE.
				boolean indicateCached = CacheSettings.isCacheEnabled();
				boolean backgroundDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// The current item is taken from the service only when both playlists match;
					// otherwise AudioItem.empty() is used for the itemIsCurrent comparisons.
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The loop also checks isCancelled, so onStop's cancel(true) ends the pass
					// between tracks.
					for (int ix = 0; ix < trackCount && !isCancelled(); ix++) {
						AudioItem item = activity.playlist.getItem(ix);
						if (item == null) { continue; }

						String key = item.uri;
						boolean itemIsCurrent = item.isSameAs(currentItem);
						if (activity.audioCacheService.containsItem(key)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
							// A persistent entry keeps its flag only if it has a non-empty file
							// name and that file exists at the cache service's full path;
							// otherwise the flag is cleared and the change noted.
							if (cacheItem.persistent) {
								// Is it actually still cached?  Check for its existence.
								boolean cached = indicateCached && (activity.audioCacheService != null) &&
										(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFullPath(cacheItem.fileName)).exists();
								if (!cached) {
									activity.audioCacheService.setPersistent(key, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// See if it's actually still cached.
								boolean cached = indicateCached && (activity.audioCacheService != null) &&
										(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFullPath(cacheItem.fileName)).exists();
								if (cached) {
									activity.audioCacheService.setPersistent(key, true);
								}
								else {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// QUEUED entries are started here when background download is on, but
							// only for downloadable items that are not live streams, and always
							// with getFullFile false.
							if (backgroundDownload && (status == CacheItem.CacheState.QUEUED)) {
								boolean fileFound = item.isDownloadable() &&
										!item.source.isLiveStream();
								if (fileFound) {
									boolean getFullFile = false;
									// It hasn't started downloading yet.
									activity.audioCacheService.queueDownload(item.uri, getFullFile);
								}
							}
							else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
								if (!samePlaylist || !itemIsCurrent) {
									// No longer playing.
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The service's current track gets STREAMING or PLAYING while it plays and
						// PAUSED while it is paused; a stopped service leaves its status
						// unchanged.
						if (samePlaylist && itemIsCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									changed = true;
								}
								else {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service only the file-existence checks run, and no
					// play-state statuses are written.
					int trackCount = activity.playlist.size();
					for (int ix = 0; ix < trackCount && !isCancelled(); ix++) {
						AudioItem item = activity.playlist.getItem(ix);
						if (item == null) { continue; }

						String key = item.uri;
						if (activity.audioCacheService.containsItem(key)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
							if (cacheItem.persistent) {
								// Is it actually still cached?  Check for its existence.
								boolean cached = indicateCached && (activity.audioCacheService != null) &&
										(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFullPath(cacheItem.fileName)).exists();
								if (!cached) {
									activity.audioCacheService.setPersistent(key, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// See if it's actually still cached.
								boolean cached = indicateCached && (activity.audioCacheService != null) &&
										(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFullPath(cacheItem.fileName)).exists();
								if (cached) {
									activity.audioCacheService.setPersistent(key, true);
								}
								else {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns an autoboxed boolean, so this cast never sees null.
			boolean changed = (Boolean) result;
			// A cancelled task never redraws, even when it had already changed records.
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * One checker is shared by every instance and is only used by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * -1 means the accent color has not been read yet; onCreate fills it from FeedHelper, and the
	 * share fallbacks pass it on.
	 */
	int accentColor = -1;
	private static boolean initialized = true;
	// The request code of a pending permission request, kept until the
	// user answers the dialog.
	private int permissionRequest = -1;
	// The list index the pending permission request applies to.
	private int permissionItem = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayMode streamMode = PlayMode.STREAM;
	private Toast toast = null;
	/**
	 * Last text shown as the track title, kept even when the view is missing; saved under
	 * "StatusText" and compared with the no_track string to decide when to blank the title.
	 */
	private String statusText;
	/**
	 * Both colors are replaced by applyColors, which onCreate calls and which runs again on every
	 * toolbar swatch.
	 */
	private int textColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * bindRequested is set as soon as bindService is called and serviceBound only once the
	 * connection arrives. onStart binds only when both are false, and onStop unbinds when either
	 * is true, so a bind still pending is also released.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These three flags decide which sound entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; with their false values only track info and share are
	 * offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Flipped by the blink runnable on each run, so the visibility it sets alternates.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that built
	 * the activity; the track-info results use it to do their dialog work there.
	 */
	private final Handler handler = new Handler();

	/**
	 * On connect it keeps the cache service and points it at the shared cache file, then merges
	 * the Radio84224-specific file into it and deletes that file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Radio84224_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheClient = null;
		}
	};

	/**
	 * Each run hides or shows the time view in turn. Every path that stops the timer also sets the
	 * view VISIBLE, so a stop never leaves the time hidden.
	 */
	private BlinkController blinkTimer = new BlinkController(
		new Runnable() {
			@Override
			public void run() {
				if (timeCurrentView != null) {
					timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					timeBlinkVisible = !timeBlinkVisible;
				}
			}
		}
	);

	/**
	 * Builds the share text for the specified audio item.
	 * @param item The audio item.
	 * @return The "listening to" text for the item.
	 */
	private String describeTrack(AudioItem item) {
		// Builds "Title (Artist, Album, Year)" from whichever parts are non-empty. For example,
		// title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", and title only
		// gives "Song".
		String trackName = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				trackName = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					// The metadata looks like this:
					// Title (Artist, Album, Year)
					trackName += " (";
					if (hasArtist) {
						trackName += artist;
						if (hasAlbum) {
							trackName += ", " + album;
						}
						if (hasYear) {
							trackName += ", " + year;
						}
					}
					else {
						// No artist.
						if (hasAlbum) {
							trackName += album;
							if (hasYear) {
								trackName += ", " + year;
							}
						}
						else {
							// No album.
							if (hasYear) {
								trackName += year;
							}
						}
					}
					trackName += ")";
				}
				// For a remote item the URI is appended after a space, e.g. "Song (A) " followed
				// by the item's uri.
				if (item.isRemote()) {
					// Append a space, then the URL.
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
			}
			else {
				// The title is empty, but perhaps there's a URI we can use.
				String uri = item.uri;
				// With no title, the URI alone is used; with neither, trackName stays empty.
				if (uri != null && uri.length() > 0) {
					trackName = item.uri;
				}
			}
		}
		// The track text is always wrapped in the listening_to format string, so the result still
		// holds that string's own words when trackName is empty.
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Set in onCreate; several handlers call recyclerView.getAdapter() without a null check and
	 * rely on that.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/*
	 * Call this to set content for a sound type.  Handles permission requests
	 * for SDK 23+.
	 * @param type The request type (1 ringtone, 2 notification, 3 alarm)
	 * @param index The list index in one audio activity.
	 */
	private void setSoundWithPermission(int type, int index) {
		// The request is stored first so the rationale dialog, onActivityResult and
		// onRequestPermissionsResult can finish it later. The type also serves as the permission
		// request code, which is why onRequestPermissionsResult's cases 1 to 3 map back to sound
		// types.
		this.permissionRequest = type;
		this.permissionItem = index;
		// Without storage permission the method returns at once. It either shows the rationale
		// dialog, whose OK button requests the permission with the stored code, or requests it
		// directly, and the sound is then set from onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// Declining or cancelling the dialog clears the pending request.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Radio84224.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												Radio84224.this.permissionRequest);
										break;
									}
									default: {
										clearPermissionState();
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								clearPermissionState();
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
			return;
		}
		// With the permission held, types 1, 2 and 3 map to ringtone, notification and alarm; any
		// other type sets nothing, and the pending request is cleared in every case.
		switch (type) {
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		clearPermissionState();
	}

	private void clearPermissionState() {
		// -1 in both fields means no request is pending; onActivityResult only retries when both
		// differ from -1.
		this.permissionRequest = -1;
		this.permissionItem = -1;
	}

	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager service to load the JSON file, passing maxAge through as
		// MAX_AGE_MILLISECS. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast to PlaylistManagerReceiver.
		Intent intent = new Intent("com.mivorio.dev331365.app396518.Radio84224.PlaylistManager.action.LOAD", null, this, Radio84224_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", "Radio84224_playlist.json");
		intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Track information.
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The track whose info is being fetched. Context menu group 6 sets it before showDialog(3),
	 * and it is cleared when a result is shown, on cancel, on an asset open failure and in
	 * onDestroy.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile so a write from another thread is seen by isNewBadHtml on the main thread;
	 * it is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	void showTrackInfo(AudioItem audioItem, StreamStats stats) {
		// The task and pending track are released before the post, so a second result arriving
		// meanwhile finds nothing pending.
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			final StreamStats finalStats = stats;
			final AudioItem finalAudioItem = audioItem;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Runs on the handler's thread. It removes the progress dialog 3, fills the
					// info fields and shows dialog 2.
					removeDialog(3);
					// Null stats or the StreamStats.empty() instance give a title-only dialog with
					// no statistics section.
					if (finalStats == null || finalStats == StreamStats.empty()) {
						trackTitle = finalAudioItem.title;
						trackShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						if (finalStats.getSongTitle().length() > 0) {
							// With a song title the dialog title gets two line separators and the
							// song, e.g. item "Station" and song "Tune" give "Station", a blank
							// line, then "Tune".
							trackTitle = finalAudioItem.title + lineSeparator + lineSeparator + finalStats.getSongTitle();
						} else {
							trackTitle = finalAudioItem.title;
						}
						// A non-zero status reads as online. The status, listener counts, peak,
						// maximum and bitrate lines are joined by line separators, with none after
						// the last.
						trackShoutcast = getString(finalStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
						trackShoutcast += getString(R.string.metadata_current_listeners, finalStats.currentListeners, finalStats.uniqueListeners) + lineSeparator;
						trackShoutcast += getString(R.string.metadata_peak_listeners, finalStats.peakListeners) + lineSeparator;
						trackShoutcast += getString(R.string.metadata_max_listeners, finalStats.maxListeners) + lineSeparator;
						trackShoutcast += getString(R.string.metadata_bitrate, finalStats.bitrate);
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those rows for every fetched track.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = finalAudioItem.description;
					// A freshly fetched track opens at the top; only a recreated dialog restores a
					// saved scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", isNewBadHtml(finalAudioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private boolean isNewBadHtml(String uri) {
		// Uses a single-entry cache to see if this is the previously bad URI.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * True while dialog 2 is meant to be on screen. Its OK and cancel handlers clear it, and it is
	 * saved so a recreated activity knows the dialog was open.
	 */
	boolean showingTrackInfo;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Once connected the UI is refreshed from the service, and blinking resumes if the
			// service is paused on this playlist, before the playlists are reconciled.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist player = audioService.getPlaylist();
				// A service with no playlist or an empty one takes this activity's playlist.
				if (player == null || player.size() == 0) {
					// The service has no playlist yet; give it this one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setPlaylistChanged(false);
				}
				else if (playlist.isSamePlaylist(player)) {
					// Adopt what's already playing.
					playlist = player;
					audioService.playerType = 3;
					audioService.setPlaylistChanged(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(player);
					}
				}

				// A requested track takes priority over playing from the start. Both flags are
				// cleared so autoplay happens once. It starts only when the service is stopped or
				// is paused on another playlist.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// autoPlayTrack comes from the "AutoPlayTrack" intent extra and is -1 when none
				// was asked for.
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlay = false;
				}
				else if (autoPlay) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
		// The mode goes to both the activity's playlist and the service's. It is also stored by
		// name under PLAYLIST_MODE, which getPlaylistMode then prefers over both.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist loadedPlaylist = audioService != null? audioService.getPlaylist(): null;
		if (loadedPlaylist != null) {
			loadedPlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a following getPlaylistMode already reads the
				// new value.
				editor.commit();
			}
		}
		// Menu callers pass null and get no toast; the shuffle button passes a message.
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String status) {
		// The service, the activity's playlist and the REPEAT_MODE preference are all updated, so
		// the mode holds whichever of them is read next.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		saveRepeatMode(mode);
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	private void saveRepeatMode(Playlist.RepeatMode repeatMode) {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
	}

	/**
	 * Null until playerConnection connects, and set to null again in onDestroy; every use checks
	 * for null first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AdLoader audioCacheClient;
	private boolean cacheBound;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Index to autoplay once. Whichever of setupList and onServiceConnected first has both a
	 * playlist and a service acts on it, then resets it to -1 so the other does nothing.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;

	/**
	 * Whether the resource arrays describe an expandable playlist. It decides between
	 * manager-based loading and a static build, and whether onStop and onRestart talk to the
	 * manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
	 * is false.
	 */
	private boolean refreshNeeded;
	/**
	 * Set when the spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
	 * shows it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * True only on a fresh launch not opened from a notification; it plays track 0 once.
	 */
	private boolean autoPlay;
	private LocalBroadcastManager localBroadcastManager;
	private boolean retainingConfig;
	private Playlist playlist;

	/**
	 * Null until the menu is built, or whenever refresh is removed from it; the spinner methods
	 * check for this.
	 */
	private MenuItem refreshItem;

	private void setAsSound(int index, int type) {
		// Checks run in order: external storage mounted, playlist present, index valid, track not
		// a live stream, and telephony for ringtones. Each failure shows a long toast and stops.
		// For example, index 5 on a 3-track playlist yields a null item and the
		// could-not-get-selected-item toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index)? playlist.getItem(index): null;
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
												Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					// A ringtone can only be set when there's telephony.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
					}
					else {
						// The service receives the item, the playlist's folder and the sound type;
						// its result arrives as a broadcast to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Updates the time text view with formatted time.  Finds the time view if needed.
	 * @param timeText A string that represents the current time, already formatted.
	 */
	private void setTimeText(String timeText) {
		// The view is found once and cached; onStop does not clear this field, unlike
		// trackTitleView and seekBar.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The playlist's current index moves even when the service is not bound, so the list
			// selection changes anyway.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The track is read through the adapter, which needs setupList to have run; with no
		// adapter item or no service nothing is sent.
		AudioItem currentTrack = adapter != null? (AudioItem) adapter.getItem(index): null;
		if (currentTrack != null && audioService != null) {
			// The service gets this playlist before the play intent, so TRACK_INDEX refers to a
			// position in this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setPlaylistChanged(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the cached view makes the next refreshPlayerUi take its `trackTitleView ==
			// null` branch and reload the title from the service.
			trackTitleView = null;

			// Bind if not bound yet; otherwise just refresh the controls.
			if (!serviceBound) {
				bindRequested = true;
				// The play intent doubles as the bind intent; bindRequested is set first so
				// onStart will not bind a second time.
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Publishes the given text to the current track view.
	 * @param text The text to be displayed.
	 */
	private void setTrackTitle(String text) {
		// statusText is updated even when the layout has no title view, so the text survives and
		// is saved.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Get the display name of the sound type.
	 * @param type One of the RingtoneManager types (alarm, notification, ringtone)
	 * @return The name of the sound type.
	 */
	private String getSoundTypeName(int type) {
		// Any value other than the three RingtoneManager types throws IllegalArgumentException.
		int resourceId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resourceId);
	}

	private static String getEventName() {
		// Always "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

    @Override
    public void onItemClick(int index) {
		// Negative indexes are ignored; every other index goes to playTrack, which checks the
		// adapter item itself.
		if (index < 0) { return; }
		playTrack(index);

		final String eventName = getEventName();
		final String eventCategory = getActivityTitleForAnalytics();
		AnalyticsManager.sendEvent("Radio", "Play", "Radio84224");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
	    // The group id encodes the action and the item id carries the list index, so
	    // onContextItemSelected recovers the row from getItemId. For example, a long press on row
	    // 4 adds entries whose id is 4.
	    boolean haveAudioPlaylist = (playlist != null) && (playlist.isValidIndex(index));
	    if (haveAudioPlaylist) {
			AudioItem track = playlist.getItem(index);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		    // The ringtone entry also needs telephony, matching the check setAsSound makes later.
		    if (ringtoneAllowed && hasTelephony()) {
			    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		    }
		    if (notificationAllowed) {
			    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		    }
		    if (alarmAllowed) {
			    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		    }
		    if (shareAllowed) {
			    menu.add(4, index, 0, R.string.audio_context_menu_share);
		    }
	    }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        // An item id of -1 is passed to the superclass. Any other id counts as handled, even when
        // a disabled flag means the branch does nothing.
        if (index != -1) {
            handled = true;
        }
        else {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound entries check WRITE_SETTINGS first; without it the system settings screen is
            // offered, and onActivityResult resumes with the storage check in
            // setSoundWithPermission.
            case 1: {
	            if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
                break;
            }
            case 2: {
	            if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
                break;
            }
            case 3: {
	            if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
                break;
            }
            case 4: {
				// Shares plain text through ACTION_SEND. An empty describeTrack result falls back
				// to the source name from FeedHelper.
				Intent intent = null;
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							String title = describeTrack(track);
							if (title.length() == 0) {
								// Fall back to the station name.
								title = getString(R.string.listening_to, FeedHelper.getSourceName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else {
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
                }
                break;
            }
            // Download, then play when the download is done.
            case 11: {
	            Playlist player = playlist;
                if (player != null) {
	                AudioItem track = player.getItem(index);
                    boolean canPlay = (track != null) && track.isDownloadable() && !track.source.isLiveStream();
                    if (canPlay) {
	                    // Each PendingIntent gets a fresh request code. Intents that differ only
	                    // in extras would otherwise share one PendingIntent and keep the first
	                    // track's extras.
	                    int requestCode = IdGenerator.next();
	                    Playlist playlistCopy = playlist;
	                    String titleToPlay = track.title;

                        // The continuation intent carries everything the audio service needs to
                        // play this track after the download: index, player type, playlist id,
                        // manager prefix, title, and a PendingIntent that reloads the playlist
                        // file.
                        Intent continuationIntent = new Intent("com.mivorio.dev331365.app396518.audio.action.PLAY", null, this, AudioService.class);
                        continuationIntent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", index);
	                    continuationIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 3);
	                    if (playlistCopy != null) {
                            continuationIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        continuationIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_MANAGER_PREFIX", Radio84224_PlaylistManager.getPrefix());
                        if (titleToPlay != null && !titleToPlay.isEmpty()) {
                            continuationIntent.putExtra("com.mivorio.dev331365.app396518.extra.TITLE", titleToPlay);
                        }
                        Intent loadIntent = Radio84224_PlaylistManager.createLoadIntent(this, "Radio84224_playlist.json");
                        continuationIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent finishDownloadIntent = PendingIntent.getService(this, requestCode, continuationIntent, 0);
                        if (finishDownloadIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true starts the cache service with the same
                            // continuation.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri, false, true, finishDownloadIntent);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY_INTENT", finishDownloadIntent);
                                startService(intent);
                            }

	                        final String eventName = getEventName();
	                        final String eventCategory = getActivityTitleForAnalytics();
	                        AnalyticsManager.sendEvent("Radio", "Play", "Radio84224");
                        }
                        else {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
            }
            // Queue for download.
            case 12: {
	            // Queues the track without autoplay, either through the bound cache service or
	            // through a DOWNLOAD intent with AUTOPLAY false.
	            Playlist player = playlist;
                if (player != null) {
	                AudioItem track = player.getItem(index);
                    boolean canPlay = (track != null) && track.isDownloadable() && !track.source.isLiveStream();
                    if (canPlay) {
                        AudioCacheService cacheService = audioCacheService;
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.queueDownload(track.uri, false);
                        }
                    }
                }
                break;
            }
            // Cancel download.
            case 13: {
	            // Cancelling needs the bound cache service; without it nothing is sent.
	            Playlist player = playlist;
                if (player != null && audioCacheService != null) {
	                AudioItem track = player.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            // Play the track.
            case 14:
            case 15: {
                playTrack(index);

	            final String eventName = getEventName();
	            final String eventCategory = getActivityTitleForAnalytics();
	            AnalyticsManager.sendEvent("Radio", "Play", "Radio84224");
                break;
            }
            case 16: {
	            // Pause and stop only act when this playlist is the service's and the row is its
	            // current track.
	            if (audioService != null && playlist != null
	                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
		            audioService.playerType = 3;
		            audioService.setPlaylistChanged(false);
		            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		            startService(intent);
	            }
                break;
            }
            case 17: {
	            if (audioService != null && playlist != null
	                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
		            audioService.playerType = 3;
		            audioService.setPlaylistChanged(false);
		            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            startService(intent);
	            }
                break;
            }
            // Rewind to the start.
            case 18: {
	            // On the playing track this seeks the service to 0 and resets the cached progress;
	            // on any other track only the cached progress resets. The list redraws whenever
	            // either happened.
	            if (audioService != null && playlist != null) {
		            boolean changed = false;
		            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
			            audioService.playerType = 3;
			            audioService.setPlaylistChanged(false);
			            audioService.seekTo(0);
			            if (audioCacheService != null) {
				            audioCacheService.setProgress(playlist.getUri(index), 0);
			            }
			            changed = true;
		            }
		            else if (audioCacheService != null) {
			            audioCacheService.setProgress(playlist.getUri(index), 0);
			            changed = true;
		            }
		            if (changed) {
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null) {
				            adapter.notifyDataSetChanged();
			            }
		            }
	            }
                break;
            }
            // Delete the downloaded file.
            case 19: {
	            Playlist player = playlist;
                if (player != null) {
	                AudioItem track = player.getItem(index);
                    if (track != null) {
                        // Deleting works through the bound cache service or, when unbound, through
                        // a DELETE intent.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            }
            case 6: {
	            Playlist player = playlist;
                if (player != null) {
	                AudioItem track = player.getItem(index);
                    if (track != null) {
                        // Setting pendingTrack before showDialog(3) matters: onPrepareDialog for
                        // dialog 3 reads it to start the fetch.
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio84224_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
    protected boolean isParentReachable() {
		// Reachability of the parent is delegated to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission. If writing is now allowed, the stored type and index
        // re-enter setSoundWithPermission, which goes on to the storage permission; otherwise the
        // request is dropped.
        if (requestCode == 50) {
			if (canWriteSettings()) {
				// Continue the pending request.
				if (this.permissionRequest != -1 && this.permissionItem != -1) {
					setSoundWithPermission(this.permissionRequest, this.permissionItem);
				}
			}
			else {
				// Denied.  Clear it.
				clearPermissionState();
			}
		}
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service gets this playlist before the play intent, so the current
                        // index, or 0 without a playlist, refers to this list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int currentIndex = playlist != null? playlist.getCurrentIndex(): 0;
                        intent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", currentIndex);
						intent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 3);
                        startService(intent);

						String eventName = getEventName();
						String eventCategory = getActivityTitleForAnalytics();
						AnalyticsManager.sendEvent("Radio", "Play", "Radio84224");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev: {
					// When this playlist is the service's, prev and next go to the service;
					// otherwise only the local current index moves and the list redraws.
					// isPlayingThisPlaylist being true also guarantees audioService is non-null.
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
                    break;
                }
                case R.id.next: {
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
                    break;
                }
                case R.id.indicator_shuffle: {
					// A toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
					Playlist.ShuffleMode currentMode = getPlaylistMode();
					if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
                case R.id.indicator_repeat: {
					// Cycle through the repeat modes.
					Playlist.RepeatMode currentMode = (playlist != null && playlist.repeatMode != null)? playlist.repeatMode: Playlist.RepeatMode.OFF;
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
					switch (currentMode) {
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						default:
							break;
					}
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		// The order matters: the controls must be inflated before the buttons are found, and
		// recyclerView must exist before setupList or the playlist manager's broadcasts use it.
		super.onCreate(savedInstanceState);
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio84224_activity_title);

		// Resolve the music controls.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the stub does not override the id of the inflated layout's root view.
            musicControlsStub.setInflatedId(View.NO_ID);
            View controls = musicControlsStub.inflate();
            if (controls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

		if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

	    if (accentColor == -1) {
		    accentColor = FeedHelper.getAccentColor(this);
	    }
	    // restoredState is true when the saved state had the info dialog open or a fetch pending;
	    // it makes the playlist load use a max age of 0.
	    boolean restoredState = false;
        if (savedInstanceState != null) {
	        this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        restoredState = showingTrackInfo;
	        lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	        restoredState = restoredState || pendingTrack != null;
	        trackTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackYear = savedInstanceState.getString("TrackInfoYear");
	        trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null) {
		        // A restored title is shown again before any service broadcast arrives.
		        setTrackTitle(statusText);
	        }
	        progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
	    Intent intent = getIntent();
		boolean fromNotification = false;
	    if (intent != null) {
		    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
	    }
	    // Autoplay only on a fresh start that was not launched with fromNotification true; a
	    // recreated activity never autoplays.
	    autoPlay = savedInstanceState == null && !fromNotification;

		// When the manager is already working, no new request is sent and the activity waits for
		// its broadcast. The flags are computed only on a first create, since a recreated activity
		// restored them from the bundle.
		if (Radio84224_PlaylistManager.isLoadingOrExpanding(this)) {
			// The playlist manager is already working on it; wait for its broadcast.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					// The array of file types.
					R.array.Radio84224_track_types,
					// The array of file resource IDs.
					R.array.Radio84224_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio84224_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(
				this,
				// The array of file types.
				R.array.Radio84224_track_types,
				// The array of file resource IDs.
				R.array.Radio84224_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// One day in milliseconds normally, 0 when recreating with track-info state.
				long maxAge = !showingTrackInfo && !restoredState? 86400000L: 0L;
				loadPlaylist(maxAge);
			}
			else {
				// Build the playlist from the static resources.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				// The static build uses the same path, mode settings and class-name id as
				// expandPlaylist, so both ways produce a playlist with the same id.
				playlistBuilder.path = "Radio84224/radio_playlist_17";
				Playlist.PlaylistExpander tracksBuilder = playlistBuilder.addTracks(this,
						// The array of file resource IDs.
						R.array.Radio84224_track_files,
						// The array of track title resource IDs.
						R.array.Radio84224_track_titles,
						// The array of track description resource IDs.
						R.array.Radio84224_track_descriptions,
						// The array of file types.
						R.array.Radio84224_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.id = this.getClass().getName();
				playlist = tracksBuilder.build();
				setupList();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
	    // The ad goes into the contentAdLayout container; onDelayedAdLoad fills the same container
	    // again later.
	    AdLoader2.loadAd(this, adContainer);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyColors to take text colors from the toolbar theme.
		applyColors(-1);
    }

	private SharedPreferences getPrefs() {
		// One named preferences file holds PLAYLIST_MODE and REPEAT_MODE, separate from
		// getPreferences, which saveListState uses.
		return getSharedPreferences("com.mivorio.dev331365.app396518.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		// A stored mode name wins. Otherwise the current playlist's mode is used, then the
		// service's, then SEQUENTIAL. valueOf throws if the stored string is not a ShuffleMode
		// name.
		String storedMode = prefs != null? prefs.getString("PLAYLIST_MODE", null): null;
		if (storedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void setupList() {
		// The first call creates the adapter, and later calls only swap its playlist, so the
		// RecyclerView keeps one adapter.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio84224);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The scroll position is restored from the "listIndex" value written by saveListState.
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			// Autoplay the requested track once the list is set up.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only if the service is stopped, or if it is paused on a different
				// playlist.
				boolean playing = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (playing) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlay = false;
			}
			else if (autoPlay) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playing = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (playing) {
					playTrack(0);
				}
				autoPlay = false;
			}
		}
	}

	/**
	 * Hands the new playlist to the audio service, carrying the current track
	 * and playback state over from the playlist the service already has.
	 */
	private void migratePlaylistState(Playlist newPlaylist) {
		// Without a service or a new playlist nothing happens.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// When the service's list differs from the activity's but is the same playlist as
				// the new one, the current track is carried over. The old index is kept if it
				// still points at the service's current item; otherwise the new list is searched
				// by item, then by URI.
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						// A different playlist returns before setPlaylist, so the service's own
						// list is left untouched.
						return;
					}
					int trackIndex = oldPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// For example, a track at old index 2 that sits at position 5 in the
							// new list gives 5; a track found nowhere gives -1, which fails
							// isValidIndex and leaves the index alone.
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied whenever the service had a playlist, whether or not
				// the track index was carried over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void expandPlaylist() {
		// Sends EXPAND with the four resource array ids and the file name, asking the manager to
		// save after expanding. The result comes back as PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.mivorio.dev331365.app396518.Radio84224.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio84224_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.path = "Radio84224/radio_playlist_17";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();
		// The manager reads this as its starting playlist, so path, modes and id are set here
		// rather than in the intent.
		Radio84224_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84224_track_files);
		intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84224_track_titles);
		intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84224_track_descriptions);
		intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84224_track_types);
		intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", "Radio84224_playlist.json");
		intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	private void savePlaylist() {
		// The intent carries only the file name; the playlist itself is passed through the
		// manager's static setter before the service starts.
		Intent intent = new Intent("com.mivorio.dev331365.app396518.Radio84224.PlaylistManager.action.SAVE", null, this,
				Radio84224_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", "Radio84224_playlist.json");
		Radio84224_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Defaults to row 0 when nothing was saved.
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Dialog 3 is the progress dialog shown while track info is fetched, and dialog 2 shows
        // the fetched info; other ids go to the superclass.
        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a task runs: it cancels the task, drops the
                        // pending track and removes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case 2: {
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the OK button and a cancel clear showingTrackInfo, so a later save
                        // no longer records the dialog as open.
                        showingTrackInfo = false;
                    }
                }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).
                    create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing, so dialog 2 is refilled from the fields each time and dialog
        // 3 starts a new fetch each time.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section below, for artist, album, year, statistics and description, shows
                // its heading, line and text only when its field is non-empty and hides all three
                // otherwise; an empty title shows track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title;
                        if (trackTitle != null && trackTitle.length() > 0) {
                            title = trackTitle;
                        }
                        else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }
                    View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtist = false;
                    if (trackArtist != null && trackArtist.length() > 0) {
                        hasArtist = true;
                    }
                    if (hasArtist) {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = false;
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        hasAlbum = true;
                    }
                    if (hasAlbum) {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = false;
                    if (trackYear != null && trackYear.length() > 0) {
                        hasYear = true;
                    }
                    if (hasYear) {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = false;
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        hasShoutcast = true;
                    }
                    if (hasShoutcast) {
                        if (shoutcastHeaderView != null) {
                            shoutcastHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeaderView != null) {
                            shoutcastHeaderView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription = false;
                    if (trackDescription != null && trackDescription.length() > 0) {
                        hasDescription = true;
                    }
                    if (hasDescription) {
                        if (descriptionHeaderView != null) {
                            descriptionHeaderView.setVisibility(View.VISIBLE);
                        }
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackDescription);
							descriptionView.setVisibility(View.VISIBLE);
							// Restore the scroll position after layout.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										// trackInfoScrollY is the offset saved in
										// onSaveInstanceState, or 0 when showTrackInfo ran.
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeaderView != null) {
							descriptionHeaderView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				final AudioItem audioItem = pendingTrack;
				if (audioItem != null) {
					// Live streams fetch online statistics, but only when isNewBadHtml is true for
					// the URI; otherwise the dialog opens at once with empty stats.
					if (audioItem.source.isLiveStream()) {
						// Live streams show the server statistics.
						final AudioItem theAudioItem = pendingTrack = audioItem;
						if (isNewBadHtml(theAudioItem.uri)) {
							OnlineInfoTask task = new OnlineInfoTask(new TrackPlaybackErrorListener(this, theAudioItem));
							trackInfoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
						else {
							showTrackInfo(theAudioItem, StreamStats.empty());
						}
					}
					else {
						final AudioItem theAudioItem = pendingTrack = audioItem;
						MetadataListener listener = new MetadataShowListener(this, theAudioItem);
						boolean isAssetFile = audioItem.isAsset();
						// Assets are read through an AssetInfoTask on an asset file descriptor;
						// any other track is read by StreamInfoTask from its URI.
						if (isAssetFile) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String startingPath = audioItem.uri;
								// Asset paths are relative to the playlist folder when it is set.
								// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
								// Without a loaded playlist, the uri is used as it is.
								String audioFolder = playlist != null? playlist.folder: null;
								if (audioFolder != null && !"".equals(audioFolder)) {
									startingPath = audioFolder + "/" + startingPath;
								}
								// openFd throws an IOException when the asset can't be opened as a
								// file descriptor.
								AssetFileDescriptor afd = getAssets().openFd(startingPath);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								// On failure the pending state is cleared and a fallback runnable
								// is posted.
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null) {
									final AudioItem theItem = audioItem;
									handler.post(new FallbackTrackInfoRunnable(this, theItem));
								}
							}
						}
						else {
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
					}
				}
				else {
					// With no pending track an error runnable is posted and an analytics event
					// records the null item.
					if (handler != null) {
						handler.post(new TrackInfoErrorRunnable(this));
					}
					AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
	    // The share item is forced into the toolbar with its icon, or removed when shareInMenu is
	    // false.
	    if (shareInMenu) {
		    MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null) {
			    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    if (shareItem != null) {
				    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    shareItem.setIcon(R.drawable.ic_share_black_24dp);
			    }
		    }
		}
	    else {
		    menu.removeItem(R.id.share);
	    }
	    // The refresh item is kept only when refreshNeeded. If a spinner was asked for before the
	    // menu existed, it is shown now that the item can be found.
	    if (refreshNeeded) {
		    refreshItem = menu.findItem(R.id.refresh);
		    if (progressPending) {
			    showRefreshProgress();
		    }
	    }
		else {
		    refreshItem = null;
		    menu.removeItem(R.id.refresh);
	    }
	    return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public void onDelayedAdLoad() {
		// After the superclass runs, the ad is loaded into the same container onCreate used.
		super.onDelayedAdLoad();
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader2.loadAd(this, adContainer);
	}

	@Override
    public void onDestroy() {
        // The running info task is cancelled and the service reference dropped; the binding itself
        // was already released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
		audioService = null;
        super.onDestroy();
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		final int menuItemId = item.getItemId();
		switch (menuItemId) {
            case R.id.goto_current_track: {
				handled = true;
	            // This entry always answers with the no_current_track toast.
	            Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
	            toast.show();
	            break;
            }
			case R.id.refresh: {
				handled = true;
				// The scroll position is saved before the playlist is rebuilt, so the new list can
				// restore it.
				saveListState();
				expandPlaylist();
				String eventName = getEventName();
				String originatingClass = getActivityTitleForAnalytics();
				String eventType = "Refresh";
				AnalyticsManager.sendEvent("Radio", eventType, "Radio84224");
				AnalyticsManager.sendServiceEvent("Radio", eventType, null);
			    break;
            }
            case R.id.share: {
				handled = true;
	            String currentText = "";
	            // Prefer what the service is playing.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						currentText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					// Append the URL if the track is shareable.
					if (currentTrack != null && currentTrack.isRemote()) {
						if (currentText.length() > 0) {
							currentText += " ";
						}
						currentText += currentTrack.uri;
					}
				}
				else {
					// Not playing, but look for a current track.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem track = playlist.getCurrentItem();
						currentText = describeTrack(track);
					}
				}
				if (currentText.length() == 0) {
					// Fall back to the station name.
					currentText = getString(R.string.listening_to, FeedHelper.getSourceName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, currentText);
				startActivity(intent);
                break;
            }
            case R.id.stop: {
				handled = true;
	            if (audioService != null) {
		            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            startService(intent);
	            }
                break;
            }
			case R.id.repeat_mode_all: {
				// The repeat entries need a playlist to count as handled; the shuffle entries work
				// without one.
				if (this.playlist != null) {
					handled = true;
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					handled = true;
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					handled = true;
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}
		}

	    // Pass through to the superclass unless it's handled.
	    return handled? true: super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
		super.onPause();
		// The scroll position and playback state are saved on every pause, not only when leaving
		// the activity.
		saveListState();
        retainingConfig = false;
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created and reused, with only its text changed on each call.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Processes a permissions callback.  If the storage permission was
	 * granted for one of the requests above, sets the pending item.
	 * @param requestCode The request code passed to requestPermissions().
	 * @param permissions The requested permissions, echoed back to the app.
	 * @param grantResults The results of the request (granted/denied).
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type stored by setSoundWithPermission. A grant sets the
		// stored row's sound; an empty result array, as when the request is interrupted, sets
		// nothing.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.permissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.permissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.permissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared afterwards in every case, including a denial and unknown
		// codes.
		clearPermissionState();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Expandable playlists re-sync from the manager's last status: EXPANDED expands again,
		// SAVED reloads with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdLoader2.onActivityRestart();
			PlaylistStatus status = Radio84224_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long tomorrow = 86400000L; // Milliseconds in a day
				loadPlaylist(tomorrow);
			}
		}
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // The keys mirror those onCreate restores. The scroll offset is captured only while dialog
        // 2 shows, so a closed dialog keeps the old trackInfoScrollY out of the bundle.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    if (showingTrackInfo) {
		    if (trackInfoView != null) {
			    View scrollView = trackInfoView.findViewById(R.id.scrollview);
			    if (scrollView != null) {
				    trackInfoScrollY = scrollView.getScrollY();
				    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			    }
			}
	    }
	    outState.putString("TrackInfoTitle", trackTitle);
	    outState.putString("TrackInfoAlbum", trackAlbum);
	    outState.putString("TrackInfoArtist", trackArtist);
	    outState.putString("TrackInfoYear", trackYear);
	    outState.putString("TrackInfoShoutcast", trackShoutcast);
	    outState.putString("TrackInfoDescription", trackDescription);
	    outState.putBoolean("StartProgressWhenActionReady", progressPending);
	    outState.putBoolean("NeedRefreshAction", refreshNeeded);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    outState.putString("StatusText", statusText);
    }

	@Override
    public void onStart() {
        super.onStart();

		// The play mode preference is re-read on each start.
		this.streamMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The START intent carries player type 3, and BIND_AUTO_CREATE creates the service if
			// it is not running.
			Intent intent = new Intent("com.mivorio.dev331365.app396518.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// Receivers are registered on the local broadcast manager, so only broadcasts sent in this
		// process reach them; the null checks keep a second onStart from registering twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app396518.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev331365.app396518.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev331365.app396518.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev331365.app396518.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev331365.app396518.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev331365.app396518.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
	            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app396518.Radio84224.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev331365.app396518.Radio84224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev331365.app396518.Radio84224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev331365.app396518.Radio84224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev331365.app396518.Radio84224.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
	            localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

		// Runs before the service connects on a first start, when it has no effect because
		// audioService is still null.
		refreshPlayerUi();
    }

	void refreshPlayerUi() {
		// Only updates when the service holds this playlist.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is set only when no title view is cached, which is after onStop or
				// playTrack cleared it.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int queuedMilliseconds = audioService.getPosition();
				// -1 from getPosition shows "0:00".
				if (queuedMilliseconds != -1) {
					setTimeText(TimeFormat.format(queuedMilliseconds));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					// While playing, the first progress update is scheduled one second out;
					// progressUpdater then reschedules itself.
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Updates the seek bar and time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every 1000 ms while the service reports playing, through the seek bar
			// or else the time view, and stops once it does not.
			if (audioService != null) {
				if (seekBar != null) {
					int queuedMilliseconds = audioService.getPosition();
					if (queuedMilliseconds != -1) {
						seekBar.setProgress(queuedMilliseconds);
						setTimeText(TimeFormat.format(queuedMilliseconds));
					}
					else {
						seekBar.setProgress(queuedMilliseconds);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int queuedMilliseconds = audioService.getPosition();
					if (queuedMilliseconds != -1) {
						setTimeText(TimeFormat.format(queuedMilliseconds));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible. Pause shows only when isPlaying is true and
		// the service holds this playlist, so playback of another list shows play.
		boolean display = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (display) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (display) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	@Override
    public void onStop() {
        super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (this.playlistExpandable) {
			if (!Radio84224_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
            cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds when either flag is set, so a bind that never connected is released too.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
	    if (setRingtoneReceiver != null) {
		    localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
		    setRingtoneReceiver = null;
	    }
	    if (playlistReceiver != null) {
		    localBroadcastManager.unregisterReceiver(playlistReceiver);
		    playlistReceiver = null;
	    }
	    // The cached views are dropped; the setters find them again lazily.
	    trackTitleView = null;
        seekBar = null;
	    hideRefreshProgress();
    }

	void hideRefreshProgress() {
		// The pending flag is cleared even when there is no menu item.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	private void showRefreshProgress() {
		// With the menu item present the spinner shows now; otherwise progressPending defers it to
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressPending = false;
		}
		else {
			// Show it once the menu item exists.
			progressPending = true;
		}
	}

	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	/**
	 * True when audio service can be accessed and the playlist
	 * is the one that's playing.
	 * @return true when accessing audio service and this music is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds this playlist, including while it is paused or stopped,
		// not only while it plays.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	void saveListState() {
		// Save the list scroll position.
		if (layoutManager != null) {
			// The first fully visible row is saved, or 0 when none is fully visible.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == -1) {
				first = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
					if (playlist != null) {
						// playlist.playbackState must be non-null here, since its name is written
						// without a check.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}

	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means no background swatch; the foreground color is passed on to applyColors either
		// way.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(foregroundColor);
	}

	private void applyColors(int toolbarTextColor) {
		// -1 means the color comes from the toolbar theme.
		if (toolbarTextColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				toolbarTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
				textColor = toolbarTextColor;
			}
		}
		else {
			textColor = toolbarTextColor;
		}
		secondaryColor = textColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId), textColor);
		}
		// Play, pause, stop, title and time views are all looked up afresh and tinted with
		// textColor.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(textColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean canWriteSettings() {
		// Below API 23 writing settings is reported as allowed without a check.
		return (Build.VERSION.SDK_INT >= 23)?
				Settings.System.canWrite(this): true;
	}

	private void requestWriteSettingsPermission(int type, int index) {
		// The request is stored so onActivityResult can resume it once the user returns from the
		// system settings screen.
		this.permissionRequest = type;
		this.permissionItem = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Open the system screen that grants this app the permission.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the write-settings page for this app only;
								// the result comes back to onActivityResult with code 50.
								intent.setData(Uri.parse("package:com.mivorio.dev331365.app396518"));
								startActivityForResult(intent, 50);
								break;
							}
							default: {
								clearPermissionState();
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						clearPermissionState();
					}
				});
	}

	private void showPermissionDialog(String message,
	                                   DialogInterface.OnClickListener clickListener,
	                                   DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one click listener, so each listener tells them apart by `which`,
		// and cancel-on-back goes to the separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none.
		boolean telephony = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return telephony;
	}

	@Override
    protected void setContentView() {
        // The base class calls this hook to set the activity's layout.
        setContentView(R.layout.audio_main);
    }

	/**
	 * Holds the inflated info dialog view so its children can be filled in and its scroll position
	 * saved.
	 */
	private View trackInfoView;
	private int toolbarColor;
}
