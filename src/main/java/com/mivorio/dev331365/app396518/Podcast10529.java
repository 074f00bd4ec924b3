/*
 * Shows a podcast episode list in a RecyclerView and controls playback, downloads, sharing, track
 * information and ringtone setting for its tracks through an audio service and an audio cache
 * service. onStart binds both services and registers four local broadcast receivers; onStop saves
 * an expandable playlist, cancels the cache sync task, unbinds the services and unregisters the
 * receivers, so each start is paired with a stop. The playlist is either built straight from
 * resource arrays in onCreate or loaded and expanded by the playlist manager service. The
 * manager's broadcasts then replace the shared playlist field, hand it to the audio service and
 * refresh the adapter. Menu and button actions become intents to the services, ringtone actions
 * first pass write-settings and storage permission checks, and track information is fetched by a
 * background task and shown in a managed dialog.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast10529 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ListenerContracts.AdapterHost, ListenerContracts.AdLoadListener
{
    /**
     * Request code for the system write-settings screen; onActivityResult reacts only to this code
     * and then re-checks the permission itself.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Sound kinds sent to SetRingtoneService as the RINGTONE_TYPE extra; describeSoundType maps
     * each to a label and throws for any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Storage-permission request codes, one per sound kind; setRingtoneAfterPermission and
     * onRequestPermissionsResult each map a code back to its RINGTONE_TYPE value.
     */
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_SET_ALARM = 3;

    /**
     * Context menu group ids. onCreateItemContextMenu puts the action in the group id and the
     * track index in the item id, and onContextItemSelected switches on the group. The three SET
     * groups share the values 1 to 3 with the PERMISSION_REQUEST codes, which lets a group id
     * stored as pendingRequestCode be replayed by setRingtoneAfterPermission after the
     * write-settings screen.
     */
    private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_STREAM = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REWIND = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Static, so it holds for every instance; the download entries of the context menu appear only
     * while it is true.
     */
    private static boolean downloadEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it with this activity and the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after an unbind; most methods check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound turns true in the connection callback, cacheBindRequested as soon as bindService
     * is called; together they stop onStart from binding twice, and onStop unbinds when either is
     * set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache entries against the playlist; at most one runs, since
     * startCacheSync cancels the previous task first.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; saved with the instance state and applied after
     * layout by a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown by the track info dialog; onPrepareDialog hides each section whose text is
     * null or empty, and all of them survive recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. A non-null value means the progress dialog is
     * pending; it is saved as a parcelable and cleared when the fetch finishes or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri by isNewBadHtml to decide whether a live stream is queried
     * again; it is carried across recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list comes from the playlist manager rather than straight from
     * resources; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the service and the playlist are ready; autoPlayTrack
     * takes priority over it.
     */
    private boolean autoPlayPending;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when the refresh progress is wanted before the menu item exists; onCreateOptionsMenu
     * then applies it, and it is kept across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is shown; its OK button and cancel listener clear it, and
     * it is saved so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list shown here; it may be the same instance the audio service holds, so index and mode
     * changes made here are seen by the service.
     */
    private Playlist playlist;
    private AdLoader cacheSnapshot;
    private SeekBar progressBar;
    private TextView timeView;
    private TextView titleView;
    private int swatchColor;
    private String statusText;
    /**
     * -1 means not yet chosen; onCreate fills it with the accent color, and it is passed to
     * FeedHelper.getSourceName for the fallback share text.
     */
    int themeColor = -1;
    /**
     * The ringtone request waiting for a permission answer; -1 in both means none. They must
     * survive the rationale dialog, the system permission prompt and the settings screen, and
     * every exit path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed in every onStart from the podcast preferences.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One toast reused by setRepeatMode, so quick taps replace the shown text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    private int unsetMarkerA = -536870913;
    private int unsetMarkerB = -536870913;
    /**
     * audioBound is set in the connection callback, audioBindRequested when bindService is called;
     * onStart binds only when both are false and onStop clears both.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * The set-ringtone, set-notification and set-alarm context actions do something only when the
     * matching flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled adds the share entry to each context menu and allows its action;
     * shareMenuVisible keeps the share icon in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility to apply on the next blink step; flipped after each step so the time text
     * alternates.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread, which the dialog calls in showTrackInfo need.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation taken at creation; -1 until onCreate reads it.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none. Whichever of the audio
     * connection or updateAdapter sees service and playlist ready first consumes it and resets it
     * to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Names of the parent activity classes come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker, passing this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast10529_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Lower-casing "Podcast" gives the result "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * True only for a non-null string that differs from lastBadHtml; while lastBadHtml is null any
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String newHtml) {
        return newHtml != null && ! newHtml.equals(lastBadHtml);
    }

    /**
     * Completes a track info fetch. The task and item are cleared first so the cancel listener and
     * onSaveInstanceState no longer see a fetch in progress. The dialog work is posted to the
     * main-thread handler, so the call is also correct from a worker thread or a task callback.
     */
    private void showTrackInfo(AudioItem item, final StreamStats ss) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler == null) return;
        final AudioItem finalItem = item;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                // Non-empty stats add the stream's song title and a status block. Otherwise only
                // the item title is shown and the status section is empty, so onPrepareDialog
                // hides it.
                if (ss != null && ss != StreamStats.empty()) {
                    // Show status info
                    String br = System.getProperty("line.separator");
                    // For example, item title "Ep 1" and song title "Song" give "Ep 1", a blank
                    // line, then "Song"; an empty song title leaves just "Ep 1".
                    trackInfoTitle = ss.getSongTitle().length() > 0 ? finalItem.title + br + br + ss.getSongTitle() : finalItem.title;
                    // One line each for online or offline status, current and unique listeners,
                    // peak listeners, max listeners and bitrate, joined by the platform line
                    // separator.
                    trackInfoShoutcast = getString(ss.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + br + getString(R.string.metadata_current_listeners, ss.currentListeners, ss.uniqueListeners)
                            + br + getString(R.string.metadata_peak_listeners, ss.peakListeners)
                            + br + getString(R.string.metadata_max_listeners, ss.maxListeners)
                            + br + getString(R.string.metadata_bitrate, ss.bitrate);
                } else {
                    trackInfoTitle = finalItem.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are always blanked, so onPrepareDialog hides those three
                // sections for every track.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = finalItem.description;
                // A fresh dialog starts at the top; only a dialog restored after recreation gets a
                // non-zero offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog reuses the dialog made by onCreateDialog, and onPrepareDialog copies
                // the fields above into it on each show.
                showDialog(TRACK_INFO_DIALOG_ID);
                AnalyticsManager.sendServiceEvent("Podcast", "Show Track Info", isNewBadHtml(finalItem.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    /**
     * Applies the mode to the bound service and the local playlist, stores its enum name under
     * REPEAT_MODE in the shared preferences, then shows the toast text. A null or empty text shows
     * nothing. commit writes synchronously, so the value is stored before the method returns.
     */
    void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev331365.app396518.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the local playlist, which the service shares while it plays this list.
     */
    void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Only the playlist changes and nothing is stored in preferences. The toast is skipped
        // only for null text, so an empty string still shows an empty toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (toastText != null) {
            Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Blink step for the elapsed-time text: it applies blinkVisible, then inverts it, so
     * successive runs alternate visible and invisible. It does nothing while timeView is not yet
     * looked up.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Polls the service position, updates the seek bar and time text, and reposts itself one
     * second later only while the service is playing. Playback that has paused or stopped
     * therefore ends the loop, and a null progressBar, as after onStop, stops it too.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // -1 means there is no position; the bar gets -1 and the text falls back to
                    // "0:00".
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(Podcast10529.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives the audio service once it is bound and reconciles playlists in both directions
     * before starting the cache sync and any pending auto play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            // When the service already holds a non-empty playlist that is the same as ours, the
            // activity adopts the service's instance so both share the current index and state.
            // When the service holds nothing, ours is handed over. A different non-empty service
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    boolean overwriteTracks = playlist.isSamePlaylist(pl);
                    if (overwriteTracks) {
                        playlist = pl;
                        audioService.playerType = 2;
                        audioService.setPlaylistChanged(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter must show the adopted instance too, or its rows would
                            // reflect the discarded copy.
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistChanged(true);
                }
                startCacheSync();
                // A track index from the intent wins over the generic request for track 0, and
                // both are reset after playing so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The goto-current-track item depends on the service, so the menu is rebuilt once it
            // is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Receives the cache service. It points the service at the shared cache file, folds in this
     * activity's own cache file and gives the adapter the service as its cache snapshot before
     * resyncing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast10529_cache.dat");
            // Marks the service playlist as changed only when it is this activity's list, so
            // another list's playback is not touched.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setPlaylistChanged(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(cacheService);
            }
            startCacheSync();
        }

        // Drops the cache from the adapter so rows stop reading a service that has gone.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    /**
     * Wraps the play intent for use by the cache service after a download. A PendingIntent with
     * the same request code and an equal intent is reused with its old extras when flags are 0, so
     * callers pass a fresh code each time to keep each track's extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the explicit PLAY intent carrying the track index, playlist id, manager action prefix
     * and optional title; an empty or null title is left out.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev331365.app396518.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast10529_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev331365.app396518.extra.TITLE", title);
        }
        // lets the audio service reload the saved playlist if it is started without this activity
        Intent loadIntent = Podcast10529_PlaylistManager.createLoadIntent(context, "Podcast10529_playlist.json");
        intent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds share text as the title with optional details in brackets, then the uri. For example
     * "Ep", artist "A", album "B" and a parseable date give "Ep (A, B, <date>) uri"; album only
     * gives "Ep (B) uri"; date only gives "Ep (<date>) uri"; no title gives just the uri. The
     * result is wrapped in the listening_to string, so a null item still yields that string with
     * empty text.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String pubDate = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                // A date counts only if DateParser accepts it; an unparseable year string is left
                // out entirely rather than shown raw.
                boolean hasDate = pubDate != null && pubDate.length() > 0 && DateParser.parse(pubDate) != null;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    Date date;
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            date = DateParser.parse(pubDate);
                            // The date is formatted for the device locale with abbreviated month
                            // and weekday names.
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            date = DateParser.parse(pubDate);
                            details = details + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            date = DateParser.parse(pubDate);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                // The title here is never empty, so a single space always separates it from the
                // uri.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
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
     * Both buttons share one listener, which tells them apart by the which argument; pressing back
     * or touching outside goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Runs a ringtone request once storage write permission is held. The pending pair is stored
     * first because the rationale dialog and onRequestPermissionsResult finish the request later
     * from those fields. With permission already granted, the request runs at once and the pair is
     * reset.
     */
    private void setRingtoneAfterPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // After the user sees the explanation, try again to request the permission.
                                ActivityCompat.requestPermissions(Podcast10529.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Cancel - clean up
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                return;
            }
        }

        // Maps the storage request code to the sound kind; an unknown code does nothing but still
        // clears the pending pair.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_STORAGE_SET_RINGTONE: {
                setRingtoneFromTrack(itemId, Podcast10529.RINGTONE_TYPE_RINGTONE);
                break;
            }
            case PERMISSION_REQUEST_WRITE_STORAGE_SET_NOTIFICATION: {
                setRingtoneFromTrack(itemId, Podcast10529.RINGTONE_TYPE_NOTIFICATION);
                break;
            }
            case PERMISSION_REQUEST_WRITE_STORAGE_SET_ALARM: {
                setRingtoneFromTrack(itemId, Podcast10529.RINGTONE_TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * The track index comes from pendingItemId, not from the permission result. A denial or an
     * empty result does nothing, and the pending pair is reset after every answer, including codes
     * passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Callback for the result from requesting permissions. This method
        // is invoked for every call on requestPermissions(..).
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_STORAGE_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemId, Podcast10529.RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_STORAGE_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemId, Podcast10529.RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_STORAGE_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemId, Podcast10529.RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * The menu item id is the track index and the group id the action; an id of -1 goes to the
     * base class. Each known group returns true even when its guard lets nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {

            case CONTEXT_GROUP_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    // Without permission to modify system settings the group id is stored as the
                    // pending request code and replayed after the settings screen; otherwise the
                    // storage permission step follows directly.
                    if (! canWriteSettings()) {
                        requestWriteSettingsPermission(CONTEXT_GROUP_SET_RINGTONE, trackIndex);
                    } else {
                        setRingtoneAfterPermission(PERMISSION_REQUEST_WRITE_STORAGE_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_SET_NOTIFICATION: {
                if (notificationEnabled) {
                    if (! canWriteSettings()) {
                        requestWriteSettingsPermission(CONTEXT_GROUP_SET_NOTIFICATION, trackIndex);
                    } else {
                        setRingtoneAfterPermission(PERMISSION_REQUEST_WRITE_STORAGE_SET_NOTIFICATION, trackIndex);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_SET_ALARM: {
                if (alarmEnabled) {
                    if (! canWriteSettings()) {
                        requestWriteSettingsPermission(CONTEXT_GROUP_SET_ALARM, trackIndex);
                    } else {
                        setRingtoneAfterPermission(PERMISSION_REQUEST_WRITE_STORAGE_SET_ALARM, trackIndex);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_SHARE: {
                if (shareEnabled) {
                    // The intent stays null when the playlist or item is missing, so only the
                    // error toast appears.
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String emailBody = buildShareText(audioItem);
                            // Falls back to naming the source when the built text is empty.
                            if (emailBody.length() == 0) {
                                emailBody = getString(R.string.listening_to, FeedHelper.getSourceName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, emailBody);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        // The progress dialog is shown first; its onPrepareDialog reads
                        // trackInfoItem and starts the fetch.
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Live streams and items that cannot be downloaded are ignored without
                    // feedback.
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.source.isLiveStream()) {
                        // A fresh request code per tap keeps each autoplay PendingIntent bound to
                        // its own track index and title.
                        int playRequestCode = IdGenerator.next();
                        PendingIntent autoplayIntent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, playRequestCode);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request goes as a DOWNLOAD intent, which also
                            // starts the service.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            AnalyticsManager.sendEvent("Podcast", "Play", "Podcast10529");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CONTEXT_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.source.isLiveStream()) {
                        // A plain download without autoplay: a queue call when the service is
                        // bound, or a DOWNLOAD intent with AUTOPLAY false when it is not.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.queueDownload(audioItem.uri, false);
                        }
                    }
                }
                break;
            }
            case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it the tap does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Streaming and playing share one path; playTrack decides through the service how the
            // track is played.
            case CONTEXT_GROUP_STREAM:
            case CONTEXT_GROUP_PLAY: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsManager.sendEvent("Podcast", "Play", "Podcast10529");
                break;
            }
            case CONTEXT_GROUP_PAUSE: {
                // Pause is sent only when the service holds this playlist and the chosen row is
                // its current track; any other row is ignored.
                if (audioService != null && playlist != null) {
                    Playlist pl = audioService.getPlaylist();
                    boolean overwriteTracks = playlist.isSamePlaylist(pl);
                    if (overwriteTracks && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setPlaylistChanged(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    Playlist pl = audioService.getPlaylist();
                    boolean overwriteTracks = playlist.isSamePlaylist(pl);
                    if (overwriteTracks && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setPlaylistChanged(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // For the current track the service seeks to 0 and the saved progress is cleared. For
            // any other track only the saved progress is cleared, which needs the cache service.
            // The rows are redrawn only when something changed.
            case CONTEXT_GROUP_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    Playlist pl = audioService.getPlaylist();
                    boolean overwriteTracks = playlist.isSamePlaylist(pl);
                    if (overwriteTracks && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setPlaylistChanged(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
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
            // Deletes the cached file, directly or through a DELETE intent that starts the cache
            // service.
            case CONTEXT_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Before API level 23 (M) this permission is granted at install time, so the check is true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Stores the pending request, then explains the need. OK opens the system screen for this
     * package, and the answer comes back through onActivityResult; cancelling resets the pending
     * pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Take user to adjust permission at "Modify system settings"
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" scheme makes the settings screen open directly on this
                        // app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev331365.app396518"));
                        Podcast10529.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // Cancel - clean up
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * The result code is not used; the permission is checked again, since the settings screen
     * reports no grant. When it was granted, the stored request continues into the storage
     * permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    setRingtoneAfterPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list, restores dialog and refresh state, then either starts a playlist load
     * through the manager or builds the playlist from resources. A load already running in the
     * manager is left to finish and report by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast10529_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the color as not chosen yet.
        if (themeColor == -1) {
            themeColor = FeedHelper.getAccentColor(this);
        }

        boolean trackInfo = false;
        if (savedInstanceState != null) {
            trackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress also counts as track info for the reload decision
            // below.
            trackInfo |= trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no track to auto play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Only when the manager is neither loading nor expanding does the activity decide how to
        // get a playlist.
        if (! Podcast10529_PlaylistManager.isLoadingOrExpanding(this)) {
            // we don't have a playlist so find out if it needs expanding
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast10529_track_types, R.array.Podcast10529_track_files);
            if (playlistExpandable) {
                // this is an expandable playlist
                needRefreshAction = true;
                // reload the saved playlist if it is older than a day, or at once when restoring track info
                long checkPeriod = ! showingTrackInfo && ! trackInfo ? 86400000L : 0L;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; a max age of 0 asks the manager for
                // a load regardless of the saved file's age.
                loadPlaylistIfStale(checkPeriod);
            } else {
                // build the playlist directly from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast10529/podcast_playlist_10";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Podcast10529_track_files,
                        R.array.Podcast10529_track_titles, R.array.Podcast10529_track_descriptions,
                        R.array.Podcast10529_track_types);
                loaded.expandMode = Playlist.ExpandMode.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The id lets isSamePlaylist match this list with the copy the audio service
                // holds.
                loaded.id = "com.mivorio.dev331365.app396518.Podcast10529_Episode";
                playlist = loaded.build();
                updateAdapter();
            }
        } else {
            // when not restoring, work out again whether the playlist is expandable
            if (savedInstanceState == null) {
                // The chained assignment sets both flags to the same result.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast10529_track_types, R.array.Podcast10529_track_files);
            }
            // Shows the refresh progress when an expansion is already under way in the manager.
            if (Podcast10529_PlaylistManager.isExpanding(this)) {
                // show the refresh progress while the manager is working
                showRefreshAction();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader2.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display can be absent, in which case the rotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Takes the shuffle mode from the local playlist, else from the bound service, else
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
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
     * Stores the text so onSaveInstanceState can keep it, and looks the view up lazily because
     * onStop and playTrack clear the cached reference.
     */
    private void setStatusText(String newStatusText) {
        statusText = newStatusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newStatusText);
        }
    }

    /**
     * Looks up the time view lazily, since it may be absent from the layout.
     */
    private void setTimeText(String time) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * Creates the adapter on the first call, passing this activity as its three listeners, or
     * swaps in the current playlist and cache. It then restores the scroll position and runs a
     * pending auto play once the service is known.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast10529));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSnapshot(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean overwriteTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different playlist, so a
                // paused episode of this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && ! overwriteTracks)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed whether or not it played, so a later call does
                // not try again.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean overwriteTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! overwriteTracks)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method ends here, so autoPlayPending is not touched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager to load the saved playlist file unless it is older than the given age. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long maxAgeInMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev331365.app396518.Podcast10529.PlaylistManager.action.LOAD", null,
                this, Podcast10529_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", "Podcast10529_playlist.json");
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty list that carries the id, modes and path, then asks it to
     * expand the resource arrays and save the result. The refresh progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives, or until onStop.
     */
    private void refreshPlaylistFromManager() {
        Intent intent = new Intent("com.mivorio.dev331365.app396518.Podcast10529.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast10529_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast10529/podcast_playlist_10";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = "com.mivorio.dev331365.app396518.Podcast10529_Episode";
        Podcast10529_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast10529_track_files);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast10529_track_titles);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast10529_track_descriptions);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast10529_track_types);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", "Podcast10529_playlist.json");
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Hands a newly loaded playlist to the audio service while keeping the service's place in it.
     * If the service holds a different list, it is left alone. For example, if the service's index
     * 3 no longer holds its current item and that item sits at index 5 of the new list, the new
     * list's current index becomes 5. The service's playback state is always copied.
     */
    private void syncPlaylistFromService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is still the service's
                    // current item; otherwise the item is searched by identity, then by uri.
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Handles playlist manager broadcasts, replacing the shared playlist and updating the service,
     * list and menu.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev331365.app396518.Podcast10529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares the service with the old
                // list. It is true only with a bound service that has no playlist or holds this
                // one, which also keeps the later audioService call from running on null.
                boolean reloadService = false;
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    reloadService = pl == null || pl.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Podcast10529_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistFromService(playlist);
                    updateAdapter();
                    // A loaded list is saved back. An expanded list is not saved here, because the
                    // expand request already asked the manager to save.
                    savePlaylist();
                    if (reloadService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev331365.app396518.Podcast10529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist not in memory or on disk so refresh from manager
                refreshPlaylistFromManager();
            } else if ("com.mivorio.dev331365.app396518.Podcast10529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reloadService = false;
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    reloadService = pl == null || pl.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Podcast10529_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistFromService(playlist);
                    updateAdapter();
                    if (reloadService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            } else if (! "com.mivorio.dev331365.app396518.Podcast10529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev331365.app396518.Podcast10529.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds the audio and cache services and registers the receivers. Each step is guarded so a
     * repeated start does not bind or register twice, and onStop undoes every step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        Intent intent;
        if (! audioBound && ! audioBindRequested) {
            audioBindRequested = true;
            // Binding with BIND_AUTO_CREATE creates the audio service if needed; it is not
            // explicitly started here.
            intent = new Intent("com.mivorio.dev331365.app396518.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (! cacheBound && ! cacheBindRequested) {
            cacheBindRequested = true;
            intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well as binding it keeps it alive when onStop unbinds,
            // so downloads can continue.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_ADJUST_WITH_ACTIVITY | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && cacheService != null) {
            // On an already bound cache service the cache files are pointed at again, as the
            // connection callback would do.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Podcast10529_cache.dat");
        }

        // All four receivers are local broadcasts, registered only when null; onStop unregisters
        // them and sets them back to null.
        if (cacheReceiver == null) {
            IntentFilter uiFilter = new IntentFilter("com.mivorio.dev331365.app396518.AudioCache.broadcast.DOWNLOADED");
            uiFilter.addAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.STATUS_CHANGE");
            uiFilter.addAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.ALREADY_IN_CACHE");
            uiFilter.addAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.DELETED");
            uiFilter.addAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.LOADED");
            uiFilter.addAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.CANCELLED");
            uiFilter.addAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.ERROR");
            uiFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, uiFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app396518.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev331365.app396518.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev331365.app396518.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev331365.app396518.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev331365.app396518.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev331365.app396518.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app396518.Podcast10529.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev331365.app396518.Podcast10529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev331365.app396518.Podcast10529.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev331365.app396518.Podcast10529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev331365.app396518.Podcast10529.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // both broadcasts are currently ignored
            if (! "com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev331365.app396518.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Loads the content ad again once the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader2.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * True when the bound service holds the same playlist as this screen, whether or not it is
     * playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A new task is created each time, because an AsyncTask can run only once. The earlier task
     * is cancelled.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute(new Void[0]);
        }
    }

    /**
     * Reads the field once into a local so that onStop clearing it between the null check and the
     * use cannot cause a null access; the sync task calls this from a worker thread.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFullPath(fileName)).exists();
    }

    /**
     * Saves the expandable playlist unless the manager reports it saved, cancels the sync task
     * before the cache service is cleared, and unbinds both services. It then unregisters the
     * receivers and drops views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && Podcast10529_PlaylistManager.getStatus(this) != PlaylistStatus.SAVED) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter stops reading the cache before the cache is saved and the service is
        // unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are dropped so they are looked up again after a restart.
        titleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    /**
     * With the refresh item available, the progress layout replaces its icon. Otherwise the
     * request is remembered so onCreateOptionsMenu can apply it once the menu exists.
     */
    private void showRefreshAction() {
        boolean forceRefresh = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            forceRefresh = false;
        }
        startProgressWhenActionReady = forceRefresh;
    }

    /**
     * Restores the refresh icon and cancels any remembered progress request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Publishes the playlist through the manager's static setter before sending SAVE, since the
     * intent carries only the file name; the manager takes the list from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev331365.app396518.Podcast10529.PlaylistManager.action.SAVE", null,
                this, Podcast10529_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev331365.app396518.PlaylistManager.extra.FILENAME", "Podcast10529_playlist.json");
        Podcast10529_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the dialog, refresh and status state read back in onCreate. The scroll offset is read
     * from the live view only while the info dialog is shown, and onCreate then defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only for an expandable playlist: an expansion that finished while stopped is fetched again,
     * and a saved list is reloaded if older than a day. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader2.onActivityRestart();
            PlaylistStatus status = Podcast10529_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromManager();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list position each time the screen leaves the foreground, so
        // restoreScrollPosition has a value after the next adapter update.
        saveScrollPosition();
        configRetained = false;
    }

    /**
     * Scrolls to the index stored by saveScrollPosition, or to 0 when nothing is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lp = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lp);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and NO_POSITION (-1)
     * comes back. The playlist's playback state name and current index are stored too.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Keeps the share icon always in the action bar or removes it, and keeps the refresh item only
     * when a refresh is possible. A remembered progress request is applied now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Shows goto-current-track only when the service holds this playlist and the playlist has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (playlistChanged && currentTrack != -1) {
                    enabled = true;
                }
            }
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Opens the episode screen at the current track; the playlist is published through the
            // manager so the new screen can read it, and CLEAR_TOP reuses an existing instance in
            // the task. Otherwise a toast reports that there is no current track.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (samePlaylist && currentTrack != -1) {
                        intent = new Intent(this, Podcast10529_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast10529_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            case R.id.refresh: {
                // The position is saved first so the list returns to it when the refreshed
                // playlist reaches updateAdapter.
                saveScrollPosition();
                refreshPlaylistFromManager();
                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsManager.sendEvent("Podcast", "Refresh", "Podcast10529");
                AnalyticsManager.sendServiceEvent("Podcast", "Refresh", null);
                return true;
            }
            // The repeat items are consumed only with a playlist; otherwise they fall through to
            // the base handler.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }
            case R.id.share: {
                // Prefers the service's now-playing text plus the current item's uri, then the
                // playlist's current item. Otherwise the source name is shared. The placeholder
                // no_track text is not shared.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && ! nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                String emailBody = shareText.length() == 0
                        ? getString(R.string.listening_to, FeedHelper.getSourceName(this, themeColor)) : shareText;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, emailBody);
                startActivity(intent);
                return true;
            }
            // The shuffle items change the mode, then also fall through to the base handler.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once per id by the managed dialog API; the dialog is reused until removeDialog
     * discards it, and onPrepareDialog refills it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and discards the dialog, so the
                // next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog from the stored fields, or starts the info fetch for the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title is replaced by the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown or hidden together, only when
                // its text is non-empty; the album, year, status and description sections repeat
                // this rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The offset is applied in a post so it runs after the dialog's layout;
                        // the offset is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    // A live stream is queried only when its uri differs from lastBadHtml;
                    // otherwise the dialog opens at once with empty stats.
                    if (isNewBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(StreamStats stats) {
                                showTrackInfo(audioItem, stats);
                            }
                        };
                        OnlineInfoTask streamTask = new OnlineInfoTask(streamCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamStats.empty());
                    return;
                }
                trackInfoItem = audioItem;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(StreamStats stats) {
                        showTrackInfo(audioItem, stats);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder "pod" and uri "a.mp3" give "pod/a.mp3"; a null or
                        // empty folder leaves just "a.mp3".
                        String path = folder != null && ! "".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // A missing asset still opens the dialog, with empty stats, through a post
                        // to the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, StreamStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask fileTask = new StreamInfoTask(callback);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{audioItem.uri});
                return;
            }
            // The dialog is removed in a post rather than at once, because this runs while the
            // dialog is being prepared.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                });
            }
            AnalyticsManager.sendServiceEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * -1 means no color was found, so the earlier swatch color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int lightMutedColor, int eStatus) {
        if (lightMutedColor != -1) {
            swatchColor = lightMutedColor;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        AudioService as;
        if (id == R.id.play) {
            as = audioService;
            if (as != null) {
                // Play hands the whole playlist to the service and starts at its current index,
                // which is 0 when there is no playlist.
                as.setPlaylist(playlist);
                as.playerType = 2;
                Intent intent = new Intent(as.getPlayAction(), null, this, as.getClass());
                int currentTrack = 0;
                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsManager.sendEvent("Podcast", "Play", "Podcast10529");
            }
        } else if (id == R.id.pause) {
            as = audioService;
            if (as != null) {
                Intent intent = new Intent(as.getPauseAction(), null, this, as.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            as = audioService;
            if (as != null) {
                Intent intent = new Intent(as.getStopAction(), null, this, as.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist the service moves to the previous track.
            // Otherwise only the local current index moves and the rows are redrawn.
            if (isCurrentPlaylistPlaying()) {
                as = audioService;
                Intent intent = new Intent(as.getPreviousAction(), null, this, as.getClass());
                startService(intent);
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
            if (isCurrentPlaylistPlaying()) {
                as = audioService;
                Intent intent = new Intent(as.getNextAction(), null, this, as.getClass());
                startService(intent);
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
            Playlist.ShuffleMode shuffle;
            String message;
            // Toggles between SEQUENTIAL and SHUFFLE based on the mode getShuffleMode reports.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffle, message);
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for each
            // step; without a playlist it starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                default:
                    break;
            }
        }
    }

    /**
     * Updates the list and player views from audio service broadcasts, but only while the service
     * holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // texts and size won't change if not playing the current playlist
            if (! isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev331365.app396518.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev331365.app396518.extra.STATE");
                intent.getIntExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev331365.app396518.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position from the broadcast, 0 when absent, drives both the bar and the
                // time text.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev331365.app396518.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                }
            } else if (! "com.mivorio.dev331365.app396518.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && ! "com.mivorio.dev331365.app396518.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev331365.app396518.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts by redrawing rows, showing toasts or resyncing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev331365.app396518.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev331365.app396518.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev331365.app396518.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FROM_URI");
                if (from != null && from.length() > 0 && playlist != null) {
                    playlist.indexOfUri(from);
                }
            } else if ("com.mivorio.dev331365.app396518.AudioCache.broadcast.DELETED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FROM_URI");
                // The deletion toast appears only for a uri that belongs to this playlist.
                if (from != null && from.length() > 0 && playlist != null && playlist.indexOfUri(from) != -1) {
                    Toast.makeText(Podcast10529.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev331365.app396518.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FILENAME");
                // A reload of either the shared cache file or this activity's own file triggers a
                // resync and a redraw.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast10529_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (! "com.mivorio.dev331365.app396518.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev331365.app396518.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast10529.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, meaning it is readable and
     * writable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing telephony manager is treated as a phone; PHONE_TYPE_NONE means a device without a
     * phone radio, which cannot take a ringtone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stops any fetch and drops the service reference before the base class tears the activity
     * down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Makes the track current, hands the playlist to the service and starts playback, resuming
     * from the saved progress when it is 0 or more. Nothing is sent when the adapter yields no
     * item for the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistChanged(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                int savedPosition = cacheService.getProgress(ai.uri);
                if (savedPosition >= 0) {
                    intent.putExtra("com.mivorio.dev331365.app396518.extra.SEEK_TO", savedPosition);
                }
            }
            startService(intent);
            // The title view is looked up again on its next use.
            titleView = null;
            // Binding with the play intent lets the connection callback deliver the service if it
            // is not bound yet.
            if (! audioBound) {
                audioBindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row through the ad helper, publishing the playlist
     * through the manager; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast10529_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast10529_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader2.startActivityWithAd(this, new IntentWrapper(this, intent));
    }

    /**
     * Builds a row's menu with the action as group id and the track index as item id. Without the
     * cache service only share can appear. Downloadable remote tracks not yet cached get download,
     * stream and transport entries; other tracks get play, transport and delete entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || ! playlist.isValidIndex(index)) return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            boolean isPlayingTrack = true;
            if (item != null && item.isDownloadable() && ! item.isLocalFile() && ! cacheService.isCached(item.uri)) {
                if (downloadEnabled) {
                    CacheItem.CacheState status;
                    // Downloads are offered only when the entry is not queued, downloading,
                    // downloaded or playing.
                    boolean enabled = cacheService != null
                            && (status = cacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING;
                    if (enabled) {
                        // Download-and-play is left out while the track is streaming, leaving just
                        // the plain download.
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXT_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                    }
                }
                boolean isDownloading2 = cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                if (isDownloading2) {
                    menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState streamStatus;
                // Stream is offered only when the track is not streaming, downloading, downloaded
                // or playing.
                boolean isNotDownloading2 = cacheService != null
                        && (streamStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                        && streamStatus != CacheItem.CacheState.DOWNLOADING
                        && streamStatus != CacheItem.CacheState.DOWNLOADED
                        && streamStatus != CacheItem.CacheState.PLAYING;
                if (isNotDownloading2) {
                    menu.add(CONTEXT_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                }
                // isPlayingTrack stays true only with a bound service holding this list whose
                // current index is this row, so the audioService calls below do not run on null.
                boolean overwriteTracks = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                if (! overwriteTracks || ! playlist.isCurrentIndex(index)) {
                    isPlayingTrack = false;
                }
                if (isPlayingTrack && audioService.isPlaying()) {
                    menu.add(CONTEXT_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                }
                if (isPlayingTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CONTEXT_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(CONTEXT_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean overwriteTracks = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                if (! overwriteTracks || ! playlist.isCurrentIndex(index)) {
                    isPlayingTrack = false;
                }
                // The state comes from the playlist, which syncPlaylistFromService keeps in step
                // with the service.
                AudioService.PlaybackState state = playlist.playbackState;
                if (! isPlayingTrack || state != AudioService.PlaybackState.Playing) {
                    menu.add(CONTEXT_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                }
                if (isPlayingTrack) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(CONTEXT_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(CONTEXT_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(CONTEXT_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }
                if (item != null && cacheService.isCached(item.uri)) {
                    menu.add(CONTEXT_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Checks in order that storage is mounted, the playlist and item exist, the track is not a
     * live stream, and a ringtone is set only on a phone. It then hands the item, folder and sound
     * kind to SetRingtoneService, and each failed check shows its own toast.
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ai = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (ai != null) {
                    if (ai.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeSoundType(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (! isPhoneDevice() && type == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.AUDIO_ITEM", ai);
                    intent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev331365.app396518.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeSoundType(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the label used in the error toasts; callers pass only the three sound kind
     * constants.
     */
    private String describeSoundType(int type) {
        switch (type) {
            case RINGTONE_TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RINGTONE_TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RINGTONE_TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                break;
            }
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    // checks the cached files against the playlist and the player's state in the background
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {}

        /**
         * Runs on a worker thread and reads playlist and audioService directly; cacheService is
         * read once into a local at the start.
         * onStop cancels the task before clearing cacheService. The loops check isCancelled() for
         * every item, so a cancel stops the work between tracks. Returns whether any cache entry
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Reconciles each playlist item with its cache entry. A persistent entry whose file is
            // gone, or with the cache disabled, loses persistence; a downloaded entry becomes
            // persistent if its file exists, else goes back to NONE.
            boolean changed = false;
            AudioCacheService cacheService = Podcast10529.this.cacheService;
            if (playlist != null && cacheService != null) {
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list the current item is AudioItem.empty(),
                    // and the play-state updates below also need samePlaylist.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.persistent) {
                                    if (! (storageReady && isCachedFileOnDisk(cacheItem.fileName))) {
                                        cacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && isCachedFileOnDisk(cacheItem.fileName)) {
                                        cacheService.setPersistent(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are queued again when auto download is allowed,
                                // except live streams and items that cannot be downloaded.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && ! audioItem.source.isLiveStream()) {
                                        cacheService.queueDownload(audioItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (! samePlaylist || ! isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its live state from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused.
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; play states are left as they
                    // are.
                    int count = playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.persistent) {
                                    if (storageReady && isCachedFileOnDisk(cacheItem.fileName)) {
                                        // An entry that already matches its file is skipped, so it
                                        // does not count as a change.
                                        continue;
                                    }
                                    cacheService.setPersistent(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && isCachedFileOnDisk(cacheItem.fileName)) {
                                        cacheService.setPersistent(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the boxed Boolean from doInBackground; the rows are redrawn only when
            // the task was not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (! isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
