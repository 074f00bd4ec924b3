/*
 * Shows a radio playlist in a RecyclerView and controls playback by binding to AudioService and
 * sending it intents, while Radio84226_PlaylistManager loads, expands and saves the playlist as a
 * JSON file in the background. Results flow back as local broadcasts to three receivers that
 * onStart registers and onStop unregisters: playback state and position drive the play/pause
 * buttons, seek bar, elapsed time and title, and playlist results replace the playlist field and
 * push it into the service. The playlist, audioService and the pending auto-play fields are shared
 * by the service connection, the receivers and refreshList, so whichever of binding or loading
 * finishes last starts auto-play. Context menu groups route to sound setting behind write-settings
 * and storage permissions, sharing, cache downloads and a two-step track info dialog.
 */
package com.mivorio.dev331365.app396518;

import android.Manifest;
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

public class Radio84226 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ListenerContracts.AdapterHost, ListenerContracts.AdLoadListener
{
	private static boolean controlsEnabled = true;
	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent is
	 * reachable under the "material" key.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private SeekBar seekBar;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Playlist playlist;
	private AdLoader cacheClient;
	private boolean retainingInstance;
	/**
	 * Refreshed from the stored default play mode each time onStart runs.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * Track info state: showingTrackInfo is true while the details dialog (id 2) is open,
	 * trackInfoItem is the row whose info the progress dialog (id 3) is fetching, and
	 * trackInfoTask is that fetch. The first two go into the saved-instance bundle so a rotation
	 * can reopen the right dialog; the task does not.
	 */
	boolean showingTrackInfo;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * One Toast is kept and re-texted, so quickly toggling shuffle or repeat replaces the message
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Overwritten by applyToolbarTheme, which onCreate calls with -1 and onToolbarSwatchReady
	 * calls with the swatch background color.
	 */
	private int toolbarColor = -0x20000001;
	private int toolbarAccentColor = -0x20000001;
	private int toolbarSwatchColor;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * serviceBindRequested is set the moment bindService is called, before onServiceConnected sets
	 * serviceBound. onStart checks both so it never binds twice while a connection is pending, and
	 * onStop checks both so a binding that has not yet connected is still released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBound;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on. With these initial values, of the ringtone, notification,
	 * alarm and share entries only share is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Each run flips the elapsed-time view between visible and invisible. The runner is started
	 * when playback pauses and stopped on Preparing, Playing and Stopped; each stop also forces
	 * the view back to VISIBLE, because the last flip may have left it hidden.
	 */
	private BlinkController blinkRunner = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});
	/**
	 * Polls the service once a second while it plays. It copies the position into the seek bar and
	 * elapsed-time text and reposts itself only while isPlaying is true, so the loop ends by
	 * itself on pause or stop. A position of -1 means no position and shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				int pos;

				if (seekBar != null)
				{
					pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
					else
					{
						// -1 is passed straight to the seek bar; ProgressBar clamps progress to
						// its range, so the bar shows empty.
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
				else
				{
					pos = audioService.getPosition();
					if (pos != -1)
						setCurrentTimeText(TimeFormat.format(pos));
					else
						setCurrentTimeText("0:00");
					// With no seek bar the loop reposts on the time view instead, so that view
					// must exist once playback is running.
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(this, 1000);
				}
			}
		}
	};
	/**
	 * Compared by isNewHtml: a live stream whose URI equals this value skips the online lookup and
	 * is shown with empty stats. Declared volatile so a write made on another thread is seen by
	 * the UI thread.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. It is cleared once the
	 * service connection or refreshList has decided whether to start track 0.
	 */
	private boolean autoPlayPending;
	protected RecyclerView recyclerView;
	private String statusText;
	private MenuItem refreshItem;
	/**
	 * startRefreshWhenReady remembers a request to show the refresh spinner made before the menu
	 * existed. needRefreshAction keeps the refresh item in the menu at all, which is only needed
	 * when the playlist can be expanded.
	 */
	private boolean startRefreshWhenReady;
	private boolean needRefreshAction;
	private View trackInfoView;

	private int lastRotation = -1;
	int accentColor = -1;
	/**
	 * Index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes priority
	 * over autoPlayPending and is reset after one attempt.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist position waiting on a
	 * permission step; both are -1 when nothing is pending. They let the dialog and permission
	 * callbacks finish the request after the activity regains control.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;

	/**
	 * Text shown by the track info dialog. Kept in fields and in the bundle so onPrepareDialog can
	 * refill the dialog after a rotation without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

    /**
     * Binding callback that reconciles the activity's playlist with the one the service already
     * holds, then runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder holds a reference to the service; get() can return null, so the following
			// code checks audioService before using it.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null && isPlaybackActive())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinkRunner != null)
						blinkRunner.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist updatedPlaylist = audioService.getPlaylist();
				// If the service holds no playlist yet, it adopts ours so the play and next/prev
				// commands work on this list.
				if (updatedPlaylist == null || updatedPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setPlaylistChanged(false);
				}
				else
				if (playlist.isSamePlaylist(updatedPlaylist))
				{
					playlist = updatedPlaylist;
					audioService.playerType = 3;
					audioService.setPlaylistChanged(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlist);
				}

				Playlist playingList = audioService.getPlaylist();
				boolean same = playlist.isSamePlaylist(playingList);
				// && binds tighter than ||, so auto-play happens when the player is stopped, or
				// when it is paused on a different playlist. Example: paused on this same list
				// gives false, so the user's paused track is not replaced.
				boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && ! same;
				// An explicit track from the intent wins over the generic start-at-track-0
				// request; both flags are cleared so auto-play is tried at most once.
				if (autoPlayTrack >= 0)
				{
					if (mayAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				if (autoPlayPending)
				{
					if (mayAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

    /**
     * Connection to the audio cache service; cache-related context actions use audioCacheService
     * directly when it is bound and fall back to starting the service with an intent when it is
     * not.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// Makes "audio_cache.dat" the current cache file first, then hands this activity's own
			// cache file name to mergeAndDeleteFile.
			audioCacheService.setCurrentFile("audio_cache.dat");

			final String CURRENT_FILE_NAME = "Radio84226_cache.dat";
			audioCacheService.mergeAndDeleteFile(CURRENT_FILE_NAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheClient = null;
		}
	};

	/**
	 * Refreshes the controls only when the service is playing this activity's playlist. The title
	 * is re-read only while trackTitleView is null; setTrackTitle caches the view, so onStop and
	 * playTrack null it to force one refresh. It also starts the once-a-second progress loop when
	 * playing.
	 */
	void updatePlaybackUi()
	{
		if (audioService != null && isPlaybackActive())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					String name = audioService.getNowPlayingText();
					setTrackTitle(name);
				}

				int pos = audioService.getPosition();
				if (pos != -1)
					setCurrentTimeText(TimeFormat.format(pos));
				else
					setCurrentTimeText("0:00");
				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(progressRunnable, 1000);
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Looks the view up lazily and caches it; if the controls stub did not inflate, the view is
	 * absent and the text is silently dropped.
	 */
	private void setCurrentTimeText(String time)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	/**
	 * True only when the service's current playlist is the same playlist as this activity's.
	 * Example: if the service is playing a list from another screen, this returns false and all
	 * service broadcasts are ignored here.
	 */
	private boolean isPlaybackActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * statusText is recorded even when the view is missing, so onSaveInstanceState can restore the
	 * title after a rotation.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Pause is shown only when the state is on and this playlist is the one playing; in every
	 * other case play is shown, and the two buttons are never visible together.
	 */
	private void updatePlayPauseButtons(boolean isStateOn)
	{
		boolean pauseVisible = isStateOn && isPlaybackActive();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setVisibility(pauseVisible ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setVisibility(pauseVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Turns service broadcasts into UI updates. It returns early unless the service is playing
	 * this playlist, so another screen's playback never moves this seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentName = intent.getAction();

			if ( ! isPlaybackActive())
				return;

			if ("com.mivorio.dev331365.app396518.broadcast.STATE_CHANGED".equals(intentName))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 0);

				// Update play/pause buttons according to new state
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// A new track is being prepared: show its title and the pause button, stop
					// blinking and reset progress to 0:00.
					case Preparing:
						if (audioService != null)
						{
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}

						updatePlayPauseButtons(true);
						if (blinkRunner != null && timeCurrentView != null)
						{
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						if (blinkRunner != null && timeCurrentView != null)
						{
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// The seek bar is looked up here because stop must reset it even when it was
					// never cached.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinkRunner != null && timeCurrentView != null)
						{
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// A stopped player blanks the title, except when it already shows the "no
						// track" text.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// Paused keeps the position but shows play and starts the elapsed-time
					// blinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkRunner != null)
							blinkRunner.start();
						break;
				}

				// The adapter is notified after every state change so the rows redraw their
				// playing, paused or stopped markers.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			if ("com.mivorio.dev331365.app396518.broadcast.POSITION_CHANGED".equals(intentName))
			{
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.mivorio.dev331365.app396518.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				}
				else
				{
					int pos = intent.getIntExtra("com.mivorio.dev331365.app396518.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormat.format(pos));
				}
			}
			else
			if ("com.mivorio.dev331365.app396518.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentName))
			{
				String info = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.NOW_PLAYING_TEXT");
				if (info != null && info.length() != 0)
				{
					// A stopped player clears the title unless it already shows "no track"
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && ! statusText.equals(getString(R.string.no_track)))
						info = "";
				}
				else
					info = getString(R.string.no_track);

				setTrackTitle(info);
			}
			else
			if ("com.mivorio.dev331365.app396518.broadcast.TRACK_CHANGED".equals(intentName))
			{
			}
			else
			if ("com.mivorio.dev331365.app396518.broadcast.ERROR".equals(intentName))
			{
				String message = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentName = intent.getAction();
			if ("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_SET".equals(intentName))
			{
			}
			else
			if ("com.mivorio.dev331365.app396518.SetRingtoneService.ERROR".equals(intentName))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Sets up the controls and list, restores saved state, then either asks the playlist manager
	 * to load the playlist or builds it directly from resource arrays; playback only starts later,
	 * once the service binds.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio84226_activity_title);

		// Check if the activity was launched from a notification
		Intent intent = getIntent();
		boolean resuming = savedInstanceState != null;
		boolean fromNotification = false;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: after a rotation savedInstanceState is non-null, so autoPlayPending is false
		// and the current playback is left alone; the same holds for a launch from the
		// notification.
		autoPlayPending = ! resuming && ! fromNotification;

		ViewStub floatingStub = (ViewStub)findViewById(R.id.music_controls);
		if (floatingStub != null)
		{
			// NO_ID lets the inflated root keep the id from its own layout instead of taking the
			// stub's id.
			floatingStub.setLayoutResource(R.layout.radio_controls);
			floatingStub.setInflatedId(View.NO_ID);
			View view = floatingStub.inflate();
			if (view == null)
				floatingStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not yet resolved; the accent color is used when a share message names the
		// source.
		if (accentColor == -1)
			accentColor = FeedHelper.getAccentColor(this);
		boolean gettingTrackInfo = false;
		// Restores dialog, title and menu state saved by onSaveInstanceState, under the same keys.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// When the manager is idle, this activity decides how to get the playlist; when it is
		// already loading or expanding, its pending broadcast will deliver the playlist to
		// PlaylistManagerReceiver.
		if ( !Radio84226_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio84226_track_types, R.array.Radio84226_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Loads the saved JSON with a maximum age of one day (86,400,000 ms). When the
				// track info dialog is open or being fetched, 0 is passed instead.
				loadPlaylist( ! showingTrackInfo && ! gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built in place from the four resource arrays with
				// the stored shuffle mode and repeat off; refreshList then attaches it and may
				// auto-play.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio84226/radio_playlist_13";
				expander = expander.addTracks(this, R.array.Radio84226_track_files, R.array.Radio84226_track_titles, R.array.Radio84226_track_descriptions, R.array.Radio84226_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// Only a fresh start recomputes these; after a rotation the restored values are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio84226_track_types, R.array.Radio84226_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner request is deferred if the menu is not built yet; see showRefreshAction.
			if (Radio84226_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader2.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	/**
	 * Binds to the audio service and registers the three local receivers. Each step is guarded so
	 * repeated onStart calls without an onStop in between do not double-register.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if ( !serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			// The START action and player type 3 go with the bind intent; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent serviceIntent = new Intent("com.mivorio.dev331365.app396518.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app396518.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev331365.app396518.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev331365.app396518.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev331365.app396518.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev331365.app396518.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev331365.app396518.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app396518.Radio84226.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev331365.app396518.Radio84226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev331365.app396518.Radio84226.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev331365.app396518.Radio84226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev331365.app396518.Radio84226.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Does nothing until the service is bound; after a restart with an existing binding it
		// brings the controls up to date.
		updatePlaybackUi();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the scroll position and current track on every pause, so they survive even if the
		// process is later killed.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		// On return to the screen an expandable playlist is refreshed according to the manager's
		// stored status: EXPANDED re-expands it, and SAVED reloads the JSON with the one-day
		// maximum age.
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader2.onActivityRestart();
			PlaylistStatus status = Radio84226_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(24*60*60*1000L);  // 24 hours
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		// Saves the playlist unless the manager is already saving or expanding, cancels cache
		// syncing, releases the binding and receivers, and drops cached views.
		super.onStop();

		if (playlistExpandable && ! Radio84226_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The connection is unbound even if it only was requested, because bindService registers
		// it immediately.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling the title view makes the next updatePlaybackUi re-read the now-playing text
		// after the activity returns.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDestroy()
	{
		// Cancels an in-flight track info fetch so its listener does not post a dialog to a
		// destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the dialog, title and menu state that onCreate reads back. The scroll offset is only
	 * read from the dialog while it is showing; otherwise the last stored offset is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Handles the player buttons. Play, pause and stop go to the service as intents; prev/next go
	 * to the service only while this playlist is playing, and otherwise move the local cursor and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The playlist is handed over before the play intent so the service plays this
				// list; a null playlist starts from index 0.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
				AnalyticsManager.sendEvent("Radio", "Play", "Radio84226");
			}
		}
		else
		if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else
		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else
		if (id == R.id.prev)
		{
			if (isPlaybackActive())
			{
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		if (id == R.id.next)
		{
			if (isPlaybackActive())
			{
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else
			if (playlist != null)
			{
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
			Playlist.ShuffleMode shuffle = getPlaylistMode();
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else
		if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no
			// playlist the cycle starts from OFF.
			Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeat)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds the options menu. The refresh item is kept only for an expandable playlist, and a
	 * spinner requested before the menu existed is shown now that refreshItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Handle the Share action item
		if (shareActionVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startRefreshWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Delegates to a three-argument parent overload that receives the inflater and the
		// already-filled menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Shared store for the shuffle and repeat modes. The list position and current track go to the
	 * activity-private getPreferences store instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev331365.app396518.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Records the first fully visible row, plus the playback state and current index when a
	 * playlist exists. NO_POSITION (for example on an empty list) is saved as 0, and commit writes
	 * synchronously.
	 */
	void saveListState()
	{
		if (layoutManager != null)
		{
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION)
				firstItem = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstItem);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * A stored mode name wins; without one the mode falls back to the local playlist, then the
	 * service, then SEQUENTIAL. valueOf throws if the stored text is not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else
			if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Scrolls to the row saved by saveListState; 0 if nothing was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int firstItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstItem);
		}
	}

	/**
	 * Sets the mode on both the local playlist and the service's playlist, since they can be
	 * different objects, then persists it under PLAYLIST_MODE. A null or empty message skips the
	 * toast, which the options menu relies on.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		if (audioService != null)
		{
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null)
				activePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Same pattern as setShuffleMode: the service, the local playlist and the REPEAT_MODE
	 * preference all get the new mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Resolves the control tint and applies it. A color of -1 reads the primary text color from
	 * the toolbar theme; any other value is used as is. The accent starts equal to the tint and
	 * becomes the theme's control color when the theme attribute is set.
	 */
	private void applyToolbarTheme(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
				toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
		}
		else
			toolbarColor = color;

		toolbarAccentColor = toolbarColor;

		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			toolbarAccentColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId), toolbarColor);

		// Play, pause and stop are tinted with SRC_IN so the icons keep their shape but take the
		// tint; the title and time texts use the same color.
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null)
		{
			button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.pause);
		if (button != null)
		{
			button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(toolbarColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(toolbarColor);
		}

		button = (ImageView) findViewById(R.id.stop);
		if (button != null)
		{
			button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int textColor, int backgroundColor)
	{
		// A text color of -1 means none: the control bar background is left alone, and only the
		// tint is recomputed from backgroundColor. If backgroundColor is also -1,
		// applyToolbarTheme falls back to the theme color.
		if (textColor != -1)
		{
			toolbarSwatchColor = textColor;
			LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playerLayout != null)
				playerLayout.setBackgroundColor(toolbarSwatchColor);
		}

		applyToolbarTheme(backgroundColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader2.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	/**
	 * Produces "radio_event": "Radio" lower-cased plus the suffix.
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio84226_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Rebuilds the playlist through the manager. A bare playlist with path, modes and id is stored
	 * as the manager's current playlist, then EXPAND is started with the four resource array ids
	 * and SAVE_AFTER_EXPANDING, so the result is also written to the JSON file. The spinner stays
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent;
		serviceIntent = new Intent("com.mivorio.dev331365.app396518.Radio84226.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio84226_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio84226/radio_playlist_13";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio84226_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84226_track_files);
		serviceIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84226_track_titles);
		serviceIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84226_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84226_track_types);
		final String CURRENT_FILE_NAME = "Radio84226_playlist.json";
		serviceIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", CURRENT_FILE_NAME);
		serviceIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		showRefreshAction();
	}

	/**
	 * Asks the manager to read the JSON file if it is no older than maxAgeMillisecs. The answer
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
	 * expand instead.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent serviceIntent = new Intent("com.mivorio.dev331365.app396518.Radio84226.PlaylistManager.action.LOAD", null, this, Radio84226_PlaylistManager.class);
		final String CURRENT_FILE_NAME = "Radio84226_playlist.json";
		serviceIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", CURRENT_FILE_NAME);
		serviceIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(serviceIntent);
	}

	/**
	 * Attaches the playlist to the list, creating the adapter on the first call, then restores the
	 * scroll position and runs any pending auto-play.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio84226));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();

		// Auto-play needs both the playlist and the service. If the service is not bound yet, the
		// flags are left untouched so onServiceConnected can act on them later.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist playingList = audioService.getPlaylist();
				boolean same = playlist.isSamePlaylist(playingList);
				// Same rule as the connection callback: play when stopped, or when paused on a
				// different playlist.
				if (audioService.isStopped() || audioService.isPaused() && ! same)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				if ( ! autoPlayPending)
					return;

				Playlist playingList = audioService.getPlaylist();
				boolean same = playlist.isSamePlaylist(playingList);
				if (audioService.isStopped() || audioService.isPaused() && ! same)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The manager saves the playlist it holds as current, so that playlist is set just before SAVE
	 * is started.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.mivorio.dev331365.app396518.Radio84226.PlaylistManager.action.SAVE", null, this, Radio84226_PlaylistManager.class);
		final String CURRENT_FILE_NAME = "Radio84226_playlist.json";
		serviceIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", CURRENT_FILE_NAME);
		Radio84226_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	// Carries the current track and state of the service over to a newly loaded playlist
	private void mergePlaylistState(Playlist newPlaylist)
	{
		// When the service's playlist matches the old one, only the playback state is copied.
		// Otherwise the service must be playing the same playlist as newPlaylist, or the method
		// returns without handing it over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist playingList = audioService.getPlaylist();
			if (playingList != null)
			{
				Playlist.prepare();
				if ( ! playingList.matches(playlist))
				{
					if ( ! playingList.isSamePlaylist(newPlaylist))
						return;

					// The service list's index is trusted only if its item equals the service's
					// current item. Otherwise the current item is searched for in the new list,
					// first as an item and then by URI; -1 leaves the new list's index unchanged.
					int playingIndex = playingList.getCurrentIndex();
					if (playingIndex == -1 || ! AudioItem.areSame(playingList.getItem(playingIndex), audioService.getCurrentItem()))
					{
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null)
						{
							playingIndex = newPlaylist.indexOf(nowPlaying);
							if (playingIndex == -1)
								playingIndex = newPlaylist.indexOfUri(nowPlaying.uri);
						}
						else
							playingIndex = -1;
					}
					if (newPlaylist.isValidIndex(playingIndex))
						newPlaylist.setCurrentIndex(playingIndex);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Shows a progress view in place of the refresh icon. Before the menu is built, refreshItem is
	 * null, so the request is stored and onCreateOptionsMenu replays it.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startRefreshWhenReady = false;
		}
		else
			startRefreshWhenReady = true;
	}

	/**
	 * Also clears the deferred request, so a menu built later does not show a stale spinner.
	 */
	void hideRefreshAction()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		startRefreshWhenReady = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set while a configuration change hands over the instance; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Handles options items. The shuffle entries deliberately leave handled false so the parent
	 * still sees them, and the repeat entries count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		int itemId = item.getItemId();
		switch(itemId)
		{
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffle, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffle, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
					handled = true;
				}
				else
					handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
					handled = true;
				}
				else
					handled = false;
				break;

			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				AnalyticsManager.sendEvent("Radio", "Refresh", "Radio84226");
				AnalyticsManager.sendServiceEvent("Radio", "Refresh", null);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
			{
				// The share text prefers the service's now-playing title, adding the stream URI
				// for remote items. When the service has no track, it describes the playlist's
				// current row. If nothing applies, it falls back to listening to the source name.
				String message = "";
				String title;
				if (audioService != null && audioService.hasTrack())
				{
					title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, title);
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote())
					{
						if (message.length() > 0)
							message += " ";
						message += item2.uri;
					}
				}
				else
				{
					if (playlist != null)
					{
						if (playlist.getCurrentIndex() != -1)
						{
							message = describeTrack(playlist.getCurrentItem());
						}
					}
				}
				if (message.length() == 0)
					message = getString(R.string.listening_to, FeedHelper.getSourceName(this, accentColor));
				Intent shareInternal = new Intent(Intent.ACTION_SEND);
				shareInternal.setType("text/plain");
				shareInternal.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareInternal);
				handled = true;
				break;
			}

			default:
				handled = false;
				break;
		}

		if ( !handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * Formats a row for sharing. Example: title "Song" with artist "A" and year "1999" gives "Song
	 * (A, 1999)", and a remote item appends a space and its URI. An item without a title gives
	 * just its URI. The result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String trackInfo = "";
		if (audioItem != null)
		{
			String title = audioItem.title;

			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else
					if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else
					if (hasYear)
						title += year;
					title += ")";
				}
				if (audioItem.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += audioItem.uri;
				}
				trackInfo = title;
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					trackInfo = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * The menu item id is the playlist position and the group id picks the action, matching how
	 * onCreateItemContextMenu adds entries. Groups 1 to 3 set a sound and 4 shares; the others
	 * play, pause, stop, reset progress, download, delete or cancel cache entries, or show track
	 * info.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem aItem)
	{
		boolean handled = true;
		int position = aItem.getItemId();
		if (position == -1)
			return super.onContextItemSelected(aItem);

		int groupId = aItem.getGroupId();
		switch (groupId)
		{
			case 1:
				// Writing a system sound needs the write-settings grant first; without it the
				// request is parked and the user is sent to the system screen.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						requestAndSetSound(1, position);
					else
						requestWriteSettingsPermission(1, position);
				}
				break;
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						requestAndSetSound(2, position);
					else
						requestWriteSettingsPermission(2, position);
				}
				break;
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						requestAndSetSound(3, position);
					else
						requestWriteSettingsPermission(3, position);
				}
				break;
			case 4:
				if (shareAllowed)
				{
					Intent shareInternal = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							String message = describeTrack(item);
							if (message.length() == 0)
								message = getString(R.string.listening_to, FeedHelper.getSourceName(this, accentColor));

							shareInternal = new Intent(Intent.ACTION_SEND);
							shareInternal.setType("text/plain");
							shareInternal.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareInternal != null)
						startActivity(shareInternal);
				}
				break;
			// The progress dialog (id 3) starts the fetch in onPrepareDialog, which reads
			// trackInfoItem, so the item is set before showDialog.
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				AnalyticsManager.sendEvent("Radio", "Play", "Radio84226");
				break;
			// Pause and stop act only on the row that is current in the list the service is
			// playing; any other row does nothing.
			case 16:
				if (audioService != null && playlist != null)
				{
					Playlist playingList = audioService.getPlaylist();
					boolean same = playlist.isSamePlaylist(playingList);
					if (same && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setPlaylistChanged(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null)
				{
					Playlist playingList = audioService.getPlaylist();
					boolean same = playlist.isSamePlaylist(playingList);
					if (same && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setPlaylistChanged(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			// Reset seeks the playing row to 0 and clears its saved progress. For other rows only
			// the cache's progress is cleared, which needs the bound cache service; the rows
			// redraw only if something was reset.
			case 18:
				if (audioService != null && playlist != null)
				{
					Playlist playingList = audioService.getPlaylist();
					boolean same = playlist.isSamePlaylist(playingList);
					boolean reset = false;
					if (same && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setPlaylistChanged(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(position), 0);
						reset = true;
					}
					else
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
						reset = true;
					}
					if (reset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Downloads a non-live row and plays it when done. The play intent is wrapped in a
			// PendingIntent that is given to the cache service, either directly or through a
			// DOWNLOAD intent with AUTOPLAY set.
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.source.isLiveStream())
					{
						// A fresh request code per PendingIntent keeps each one distinct, since
						// getService with the same code and an equal intent would return the
						// existing PendingIntent.
						int order = IdGenerator.next();

						Playlist plistObject = playlist;
						String filename = audioItem.title;
						Intent serviceIntent = new Intent("com.mivorio.dev331365.app396518.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", position);
						serviceIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 3);

						if (plistObject != null)
							serviceIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_ID", plistObject.id);

						serviceIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_MANAGER_PREFIX", Radio84226_PlaylistManager.getActionPrefix());

						if (filename != null && ! filename.isEmpty())
							serviceIntent.putExtra("com.mivorio.dev331365.app396518.extra.TITLE", filename);
						Intent loadIntent;
						loadIntent = Radio84226_PlaylistManager.createLoadIntent(this, "Radio84226_playlist.json");
						serviceIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent playIntent = PendingIntent.getService(this, order, serviceIntent, 0);

						if (playIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY_INTENT", playIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							AnalyticsManager.sendEvent("Radio", "Play", "Radio84226");
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Queues a download without playing; live streams and non-downloadable rows are
			// skipped.
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						if (audioItem.isDownloadable() && ! audioItem.source.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.queueDownload(audioItem.uri, false);
							}
							else
							{
								Intent serviceIntent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
				}
				break;
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent serviceIntent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the entry does nothing.
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(aItem);
				break;
		}

		return handled;
	}

	/**
	 * Parks the request, then asks for confirmation. OK opens the system write-settings screen for
	 * this package with request code 50, and onActivityResult resumes from there. Cancel, the
	 * negative button or back clears the parked request.
	 */
	private void requestWriteSettingsPermission(final int type, int index)
	{
		pendingPermissionType = type;
		pendingPermissionIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev331365.app396518"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is not used; whether settings can now be written is checked directly,
		// and only then does the parked sound request continue.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1)
					requestAndSetSound(pendingPermissionType, pendingPermissionIndex);
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedStates)
	{
		// The request code is the sound type passed by requestAndSetSound. The parked request is
		// cleared afterwards in every case, whether or not permission was granted.
		switch (requestCode)
		{
			case 1:
				if (grantedStates.length > 0 && grantedStates[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantedStates.length > 0 && grantedStates[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantedStates.length > 0 && grantedStates[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantedStates);
		}

		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Both buttons use okHandler, so the negative button reaches the handler's default branch and
	 * clears the parked request.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler)
	{
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton(android.R.string.ok, okHandler);
		dialogBuilder.setNegativeButton(android.R.string.cancel, okHandler);
		dialogBuilder.setOnCancelListener(cancelHandler);
		dialogBuilder.create().show();
	}

	private static boolean isExternalStorageMounted()
	{
		return android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Defaults to true when there is no TelephonyManager or the phone type is neither NONE, GSM
	 * nor CDMA.
	 */
	private boolean hasPhoneService()
	{
		boolean hasService = true;

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if ( tm != null )
		{
			int phoneType = tm.getPhoneType();
			switch (phoneType)
			{
				case TelephonyManager.PHONE_TYPE_NONE:
					// No phone
					hasService = false;
					break;

				case TelephonyManager.PHONE_TYPE_GSM:
				case TelephonyManager.PHONE_TYPE_CDMA:
					// GSM/CDMA phone
					hasService = true;
					break;
			}
		}
		return hasService;
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
	 * then phone service. Only the ringtone type needs a phone; notification and alarm sounds are
	 * allowed without one. Success hands the item, the folder and the type to SetRingtoneService.
	 */
	private void setAsRingtoneOrSound(int position, final int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null)
				{
					if (item.source.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings()
	{
		// Below API 23 no runtime grant exists, so writing is assumed allowed.
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= 23)
			canWriteSettings = android.provider.Settings.System.canWrite(this);

		return canWriteSettings;
	}

	// Type is the request code: 1 ringtone, 2 notification, 3 alarm
	private void requestAndSetSound(final int type, int index)
	{
		pendingPermissionType = type;
		pendingPermissionIndex = index;

		// The request is parked first so the rationale dialog and the permission callback can
		// finish it. When storage permission is already held, the sound is set at once and the
		// request is cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the parked type as the request code, so
								// onRequestPermissionsResult maps it back to the sound type.
								ActivityCompat.requestPermissions(Radio84226.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			switch (type)
			{
				case 1:
					setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName = "";

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			default:
				// Only the three RingtoneManager types are valid; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return typeName;
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions (for example RecyclerView.NO_POSITION, -1) are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		AnalyticsManager.sendEvent("Radio", "Play", "Radio84226");
	}

	/**
	 * Each entry uses the row position as its item id and the action as its group id. The track
	 * info entry is added only when the row has an item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ( playlist == null || ! playlist.isValidIndex(position) )
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (ringtoneAllowed && hasPhoneService())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Moves the local cursor, gives the service this playlist and starts play at that index.
	 * Nothing happens if the adapter has no item there or the service is not bound.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setPlaylistChanged(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", position);
				startService(serviceIntent);
				// Clearing the cached title view makes updatePlaybackUi re-read the new track's
				// title.
				trackTitleView = null;
				if ( !serviceBound)
				{
					serviceBindRequested = true;
					// If the binding was dropped, the same play intent is used to bind again, and
					// the connection callback refreshes the controls.
					bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updatePlaybackUi();
			}
		}
	}

	/**
	 * Receives fetched info and shows the details dialog. The work is posted to the Handler, which
	 * was created with the activity on the UI thread, so dialog calls run on that thread whatever
	 * thread calls this.
	 */
	void showTrackInfo(final AudioItem podcastItem, final StreamStats stats)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// empty() is compared by identity, so only the shared empty instance counts as
					// no stats.
					if (stats != null && stats != StreamStats.empty())
					{
						String eol = System.getProperty("line.separator");
						// When the stream reports a song title it goes under the station title,
						// separated by a blank line.
						trackInfoTitle = stats.getSongTitle().length() > 0 ? podcastItem.title + eol + eol + stats.getSongTitle() : podcastItem.title;
						trackInfoShoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + eol + getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol + getString(R.string.metadata_max_listeners, stats.maxListeners) + eol + getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else
					{
						trackInfoTitle = podcastItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = podcastItem.description;
					trackInfoScrollY = 0;
					// Computed before the dialog shows, so the analytics label reflects whether
					// this URI differs from the last bad one.
					boolean newBad7Html = isNewHtml(podcastItem.uri);
					showingTrackInfo = true;
					showDialog(2);
					AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", newBad7Html ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Null URIs count as not new, so the live-stream path shows empty stats for them.
	 */
	private boolean isNewHtml(String html7Url)
	{
		return html7Url != null && ! html7Url.equals(lastBadHtml);
	}

	/**
	 * Background pass that reconciles each playlist row's cache entry with the file on disk and
	 * with the player. It returns whether anything changed so onPostExecute redraws the rows. The
	 * loop checks isCancelled each step, so cancelling in onStop ends it early.
	 */
	final class CacheSyncTask extends AsyncTask<Void,Void,Boolean>
	{
		Radio84226 activity;

		@Override
		protected Boolean doInBackground(Void... nothings)
		{
			boolean modified = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean persist = CacheSettings.isCacheEnabled();
				boolean download = CacheSettings.isAutoDownloadEnabled();
				boolean currentInList = false;
				AudioItem currentItem = AudioItem.empty();
				if (activity.audioService != null)
				{
					currentInList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (currentInList)
						currentItem = activity.audioService.getCurrentItem();
					int count = activity.playlist.size();

					for (int i = 0; i < count && ! isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							// Compared against AudioItem.empty() when this playlist is not the one
							// playing, which keeps rows from being treated as current.
							boolean isCurrentItem = item.isSameAs(currentItem);
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri))
							{
								CacheItem cacheResult = activity.audioCacheService.getCacheItem(uri);
								if (cacheResult.persistent)
								{
									// If persistent but the cache file no longer exists, remove the persistent state
									boolean shouldBePersistent = persist && activity.audioCacheService != null && cacheResult.fileName != null && cacheResult.fileName.length() > 0 && (new File(activity.audioCacheService.getFullPath(cacheResult.fileName))).exists();
									if ( ! shouldBePersistent)
									{
										activity.audioCacheService.setPersistent(uri, false);
										modified = true;
									}
								}
								else
								if (cacheResult.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Persist the file if it is present and persisting is enabled
									boolean shouldBePersistent = persist && activity.audioCacheService != null && cacheResult.fileName != null && cacheResult.fileName.length() > 0 && (new File(activity.audioCacheService.getFullPath(cacheResult.fileName))).exists();
									if (shouldBePersistent)
										activity.audioCacheService.setPersistent(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									modified = true;
								}
								CacheItem.CacheState state = cacheResult.state;
								// With auto-download on, entries still marked QUEUED are queued
								// again, skipping live streams.
								if (download && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && ! item.source.isLiveStream())
										activity.audioCacheService.queueDownload(item.uri, false);
								}
								else
								if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark on any row other than the one
									// actually playing is stale and becomes STOPPED.
									if ( ! currentInList || ! isCurrentItem)
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The playing row's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. When it is neither, continue
							// skips setting modified.
							if (currentInList && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
									activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								else
								if (activity.audioService.isPaused())
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								else
									continue;
								modified = true;
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();

					for (int i = 0; i < count && ! isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri))
							{
								CacheItem cacheResult = activity.audioCacheService.getCacheItem(uri);
								if (cacheResult.persistent)
								{
									// If persistent but the cache file no longer exists, remove the persistent state
									boolean shouldBePersistent = persist && activity.audioCacheService != null && cacheResult.fileName != null && cacheResult.fileName.length() > 0 && (new File(activity.audioCacheService.getFullPath(cacheResult.fileName))).exists();
									if ( ! shouldBePersistent)
									{
										activity.audioCacheService.setPersistent(uri, false);
										modified = true;
									}
								}
								else
								if (cacheResult.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Persist the file if it is present and persisting is enabled
									boolean shouldBePersistent = persist && activity.audioCacheService != null && cacheResult.fileName != null && cacheResult.fileName.length() > 0 && (new File(activity.audioCacheService.getFullPath(cacheResult.fileName))).exists();
									if (shouldBePersistent)
										activity.audioCacheService.setPersistent(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									modified = true;
								}
							}
						}
					}
				}
			}
			else
			if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// Parses back to the same value as modified.
			return Boolean.parseBoolean(modified ? "true" : "false");
		}

		@Override
		protected void onPostExecute(Boolean modified)
		{
			// A cancelled task does not touch the list.
			if (isCancelled())
				return;

			if (modified && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED replace the playlist, NOT_LOADED falls
	 * back to expanding, and an ERROR_EXPANDING status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentName = intent.getAction();

			if ("com.mivorio.dev331365.app396518.Radio84226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentName))
			{
				// Computed before playlist is replaced, because afterwards the comparison would be
				// against the new list. It is also true when the service has no playlist at all.
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist loadedPlaylist = Radio84226_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// A loaded list always starts with repeat off and takes the stored shuffle
					// mode.
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					mergePlaylistState(playlist);
					refreshList();
					// The loaded list is saved again right away, after its state has been merged
					// with the service's.
					savePlaylist();
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					// Restarts the blinking if the service is paused on this list.
					if (audioService != null && isPlaybackActive())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinkRunner != null)
								blinkRunner.start();
						}
					}
				}
				return;
			}
			else
			if ("com.mivorio.dev331365.app396518.Radio84226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentName))
			{
				expandPlaylist();
				return;
			}
			else
			if ("com.mivorio.dev331365.app396518.Radio84226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentName))
			{
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist loadedPlaylist = Radio84226_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					mergePlaylistState(playlist);
					refreshList();
					// No save here: the expand request already asked the manager to save after
					// expanding.
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
				return;
			}
			else
			if ("com.mivorio.dev331365.app396518.Radio84226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentName))
			{
				return;
			}
			else
			if ("com.mivorio.dev331365.app396518.Radio84226.PlaylistManager.broadcast.ERROR".equals(intentName))
			{
				String status = intent.getStringExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws if the status is not a PlaylistStatus name; statuses other
					// than ERROR_EXPANDING are ignored.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Dialog 2 is the track details dialog; its inflated view is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach it. Dialog 3 is the fetch progress dialog,
	 * and cancelling it cancels the fetch and removes the dialog so the next showDialog builds it
	 * anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView);
				dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});
				dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialog = dialogBuilder.create();
				break;
			}
			case 3:
			{
				ProgressDialog datepicker = new ProgressDialog(this);
				datepicker.setMessage(getString(R.string.getting_track_info));
				datepicker.setIndeterminate(true);
				datepicker.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = datepicker;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs each time a dialog is shown. For dialog 2 it fills the sections from the saved fields;
	 * for dialog 3 it starts the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Each optional section is a heading, a divider line and a text view, and all
				// three are hidden together when the value is empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView text;
					View heading;
					View line;
					TextView desc;
					final ScrollView scrollview;

					// Set title text
					text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null)
						text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					// Set description text
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					desc = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (desc != null)
						{
							desc.setText(trackInfoDescription);
							desc.setVisibility(View.VISIBLE);

							// The scroll is posted because the text has not been laid out yet;
							// scrolling now would be clamped before the content height is known.
							scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null)
							{
								Runnable runnable = new Runnable()
								{
									public void run()
									{
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								};

								scrollview.post(runnable);
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (desc != null)
							desc.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3:
			{
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					// Live streams use the online lookup, unless this URI is the last bad one, in
					// which case the details show at once with empty stats.
					if (item.source.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							trackInfoItem = item;
							OnlineInfoTask task = new OnlineInfoTask(new Radio84226TrackInfoListener(this, item));
							trackInfoTask = task;
							task.execute(item.uri);
						}
						else
							showTrackInfo(item, StreamStats.empty());
					}
					else
					{
						trackInfoItem = item;
						MetadataListener listener = new Radio84226MetadataListener(this, item);
						// Asset rows are opened from the app's assets, under the playlist folder
						// when it has one. An open failure clears the fetch state and posts an
						// error runnable instead of showing the dialog.
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try
							{
								String path = item.uri;
								String dir = (playlist != null) ? playlist.folder : null;
								// Example: folder "radio" and URI "a.mp3" open the asset
								// "radio/a.mp3".
								if (dir != null && ! "".equals(dir))
									path = dir + '/' + path;
								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(afd);
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								final Runnable errorStopRunner = new Radio84226TrackInfoErrorRunnable(this, item);
								if (handler != null)
								{
									handler.post(errorStopRunner);
								}
							}
						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					final Runnable errorStopRunner = new Radio84226UnableToGetInfoRunnable(this);
					if (handler != null)
					{
						handler.post(errorStopRunner);
					}
					AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
		}
	}
}
