/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while ringtone setting, caching and playlist loading go through services started with intents.
 * The playlist is either built at once from resource arrays or comes from
 * Radio84227_PlaylistManager, which is sent LOAD requests naming a JSON file and EXPAND requests
 * carrying resource array ids, and which answers with local broadcasts. On binding, the activity
 * and the service reconcile their playlists and any pending auto-play runs; after that, service
 * broadcasts drive the buttons, seek bar, time and title. Permission flows and the track-info
 * dialogs keep their progress in fields that survive recreation through the saved instance state.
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
 * Acts as its own click listener for the play, pause and stop buttons, and as the adapter's
 * item-click and context-menu listener. Row taps therefore land in onItemClick, long presses in
 * onCreateItemContextMenu, and the chosen menu entries in onContextItemSelected. In those menus
 * the group id names the action and the item id carries the row position.
 */
public class Radio84227 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ListenerContracts.AdapterHost, ListenerContracts.AdLoadListener
{
    // -- member constants

    private static final String PLAYLIST_KEY = "Radio84227/radio_playlist_14";
    /**
     * Managed-dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     * The two ids must differ, because the Activity caches one dialog instance per id.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id of the indeterminate wait dialog. Preparing it starts the info lookup, and showTrackInfo
     * removes it before the info dialog is shown.
     */
    private static final int DIALOG_TRACKINFO_WAIT = 3;

    // Maximum playlist age of 24 hours
    private static final long CacheTime_24Hrs = 1000 * 60 * 60 * 24;

    // -- data members

    private static boolean enabled = true;
    /**
     * Static, so every instance of the activity shares one checker. It is only consulted by
     * isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // -- member variables

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view cannot be found,
     * saved under "StatusText", and compared with the no_track string to decide whether a stop
     * clears the title.
     */
    private String statusText;
    /**
     * Set when audioConnection connects and cleared only in onDestroy. onServiceDisconnected
     * resets serviceBound but leaves this reference in place, so most null checks on it do not
     * tell whether the binding is still live.
     */
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart only while their field is null. onStop
     * unregisters them and nulls the fields again, so each registration is paired with exactly one
     * unregister.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Written by cacheConnection. Cache actions in onContextItemSelected call the bound service
     * directly when it is set and otherwise fall back to start intents for AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background task that reconciles cache states. onStop cancels it, and its loops stop early
     * once it is cancelled.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the info dialog's layout, inflated in onCreateDialog. onPrepareDialog fills its
     * rows, and onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState saves it only while
     * the dialog is showing, onPrepareDialog reapplies it after layout, and showTrackInfo resets
     * it to 0 for freshly fetched info.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of the info dialog. setTrackInfo writes them or onCreate
     * restores them, and onPrepareDialog hides every section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Context-menu group 6 sets it before showing the wait
     * dialog, and onPrepareDialog reads it. When it is non-null at save time it is parcelled, and
     * onCreate then treats the info view as showing.
     */
    AudioItem pendingTrack;
    /**
     * Running info loader. The wait dialog's cancel listener and onDestroy cancel it with
     * interruption, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Station uri whose info page is not requested again. isNewTrackInfoUrl compares against it,
     * so a live stream with this uri goes straight to empty stats. It is saved and restored with
     * the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need expanding rather than direct building. Only then is the
     * playlist loaded through the manager, saved in onStop, and re-checked in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0 once both the playlist and the service are ready. It is
     * cleared by whichever of refreshList or onServiceConnected handles it first.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, or null when the menu is not yet created or has no refresh entry.
     * showRefreshAction and hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner that was requested before the menu existed. onCreateOptionsMenu
     * replays it, and the value survives recreation.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel listener runs.
     * onPrepareDialog only fills the info view while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Playlist the list shows. Once bound, it may be replaced by the service's own instance of the
     * same list, so index and state changes made by either side are seen by both.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdLoader cacheSnapshot;

    /**
     * Views are looked up lazily and cached. onStop nulls seekBar and trackTitleView, so the next
     * use finds them again, and a null trackTitleView also makes updatePlayerUi reload the title
     * from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not read yet; onCreate fills it from FeedHelper. It is also passed to FeedHelper
     * when share text falls back to the source name.
     */
    int accentColor = -1;
    /**
     * Permission flow state, -1 when idle. The code is 1, 2 or 3 for ringtone, notification or
     * alarm, the same numbers used as context-menu groups and permission request codes. The type
     * field holds the playlist index of the chosen track.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode streamType = PlayMode.STREAM;

    /**
     * Single Toast reused by showToast, so successive messages update one toast instead of
     * stacking new ones.
     */
    private Toast toast = null;

    /**
     * ARGB white with alpha 0xdf. applyToolbarColor replaces these with colours from the theme or
     * the toolbar swatch.
     */
    private int defaultTextColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;

    /**
     * serviceBinding is set before bindService so that onStart and playTrack do not bind twice
     * while a connection is pending. onStop unbinds when either flag is true and then resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The context menu adds an item only while its flag is true. The three sound-type flags start
     * false, so those items stay hidden unless something sets them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the blink toggle. stopBlink makes the view visible without resetting this flag, so
     * after a restart the first tick may leave the time visible and the second one hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables update views on that
     * thread even when the caller runs elsewhere.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * creation. -1 means none, and it is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Binding callbacks for AudioService. They are bound both in onStart and, when a bound service
     * is gone, in playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceReference holds an AudioService,
            // otherwise the casts throw.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes title, time and buttons now that the service can be queried;
            // updatePlayerUi does nothing unless the service holds this playlist.
            updatePlayerUi();

            // Resumes the blinking time when the service is paused on this list, since no
            // STATE_CHANGED broadcast may arrive while the activity is connecting.
            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }

            // Reconciles playlists. When the service holds the same non-empty list, the activity
            // adopts the service's instance so the current index and state match. When the service
            // holds none or an empty one, it is given ours. A different non-empty list is left
            // untouched.
            if ((playlist != null) && (audioService != null)) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // Player type 3 is the same value this activity puts in every PLAYER_TYPE
                        // extra.
                        audioService.playerType = 3;
                        audioService.setPlaylistChanged(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    // The service had no usable list, so ours becomes its list without starting
                    // playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPlaylistChanged(false);
                }

                // An explicit track index from the launching intent wins over autoPlayPending. The
                // return stops track 0 from also starting. Either starts only when the service is
                // stopped or is paused on another list.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    // Clearing both requests makes the launch request one-shot, so a later rebind
                    // after onStop and onStart cannot replay it.
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here; onStart rebinds on the next start because the flag
            // is false.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. When connected, cache menu actions call the service
     * directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The current cache file name is set before mergeAndDeleteFile is called with the
            // per-activity file name, and both are fixed literals.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Radio84227_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The snapshot is dropped together with the binding it came from.
            cacheSnapshot = null;
        }
    };

    // Toggles the visibility of the current time while paused
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips visibility. Starting from blinkVisible false, the first tick hides
            // the time and the second shows it, alternating at the controller's pace.
            if (currentTimeView != null) {
                final int newVisible = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(newVisible);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once per second while it is playing. Not rescheduling when
     * playback stops ends the loop by itself, and the next updatePlayerUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means the service has no position. The seek bar then gets -1, which
                    // SeekBar clamps to its minimum, and the time reads "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);

                        setCurrentTimeText("0:00");
                    }

                    // The runnable is posted on whichever view exists, seek bar first. The return
                    // below keeps it from also being scheduled on the time view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }

                // Without a seek bar only the time text is updated. setCurrentTimeText looks the
                // view up first, so currentTimeView is normally set before postDelayed.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // -- other methods

    private String buildTrackText(final AudioItem track) {
        // Builds share text: the title, followed by artist, album and year in parentheses for
        // those present, then the uri for remote items. For example, title "Song", artist "A" and
        // year "1999" give "Song (A, 1999)". With no title the uri alone is used. The result is
        // always the listening_to string formatted with that message, even when the message is
        // empty.
        String message = "";
        if (track != null) {
            String titleText = track.title;
            if ((titleText != null) && (titleText.length() > 0)) {
                String artistText = track.artist;
                String albumText = track.album;
                String yearText = track.year;

                boolean hasArtist = (artistText != null) && (artistText.length() > 0);
                boolean hasAlbum = (albumText != null) && (albumText.length() > 0);
                boolean hasYear = (yearText != null) && (yearText.length() > 0);
                // The parentheses are added only when at least one tag exists, so a bare title
                // stays unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    String tagText = titleText + " (";
                    if (hasArtist) {
                        tagText += artistText;
                        if (hasAlbum) {
                            tagText += ", " + albumText;
                        }
                        if (hasYear) {
                            tagText += ", " + yearText;
                        }
                    }
                    else if (hasAlbum) {
                        tagText += albumText;
                        if (hasYear) {
                            tagText += ", " + yearText;
                        }
                    }
                    else if (hasYear) {
                        tagText += yearText;
                    }
                    titleText = tagText + ")";
                }

                // Remote items get their uri appended after a space so the shared text links to
                // the stream. Local tracks share the title only.
                if (track.isRemote()) {
                    message = (titleText.length() > 0 ? titleText + " " : titleText) + track.uri;
                }
                else {
                    message = titleText;
                }
            }
            else {
                String urlText = track.uri;
                if ((urlText != null) && (urlText.length() > 0)) {
                    message = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Second step of the sound-setting flow; write-settings access is already in place. The
     * request code and index are stored first, because the rationale dialog and the permission
     * callback both finish asynchronously and read them from the fields. When storage permission
     * is already granted, the track is set immediately and the pending state is cleared.
     */
    private void requestRingtonePermissionAndSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRequestType = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial, a confirm dialog explains the request first. OK asks for
            // the permission, while Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Reads the field rather than the parameter, since the listener runs
                            // later. The result arrives in onRequestPermissionsResult with this
                            // code.
                            ActivityCompat.requestPermissions(Radio84227.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
                // Returning keeps the pending code and index set, because the dialog or the
                // permission callback still needs them.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Maps codes 1, 2 and 3 to the RingtoneManager type; any other code sets nothing.
        switch (requestCode) {
        case 1:
            setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setAsRingtone(index, RingtoneManager.TYPE_ALARM);
            break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum age the
     * caller accepts. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expandPlaylist. Callers pass 24 hours, or 0 when track info was
     * showing at creation.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        final Intent intent = new Intent("com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.action.LOAD", null, this, Radio84227_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", "Radio84227_playlist.json");
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Can be called off the main thread. It clears the loader and pending track at once, then
     * posts the dialog work to uiHandler. The wait dialog is removed before the info is set and
     * shown, so the new dialog is not left under a stale spinner. The analytics label records
     * whether the uri differs from lastBadHtml.
     */
    void showTrackInfo(final AudioItem track, final StreamStats stats) {
        trackInfoLoader = null;
        pendingTrack = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACKINFO_WAIT);
                    setTrackInfo(track, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", isNewTrackInfoUrl(track.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog shows. Only the very instance returned by
     * StreamStats.empty() counts as no stats. Any other object is read as real station data.
     */
    private void setTrackInfo(AudioItem track, StreamStats stats) {
        String infoText;
        // Identity comparison: only the shared empty instance counts as no stats. The live-stream
        // path passes exactly that instance when the info page is skipped.
        if ((stats != null) && (stats != StreamStats.empty())) {
            final String newLine = System.getProperty("line.separator");
            // The song title is appended after two line separators. A track "Station" playing
            // "Song" gives "Station", a blank line, then "Song".
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + newLine + newLine + stats.getSongTitle();
            }
            else {
                trackInfoTitle = track.title;
            }
            // A non-zero status reads as online. Each statistic becomes one line, and the bitrate
            // line ends without a separator.
            int status = stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            infoText = getString(status) + newLine;
            infoText += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine;
            infoText += getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine;
            infoText += getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine;
            infoText += getString(R.string.metadata_bitrate, stats.bitrate);
        }
        else {
            trackInfoTitle = track.title;
            infoText = "";
        }

        trackInfoShoutcast = infoText;
        // Artist, album and year are cleared, so onPrepareDialog hides those sections for this
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Applies the shuffle mode to the activity's list and to the service's list, which may be
     * different objects. It then stores the mode under "PLAYLIST_MODE", which getPlaylistMode
     * reads before any playlist. commit writes synchronously. An empty or null toast text stays
     * silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist listed = null;
        if (audioService != null) {
            listed = audioService.getPlaylist();
        }
        if (listed != null) {
            listed.shuffleMode = mode;
        }

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's list and stores it under
     * "REPEAT_MODE". The repeat button reads the mode back from the playlist field, and loaded or
     * expanded playlists are reset to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back presses and taps outside, so every way of closing the dialog ends in
     * one of the two.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(messageText)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only while playing and the service
     * holds this playlist; otherwise play shows, even if another list is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean currentPlaylist = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            if (currentPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (currentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Short-circuits to false without a cache service or with an empty key, before touching the
     * file system.
     */
    private boolean hasCachedFile(String key) {
        return (cacheService != null) && (key != null) && (key.length() > 0) && new File(cacheService.getFullPath(key)).exists();
    }

    /**
     * A null uri counts as not new. With lastBadHtml null, any non-null uri is new.
     */
    private boolean isNewTrackInfoUrl(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * First step of the sound-setting flow when the app may not change system settings. OK opens
     * the system write-settings screen for this package with request code 50, which
     * onActivityResult handles. Cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingRequestType = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev331365.app396518"));
                        startActivityForResult(permissionIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the current track if the service plays the same list
    private void syncWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service holds no list, the new
        // one is simply handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match the activity's and is not the same list
                // as the new one, the method returns before setPlaylist, leaving the service on
                // its other list.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Recovers the playing position in the new list. The service's index is
                    // trusted only if its item still equals the service's current item; otherwise
                    // the current item is searched by identity, then by uri. For example, index 3
                    // pointing at another item while the current item sits at 5 in the new list
                    // gives 5. An invalid result leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the playback state so rows and buttons reflect what the service is
                // actually doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * -1 means "derive from the toolbar theme". If that theme attribute is absent,
     * defaultTextColor keeps its earlier value. toolbarTextColor is also computed, but only
     * defaultTextColor tints the controls, with SRC_IN so only the icon shapes take the colour.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (currentTheme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, currentTheme));
                defaultTextColor = textColor;
            }
        }
        else {
            defaultTextColor = textColor;
        }
        toolbarTextColor = defaultTextColor;

        int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            toolbarTextColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, currentTheme), defaultTextColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(defaultTextColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(defaultTextColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
     * telephony for ringtones. Each failure shows a long toast and stops. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * through broadcasts that SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(final int index, final int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            final AudioItem item;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            else {
                item = null;
            }
            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent settingIntent = new Intent(this, SetRingtoneService.class);
                settingIntent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.AUDIO_ITEM", item);
                settingIntent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                settingIntent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(settingIntent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the time view on first use; does nothing if the layout has no such view.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) { currentTimeView = (TextView) findViewById(R.id.time_current); }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Plays a row by index, but only with a service reference and an adapter item at that index.
     * The playlist's current index is set first, so the list handed to the service already points
     * at the track. The PLAY intent also carries the index explicitly.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is assigned in onCreate, so this method relies on being called after it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(index);
        }

        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPlaylistChanged(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", index);

            startService(intent);

            // Force the track title to be looked up again
            trackTitleView = null;

            // Reached when a service reference is held but the binding has dropped. Rebinding
            // re-runs onServiceConnected, which refreshes the UI itself, hence the return.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * statusText is updated even when the view is not found, so onSaveInstanceState still keeps
     * the latest title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) { trackTitleView = (TextView)findViewById(R.id.track_title); }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Resolves the display name for toast messages. Types other than the three RingtoneManager
     * constants throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final int namingId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE : {
                namingId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION : {
                namingId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM : {
                namingId = R.string.alarm_sound;
                break;
            }
            default : {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(namingId);
    }

    /**
     * Returns "radio_event", which is "Radio" lower-cased followed by "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Starts a full rebuild from the resource arrays. A playlist template (path key, automatic
     * expansion, stored shuffle mode, repeat off, class name as id) is placed in the manager's
     * static slot before the EXPAND intent is sent. The intent names the four arrays and asks for
     * a save afterwards. The spinner shown here is hidden by the EXPANDED broadcast or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio84227_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio84227_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84227_track_files);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84227_track_titles);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84227_track_descriptions);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84227_track_types);

        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", "Radio84227_playlist.json");
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Binds the current playlist to the list: the adapter is created on the first call and updated
     * on later ones. The saved scroll position is then restored. If the service is already bound,
     * pending auto-play is handled here; otherwise onServiceConnected does it.
     */
    private void refreshList() {

        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio84227));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Check for auto-play
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service reports stopped, or when it is paused on
                // another list. A paused session of this same list is left alone.
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(0);
                }
            }
            // Cleared once playlist and service both exist, whether or not a track started, so
            // neither path replays it.
            autoPlayPending = false;
        }
    }

    /**
     * Named preference file shared by player settings. The list position uses getPreferences
     * instead.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev331365.app396518.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Priority: stored preference, then the activity's list, then the service, then SEQUENTIAL.
     * valueOf never returns null and throws IllegalArgumentException for an unknown stored name,
     * so the fallbacks apply only when nothing was stored.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String storedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row saved under "listIndex", or 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listPosition = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row. -1 (no row fully visible, or an empty list) is stored as
     * 0. With a playlist, its playback state name and current index are stored too.
     */
    void saveListPosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) { listPosition = 0; }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {

                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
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
     * Forces the time visible again so a stop never leaves it hidden mid-blink.
     */
    private void stopBlink() {
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False whenever the service or the playlist is absent, so callers treat "not bound yet" as
     * "playing something else".
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Below API 23 (M) apps may write system settings without asking, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Zeroes the seek bar, looking it up first if onStop cleared it, and sets the time text to
     * "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A null TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on Wi-Fi-only
     * devices, blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED passes; a read-only mount returns false.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With a menu item, its action view becomes the progress layout at once. Otherwise
     * startProgressPending remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean createAction = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            createAction = false;
        }
        startProgressPending = createAction;
    }

    /**
     * Restores the plain refresh icon and drops any remembered spinner request.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Only acts while the service holds this list. The title is read from the service only when
     * trackTitleView is null (after playTrack or onStop), so text set by broadcasts is not
     * overwritten. The position loop is restarted when playing, and buttons always follow the
     * playing flag.
     */
    void updatePlayerUi() {
        if ((audioService != null) && (isPlayingThisPlaylist())) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();

                setCurrentTimeText(seekPosition != -1 ? TimeFormat.format(seekPosition) : "0:00");

                if ((audioService.isPlaying()) && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Places the current list in the manager's static slot, then asks it to save under the JSON
     * file name. The manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.action.SAVE", null, this, Radio84227_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", "Radio84227_playlist.json");

        Radio84227_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // -- event handlers

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1 for a row being removed,
        // is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        AnalyticsManager.sendEvent("Radio", "Play", "Radio84227");
    }

    /**
     * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info) and
     * the item id carries the row position. onContextItemSelected decodes both. Ringtone also
     * requires telephony, and nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio84227_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen. Its result code is not used; write
     * access is checked again instead. With access granted and a request pending, the flow
     * continues to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestRingtonePermissionAndSet(pendingRequestCode, pendingRequestType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's list to the service and starts the current index (0 without a
     * playlist). Prev and next go to the service only while it plays this list; otherwise they
     * just move the local cursor and redraw rows so the highlight follows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    AnalyticsManager.sendEvent("Radio", "Play", "Radio84227");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = (RecyclerView.Adapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = (RecyclerView.Adapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the mode through getPlaylistMode, so a stored preference
                // decides the current state even if the lists differ.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. A missing playlist or null mode counts
                // as OFF, so the first tap turns on single-track repeat.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                    default: break;
                }
            }
        }
    }

    /**
     * Item id -1 goes to the superclass. Each handled group returns true even when its checks did
     * nothing, and unknown groups fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1 : { // Ringtone
                    if (ringtoneAllowed) {
                        // Write-settings access is asked for before storage permission. Both steps
                        // keep the sound type and row index in the pending fields until their
                        // callbacks finish.
                        if (canWriteSettings()) {
                            requestRingtonePermissionAndSet(1, id);
                        }
                        else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                }
                case 2 : { // Notification Sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermissionAndSet(2, id);
                        }
                        else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                }
                case 3 : { // Alarm Sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermissionAndSet(3, id);
                        }
                        else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                }
                case 6 : { // Track Info
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(id);
                        if (track != null) {
                            // The wait dialog does the work: showing it runs onPrepareDialog,
                            // which starts the loader for pendingTrack.
                            pendingTrack = track;
                            showDialog(DIALOG_TRACKINFO_WAIT);
                        }
                    }
                    break;
                }
                case 16: { // Pause
                    // Pause and stop apply only when the row is the current track of the list the
                    // service is playing, so acting on another row cannot interrupt playback.
                    if ((audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(audioService.getPlaylist())) && (this.playlist.isCurrentIndex(id))) {
                        audioService.playerType = 3;
                        audioService.setPlaylistChanged(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: { // Stop
                    if ((audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(audioService.getPlaylist())) && (this.playlist.isCurrentIndex(id))) {
                        audioService.playerType = 3;
                        audioService.setPlaylistChanged(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: { // Reset
                    if ((audioService != null) && (this.playlist != null)) {
                        // Reset seeks to 0 only for the loaded current track. The cached progress
                        // for the row's uri is cleared either way when the cache service is bound,
                        // and the rows redraw whenever something changed.
                        boolean isLoaded = (this.playlist.isSamePlaylist(audioService.getPlaylist()) && (this.playlist.isCurrentIndex(id)));

                        boolean refreshAdapter = false;
                        if (isLoaded) {
                            audioService.playerType = 3;
                            audioService.setPlaylistChanged(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            refreshAdapter = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                                refreshAdapter = true;
                            }
                        }

                        if (refreshAdapter) {
                            RecyclerView.Adapter adapter = (RecyclerView.Adapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 11: { // Download and play
                    if ((this.playlist != null)) {
                        AudioItem track = this.playlist.getItem(id);
                        if ((track != null) && (track.isDownloadable()) && !track.source.isLiveStream()) {
                            // Two separate IdGenerator codes keep the play and load PendingIntents
                            // distinct, since PendingIntent matching ignores extras and would
                            // otherwise reuse one of them.
                            int requestCode = IdGenerator.next();

                            Playlist playlist = this.playlist;
                            String trackTitle = track.title;

                            // The PLAY intent carries index, player type, playlist id, manager
                            // prefix and title, so the service can start the track after the
                            // download finishes without this activity.
                            Intent playIntent = new Intent("com.mivorio.dev331365.app396518.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 3);

                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_MANAGER_PREFIX", Radio84227_PlaylistManager.getNamePrefix());
                            if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                                playIntent.putExtra("com.mivorio.dev331365.app396518.extra.TITLE", trackTitle);
                            }

                            // Lets the service reload the playlist if it was restarted
                            Intent loadIntent = Radio84227_PlaylistManager.createLoadIntent(this, "Radio84227_playlist.json");
                            playIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // The PendingIntent is passed to the bound cache service, or to a
                            // DOWNLOAD start intent with AUTOPLAY true when the cache service is
                            // not bound.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(track.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                AnalyticsManager.sendEvent("Radio", "Play", "Radio84227");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 19: { // Delete
                    if ((this.playlist != null)) {
                        AudioItem track = this.playlist.getItem(id);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12: { // Cache
                    if ((this.playlist != null)) {
                        AudioItem track = this.playlist.getItem(id);
                        // Only downloadable, non-live tracks are queued. Without a binding the
                        // DOWNLOAD intent is sent with AUTOPLAY false, so the track is only
                        // cached.
                        if ((track != null) && (track.isDownloadable()) && !track.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(track.uri, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: { // Cancel
                    // Cancelling needs the bound cache service; without it nothing is sent.
                    if ((this.playlist != null) && (cacheService != null)) {
                        AudioItem track = this.playlist.getItem(id);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }
                case 14: // Play
                case 15: { // Resume
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    AnalyticsManager.sendEvent("Radio", "Play", "Radio84227");
                    break;
                }
                case 4: { // Share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(id);
                            if (track != null) {
                                String message = buildTrackText(track);
                                // Share text falls back to the source name when the built text is
                                // empty.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, FeedHelper.getSourceName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Order matters: views are found and listeners set before playlist work, because refreshList
     * needs recyclerView and layoutManager. Saved state is restored before deciding how to load
     * the playlist, and auto-play is computed before refreshList may consume it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio84227_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id given in radio_controls instead of overriding the inflated root's
            // id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) { stopButton = (ImageButton) findViewById(R.id.stop); }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView must exist in audio_main; setHasFixedSize tells it that item changes do not
        // resize the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = FeedHelper.getAccentColor(this);
        }

        // Restore member variables

        boolean infoShowing = false;
        if (savedInstanceState != null) {
            infoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = infoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending track means a lookup was under way, so info counts as showing
            // and the playlist is loaded with a maximum age of 0.
            if (pendingTrack != null) {
                infoShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for auto-play request

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // The auto-play index is taken only on a fresh creation, so rotating while a track
            // plays does not start it again.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch asks to play track 0 unless it came from a notification, which opens the
        // activity on playback already in progress.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // Create playlist and activate corresponding manager if needed

        if (!Radio84227_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are requested from the manager asynchronously; the result comes
            // back through PlaylistManagerReceiver registered in onStart.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio84227_track_types, R.array.Radio84227_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                // 24 hours normally; 0 when info was showing at recreation.
                long maxAgeMilliSecs = (!showingTrackInfo && !infoShowing) ? CacheTime_24Hrs : 0L;
                loadPlaylistIfStale(maxAgeMilliSecs);
            }
            else {
                // Create with fixed playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Fixed playlists are built synchronously from the four resource arrays with
                // automatic expansion, the stored shuffle mode, repeat off and the class name as
                // id, then shown immediately.
                expander.path = PLAYLIST_KEY;
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio84227_track_files, R.array.Radio84227_track_titles, R.array.Radio84227_track_descriptions, R.array.Radio84227_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, no new request is sent; its broadcast will deliver the
            // list. On recreation the expandable and refresh flags come from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio84227_track_types, R.array.Radio84227_track_files);
                needRefreshAction = this.playlistExpandable;
            }
            // A running expansion shows the spinner so the user sees the refresh still in
            // progress.
            if (Radio84227_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader2.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyToolbarColor derive the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * The Activity calls this once per id until removeDialog discards the instance. The info
     * dialog only inflates and wires its buttons; its content is filled in onPrepareDialog. OK and
     * cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                int layoutID = R.layout.audio_track_info;
                trackInfoView = inflater.inflate(layoutID, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case DIALOG_TRACKINFO_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the wait dialog interrupts the loader, drops the pending
                        // track and removes the dialog, so a later request builds a fresh one.
                        // Without a loader the dialog just closes.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_TRACKINFO_WAIT);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is forced into the action bar. The refresh item is kept only when needRefreshAction is
     * set, and a spinner requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same container used in onCreate.
        AdLoader2.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info loader and drops the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before expanding so refreshList can restore it. The
     * shuffle cases leave handled false, so the superclass decides their return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();

                // Redownload playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsManager.sendEvent("Radio", "Refresh", "Radio84227");
                AnalyticsManager.sendServiceEvent("Radio", "Refresh", null);

                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                // Share text comes from the service's now-playing text unless it equals no_track,
                // with the uri appended for remote items. Otherwise it comes from the list's
                // current item, and the source name is the last fallback.
                String message = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String titleText = audioService.getNowPlayingText();
                    if ((titleText != null) && (titleText.length() > 0) && (!titleText.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, titleText);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && (track.isRemote())) {
                        if (message.length() > 0) { message += " "; }
                        message += track.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = buildTrackText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, FeedHelper.getSourceName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setPlaylistMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setPlaylistMode(shuffleMode, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves scroll position, playback state and current index each time the screen leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section from the trackInfo
     * fields; for the wait dialog it starts the matching lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo) {
                if (trackInfoView != null) {
                    final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        }
                        else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, station statistics and description follow one rule:
                    // heading, divider and text show only when the string is non-empty, otherwise
                    // all three are GONE.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                        if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                        if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                        if (artistText != null) { artistText.setVisibility(View.GONE); }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                        if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                        if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                        if (albumText != null) { albumText.setVisibility(View.GONE); }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                        if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                        if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                        if (yearText != null) { yearText.setVisibility(View.GONE); }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                        if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until after layout, since scrolling
                                // before measurement would be clamped to zero.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                        if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                    }
                }
            }
        }
        else if (id == DIALOG_TRACKINFO_WAIT) {
            // Live streams use OnlineInfoTask, or empty stats at once when the uri matches
            // lastBadHtml. Assets use AssetInfoTask, and everything else uses StreamInfoTask. Each
            // path stores its task in trackInfoLoader so the wait dialog's cancel can stop it.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                if (track.source.isLiveStream()) {
                    // Don't request the same station info page again after it failed
                    if (isNewTrackInfoUrl(track.uri)) {
                        pendingTrack = track;
                        final OnlineInfoTask.PlaybackErrorListener listener = new Radio84227TrackInfoListener(this, track);

                        OnlineInfoTask task = new OnlineInfoTask(listener);
                        this.trackInfoLoader = task;
                        task.execute(track.uri);
                        return;
                    }
                    this.showTrackInfo(track, StreamStats.empty());
                    return;
                }

                pendingTrack = track;
                final MetadataListener listener = new Radio84227MetadataListener(this, track);

                if (track.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.trackInfoLoader = task;

                    try {
                        String uri = track.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // A folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or empty
                        // folder uses the uri alone.
                        String filePath = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;

                        AssetFileDescriptor assetDescriptor = getAssets().openFd(filePath);
                        task.execute(assetDescriptor);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoLoader = null;
                        this.pendingTrack = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Radio84227TrackInfoErrorRunnable(this, track));
                        }
                    }
                    return;
                }

                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoLoader = task;
                task.execute(track.uri);
                return;
            }

            // No pending track, as after recreation without one: an error runnable is posted and
            // an analytics event records the case.
            if (uiHandler != null) {
                uiHandler.post(new Radio84227UnableToGetInfoRunnable(this));
            }
            AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the pending track's sound type when the first result is granted. An empty
     * result array, as with an interrupted request, sets nothing. The pending fields are cleared
     * for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * For expandable playlists the manager's status decides: EXPANDED runs a new expansion, and
     * SAVED reloads the file if it is older than 24 hours. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader2.onActivityRestart();

            PlaylistStatus status = Radio84227_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(CacheTime_24Hrs);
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The scroll offset is read from the live view only while
     * the info dialog shows; otherwise no offset is written and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action and player type 3 unless a binding exists or is pending, and
     * registers the three receivers. updatePlayerUi here shows cached state; the connection
     * callback refreshes again once bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev331365.app396518.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev331365.app396518.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev331365.app396518.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev331365.app396518.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev331365.app396518.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev331365.app396518.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev331365.app396518.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistManagerIntentFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache syncing, unbinds, and unregisters all receivers. Cached views are cleared and the
     * spinner is hidden, so the next start rebuilds them.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && (!Radio84227_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * bgColor -1 means no swatch colour, and the control background is left as is. The text colour
     * goes to applyToolbarColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main must provide the recycler, the music_controls stub and the ad container that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev331365.app396518.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED adopt the manager's static playlist,
     * NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the list being replaced. The service gets the new list when it had
                // none or held that same list.
                boolean updateService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                final Playlist loadedPlaylist = Radio84227_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Loaded lists always start with repeat off and the stored shuffle mode.
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncWithService(playlist);

                    refreshList();
                    // The loaded list is saved straight back; the EXPANDED branch does not do
                    // this, because its expansion was already asked to save.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerUi();
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            }
            else if ("com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                final Playlist loadedPlaylist = Radio84227_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncWithService(playlist);

                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev331365.app396518.Radio84227.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusExtra = intent.getStringExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING has an effect
                    // here.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                    case ERROR_EXPANDING: {
                        hideRefreshAction();
                        break;
                    }
                    default:
                        break;
                    }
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
     * Ignores every broadcast while the service plays another list, so another screen's playback
     * does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev331365.app396518.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.STATE");
                intent.getIntExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 0);

                // Preparing shows pause and zeroes progress, Stopped resets and clears the title,
                // Playing reloads the full player UI, and Paused starts the blink. Rows are
                // redrawn after every state change so their indicators follow.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = (RecyclerView.Adapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev331365.app396518.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev331365.app396518.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev331365.app396518.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev331365.app396518.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is replaced by an empty string when
                // the service is stopped, unless the title already reads no_track.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = ""; // If stopped, clear text.
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev331365.app396518.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev331365.app396518.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.ERROR_MESSAGE");
                // Errors replace the title so the message is visible in the controls.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Host activity whose playlist, services and views the task reads; doInBackground accesses
         * its fields from the worker thread.
         */
        Radio84227 activity;

        /**
         * Returns whether any cache state changed. With the audio service bound, it also marks the
         * playing, streaming or paused state of the current track and stops stale playing states.
         * Without it, only persistence is reconciled. Each loop checks isCancelled per item, so a
         * cancel from onStop ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean foundAnything = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean isLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, isLoaded is false and every branch
                    // requiring isLoaded && isCurrent is skipped whatever isSameAs returns.
                    AudioItem current = isLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    foundAnything = false;
                    for (int index = 0; (index < size) && (!isCancelled()); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            final String trackUri = track.uri;
                            final boolean isCurrent = track.isSameAs(current);

                            if (activity.cacheService.containsItem(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                // A persistent item stays persistent only while caching is enabled
                                // and its file exists. For example, with caching off it becomes
                                // non-persistent and a change is reported.
                                if (cacheItem.persistent) {
                                    if (!(keepCached && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setPersistent(trackUri, false);
                                        foundAnything = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setPersistent(trackUri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    foundAnything = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live tracks are
                                // queued again. Otherwise playing or streaming states on anything
                                // but the loaded current track become STOPPED.
                                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((track.isDownloadable()) && !track.source.isLiveStream()) {
                                        activity.cacheService.queueDownload(track.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && ((!isLoaded) || (!isCurrent))) {
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    foundAnything = true;
                                }
                            }

                            if ((isLoaded) && (isCurrent)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    // A current track that is neither playing nor paused keeps its
                                    // status and does not count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                }
                                foundAnything = true;
                            }
                        }
                    }
                }
                else {
                    int size = activity.playlist.size();
                    foundAnything = false;
                    for (int index = 0; (index < size) && (!isCancelled()); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            final String trackUri = track.uri;
                            if (activity.cacheService.containsItem(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                if (cacheItem.persistent) {
                                    if (keepCached && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPersistent(trackUri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setPersistent(trackUri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                foundAnything = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }
            return foundAnything;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. Rows redraw only when the task was not cancelled and something
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean foundAnything = (Boolean) result;
            if (!isCancelled() && foundAnything && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = (RecyclerView.Adapter)activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
