/*
 * Shows one radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with transport buttons, a per-row context menu, a share action and track-info dialogs. onCreate
 * either builds the playlist straight from resource arrays or asks Radio84225_PlaylistManager to
 * load or expand it, and that manager answers with local broadcasts that PlaylistManagerReceiver
 * turns back into the playlist field. onStart binds the audio service and registers three local
 * receivers; onStop saves the playlist, unbinds and unregisters them, so the service reference and
 * receivers are live only between those two calls. When the service connects, the activity either
 * adopts the service's playlist when both describe the same list or hands its own over, and then
 * may auto-play one track once. Ringtone actions pass through a write-settings check and a
 * storage-permission request, and the chosen action and row are kept in pendingRequestCode and
 * pendingTrackIndex while the user answers.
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

/**
 * Serves as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu callback, so every user action on the list or the controls arrives at one of this
 * class's methods.
 */
public class Radio84225 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ListenerContracts.AdapterHost, ListenerContracts.AdLoadListener {
    /**
     * Set in onServiceConnected from the service binder and cleared in onDestroy; it is null until
     * the first connection, which is why nearly every method checks it before use.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection when the cache service connects; download, delete, cancel and
     * progress-reset actions use it directly when present and otherwise fall back to sending
     * intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Each receiver is created and registered on the local broadcast manager in onStart only when
     * its field is null, and onStop unregisters it and nulls the field, so a receiver is never
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The activity's own playlist; it may be replaced by the service's instance on connection when
     * both are the same playlist, or by the manager's current playlist when a load or expand
     * finishes.
     */
    private Playlist playlist;

    /**
     * Set to null when the cache service disconnects.
     */
    private AdLoader cacheSnapshot;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private View trackInfoView;
    private TextView trackTitleView;
    /**
     * Vertical scroll of the track-info dialog; captured in onSaveInstanceState, restored in
     * onCreate and applied again when the dialog is prepared, so a rotation keeps the description
     * at the same place.
     */
    int trackInfoScrollY;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private CacheSyncTask cacheSyncTask;

    /**
     * The trackInfo strings feed the track-info dialog; setTrackInfoFromStats fills them, they are
     * saved and restored with the instance state, and onPrepareDialog hides any section whose
     * string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched; stored under "GettingTrackInfo" when saving
     * state, and its presence on restore makes onCreate load the playlist with a maximum age of
     * zero.
     */
    AudioItem trackInfoItem;
    /**
     * The background fetch for the track-info progress dialog; cancelled when that dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog is meant to be visible; the dialog's OK and cancel handlers clear
     * it, and it is saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Starts at -1 and is filled once in onCreate; the share actions pass it to
     * FeedHelper.getSourceName when no track text is available.
     */
    int stationId = -1;
    private int swatchColor;

    /**
     * The two pending fields carry a ringtone request across the permission dialog, the system
     * permission prompt and the write-settings screen; -1 means nothing pending, and every outcome
     * path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text handed to setTrackTitle; it survives recreation through the instance state and is
     * compared with the no_track string before the title is blanked.
     */
    private String statusText;
    /**
     * Replaced in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayMode sourceType = PlayMode.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting colour used by applyThemeColors when the toolbar theme cannot be resolved;
     * accentColor starts from the same value.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and either onServiceDisconnected or onStop;
     * serviceBindRequested records that bindService was called, so onStart does not bind twice and
     * onStop unbinds only what it bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * refreshNeeded decides whether the options menu keeps its refresh item; playlistExpandable
     * decides whether the playlist goes through the manager's load, expand and save cycle.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * Switches for the per-row context menu entries; onContextItemSelected checks the same
     * switches again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Set when a refresh spinner is requested before the options menu exists, so
     * onCreateOptionsMenu can start it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True only on a fresh creation not launched from a notification; it lets track 0 start once
     * both the playlist and the service are ready, and is cleared after the first chance to do so.
     */
    private boolean pendingInitialLoad;
    /**
     * Flipped on every blink step so the time view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Set when a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on fresh creation;
     * -1 means none, and it is reset after its one chance to play.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Non-null only when the menu was created with refreshNeeded true; showRefreshAction and
     * hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Declared volatile, so a write made on any thread is visible to isNewBadInfo when it runs on
     * the UI thread.
     */
    volatile String lastBadInfoUrl;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Connection for AudioService; on connect it reconciles the activity's playlist with the
     * service's one and then gives pending auto-play a chance to run.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, so the service must hand back that binder type;
            // the service object is read from its serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Title, time and buttons are brought in line with the service before any playlist
            // hand-over, so the screen reflects what the service was already doing.
            syncPlaybackUi();
            // A service paused on this activity's playlist starts the blinking time display
            // straight away.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds the same non-empty playlist, so the activity
                // adopts the service's instance and the adapter shows it; the service has no
                // playlist or an empty one, so the activity's playlist is handed over; or it holds
                // a different non-empty playlist, which is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same player type value 3 is set at every hand-off in this activity,
                        // together with clearing the changed flag.
                        audioService.playerType = 3;
                        audioService.setPlaylistChanged(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPlaylistChanged(false);
                }
                // An auto-play track from the launching intent takes priority over the
                // first-launch play of track 0; returning here keeps both from running. Either
                // starts only when the service is stopped or is paused on another playlist.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (pendingAutoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    // Both flags are cleared even when playback did not start, so a launch intent
                    // auto-plays at most once per creation.
                    pendingAutoPlayTrack = -1;
                    pendingInitialLoad = false;
                    return;
                }
                // Example: a fresh launch with no AutoPlayTrack extra and a stopped service starts
                // track 0; if the service is playing another playlist, nothing starts and the flag
                // is still cleared.
                if (pendingInitialLoad) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    pendingInitialLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; serviceBindRequested stays set, so onStart will not
            // bind again and onStop will still unbind.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; the file-name calls run on each connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file name is set before the activity-specific file name is passed
            // to mergeAndDeleteFile, so that call runs with the shared file already current.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Radio84225_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The snapshot is dropped together with the bound flag when the cache service goes
            // away.
            cacheSnapshot = null;
        }
    };

    // Toggles the elapsed time view while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run shows or hides the time view according to blinkVisible and then flips the
            // flag, so successive runs alternate; a missing view makes the run do nothing.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Refreshes the playback position once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // With no service the runnable does nothing and does not reschedule itself, which ends
            // the update loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is given -1 and the
                    // time text falls back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The next update is posted only while the service reports playing, so pausing
                    // or stopping ends the loop without an explicit cancel.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Same update for layouts without a seek bar: only the time text changes, and the
                // loop is rescheduled on the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item and wraps it in the listening_to string. A non-empty title
     * gets a bracket of whichever of artist, album and year exist: title "Blue", artist "A", no
     * album, year "1999" gives "Blue (A, 1999)"; only album "Live" gives "Blue (Live)". With no
     * title the uri is used instead, and a null item yields the format with empty text.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With none of artist, album or year present the title is used bare, with no empty
                // brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items also carry their uri after a space; the title is non-empty on this
                // path, so a remote "Blue" with uri U becomes "Blue U".
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the requested action and row, then checks the storage write permission. If granted,
     * the action runs at once; if the platform wants a rationale, a dialog explains first and only
     * OK triggers the request; otherwise the request is made directly. The request code equals the
     * action code 1, 2 or 3, so onRequestPermissionsResult can tell which ringtone type was asked
     * for.
     */
    private void requestRingtoneAction(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The request uses the stored pendingRequestCode, which holds the
                                // same code that was passed in.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Radio84225.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                } else {
                                    // Declining in the rationale dialog, or cancelling it below,
                                    // drops the pending action so a later permission result cannot
                                    // act on it.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Request code doubles as the ringtone action code that onRequestPermissionsResult
            // switches on.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Code 1 maps to ringtone, 2 to notification sound and 3 to alarm; any other code does
        // nothing apart from clearing the pending state.
        switch (requestCode) {
            case 1:
                setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after acting, so a stray later callback has no action or row to reuse.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing how old the saved
     * copy may be; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that
     * PlaylistManagerReceiver handles. A maximum age of 0 is passed when track info is involved,
     * 86,400,000 ms (24 hours) otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev331365.app396518.Radio84225.PlaylistManager.action.LOAD", null, this,
                Radio84225_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", "Radio84225_playlist.json");
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the fetch bookkeeping at once, then posts the dialog work to the handler; the
     * progress dialog 3 is removed before info dialog 2 is filled and shown.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog instead of just hiding it, so the
                    // next showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    setTrackInfoFromStats(item, stats);
                    // A fresh info result starts at the top of the description rather than at a
                    // scroll position saved for an earlier item.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the item's uri differs from
                    // lastBadInfoUrl; the label strings are sent as they stand.
                    AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", isNewBadInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object, then stores its name under PLAYLIST_MODE so getPlaylistMode returns it
     * later, including after a playlist reload.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service and on the activity's playlist, stores its name
     * under REPEAT_MODE, and shows the message if one is given; menu selections pass null and so
     * show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields from stream statistics. With stats, the title becomes the item
     * title, two line separators and the song title, e.g. "Station" and "Song" give "Station", a
     * blank line, then "Song"; the shoutcast text lists status, listeners, peak, maximum and
     * bitrate on separate lines. Artist, album and year are set empty, so the dialog hides those
     * sections.
     */
    private void setTrackInfoFromStats(AudioItem item, StreamStats stats) {
        String shoutcastText;
        // Stats equal by reference to StreamStats.empty() are treated exactly like null: only the
        // item title is shown and the shoutcast section is hidden.
        if (stats != null && stats != StreamStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
            // A status of 0 reads as offline, any other value as online.
            shoutcastText = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, stats.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button id it
     * receives; dismissing the dialog with back or outside touch goes to the cancel listener
     * instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when the service is playing this activity's playlist;
     * playback of another playlist leaves the play button visible. Buttons are looked up lazily if
     * their fields are still null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the file
     * is resolved through the cache service's full path and checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFullPath(fileName)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadInfoUrl, including every uri while that
     * field is still null; a null uri is never new.
     */
    private boolean isNewBadInfo(String uri) {
        return uri != null && !uri.equals(lastBadInfoUrl);
    }

    /**
     * Always shows the explanation dialog first; OK opens the system screen for changing settings
     * for this package with request code 50, and onActivityResult picks up from there. Declining
     * or cancelling discards the pending action.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev331365.app396518"));
                            startActivityForResult(intent, 50);
                        } else {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. When the
     * service's playlist does not match the activity's current one and is a different playlist
     * from newPlaylist, nothing is handed over. Otherwise the current index is carried over and
     * the service's playback state copied before the hand-off; a service with no playlist simply
     * receives newPlaylist.
     */
    private void playlistSyncFromService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's index still points at its current item, that index is
                    // reused on newPlaylist; otherwise the current item is looked up in
                    // newPlaylist by item and then by uri. Example: the service is on index 4 but
                    // its current item now sits at 6, so 6 is chosen.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new playlist rejects, such as one the lookups could not find,
                    // leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * A colour of -1 means the text colour comes from the toolbar theme's primary text colour; if
     * that theme cannot be resolved, themeColor keeps its previous value. The accent colour is
     * derived from the theme when possible, while the play, pause and stop icons and the title and
     * time text are tinted with themeColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row with an item, the
     * item not a live stream, and for the ringtone type a device with phone capability. Each
     * failure shows its own long toast; success starts SetRingtoneService with the item, the
     * playlist folder and the ringtone type.
     */
    private void setRingtoneForTrack(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // allowed on devices with no phone radio.
                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up lazily, so this also works after the field has been dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then plays only if the adapter has an item at that index and a
     * service object exists: the playlist is handed over and the service started with the
     * TRACK_INDEX extra. Without a binding, the play intent is also used to bind, and the
     * connection callback refreshes the UI; otherwise the UI is refreshed here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPlaylistChanged(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next syncPlaybackUi call set the title from
            // the service, since it updates the title only when this field is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * statusText is stored even when no title view exists, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and the callers in this activity pass only those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    private static String getEventName() {
        // Gives "radio_event": the lowercased "Radio" plus the suffix.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Requests a rebuild of the playlist from the resource arrays. A descriptor with path,
     * AUTOMATIC expand mode, the stored shuffle mode, repeat OFF and the class name as id, but no
     * tracks, is published as the manager's current playlist; the array ids travel in the intent,
     * with a request to save after expanding. The refresh spinner stays up until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev331365.app396518.Radio84225.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio84225_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio84225/radio_playlist_12";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio84225_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84225_track_files);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84225_track_titles);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84225_track_descriptions);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84225_track_types);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", "Radio84225_playlist.json");
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, restores
     * the saved scroll position, and then applies the same one-time auto-play rule as the service
     * connection. With no service yet the pending flags stay set, so onServiceConnected can act on
     * them later.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio84225));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist; a service paused on this same playlist keeps its paused track.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                // Without a pending auto-play or a first-launch load there is nothing to start.
                if (!pendingInitialLoad) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingInitialLoad = false;
        }
    }

    /**
     * All audio modes share this named preferences file in private mode (0).
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev331365.app396518.AudioActivity", 0);
    }

    /**
     * A stored mode name wins; failing that the playlist's mode, then the service's, then
     * SEQUENTIAL. Playlist.ShuffleMode.valueOf throws IllegalArgumentException if the stored name
     * matches no constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                mode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads listIndex from this activity's own preferences, defaulting to 0, and scrolls the list
     * to that row.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, using 0 when no row is completely visible, and with
     * a playlist also its playback state name and current index; called from onPause and before a
     * refresh, so restoreListPosition can return the list to that row.
     */
    void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * After stopping the blinker the time view is made visible, since the last blink step may have
     * left it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service's playlist is the same as the activity's; transport buttons, row
     * actions, UI syncing and the service receiver depend on this test.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * On API 23 and later the app must hold the system write-settings permission; earlier versions
     * report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Puts the seek bar at 0 and the time at "0:00", looking up the bar if its field was dropped
     * in onStop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean isPhone() {
        // A missing TelephonyManager counts as a phone; only a reported phone type of NONE makes
        // this false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state passes; a read-only or absent card counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item with the progress layout when the menu exists; otherwise it
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // The menu item is not ready yet; start when the options menu is created.
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Restores the plain refresh item and clears any pending spinner request.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing unless the service is on this activity's playlist. With a track, it sets the
     * title only when no title view is cached, shows the position or "0:00", and starts the
     * once-a-second updater while playing; the buttons follow the service's playing state.
     */
    void syncPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is published as the manager's current playlist before the SAVE intent is
     * started, so the manager has it when it writes the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev331365.app396518.Radio84225.PlaylistManager.action.SAVE", null, this,
                Radio84225_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", "Radio84225_playlist.json");
        Radio84225_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; otherwise the row plays and a Play event is sent to
     * analytics.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        AnalyticsManager.sendEvent("Radio", "Play", "Radio84225");
    }

    /**
     * Builds the row menu: the group id encodes the action and the item id is the row index, which
     * onContextItemSelected reads back. Group 6 is track info, 1 ringtone (phones only), 2
     * notification sound, 3 alarm sound and 4 share, each gated by its switch.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                // Rows without an item get a generic title and no track-info entry, but the
                // enabled sound and share entries are still added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio84225_activity_title);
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
        // Candidate parent classes come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If the permission is now held and an
     * action is pending, the flow continues into the storage-permission step with the same action
     * and row; otherwise the pending action is discarded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtoneAction(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons by view id; the play, pause and stop buttons need a service
     * object and send intents to the service class.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int vId = v.getId();
        if (vId == R.id.play) {
            if (audioService != null) {
                // Play hands the activity's playlist to the service and starts its current index,
                // or 0 without a playlist, even when the service was on another playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                playIntent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsManager.sendEvent("Radio", "Play", "Radio84225");
            }
        } else if (vId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (vId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (vId == R.id.prev) {
            // Previous and next go through the service only while it plays this playlist;
            // otherwise only the local cursor moves and the list redraws, without starting
            // playback.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap from it turns shuffle off.
            Playlist.ShuffleMode currentMode = getPlaylistMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (vId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // is treated as OFF.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row index and the group id the action; id -1 and unknown groups go to the
     * superclass. Actions that need the cache or audio service may only build an intent here,
     * which is started at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);
        int group = item.getGroupId();

        Intent intent = null;
        boolean needRefresh = false;

        switch (group) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // With write-settings allowed, the storage-permission step runs directly;
                        // otherwise the settings dialog comes first and onActivityResult resumes
                        // the same action.
                        requestRingtoneAction(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAction(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAction(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                }
                break;

            case 4: // share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(id);
                        if (trackInfo != null) {
                            String info = describeTrack(trackInfo);
                            // Falls back to the station name when the track text is empty.
                            if (info.length() == 0) {
                                info = getString(R.string.listening_to, FeedHelper.getSourceName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, info);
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

            // Groups 14 and 15 both play the chosen row.
            case 14: // play
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsManager.sendEvent("Radio", "Play", "Radio84225");
                break;

            case 12: // download
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(id);
                    if (trackInfo != null) {
                        if (trackInfo.isDownloadable()) {
                            if (!trackInfo.source.isLiveStream()) {
                                // Without a bound cache service, a DOWNLOAD intent with AUTOPLAY
                                // false is prepared and started after the switch; with one, the
                                // download is queued directly.
                                if (audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", trackInfo.uri);
                                    intent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", false);
                                } else {
                                    audioCacheService.queueDownload(trackInfo.uri, false);
                                }
                            }
                        }
                    }
                }
                break;

            case 11: // download and play
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(id);
                    if (trackInfo != null) {
                        if (trackInfo.isDownloadable()) {
                            if (!trackInfo.source.isLiveStream()) {
                                // Builds an AudioService PLAY intent for this row with player
                                // type, playlist id, manager prefix and title, plus a
                                // PendingIntent that reloads the saved playlist, and wraps it in a
                                // PendingIntent for the cache service. Each PendingIntent gets its
                                // own IdGenerator request code, so one made for another row is not
                                // reused.
                                int requestCode = IdGenerator.next();
                                Playlist activePlaylist = playlist;
                                String trackTitle = trackInfo.title;
                                Intent listIntent = new Intent("com.mivorio.dev331365.app396518.audio.action.PLAY", null, this, AudioService.class);
                                listIntent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", id);
                                listIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 3);
                                if (activePlaylist != null)
                                    listIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_ID", activePlaylist.id);
                                listIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_MANAGER_PREFIX", Radio84225_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty())
                                    listIntent.putExtra("com.mivorio.dev331365.app396518.extra.TITLE", trackTitle);
                                Intent loadIntent = Radio84225_PlaylistManager.createLoadIntent(this, "Radio84225_playlist.json");
                                PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                listIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_LOAD_INTENT", loadPending);
                                PendingIntent pending = PendingIntent.getService(this, requestCode, listIntent, 0);
                                if (pending != null) {
                                    // A bound cache service receives the pending play intent
                                    // directly; otherwise it travels as the AUTOPLAY_INTENT extra
                                    // of a DOWNLOAD intent with AUTOPLAY true.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(trackInfo.uri, false, true, pending);
                                    } else {
                                        Intent dlIntent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        dlIntent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", trackInfo.uri);
                                        dlIntent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", true);
                                        dlIntent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY_INTENT", pending);
                                        startService(dlIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    AnalyticsManager.sendEvent("Radio", "Play", "Radio84225");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

            case 13: // cancel download
                if (playlist != null) {
                    // Cancelling needs a bound cache service; without one this action does
                    // nothing.
                    if (audioCacheService != null) {
                        AudioItem trackInfo = playlist.getItem(id);
                        if (trackInfo != null) {
                            audioCacheService.cancelDownload(trackInfo.uri);
                        }
                    }
                }
                break;

            case 19: // delete download
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(id);
                    if (trackInfo != null) {
                        // Like download, deletion goes through an intent when the cache service is
                        // not bound, and through a direct call when it is.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", trackInfo.uri);
                        } else {
                            audioCacheService.deleteCachedFile(trackInfo.uri);
                        }
                    }
                }
                break;

            case 16: // pause
                if (audioService != null) {
                    if (playlist != null) {
                        // Pause and stop act only when the service plays this playlist and the
                        // chosen row is its current track; other rows do nothing.
                        if (isPlayingPlaylist() && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setPlaylistChanged(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                    }
                }
                break;

            case 17: // stop
                if (audioService != null) {
                    if (playlist != null) {
                        if (isPlayingPlaylist() && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setPlaylistChanged(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                    }
                }
                break;

            case 18: // reset playback position
                if (audioService != null) {
                    if (playlist != null) {
                        // For the playing row the service seeks to 0 and any cached progress is
                        // zeroed; for other rows only the cached progress can be reset, so nothing
                        // happens without a bound cache service. The list redraws only when
                        // something changed.
                        if (isPlayingPlaylist() && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setPlaylistChanged(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            needRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                                needRefresh = true;
                            }
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case 6: // track info
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(id);
                    if (trackInfo != null) {
                        // The item is kept before showing the progress dialog, because
                        // onPrepareDialog(3) reads trackInfoItem to start the fetch.
                        trackInfoItem = trackInfo;
                        showDialog(3);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        if (intent != null) {
            startService(intent);
        }
        return true;
    }

    /**
     * Inflates the radio controls, wires the buttons and list, restores saved state, reads the
     * launching intent, then builds or requests the playlist before setting up ads, the volume
     * stream and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio84225_activity_title);

        // The controls stub becomes the radio_controls layout; with NO_ID as inflated id the
        // inflated view keeps its own id, and it is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set the adapter
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed only while still at its initial -1.
        if (stationId == -1)
            stationId = FeedHelper.getAccentColor(this);

        boolean loadInitialPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadInfoUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when state was saved forces the playlist load below to
            // accept no saved copy older than zero.
            if (trackInfoItem != null)
                loadInitialPlaylist = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // The auto-play extra is honoured only on fresh creation, so recreating after a
            // rotation does not start the track again.
            if (savedInstanceState == null)
                pendingAutoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }
        // A relaunch from the notification, or a recreation, must not start track 0 on its own.
        pendingInitialLoad = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, no new request is made; its result
        // will arrive through PlaylistManagerReceiver. The spinner is shown only for an expansion.
        if (Radio84225_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio84225_track_types, R.array.Radio84225_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio84225_PlaylistManager.isExpanding(this))
                showRefreshAction();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio84225_track_types, R.array.Radio84225_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: during track info the age limit is 0 ms; otherwise it is 24 × 60 × 60 ×
                // 1000 = 86,400,000 ms.
                long maxAgeMillis = (showingTrackInfo || loadInitialPlaylist) ? 0L : 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio84225/radio_playlist_12";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Radio84225_track_files, R.array.Radio84225_track_titles, R.array.Radio84225_track_descriptions, R.array.Radio84225_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader2.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display dsp = mgr.getDefaultDisplay();
        if (dsp != null)
            lastRotation = dsp.getRotation();

        // -1 asks applyThemeColors to take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 3 is the indeterminate "getting track info" progress dialog; dialog 2 is the
     * track-info dialog whose view is kept in trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a fetch runs stops it, forgets the item and removes the dialog,
                // so a later request starts from scratch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case 2:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder trackDialog = new android.support.v7.app.AlertDialog.Builder(this);
                trackDialog.setView(trackInfoView);
                trackDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel keeps a later recreation from
                        // restoring a dialog the user already closed.
                        showingTrackInfo = false;
                    }
                });
                trackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = trackDialog.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Forces share into the toolbar or removes it, keeps the refresh item only when refreshNeeded,
     * and starts a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad is loaded again into the same content layout after the superclass handles the
        // delayed load.
        super.onDelayedAdLoad();
        AdLoader2.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so it does not report to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can scroll back to
                // it when PLAYLIST_EXPANDED arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsManager.sendEvent("Radio", "Refresh", "Radio84225");
                AnalyticsManager.sendServiceEvent("Radio", "Refresh", null);
                processed = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // The shuffle cases store the mode but leave processed false, so the item is still
                // passed to the superclass.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                processed = false;
                break;

            case R.id.share: {
                    String info = "";
                    // With a service track, the text is the now-playing text unless it equals
                    // no_track, followed by the uri for a remote item; otherwise the playlist's
                    // current item is described. Empty text falls back to the station name.
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            info = getString(R.string.listening_to, title);
                        }
                        AudioItem trackInfo = audioService.getCurrentItem();
                        if (trackInfo != null && trackInfo.isRemote()) {
                            if (info.length() > 0)
                                info = info + " ";
                            info += trackInfo.uri;
                        }
                    } else {
                        if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                            info = describeTrack(playlist.getCurrentItem());
                        }
                    }
                    if (info.length() == 0) {
                        info = getString(R.string.listening_to, FeedHelper.getSourceName(this, stationId));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, info);
                    startActivity(intent);
                }
                processed = true;
                break;

            case R.id.goto_current_track:
                // This activity keeps no current-track position to jump to and reports that
                // instead.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
        }

        if (!processed)
            return super.onOptionsItemSelected(item);

        return processed;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so the list position and playlist state survive leaving the
        // screen.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills each section from the trackInfo fields and
     * hides a section's heading, line and text when its value is empty; for dialog 3 it starts the
     * fetch that matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The restore is posted so it runs after the current pass, once the
                            // description text has been set.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public  void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams query online statistics unless the uri equals lastBadInfoUrl,
                    // in which case the info dialog opens at once with empty stats.
                    if (item.source.isLiveStream()) {
                        if (isNewBadInfo(item.uri)) {
                            trackInfoItem = item;
                            OnlineInfoTask onlineTask = new OnlineInfoTask(new Radio84225TrackInfoListener(this, item));
                            trackInfoTask = onlineTask;
                            onlineTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamStats.empty());
                        }
                    } else {
                        MetadataListener tagsListener = new Radio84225MetadataListener(this, item);
                        trackInfoItem = item;
                        // Assets are read through a file descriptor from the asset manager; other
                        // items are read by uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                            trackInfoTask = assetTask;
                            try {
                                String path = item.uri;
                                String root = playlist != null ? playlist.folder : null;
                                // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a
                                // null or empty folder uses the uri as is.
                                if (root != null && !"".equals(root)) {
                                    path = root + "/" + path;
                                }
                                AssetFileDescriptor mAssetFileDescriptor = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{mAssetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio84225TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(tagsListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to query, an error runnable is posted and a failure event is
                    // sent.
                    if (handler != null) {
                        handler.post(new Radio84225UnableToGetInfoRunnable(this));
                    }
                    AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestRingtoneAction; the row is taken from pendingTrackIndex
     * because the permission result does not carry it. An empty result array counts as denied, and
     * the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status expands again and a SAVED
        // status reloads with a 24-hour limit.
        if (playlistExpandable) {
            AdLoader2.onActivityRestart();
            PlaylistStatus status = Radio84225_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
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
        // Marks that the instance is being carried across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate; the dialog scroll is captured from the live view only
     * while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("StatusText", statusText);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The default play mode is re-read on every start, so a preference change made elsewhere
        // takes effect here.
        sourceType = PodcastPreferences.getDefaultPlayMode(this);
        // Binding uses the START action with player type 3; BIND_AUTO_CREATE creates the service
        // if it is not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev331365.app396518.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The service receiver takes state, now-playing text, position, track and error
        // broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev331365.app396518.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.mivorio.dev331365.app396518.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev331365.app396518.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev331365.app396518.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev331365.app396518.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev331365.app396518.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev331365.app396518.Radio84225.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev331365.app396518.Radio84225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev331365.app396518.Radio84225.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev331365.app396518.Radio84225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev331365.app396518.Radio84225.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }
        // Does nothing until the service has connected, since syncPlaybackUi needs a service on
        // this playlist.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding.
        if (playlistExpandable) {
            if (!Radio84225_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding only happens when a bind was requested, and both flags are reset so the next
        // onStart binds again.
        if (serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached view references are dropped so the next start looks them up again and
        // syncPlaybackUi sets the title anew.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the theme value goes to
     * applyThemeColors, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int theme) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(swatchColor);
        }
        applyThemeColors(theme);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service plays this
     * activity's playlist; any other broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("com.mivorio.dev331365.app396518.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.STATE");
                intent.getIntExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    // Preparing shows the coming track's title, the pause button and a zeroed
                    // position while the blink stops.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is blanked, unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev331365.app396518.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing position extras count as 0; without a seek bar only the time text
                    // changes.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev331365.app396518.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormat.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev331365.app396518.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev331365.app396518.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked while the service is
                // stopped and a status other than no_track is on screen.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }

                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev331365.app396518.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev331365.app396518.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves it
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries for each playlist row with the
     * files on disk and the service's playback; it returns whether anything changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio84225 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheOnline = CacheSettings.isCacheEnabled();
                boolean dlInBackground = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean usingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the current-item test is against
                    // AudioItem.empty(); the result is used only together with
                    // usingCurrentPlaylist.
                    AudioItem currentAudioItem = usingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Cancellation is checked per row, so a cancelled pass stops at the next
                        // item.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem = item.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Persistent entries lose persistence when caching is off or their
                                // file is gone; non-persistent downloaded entries become
                                // persistent if caching is on and the file exists, and otherwise
                                // drop back to NONE.
                                if (cacheItem.persistent) {
                                    if (!(cacheOnline && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheOnline && activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setPersistent(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With background downloads enabled, queued entries are queued
                                // again if the item is downloadable and not a live stream.
                                if (dlInBackground && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.source.isLiveStream()) {
                                            activity.audioCacheService.queueDownload(item.uri, false);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (usingCurrentPlaylist == false || (currentItem == false)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry takes its state from the service:
                            // STREAMING or PLAYING while it plays, PAUSED while paused.
                            if (usingCurrentPlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the persistence checks run, with no playback
                    // states.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean needsUpdate = false;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.persistent) {
                                    if (!(cacheOnline && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPersistent(uri, false);
                                        needsUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheOnline && activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setPersistent(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        needsUpdate = true;
                                    }
                                }
                                if (needsUpdate)
                                    changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

         /**
          * A cancelled task does not touch the list; otherwise the adapter is redrawn only when
          * something changed.
          */
         @Override
         protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            if (isCancelled())
                return;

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

    /**
     * Registered in onStart for the ringtone-set and error broadcasts; receiving either leaves the
     * screen unchanged.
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

    /**
     * Applies the manager's load, expand, save and error broadcasts to the activity's playlist and
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev331365.app396518.Radio84225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the result to the service is decided before the playlist field
                // changes: the service has no playlist, or it holds the same playlist as the old
                // one.
                boolean play = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        play = true;
                    } else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
                        play = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist activePlaylist = Radio84225_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    // The manager's playlist replaces the activity's one with repeat OFF and the
                    // stored shuffle mode; it is synced with the service, shown, saved and then
                    // handed over, and the UI and blink follow.
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    playlistSyncFromService(playlist);
                    refreshList();
                    savePlaylist();
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev331365.app396518.Radio84225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev331365.app396518.Radio84225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean play = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        play = true;
                    } else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
                        play = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist activePlaylist = Radio84225_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    // Same adoption as for a load, without saving here, because the expand request
                    // asked the manager to save; the spinner is then hidden.
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    playlistSyncFromService(playlist);
                    refreshList();
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev331365.app396518.Radio84225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev331365.app396518.Radio84225.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING changes
                    // anything, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
