/*
 * Shows a fixed radio playlist built from array resources and drives playback through a bound
 * AudioService. onStart binds the service and registers three local broadcast receivers, and
 * onStop saves the playlist, unbinds and unregisters them. The playlist is either built
 * synchronously in onCreate or loaded and expanded by the Radio84228_PlaylistManager service,
 * whose results arrive as broadcasts that replace the shared `playlist` field and hand it to the
 * audio service. Playback state comes back through AudioServiceReceiver and updates the title,
 * time label, seek bar and play/pause buttons. Context menu choices lead to sharing, cache
 * actions, a permission chain for setting ringtones, or a two-dialog flow that fetches track info
 * asynchronously.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Activity that owns one playlist and mirrors the audio service's state for it. Most UI updates
 * are gated on isPlayingThisPlaylist(), so broadcasts about another activity's playlist leave this
 * screen untouched.
 */
public class Radio84228 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ListenerContracts.AdapterHost, ListenerContracts.AdLoadListener {
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Both sides must use the same
     * constant, and renaming a value means state saved under the old key is silently read back as
     * null, false or 0.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Assigned in onCreate and used without null checks by the receivers and click handlers, so
     * these must not run before onCreate has set it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 marks "not fetched yet". onCreate replaces it with the accent colour from FeedHelper, and
     * the share fallbacks pass it to FeedHelper.getSourceName.
     */
    int accentColor = -1;

    /**
     * Expander path used both by expandPlaylist and by the synchronous build in onCreate, so both
     * routes produce playlists under the same preference path.
     */
    private static final String PLAYLIST_PREFERENCE_NAME = "Radio84228/radio_playlist_15";

    /**
     * isDetailActivity returns the negation of this flag, so true here makes the activity report
     * that it is not a detail activity.
     */
    private static final boolean FINISH_TO_TOP = true;
    private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Radio";

    /**
     * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState, restored in
     * onCreate, applied in onPrepareDialog and reset to 0 each time showTrackInfo shows fresh
     * data.
     */
    int trackInfoScrollY;
    /**
     * Managed dialog ids: 2 is the finished track-info dialog and 3 (below) is the progress dialog
     * shown while the info is fetched. Both go through onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Context menu group 6 sets it, onPrepareDialog starts the
     * fetch for it, and showTrackInfo or the progress-dialog cancel clears it. It is saved as a
     * parcelable so a recreated activity resumes the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task. It is kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against track uris in isNewBadHtml. Because it is volatile, a write from another
     * thread is seen by the UI-thread read without extra locking.
     */
    volatile String lastBadHtml;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Refresh menu item, which holds the progress spinner while the manager is expanding. It is
     * null until onCreateOptionsMenu runs, and stays null when the refresh action is removed from
     * the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when expansion starts before the menu exists, so onCreateOptionsMenu can show the
     * spinner later. It is saved across recreation.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the manager service rather than being built inline. Only
     * expandable playlists are reloaded in onRestart and saved in onStop.
     */
    private boolean playlistExpandable;

    private Playlist playlist;

    /**
     * serviceBound turns true only in onServiceConnected. bindRequested turns true as soon as
     * bindService is called, so onStart does not bind a second time while a connection is pending,
     * and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;

    /**
     * Gates for the context menu entries. With these defaults only Share is ever added. The
     * ringtone, notification and alarm handlers check the same flags again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean shareMenuEnabled = true;

    private CacheSyncTask cacheTask;

    private boolean timeBlinkState = false;

    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Auto-play requests. autoPlayTrack holds the intent's "AutoPlayTrack" index, or -1 for none.
     * autoPlayPending asks to play track 0 on a fresh launch. Both are consumed by whichever of
     * refreshAdapter or onServiceConnected first has both a playlist and a service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean pausedForRetain;
    /**
     * True while the track-info dialog should show its data. onPrepareDialog fills the dialog only
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Cleared when the cache service disconnects.
     */
    private AdLoader cacheSnapshot;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved in
     * the bundle and compared against the "no track" string when playback stops.
     */
    private String statusText;
    private int toolbarColor;
    private int toolbarThemeColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker(); // Helper to determine if parent is reachable
    /**
     * Pending ringtone request. The type is the context-menu group code (1, 2 or 3), not the
     * ringtone type, and -1 in both fields means nothing is pending. The values survive the
     * asynchronous permission and settings round trips.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private static boolean sEnabled = true;

    /**
     * Reacts to audio service broadcasts. It returns at once unless the service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev331365.app396518.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.STATE");
                intent.getIntExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 0);

                // Enum.valueOf needs the STATE extra to hold an exact constant name. A missing
                // extra throws NullPointerException and an unknown name throws
                // IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Preparing shows the new now-playing text and resets progress to zero. The
                    // blinker is stopped and the time made visible, because a pause may have left
                    // the label hidden mid-blink.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // syncPlayerState updates the time and, while playing, schedules
                        // progressUpdater. The blinker is stopped so the time stays visible during
                        // playback.
                        syncPlayerState();
                        updateControls(true);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        // The seek bar is looked up again here because onStop nulls the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop only when it is not showing the "no track"
                        // placeholder. That placeholder stays visible across stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Paused starts the blinker so the time label flashes until playback resumes
                    // or stops.
                    case Paused:
                        updateControls(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                }

                // Any state change redraws every row so the per-track state markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev331365.app396518.broadcast.POSITION_CHANGED".equals(action)) {
                // The same raw position drives both the seek bar and the formatted label. Without
                // a seek bar only the label is updated.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev331365.app396518.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormat.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev331365.app396518.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev331365.app396518.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the "no track" string. A real text is blanked
                // instead when the service is stopped and the title is not already the
                // placeholder, which keeps a stopped player from showing a stale title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTitleText(text);
            } else if ("com.mivorio.dev331365.app396518.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev331365.app396518.broadcast.ERROR".equals(action)) {
                // Error broadcasts put their message in the title area. A null message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results for load, expand and error. This is the only route by
     * which a loaded or expanded playlist reaches the activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, because the comparison must use the
                // playlist the service knew. A service with no playlist counts as playing this
                // one, so it adopts the new list.
                boolean playingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat mode is always reset to OFF here, and shuffle comes from getPlaylistMode,
                // so saved preferences override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio84228_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters. The service first gets the new list with its current
                    // track located, then the adapter redraws, then savePlaylist persists the list
                    // through the manager.
                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    savePlaylist();

                    // Hands the list over again when the service was on this playlist.
                    // updateServicePlaylist can return early without calling setPlaylist when the
                    // identities differ.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After a reload the controls are resynced, and the blinker restarts if the
                    // service is paused on this list, because the list swap did not carry that
                    // visual state over.
                    syncPlayerState();
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, except nothing is saved here: expandPlaylist asks the
                // manager to save after expanding. The spinner is hidden even when no playlist
                // came back.
                boolean playingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio84228_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();
            } else if ("com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the spinner. Other statuses leave the menu as it is.
                // valueOf throws if the status string is not a constant name.
                String s = intent.getStringExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev331365.app396518.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the cache settings
     * and the current playback. It returns whether anything changed, and onPostExecute uses that
     * to decide whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio84228 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // The cache settings are read once per run, so a change during the pass takes
                // effect on the next run.
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of the real current item.
                    AudioItem nowPlayingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        // Cancellation is checked before each item, and the changes made so far
                        // are returned. After cancel, AsyncTask calls onCancelled instead of
                        // onPostExecute.
                        if (isCancelled()) {
                            return updated;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isPlaying = audioItem.isSameAs(nowPlayingItem);

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A persistent record loses persistence unless caching is on and
                                // its file exists. A DOWNLOADED non-persistent record is promoted
                                // to persistent under that same condition, and is otherwise reset
                                // to NONE. Example: cache off and downloaded gives NONE and
                                // updated=true.
                                if (cacheItem.persistent) {
                                    if (!(keepCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setPersistent(url, false);
                                        updated = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            activity.audioCacheService.setPersistent(url, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                // A QUEUED record is re-queued only with auto-download on, and
                                // only for downloadable items that are not live streams. A record
                                // marked PLAYING or STREAMING that is not the current item of this
                                // playlist is set back to STOPPED.
                                if (autoDownload && (cacheItem.state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri, false);
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisPlaylist || !isPlaying) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. This runs even when the item had
                            // no cache record before.
                            if (isPlayingThisPlaylist && (isPlaying)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the persistence rules run. No playing or
                    // queued states are touched.
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        if (isCancelled()) {
                            return updated;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.persistent) {
                                    if (!(keepCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setPersistent(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPersistent(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // The list is redrawn only when the run finished, something changed and the view still
            // exists.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)", and a remote item then gets " " plus its uri. With no title the uri
     * is used alone. The result is always passed through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parentheses open only when at least one of artist, album or year is
                // non-empty, so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";

                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }

                text = nowPlayingText;
            }
            else {
                String nowPlayingUrl = item.uri;
                if ((nowPlayingUrl != null) && (nowPlayingUrl.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for type 1. Only then is SetRingtoneService started. ringtoneType must be 1, 2
     * or 4, because getRingtoneTypeName throws for any other value.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if ((playlist.isValidIndex(trackIndex))) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Type 1 is the phone ringtone
                        if (hasTelephony() || (ringtoneType != 1)) {
                            // The item, the playlist folder and the type travel in the intent. The
                            // service reports back through the RINGTONE_SET and ERROR actions that
                            // ringtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Installs a freshly built playlist as the manager's current one, then asks the manager to
     * fill it from the four resource arrays and save the result. The reply comes back as
     * PLAYLIST_EXPANDED or ERROR, and the spinner stays until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio84228_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_PREFERENCE_NAME;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is used as the id, as in onCreate's inline build, so every playlist this
        // activity builds carries the same id.
        expander.id = getClass().getName();
        Playlist expandedPlaylist = expander.build();
        // The manager reads the playlist from this static rather than from the intent, so it must
        // be set before startService.
        Radio84228_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84228_track_files);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84228_track_titles);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84228_track_descriptions);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84228_track_types);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", "Radio84228_playlist.json");
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, and afterwards
     * only swaps its playlist. It then restores the scroll position and runs any pending
     * auto-play. Without an audio service the auto-play flags are left for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio84228));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if ((playlist != null) && (audioService != null)) {
            // If we had a track index passed in the intent, play that track
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so an already running session of this list is never restarted.
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlayingThisPlaylist))) {
                    playTrack(autoPlayTrack);
                }

                // The explicit track is consumed even when it was not played, so a later refresh
                // cannot trigger it.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlayingThisPlaylist))) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            // Cleared after either branch so later refreshes, such as the one after
            // PLAYLIST_LOADED, do not start playback again.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev331365.app396518.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence: the stored preference, then the current playlist, then the service, then
     * SEQUENTIAL. The preference holds the enum name written by setShuffleMode, and valueOf throws
     * if it is not a constant name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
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
     * Reads the activity-private preferences (getPreferences), separate from the shared file
     * returned by getPrefs. The default position 0 scrolls to the top.
     */
    private void restoreListIndex() {
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);

        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row. RecyclerView reports NO_POSITION when no row is
     * fully visible or the list is empty, and that is stored as 0. commit() writes synchronously,
     * so the value is on disk before the activity goes on.
     */
    void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and the playlist both exist and describe the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (Build.VERSION_CODES.M) system-settings writes need no runtime grant, so true
     * is returned there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Assumes telephony when no TelephonyManager is available. Only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            int deviceType = tm.getPhoneType();
            hasTelephony = (deviceType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mounted = true;
        }

        return mounted;
    }

    /**
     * Maps ringtone types to display names: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;

        switch (ringtoneType) {
            case 1: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case 2: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return typeName;
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Replaces the refresh item's view with the progress layout. If the menu does not exist yet,
     * it only records the request for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and always drops any deferred spinner request.
     */
    void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressWhenReady = false;
    }

    /**
     * The intent carries only the file name, so the playlist reaches the manager through the
     * static current-playlist slot set just before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.action.SAVE",
                null, this, Radio84228_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", "Radio84228_playlist.json");
        Radio84228_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the service, keeping the playing track selected. The matches check uses
     * the field `playlist`, which the receivers have already set to newPlaylist. A service list
     * with another identity stops the handover. When the service has no playlist, the new one is
     * handed over directly.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // First, try the playing index
                    int foundIndex = oldPlaylist.getCurrentIndex();
                    if ((foundIndex == -1) || (!AudioItem.areSame(oldPlaylist.getItem(foundIndex), audioService.getCurrentItem()))) {
                        // The current track no longer has the same index, so find it by URL
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            foundIndex = newPlaylist.indexOf(currentTrack);
                            if (foundIndex == -1) {
                                // The uri lookup catches items that are equal by address but not
                                // by indexOf.
                                foundIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            foundIndex = -1;
                        }
                    }

                    // An index of -1 from a failed search is rejected here, leaving the new list's
                    // own current index.
                    if (newPlaylist.isValidIndex(foundIndex)) {
                        newPlaylist.setCurrentIndex(foundIndex);
                    }
                }

                // Copies the service's playback state so the new list reports playing or paused
                // like the old one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Requires a bound cache service and a non-empty file name, and checks that the file exists
     * under the cache service's full path.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFullPath(filePath)).exists();
    }

    /**
     * Updates time, controls and, when needed, the title from the service, but only for this
     * playlist. The title is set only when titleView is null, which happens after onStop or
     * playTrack has cleared it. A position of -1 is shown as "0:00".
     */
    void syncPlayerState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                setTimeText((seekPos != -1) ? TimeFormat.format(seekPos) : "0:00");

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Starts the once-per-second progress loop. progressUpdater keeps
                        // reposting itself for as long as the service reports playing.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Selects the track locally, then asks the service to play it. The item comes from the
     * adapter, and with no item or no service only the local index changes. If the service is not
     * yet bound, it is bound with the same intent and onServiceConnected takes over the sync.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPlaylistChanged(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next syncPlayerState write the new title.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlayerState();
            }
        }
    }

    /**
     * Looks the view up lazily, because onStop and setup order can leave the cached reference
     * null.
     */
    private void setTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved and compared text always
     * follows the latest call.
     */
    private void setTitleText(String titleString) {
        statusText = titleString;

        if (titleView == null) {
            titleView = ((TextView) findViewById(R.id.track_title));
        }
        if (titleView != null) {
            titleView.setText(titleString);
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist and stores its name in the
     * shared preferences. The toast shows only for a non-empty message, so menu calls with null
     * are silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {

                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the local playlist and stores it under REPEAT_MODE. The
     * playlist receivers still reset repeat to OFF whenever a playlist is loaded or expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {

                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields. Example: live stats with song "X" give the title item.title, two
     * line breaks, then "X". The stats block lists online/offline, current and unique listeners,
     * peak, max and bitrate on separate lines. Artist, album and year are always blank. item must
     * be non-null.
     */
    private void setTrackInfo(AudioItem item, StreamStats stats) {
        if ((stats != null) && (stats != StreamStats.empty())) {
            String eol = System.getProperty("line.separator");

            trackInfoTitle = item.title;
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle += eol + eol + stats.getSongTitle();
            }

            // status is read as a flag: any non-zero value picks the online string.
            String statusInfo = getString((stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            statusInfo += eol;
            statusInfo += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
            statusInfo += eol;
            statusInfo += getString(R.string.metadata_peak_listeners, stats.peakListeners);
            statusInfo += eol;
            statusInfo += getString(R.string.metadata_max_listeners, stats.maxListeners);
            statusInfo += eol;
            statusInfo += getString(R.string.metadata_bitrate, stats.bitrate);

            trackInfoShoutcast = statusInfo;
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a fetch. The task and pending item are cleared at once so a later save does not
     * restart the fetch. The dialog work is posted to handler, which runs it on the thread that
     * created the activity, whichever thread called this method.
     */
    void showTrackInfo(AudioItem item, StreamStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            final AudioItem finalItem = item;
            final StreamStats finalStats = stats;

            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not dismissed, so the next fetch builds a
                    // fresh one through onCreateDialog.
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    setTrackInfo(finalItem, finalStats);
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only when it is set.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    String label;
                    // The analytics label records whether the uri differs from lastBadHtml at the
                    // time the dialog is shown.
                    if (isNewBadHtml(finalItem.uri)) {
                        label = "Valid 7.html";
                    }
                    else {
                        label = "Invalid 7.html";
                    }
                    AnalyticsManager.sendServiceEvent(ACTIVITY_TYPE_FOR_ANALYTICS, "Show Track Info", label);
                }
            });
        }
    }

    /**
     * True for any non-null url different from lastBadHtml. While lastBadHtml is null every
     * non-null url counts as new, and a null url is never new.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * ringtoneType here is the menu group (1, 2 or 3). It is stored before any asynchronous step
     * and also used as the permission request code. With storage access already granted, group 3
     * is turned into ringtone type 4 and the ringtone is set at once.
     */
    private void requestPermissionThenSetRingtone(final int ringtoneType, final int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            switch (ringtoneType) {
                case 1: {
                    setAsRingtone(pendingPermissionTrack, 1);
                    break;
                }
                case 2: {
                    setAsRingtone(pendingPermissionTrack, 2);
                    break;
                }
                case 3: {
                    setAsRingtone(pendingPermissionTrack, 4);
                    break;
                }
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;

            return; // already granted
        }

        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Both dialog buttons reach this listener through showConfirmDialog, so `which`
            // decides. Yes requests the permission with the stored group as request code, and No
            // clears the pending request.
            showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Radio84228.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
        }
        else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
        }
    }

    /**
     * Asks the user to open the system write-settings screen for this package. The result comes
     * back to onActivityResult under request code 50, which continues with the stored type and
     * track.
     */
    private void requestWriteSettingsThenSetRingtone(final int ringtoneType, final int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev331365.app396518"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * onAccept is attached to both buttons, so it must handle BUTTON_NEGATIVE itself. onDecline
     * runs only when the dialog is cancelled by back or an outside touch.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener onAccept, final DialogInterface.OnCancelListener onDecline) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, onAccept);
        builder.setNegativeButton(android.R.string.no, onAccept);
        builder.setOnCancelListener(onDecline);

        builder.create().show();
    }

    /**
     * Reuses one Toast, so quick repeated toggles replace the shown text instead of queuing
     * several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * On connect, the service gets this list when it has none or an empty one. When the service
     * already plays the same playlist, the activity adopts the service's object, which carries the
     * live index and state, and points the adapter at it. Pending auto-play then runs under the
     * same rule as refreshAdapter.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder holds a reference that can be empty, which is why audioService is
            // null-checked below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            syncPlayerState();

            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPlaylistChanged(false);
                }
                else {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;    // the service's playlist is the one playing now
                        audioService.playerType = 3;
                        audioService.setPlaylistChanged(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // If we had a track index passed in the intent, play that track. As in
                // refreshAdapter, auto-play starts only when the service is stopped or is paused
                // on another playlist.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared. bindRequested stays set, so onStop still calls
            // unbindService.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Points the cache service at the shared cache file and merges this activity's own
            // cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Radio84228_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache snapshot is dropped with the connection.
            cacheSnapshot = null;
        }
    };

    // Toggles the visibility of the current time while paused
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * A swatch of -1 means no colour, so the controls background is left alone. The text colour is
     * always passed on to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * textColor -1 means take the primary text colour of the toolbar theme. If the theme attribute
     * is missing too, toolbarThemeColor keeps its previous value. The accent is derived from the
     * theme's control colour. The views are looked up into locals rather than the cached fields,
     * so this works before those fields are set.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                toolbarThemeColor = textColor;
            }
        }
        else {
            toolbarThemeColor = textColor;
        }

        toolbarAccentColor = toolbarThemeColor;

        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarAccentColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarThemeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarThemeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarThemeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Polls the service position and reschedules itself every 1000 ms while the service is
     * playing. The loop stops by not reposting. A position of -1 is shown as "0:00".
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Get current play time
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeText((TimeFormat.format(currentTime)));
                    }
                    else {
                        seekBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }

                    // If playing, repost the runnable for another second later
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setTimeText((TimeFormat.format(currentTime)));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    // If playing, repost the runnable for another second later
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The pause button shows only when playing is true and the service plays this playlist.
     * Otherwise play shows. Example: updateControls(true) while another activity's list plays
     * still shows the play button.
     */
    private void updateControls(boolean playing) {
        boolean playingThis = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThis) {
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
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hook called by the base activity to inflate the main audio layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, then restores bundle state, reads the auto-play extras and obtains the
     * playlist, either by asking the manager or by building it inline. Binding and receiver
     * registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Toolbar Title
        setToolbarTitle(R.string.Radio84228_activity_title);

        // Attach audio controls
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id declared in its own layout instead of
            // taking the stub's id.
            musicStub.setInflatedId(View.NO_ID);
            View inflated = musicStub.inflate();
            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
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
        // Becomes true when the track-info dialog was showing or a fetch was pending. In that case
        // loadPlaylist gets a max age of 0 instead of the usual 86,400,000 ms (one day).
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                // Restores the title immediately so the controls show the last text before the
                // service reconnects.
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Get track data from intent
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Don't autoplay if restoring
        autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

        // When the manager is not already loading, an expandable playlist is requested and arrives
        // later through PlaylistManagerReceiver. Otherwise the playlist is built inline and shown
        // at once. When the manager is busy, nothing new is started, and the spinner returns if
        // expansion is under way.
        if (!Radio84228_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio84228_track_types, R.array.Radio84228_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_PREFERENCE_NAME;
                // addTracks returns the expander that carries the resource tracks, and that
                // returned expander is the one configured and built.
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio84228_track_files, R.array.Radio84228_track_titles, R.array.Radio84228_track_descriptions, R.array.Radio84228_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();

                playlist = trackExpander.build();

                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio84228_track_types, R.array.Radio84228_track_files);
                // Only a fresh instance recomputes these flags. A recreated one keeps the values
                // restored from the bundle.
                needRefreshAction = playlistExpandable;
            }

            if (Radio84228_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader2.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take its colours from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Share is pinned as an action with its icon. The refresh item is kept only for expandable
     * playlists, and a spinner request recorded before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem sharePlaylistItem = menu.findItem(R.id.share);
            if (sharePlaylistItem != null) {
                sharePlaylistItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (sharePlaylistItem != null) {
                    sharePlaylistItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sharePlaylistItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. The shuffle items leave handled false, so the base class also
     * receives them after the mode change.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved first because the expanded list replaces the adapter
            // contents and restoreListIndex scrolls back to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                final String eventName = getEventName();
                final String label = Radio84228.this.getActivityTitleForAnalytics();
                AnalyticsManager.sendEvent(ACTIVITY_TYPE_FOR_ANALYTICS, "Refresh", "Radio84228");
                AnalyticsManager.sendServiceEvent(ACTIVITY_TYPE_FOR_ANALYTICS, "Refresh", null);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Builds share text from the service's now-playing text, plus the uri for remote
            // items. Without a service track it uses the local current item, and as a last resort
            // a generic line naming the source.
            case R.id.share:
                String text = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The "no track" placeholder is not shared, which leaves the text empty so the
                    // fallbacks below apply.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, FeedHelper.getSourceName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio84228_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE_FOR_ANALYTICS;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Derived from FINISH_TO_TOP, so this always returns false.
     */
    @Override
    protected boolean isDetailActivity() {
        return !FINISH_TO_TOP;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Play hands the service this playlist and its current index, or 0 without a playlist. Prev
     * and next go to the service only when it plays this list. Otherwise they just move the local
     * selection and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    }
                    else {
                        intent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String eventName = getEventName();
                    String label = getActivityTitleForAnalytics();
                    AnalyticsManager.sendEvent(ACTIVITY_TYPE_FOR_ANALYTICS, "Play", "Radio84228");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads getPlaylistMode, which prefers the stored preference, so it
                // flips what was last saved rather than the list's field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or a null
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    }

    // Play track handler from RecyclerView
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String label = getActivityTitleForAnalytics();
        AnalyticsManager.sendEvent(ACTIVITY_TYPE_FOR_ANALYTICS, "Play", "Radio84228");
    }

    // Context Menu handler from RecyclerView
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the track index and the group selects the action. Handled groups return
     * true, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:	// Ringtone
                    if (ringtoneAllowed) {
                        // With write-settings access the flow goes straight to the storage
                        // permission. Otherwise the settings grant comes first, and
                        // onActivityResult resumes the chain.
                        if (canWriteSettings()) {
                            requestPermissionThenSetRingtone(1, trackIndex);
                        }
                        else {
                            requestWriteSettingsThenSetRingtone(1, trackIndex);
                        }
                    }
                    break;
                case 2:	// Notification Sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionThenSetRingtone(2, trackIndex);
                        }
                        else {
                            requestWriteSettingsThenSetRingtone(2, trackIndex);
                        }
                    }
                    break;
                case 3:	// Alarm Sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionThenSetRingtone(3, trackIndex);
                        }
                        else {
                            requestWriteSettingsThenSetRingtone(3, trackIndex);
                        }
                    }
                    break;
                case 4:	// Share
                    if (shareAllowed) {
                        intent = null;

                        // Builds the share text from the long-pressed track, not from the one
                        // playing. An empty text falls back to the generic source line.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, FeedHelper.getSourceName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                // Records the item and shows the progress dialog. onPrepareDialog for that dialog
                // starts the actual fetch.
                case 6:	// Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                // Downloads the track and then plays it. The play intent is wrapped in a
                // PendingIntent that the cache side fires after the download, and it carries a
                // second PendingIntent that reloads the playlist file first. Live streams and
                // non-downloadable items are skipped.
                case 11:	// Cache and Play
                    if ((playlist != null)) {
                        final AudioItem autoplayItem = playlist.getItem(trackIndex);
                        if (autoplayItem != null && autoplayItem.isDownloadable() && !autoplayItem.source.isLiveStream()) {
                            // IdGenerator supplies a fresh request code for each PendingIntent, so
                            // a later request does not replace an earlier one that has an equal
                            // intent.
                            int requestCode = IdGenerator.next();
                            final Playlist playlist2 = this.playlist;
                            final String title = autoplayItem.title;

                            final Intent playIntent = new Intent("com.mivorio.dev331365.app396518.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 3);
                            if (playlist2 != null) {
                                playIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_ID", playlist2.id);
                            }
                            playIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_MANAGER_PREFIX", Radio84228_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.mivorio.dev331365.app396518.extra.TITLE", title);
                            }

                            // Intent that reloads the playlist before the cached file is played
                            Intent loadIntent2 = Radio84228_PlaylistManager.createLoadIntent(this, "Radio84228_playlist.json");
                            PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent2, 0);
                            playIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request goes out as a DOWNLOAD intent with the autoplay extras.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(autoplayItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", autoplayItem.uri);
                                    intent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(intent);
                                }

                                final String eventName = getEventName();
                                final String label = getActivityTitleForAnalytics();
                                AnalyticsManager.sendEvent(ACTIVITY_TYPE_FOR_ANALYTICS, "Play", "Radio84228");
                            }
                            else {
                                Toast.makeText(Radio84228.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a plain download without autoplay, with the same downloadable and
                // not-live checks as group 11.
                case 12: {	// Cache
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri, false);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Needs a bound cache service. Without one the request is dropped.
                case 13:	// Unregister from cache
                    if ((playlist != null) && (audioCacheService != null)) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null)) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15: {	// Play
                    playTrack(trackIndex);

                    final String eventName = getEventName();
                    final String label = getActivityTitleForAnalytics();
                    AnalyticsManager.sendEvent(ACTIVITY_TYPE_FOR_ANALYTICS, "Play", "Radio84228");
                    break;
                }
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                case 16:	// Pause
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setPlaylistChanged(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:	// Stop
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setPlaylistChanged(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the playing track, restarting seeks the service to 0. For any other track it
                // resets the cached progress to 0. The rows are redrawn only when something was
                // reset.
                case 18: {	// Restart
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setPlaylistChanged(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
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
                // Deletes through the bound cache service, or with a DELETE intent when it is not
                // bound.
                case 19: {	// Remove from cache
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null)) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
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
     * Managed dialogs are created once per id and reused. The track-info view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();

            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and removes the dialog, so
                // the next request builds a new one. With no task running, cancel only closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog. For id 2 it fills each section and hides its heading, divider and
     * text when the value is empty. For id 3 it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title is shown as the "no title" string rather than
                        // left blank.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the ScrollView has not laid out the
                                // new text yet. Scrolling right away would be clamped to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG_ID:
                // Runs each time the progress dialog is shown, including after recreation from a
                // saved pendingTrackItem, so the fetch restarts for the restored item.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams get online stats only when their uri differs from lastBadHtml.
                    // Otherwise the dialog opens at once with empty stats and only the title and
                    // description.
                    if (audioItem.source.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            OnlineInfoTask statsTask = new OnlineInfoTask(new Radio84228TrackInfoListener(this, audioItem));
                            trackInfoTask = statsTask;
                            statsTask.execute(audioItem.uri);
                        }
                        else {
                            showTrackInfo(audioItem, StreamStats.empty());
                        }
                        return;
                    }

                    pendingTrackItem = audioItem;
                    final MetadataListener callback = new Radio84228MetadataListener(this, audioItem);

                    // Assets are opened relative to the playlist folder. Example: folder "audio"
                    // and uri "a.mp3" open "audio/a.mp3". A missing asset clears the fetch state
                    // and posts the error runnable.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String path = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                path = folder + "/" + path;
                            }

                            assetTask.execute(getAssets().openFd(path));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Radio84228TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                        return;
                    }

                    // Every other item is read as a stream from its uri.
                    StreamInfoTask streamTask = new StreamInfoTask(callback);
                    this.trackInfoTask = streamTask;
                    streamTask.execute(audioItem.uri);
                    return;
                }

                // Without an item no fetch can start, so an error runnable is posted and the
                // failure is sent to analytics.
                if (handler != null) {
                    handler.post(new Radio84228UnableToGetInfoRunnable(this));
                }
                AnalyticsManager.sendServiceEvent(ACTIVITY_TYPE_FOR_ANALYTICS, "Show Track Info", "Error (AudioItem null)");
                break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position on every pause, so restoreListIndex can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        pausedForRetain = false;
    }

    /**
     * Only expandable playlists re-check the manager. An EXPANDED status expands again, and a
     * SAVED status reloads the file if it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader2.onActivityRestart();

            PlaylistStatus status = Radio84228_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause clears the
        // flag.
        pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is written only when a fetch is in progress, and the dialog scroll only
     * while the dialog is showing. The other track-info fields, flags and status text are always
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(PROGRESS_WHEN_READY_KEY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the audio service with the START action unless a bind is already done or pending, and
     * registers the three receivers. The null checks make repeated starts register nothing twice.
     * It ends by syncing the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev331365.app396518.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 3);
            int flags = Context.BIND_AUTO_CREATE;
            bindService(bindIntent, playerConnection, flags);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app396518.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev331365.app396518.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev331365.app396518.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev331365.app396518.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev331365.app396518.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev331365.app396518.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        syncPlayerState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels any cache pass,
     * unbinds and unregisters. The cached views are cleared so the next start looks them up again
     * and rewrites the title.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio84228_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader2.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * maxAgeMillis goes to the manager as MAX_AGE_MILLISECS. The callers pass 86,400,000 ms (one
     * day), or 0 while a track-info dialog or fetch is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev331365.app396518.Radio84228.PlaylistManager.action.LOAD",
                null, this, Radio84228_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", "Radio84228_playlist.json");
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Cancels a running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The request code is the menu group passed to requestPermissions, and group 3 becomes
     * ringtone type 4. The ringtone is set only when the first grant result is PERMISSION_GRANTED.
     * The pending request is cleared on every path, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Code 50 returns from the write-settings screen. If access is now granted and a request is
     * pending, the chain continues with the storage permission. Otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestPermissionThenSetRingtone(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }
}
