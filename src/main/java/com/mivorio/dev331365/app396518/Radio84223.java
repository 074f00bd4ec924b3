/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Radio84223_PlaylistManager to load or expand it. The manager's answers come back as local
 * broadcasts to PlaylistManagerReceiver, which stores the playlist, hands it to the service and
 * redraws the list. onStart binds the player service and registers the local receivers, and onStop
 * unbinds and unregisters them, so service callbacks and broadcasts only reach the activity
 * between those two calls. The playlist, audioService and audioCacheService fields are shared by
 * the click handlers, the context menu, the track-info dialogs and the background cache-sync task.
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
 * Implements the adapter's click and context-menu callbacks, so PlaylistAdapter rows route to
 * onItemClick and onCreateItemContextMenu. View.OnClickListener serves the transport buttons wired
 * up in onCreate.
 */
public class Radio84223 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ListenerContracts.AdapterHost, ListenerContracts.AdLoadListener {
    public Radio84223() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio84223_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable always asks
     * it about "material".
     */
    private static MivorioActivity.ParentChecker activityHelper =
            new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs the parent's delayed-ad handling first, then loads an ad into the same contentAdLayout
     * that onCreate already filled once.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader2.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Set in onCreate. onStart registers the receivers through it and onStop unregisters them, so
     * it must exist before the first onStart, which the lifecycle order guarantees.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop so a background sync never outlives the visible activity.
     */
    private PlaylistCacheSyncTask syncTask;

    /**
     * Inflated anew each time onCreateDialog builds DIALOG_TRACKINFO. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track-info dialog's contents live in these fields rather than in the views. That lets
     * onSaveInstanceState store them and onCreate restore them after recreation, before the dialog
     * is rebuilt.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info lookup is pending or running for this item. It is saved as a
     * Parcelable, and onCreate treats its presence as "lookup pending". It is cleared by
     * showTrackInfo, by cancelling the progress dialog, by an asset open failure and by onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose URL equals this value skips the online lookup in onPrepareDialog and
     * goes straight to empty stats. Declared volatile so a write made on another thread is visible
     * to reads on the UI thread.
     */
    volatile String lastBadHtmlUrl;
    private static boolean canRestore = true;
    /**
     * Whether the resource arrays call for manager-side expansion. When true, onRestart reloads
     * through the manager and onStop saves through it; when false, the playlist is built locally
     * in onCreate and neither step runs.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. It is cleared after the
     * first auto-play attempt, whether that attempt played anything or not.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a non-configuration instance, and reset to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when needRefreshAction
     * removes that item from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner that arrived before the menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is known; hideRefreshAction clears it.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all. It is true only for
     * expandable playlists, and it survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. The dialog's OK button and cancel listener set it
     * back to false, and onPrepareDialog only fills the view while it is true.
     */
    boolean showingTrackInfo;
    /**
     * -1 means "not fetched yet", so onCreate asks FeedHelper for the accent color only once per
     * instance.
     */
    int defaultAccentColor = -1;
    /**
     * The context-menu group and row waiting on the write-settings or storage permission flow.
     * Every path that ends the flow (grant, denial, dialog dismissal) resets them to
     * REQUESTCODE_NONE and -1.
     */
    private int pendingRequestCode = REQUESTCODE_NONE;
    private int pendingTrackIndex = -1;

    /**
     * Sentinel for "no permission flow in progress"; onActivityResult checks it before resuming a
     * flow.
     */
    private static final int REQUESTCODE_NONE = -1;
    /**
     * Request code for the system write-settings screen. It is kept apart from the context-menu
     * group ids 1 to 3, which double as runtime-permission request codes in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Only defers to super; this activity reads its own saved keys in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys written here must match the ones onCreate reads back; a renamed key would silently
     * restore null, false or 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a lookup is pending, so a missing key tells onCreate that nothing was
        // in flight.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtmlUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing.
        // Otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Spinner and menu state are saved so a rotation during an expansion shows the spinner
        // again once the new menu is created.
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called by PlaylistAdapter when a row is tapped; it plays that row and then sends a "Play"
     * analytics event.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored before any state changes.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        this.getActivityTitleForAnalytics();

        AnalyticsManager.sendEvent("Radio", "Play", "Radio84223");
    }

    /**
     * Each entry's item id carries the row index i, so onContextItemSelected can read the row back
     * through getItemId; the group id picks the action. Nothing is added for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int i) {
        if ((playlist != null) && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            // A null item still gets a generic header but no track-info entry, since there is
            // nothing to look up.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_GROUPID_TRACKINFO, i, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a phone radio; hasTelephony is false on
            // devices whose phone type is NONE.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUPID_RINGTONE, i, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUPID_NOTIFICATION, i, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUPID_ALARM, i, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUPID_SHARE, i, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * These group ids are matched in onContextItemSelected. Ids 1, 2 and 3 are also used as
     * runtime-permission request codes, so all of them must stay distinct. onCreateItemContextMenu
     * adds only groups 1, 2, 3, 4 and 6.
     */
    private static final int CONTEXT_MENU_GROUPID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUPID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUPID_ALARM = 3;
    private static final int CONTEXT_MENU_GROUPID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUPID_TRACKINFO = 6;
    private static final int CONTEXT_MENU_GROUPID_PLAY = 14;
    private static final int CONTEXT_MENU_GROUPID_STOP = 17;
    private static final int CONTEXT_MENU_GROUPID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUPID_RESUME = 15;
    private static final int CONTEXT_MENU_GROUPID_REWIND = 18;
    private static final int CONTEXT_MENU_GROUPID_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUPID_QUEUE = 12;
    private static final int CONTEXT_MENU_GROUPID_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUPID_DELETE = 19;

    /**
     * Builds the screen, restores saved state, decides how to obtain the playlist and starts the
     * first ad load. Service binding and receiver registration are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio84223_activity_title);

        // Swaps the radio-specific control bar into the stub. With setInflatedId(NO_ID) the
        // inflated root keeps whatever id its own layout gives it.
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if still null, then given this activity as click listener;
        // a layout without the button simply skips it.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: this line and later adapter code dereference
        // recyclerView without a null check.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent color is fetched only while the field still holds its -1 sentinel.
        if (defaultAccentColor == -1) {
            defaultAccentColor = FeedHelper.getAccentColor(this);
        }

        // true while the track info dialog is showing or its data is still being fetched
        boolean trackInfoPending;
        // On recreation the dialog counts as pending if it was showing or if a lookup item was
        // saved. That decides the playlist max age below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");

            // A restored item means a lookup was in flight when the state was saved.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last status text is shown again at once, before the service reconnects and sends
            // newer text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }

            // These three flags restore the refresh-spinner and menu state across recreation.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // AutoPlayTrack defaults to -1, which means "no track requested"; any value of 0 or more
        // is played once the playlist and the service are both ready.
        boolean fromNotification;
        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Example: a rotation passes a non-null savedInstanceState, so autoPlayPending is false
        // and the current playback is not restarted from track 0.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // A load or expansion already running in the manager is left alone; its result arrives
        // later as a broadcast.
        if (!Radio84223_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio84223_track_types,
                            R.array.Radio84223_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000). This max age is used on a plain
                // start; while a track-info dialog is showing or pending, 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built locally from the four resource arrays, with
                // no manager round trip, and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio84223/radio_playlist_11";
                expander = expander.addTracks(this,
                        R.array.Radio84223_track_files,
                        R.array.Radio84223_track_titles,
                        R.array.Radio84223_track_descriptions,
                        R.array.Radio84223_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id, the same id reloadPlaylist gives its
                // expander.
                expander.id = this.getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags here; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio84223_track_types,
                                R.array.Radio84223_track_files);
            }
            // The spinner is shown only while the manager is expanding. If the menu does not exist
            // yet, showRefreshAction defers it through startProgressPending.
            if (Radio84223_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader2.loadAd(this, adLayout);

        // The display rotation is cached in the rotation field, which starts at -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to derive the text color from the theme's toolbar color.
        applyToolbarColors(-1);
    }

    /**
     * Always returns "radio_event": "Radio".toLowerCase() gives "radio", then "_event" is
     * appended.
     */
    private static String getEventName() {
        String name = "Radio".toLowerCase() + "_event";

        return name;
    }

    /**
     * The one file name used for the manager's load, expand and save requests, so all three act on
     * the same stored playlist.
     */
    private static final String PLAYLIST_DEFNAME = "Radio84223_playlist.json";

    /**
     * Sends a LOAD request to the manager service with the file name and max age. The outcome
     * arrives later as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
     * reloadPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.mivorio.dev331365.app396518.Radio84223.PlaylistManager.action.LOAD", null, this,
                Radio84223_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", PLAYLIST_DEFNAME);
        playlistIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(playlistIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards,
     * then shows the spinner. The spinner is hidden by the PLAYLIST_EXPANDED broadcast, by an
     * ERROR_EXPANDING status, or by onStop.
     */
    private void reloadPlaylist() {
        Intent reloadIntent = new Intent("com.mivorio.dev331365.app396518.Radio84223.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio84223_PlaylistManager.class);
        // This expander gets settings but no tracks; the track resource ids travel in the intent
        // instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio84223/radio_playlist_11";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        // The configured but empty playlist is placed in the manager before the EXPAND intent is
        // sent.
        Radio84223_PlaylistManager.setCurrentPlaylist(expander.build());
        reloadIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio84223_track_files);
        reloadIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio84223_track_titles);
        reloadIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio84223_track_descriptions);
        reloadIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio84223_track_types);
        reloadIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", PLAYLIST_DEFNAME);
        // Because of this flag the manager saves after expanding, so the next start can take the
        // quicker LOAD path.
        reloadIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(reloadIntent);

        this.showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, restores the saved scroll
     * position, then handles any pending auto-play. Auto-play needs both a playlist and a bound
     * service; otherwise it waits for playerConnection.onServiceConnected.
     */
    private void refreshPlaylistView() {
        int startEvenIfPaused;
        int trackIndex;
        if (recyclerView == null) {
            return;
        }

        // The adapter receives this activity three times: as context, as click listener and as
        // context-menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio84223));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restoring scroll here means a reload triggered by refresh returns to the row saved just
        // before it.
        restoreScrollPosition();

        // An explicit track from the intent wins over the fresh-launch default of track 0.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                trackIndex = autoPlayIndex;
                boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                startEvenIfPaused =
                        (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                                ? 1 : 0;
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                trackIndex = 0;
                boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                startEvenIfPaused =
                        (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                                ? 1 : 0;
            } else {
                return;
            }
            // Example: if the service is paused on this same playlist, startEvenIfPaused is 0, so
            // the user's paused track is not replaced. autoPlayPending is still cleared below.
            if (startEvenIfPaused != 0) {
                this.playTrack(trackIndex);
            }

            // Cleared even when nothing was played, so a later refresh never auto-plays.
            autoPlayPending = false;
        }
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to 0 (the top row)
     * when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus playback state and current track, in this
     * activity's preferences. Called from onPause and before a refresh.
     */
    void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, for example with an empty list or a row
            // taller than the screen; it is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Swaps the refresh item for a progress view when the menu exists. Otherwise it only records
     * the request so onCreateOptionsMenu can apply it later.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressPending = pending;
    }

    /**
     * Restores the plain refresh icon and drops any deferred spinner request.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * For expandable playlists only: after returning from the background it re-reads the manager's
     * stored status and refreshes from it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader2.onActivityRestart();

            // EXPANDED triggers a fresh expansion, SAVED a load with a 24-hour max age; any other
            // status leaves the playlist as it is.
            PlaylistStatus manager = Radio84223_PlaylistManager.readStatus(this);
            if (manager == PlaylistStatus.EXPANDED) {
                this.reloadPlaylist();
            } else if (manager == PlaylistStatus.SAVED) {
                Radio84223.this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * resultCode is not consulted: the permission is checked again directly, since the settings
     * screen gives no reliable result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // When granted, the flow continues with the storage-permission step for the remembered
            // menu action and row.
            if (canWriteSettings()) {
                if ((pendingRequestCode != REQUESTCODE_NONE) && (pendingTrackIndex != -1)) {
                    requestSetSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // When still denied, the remembered request is dropped.
                pendingRequestCode = REQUESTCODE_NONE;
                pendingTrackIndex = -1;
            }
        }
        // super is called for every request code, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the context-menu group id that requestSetSoundPermission passed, so it
     * says which kind of sound to set. The row comes from pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUPID_RINGTONE:
                // An empty grantResults array, which an interrupted request returns, is treated as
                // a denial.
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setDeviceSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUPID_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setDeviceSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUPID_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setDeviceSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handed on to super.
        pendingRequestCode = REQUESTCODE_NONE;
        pendingTrackIndex = -1;
    }

    /**
     * Marks that the framework is keeping a non-configuration instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Adjusts the inflated menu: the share item is pinned or removed, and the refresh item is kept
     * or removed, before the parent's three-argument overload finishes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareVisible is set, the share item always sits on the toolbar with its share icon.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists, and a spinner requested earlier is
        // applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                this.showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Builds the "listening to" sentence for one item. The item's text is always passed through
     * R.string.listening_to.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                description = title;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                // Title "Song" with album "B" only gives "Song (B)". A title alone gives "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                // For remote items the URI is appended after a space so the shared text points at
                // the stream.
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                // With no title the URI alone is used; with neither, the inserted text is empty.
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, description);
    }

    /**
     * Items this switch leaves unhandled (handled == false) are passed on to
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Intent shareIntent = null;
        switch (item.getItemId()) {
            // Always shows the "no current track" message and reports the item as handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saving the scroll position first lets refreshPlaylistView return to the same row
            // once the reloaded playlist arrives.
            case R.id.refresh:
                this.saveScrollPosition();
                this.reloadPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                AnalyticsManager.sendEvent("Radio", "Refresh", "Radio84223");
                AnalyticsManager.sendServiceEvent("Radio", "Refresh", null);
                handled = true;
                break;
            // The repeat items act only when a playlist exists; otherwise the item goes to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Sends the stop action to whatever service class is bound; nothing happens while
            // unbound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            // The share text prefers the service's now-playing text, then the playlist's current
            // item, then the feed's source name.
            case R.id.share:
                String status = "";
                // Service text equal to the "no track" string is treated as empty, so it never
                // becomes "listening to no track".
                if ((audioService != null) && audioService.hasTrack()) {
                    status = audioService.getNowPlayingText();
                    String noTrackText = this.getString(R.string.no_track);
                    if ((status != null) && (status.length() > 0) && !status.equals(noTrackText)) {
                        status = this.getString(R.string.listening_to, status);
                    } else {
                        status = "";
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += audioItem.uri;
                    }
                } else if (playlist != null) {
                    // Without a service, only a playlist whose current index is not -1 gives text.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        status = this.describeItem(audioItem);
                    }
                }

                // Fallback example: with empty status the text becomes R.string.listening_to
                // formatted with the source name.
                if (status.length() == 0) {
                    String name = FeedHelper.getSourceName(this, defaultAccentColor);
                    status = this.getString(R.string.listening_to, name);
                }

                // A plain-text ACTION_SEND lets the user pick the app that receives the text.
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                this.startActivity(shareIntent);

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the AudioService binding started in onStart or playTrack. On connect it syncs the
     * UI, reconciles the two playlists and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the reference the binder holds.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The UI is refreshed before reconciling, so title and time show at once when the
            // service already plays this playlist.
            updateNowPlayingUi();

            // A service paused on this playlist starts the blinking time display, the same cue the
            // Paused broadcast gives.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                // An empty service gets this activity's playlist. If the service already holds the
                // same playlist, the activity adopts the service's instance instead, so both share
                // one current index and state.
                if ((p == null) || (p.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPlaylistChanged(false);
                } else if (playlist.isSamePlaylist(p)) {
                    // The adapter is pointed at the adopted instance so row highlighting follows
                    // the service. A different playlist in the service is left untouched.
                    playlist = p;
                    audioService.playerType = 3;
                    audioService.setPlaylistChanged(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // A pending auto-play runs once the service is bound: the intent's track first,
                // otherwise track 0. It starts only when the service is stopped or is paused on
                // another playlist.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared here; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Handles the transport buttons and the shuffle and repeat indicators by view id; a null view
     * is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the playlist to the service and starts the current track, or track 0 when
            // there is no playlist. Nothing happens while the service is unbound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 3);
                    this.startService(intent);

                    getEventName();
                    this.getActivityTitleForAnalytics();

                    AnalyticsManager.sendEvent("Radio", "Play", "Radio84223");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // If the service is on this playlist, prev and next are sent to it. Otherwise only
                // the local cursor moves and the rows redraw, so no playback starts.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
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
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE according to the stored mode and
                // confirms with a toast.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or mode
                // counts as OFF.
                switch (((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row index that onCreateItemContextMenu stored, and the group id picks the
     * action. Groups this switch does not know go to super; the others return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An id of -1 means the item was not built with a row index here, so super handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        AudioItem audioItem;
        switch (item.getGroupId()) {
            // Setting a sound can take two permission steps: write-settings first, when missing,
            // then storage. Each step resumes through onActivityResult or
            // onRequestPermissionsResult.
            case CONTEXT_MENU_GROUPID_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        this.requestSetSoundPermission(CONTEXT_MENU_GROUPID_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUPID_RINGTONE, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUPID_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        this.requestSetSoundPermission(CONTEXT_MENU_GROUPID_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUPID_NOTIFICATION, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUPID_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        this.requestSetSoundPermission(CONTEXT_MENU_GROUPID_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUPID_ALARM, index);
                    }
                }
                break;
            // Shares the chosen row's description as plain text; a missing playlist or item only
            // shows a toast.
            case CONTEXT_MENU_GROUPID_SHARE:
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String listenText = this.describeItem(audioItem);
                            if (listenText.length() == 0) {
                                String name = FeedHelper.getSourceName(this, defaultAccentColor);
                                listenText = this.getString(R.string.listening_to, name);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listenText);
                        } else {
                            int id2 = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, id2, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int id2 = R.string.error_no_playlist;
                        Toast.makeText(this, id2, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Only stores the item and shows the progress dialog; onPrepareDialog starts the
            // actual lookup.
            case CONTEXT_MENU_GROUPID_TRACKINFO: {
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        this.showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
            // Starts a download of a downloadable, non-live row, with an auto-play intent to fire
            // when it finishes. The analytics event is sent only if the download request went out.
            case CONTEXT_MENU_GROUPID_DOWNLOAD: {
                String eventName = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            // Each PendingIntent takes its request code from IdGenerator.next().
                            // getService returns an existing PendingIntent when the component,
                            // action and request code match, and with flags 0 it keeps that one's
                            // old extras. If two downloads shared a code, the second would
                            // auto-play the first one's track.
                            int autoPlayRequestCode = IdGenerator.next();

                            // The playlist id lets the PLAY intent say which playlist the index
                            // belongs to.
                            Playlist p = this.playlist;

                            String trackTitle = audioItem.title;
                            Intent autoPlayIntent = new Intent(
                                    "com.mivorio.dev331365.app396518.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_ID", p.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio84223_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev331365.app396518.extra.TITLE", trackTitle);
                            }
                            // The manager's load intent for the same playlist file travels inside
                            // the PLAY intent as its own PendingIntent, with its own IdGenerator
                            // code.
                            Intent loadIntent =
                                    Radio84223_PlaylistManager.newLoadIntent(this, PLAYLIST_DEFNAME);
                            autoPlayIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayPendingIntent =
                                    PendingIntent.getService(this, autoPlayRequestCode,
                                            autoPlayIntent, 0);
                            // The error toast is shown only if getService returns null.
                            if (autoPlayPendingIntent != null) {
                                // Without a bound cache service the download goes out as an intent
                                // to AudioCacheService; with one it is a direct call. Both carry
                                // autoplay and the PendingIntent.
                                if (audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY_INTENT",
                                            autoPlayPendingIntent);
                                    this.startService(intent);
                                } else {
                                    audioCacheService.downloadFile(
                                            audioItem.uri, false, true, autoPlayPendingIntent);
                                }

                                eventName = getEventName();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                if (eventName != null) {
                    this.getActivityTitleForAnalytics();

                    AnalyticsManager.sendEvent("Radio", "Play", "Radio84223");
                }
                break;
            }
            // Queues a download without auto-play, through the same intent-or-direct-call split as
            // the download action.
            case CONTEXT_MENU_GROUPID_QUEUE:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", false);
                                this.startService(intent);
                            } else {
                                audioCacheService.queueDownload(audioItem.uri, false);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent fallback.
            case CONTEXT_MENU_GROUPID_CANCEL:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Deletes the row's cached file, through the same intent-or-direct-call split.
            case CONTEXT_MENU_GROUPID_DELETE:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI",
                                    audioItem.uri);
                            this.startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Play and resume share one path: playTrack from this row, then the "Play" analytics
            // event.
            case CONTEXT_MENU_GROUPID_PLAY:
            case CONTEXT_MENU_GROUPID_RESUME:
                this.playTrack(index);

                getEventName();
                this.getActivityTitleForAnalytics();

                AnalyticsManager.sendEvent("Radio", "Play", "Radio84223");
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; other rows are ignored.
            case CONTEXT_MENU_GROUPID_PAUSE:
                if (audioService != null) {
                    Playlist p = (playlist != null) ? playlist : null;
                    if ((p != null) && p.isSamePlaylist(audioService.getPlaylist()) && p.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setPlaylistChanged(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUPID_STOP:
                if (audioService != null) {
                    Playlist p = (playlist != null) ? playlist : null;
                    if ((p != null) && p.isSamePlaylist(audioService.getPlaylist()) && p.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setPlaylistChanged(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            // On the service's current track it seeks to 0 and resets the cached progress. On any
            // other row it only resets cached progress, and only with a bound cache service. The
            // rows redraw only if something changed.
            case CONTEXT_MENU_GROUPID_REWIND: {
                boolean refreshView = false;
                if ((audioService != null) && (playlist != null)) {
                    Playlist p = playlist;
                    if (p.isSamePlaylist(audioService.getPlaylist()) && p.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setPlaylistChanged(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(p.getUri(index), 0);
                        }
                        refreshView = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(p.getUri(index), 0);
                        refreshView = true;
                    }
                    if (refreshView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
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

    /**
     * From API 23 write access to system settings must be granted through the settings screen;
     * below that, no runtime check exists and true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.System.canWrite(this)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as "has telephony"; only PHONE_TYPE_NONE, as on devices
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Remembers the action and row, then asks the user to confirm before opening the system
     * write-settings screen. The answer comes back in onActivityResult under
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int contextMenuId, final int trackIndex) {
        pendingRequestCode = contextMenuId;
        pendingTrackIndex = trackIndex;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // One listener serves both buttons, so which tells them apart: positive
                        // opens the settings screen for this app's package URI.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev331365.app396518"));
                                Radio84223.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            // Negative ends the flow and forgets the remembered request.
                            default:
                                pendingRequestCode = REQUESTCODE_NONE;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog without a button also forgets the request.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = REQUESTCODE_NONE;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Makes sure WRITE_EXTERNAL_STORAGE is granted before setting the sound. The context-menu
     * group id is the request code, so onRequestPermissionsResult knows which sound type to set.
     */
    private void requestSetSoundPermission(int contextMenuId, int trackIndex) {
        pendingRequestCode = contextMenuId;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms first; otherwise
            // the permission is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode, which holds contextMenuId from
                                        // above.
                                        ActivityCompat.requestPermissions(Radio84223.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = REQUESTCODE_NONE;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = REQUESTCODE_NONE;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        contextMenuId);
            }
        } else {
            // Permission already held: the sound is set at once for ringtone, notification or
            // alarm. Other ids do nothing.
            switch (contextMenuId) {
                case CONTEXT_MENU_GROUPID_RINGTONE:
                    setDeviceSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUPID_NOTIFICATION:
                    setDeviceSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUPID_ALARM:
                    setDeviceSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The flow ends here, so the remembered request is cleared.
            pendingRequestCode = REQUESTCODE_NONE;
            pendingTrackIndex = -1;
        }
    }

    /**
     * statusText is updated even when the view is missing; onSaveInstanceState saves it.
     */
    private void setTrackTitle(String trackTitle) {
        // Stored before the view lookup so the value survives while the view is unavailable.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Looks up the time view lazily and ignores the update when the layout has none.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * True whenever the service holds the same playlist, whatever its playback state; callers
     * check playing or paused separately.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing =
                (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());

        return playing;
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playback is running and it is
     * this playlist that plays.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showingPause =
                isPlaying && this.isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the local cursor, then, if the adapter has the item and the service is bound, hands
     * over the playlist and sends PLAY with the index. recyclerView must already exist.
     */
    private void playTrack(int index) {
        AudioItem audioItem = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        // With no service nothing is sent; the cursor still moved, so the row highlight follows
        // the tap.
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPlaylistChanged(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", index);
            this.startService(playIntent);

            // Clearing the cached title view makes updateNowPlayingUi set the new track's title,
            // since it only writes the title while that field is null.
            trackTitleView = null;
            // Binds with the play intent if no binding exists yet; playerConnection then refreshes
            // the UI on connect.
            if (!serviceBound) {
                serviceBinding = true;
                this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only or absent storage counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        return mounted;
    }

    /**
     * Maps a RingtoneManager type to its label for messages.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            // Any type other than ringtone, notification or alarm throws; callers only pass those
            // three.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return this.getString(resId);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony for ringtones. Each failed check shows its own toast and stops.
     */
    private void setDeviceSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        String message =
                                this.getString(R.string.unable_to_set_live_stream,
                                        this.getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Devices without a phone radio get a specific message for ringtones,
                        // while notification and alarm sounds still go ahead.
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // SetRingtoneService gets the item, the playlist folder and the type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    int resId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
            } else {
                int resId = R.string.error_no_playlist;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = this.getRingtoneTypeName(ringtoneType);
            String message = this.getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On connect it keeps the cache service and merges the radio-specific cache file into the
     * common cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The current file is set before the merge, which then combines RADIO_CACHE_FILE with
            // the common file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile(RADIO_CACHE_FILE);
        }

        // Clears the bound flag and the snapshot; audioCacheService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSnapshot = null;
        }
    };

    /**
     * Looked up lazily in the Stopped branch and dropped in onStop along with trackTitleView.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Null means "not looked up yet". playTrack and onStop reset it on purpose, which makes
     * updateNowPlayingUi rewrite the title.
     */
    private TextView trackTitleView;

    private boolean cacheBound;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * onStart fills it from the user's default play mode.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private int toolbarColor;
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarControlColor = 0xDFFFFFFF;
    private String statusText;
    private AdLoader cacheSnapshot;
    /**
     * True from bindService until the connection is torn down. onStart checks it so a second bind
     * is not issued while one is pending.
     */
    private boolean serviceBinding = false;
    /**
     * Set by onServiceConnected, cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;
    /**
     * The radio-specific cache file that cacheConnection merges into the common cache file.
     */
    private static final String RADIO_CACHE_FILE = "Radio84223_cache.dat";
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    /**
     * The context-menu flags: ringtone, notification and alarm entries start disabled, share
     * starts enabled.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean blinkVisible = false;
    /**
     * Blinks the time display while paused: each run flips the time view between visible and
     * invisible. The Playing, Preparing and Stopped branches stop it and force the view visible.
     */
    private BlinkController blinkRunner = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips only when the view exists, so the first visible run after a
                // restart starts from the last state.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the activity, the UI thread.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;
    /**
     * -1 means no explicit auto-play track. It is filled from the launch intent's AutoPlayTrack
     * extra and reset to -1 once used.
     */
    private int autoPlayIndex = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Updates the seek bar and time text from the service, then reposts itself one second later
     * only while playing, so the loop stops by itself on pause or stop.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormat.format(position);
                        Radio84223.this.setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(position);

                        String timeText = "0:00";
                        Radio84223.this.setCurrentTime(timeText);
                    }
                    // Reposted through whichever view exists, the seek bar or the time view.
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    // Without a seek bar only the text updates. currentTimeView is then the repost
                    // target and must be non-null while playing.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String timeText = TimeFormat.format(position);
                        Radio84223.this.setCurrentTime(timeText);
                    } else {
                        String timeText = "0:00";
                        Radio84223.this.setCurrentTime(timeText);
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        currentTimeView.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called every time one of the two dialogs is shown. For DIALOG_TRACKINFO it copies the stored
     * fields into the view; for DIALOG_PROGRESS it starts the lookup that later calls
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The view is filled only while showingTrackInfo is set and the view exists.
        if (id == DIALOG_TRACKINFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                String title;
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title is replaced by the "track has no title" text.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title = trackInfoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                // The artist, album, year, stream and description sections follow one rule: when
                // the value is empty, its heading, divider line and text are all hidden.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted runnable so it runs after layout,
                        // when the text's height is known. Setting it right away would clamp to 0.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // A live stream with a URL that is new (not lastBadHtmlUrl) starts an online lookup; a
            // URL equal to lastBadHtmlUrl shows empty stats at once.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    // The error listener gets the item, so a failure can be tied back to this
                    // stream.
                    if (isNewTrackInfoUrl(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        OnlineInfoTask onlineTask =
                                new OnlineInfoTask(new TrackInfoErrorListener(this, audioItem));
                        trackInfoTask = onlineTask;
                        onlineTask.execute(new String[]{audioItem.uri});
                    } else {
                        // The shared empty stats make showTrackInfo skip the listener section.
                        StreamStats stats = StreamStats.empty();
                        showTrackInfo(audioItem, stats);
                    }
                } else {
                    // Non-live items have their metadata read: assets through a file descriptor,
                    // anything else through a stream task.
                    pendingTrackItem = audioItem;
                    MetadataListener listener = new TrackInfoMetadataCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String filename = audioItem.uri;
                            // Asset paths are relative to the playlist folder when it has one.
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                            String audioDir = (playlist != null) ? playlist.folder : null;
                            if ((audioDir != null) && !"".equals(audioDir)) {
                                filename = audioDir + "/" + filename;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (final IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoFallbackTask(this, audioItem));
                            }
                        }
                    } else {
                        // Other URIs are read by a stream task with the same metadata listener.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item, a failure runnable is posted and an analytics error is recorded.
                if (handler != null) {
                    handler.post(new TrackInfoFailureTask(this));
                }
                AnalyticsManager.sendServiceEvent(
                        "Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * True for any non-null URL except the last one marked bad. Example: lastBadHtmlUrl null and
     * url "x" gives true; url null gives false.
     */
    private boolean isNewTrackInfoUrl(String url) {
        boolean isNew;
        if ((url != null) && !url.equals(lastBadHtmlUrl)) {
            isNew = true;
        } else {
            isNew = false;
        }
        return isNew;
    }

    /**
     * Finishes a lookup: clears the task state at once, then on the UI thread closes the progress
     * dialog, fills the info fields and shows DIALOG_TRACKINFO.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStats stats) {
        // Cleared before posting, so a cancel that arrives meanwhile finds no task to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio84223.this.removeDialog(DIALOG_PROGRESS);

                    // Stats count as real only when they are not the shared StreamStats.empty()
                    // instance; the comparison is by identity.
                    boolean is7Html = false;
                    if (stats != null) {
                        if (stats != StreamStats.empty()) {
                            is7Html = true;
                        }
                    }

                    String actualTitle;
                    String streamText = "";
                    if (is7Html) {
                        String eol = System.getProperty("line.separator");

                        // With a song title the dialog title becomes the item title, two line
                        // breaks, then the song. An empty song title leaves the item title alone.
                        actualTitle = stats.getSongTitle();
                        if (actualTitle.length() > 0) {
                            actualTitle = audioItem.title + eol + eol + actualTitle;
                        } else {
                            actualTitle = audioItem.title;
                        }

                        // A non-zero status reads as online. The following lines add current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        int resId = stats.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline;
                        streamText = Radio84223.this.getString(resId) + eol;
                        streamText +=
                                Radio84223.this.getString(
                                        R.string.metadata_current_listeners,
                                        stats.currentListeners,
                                        stats.uniqueListeners) + eol;
                        streamText +=
                                Radio84223.this.getString(R.string.metadata_peak_listeners,
                                stats.peakListeners) + eol;
                        streamText +=
                                Radio84223.this.getString(R.string.metadata_max_listeners, stats.maxListeners)
                                        + eol;
                        streamText += Radio84223.this.getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        actualTitle = audioItem.title;
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    // The scroll offset restarts at the top.
                    trackInfoTitle = actualTitle;
                    trackInfoShoutcast = streamText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog reaches onPrepareDialog, which copies these fields into the view.
                    Radio84223.this.showDialog(DIALOG_TRACKINFO);

                    // The analytics label repeats the URL check made before the lookup.
                    String state = isNewTrackInfoUrl(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                    AnalyticsManager.sendServiceEvent("Radio", "Show Track Info", state);
                }
            });
        }
    }

    /**
     * Dialog ids passed to showDialog and removeDialog; both branches of onCreateDialog and
     * onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Builds the two managed dialogs; any other id goes to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case DIALOG_TRACKINFO:
                // The info layout is inflated with no parent and kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView =
                        factory.inflate(R.layout.audio_track_info, null);

                result =
                        new AlertDialog.Builder(this)
                                        .setView(trackInfoView)
                                        .setPositiveButton(android.R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Radio84223.this.showingTrackInfo = false;
                                                    }
                                                }
                                        )
                                        .setOnCancelListener(
                                                new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {
                                                        Radio84223.this.showingTrackInfo = false;
                                                    }
                                                }
                                        )
                                        .create();
                break;
            // An indeterminate progress dialog shown while a lookup runs.
            case DIALOG_PROGRESS:
                ProgressDialog p = new ProgressDialog(this);
                result = p;

                String message =
                        this.getString(R.string.getting_track_info);
                p.setMessage(message);
                p.setIndeterminate(true);
                // Cancelling stops a running lookup and removes the dialog, so the next showDialog
                // creates it anew. With no task, the cancel changes no state here.
                p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * The stored preference wins. Without it the mode comes from the playlist, then the service,
     * and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        String storedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(storedMode);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Puts the current playlist into the manager, then asks it to save to PLAYLIST_DEFNAME. The
     * PLAYLIST_SAVED broadcast that may follow needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev331365.app396518.Radio84223.PlaylistManager.action.SAVE", null, this,
                Radio84223_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", PLAYLIST_DEFNAME);
        Radio84223_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * One named preferences file for the playback modes, separate from getPreferences, which holds
     * the scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences prefs =
                this.getSharedPreferences(
                        "com.mivorio.dev331365.app396518.AudioActivity", MODE_PRIVATE);

        return prefs;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, then stores it so getPlaylistMode returns it next time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the mode through the service and on the local playlist, and stores it as REPEAT_MODE;
     * PlaylistManagerReceiver sets OFF on every playlist it receives.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so quick toggles replace the message instead of queueing several.
     */
    private Toast statusToast = null;

    /**
     * Empty or null text shows nothing; the Toast is created on first use.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (statusToast == null) {
                Context context = this;
                statusToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel and must tell them apart by the which argument.
     * Back or touching outside goes to the cancel listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener handleClickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, handleClickListener)
                .setNegativeButton(android.R.string.cancel, handleClickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while registered between
     * onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev331365.app396518.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Sets the text color for the control bar: -1 picks a color that contrasts with the theme's
     * toolbar color, and anything else is used as given.
     */
    private void applyToolbarColors(int desiredColor) {
        if (desiredColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int templateColor = ThemeUtils.getThemeColor(this, resId);
                toolbarTextColor = ThemeUtils.getContrastingColor(templateColor);
            }
        } else {
            toolbarTextColor = desiredColor;
        }

        // The control color starts equal to the text color and is derived from the theme color
        // when the theme has one.
        toolbarControlColor = toolbarTextColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            int templateColor = ThemeUtils.getThemeColor(this, resId);
            toolbarControlColor = ThemeUtils.getControlColor(templateColor, toolbarTextColor);
        }

        // SRC_IN keeps each icon's shape but replaces its colors with the text color.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(toolbarTextColor);
        }

        TextView timeText = (TextView) this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(toolbarTextColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Receives the toolbar palette. A dominant color other than -1 paints the control bar; the
     * accent is passed on, so an accent of -1 falls back to theme-derived text.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int accentColor) {
        if (dominantColor != -1) {
            toolbarColor = dominantColor;

            LinearLayout serviceBar = (LinearLayout) this.findViewById(R.id.music_controls);
            if (serviceBar != null) {
                serviceBar.setBackgroundColor(toolbarColor);
            }
        }

        this.applyToolbarColors(accentColor);
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. A service with no playlist
        // receives the new one directly, with no state copied.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the activity's and is not the same
                // playlist as the new one, the method returns and the service keeps its own.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's stored index is kept only if the item there is the service's
                    // current item; otherwise the item is searched in the new playlist.
                    int currentTrackPosition = servicePlaylist.getCurrentIndex();
                    if ((currentTrackPosition == -1) ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(currentTrackPosition),
                                    audioService.getCurrentItem())) {
                        AudioItem currentServiceTrack = audioService.getCurrentItem();
                        if (currentServiceTrack != null) {
                            // Example: the service plays an item at index 4 and the reload
                            // inserted two tracks before it, so indexOf finds 6. If the item
                            // object is not found, the URI lookup is tried.
                            currentTrackPosition = newPlaylist.indexOf(currentServiceTrack);
                            if (currentTrackPosition == -1) {
                                currentTrackPosition =
                                        newPlaylist.indexOfUri(currentServiceTrack.uri);
                            }
                        } else {
                            currentTrackPosition = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(currentTrackPosition)) {
                        newPlaylist.setCurrentIndex(currentTrackPosition);
                    }
                }
                // The playback state is copied even when the index search was skipped, so rows
                // show the real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager's results: LOADED and EXPANDED install the playlist, NOT_LOADED falls
     * back to an expansion, and ERROR hides the spinner for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev331365.app396518.Radio84223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistWasEmpty;

                // True only when the service is bound and either has no playlist or holds one that
                // isSamePlaylist matches. A true value therefore implies a non-null audioService
                // for the later call.
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistWasEmpty = false;
                } else {
                    playlistWasEmpty = true;
                }

                // Loaded playlists always get repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio84223.this.getPlaylistMode();

                // The manager keeps the result in its static current playlist; a null result
                // changes nothing.
                Playlist p = Radio84223_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // Redrawing may auto-play, because refreshPlaylistView checks the pending
                    // auto-play flags.
                    refreshPlaylistView();
                    // The loaded playlist is saved back at once through the manager.
                    savePlaylist();

                    // The service gets the playlist again even after updateServicePlaylist, which
                    // may have returned early without handing it over.
                    if (playlistWasEmpty) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if ((audioService != null) && Radio84223.this.isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (Radio84223.this.blinkRunner != null) {
                            Radio84223.this.blinkRunner.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev331365.app396518.Radio84223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion from the resource arrays, which
                // also shows the spinner.
                reloadPlaylist();
            } else if ("com.mivorio.dev331365.app396518.Radio84223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the LOADED branch but without the save (the EXPAND request already asked
                // for one) and without the UI refresh.
                boolean playlistWasEmpty;

                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistWasEmpty = false;
                } else {
                    playlistWasEmpty = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio84223.this.getPlaylistMode();

                Playlist p = Radio84223_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playlistWasEmpty) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager had no playlist.
                Radio84223.this.hideRefreshAction();
            } else if (!"com.mivorio.dev331365.app396518.Radio84223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev331365.app396518.Radio84223.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a PlaylistStatus name; only ERROR_EXPANDING hides the spinner, and
                // an unknown name makes valueOf throw.
                PlaylistStatus playListStatus;
                String statusCode;
                statusCode = intent.getStringExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    playListStatus = PlaylistStatus.valueOf(statusCode);
                    switch (playListStatus) {
                        case ERROR_EXPANDING:
                            Radio84223.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts onto the control bar. Broadcasts are ignored unless the
     * service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check runs before the action is read, so another playlist's events never touch
            // this screen.
            if (!Radio84223.this.isPlayingCurrentPlaylist()) {
                return;
            }

            // The state arrives as a PlaybackState name that valueOf parses.
            if ("com.mivorio.dev331365.app396518.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                        intent.getStringExtra("com.mivorio.dev331365.app396518.extra.STATE");
                intent.getIntExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playerState =
                        AudioService.PlaybackState.valueOf(state);
                // Preparing shows the pause button and resets time and seek bar to zero before
                // audio starts.
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            Radio84223.this.setTrackTitle(trackTitle);
                        }
                        Radio84223.this.updatePlayPauseButtons(true);

                        if ((blinkRunner != null) && (currentTimeView != null)) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio84223.this.setCurrentTime("0:00");
                        break;
                    // Playing refreshes the whole now-playing area and stops blinking.
                    case Playing:
                        updateNowPlayingUi();
                        Radio84223.this.updatePlayPauseButtons(true);

                        if ((blinkRunner != null) && (currentTimeView != null)) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the time display.
                    case Paused:
                        Radio84223.this.updatePlayPauseButtons(false);

                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    // Stopped resets time and seek bar and clears the title, unless the title is
                    // already the "no track" text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) Radio84223.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio84223.this.setCurrentTime("0:00");
                        Radio84223.this.updatePlayPauseButtons(false);

                        if ((blinkRunner != null) && (currentTimeView != null)) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        String noTrackText = Radio84223.this.getString(R.string.no_track);
                        if ((statusText != null) && !statusText.equals(noTrackText)) {
                            Radio84223.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The rows redraw after every state change so their state markers follow the
                // service.
                RecyclerView.Adapter adapter = null;
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev331365.app396518.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the intent extra, defaulting to 0; without a seek bar
                // only the text updates.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev331365.app396518.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormat.format(position);
                    Radio84223.this.setCurrentTime(timeText);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev331365.app396518.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormat.format(position);
                    Radio84223.this.setCurrentTime(timeText);
                }
            } else if ("com.mivorio.dev331365.app396518.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the "no track" text. Example: while stopped, with statusText
                // "Song", a new text "Other" is blanked instead of shown.
                String titleText =
                        intent.getStringExtra("com.mivorio.dev331365.app396518.extra.NOW_PLAYING_TEXT");
                if ((titleText == null) || (titleText.length() == 0)) {
                    int resId = R.string.no_track;
                    titleText = Radio84223.this.getString(resId);
                } else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)) {
                    String noTrack = Radio84223.this.getString(R.string.no_track);
                    if (!statusText.equals(noTrack)) {
                        titleText = "";
                    }
                }
                Radio84223.this.setTrackTitle(titleText);
            } else if (!"com.mivorio.dev331365.app396518.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev331365.app396518.broadcast.ERROR".equals(action)) {
                // ERROR shows the message in the title area; TRACK_CHANGED needs no handling here.
                String errorText =
                        intent.getStringExtra("com.mivorio.dev331365.app396518.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    Radio84223.this.setTrackTitle(errorText);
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
     * Binds the player service and registers the three receivers, each once per start/stop cycle;
     * onStop undoes both.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is re-read on every start, so changes made elsewhere apply when
        // returning.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with the START action; serviceBinding blocks a second bind until onStop resets it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                    new Intent("com.mivorio.dev331365.app396518.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 3);
            Radio84223.this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null, and onStop sets them back to null, so every
        // start registers each one once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app396518.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev331365.app396518.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev331365.app396518.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev331365.app396518.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev331365.app396518.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev331365.app396518.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app396518.Radio84223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev331365.app396518.Radio84223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev331365.app396518.Radio84223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev331365.app396518.Radio84223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev331365.app396518.Radio84223.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Acts only if the service is already bound; the first time, onServiceConnected calls it
        // instead.
        updateNowPlayingUi();
    }

    /**
     * Refreshes the title, time, progress loop and buttons from the service, but only while the
     * service holds this playlist.
     */
    void updateNowPlayingUi() {
        if ((audioService != null) && this.isPlayingCurrentPlaylist()) {
            boolean isPlayingOrPaused = audioService.hasTrack();
            if (isPlayingOrPaused) {
                // The title is written only when the view reference was dropped by playTrack or
                // onStop.
                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    Radio84223.this.setTrackTitle(trackTitle);
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    String timeText = TimeFormat.format(position);
                    Radio84223.this.setCurrentTime(timeText);
                } else {
                    String timeText = "0:00";
                    Radio84223.this.setCurrentTime(timeText);
                }

                // The progress loop starts one second later only while playing, and only when the
                // time view exists.
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunner, 1000);
                    }
                }
            } else {
                Radio84223.this.setCurrentTime("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Saves, cancels, unbinds and unregisters so nothing touches the activity while it is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio84223_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds when bound or when a bind is still pending, since bindService already registered
        // the connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressPending, so a new menu does not show a stale spinner.
        this.hideRefreshAction();
    }

    /**
     * Cancels any lookup before super so its callback cannot reach a destroyed activity, then
     * drops the service reference.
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

    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reconciles the cache service's entries with the files on disk and with what the player is
     * doing, and reports whether any row must be redrawn. It reads the activity's fields from the
     * background thread.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Must be assigned before execute: doInBackground dereferences it without a null check.
         */
        Radio84223 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Works only when a playlist and a cache service exist. One loop runs with the player
         * service bound, another without it.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean doAdapterChanges = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem serviceAudioItem = null;
                    // When the service is on another playlist, each item is compared against
                    // AudioItem.empty() instead of the service's item.
                    if (playingCurrentPlaylist) {
                        serviceAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceAudioItem = AudioItem.empty();
                    }

                    boolean playing = false;
                    boolean paused = false;

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        // Cancellation is checked once per item, and the loop stops at the first
                        // check after cancel.
                        if (!this.isCancelled()) {
                            AudioItem audioItem = activity.playlist.getItem(i);
                            if (audioItem != null) {
                                String fromURI = audioItem.uri;

                                boolean serviceAudioItemMatch = audioItem.isSameAs(serviceAudioItem);

                                if (activity.audioCacheService.containsItem(fromURI)) {
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromURI);
                                    // A persistent entry loses persistence when its file is
                                    // missing or caching is disabled. Example: with caching off,
                                    // getItemDownloaded stays false, so setPersistent(false) runs.
                                    if (cacheItem.persistent) {
                                        boolean getItemDownloaded = false;
                                        String filePath = null;
                                        if (cacheEnabled) {
                                            if ((activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0)) {
                                                filePath =
                                                        activity.audioCacheService.getFullPath(cacheItem.fileName);
                                                File f = new File(filePath);
                                                if (f.exists()) {
                                                    getItemDownloaded = true;
                                                }
                                            }
                                        }

                                        if (!getItemDownloaded) {
                                            activity.audioCacheService.setPersistent(fromURI, false);
                                            doAdapterChanges = true;
                                        }
                                    } else {
                                        // A DOWNLOADED entry becomes persistent if its file
                                        // exists; otherwise it goes back to NONE.
                                        CacheItem.CacheState cacheState = cacheItem.state;
                                        if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                            boolean getItemDownloaded = false;
                                            String filePath = null;
                                            if (cacheEnabled) {
                                                if ((activity.audioCacheService != null) &&
                                                        (cacheItem.fileName != null) &&
                                                        (cacheItem.fileName.length() > 0)) {
                                                    filePath = activity.audioCacheService.getFullPath(
                                                            cacheItem.fileName);
                                                    File f = new File(filePath);
                                                    if (f.exists()) {
                                                        getItemDownloaded = true;
                                                    }
                                                }
                                            }

                                            if (getItemDownloaded) {
                                                activity.audioCacheService.setPersistent(fromURI, true);
                                            } else {
                                                activity.audioCacheService.setStatus(
                                                        fromURI, CacheItem.CacheState.NONE);
                                            }
                                            doAdapterChanges = true;
                                        }
                                    }

                                    // With auto-download on, a QUEUED entry is queued again if it
                                    // is downloadable and not live. A PLAYING or STREAMING entry
                                    // that is not the service's current item becomes STOPPED.
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (downloadEnabled &&
                                            (cacheState == CacheItem.CacheState.QUEUED)) {
                                        if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                            activity.audioCacheService.queueDownload(audioItem.uri, false);
                                        }
                                    } else {
                                        if (cacheState == CacheItem.CacheState.PLAYING ||
                                                cacheState == CacheItem.CacheState.STREAMING) {
                                            if (!playingCurrentPlaylist || !serviceAudioItemMatch) {
                                                activity.audioCacheService.setStatus(fromURI,
                                                        CacheItem.CacheState.STOPPED);
                                                doAdapterChanges = true;
                                            }
                                        }
                                    }
                                }

                                // The service's current item gets STREAMING, PLAYING or PAUSED to
                                // match the player.
                                if (playingCurrentPlaylist && serviceAudioItemMatch) {
                                    playing = activity.audioService.isPlaying();
                                    if (playing) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(fromURI, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(fromURI, CacheItem.CacheState.PLAYING);
                                        }
                                    } else {
                                        paused = activity.audioService.isPaused();
                                        if (paused) {
                                            activity.audioCacheService.setStatus(fromURI, CacheItem.CacheState.PAUSED);
                                        } else {
                                            // Neither playing nor paused: the status is left alone
                                            // and the change flag is not set.
                                            continue;
                                        }
                                    }
                                    doAdapterChanges = true;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    // Without a player service only the file checks run. A persistent entry whose
                    // file exists, or any state other than DOWNLOADED, skips the change flag.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (!this.isCancelled()) {
                            AudioItem audioItem = activity.playlist.getItem(i);
                            if (audioItem != null) {
                                String fromURI = audioItem.uri;
                                if (activity.audioCacheService.containsItem(fromURI)) {
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromURI);
                                    boolean getItemDownloaded = false;
                                    String filePath = null;
                                    if (cacheItem.persistent) {
                                        if (cacheEnabled) {
                                            if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                filePath = activity.audioCacheService.getFullPath(cacheItem.fileName);
                                                File f = new File(filePath);
                                                if (f.exists()) {
                                                    getItemDownloaded = true;
                                                }
                                            }
                                        }

                                        if (!getItemDownloaded) {
                                            activity.audioCacheService.setPersistent(fromURI, false);
                                        } else {
                                            continue;
                                        }
                                    } else {
                                        CacheItem.CacheState cacheState = cacheItem.state;
                                        if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                            if (cacheEnabled) {
                                                if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                    filePath = activity.audioCacheService.getFullPath(cacheItem.fileName);
                                                    File f = new File(filePath);
                                                    if (f.exists()) {
                                                        getItemDownloaded = true;
                                                    }
                                                }
                                            }

                                            if (getItemDownloaded) {
                                                activity.audioCacheService.setPersistent(fromURI, true);
                                            } else {
                                                activity.audioCacheService.setStatus(fromURI, CacheItem.CacheState.NONE);
                                            }
                                        } else {
                                            continue;
                                        }
                                    }
                                    doAdapterChanges = true;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            }

            // True when any entry changed, which tells onPostExecute to redraw.
            return doAdapterChanges;
        }

        /**
         * Runs on the UI thread and redraws the rows only when the task was not cancelled and
         * something changed.
         */
        @Override
        public void onPostExecute(Boolean doAdapterChanges) {
            if (!this.isCancelled()) {
                if (doAdapterChanges) {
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
}
