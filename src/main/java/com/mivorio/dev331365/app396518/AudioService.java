/*
 * Runs one MediaPlayer at a time over the tracks of a Playlist, driven by start intents and by
 * screens bound through ServiceBinder. A play request either resumes the paused track, plays an
 * index, or first asks for another playlist to be loaded and waits until onPlaylistLoaded is
 * called. play picks the source in this order: a downloaded copy in the shared cache file, a
 * bundled asset, then the uri itself, and prepares it asynchronously. onPrepared starts playback
 * and enters the foreground, onCompletion advances through the playlist, and onError stops. Every
 * state change is mirrored on the playlist and broadcast locally.
 */
package com.mivorio.dev331365.app396518;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer, started with the actions PLAY (extras
 * TRACK_INDEX, PLAYER_TYPE, SEEK_TO, PLAYLIST_ID, PLAYLIST_MANAGER_PREFIX, TITLE,
 * PLAYLIST_LOAD_INTENT), PAUSE, STOP, NEXT and PREV, and bound (action START) by the screens.
 * Every change is sent as a local broadcast: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED and ERROR. While a track plays, a notification reopens the
 * playlist's screen with the extra fromNotification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String PACKAGE = "com.mivorio.dev331365.app396518.";
    static final String ACTION = PACKAGE + "audio.action.";
    static final String EXTRA = PACKAGE + "extra.";
    static final String BROADCAST = PACKAGE + "broadcast.";
    private static final String CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 0x4155;
    /** The shared cache file of the screens, whose downloads play instead of the stream. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Set in onCreate and cleared in onDestroy only if it is still this object, so the static
     * playlist callbacks reach the running service or nothing.
     */
    private static AudioService instance;

    /** 3 for a radio screen's list, 2 for a podcast's. */
    public int playerType;
    /**
     * Stays -1 until a track is played; after that, play keeps it equal to the playlist's current
     * index.
     */
    public int currentTrackIndex = -1;
    public PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer; start, pause, seek, position and duration all wait
     * for it.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean cachedPlayback;
    /**
     * Set by setPlaylist when the list differs. While true, a PLAY for the paused track starts it
     * again instead of resuming.
     */
    private boolean playlistChanged;
    private boolean autoPlay = true;
    /**
     * Position in ms that onPrepared applies before starting; 0 means from the beginning.
     */
    private int pendingSeek;
    private String nowPlayingText = "";
    /**
     * Holds the play request while PLAYLIST_LOAD_INTENT loads another list; onPlaylistLoaded uses
     * it when the loaded id matches.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private int pendingSeekTo;
    /**
     * Main-thread handler that the static callbacks post to, so their changes run on the same
     * thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches none of the branches, so the call only
        // returns.
        String action = intent != null ? intent.getAction() : null;
        // Read only when present, so PAUSE, STOP, NEXT and PREV intents keep the current type.
        if (intent != null && intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        if (getPlayAction().equals(action)) {
            onPlayRequest(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // A negative result from next means there is no track to move to, and the current one
            // is left as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL) >= 0) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous() >= 0) {
                play(playlist.getCurrentIndex(), 0);
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX (else the playlist's current track); the paused track resumes. A request
     * for another playlist (PLAYLIST_ID) first has that list loaded through PLAYLIST_LOAD_INTENT.
     */
    private void onPlayRequest(Intent intent) {
        // Without TRACK_INDEX, this is the playlist's current track, or 0 when no list is held.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // A different or absent list defers playback: the request is stored, the title is shown as
        // the now-playing text, and the load intent is sent. Playback then starts from
        // onPlaylistLoaded.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingSeekTo = seekTo;
            String title = intent.getStringExtra(EXTRA + "TITLE");
            setNowPlayingText(title != null ? title : "");
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                broadcastError(getString(R.string.error_unable_to_start_audio_service));
            }
            return;
        }
        // A negative index, such as a current index of -1, becomes the first track.
        if (index < 0) {
            index = 0;
        }
        // Resumes only the same paused track of an unchanged list; anything else restarts at
        // seekTo.
        if (playbackState == PlaybackState.Paused && index == currentTrackIndex && !playlistChanged) {
            resume();
        } else {
            play(index, seekTo);
        }
    }

    private void play(int index, int seekTo) {
        // If no list is held, or getItem returns null for the index, the request ends silently.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player is released before the new one is made, which also leaves the foreground
        // until onPrepared starts the new track.
        releasePlayer();
        playlistChanged = false;
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        pendingSeek = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setNowPlayingText(item.title.length() > 0 ? item.title : item.uri);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        try {
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
            // A cached copy in the screens' shared cache file is played instead of the source, and
            // the track then does not count as streaming.
            cachedPlayback = cache != null && cache.isCached(item.uri);
            streaming = !cachedPlayback && item.isRemote();
            if (cachedPlayback) {
                player.setDataSource(cache.getFilePath(item.uri));
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets are looked up under the playlist's folder when it has one; folder music
                // and uri a.mp3 open music/a.mp3.
                AssetFileDescriptor file = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The descriptor can be closed as soon as setDataSource returns.
                file.close();
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad source or path leaves the service stopped and broadcasts ERROR with the track
            // title.
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.unable_to_play, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // The seek is issued before start, so playback begins at the requested position.
        if (pendingSeek > 0) {
            mediaPlayer.seekTo(pendingSeek);
        }
        resume();
    }

    private void resume() {
        // Does nothing until the player is prepared. Each start re-enters the foreground with a
        // notification built from the current now-playing text.
        if (player != null && prepared) {
            player.start();
            setState(PlaybackState.Playing);
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void pause() {
        // Only a playing track is paused, and the foreground notification stays up while paused.
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        // Ends the service once no screen is bound to it.
        stopSelf();
    }

    /** An ended track repeats, or the next one plays; past the end of the list playback stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With autoPlay off, every finished track stops the service; a negative next index also
        // stops it.
        if (autoPlay && playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC) >= 0) {
            play(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Read before setState(Stopped), because getCurrentItem returns null once the state is
        // Stopped.
        AudioItem item = getCurrentItem();
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.unable_to_play, item != null ? item.title : ""));
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
        cachedPlayback = false;
        // play also calls this between tracks, so the notification is removed each time the track
        // changes.
        stopForeground(true);
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // The state is set first, so a Stopped broadcast carries a null CURRENT_ITEM.
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The playing notification; tapping it reopens the playlist's screen. */
    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; creating one again with the same id
        // does not make a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Opens activityClassName, or, when that is empty, uses the playlist id as the class name.
        Intent open = new Intent().setClassName(this, playlist.activityClassName.length() > 0 ? playlist.activityClassName : playlist.id);
        open.putExtra("fromNotification", true).putExtra("TRACK_INDEX", currentTrackIndex);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an existing pending
        // intent, so a tap carries the latest track index. FLAG_IMMUTABLE is added from API 23.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
                .build();
    }

    /** A manager loaded a playlist: a play request that waits for it plays now. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Takes only the list this service is waiting for; a load for any other id, or
                    // one that arrives after the wait is cleared, is ignored.
                    if (loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrackIndex, service.pendingSeekTo);
                    }
                }
            });
        }
    }

    /** A manager expanded a playlist: a stopped service lets go of the old list, so its screen hands over the new one. */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Lets go only of this same object, and only while stopped; a playing or
                    // paused list is kept.
                    if (service.playlist == expanded && service.playbackState == PlaybackState.Stopped) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** A list other than the one held (another id) makes the next PLAY start afresh instead of resuming. */
    public void setPlaylist(Playlist newPlaylist) {
        // Also true when no list was held, so the first PLAY after such a handover starts afresh.
        playlistChanged = playlist == null || !playlist.isSamePlaylist(newPlaylist);
        playlist = newPlaylist;
    }

    /** Whether the list just handed over is a different one; false keeps a paused track resumable. */
    public void setPlaylistChanged(boolean changed) {
        playlistChanged = changed;
    }

    /** Whether an ended track is followed by the next one. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREV";
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    /** A track is loaded: playing, paused or being prepared. */
    public boolean hasTrack() {
        return playbackState != PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Playing a remote track over the network. */
    public boolean isStreaming() {
        return streaming && hasTrack();
    }

    /** Playing a downloaded copy from the cache. */
    public boolean isCachedPlayback() {
        return cachedPlayback && hasTrack();
    }

    public int getPlayerType() {
        return playerType;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /** Length in ms, -1 when no track is prepared. */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    public AudioItem getCurrentItem() {
        // Null when stopped or when no list is held.
        return playlist != null && hasTrack() ? playlist.getItem(currentTrackIndex) : null;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a list the call is dropped; the mode is not kept for the next list.
            playlist.repeatMode = repeatMode;
        }
    }

    public void seekTo(int position) {
        // Ignored while preparing; a start position has to be passed as SEEK_TO instead. The
        // broadcast carries the requested position and the track's uri.
        if (player != null && prepared) {
            player.seekTo(position);
            AudioItem item = getCurrentItem();
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position)
                    .putExtra(EXTRA + "FILE", item != null ? item.uri : ""));
        }
    }
}
