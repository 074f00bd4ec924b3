/*
 * Shows a podcast's episodes in a RecyclerView and drives their playback, downloads and track info
 * through two bound services and a playlist manager service. onCreate either builds a fixed
 * playlist from resource arrays or asks Podcast11616_PlaylistManager to load or expand one, and
 * PlaylistManagerReceiver adopts the result, hands it to AudioService and refreshes the adapter.
 * onStart binds AudioService and AudioCacheService and registers four local receivers; onStop
 * saves the playlist, unbinds and unregisters them. The playlist, audioService and cacheService
 * fields are shared by the connections, receivers, menus and CacheSyncTask, which reconciles cache
 * states with files on disk.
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
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev331365.app396518.PlaylistAdapter.ItemClickListener;
import com.mivorio.dev331365.app396518.PlaylistAdapter.ItemContextMenuListener;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the adapter's click and context-menu host. Each row's menu is built in
 * onCreateItemContextMenu, and the choice comes back through onContextItemSelected with the row
 * position as the item id and an action code as the group id.
 */
public class Podcast11616 extends MivorioActivity
	implements View.OnClickListener, ItemClickListener, ItemContextMenuListener,
			ListenerContracts.AdapterHost, ListenerContracts.AdLoadListener {
	/**
	 * Used only as the argument to FeedHelper.getSourceName when building fallback share text.
	 * onCreate fills it from FeedHelper.getAccentColor while it still holds -1.
	 */
	int sourceId = -1;
	/**
	 * Remembers which ringtone kind (1, 2 or 3) and which row are waiting for a permission answer,
	 * with -1 meaning nothing is pending. The paths that finish or drop the request reset both
	 * fields to -1.
	 */
	private int permissionType = -1;
	private int permissionTrackIndex = -1;
	private PlayMode playMode = PlayMode.STREAM;
	private Toast toast = null;
	private int textColor = -536870913;
	private int secondaryTextColor = -536870913;
	/**
	 * True when the resource arrays describe a playlist that Podcast11616_PlaylistManager must
	 * load or expand. It decides whether onStop saves the playlist file and whether onRestart
	 * reloads it, and it is kept in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once the audio service connects or the adapter is
	 * refreshed with a bound service. onCreate clears it, and both consumers reset it after use.
	 */
	private boolean pendingFirstTrackPlay;
	private boolean retainedForConfigChange;
	private int toolbarSwatchColor;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is requested before the refresh menu item exists, so that
	 * onCreateOptionsMenu can start the animation later. It is kept in the saved state.
	 */
	private boolean refreshActionReady;
	/**
	 * Whether the options menu keeps its refresh item. onCreate sets it from playlistExpandable,
	 * and it is restored from the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open. Its OK button and cancel clear it, and it is saved
	 * so that the dialog's content can be filled again after recreation.
	 */
	boolean showingTrackInfo;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private String statusText;
	private Playlist playlist;
	/**
	 * Shared by all instances. While it is true, the download entries are offered in a row's
	 * context menu.
	 */
	private static boolean showCacheOptions = true;
	private AudioService audioService;
	/**
	 * serviceBinding marks a bindService call that has not been undone yet. It keeps onStart from
	 * binding twice, and it lets onStop unbind even before the connection callback has arrived.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheConnected;
	private boolean cacheBinding;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService cacheService;
	private static ParentChecker parentChecker = new ParentChecker();
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean showShareOption = true;
	private boolean showShareMenuItem = true;
	private View trackInfoView;
	private boolean blinkOn = false;
	/**
	 * Created when the activity object is constructed, so the runnables posted to it run on that
	 * thread's looper.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView titleText;
	/**
	 * Each run flips the elapsed-time label between visible and invisible, and blinkOn holds the
	 * state for the next run. Nothing happens until that label has been looked up by
	 * setCurrentTimeText.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	// Updates the seek bar and the elapsed time once a second while playing
	private Runnable seekBarUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 is still passed to the bar, but the label then shows 0:00
					// instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// The runnable reschedules itself a second later only while the service is
					// playing, so the loop ends by itself when playback stops or pauses. It also
					// ends once seekBar is null.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast11616.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Text and scroll offset of the track info dialog. They are kept in fields so that
	 * onPrepareDialog can fill the view from them and onSaveInstanceState can store them across
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for dialog 3. It is saved under GettingTrackInfo, restored
	 * in onCreate, and cleared when a fetch ends, fails or is cancelled.
	 */
	AudioItem pendingAudioItem;
	/**
	 * The running info task. onDestroy and cancelling the progress dialog cancel it, and
	 * showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewBadHtml compares stream URIs with this value. A live stream whose URI equals it skips
	 * the online lookup, and the value is kept in the saved state under LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Row index taken from the AutoPlayTrack extra, or -1 when there is none. Whichever runs first
	 * with a bound service, the connection callback or refreshPlaylistAdapter, plays that row and
	 * resets this field to -1.
	 */
	private int pendingAutoPlayTrack = -1;
	private AdLoader cacheSnapshot;
	private int lastRotation = -1;

	// Event name used for analytics
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Wraps the play intent in a service PendingIntent. Callers pass a fresh IdGenerator request
	 * code, so pending intents made for different tracks are not matched as the same one and
	 * replaced.
	 */
	static PendingIntent createPlayPendingIntent(Context context,
												 Playlist playlist, int trackIndex, String title, int requestCode) {
		Intent audioIntent = createPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, audioIntent, 0);
	}

	/**
	 * Builds the AudioService PLAY intent for one track. It carries the track index, player type
	 * 2, the playlist id when there is a playlist, the playlist manager's key prefix, and the
	 * title when it is non-empty.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.mivorio.dev331365.app396518.audio.action.PLAY",
				null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			intent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_MANAGER_PREFIX", Podcast11616_PlaylistManager.getKeyPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev331365.app396518.extra.TITLE", title);
		}

		// Also attaches a PendingIntent that starts the manager's load of
		// Podcast11616_playlist.json. Each call makes a new one with its own IdGenerator request
		// code.
		Intent loadIntent = Podcast11616_PlaylistManager.createLoadIntent(context, "Podcast11616_playlist.json");
		PendingIntent pendingIntent = PendingIntent.getService(context, IdGenerator.next(),
				loadIntent, 0);
		intent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}

	// Builds the "Listening to" text that is used for sharing
	private String getListeningToText(AudioItem item) {
		// Builds the text from the item's title, album, artist and year, then wraps it in the
		// listening_to string.
		String listeningToText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				// Album and artist count only when they are non-empty, and the year only when
				// DateParser can parse it. For example, title Ep with album A, artist B and no
				// year gives "Ep (A, B) " followed by the URI. Title Ep with only a parseable year
				// gives Ep, the formatted date in brackets, and then the URI.
				boolean useAlbum = album != null && album.length() > 0;
				boolean useArtist = artist != null && artist.length() > 0;
				boolean useYear = year != null && year.length() > 0 && DateParser.parse(year) != null;
				String fullTitle = title;
				int count = 0;
				// count is raised as soon as the bracket opens, so the closing bracket is added
				// whenever an opening one was written, even when only the year was used.
				if (useAlbum || useArtist || useYear) {
					fullTitle = fullTitle + " (";
					count++;
				}

				if (useAlbum) {
					fullTitle = fullTitle + album;
					count++;
					if (useArtist) {
						fullTitle = fullTitle + ", " + artist;
					}

					if (useYear) {
						Date yearDate = DateParser.parse(year);
						fullTitle = fullTitle + ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
				} else if (useArtist){
					fullTitle = fullTitle + artist;
					count++;
					if (useYear) {
						Date yearDate = DateParser.parse(year);
						fullTitle = fullTitle + ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
				} else if (useYear) {
					Date yearDate = DateParser.parse(year);
					fullTitle = fullTitle + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
				}

				if (count > 0) {
					fullTitle = fullTitle + ")";
				}

				if (fullTitle.length() > 0) {
					fullTitle = fullTitle + " ";
				}

				listeningToText = fullTitle + item.uri;
			} else {
				// Without a title the text is just the URI. With neither a title nor a URI, an
				// empty string is formatted into listening_to.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					listeningToText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, listeningToText);
	}

	/**
	 * Stores the request, then checks for external-storage write permission. If the permission is
	 * missing, it asks for it, first through an explanation dialog when the platform says a
	 * rationale should be shown. If it is already held, the kind is mapped to a ringtone type (1
	 * to 1, 2 to 2, 3 to 4) and setAsRingtone runs at once. The permission request code is the
	 * kind itself, which onRequestPermissionsResult maps back the same way.
	 */
	private void requestWritePermission(int type, int trackIndex) {
		this.permissionType = type;
		this.permissionTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				// Both dialog buttons share this listener. The -1 value sends the request with the
				// stored kind as its request code. The -2 value, any other value and cancelling
				// the dialog clear the pending kind and row.
				this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case -2:
								Podcast11616.this.permissionType = -1;
								Podcast11616.this.permissionTrackIndex = -1;
								return;
							case -1:
								ActivityCompat.requestPermissions(Podcast11616.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										Podcast11616.this.permissionType);
								return;
							default:
								Podcast11616.this.permissionType = -1;
								Podcast11616.this.permissionTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Podcast11616.this.permissionType = -1;
						Podcast11616.this.permissionTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			int ringtoneType;
			switch (type) {
				case 1:
					ringtoneType = 1;
					setAsRingtone(trackIndex, ringtoneType);
					break;
				case 2:
					ringtoneType = 2;
					setAsRingtone(trackIndex, ringtoneType);
					break;
				case 3:
					ringtoneType = 4;
					setAsRingtone(trackIndex, ringtoneType);
			}

			this.permissionType = -1;
			this.permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks Podcast11616_PlaylistManager to load the saved playlist file, passing maxAge in
	 * milliseconds. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts
	 * registered for that service.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.action.LOAD",
				null, this, Podcast11616_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", "Podcast11616_playlist.json");
		intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * On connect, it takes the AudioService from the binder's reference. If the service already
	 * holds the same non-empty playlist, the activity adopts the service's instance, so both share
	 * one object. If the service has no tracks, it is given this playlist. A different non-empty
	 * playlist in the service is left alone. It then starts a cache sync, plays any pending track,
	 * and refreshes the menu so goto_current_track can appear.
	 */
	private ServiceConnection playServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			Podcast11616.this.audioService = (AudioService) binder.serviceReference.get();
			Podcast11616.this.serviceConnected = true;
			// Nothing here runs until the playlist exists. A playlist that arrives later reaches
			// the service through PlaylistManagerReceiver instead.
			if (Podcast11616.this.playlist != null && Podcast11616.this.audioService != null) {
				// Get the currently playing playlist, if any. The current playlist may be a different one than
				// the one we're showing.
				Playlist currentPlaylist = Podcast11616.this.audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (Podcast11616.this.playlist.isSamePlaylist(currentPlaylist)) {
						Podcast11616.this.playlist = currentPlaylist;
						Podcast11616.this.audioService.playerType = 2;
						Podcast11616.this.audioService.setPlaylistChanged(true);
						PlaylistAdapter adapter = (PlaylistAdapter) Podcast11616.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					// Initialize the AudioService with the current playlist
					Podcast11616.this.audioService.setPlaylist(Podcast11616.this.playlist);
					Podcast11616.this.audioService.playerType = 2;
					Podcast11616.this.audioService.setPlaylistChanged(true);
				}

				Podcast11616.this.startCacheSync();

				// Play the first track if it's pending, or the track that was passed to the activity
				if (pendingAutoPlayTrack >= 0) {
					Podcast11616.this.playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					pendingFirstTrackPlay = false;
				} else if (Podcast11616.this.pendingFirstTrackPlay) {
					Podcast11616.this.playTrack(0);
					Podcast11616.this.pendingFirstTrackPlay = false;
				}
			}

			Podcast11616.this.supportInvalidateOptionsMenu();
		}

		public void onServiceDisconnected(ComponentName name) {
			Podcast11616.this.serviceConnected = false;
		}
	};

	/**
	 * On connect, it points the cache service at audio_cache.dat and calls mergeAndDeleteFile for
	 * Podcast11616_cache.dat. It flags the audio service's playlist as changed when the service
	 * plays this playlist, gives the adapter the cache service for row states, and starts a cache
	 * sync. On disconnect, the adapter loses its cache reference.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			Podcast11616.this.cacheService = (AudioCacheService) binder.serviceReference.get();
			Podcast11616.this.cacheConnected = true;
			Podcast11616.this.cacheService.setCurrentFile("audio_cache.dat");
			Podcast11616.this.cacheService.mergeAndDeleteFile("Podcast11616_cache.dat");
			// If this playlist is the one being played, enable caching
			if (Podcast11616.this.audioService != null && Podcast11616.this.playlist != null &&
					Podcast11616.this.playlist.isSamePlaylist(Podcast11616.this.audioService.getPlaylist())) {
				Podcast11616.this.audioService.setPlaylistChanged(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter) Podcast11616.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot(Podcast11616.this.cacheService);
			}

			Podcast11616.this.startCacheSync();
		}

		public void onServiceDisconnected(ComponentName name) {
			Podcast11616.this.cacheConnected = false;
			Podcast11616.this.cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter) Podcast11616.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot(null);
			}

		}
	};

	/**
	 * Receives the fetch result. It clears the task and the pending item first, so a later save
	 * does not record a finished fetch as still running. The dialog work is posted to handler
	 * rather than done inline: it closes progress dialog 3, builds the title and stream-stats
	 * text, and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats result) {
		infoTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					Podcast11616.this.removeDialog(3);
					// The object returned by StreamStats.empty() counts as no result. In that case
					// the title is the item's alone and the stats text is emptied, which hides its
					// section in onPrepareDialog. With a song title, the dialog title is the item
					// title, a blank line, then the song title.
					if (result != null && result != StreamStats.empty()) {
						String newLine = System.getProperty("line.separator");
						Podcast11616.this.trackInfoTitle = "";
						if (result.getSongTitle().length() > 0) {
							Podcast11616.this
									.trackInfoTitle = item.title + newLine + newLine + result
									.getSongTitle();
						} else {
							Podcast11616.this.trackInfoTitle = item.title;
						}

						String statusFieldText = Podcast11616.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String listenersFieldText = Podcast11616.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						String peakFieldText = Podcast11616.this.getString(R.string.metadata_peak_listeners, result.peakListeners);
						String maxFieldText = Podcast11616.this.getString(R.string.metadata_max_listeners, result.maxListeners);
						String bitrateFieldText = Podcast11616.this.getString(R.string.metadata_bitrate, result.bitrate);
						Podcast11616.this.trackInfoShoutcast = statusFieldText + newLine + listenersFieldText + newLine + peakFieldText + newLine + maxFieldText + newLine + bitrateFieldText;
					} else {
						Podcast11616.this.trackInfoTitle = item.title;
						Podcast11616.this.trackInfoShoutcast = "";
					}

					// Album, artist and year are reset to empty here, so onPrepareDialog hides
					// those sections. Only the description comes from the item.
					Podcast11616.this.trackInfoDescription = "";
					Podcast11616.this.trackInfoAlbum = "";
					Podcast11616.this.trackInfoArtist = "";
					Podcast11616.this.trackInfoYear = "";
					Podcast11616.this.trackInfoDescription = item.description;
					Podcast11616.this.trackInfoScrollY = 0;
					Podcast11616.this.showingTrackInfo = true;
					Podcast11616.this.showDialog(2);
					// The analytics label depends only on whether the URI differs from
					// lastBadHtml.
					String analyticsLabel = Podcast11616.this.isNewBadHtml(item.uri) ? "Valid " + 7 + ".html" : "Invalid" + " " + 7 + ".html";
					AnalyticsManager.sendServiceEvent("Podcast", "Show Track Info", analyticsLabel);
				}
			});
		}

	}

	/**
	 * Runs in the background to reconcile this playlist's cache entries with the files on disk and
	 * with the audio service's state. It returns true when anything changed, so that onPostExecute
	 * can redraw the list. A cancelled task stops before the next item and skips the redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			final AudioCacheService cacheService = Podcast11616.this.cacheService;
			if (Podcast11616.this.playlist != null && cacheService != null) {
				// cachingOn gates every file check. With caching off, persistent entries lose that
				// flag and downloaded entries go back to NONE.
				boolean cachingOn = CacheSettings.isCacheEnabled();
				boolean wifiOnly = CacheSettings.isAutoDownloadEnabled();
				AudioItem currentItem;
				if (Podcast11616.this.audioService != null) {
					// When the service plays another playlist, each row is compared with
					// AudioItem.empty() instead of the service's current item.
					boolean isCurrentPlaylist = Podcast11616.this.playlist.isSamePlaylist(Podcast11616.this.audioService.getPlaylist());
					if (isCurrentPlaylist) {
						currentItem = Podcast11616.this.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int count = Podcast11616.this.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = Podcast11616.this.playlist.getItem(i);
						if (item != null) {
							String cacheID = item.uri;
							boolean isCurrentIndex = item.isSameAs(currentItem);
							CacheItem.CacheState state;
							if (cacheService.containsItem(cacheID)) {
								CacheItem cacheItem = cacheService.getCacheItem(cacheID);
								// A persistent entry stays persistent only while caching is on,
								// its file name is non-empty and that file exists under the cache
								// service's path. Otherwise the flag is cleared and the list is
								// marked changed.
								if (cacheItem.persistent) {
									boolean mergeFailed = false;
									if (cachingOn && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String filePath = cacheService.getFullPath(cacheItem.fileName);
										File file = new File(filePath);
										if (!file.exists()) {
											mergeFailed = true;
										}
									} else {
										mergeFailed = true;
									}

									if (mergeFailed) {
										cacheService.setPersistent(cacheID, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download whose file exists becomes persistent. A
									// missing file or disabled caching sets the entry back to
									// NONE. In either case the list is marked changed.
									boolean downloadWasCancelled = false;
									if (cachingOn && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String filePath = cacheService.getFullPath(cacheItem.fileName);
										File file = new File(filePath);
										if (file.exists()) {
											cacheService.setPersistent(cacheID, true);
										} else {
											downloadWasCancelled = true;
										}
									} else {
										downloadWasCancelled = true;
									}

									if (downloadWasCancelled) {
										cacheService.setStatus(cacheID, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// Queued entries are re-queued when wifiOnly is set and the item
								// is a downloadable non-live source. An entry still marked PLAYING
								// or STREAMING that is not the service's current item of this
								// playlist is set to STOPPED.
								state = cacheItem.state;
								if (wifiOnly && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.source.isLiveStream()) {
											cacheService.queueDownload(item.uri, false);
										}
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(!isCurrentPlaylist || !isCurrentIndex)) {
									cacheService.setStatus(cacheID, CacheItem.CacheState.STOPPED);
									changed = true;
								}

							}

							// The current row then takes the service's live state: STREAMING or
							// PLAYING while playing, PAUSED while paused. It is left unchanged
							// when the service is neither playing nor paused.
							if (isCurrentPlaylist && isCurrentIndex) {
								if (Podcast11616.this.audioService.isPlaying()) {
									if (Podcast11616.this.audioService.isStreaming()) {
										cacheService.setStatus(cacheID, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setStatus(cacheID, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								} else if (Podcast11616.this.audioService.isPaused()) {
									cacheService.setStatus(cacheID, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run, and no play states
					// are touched. An unchanged persistent entry, or an entry that is neither
					// persistent nor DOWNLOADED, is skipped with continue. Any other entry found
					// in the cache marks the list changed.
					int count = Podcast11616.this.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = Podcast11616.this.playlist.getItem(i);
						if (item != null) {
							String cacheID = item.uri;
							if (cacheService.containsItem(cacheID)) {
								CacheItem cacheItem = cacheService.getCacheItem(cacheID);
								if (cacheItem.persistent) {
									boolean mergeFailed = false;
									if (cachingOn && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String filePath = cacheService.getFullPath(cacheItem.fileName);
										File file = new File(filePath);
										if (!file.exists()) {
											mergeFailed = true;
										}
									} else {
										mergeFailed = true;
									}

									if (mergeFailed) {
										cacheService.setPersistent(cacheID, false);
									} else {
										continue;
									}
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									boolean downloadWasCancelled = false;
									if (cachingOn && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String filePath = cacheService.getFullPath(cacheItem.fileName);
										File file = new File(filePath);
										if (file.exists()) {
											cacheService.setPersistent(cacheID, true);
										} else {
											downloadWasCancelled = true;
										}
									} else {
										downloadWasCancelled = true;
									}

									if (downloadWasCancelled) {
										cacheService.setStatus(cacheID, CacheItem.CacheState.NONE);
										changed = true;
									}
								}

								changed = true;
							}
						}
					}
				}
			} else if (Podcast11616.this.playlist != null) {
				AudioCacheService service = Podcast11616.this.cacheService;
			}

			return changed;
		}

		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread and redraws the whole list, but only when the task was not
		 * cancelled and something changed.
		 */
		protected final void onPostExecute(Object param) {
			boolean changed = (Boolean) param;
			if (!isCancelled() && changed && Podcast11616.this.recyclerView != null) {
				RecyclerView.Adapter adapter = Podcast11616.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * Applies the mode to the service and to the playlist. It then stores the enum name under
	 * REPEAT_MODE in the SoundBoardActivity preferences file with a synchronous commit. A null or
	 * empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences pref = getSharedPreferences("com.mivorio.dev331365.app396518.SoundBoardActivity", 0);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}

	}

	/**
	 * The shuffle mode is applied to the playlist, which the service shares while it plays this list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		// showToast ignores null or empty text, so shuffle changes made from the options menu stay
		// silent.
		showToast(toastMessage);
	}

	/**
	 * One Toast is created lazily and reused, so each new message replaces the text of that same
	 * toast.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}

		}
	}

	/**
	 * The same listener is attached to both OK and Cancel, so callers tell the buttons apart by
	 * the which value. Dismissing the dialog without pressing a button goes to cancelListener
	 * instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveButtonListener,
									  DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, positiveButtonListener).setNegativeButton(android.R.string.cancel, positiveButtonListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml. A null URL gives false.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// goto_current_track is visible only when the service plays this playlist and the playlist
		// has a current index other than -1.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isSamePlaylist && currentTrack != -1) {
					visible = true;
				}
			}

			menuItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When retval ends up false, the item is passed on to the superclass's handler.
		boolean retval = true;
		switch (item.getItemId()) {
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			case R.id.refresh:
				// Refresh saves the scroll position, starts a manual expansion with its refresh
				// animation, and sends two analytics events.
				saveListState();
				startPlaylistExpansion();
				getEventName();
				getActivityTitleForAnalytics();
				AnalyticsManager.sendEvent("Podcast", "Refresh", "Podcast11616");
				AnalyticsManager.sendServiceEvent("Podcast", "Refresh", null);
				break;
			case R.id.shuffle_mode_on: {
				// Shuffle items change the playlist without a toast and still fall through to the
				// superclass.
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				this.setShuffleMode(mode, null);
				retval = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				this.setShuffleMode(mode, null);
				retval = false;
				break;
			}
			case R.id.repeat_mode_off:
				// Repeat items do nothing without a playlist, and in that case they fall through
				// to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
				} else {
					retval = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
				} else {
					retval = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
				} else {
					retval = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					// Stop goes through startService with the service's own stop action, not a
					// direct method call.
					startService(new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass()));
				}
				break;
			case R.id.goto_current_track:
				// Opens the episode screen on the playing row only when the service plays this
				// playlist and the playlist has a current index. The playlist is passed through
				// the manager's static setCurrentPlaylist. Every other case shows
				// no_current_track.
				if (this.playlist != null && this.audioService != null) {
					boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					int currentTrack = this.playlist.getCurrentIndex();
					if (isPlayingThisPlaylist && currentTrack != -1) {
						Intent episodeIntent = new Intent(this, Podcast11616_Episode.class);
						episodeIntent.addFlags(67108864);
						episodeIntent.putExtra("TRACK_INDEX", currentTrack);
						Podcast11616_PlaylistManager.setCurrentPlaylist(this.playlist);
						startActivity(episodeIntent);
						break;
					}

					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.share:
				// The share text first tries the service's now-playing text, unless it equals the
				// no_track string, followed by the playing item's URI. Next it tries the current
				// row's listening text, and last the source name.
				String shareMsg = "";
				if (audioService != null && audioService.hasTrack()) {
					String shoutcastTitle = audioService.getNowPlayingText();
					if (shoutcastTitle != null && shoutcastTitle.length() > 0 && !shoutcastTitle.equals(getString(R.string.no_track))) {
						shareMsg = getString(R.string.listening_to, shoutcastTitle);
					}

					AudioItem streamingItem = audioService.getCurrentItem();
					if (streamingItem != null) {
						if (shareMsg.length() > 0) {
							shareMsg = shareMsg + " ";
						}

						shareMsg = shareMsg + streamingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1){
					shareMsg = getListeningToText(playlist.getCurrentItem());
				}

				if (shareMsg.length() == 0) {
					shareMsg = getString(R.string.listening_to, FeedHelper.getSourceName(this, sourceId));
				}

				Intent sendIntent = new Intent("android.intent.action.SEND");
				sendIntent.setType("text/plain");
				sendIntent.putExtra("android.intent.extra.TEXT", shareMsg);
				startActivity(sendIntent);
				break;
			default:
				retval = false;
		}

		if (!retval) {
			retval = super.onOptionsItemSelected(item);
		}

		return retval;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids are row positions and group ids are action codes, both set in
		// onCreateItemContextMenu. An id of -1 is left to the superclass.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Group 6 stores the item and shows progress dialog 3. The fetch itself is started from
		// onPrepareDialog.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingAudioItem = audioItem;
					showDialog(3);
				}
			}

			return true;
		}

		// Groups 1 to 3 set a ringtone, a notification sound or an alarm, each gated by its
		// can-set flag. When system settings can be written, the storage permission step comes
		// next. Otherwise the user is first sent to the write-settings screen.
		switch (groupId) {
			case 1:
				if (canSetRingtone) {
					if (canWriteSettings()) {
						requestWritePermission(1, itemId);
					} else {
						requestSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (canSetNotification) {
					if (canWriteSettings()) {
						requestWritePermission(2, itemId);
					} else {
						requestSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (canSetAlarm) {
					if (canWriteSettings()) {
						requestWritePermission(3, itemId);
					} else {
						requestSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				// Share builds the listening text for the chosen row. A missing playlist or row
				// shows an error toast instead of starting the share.
				if (showShareOption) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String shareMsg = getListeningToText(audioItem);
							if (shareMsg.length() == 0) {
								shareMsg = getString(R.string.listening_to, FeedHelper.getSourceName(this, sourceId));
							}

							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareMsg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
				// Group 11 downloads and then plays. A play PendingIntent for the row goes either
				// straight to the bound cache service or, when the service is not bound, as the
				// AUTOPLAY_INTENT extra of a DOWNLOAD intent. Only downloadable non-live items
				// qualify.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						int requestCode = IdGenerator.next();
						PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
						if (playIntent != null) {
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri, false, true, playIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD",
										(Uri) null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							AnalyticsManager.sendEvent("Podcast", "Play", "Podcast11616");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Group 12 only downloads. It queues on the bound cache service, or sends a
				// DOWNLOAD intent with AUTOPLAY false.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD",
									(Uri) null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.queueDownload(audioItem.uri, false);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service. Without one the choice does nothing.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Stream and play both go through playTrack, which also resumes from the stored
			// progress.
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				AnalyticsManager.sendEvent("Podcast", "Play", "Podcast11616");
				break;
			case 16:
				// Pause and stop act only on the service's current track of this playlist. They
				// set player type 2 and mark the playlist changed before sending the action.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setPlaylistChanged(true);
					startService(new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setPlaylistChanged(true);
					startService(new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass()));
				}
				break;
			case 18:
				// For the playing row, rewind seeks the service to 0 and also clears the stored
				// progress. For any other row it only clears the stored progress, which needs the
				// cache service. The list redraws when either of these happened.
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 2;
						audioService.setPlaylistChanged(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}

						rewound = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
						rewound = true;
					}

					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete calls the bound cache service directly, or sends a DELETE intent naming
				// the URI when it is not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DELETE",
									(Uri) null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restores the track info and refresh flags, reads the AutoPlayTrack extra, and then
		// decides how the playlist is obtained.
		boolean showingTrackInfoNow = false;
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Podcast11616_activity_title);
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.sourceId == -1) {
			this.sourceId = FeedHelper.getAccentColor(this);
		}

		// The keys read here pair with those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			// Track info dialog was left open
			showingTrackInfoNow = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackInfoNow;

			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Track info was being fetched
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was under way counts as showing track info. This makes the load below
			// pass a max age of 0 instead of 86400000 ms (24 hours).
			if (this.pendingAudioItem != null) {
				showingTrackInfoNow = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Status text shown as the track title
			this.statusText = savedInstanceState.getString("StatusText");
			// A saved status text, such as an error message, is put back into the title view at
			// once.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			this.refreshActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.pendingFirstTrackPlay = false;
		// When the manager is idle, an expandable playlist is loaded from its file. A fixed
		// playlist is instead built here from the resource arrays with manual expansion, repeat
		// off, the current shuffle mode and the episode id. When the manager is busy, the flags
		// are recomputed only on a fresh start, and the refresh animation resumes if the manager
		// is expanding.
		if (!Podcast11616_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11616_track_types, R.array.Podcast11616_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				this.startPlaylistLoad(!showingTrackInfoNow && !showingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast11616/podcast_playlist_0";
				expander = expander.addTracks(this, R.array.Podcast11616_track_files, R.array.Podcast11616_track_titles, R.array.Podcast11616_track_descriptions, R.array.Podcast11616_track_types);
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = "com.mivorio.dev331365.app396518.Podcast11616_Episode";
				this.playlist = expander.build();
				this.refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11616_track_types, R.array.Podcast11616_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Podcast11616_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		this.setVolumeControlStream(3);
		AdLoader2.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 returns from the write-settings screen. If writing is now allowed, the stored
		// kind and row go on to the storage permission step; otherwise they are dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionType != -1 && permissionTrackIndex != -1) {
					requestWritePermission(permissionType, permissionTrackIndex);
				}
			} else {
				permissionType = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// Share is either promoted with its icon or removed, depending on showShareMenuItem.
		if (this.showShareMenuItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set. A refresh that was
		// requested before the menu existed starts its animation here, once the item can be found.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshActionReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader2.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels a running info fetch and drops the references to the pending item and the audio
		// service.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}

		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	// Starts the refresh indicator, or defers it until the menu item exists
	private void startRefreshAnimation() {
		// When there is no item yet, refreshActionReady stays true, and onCreateOptionsMenu reads
		// it to start the animation later.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			this.refreshActionReady = false;
		} else {
			this.refreshActionReady = true;
		}

	}

	/**
	 * Removes the progress view and also cancels any deferred start, so a later menu creation does
	 * not restart it.
	 */
	void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}

		this.refreshActionReady = false;
	}

	/**
	 * Gives the manager a playlist built without tracks, carrying this activity's path, id and
	 * modes, through its static setCurrentPlaylist. It then starts EXPAND with the resource array
	 * ids and SAVE_AFTER_EXPANDING. PlaylistManagerReceiver stops the animation on
	 * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
	 */
	private void startPlaylistExpansion() {
		Intent intent = new Intent("com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.action.EXPAND",
				(Uri) null, this.getApplicationContext(), Podcast11616_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast11616/podcast_playlist_0";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = Podcast11616.this.getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = "com.mivorio.dev331365.app396518.Podcast11616_Episode";
		Podcast11616_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11616_track_files);
		intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11616_track_titles);
		intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11616_track_descriptions);
		intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11616_track_types);
		intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", "Podcast11616_playlist.json");
		intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call; later calls give the existing adapter the new
	 * playlist and the cache service. It then restores the saved scroll row and, with a bound
	 * service, handles a pending autoplay.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast11616));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
					if (this.cacheService != null) {
						adapter.setCacheSnapshot(this.cacheService);
					}
				}
			}

			this.restoreListScroll();
			if (this.playlist != null && audioService != null) {
				if (this.pendingAutoPlayTrack >= 0) {
					boolean tracksMatch = this.playlist.isSamePlaylist(audioService.getPlaylist());
					// This reads as stopped, or paused on a different playlist. A service paused
					// on this same playlist keeps its track. In both cases the pending index is
					// reset afterwards.
					if (audioService.isStopped() || audioService.isPaused() && !tracksMatch) {
						this.playTrack(this.pendingAutoPlayTrack);
					}

					this.pendingAutoPlayTrack = -1;
				} else {
					// Without a pending row, the first track plays only if pendingFirstTrackPlay
					// is set; otherwise the method returns here.
					if (!this.pendingFirstTrackPlay) {
						return;
					}

					boolean tracksMatch = this.playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !tracksMatch) {
						this.playTrack(0);
					}
				}

				this.pendingFirstTrackPlay = false;
			}

		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Takes the mode from the playlist first, then from the audio service, and falls back to
		// SEQUENTIAL when neither exists.
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reads the default play mode, then binds AudioService unless it is already bound or
		// binding.
		this.playMode = PodcastPreferences.getDefaultPlayMode(this);
		Intent serviceIntent;
		if (!this.serviceConnected && !this.serviceBinding) {
			this.serviceBinding = true;
			serviceIntent = new Intent("com.mivorio.dev331365.app396518.audio.action.START", (Uri) null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 2);
			this.bindService(serviceIntent, this.playServiceConnection, 1);
		}

		// The cache service is started before binding, so it keeps running as a started service
		// after the activity unbinds. If it is already bound, it is pointed at the cache files
		// again.
		if (!this.cacheConnected && !this.cacheBinding) {
			this.cacheBinding = true;
			serviceIntent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.START",
					(Uri) null, this.getApplicationContext(), AudioCacheService.class);
			this.startService(serviceIntent);
			this.bindService(serviceIntent, this.cacheServiceConnection, 65);
		} else if (this.cacheConnected && this.cacheService != null) {
			this.cacheService.setCurrentFile("audio_cache.dat");
			this.cacheService.mergeAndDeleteFile("Podcast11616_cache.dat");
		}

		IntentFilter intentFilter;
		// Each receiver is created and registered once per start. onStop unregisters it and clears
		// the field, so these null checks prevent double registration.
		if (this.cacheReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev331365.app396518.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.cacheReceiver = new AudioCacheServiceReceiver();
			if (this.cacheReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
			}
		}

		if (this.audioReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev331365.app396518.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev331365.app396518.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev331365.app396518.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev331365.app396518.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev331365.app396518.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev331365.app396518.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}

		if (this.playlistReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position and play state each time the activity leaves the foreground.
		this.saveListState();
		this.retainedForConfigChange = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, this repeats the step the manager last reached. EXPANDED
		// expands again, SAVED reloads with a 24-hour max age, and other states do nothing.
		if (this.playlistExpandable) {
			AdLoader2.onActivityRestart();
			PlaylistStatus playlistStatus = Podcast11616_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.startPlaylistExpansion();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(86400000L);
			}
		}

	}

	private void savePlaylistFile() {
		// The playlist is set on the manager's static slot before SAVE starts, so the service can
		// find the playlist it is asked to save.
		Intent intent = new Intent("com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.action.SAVE", (Uri) null, this, Podcast11616_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", "Podcast11616_playlist.json");
		Podcast11616_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist file is written unless the manager already reports SAVED. Then the cache
		// sync stops and the audio service is unbound.
		if (this.playlistExpandable && Podcast11616_PlaylistManager.readStatus(this) != PlaylistStatus.SAVED) {
			this.savePlaylistFile();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceConnected || this.serviceBinding) {
			this.unbindService(this.playServiceConnection);
			this.serviceConnected = false;
			this.serviceBinding = false;
		}

		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		if (adapter != null) {
			((PlaylistAdapter) adapter).setCacheSnapshot(null);
		}

		// The cache is asked to save while cacheService still holds the bound instance; unbinding
		// below then sets it to null. After that the receivers are unregistered, the cached views
		// are dropped, and any deferred refresh is cancelled.
		AudioCacheService.requestSaveCache(this, this.cacheService);
		if (this.cacheConnected || this.cacheBinding) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheConnected = false;
			this.cacheBinding = false;
			this.cacheService = null;
		}

		if (this.cacheReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}

		if (this.audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.titleText = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the open dialog's scroll view, so the description can
		// reopen at the same place.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshActionReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	// Dialog 2 shows the track info, dialog 3 the progress while fetching it
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog ret = new ProgressDialog(this);
				dialog = ret;
				ret.setMessage(this.getString(R.string.getting_track_info));
				ret.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, so a
				// later showDialog(3) builds a fresh one.
				ret.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingAudioItem = null;
							removeDialog(3);
						}

					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For dialog 2, each section (artist, album, year, stream stats and description) shows its
		// heading, line and text when its string is non-empty, and hides all three otherwise. The
		// title falls back to track_has_no_title. Nothing is filled unless showingTrackInfo is
		// set.
		if (id == 2) {
			if (!this.showingTrackInfo || this.trackInfoView == null) {
				return;
			}

			TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				String title = "";
				if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
					title = this.trackInfoTitle;
				} else {
					title = this.getString(R.string.track_has_no_title);
				}

				titleTextView.setText(title);
			}

			View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
			View lineView = this.trackInfoView.findViewById(R.id.artist_line);
			TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(this.trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = this.trackInfoView.findViewById(R.id.album_heading);
			lineView = this.trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(this.trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = this.trackInfoView.findViewById(R.id.year_heading);
			lineView = this.trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(this.trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(this.trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = this.trackInfoView.findViewById(R.id.description_heading);
			lineView = this.trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(this.trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView;
					scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Scrolling is posted, so it runs after the view has been laid out with
						// the new text.
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, Podcast11616.this.trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Starts the fetch that ends in showTrackInfo. A null item posts the
			// unable-to-get-info runnable. A live stream uses OnlineInfoTask, unless its URI
			// equals lastBadHtml, in which case empty stats are shown at once. An asset uses
			// AssetInfoTask, and anything else uses StreamInfoTask.
			final AudioItem itemForDialog = this.pendingAudioItem;
			if (itemForDialog == null) {
				if (this.handler != null) {
					this.handler.post(new Podcast11616UnableToGetInfoRunnable(this));
				}

				AnalyticsManager.sendServiceEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
			} else if (itemForDialog.source.isLiveStream()) {
				if (this.isNewBadHtml(itemForDialog.uri)) {
					this.pendingAudioItem = itemForDialog;
					OnlineInfoTask onlineTask = new OnlineInfoTask(new Podcast11616TrackInfoListener(this, itemForDialog));
					this.infoTask = onlineTask;
					onlineTask.execute(new String[]{itemForDialog.uri});
				} else {
					this.showTrackInfo(itemForDialog, StreamStats.empty());
				}
			} else {
				this.pendingAudioItem = itemForDialog;
				MetadataListener listener = new Podcast11616MetadataListener(this, itemForDialog);
				if (itemForDialog.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;

					try {
						// Asset paths are prefixed with the playlist folder when it is non-empty.
						// For example, folder f and URI x.mp3 open f/x.mp3.
						String itemPath = itemForDialog.uri;
						String playlistFolder = playlist != null ? playlist.folder : null;
						if (playlistFolder != null && !"".equals(playlistFolder)) {
							itemPath = playlistFolder + "/" + itemPath;
						}

						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(itemPath)});
					} catch (IOException ex) {
						// On a missing asset the pending state is cleared so the fetch is not
						// restored, and the dialog shows the title and description alone.
						ex.printStackTrace();
						infoTask = null;
						this.pendingAudioItem = null;
						if (handler != null) {
							this.handler.post(new Podcast11616TrackInfoErrorRunnable(this, itemForDialog));
						}
					}
				} else {
					StreamInfoTask streamTask = new StreamInfoTask(listener);
					infoTask = streamTask;
					streamTask.execute(new String[]{itemForDialog.uri});
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored. The episode screen receives the row as TRACK_INDEX and
		// reads the playlist from the manager's static slot, which is set just before. The start
		// goes through AdLoader2.
		if (position >= 0) {
			Intent episodeIntent = new Intent(this, Podcast11616_Episode.class);
			episodeIntent.addFlags(67108864);
			episodeIntent.putExtra("TRACK_INDEX", position);
			Podcast11616_PlaylistManager.setCurrentPlaylist(this.playlist);
			AdLoader2.startActivityWithAd(this, new IntentWrapper(this, episodeIntent));
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands this playlist to the service and starts at the playlist's current
				// index, or at 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}

					playIntent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
					AnalyticsManager.sendEvent("Podcast", "Play", "Podcast11616");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next go to the service.
				// Otherwise only the playlist's own current index moves and the list redraws.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), (Uri) null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), (Uri) null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
				// state.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					this.setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
				} else {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					this.setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
				// there is no playlist. For example, ONE_TRACK becomes ALL_TRACKS with the
				// repeating_all_songs toast.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}

	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Every item uses the row position as its id and the action code as its group. Cache
		// actions appear only with a bound cache service, and share is added whenever
		// showShareOption is set.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.cacheService != null) {
				boolean isCurrentTrack = this.audioService != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(position);
				// This branch covers a downloadable, non-local item that is not cached yet.
				// Download needs a state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING,
				// and download-and-play also excludes STREAMING. Cancel needs DOWNLOADING. Stream
				// excludes STREAMING, DOWNLOADING, DOWNLOADED and PLAYING.
				if (item != null && item.isDownloadable() && !item.isLocalFile() && !this.cacheService.isCached(item.uri)) {
					if (showCacheOptions) {
						CacheItem.CacheState state = this.cacheService.getStatus(item.uri);
						boolean canCache = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
						if (canCache) {
							if (this.cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}

					boolean canCancel = this.cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
					if (canCancel) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheState streamState = this.cacheService.getStatus(item.uri);
					boolean canStream = streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}

					// Pause, stop and rewind for the current row depend on the service's live
					// state and position. Other rows offer rewind when the cache holds progress
					// above 0.
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						int progress = this.cacheService.getProgress(item.uri);
						if (progress > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					// This branch covers local, cached or non-downloadable items, and the
					// playlist's stored playbackState decides the options. Play is hidden only for
					// the current row while Playing. Pause needs Playing or Preparing, stop needs
					// anything other than Stopped, and delete needs a cached file.
					AudioService.PlaybackState state = this.playlist.playbackState;
					if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}

					if (isCurrentTrack) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}

						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}

						if (this.audioService != null && this.audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						int progress = this.cacheService.getProgress(item.uri);
						if (progress > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}

					if (item != null && this.cacheService.isCached(item.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (this.showShareOption) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

		}
	}

	private void playTrack(int trackIndex) {
		// Moves the playlist to the row and reads the item through the adapter. It then asks the
		// service to play it, with SEEK_TO set from the cache's stored progress when that value is
		// 0 or more. Without an adapter item or a service reference, only the playlist index
		// changes.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistChanged(true);
			Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", trackIndex);
			// Resume from the position stored in the cache
			if (this.cacheService != null) {
				int seekPosition = this.cacheService.getProgress(audioItem.uri);
				if (seekPosition >= 0) {
					intent.putExtra("com.mivorio.dev331365.app396518.extra.SEEK_TO", seekPosition);
				}
			}

			startService(intent);
			// titleText is cleared, so the next setTrackTitle looks the view up again.
			titleText = null;
			// If the service is not connected, the same play intent is also used to bind, and
			// serviceBinding is set so onStop will unbind it.
			if (!serviceConnected) {
				this.serviceBinding = true;
				bindService(intent, this.playServiceConnection, 1);
			}
		}

	}

	// Hands the loaded playlist to the audio service, keeping the track that is currently playing
	private void setCurrentPlaylistState(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service plays a playlist that neither matches the activity's playlist nor
				// is the same as the new one, it is left alone. When it is the same playlist, the
				// service's index is kept if it still points at the service's current item.
				// Otherwise the item is looked up in the new list, first as an item, then by URI.
				// For example, index -1 with the current item at row 5 of the new list sets row 5.
				if (!servicePlaylist.matches((Object) this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The new list takes over the service's playback state before it is handed to the
				// service. When the service has no playlist, the new one is set without a state.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 2;
		}
	}

	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.titleText == null) {
			this.titleText = (TextView) findViewById(R.id.track_title);
		}

		if (this.titleText != null) {
			this.titleText.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.timeCurrentText == null) {
			this.timeCurrentText = (TextView) findViewById(R.id.time_current);
		}

		if (this.timeCurrentText != null) {
			this.timeCurrentText.setText(text);
		}
	}

	private boolean canWriteSettings() {
		// Before API 23, writing system settings needs no grant, so true is returned.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void requestSettingsPermission(int type, int trackIndex) {
		// Stores the request and shows the explanation dialog. The -1 button opens
		// MANAGE_WRITE_SETTINGS for this package with request code 50, which onActivityResult
		// handles. Every other outcome clears the pending kind and row.
		this.permissionType = type;
		this.permissionTrackIndex = trackIndex;
		String message = this.getString(R.string.write_settings_permission_request);
		this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -2:
						Podcast11616.this.permissionType = -1;
						Podcast11616.this.permissionTrackIndex = -1;
						return;
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev331365.app396518"));
						Podcast11616.this.startActivityForResult(intent, 50);
						return;
					default:
						Podcast11616.this.permissionType = -1;
						Podcast11616.this.permissionTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Podcast11616.this.permissionType = -1;
				Podcast11616.this.permissionTrackIndex = -1;
			}
		});
	}

	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// Checks, in order, for mounted external storage, a playlist, a valid row and a non-live
		// source. Type 1 also needs telephony, while the other types do not. On success,
		// SetRingtoneService gets the item, the playlist folder and the type; each failure shows
		// its own toast.
		if (isStorageMounted()) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.getItem(trackIndex);
				}

				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						String toastMessage = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
					} else if (this.hasTelephony() || ringtoneType != 1) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					} else {
						String toastMessage = this.getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
					}
				} else {
					String toastMessage = this.getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
				}
			} else {
				String toastMessage = this.getString(R.string.error_no_playlist);
				Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
			}
		} else {
			String toastMessage = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
		}

	}

	private boolean hasTelephony() {
		// Counts as having telephony when no TelephonyManager is returned or when its phone type
		// is not 0.
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the kinds used in requestWritePermission. Codes 1, 2 and 3 become
		// ringtone types 1, 2 and 4 when the first result is 0. Other codes go to the superclass.
		// The pending kind and row are cleared afterwards in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length <= 0 || grantResults[0] != 0) {
					break;
				}

				this.setAsRingtone(this.permissionTrackIndex, 1);
				break;
			case 2:
				if (grantResults.length <= 0 || grantResults[0] != 0) {
					break;
				}

				this.setAsRingtone(this.permissionTrackIndex, 2);
				break;
			case 3:
				if (grantResults.length <= 0 || grantResults[0] != 0) {
					break;
				}

				this.setAsRingtone(this.permissionTrackIndex, 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.permissionType = -1;
		this.permissionTrackIndex = -1;
	}

	private String getRingtoneTypeName(int ringtoneType) {
		// Accepts only the types 1, 2 and 4 that setAsRingtone receives. Any other value throws
		// IllegalArgumentException.
		int stringID = 0;
		switch (ringtoneType) {
			case 1:
				stringID = R.string.ringtone;
				break;
			case 2:
				stringID = R.string.notification_sound;
				break;
			case 4:
				stringID = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return this.getString(stringID);
	}

	private static boolean isStorageMounted() {
		// Compares the external storage state with the mounted state string reported by
		// Environment.
		return "mounted"
				.equals(Environment.getExternalStorageState());
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast11616_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev331365.app396518.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores every broadcast unless the service plays this playlist. State changes redraw
			// the list, and position changes move the seek bar and the time label. An error
			// message replaces the track title and is also kept as statusText.
			String action = intent.getAction();
			if (Podcast11616.this.isPlayingThisPlaylist()) {
				if ("com.mivorio.dev331365.app396518.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev331365.app396518.extra.STATE");
					intent.getIntExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev331365.app396518.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev331365.app396518.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
				} else if ("com.mivorio.dev331365.app396518.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev331365.app396518.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev331365.app396518.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// STATUS_CHANGE redraws the list, and DELETED shows a toast only when the URI belongs
			// to this playlist. LOADED for audio_cache.dat or Podcast11616_cache.dat starts a new
			// cache sync and redraws. ERROR shows a non-empty message as a toast, and CANCELLED
			// changes nothing.
			String action = intent.getAction();
			if ("com.mivorio.dev331365.app396518.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = Podcast11616.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (!"com.mivorio.dev331365.app396518.AudioCache.broadcast.DOWNLOADED".equals(action) &&
					!"com.mivorio.dev331365.app396518.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				if ("com.mivorio.dev331365.app396518.AudioCache.broadcast.DELETED".equals(action)) {
					String sourceURI = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FROM_URI");
					if (sourceURI != null && sourceURI.length() > 0) {
						int index = -1;
						if (playlist != null) {
							index = Podcast11616.this.playlist.indexOfUri(sourceURI);
						}

						if (index != -1) {
							String toastMessage = Podcast11616.this.getString(R.string.downloaded_file_deleted);
							Toast.makeText(Podcast11616.this, toastMessage, Toast.LENGTH_LONG).show();
						}
					}
				} else if ("com.mivorio.dev331365.app396518.AudioCache.broadcast.LOADED".equals(action)) {
					String fileName = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FILENAME");
					if (fileName != null && (fileName.equals("audio_cache.dat") ||
							fileName.equals("Podcast11616_cache.dat"))) {
						Podcast11616.this.startCacheSync();
						RecyclerView.Adapter adapter = Podcast11616.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} else if (!"com.mivorio.dev331365.app396518.AudioCache.broadcast.CANCELLED".equals(action)) {
					if ("com.mivorio.dev331365.app396518.AudioCache.broadcast.ERROR".equals(action)) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Toast.makeText(Podcast11616.this, errorMessage, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else {
				String sourceURI = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FROM_URI");
				if (sourceURI != null && sourceURI.length() > 0 && playlist != null) {
					playlist.indexOfUri(sourceURI);
				}
			}

		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED adopt the manager's static current playlist with repeat OFF and
			// the shuffle mode read before the swap. They then sync it with the audio service,
			// redraw the list and refresh the menu. LOADED also saves the file back, and EXPANDED
			// stops the refresh animation. NOT_LOADED falls back to expansion.
			String action = intent.getAction();
			Playlist playlist;
			boolean isCurrentPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			if ("com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isCurrentPlaylist is computed against the old playlist, before the swap. It is
				// true when the service has no playlist or holds the same one.
				isCurrentPlaylist = Podcast11616.this.audioService != null && (Podcast11616.this.audioService.getPlaylist() == null
						|| Podcast11616.this.audioService.getPlaylist().isSamePlaylist(Podcast11616.this.playlist));
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = Podcast11616.this.getShuffleMode();
				playlist = Podcast11616_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Podcast11616.this.playlist = playlist;
					Podcast11616.this.playlist.repeatMode = repeatMode;
					Podcast11616.this.playlist.shuffleMode = shuffleMode;
					Podcast11616.this.setCurrentPlaylistState(Podcast11616.this.playlist);
					Podcast11616.this.refreshPlaylistAdapter();
					Podcast11616.this.savePlaylistFile();
					if (isCurrentPlaylist) {
						Podcast11616.this.audioService.setPlaylist(Podcast11616.this.playlist);
						Podcast11616.this.audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Podcast11616.this.startPlaylistExpansion();
			} else if ("com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				isCurrentPlaylist = Podcast11616.this.audioService != null && (Podcast11616.this.audioService.getPlaylist() == null
						|| Podcast11616.this.audioService.getPlaylist().isSamePlaylist(Podcast11616.this.playlist));
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = Podcast11616.this.getShuffleMode();
				playlist = Podcast11616_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Podcast11616.this.playlist = playlist;
					Podcast11616.this.playlist.repeatMode = repeatMode;
					Podcast11616.this.playlist.shuffleMode = shuffleMode;
					Podcast11616.this.setCurrentPlaylistState(Podcast11616.this.playlist);
					Podcast11616.this.refreshPlaylistAdapter();
					if (isCurrentPlaylist) {
						Podcast11616.this.audioService.setPlaylist(Podcast11616.this.playlist);
						Podcast11616.this.audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				Podcast11616.this.stopRefreshAnimation();
			} else if ("com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev331365.app396518.Podcast11616.PlaylistManager.broadcast.ERROR".equals(action)) {
				String extra = intent.getStringExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.STATUS");
				if (extra != null) {
					// Only an ERROR_EXPANDING status stops the animation; other statuses are
					// ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status) {
						case ERROR_EXPANDING:
							Podcast11616.this.stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}

		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int statusBarColor) {
		// A swatch of -1 leaves the stored toolbar color as it was.
		if (swatchColor != -1) {
			this.toolbarSwatchColor = swatchColor;
		}

	}

	/**
	 * Each call cancels the earlier task and starts a new one, kept in cacheSyncTask, which onStop
	 * cancels.
	 */
	private void startCacheSync() {
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
		}

		this.cacheSyncTask = new CacheSyncTask();
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.execute(new Void[0]);
		}

	}

	private void restoreListScroll() {
		// Scrolls to the row index saved by saveListState in this activity's own preferences, or
		// to 0 when none was saved.
		final SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			final int listIndex = pref.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	void saveListState() {
		if (this.layoutManager != null) {
			// Stores the first fully visible row, using 0 when none is fully visible. With a
			// playlist, it also stores the playback state name and the current index.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when both services' references exist and the service's playlist is the same as
		// the one shown here.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
}
