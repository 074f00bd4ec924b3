/*
 * Keeps an in-memory map of cached audio items for one current cache file and runs the work around
 * it through helper services started by intent: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read cache files, and AudioCacheUpdater records downloads that belong
 * to a different cache file. Four local broadcast receivers take those services' results and
 * update item status, the set of uris in flight, the download counter and the foreground
 * notification, then re-broadcast AudioCache events to listeners. The static cacheMaps table hands
 * maps between this service and the saver or loader by cache filename. lastChangeTime and
 * lastSaveTime track unsaved changes, savingFile and loadingFile keep a second save or load of the
 * same file from starting, and queuedLoadFile holds a load to run once a save ends. onCreate must
 * run first, since it creates the broadcast manager and registers the receivers, and onDestroy
 * unregisters them and saves any pending changes.
 */
package com.mivorio.dev331365.app396518;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev331365.app396518.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AdLoader so onBind can hand this instance to clients through a ServiceBinder. Most
 * public final methods forward to currentMap and return an empty or negative value when it is
 * null. In this file, currentMap becomes null only in onDestroy.
 */
public class AudioCacheService extends Service implements AdLoader {

    /**
     * Null until onCreate assigns it. Every broadcast method and the status callback use it, so
     * they depend on onCreate having run.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null only between its registration in onCreate and its removal in
     * onDestroy. onCreate checks for null so that no receiver is registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set to the current time on every status change of the current map and after each load or
     * merge. It is compared with lastSaveTime to decide whether a save is due.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save starts, not when it ends, and copied into lastSaveTime only when the saver
     * reports SAVED. A change made while the save is running therefore still counts as unsaved.
     * Example: a change at 1000 and a save started at 1200 leave nothing unsaved after SAVED, but
     * a further change at 1300 still gives 1300 > 1200.
     */
    private long saveStartTime;
    /**
     * An empty value means no cache file has been selected yet. setCurrentFile treats that case by
     * merging into the chosen file instead of saving first.
     */
    private String currentFile = "";
    /**
     * Name of the file being saved. startSaver refuses to start a save for this same name again,
     * and the saver receiver ignores results for any other name. It is reset to an empty string
     * when a save finishes and in onCreate and onDestroy.
     */
    private String savingFile;
    /**
     * Name of the file being loaded. startLoader uses it to skip a repeat load, and the loader's
     * CANCELLED, ERROR and FILE_NOT_FOUND results are acted on only when they name it.
     */
    private String loadingFile;
    /**
     * A non-empty value is a load waiting for the current save to end. Each saver outcome starts
     * it and then clears it. startLoader and the LOADED handler also clear it when they handle the
     * same name.
     */
    private String queuedLoadFile = "";
    /**
     * Attached to every map this service creates or selects. A successful deletion goes out as a
     * DELETED broadcast with the key and path. A failed one goes out as an ERROR broadcast
     * carrying a formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if(success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Static, so it outlives any single service instance. It is keyed by cache filename and
     * created lazily by putCacheMap as a ConcurrentHashMap. startSaver stores the map here under
     * the same name it puts in the saver intent.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Created eagerly with the default size. onCreate attaches statusCallback to it, and this
     * field is set to null in onDestroy.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Counts foreground starts. startForegroundNotification adds one, and each finished, cancelled
     * or failed download that this service tracked removes one. The value is clamped at zero.
     * Example: two downloads give 2; the first DOWNLOADED leaves 1 and the service stays in the
     * foreground; the second reaches 0, which triggers saveIfChanged and stopForeground(true).
     */
    private int activeDownloads;
    /**
     * The foreground start and the progress updates share this id, so progress replaces the
     * content of the same notification.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;
    /**
     * Built once and then reused. Progress updates mutate it with setContentText and setProgress
     * before each build.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Uris whose downloads this service started. The field is set back to null whenever the last
     * uri is removed, and isDownloading treats null as empty.
     */
    private Set<String> downloadingUris;
    /**
     * When non-null, this listener receives every status change after the STATUS_CHANGE broadcast
     * has been sent.
     */
    private CacheListener statusListener;
    /**
     * Installed as statusCallback on each map this service uses. Any item status change updates
     * lastChangeTime, which marks the cache as unsaved. It then broadcasts STATUS_CHANGE with the
     * state name and the item key.
     */
    private CacheListener statusCallback = new CacheListener() {
        @Override
        public void onStatusChanged(String key, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev331365.app396518.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev331365.app396518.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if(statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Each AudioCacheMap this service creates gets this value. It is static, so field initializers
     * such as currentMap's can use it.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * The increment comes before startForeground and is balanced by the decrements in the
     * receivers. Repeated calls reuse NOTIFICATION_ID, so the existing notification is updated and
     * no second one is added.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * With a live instance, saving happens directly and only if something changed. Otherwise a
     * SAVE_CACHE intent with ONLY_IF_CHANGED is sent through the application context. It has no
     * FILENAME extra, so onStartCommand falls back to currentFile.
     */
    static void requestSaveCache(Context context, AudioCacheService s) {
        if (s != null) {
            s.saveIfChanged();
        } else {
            Intent intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev331365.app396518.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Ignores a null or empty filename. A null map removes that name's entry. The table is created
     * on the first call.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if(cacheMaps != null) {
                if(map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Writes a boolean "notfound_"+filename flag to the private "AudioCacheService" preferences
     * using apply, which writes asynchronously. mergeAndDeleteFile reads the same key to skip
     * files. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Does nothing for a null or empty name, a null map, or a name already being saved. The map is
     * placed in cacheMaps under the filename, and savingFile and saveStartTime are set, all before
     * the saver starts. ContextCompat.startForegroundService uses startForegroundService on API 26
     * and later, and startService before that.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            i.putExtra("com.mivorio.dev331365.app396518.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * When no map is stored under filename, a fresh empty map becomes current, is registered under
     * that name, and a loader is started to fill it. The previous currentMap is simply replaced.
     * When a map exists, this service's listeners are reattached to it. With saveCurrent, and if
     * it differs from currentMap, the current items are merged into it via mergeFrom before it
     * becomes current. currentFile is updated in both cases.
     */
    private void selectCacheFile(String filename, boolean saveCurrent) {
        AudioCacheMap cacheMap = getCacheMap(filename);

        if (cacheMap == null) {
            currentMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            currentMap.statusCallback = statusCallback;
            AudioCacheService.putCacheMap(filename, currentMap);
            startLoader(filename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusCallback = statusCallback;
            if (saveCurrent && currentMap != null && cacheMap != currentMap) {
                cacheMap.mergeFrom(currentMap);
            }
            currentMap = cacheMap;
        }
        currentFile = filename;
    }

    /**
     * Returns null for a null or empty name, before the table exists, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Saves currentFile with currentMap only when lastChangeTime is later than lastSaveTime.
     * startSaver ignores the call while currentFile is still empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentFile, currentMap);
        }
    }

    /**
     * Sent by downloadFile when the item is cached and its file exists on disk, in place of a
     * download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.ALREADY_IN_CACHE");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", fromUri);
        result.putExtra("com.mivorio.dev331365.app396518.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Example: lastChangeTime 1300 and lastSaveTime 1200 return true. Equal values return false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Android instantiates services through a public no-argument constructor.
     */
    public AudioCacheService() {
    }

    /**
     * The channel id "audio_cache" matches the channel onCreate creates on API 26 and later.
     * setOnlyAlertOnce stops repeated progress updates from alerting again, and setOngoing keeps
     * the notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The map saved is always currentMap, even when filename names a different cache file.
     */
    private void saveFile(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Creates the set on first use. Adding a uri that is already present has no effect.
     */
    private void addDownloading(String uri) {
        if(downloadingUris == null) {
            downloadingUris = new ArraySet<String>();
        }
        downloadingUris.add(uri);
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to another cache file. SAVED fires any autoplay intent and broadcasts
     * DOWNLOADED. All three outcomes release the uri from tracking and the counter, but only when
     * this service was tracking that uri.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev331365.app396518.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.PATH");
                    // The pending intent from the original download request is fired once the item
                    // is recorded. PendingIntent.send throws CanceledException when the intent is
                    // no longer valid, and that case is ignored.
                    if(intent.getBooleanExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Only a tracked uri lowers activeDownloads. An untracked one still produces
                    // the DOWNLOADED broadcast but leaves the counter alone.
                    if(isDownloading(key)) {
                        if(downloadingUris != null) {
                            downloadingUris.remove(key);
                            if(downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // When the last tracked download ends, the counter is clamped to zero,
                        // unsaved changes are written, and stopForeground(true) removes the
                        // notification.
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.mivorio.dev331365.app396518.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.KEY");
                if(key != null && key.length() > 0 && isDownloading(key)) {
                    if(downloadingUris != null) {
                        downloadingUris.remove(key);
                        if(downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if("com.mivorio.dev331365.app396518.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.KEY");
                if(key != null && key.length() > 0 && isDownloading(key)) {
                    if(downloadingUris != null) {
                        downloadingUris.remove(key);
                        if(downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Acts only on results naming savingFile, so results from an earlier save of a different file
     * are ignored. Every outcome clears savingFile, so a later save of the same name can start,
     * and then runs any load that was queued.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev331365.app396518.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    // Uses the start time of the save, so changes made while it ran remain
                    // unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    if(queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if("com.mivorio.dev331365.app396518.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    // The cancellation is re-broadcast with the filename, and lastSaveTime is left
                    // as it was.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if(queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if("com.mivorio.dev331365.app396518.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    // A save error leaves lastSaveTime unchanged, so hasUnsavedChanges stays true
                    // and the next saveIfChanged tries again.
                    broadcastError();
                    savingFile = "";
                    if(queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. The LOADED branch is split on MERGE_AND_DELETE: a merge load folds
     * another cache file into the current one and removes that file, while a normal load installs
     * the map for currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev331365.app396518.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev331365.app396518.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        // The merge applies only to a file other than the current one, and only
                        // once a map for it is present in cacheMaps.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap cacheMap = getCacheMap(filename);

                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.deleteListener = deleteListener;
                                    cacheMap.statusCallback = statusCallback;
                                    // The current items are merged into the loaded map, and that
                                    // map then takes the current file's place: it becomes
                                    // currentMap and is stored under currentFile.
                                    if (cacheMap != currentMap && currentMap != null) {
                                        cacheMap.mergeFrom(currentMap);
                                    }
                                    currentMap = cacheMap;
                                    AudioCacheService.putCacheMap(currentFile, currentMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously and its result
                                // is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                            // The merged cache file is removed without further handling.
                                        }
                                    }).execute(path);
                                }
                                // Flags the name so that mergeAndDeleteFile does not request the
                                // same file again. The name's entry in cacheMaps is then dropped,
                                // since its content now lives under currentFile.
                                markNotFound(AudioCacheService.this, filename);
                                if(filename.length() > 0) {
                                    if(cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                // Bumping lastChangeTime makes the next saveIfChanged write the
                                // merged map under currentFile.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A normal load is applied only when it is for the current file.
                        // selectCacheFile(filename, true) then looks the name up in cacheMaps and
                        // merges the current items into the map stored there if it differs from
                        // currentMap.
                        if (filename.equals(currentFile)) {
                            selectCacheFile(filename, true);
                            if(filename.equals(queuedLoadFile)) {
                                queuedLoadFile = "";
                            }
                            // Marks the cache as changed, so the merged result is saved later, and
                            // clears loadingFile so the same file can be loaded again.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if("com.mivorio.dev331365.app396518.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FILENAME");
                // Only the load being tracked is reported as cancelled.
                if(filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if("com.mivorio.dev331365.app396518.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev331365.app396518.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if("com.mivorio.dev331365.app396518.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev331365.app396518.extra.MERGE_AND_DELETE", false);
                // Merge-load errors are dropped without a broadcast. Normal-load errors are
                // reported only for the tracked file.
                if(!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. Each result is applied when it was started for the current
     * cache file, or when the current map holds its uri. Each branch checks the action
     * independently, so one intent runs at most one of them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.AUDIO_CACHE_FILENAME");
            // Example: a request started while currentFile was "a" carries AUDIO_CACHE_FILENAME
            // "a". After a switch to "b" it no longer matches, and it is applied only if b's map
            // also holds the uri.
            boolean currentFileMatch = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            if ("com.mivorio.dev331365.app396518.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FROM_URI");
                // Marks the item DOWNLOADING, tracks the uri, and re-broadcasts with the target
                // path.
                if(fromUri != null && fromUri.length() > 0 && (currentFileMatch || currentMap.containsItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheState.DOWNLOADING);
                    addDownloading(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.mivorio.dev331365.app396518.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // File downloaded to toPath
                String fromUri = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if (currentFileMatch || currentMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.TO_PATH");
                        // A finished download is made persistent and given the DOWNLOADED status,
                        // and both changes go through the map's status callback.
                        currentMap.setPersistent(fromUri, true);
                        currentMap.setStatus(fromUri, CacheState.DOWNLOADED);
                        if(intent.getBooleanExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Computed before the uri is removed from the set, because isDownloading
                        // would return false afterwards and the counter would never drop.
                        boolean wasDownloading = currentFileMatch || isDownloading(fromUri);
                        if(downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if(wasDownloading) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even after the branch above, so a download started for another
                    // cache file is handed to AudioCacheUpdater whether or not the current map
                    // also holds the uri.
                    if(!currentFileMatch) {
                        // The download belongs to another cache file; let the updater record it there.
                        String toPath = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.TO_PATH");
                        // The updater is started only when the cache filename, the uri and the
                        // target path are all non-empty.
                        if(audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev331365.app396518.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // All original extras are copied first, including any autoplay
                                // data. The cache filename, KEY and PATH are then set explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev331365.app396518.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.mivorio.dev331365.app396518.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev331365.app396518.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Turns download progress into the shared notification. The text is the last path
            // segment, found after the last '/' or, failing that, the last '\\'. Example:
            // "/data/cache/song.mp3" becomes "song.mp3", and a path with neither separator is
            // shown whole.
            if("com.mivorio.dev331365.app396518.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (currentFileMatch || currentMap.containsItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev331365.app396518.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev331365.app396518.extra.TOTAL_BYTES", 0);
                    String filename;
                    String path = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.TO_PATH");
                    if (path == null) {
                        filename = "";
                    } else {
                        filename = path;

                        int i = path.lastIndexOf('/');
                        if(i < 0) {
                            i = path.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            filename = filename.substring(i + 1);
                        }
                    }
                    // The byte counts are narrowed to int for setProgress. Posting with
                    // NOTIFICATION_ID updates the foreground notification.
                    Notification notification = getNotificationBuilder().setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            }

            // Sets the item to CANCELLED. The counter and tracking are released only for a
            // current-file request or a tracked uri, using the same rule as DOWNLOADED.
            if ("com.mivorio.dev331365.app396518.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (currentFileMatch || currentMap.containsItem(fromUri))) {
                    currentMap.setStatus(fromUri, CacheState.CANCELLED);
                    if(currentFileMatch || isDownloading(fromUri)) {
                        if(downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if("com.mivorio.dev331365.app396518.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (currentFileMatch || currentMap.containsItem(fromUri))) {
                    // Sets the item to ERROR before reporting.
                    currentMap.setStatus(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.ERROR_MESSAGE");
                    // A non-empty message goes out as an ERROR broadcast in ERROR_MESSAGE, with the
                    // uri in FROM_URI. Otherwise the generic error with an empty FILE is sent.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        Intent result = new Intent();
                        result.setAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.ERROR");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra("com.mivorio.dev331365.app396518.extra.ERROR_MESSAGE", errorMessage);
                        result.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", fromUri);
                        localBroadcastManager.sendBroadcast(result);
                    } else {
                        broadcastError();
                    }
                    // Releases tracking and the counter in the same way as the CANCELLED branch.
                    if(currentFileMatch || isDownloading(fromUri)) {
                        if(downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns -1 when there is no current map.
     */
    @Override
    public final int getProgress(String url) {
        if (currentMap != null) {
            return currentMap.getProgress(url);
        } else {
            return -1;
        }
    }

    /**
     * These setters do nothing when currentMap is null, which happens only after onDestroy.
     */
    public final void setProgress(String url, int progress) {
        if(currentMap != null) {
            currentMap.setProgress(url, progress);
        }
    }

    public final void updateProgress(String url, int progress, CacheState status) {
        if(currentMap != null) {
            currentMap.updateProgress(url, progress, status);
        }
    }

    public final void setStatus(String url, CacheState status) {
        if(currentMap != null) {
            currentMap.setStatus(url, status);
        }
    }

    /**
     * Used both for this service's own downloads and for items recorded by AudioCacheUpdater.
     */
    final void broadcastDownloaded(String uri, String toPath) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.DOWNLOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", uri);
        result.putExtra("com.mivorio.dev331365.app396518.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(result);
    }

    private void broadcastDownloading(String uri, String toPath) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.DOWNLOADING");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", uri);
        result.putExtra("com.mivorio.dev331365.app396518.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Starts a download without overwriting an existing file and without an autoplay pending
     * intent.
     */
    public final boolean queueDownload(String url, boolean autoplay) {
        return downloadFile(url, false, autoplay, null);
    }

    /**
     * Returns true when a download is already running, when a download request was sent, or when
     * the file is already on disk. In the last case the status is set to READY and
     * ALREADY_IN_CACHE is broadcast. Returns false for an empty url, a missing map, or when
     * CacheSettings disallows downloads. The foreground notification is started with a download
     * request only.
     */
    public final boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A uri already in flight returns true at once, even when overwrite is requested.
        if(isDownloading(url)) {
            return true;
        }
        if(currentMap != null) {
            if(url != null && url.length() > 0) {
                // A download runs when overwrite is set, when the item is not cached, or when it
                // is cached but its file is missing. Example: a cached item whose file was removed
                // from disk is fetched again.
                if(overwrite || !currentMap.isCached(url) || !new File(currentMap.getFilePath(url)).exists()) {
                    String path;
                    if(CacheSettings.isDownloadAllowed()) {
                        currentMap.setStatus(url, CacheState.QUEUED);
                        // mkdirs creates the cache directory if needed. A temporary path is
                        // recorded in the map, while the downloader is given the final file path
                        // as TO_PATH.
                        String parent = currentMap.getCacheDirectory();
                        new File(parent).mkdirs();
                        path = currentMap.getTempPath(url);
                        currentMap.setTempPath(url, path);

                        Intent i = new Intent(this, FileDownloader.class);
                        i.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", url);
                        i.putExtra("com.mivorio.dev331365.app396518.extra.TO_PATH", currentMap.getFilePath(url));
                        i.putExtra("com.mivorio.dev331365.app396518.extra.ACCEPT_HEADER", "audio/*");
                        i.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", autoplay);
                        // The current cache filename goes with the request, so its results can be
                        // matched to that file even if the current file has changed by the time
                        // they arrive.
                        i.putExtra("com.mivorio.dev331365.app396518.extra.AUDIO_CACHE_FILENAME", currentFile);
                        i.putExtra("com.mivorio.dev331365.app396518.extra.TIMESTAMP", System.currentTimeMillis());
                        if(autoplayIntent != null) {
                            i.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        i.putExtra("com.mivorio.dev331365.app396518.extra.OVERWRITE", overwrite);
                        ArrayList<String> mimeTypes = new ArrayList<String>();
                        mimeTypes.add("text/html");
                        i.putStringArrayListExtra("com.mivorio.dev331365.app396518.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                        // The foreground notification and counter increment come first. The uri is
                        // marked as in flight right after startService, so later calls return
                        // through isDownloading.
                        startForegroundNotification(getNotificationBuilder().setContentText("").build());
                        startService(i);
                        addDownloading(url);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // Already cached and present on disk, so the item is marked READY and reported
                    // without a download.
                    String toPath = currentMap.getFilePath(url);
                    currentMap.setStatus(url, CacheState.READY);
                    broadcastAlreadyInCache(url, toPath);
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns NONE when there is no current map.
     */
    @Override
    public final CacheState getStatus(String url) {
        if (currentMap != null) {
            return currentMap.getStatus(url);
        } else {
            return CacheState.NONE;
        }
    }

    /**
     * Returns an empty string when there is no current map, which getFullPath then builds on.
     */
    public final String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getCacheDirectory();
        } else {
            return "";
        }
    }

    final void broadcastDeleted(String uri, String toPath) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.DELETED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", uri);
        result.putExtra("com.mivorio.dev331365.app396518.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(result);
    }

    public final void setPersistent(String key, boolean persistent) {
        if(currentMap != null) {
            currentMap.setPersistent(key, persistent);
        }
    }

    /**
     * Always sends an empty FILE and no message. Listeners get only the fact that an error
     * happened.
     */
    final void broadcastError() {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev331365.app396518.extra.FILE", "");
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Ignores a null or empty name and a name that is already loading. loadingFile is set before
     * the start, so the loader's CANCELLED, ERROR and FILE_NOT_FOUND results can be matched to it.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.mivorio.dev331365.app396518.extra.FILENAME", filename);
            loadingFile = filename;
            startService(i);
            if(filename.equals(queuedLoadFile)) {
                queuedLoadFile = "";
            }
        }
    }

    /**
     * The same value goes into both FILE and FROM_URI. The callers here pass either a cache key or
     * a url.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev331365.app396518.extra.ERROR_MESSAGE", message);
        result.putExtra("com.mivorio.dev331365.app396518.extra.FILE", filename);
        result.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", filename);
        localBroadcastManager.sendBroadcast(result);
    }

    final void broadcastLoaded(String filename) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev331365.app396518.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * filename must be non-null, because length() is called on it directly. The call is skipped
     * when the name is flagged as not found or when it is the current file. Otherwise a loader
     * starts with MERGE_AND_DELETE, and loadingFile is not set, so the merge result is matched by
     * name alone.
     */
    public final void mergeAndDeleteFile(String filename) {
        if(filename.length() > 0) {
            boolean notFound = false;
            if(filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if(prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if(!notFound) {
                if (!filename.equals(currentFile)) {
                    Intent i = new Intent(this, AudioCacheLoader.class);
                    i.putExtra("com.mivorio.dev331365.app396518.extra.FILENAME", filename);
                    i.putExtra("com.mivorio.dev331365.app396518.extra.MERGE_AND_DELETE", true);
                    startService(i);
                }
            }
        }
    }

    /**
     * filename must be non-null. Selecting the current name again does nothing. With no current
     * file, the new file is selected with a merge, so items gathered before any selection are
     * folded into a stored map of that name. Otherwise the current map is stored and saved under
     * the old name, and the switch happens without a merge.
     */
    public final void setCurrentFile(String filename) {
        if(filename.length() > 0) {
            if(currentMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                } else {
                    if (currentFile == null || currentFile.length() <= 0) {
                        selectCacheFile(filename, true);
                        return;
                    } else {
                        putCacheMap(currentFile, currentMap);
                        saveFile(currentFile);
                    }
                }
            }
            selectCacheFile(filename, false);
        }
    }

    /**
     * Returns false for a null uri or when nothing is tracked.
     */
    final boolean isDownloading(String uri) {
        return downloadingUris != null && uri != null && downloadingUris.contains(uri);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. This method changes no state itself. Status
     * and counters are updated only when FileDownloaderReceiver's CANCELLED branch runs.
     */
    public final void cancelDownload(String url) {
        if(currentMap != null) {
            if (url != null && url.length() > 0) {
                CacheState status = currentMap.getStatus(url);
                if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                    Intent i = new Intent("com.mivorio.dev331365.app396518.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    i.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", url);
                    i.putExtra("com.mivorio.dev331365.app396518.extra.TIMESTAMP", System.currentTimeMillis());
                    i.putExtra("com.mivorio.dev331365.app396518.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(i);
                }
            }
        }
    }

    /**
     * Returns false when there is no map, the url is empty, downloads are disallowed, or the item
     * is not cached. Otherwise it returns true before the asynchronous delete finishes, even if
     * the delete later fails or the file path is empty.
     */
    public final boolean deleteCachedFile(final String url) {
        if(currentMap == null || url == null || url.length() <= 0 || !CacheSettings.isDownloadAllowed() || !currentMap.isCached(url)) {
            return false;
        }
        final String filePath = currentMap.getFilePath(url);
        if(filePath != null && filePath.length() > 0) {
            if (new File(filePath).exists()) {
                // The callback reads the currentMap field when it runs, not when the task is
                // created. Success clears persistence, sets READY and broadcasts DELETED. Failure
                // broadcasts an error message.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean success) {
                        if (success) {
                            currentMap.setPersistent(url, false);
                            currentMap.setStatus(url, CacheState.READY);
                            broadcastDeleted(url, filePath);
                        } else {
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                }).execute(filePath);
            } else {
                // A file that is already gone gets the same state changes as a successful delete,
                // but no DELETED broadcast.
                currentMap.setPersistent(url, false);
                currentMap.setStatus(url, CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Falls back to CacheItem.empty() when there is no current map.
     */
    public final CacheItem getCacheItem(String key) {
        if(currentMap != null) {
            return currentMap.getCacheItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean containsItem(String key) {
        if(currentMap != null) {
            return currentMap.containsItem(key);
        } else {
            return false;
        }
    }

    public final boolean isCached(String uri) {
        if(currentMap != null) {
            return currentMap.isCached(uri);
        } else {
            return false;
        }
    }

    public final String getFilePath(String uri) {
        if (currentMap != null) {
            return currentMap.getFilePath(uri);
        } else {
            return "";
        }
    }

    /** The path of a file named fileName in the cache folder. */
    public final String getFullPath(String fileName) {
        // Example: a cache directory "/x/cache" and fileName "a.mp3" give "/x/cache/a.mp3". With
        // no current map the directory is empty, so the result is "/a.mp3".
        return getCacheDirectory() + "/" + fileName;
    }

    public final String getFileUrl(String path) {
        if(currentMap != null) {
            return currentMap.getFileUrl(path);
        } else {
            return "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind wraps this same instance in a new ServiceBinder typed as AdLoader.
        ServiceBinder<AdLoader> binder = new ServiceBinder<AdLoader>(this);
        return binder;
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    /**
     * The notification channel is created on API 26 and later, where notifications need one. It
     * uses low importance, is hidden on the lock screen, and has no badge, lights or vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // currentMap is replaced only when it is null or EMPTY_MAP. The status callback is
        // attached here because the field initializer does not set it.
        if(currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP) {
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        currentMap.statusCallback = statusCallback;

        // Each receiver listens only to its own helper's actions in the default category.
        // LocalBroadcastManager delivers only broadcasts sent within this process.
        if(downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev331365.app396518.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev331365.app396518.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev331365.app396518.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev331365.app396518.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev331365.app396518.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev331365.app396518.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev331365.app396518.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev331365.app396518.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The save and load trackers start empty, so no stale name blocks the first save
                // or load.
                savingFile = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev331365.app396518.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev331365.app396518.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev331365.app396518.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev331365.app396518.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev331365.app396518.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev331365.app396518.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev331365.app396518.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so no helper result reaches this instance after
        // destruction. The result of the save started below is therefore never received here.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Pending changes are written before the map is released.
        saveIfChanged();
        // Detaching the listeners stops the map, which may still be held in the static cacheMaps,
        // from calling back into this destroyed service.
        if(currentMap != null) {
            currentMap.statusCallback = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both intent and its action must be non-null, because getAction and equals are called on
        // them directly.
        String action = intent.getAction();
        if(action.equals("com.mivorio.dev331365.app396518.AudioCache.action.START")) {
            // Do nothing.
        } else if(action.equals("com.mivorio.dev331365.app396518.AudioCache.action.SAVE_CACHE")) {
            // SAVE_CACHE falls back to currentFile when no filename is given. If both are empty,
            // startSaver ignores the request. Without ONLY_IF_CHANGED, or when it is false, the
            // save runs even with nothing changed.
            String filename = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                if(currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev331365.app396518.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if(action.equals("com.mivorio.dev331365.app396518.AudioCache.action.LOAD_CACHE")) {
            // LOAD_CACHE uses the same currentFile fallback. startLoader ignores an empty name or
            // a file already loading.
            String filename = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                if(currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }            }
            startLoader(filename);
        } else if(action.equals("com.mivorio.dev331365.app396518.AudioCache.action.SET_ITEM")) {
            // Do nothing.
        } else if(action.equals("com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD and DELETE pass the intent extras straight to the public methods, which do
            // their own checks.
            String url = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev331365.app396518.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY_INTENT");
            downloadFile(url, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.mivorio.dev331365.app396518.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FROM_URI");
            deleteCachedFile(url);
        }
        // START_NOT_STICKY tells Android not to recreate the service after it is killed, unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Sent only after AudioCacheSaver reports a successful save of the tracked file.
     */
    private void broadcastSaved(String filename) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev331365.app396518.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Used for both save and load cancellations, so listeners get the filename but not which
     * operation was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.CANCELLED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev331365.app396518.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(result);
    }

}
