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
 * The activity is its own click listener, row click and context menu listener, adapter host and ad
 * load listener, so the playlist adapter and the bottom buttons call straight back into the
 * methods below.
 */
@SuppressWarnings("SameParameterValue")
public class Radio234840 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener,
        ListenerContracts.AdapterHost,
        ListenerContracts.AdLoadListener {

    /**
     * Category label for every AnalyticsManager call in this class, also returned by
     * getActivityTypeForAnalytics; getEventPrefix lowercases it and appends "_event".
     */
    private final static String activityType = "Radio";

    private static boolean enabled = true;
    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat modes; the scroll
     * position and player state go instead to the activity-private file from getPreferences.
     */
    private final static String prefsName = "com.mivorio.dev331365.app396518.AudioActivity";
    /**
     * Keys in the getPreferences file written by saveScroll; restoreScroll reads PREF_LIST_INDEX
     * back with a default of 0.
     */
    private final static String PREF_PLAYER_STATE = "playerState";
    private final static String PREF_LIST_INDEX = "listIndex";
    private final static String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Keys for onSaveInstanceState; onCreate reads the same keys back, so renaming one here
     * without the other loses that value when the activity is recreated.
     */
    private final static String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
    private final static String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String BUNDLE_TRACK_INFO_DESC = "TrackInfoDescription";
    private final static String BUNDLE_TRACK_INFO_SCROLL = "TrackInfoScrollY";
    private final static String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String BUNDLE_REFRESH_NEEDED = "NeedRefreshAction";
    private final static String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private final static String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * Static, so all instances of this activity share one checker; isParentReachable asks it with
     * the "material" argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * recycler and layoutManager are set in onCreate. playlist stays null until onCreate builds it
     * or PlaylistManagerReceiver delivers it, and onServiceConnected may swap it for the service's
     * own instance of the same playlist.
     */
    private Playlist playlist;

    /**
     * Created along with the activity, so it posts to the thread that constructs it, which is the
     * main thread for an Android activity; the info lookups use it to touch dialogs from their
     * callbacks.
     */
    private final Handler handler = new Handler();

    private boolean shareVisible = true;
    /**
     * State of the track info dialog (id 2): whether it is open, its text sections and its scroll
     * offset. It lives in fields so onPrepareDialog can refill the dialog and onSaveInstanceState
     * can carry it across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared when the fetch
     * finishes or is cancelled. A non-null value saved in the bundle makes onCreate treat track
     * info as being restored.
     */
    AudioItem infoItem;
    TrackInfoTask infoTask;
    /**
     * Uri that isNotLastBad compares against: a live stream with this uri skips the online lookup
     * and shows empty stats. It is saved and restored through the bundle.
     */
    volatile String lastBadHtml;
    /**
     * -1 means not set yet; onCreate fills it once. Both share paths pass it to
     * FeedHelper.getSourceName when they have no other text.
     */
    int feedId = -1;
    /**
     * Mirrors whether the playlist is expandable. It decides whether the options menu keeps the
     * refresh item, and with it the place where the progress spinner is shown.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * Set when startProgress runs before the refresh action item exists; onCreateOptionsMenu
     * starts the spinner once it finds the item.
     */
    private boolean progressPending;
    /**
     * Auto-play requests. They are used up once, by onServiceConnected or by refreshList,
     * whichever first has both a playlist and a service. autoPlayIndex comes from the launching
     * intent's "AutoPlayTrack" extra, and -1 means none.
     */
    private boolean autoPlayPending;
    private int autoPlayIndex = -1;
    private String statusText;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Sound request waiting on a permission or settings answer; -1 in both fields means nothing is
     * pending. The type here is the menu group id 1, 2 or 3, not the ringtone type that setSound
     * takes.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    private boolean canSetRingtone = false;
    private AudioService audioService;
    /**
     * serviceBound turns true when onServiceConnected runs. serviceStarted turns true as soon as a
     * bind is requested, so onStart and playTrack do not ask for a second binding while the first
     * is still connecting. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * onStop unregisters it and nulls it.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Refresh action item. It is null before the menu is built, and also when refreshNeeded is
     * false because the item is then removed.
     */
    private MenuItem refreshItem;
    /**
     * View references found lazily by the show and update helpers. onStop resets titleView and
     * seekBar, and playTrack also resets titleView, so they are looked up again in the current
     * layout.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrent;
    private int toolbarColor;

    /**
     * One Toast reused by showToast, so quick mode toggles replace the visible text instead of
     * queuing a new toast each time.
     */
    private Toast toast = null;

    private AdLoader cacheSnapshot;

    private int textColor = 0xdfffffff;     // semi-transparent white
    private int accentColor = 0xdfffffff;   // semi-transparent white

    /**
     * These flags gate both the context menu entries and their handlers. Share starts enabled;
     * ringtone, notification and alarm start disabled.
     */
    private boolean canShare = true;

    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean blinkOn = false;

    /**
     * Set only by cacheConnection.onServiceConnected. When it is null, the cache actions fall back
     * to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each run flips the time display's visibility, so the paused time blinks while
     * BlinkController keeps running it. blinkOn starts false, so the first run hides the text and
     * the second run shows it again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                if (blinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;

    /**
     * Defaults to STREAM; onStart replaces it with PodcastPreferences.getDefaultPlayMode.
     */
    private PlayMode playMode = PlayMode.STREAM;

    // keeps the time display in step with playback
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Each run reads the service position in milliseconds and shows it, or 0:00 when the
            // service reports -1. It reposts itself after 1000 ms while the service is playing, so
            // the loop ends at the first run after playback stops.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        showTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        showTime("0:00");
                    }
                    // executes until playing == false
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar only the text changes, and the next run is posted on the
                    // time view instead.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        showTime(TimeFormat.format(pos));
                    } else {
                        showTime("0:00");
                    }
                    // executes until playing == false
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Runs once a bindService call from onStart or playTrack connects. It stores the service and
     * syncs the UI, then reconciles the two playlists before handling any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the ServiceBinder's serviceReference. The later steps still
            // check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // syncUi runs before the reconciliation below, so it compares against the playlist
            // this screen held before it possibly adopts the service's instance.
            syncUi();

            // restart blinking if it's paused
            if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            // validate the playlist
            if (playlist != null && audioService != null) {
                // Three cases. If the service holds a non-empty list that isSamePlaylist with
                // ours, our field and the adapter switch to the service's instance, so cursor
                // changes are seen by both. If the service holds no list or an empty one, ours is
                // handed over. If it holds a different non-empty list, that list is left in place.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setPlaylistChanged(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPlaylistChanged(false);
                }

                // An explicit auto-play index wins over the "play first track" flag. Both are
                // cleared so auto-play happens once, here or in refreshList, whichever first has
                // both a playlist and a service. Either starts only when the service is stopped
                // or is paused on another list.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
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
            // Only serviceBound is cleared here; audioService is set to null in onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at audio_cache.dat and mergeAndDeleteFile is called
     * for this screen's own Radio234840_cache.dat file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Radio234840_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Disconnect clears the flag and cacheSnapshot but leaves audioCacheService set.
            cacheBound = false;

            cacheSnapshot = null;
        }
    };

    /**
     * Builds the share text for an item inside the R.string.listening_to format. With a title, any
     * non-empty artist, album and year follow in parentheses, in that order and separated by
     * commas: title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)".
     * Remote items then add a space and the uri. With no title the uri alone is used. A null item
     * or an empty uri leaves the description empty, and it is still passed to the format.
     */
    private String describe(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // track summary
                if (hasArtist || hasAlbum || hasYear) {
                    String summary = title + " (";

                    if (hasArtist) {
                        summary = summary + artist;
                        if (hasAlbum) {
                            summary = summary + ", " + album;
                        }
                        if (hasYear) {
                            summary = summary + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            summary = summary + album;
                            if (hasYear) {
                                summary = summary + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                summary = summary + year;
                            }
                        }
                    }

                    title = summary + ")";
                }

                if (item.isRemote()) {
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    description = title;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            }

        }
        return getString(R.string.listening_to, description);
    }

    /**
     * A supplied color of -1 means none was given: the text color then comes from the toolbar
     * theme's primary text color, or stays at its current value when no toolbar theme is set.
     * Opaque white is 0xffffffff, which is -1 as an int, so it also takes the theme path. SRC_IN
     * tinting keeps each icon's shape and paints it in textColor.
     */
    private void applyColors(int suppliedTextColor) {
        if (suppliedTextColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                // Get the actual theme used
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            textColor = suppliedTextColor;
        }

        accentColor = textColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(textColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps the ringtone type codes used by setSound to labels: 1 ringtone, 2 notification sound, 4
     * alarm sound. Any other code throws IllegalArgumentException. setSound only asks for a label
     * when it shows a failure toast, so callers turn menu group 3 into type 4 before calling
     * setSound.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Note the argument order: track position first, ringtone type second. It checks in turn that
     * external storage is mounted, that a playlist and an item at that position exist, that the
     * item is not a live stream, and, for type 1, that the device has a phone. Each failed check
     * shows a long toast and stops. On success SetRingtoneService starts with the item, the
     * playlist folder and the type, and its outcome comes back to SetRingtoneReceiver.
     */
    private void setSound(int which, int type) {

        // make sure that the ringtone will be available
        if (!isStorageMounted()) {
            Toast.makeText(Radio234840.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // get the item selected from the playlist
        AudioItem item = null;

        if (playlist != null) {
            if (playlist.isValidIndex(which)) {
                item = playlist.getItem(which);
            }
            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhone() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Set the ringtone
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneIntent);
            } else {
                Toast.makeText(Radio234840.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio234840.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The text goes into statusText even when no title view is found, so onSaveInstanceState can
     * save it and the Stopped and now-playing handlers can compare against it. The view is looked
     * up once and then cached until playTrack or onStop clears titleView.
     */
    private void showTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Caches the time view on first use; the blinker, resetBlinker and progressUpdater all work
     * through this cached field.
     */
    private void showTime(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    /**
     * Gives activityType lowercased with "_event" appended, here "radio_event".
     */
    private static String getEventPrefix() {
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to read Radio234840_playlist.json, passing maxAgeMillis as the age
     * limit. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * NOT_LOADED leads to startPlaylistExpand. Callers pass 24 hours (86,400,000 ms) or 0.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev331365.app396518.Radio234840.PlaylistManager.action.LOAD",
                null, this, Radio234840_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", "Radio234840_playlist.json");
        loadIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Builds a playlist shell with the asset path, automatic expand mode, the stored shuffle mode,
     * repeat off and the class name as id. It stores the shell through setCurrentPlaylist before
     * the intent is sent. The extras name the four resource arrays and ask for a save after
     * expanding. PLAYLIST_EXPANDED or an ERROR_EXPANDING status later stops the spinner started at
     * the end.
     */
    private void startPlaylistExpand() {
        // expand the tracks in a background task
        Intent playlistExpandIntent = new Intent("com.mivorio.dev331365.app396518.Radio234840.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio234840_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio234840/radio_playlist_16";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio234840_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistExpandIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILES_RES_ID", R.array.Radio234840_track_files);
        playlistExpandIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio234840_track_titles);
        playlistExpandIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio234840_track_descriptions);
        playlistExpandIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio234840_track_types);
        playlistExpandIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", "Radio234840_playlist.json");
        playlistExpandIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistExpandIntent);

        startProgress();
    }

    /**
     * Saving also passes the playlist through the manager's static current-playlist slot, so
     * setCurrentPlaylist has to come before startService. The PLAYLIST_SAVED broadcast that
     * follows is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev331365.app396518.Radio234840.PlaylistManager.action.SAVE",
                null, this, Radio234840_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", "Radio234840_playlist.json");
        Radio234840_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * On the first call it creates the adapter; after that it only swaps the adapter's playlist.
     * Then it scrolls to the saved row. When both a playlist and a service exist, it uses up a
     * pending auto-play request the same way onServiceConnected does. Without a service, or when
     * the recycler is not yet set up, the request stays pending.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio234840);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameTracks = playlist.isSamePlaylist(servicePlaylist);
                // Auto-play only starts when the service is stopped, or is paused
                // on a different list. It never interrupts playback of this list.
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameTracks = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Moves the playlist cursor to trackIndex first. It plays only if the adapter has an item
     * there and a service reference exists; otherwise moving the cursor is the only effect. The
     * service gets our playlist before the play intent, so the index in the intent refers to this
     * list.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPlaylistChanged(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio234840.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // reset the cached reference to the title view because it could belong to
            // the old layout
            titleView = null;

            // we need to bind to ensure that the service is available for interaction later
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound, so the UI is refreshed now; no onServiceConnected call will follow to
            // do it.
            syncUi();
        }
    }

    /**
     * Does nothing unless the service holds this screen's playlist. The title is taken from the
     * service only while titleView is null, which is the case at first use and after playTrack or
     * onStop reset it. While playing, it schedules progressUpdater one second ahead.
     */
    private void syncUi() {
        // is this service playing anything?
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    showTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                showTime(position != -1 ? TimeFormat.format(position) : "0:00");

                // stay synced while playing
                if (audioService.isPlaying() && timeCurrent != null) {
                    timeCurrent.postDelayed(progressUpdater, 1000L);
                }
            } else {
                showTime("0:00");
            }
            updateControls(audioService.isPlaying());
        }

    }

    /**
     * The check used by syncUi, updateControls and AudioServiceReceiver: true only when a service
     * exists and isSamePlaylist says its playlist is this one.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Play and pause swap visibility. Pause shows only while playing with this playlist active, so
     * when another screen's list is playing, this screen shows the play button.
     */
    private void updateControls(boolean playing) {

        boolean present = playing && isPlaylistActive();

        // Update the play button based on the playback state
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (present) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update the pause button based on the playback state
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (present) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops blinking and leaves the time visible. Both steps need the time view, so nothing
     * happens before it has been found.
     */
    private void resetBlinker() {
        if (blinker != null && timeCurrent != null) {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, finding it on first use, and shows 0:00; the Stopped broadcast handler
     * relies on it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        showTime("0:00");
    }

    /**
     * Turns a cache file name into a full path through the cache service and checks the file on
     * disk. A missing service or a null or empty name counts as no file. CacheSyncTask calls it
     * from its background thread.
     */
    boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFullPath(path)).exists();
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list does not match ours, it must still be the same playlist as
                // the loaded one, or the method returns without handing anything over. The
                // service's current track is then carried into the loaded list. When the service
                // list's cursor is -1, or points at an item other than the one being played, the
                // playing item is looked up in the loaded list by item, then by uri. Example:
                // cursor 2, playing item at loaded position 5, so the loaded cursor becomes 5.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // Check the current track to see if it has changed
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentTrack = loaded.indexOf(current);
                            if (currentTrack == -1) {
                                currentTrack = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An item found nowhere gives -1, which fails isValidIndex and leaves the
                    // loaded list's own cursor in place.
                    if (loaded.isValidIndex(currentTrack)) {
                        loaded.setCurrentIndex(currentTrack);
                    }
                }
                // Whenever the service had a playlist, the loaded list takes over the service's
                // playback state, including when the lists matched.
                loaded.playbackState = audioService.getPlaybackState();
            }
            // With no service playlist, the loaded list is handed over directly with its own
            // cursor and state.
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative positions are ignored; otherwise the row's track plays through playTrack and a Play
     * analytics event is sent.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
        AnalyticsManager.sendEvent(activityType, "Play", "Radio234840");
    }

    /**
     * Handles the bottom controls by view id. Play, pause and stop need a service reference.
     * Previous and next fall back to moving the local cursor when this playlist is not the one the
     * service holds.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {

            // Play hands our playlist to the service and plays its current index, or index 0 when
            // there is no playlist. Unlike playTrack, it does nothing if no service reference
            // exists yet.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            Radio234840.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    AnalyticsManager.sendEvent(activityType, "Play", "Radio234840");
                }
                return;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            Radio234840.this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Radio234840.this, audioService.getClass());
                    startService(stopIntent);
                }
                return;
            // When the service holds this list, previous is sent to it. Otherwise only the local
            // cursor moves and the list redraws to show the new current row, and nothing starts
            // playing.
            case R.id.prev:
                if (isPlaylistActive()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null,
                            Radio234840.this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio234840.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            case R.id.next:
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            Radio234840.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio234840.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from getShuffleMode, so a
            // stored preference decides the current mode before the playlist does.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist or no
            // mode it counts as OFF, so the next press selects ONE_TRACK.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
                return;
        }
    }

    /**
     * Applies the mode to our playlist and to the service's, which may be the same object after
     * onServiceConnected. It then stores the enum name under PLAYLIST_MODE with commit, which
     * writes synchronously, so getShuffleMode sees it at once. A null or empty toast text skips
     * the toast; the options menu path passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service gets the mode through setRepeatMode
     * rather than through a field on its playlist. Loaded and resource-built playlists are set to
     * repeat OFF whatever value is stored here.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Creates the toast on first use and then only changes its text, so a new message replaces the
     * one showing.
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
     * The group id names the action and the item id carries the row position, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Each option appears only if its can-flag allows it, and ringtone also needs a phone.
     * A null item gets the generic header and no track info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int groupId) {
        if (playlist != null && playlist.isValidIndex(groupId)) {
            AudioItem item = playlist.getItem(groupId);

            // Context menu header
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, groupId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone
            if (canSetRingtone && hasPhone()) {
                menu.add(1, groupId, 0, R.string.audio_context_menu_ringtone);
            }

            // Notification sound
            if (canSetNotification) {
                menu.add(2, groupId, 0, R.string.audio_context_menu_notification_sound);
            }

            // Alarm sound
            if (canSetAlarm) {
                menu.add(3, groupId, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share option
            if (canShare) {
                menu.add(4, groupId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the track position. A position of -1 or an
     * unknown group goes to the superclass; each group handled here returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Remembering the item and showing dialog 3 makes onPrepareDialog start the lookup
                // for it.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            infoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Sound options first need WRITE_SETTINGS. Without it, the settings dialog records
                // the request and onActivityResult picks it up again. Group 3 is passed on as 3
                // here and becomes alarm type 4 further down the chain.
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                // Share uses describe's text, or the feed source name when that text is empty, and
                // shows a long toast when the item or the playlist is missing.
                case 4:
                    if (canShare) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareBody = describe(audioItem);
                                if (shareBody.length() == 0) {
                                    shareBody = getString(R.string.listening_to, FeedHelper.getSourceName(this, feedId));
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                // Download then play. A PendingIntent wrapping a PLAY intent for this track goes
                // to the cache service as its autoplay action. The play intent also carries the
                // playlist id, the manager prefix, the title, and a PendingIntent that loads the
                // saved playlist file. Live streams and items that cannot be downloaded are
                // skipped. A bound cache service is called directly; otherwise a DOWNLOAD intent
                // carries the same data.
                case 11:
                    // download to the cache and play once downloaded
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            int pendingIntentId = IdGenerator.next();

                            Playlist pl = playlist;
                            String itemTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev331365.app396518.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 3);
                            if (pl != null) {
                                playIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_MANAGER_PREFIX", Radio234840_PlaylistManager.getPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev331365.app396518.extra.TITLE", itemTitle);
                            }

                            // include an intent for loading the saved playlist into the service
                            Intent loadPlaylistIntent = Radio234840_PlaylistManager.createLoadIntent(
                                    this, "Radio234840_playlist.json");
                            playIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                            PendingIntent playImmediately = PendingIntent.getService(this,
                                    pendingIntentId, playIntent, 0);

                            if (playImmediately != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, playImmediately);
                                } else {
                                    Intent downloadCacheIntent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadCacheIntent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", audioItem.uri);
                                    downloadCacheIntent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", true);
                                    downloadCacheIntent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY_INTENT", playImmediately);
                                    startService(downloadCacheIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                AnalyticsManager.sendEvent(activityType, "Play", "Radio234840");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without playing it, either through the bound cache service or
                // through a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    // add to the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadCacheIntent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadCacheIntent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", audioItem.uri);
                                downloadCacheIntent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", false);
                                startService(downloadCacheIntent);
                            } else {
                                audioCacheService.queueDownload(audioItem.uri, false);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    // cancel a download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    AnalyticsManager.sendEvent(activityType, "Play", "Radio234840");
                    break;
                // Pause and stop (groups 16 and 17) act only when this row is the current track of
                // the playlist the service holds.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setPlaylistChanged(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setPlaylistChanged(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // If the row is the service's current track, playback seeks to 0 and its cache
                // progress is reset. For any other row only the cache progress is reset, which
                // needs the bound cache service. The list redraws only when one of these happened.
                case 18:
                    // rewind
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setPlaylistChanged(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;

                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the cached file, through the bound service or a DELETE intent when it is
                // not bound.
                case 19:
                    // remove from the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteFileIntent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteFileIntent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", audioItem.uri);
                                startService(deleteFileIntent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    /**
     * Tries the stored mode first, then our playlist's mode, then the service's, then SEQUENTIAL.
     * A stored string that is not a ShuffleMode constant name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getPrefs();
        String savedMode = pref != null ? pref.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the row saved by saveScroll from the activity-private preferences, defaulting to 0,
     * the top of the list.
     */
    private void restoreScroll() {
        // restore the scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1), along with the
     * playlist's playback state name and its cursor. It runs in onPause and before a refresh, so
     * refreshList can scroll back to the same row.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == -1) {
                firstVisiblePos = 0;
            }

            // save the scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisiblePos);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is pinned to the action bar when shareVisible is set and removed otherwise. The
     * refresh item is kept only when refreshNeeded is set, and its reference is stored for the
     * spinner; a spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            // restart the progress icon if an expand was started before the action item existed
            if (progressPending) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return activityType;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio234840_activity_title);
    }

    /**
     * Left empty, so the superclass hook is not called.
     */
    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Before Android 6.0 (API 23) there is no write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Shows an OK/Cancel alert. Both buttons report to okClickListener, which tells them apart by
     * the button argument (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside tap goes to
     * cancelListener.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener okClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no phone,
     * and setSound and the menu use that to refuse ringtones.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Starts the spinning progress icon, or saves the need to once the action
     * item is present
     */
    private void startProgress() {
        if (refreshItem != null) {
            // start the progress
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the action view and also the pending flag, so a spinner requested before the menu
     * existed is dropped as well.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Returns handled || super, so items marked as unhandled still reach the superclass. The
     * shuffle items apply their mode and then pass the event on, and the repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio234840.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Prefers the service's now-playing text, skipped when it equals the no_track
            // placeholder, and adds the uri for remote items. Example: text "Station" and a remote
            // item give the listening_to text for "Station", a space, then the uri. Without a
            // current service track it describes our playlist's current item.
            case R.id.share:
                String shareBody = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareBody.length() > 0) {
                            shareBody = shareBody + " ";
                        }
                        shareBody = shareBody + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareBody = describe(currentItem);
                    }
                }
                // When nothing gave any text, it falls back to the source name of feedId.
                if (shareBody.length() == 0) {
                    shareBody = getString(R.string.listening_to, FeedHelper.getSourceName(this, feedId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_all:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            // The scroll position is saved first, so the expanded list can come back to the same
            // row when refreshList runs.
            case R.id.refresh:
                saveScroll();
                startPlaylistExpand();
                getEventPrefix();
                getActivityTitleForAnalytics();
                AnalyticsManager.sendEvent(activityType, "Refresh", "Radio234840");
                AnalyticsManager.sendServiceEvent(activityType, "Refresh", null);
                break;
            // Sends the same stop intent as the stop button and counts as handled even without a
            // service.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Radio234840.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The info item is saved only while a lookup is running; finding it makes onCreate treat track
     * info as being restored. The dialog's scroll offset is read from the live view while the
     * dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (infoItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, infoItem);
        }

        outState.putString(BUNDLE_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESC, trackInfoDescription);

        // The spinner and menu flags are saved so onCreate can restore them when the manager is
        // busy and the flags are not worked out again.
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(BUNDLE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Managed dialogs: 2 shows the track info layout, 3 shows a spinner while info loads. Each id
     * is created once until removeDialog drops it; filling is left to onPrepareDialog, which runs
     * at every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the dialog clears showingTrackInfo, so it is no longer
                                // saved as open.
                                Radio234840.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio234840.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner cancels the lookup and removes the dialog so the
                        // next request builds a new one; with no lookup running, cancelling just
                        // closes it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;

                            removeDialog(3);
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
     * The track info dialog's view, set when dialog 2 is created and searched by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View infoView;

    /**
     * For id 2 it fills the info view from the trackInfo fields. For id 3 it starts the lookup for
     * infoItem, so showing dialog 3 is what launches a fetch, and every showDialog(3) starts a new
     * one.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && infoView != null) {

                TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text.
                    boolean hasTitle = trackInfoTitle != null && trackInfoTitle.length() > 0;
                    titleText.setText(hasTitle ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each optional section (artist, album, year, shoutcast, description) shows its
                // heading, divider and text when its field is non-empty, and hides all three
                // otherwise.
                View heading = infoView.findViewById(R.id.artist_heading);
                View headingLine = infoView.findViewById(R.id.artist_line);
                TextView text = (TextView) infoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.album_heading);
                headingLine = infoView.findViewById(R.id.album_line);
                text = (TextView) infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.year_heading);
                headingLine = infoView.findViewById(R.id.year_line);
                text = (TextView) infoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.shoutcast_heading);
                headingLine = infoView.findViewById(R.id.shoutcast_line);
                text = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.description_heading);
                headingLine = infoView.findViewById(R.id.description_line);
                text = (TextView) infoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable, after the description
                        // text has been laid out, since ScrollView limits scrollTo to the current
                        // content height.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio234840.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
            return;
        }

        if (id == 3) {
            // Live streams go to OnlineInfoTask unless their uri equals lastBadHtml; in that case
            // the dialog opens at once with empty stats.
            final AudioItem item = infoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (isNotLastBad(item.uri)) {
                        infoItem = item;
                        OnlineInfoTask onlineTask = new OnlineInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(StreamStats streamStats) {
                                showTrackInfo(item, streamStats);
                            }
                        });
                        infoTask = onlineTask;
                        onlineTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamStats.empty());
                    return;
                }
                infoItem = item;
                final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(StreamStats streamStats) {
                        showTrackInfo(item, streamStats);
                    }
                };
                // Assets are opened as file descriptors under the playlist folder: folder "f" and
                // uri "a.mp3" give "f/a.mp3", and with a null or empty folder the uri is used as
                // is.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        String uriString = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uriString : uriString;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        infoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio234840.this.removeDialog(3);
                                    showTrackInfo(item, StreamStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets go to StreamInfoTask with their
                // uri.
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                infoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // With no item, the spinner is removed on a later handler turn and an error analytics
            // event is sent.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio234840.this.removeDialog(3);
                    }
                });
            }
            AnalyticsManager.sendServiceEvent(activityType, "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Called by the info lookups. It clears the lookup state at once and does the UI work on the
     * handler. The stream's current song follows the title after two line separators, e.g.
     * "Station", blank line, "Song". Stats count as present only when they are not the
     * StreamStats.empty() instance itself (a reference comparison); five lines then follow: online
     * or offline from status, current and unique listeners, peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats streamStats) {
        infoTask = null;
        infoItem = null;
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(3);

                String title;
                String shoutcastInfo;
                if (streamStats != null && streamStats != StreamStats.empty()) {
                    String newLine = System.getProperty("line.separator");

                    if (streamStats.getSongTitle().length() > 0) {
                        title = item.title + newLine + newLine + streamStats.getSongTitle();
                    } else {
                        title = item.title;
                    }

                    shoutcastInfo = getString(streamStats.status != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline)
                            + newLine + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamStats.currentListeners), Integer.valueOf(streamStats.uniqueListeners))
                            + newLine + getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamStats.peakListeners))
                            + newLine + getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamStats.maxListeners))
                            + newLine + getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamStats.bitrate));
                } else {
                    title = item.title;
                    shoutcastInfo = "";
                }

                trackInfoTitle = title;
                trackInfoShoutcast = shoutcastInfo;
                // Artist, album and year are cleared, the description comes from the item, and
                // dialog 2 opens at the top.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                AnalyticsManager.sendServiceEvent(activityType, "Show Track Info", isNotLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    /**
     * Returns false for a null uri as well as for the remembered uri.
     */
    private boolean isNotLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * For expandable playlists it reads the manager's saved status: EXPANDED runs the expansion
     * again, SAVED reloads the file if it is under 24 hours old (86,400,000 ms), and any other
     * status leaves the current list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader2.onActivityRestart();
            PlaylistStatus status = Radio234840_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(1000L * 60 * 60 * 24);    // load only if saved less than 24 hours ago
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // set desired default play mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // We need to start the service so that it won't be destroyed automatically just because
        // the binding goes away while the activity is stopped.
        if (!serviceBound && !serviceStarted) {
            // serviceStarted is set before binding, so a repeated onStart before the connection
            // arrives does not bind a second time.
            serviceStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev331365.app396518.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered with LocalBroadcastManager, so they get only broadcasts
        // sent through it inside this app. The null checks stop a receiver from being registered
        // twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev331365.app396518.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev331365.app396518.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev331365.app396518.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev331365.app396518.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev331365.app396518.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringToneFilter = new IntentFilter("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_SET");
            ringToneFilter.addAction("com.mivorio.dev331365.app396518.SetRingtoneService.ERROR");
            ringToneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringToneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev331365.app396518.Radio234840.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev331365.app396518.Radio234840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev331365.app396518.Radio234840.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev331365.app396518.Radio234840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev331365.app396518.Radio234840.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // syncUi does nothing while audioService is null; onServiceConnected calls it again once
        // the binding connects.
        syncUi();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync and releases what onStart took: the binding, the three receivers, the
     * cached views and the spinner. Unbinding happens when either flag is set, which covers a bind
     * that has not connected yet.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio234840_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarted) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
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

        // The cached title and seek bar views are dropped so they are looked up again after a
        // restart.
        titleView = null;
        seekBar = null;
        stopProgress();
    }

    /**
     * The scroll position is saved at every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScroll();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A background of -1 means none, so the controls strip keeps its color. Text and icon colors
     * are still applied from the foreground value, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(foregroundColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Parent class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Second permission step, after write-settings: it needs WRITE_EXTERNAL_STORAGE. The menu
     * group id (1, 2, 3) is also the permission request code, so onRequestPermissionsResult maps
     * it the same way, with 3 becoming alarm type 4. When the system suggests a rationale, a
     * dialog explains first and OK sends the request. Negative, other buttons and cancel clear the
     * pending request.
     */
    private void setSoundWithPermission(int requestId, int position) {
        pendingType = requestId;
        pendingPosition = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio234840.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        } else {
            // Permission already granted: the sound is applied at once, with 3 mapped to type 4,
            // and the pending values are cleared.
            switch (requestId) {
                case 1:
                    setSound(position, 1);
                    break;
                case 2:
                    setSound(position, 2);
                    break;
                case 3:
                    setSound(position, 4);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Records the pending sound and offers to open the system write-settings screen for this
     * package. The return arrives in onActivityResult under request code 50. Negative, cancel and
     * other buttons drop the request.
     */
    private void requestSettingsPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // start the settings activity
                        Intent settingsIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev331365.app396518"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                clickListener,
                cancelListener);

    }

    /**
     * Codes 1, 2 and 3 come from setSoundWithPermission and map to ringtone types 1, 2 and 4. A
     * grant uses pendingPosition as the track. Other codes go to the superclass, and the pending
     * values are cleared after any result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, carry on
                    setSound(pendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    setSound(pendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    setSound(pendingPosition, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = pendingPosition = -1;
    }

    /**
     * Code 50 is the write-settings screen opened by requestSettingsPermission. If writing is now
     * allowed and a request is pending, the storage permission step follows; if writing is still
     * not allowed, the request is dropped. The superclass receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // returning from the write settings screen
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingPosition != -1) {
                        setSoundWithPermission(pendingType, pendingPosition);
                    }
                } else {
                    pendingType = -1;
                    pendingPosition = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Brings the cache service's per-uri records in line with the files on disk and with what the
     * audio service is playing, off the main thread, then redraws the list if anything changed.
     * The activity field has to be set before execute, because every step reads through it. The
     * loops stop early once the task is cancelled, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio234840 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // leaveFiles decides whether downloaded files are kept as persistent entries;
                // autoDownload decides whether QUEUED entries are queued again.
                boolean leaveFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // geared is true when the service holds this list. Otherwise the rows are
                    // compared with AudioItem.empty() instead of the service's current item.
                    boolean geared = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = geared ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean equal = item.isSameAs(currentItem);

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A persistent entry loses the flag when caching is off or its
                                // file is gone. A DOWNLOADED entry becomes persistent when caching
                                // is on and the file exists, and otherwise goes back to NONE. For
                                // example, with caching off a DOWNLOADED entry ends as NONE.
                                if (cacheItem.persistent) {
                                    if (!(leaveFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        // file cleanup caused deletion in some other way
                                        activity.audioCacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (leaveFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED entry is queued again if it is
                                // still downloadable and not live. Otherwise a PLAYING or
                                // STREAMING entry that is not the service's current item of this
                                // list drops to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri, false);
                                    }
                                } else {
                                    // State changes to STOPPED if no longer streaming or playing file
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                            && (!geared || !equal)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Show the state of the current item
                            if (geared && equal) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                                .setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService
                                                .setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService
                                            .setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, and playback states are
                    // not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.persistent) {
                                    if (!(leaveFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        // file cleanup caused deletion in some other way
                                        activity.audioCacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (leaveFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Skipped after a cancel, when nothing changed, or once the recycler is gone.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Broadcast Receiver that receives changes from the SetRingtoneService broadcast messages
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both outcomes are matched and then ignored, so no toast or UI change follows a ringtone
         * being set or failing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing
            } else if ("com.mivorio.dev331365.app396518.SetRingtoneService.ERROR".equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Broadcast Receiver that gets updates from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both adopt the manager's current playlist. NOT_LOADED falls back to
         * expanding from resources, and an expanding error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev331365.app396518.Radio234840.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // geared is worked out against the old playlist before it is replaced, so it
                // records whether the service held this screen's list, or no list at all, before
                // the swap.
                boolean geared = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded list is set to repeat OFF and the stored shuffle mode, whatever the
                // file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Radio234840_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The hand-over, the list refresh and a resave of the adopted list run in that
                    // order; when geared, the service's playlist is then set again.
                    syncServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    if (geared) {
                        // restore the service's playlist to the correct one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // syncUi and the blinker restart cover a service that connected before the
                    // playlist arrived.
                    syncUi();

                    if (audioService != null && isPlaylistActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // restart the blinker since the service wasn't available when this activity started
                        startBlinker();
                    }
                }
            } else if ("com.mivorio.dev331365.app396518.Radio234840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist came back, so the list is rebuilt from the resource arrays.
                startPlaylistExpand();
            } else if ("com.mivorio.dev331365.app396518.Radio234840.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption as LOADED but without savePlaylist, because the expand request
                // already asked the manager to save after expanding. The spinner from
                // startPlaylistExpand stops here whether or not a playlist arrived.
                boolean geared = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Radio234840_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (geared) {
                        // restore the service's playlist to the correct one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopProgress();
            } else if ("com.mivorio.dev331365.app396518.Radio234840.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing more to do here for this
            } else if ("com.mivorio.dev331365.app396518.Radio234840.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names the step that failed; only an expanding failure is acted
                // on, by stopping the spinner. A name that is not a PlaylistStatus constant makes
                // valueOf throw.
                String statusAsString = intent.getStringExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.STATUS");
                if (statusAsString != null) {
                    PlaylistStatus prevState = PlaylistStatus.valueOf(statusAsString);
                    switch (prevState) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * onReceive has an empty body, so any broadcast delivered here changes nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast Receiver that gets updates from the service to update the User Interface
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Playback state changes drive the controls, the blinker and the time. After any state
         * change the list redraws so its rows can show the new state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                // non-active playlist's UI is ignored
                return;
            }
            if ("com.mivorio.dev331365.app396518.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.STATE");
                intent.getIntExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 0);
                // The state extra is the name of an AudioService.PlaybackState constant; a null or
                // unknown name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button early and zeroes the time before any
                    // position arrives.
                    case Preparing:
                        if (audioService != null) {
                            showTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);

                        // reset the blinking timer display
                        resetBlinker();

                        // reset the time display
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        showTime("0:00");
                        break;
                    // Stopped clears the title unless it already shows the no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updateControls(false);

                        // stop the blinker
                        resetBlinker();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            showTitle("");
                        }
                        break;
                    // Playing calls syncUi, which schedules the one-second progress loop again.
                    case Playing:
                        syncUi();
                        updateControls(true);

                        // stop the blinker
                        resetBlinker();
                        break;
                    // Paused keeps the last time on screen and makes it blink.
                    case Paused:
                        updateControls(false);

                        // resume the blinker process
                        startBlinker();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev331365.app396518.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in milliseconds and defaults to 0; the seek bar moves only
                // if it has already been found.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev331365.app396518.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);

                    // convert milliseconds to time
                    showTime(TimeFormat.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev331365.app396518.extra.SEEK_POSITION", 0);

                    // convert milliseconds to time
                    showTime(TimeFormat.format(seekPos));
                }
            } else if ("com.mivorio.dev331365.app396518.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes no_track. While the service is stopped, real
                // text is shown as blank unless the title already reads no_track, which matches
                // the Stopped handling.
                String text = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                showTitle(text);
            } else if ("com.mivorio.dev331365.app396518.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.ERROR_MESSAGE");
                if (message != null) {
                    showTitle(message);
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // When a delayed ad is loaded, reload the ad in the LinearLayout the ad sits in
        AdLoader2.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup and drops the service reference before the superclass
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Sets up the views, restores saved state and reads the auto-play request, then decides where
     * the playlist comes from. An expandable list comes from the manager's saved file; any other
     * list is built at once from resource arrays. If the manager is already loading or expanding,
     * nothing new is started here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the screen title from the strings resources file
        setToolbarTitle(R.string.Radio234840_activity_title);

        // The controls stub becomes radio_controls. With setInflatedId(NO_ID), the inflated layout
        // keeps its own id instead of taking the stub's. If inflation returns null, the area is
        // hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // buttons along the bottom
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not resize the RecyclerView
        // itself.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (feedId == -1) {
            feedId = FeedHelper.getAccentColor(this);
        }

        // Check whether we're recreating a previously destroyed instance
        boolean restoringTrackInfo;
        // A saved bundle restores the dialog, spinner and menu state; a saved in-progress info
        // item also counts as restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_7_HTML);
            infoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (infoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL, 0);

            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                showTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(BUNDLE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        // The AutoPlayTrack extra names the track to start once both a playlist and a service are
        // ready. autoPlayPending starts false, so without that extra nothing plays by itself.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // A load starts only when the manager is idle. Expandable lists load the saved file with a
        // 24-hour limit, or with 0 when track info is showing or being restored. Other lists are
        // built from the resource arrays and shown at once.
        if (!Radio234840_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio234840_track_types, R.array.Radio234840_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L); // 24 hours
            } else {
                // resources-based - assets and resource-based
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio234840/radio_playlist_16";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio234840_track_files,
                        R.array.Radio234840_track_titles,
                        R.array.Radio234840_track_descriptions,
                        R.array.Radio234840_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // The manager is busy, so its work continues. On a fresh start the flags are worked
            // out here because no bundle supplied them, and the spinner shows if an expansion is
            // running.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio234840_track_types, R.array.Radio234840_track_files);
            }
            if (Radio234840_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Specify that the volume is music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader2.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColors take the text color from the toolbar theme.
        applyColors(-1);
    }
}
