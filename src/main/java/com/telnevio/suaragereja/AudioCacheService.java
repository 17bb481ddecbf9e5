package com.telnevio.suaragereja;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that owns the working cache map, starts the downloader, saver, loader and
 * updater services, and turns their broadcasts into local broadcasts about cache state.
 */
public class AudioCacheService extends Service implements CacheController {
    // AudioCacheMaps registered under their file names
    private static Map<String, AudioCacheMap> cacheRegistry;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager localBroadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Counts downloads holding the foreground notification; finishDownload clamps it back to zero.
     */
    private int activeDownloads;
    String currentName = "";
    private long lastSaveTime;
    private long saveStartTime; // when the save of savingName started
    private long lastChangeTime;
    private String savingName; // name of the cache map being saved
    private String loadingName; // name of the cache map being loaded
    /**
     * A name to load once the current save ends; cleared when that load starts.
     */
    private String pendingName ="";
    private CacheController.StatusListener listener; // notified of status changes in the working map

    // Launches an AudioCacheUpdater service.
    private void startUpdater(String filename, String fromUri, String toPath, Intent intent) {
        // All three values must be non-empty, otherwise nothing is started and the result is
        // dropped silently.
        if(filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
                toPath != null && !toPath.isEmpty()) {
            Intent updaterIntent = new Intent("com.telnevio.suaragereja.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            // The original extras are copied first so the three puts below overwrite any keys of
            // the same name.
            if(intent != null)
                updaterIntent.putExtras(intent.getExtras());
            updaterIntent.putExtra("com.telnevio.suaragereja.extra.AUDIO_CACHE_FILENAME", filename);
            updaterIntent.putExtra("com.telnevio.suaragereja.extra.KEY", fromUri);
            updaterIntent.putExtra("com.telnevio.suaragereja.extra.PATH", toPath);

            // Started as a foreground service so it may run while the app is in the background on
            // newer platform versions.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }
    // logic to be executed after the deletion of a cached file is complete
    private AudioCacheMap.RemovalCallback removalCallback = (key, path, result) -> {
        if(result) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Replaced by onCreate or switchCache; until onCreate it has no status listener.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), removalCallback);

    // Listener for changes to the status of any item in the working cache map. Records the time
    // of the change, broadcasts it and forwards it to the listener, if any.
    private CacheController.StatusListener statusListener = (key, status) -> {
        // Any status change counts as a change to save, since isChangedSinceSave compares this
        // time with lastSaveTime.
        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("com.telnevio.suaragereja.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnevio.suaragereja.extra.STATUS", status.name());
        intent.putExtra("com.telnevio.suaragereja.extra.FILE", key);
        localBroadcaster.sendBroadcast(intent);

        if(listener != null)
            listener.onStatusChanged(key, status);
    };
    // Broadcasts that a file was already in the cache and its status was set back to READY.
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.telnevio.suaragereja.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnevio.suaragereja.extra.FROM_URI", fromUri);
        intent.putExtra("com.telnevio.suaragereja.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }
    // Determines if the current cache map has been changed since the last save action.
    private boolean isChangedSinceSave() {
        // Both times start at zero, so a fresh service with no changes reports nothing to save.
        return lastChangeTime > lastSaveTime;
    }
    // Returns the default cache size
    static int getDefaultCacheSize() {
        // The capacity of each new AudioCacheMap in this class.
        return 1024;
    }
    // Registers a cache map under the specified file name, or unregisters the name if the map
    // is null.
    public static void registerCache(String fileName, AudioCacheMap map) {
        // Null or empty names are ignored, so neither registration nor removal happens.
        if(fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if(cacheRegistry != null) {
                if(map != null)
                    cacheRegistry.put(fileName, map);
                else
                    cacheRegistry.remove(fileName);
            }
        }
    }
    // Returns the cache map currently registered under the specified name or null.
    public static AudioCacheMap getCache(String fileName) {
        if(fileName == null || fileName.length() == 0 || cacheRegistry == null)
            return null;
        else
            return cacheRegistry.get(fileName);
    }
    // Saves the working cache under the specified file name.
    final void save(String fileName) {
        saveFile(fileName, cache);
    }
    // Saves the specified cache map to storage unless the same file name is already being saved.
    private void saveFile(String fileName, AudioCacheMap map) {
        // A second save of the same name is dropped while savingName holds it; savingName is
        // cleared only by a saver result broadcast or by the lifecycle methods.
        if(fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered before starting the saver so that the saver can look it up
            // with getCache by file name.
            registerCache(fileName, map);
            intent.putExtra("com.telnevio.suaragereja.extra.FILENAME", fileName);
            savingName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }
    // Starts loading the cache map stored under the specified file name unless the same file name
    // is already being loaded.
    final void load(String fileName) {
        // Repeat loads of the same name are dropped while loadingName holds it; the loader
        // receiver clears it on completion, cancel or error.
        if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingName)) {
            // A name being saved is loaded once the save ends, so the file is not read while written.
            if(fileName.equals(savingName)) {
                pendingName = fileName;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.telnevio.suaragereja.extra.FILENAME", fileName);
            loadingName = fileName;
            // Unlike save, a plain startService, so the loader is not started as a foreground
            // service.
            startService(intent);
            // Starting the load consumes any pending request for the same name.
            if(fileName.equals(pendingName))
                pendingName = "";
        }
    }
    // Records in the preferences that the file with the given name was not found.
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // A private preferences file named after this class; each missing name gets its own
            // key with the "notfound_" prefix.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    // Switches the working cache.
    final void switchCache(String fileName, boolean merge) {
        AudioCacheMap loaded = getCache(fileName);
        if(loaded == null) {
            // the name was never registered, so we initiate a new one
            cache = new AudioCacheMap(getDefaultCacheSize(), removalCallback);
            cache.statusListener = statusListener;
            registerCache(fileName, cache);
            // launches the load process
            load(fileName);
        } else {
            // A reused map gets this service's callbacks so its removals and status changes are
            // reported here.
            loaded.removalCallback = removalCallback;
            loaded.statusListener = statusListener;
            // Merging a map into itself is skipped.
            if(merge && cache != null && loaded != cache)
                loaded.mergeFrom(cache);
            cache = loaded;
        }
        // The name is set even when the load only begins; the loader receiver accepts a result
        // only if it matches currentName.
        currentName = fileName;
    }
    // Makes the cache map loaded under the given name the working cache after merging the previous
    // working cache into it, then deletes its file in storage and unregisters the name.
    private boolean mergeAndDelete(String fileName) {
        // The current name is excluded because its map is the working cache and must not be
        // unregistered and deleted.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentName)) {
            AudioCacheMap loaded = getCache(fileName);
            if(loaded != null) {
                if (loaded != null) {
                    loaded.removalCallback = removalCallback;
                    loaded.statusListener = statusListener;
                    if(loaded != cache && cache != null)
                        loaded.mergeFrom(cache);
                    cache = loaded;
                    // The merged map takes the current name, so later saves of currentName write
                    // it there.
                    registerCache(currentName, cache);
                }
                // The file lives in app private storage, so getFileStreamPath resolves the bare
                // name.
                File cacheFile = getFileStreamPath(fileName);
                String filePath = cacheFile.getAbsolutePath();
                if(cacheFile.exists())
                    new FileDeleteTask(new CacheFileDeleteListener(this, filePath)).execute(filePath);
                // Marked not found so the name is recorded as gone after the file is removed.
                markNotFound(this, fileName);
                registerCache(fileName, null);
                return true;
            }
        }
        return false;
    }
    // Saves the working cache to storage if there's been new changes.
    private void saveCurrent() {
        // Nothing is saved unless a status change came after the last successful save.
        if (isChangedSinceSave()) {
            saveFile(currentName, cache);
        }
    }



    /**
     * Built once and reused, so the progress updates change one notification with the shared id
     * instead of posting new ones.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
                // The "audio_cache" channel is the one created in onCreate on newer platform
                // versions.
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Broadcasts that an item is completely downloaded.
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.telnevio.suaragereja.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnevio.suaragereja.extra.FROM_URI", fromUri);
        intent.putExtra("com.telnevio.suaragereja.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }
    // Broadcasts that the cached file of an item was deleted.
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.telnevio.suaragereja.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnevio.suaragereja.extra.FROM_URI", fromUri);
        intent.putExtra("com.telnevio.suaragereja.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }
    // Broadcasts that a loading operation has finished.
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.telnevio.suaragereja.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnevio.suaragereja.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }
    // Broadcasts that a loading or saving operation has been cancelled.
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.telnevio.suaragereja.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnevio.suaragereja.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }
    // Broadcasts that an error has occurred.
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.telnevio.suaragereja.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnevio.suaragereja.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }
    // Broadcasts that an error has occurred, with a message.
    final void broadcastErrorMessage(String filename,String message) {
        Intent intent = new Intent();
        intent.setAction("com.telnevio.suaragereja.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnevio.suaragereja.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.telnevio.suaragereja.extra.FILE", filename);
        localBroadcaster.sendBroadcast(intent);
    }
    // Returns the part of the path after the last slash or backslash.
    static String getFileName(String path) {
        if(path == null)
            return "";
        // Forward slash wins: the backslash is searched only when no forward slash exists.
        int offset = path.lastIndexOf('/');
        if(offset < 0)
            offset = path.lastIndexOf('\\');
        if(offset >= 0)
            path = path.substring(offset + 1);
        return path;
    }

    // downloads started by this service which are tracked until completion
    private Set<String> pendingDownloads;
    // returns true if the uri provided is being tracked as a pending download
    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }
    // Adds a pending download
    private void addPendingDownload(String uri) {
        if(pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(uri);
    }
    // Removes a pending download from tracking
    private void removePendingDownload(String uri) {
        if(pendingDownloads != null) {
            pendingDownloads.remove(uri);
            // The set is dropped when empty and recreated by the next add.
            if(pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }
    // Counts a new download and puts the service in the foreground with the given notification.
    private void startForegroundNotification(Notification notification) {
        // Each start adds one; each finishDownload takes one off, and the foreground ends only
        // when the count is down to zero.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    // Finishes the current download and if this is the last active download, saves the current
    // cache and leaves the foreground.
    private void finishDownload() {
        // Clamped at zero so extra finish calls cannot make the count negative.
        activeDownloads--;
        if(activeDownloads <= 0) {
            activeDownloads = 0;
            // Saving happens once the last download ends, so a batch of downloads leads to a
            // single save.
            saveCurrent();
            stopForeground(true);
        }
    }
    // Starts the FileDownloader service to download the uri into the cache directory and records
    // the target path in the cache map.
    // uri - the remote location to fetch from, aka the key of a map item
    // replace - whether to download again even if the item is already cached
    // autoplay - whether to send the autoplay Intent when the download completes
    // autoplayIntent - an Intent that will be sent when the download completes and autoplay is set to true
    public final boolean startDownload(String uri, boolean replace, boolean autoplay, PendingIntent autoplayIntent) {
        // A uri already being tracked is not queued twice and does not count again toward
        // activeDownloads.
        if(isPendingDownload(uri))
            return true;
        // show a foreground notification while downloading
        Notification n = getNotificationBuilder().setContentText("").build();
        // The foreground starts before the checks below, so each early return that follows ends the
        // download with finishDownload.
        startForegroundNotification(n);
        if(cache != null && uri != null && uri.length() > 0) {
            // Without replace, an entry on disk only gets marked READY; an entry whose file is
            // gone is downloaded again.
            if (!replace && cache.isCached(uri)) {
                String path = cache.getPath(uri);
                File file = new File(path);
                if(file.exists()) {
                    // the file is already in the cache, so it only gets marked as ready
                    cache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    finishDownload();
                    return true;
                }
            }
            if(!StorageUtils.isAvailable()) {
                finishDownload();
                return false;
            }
            // QUEUED is set before the path is allocated so listeners see the item before the
            // downloader starts.
            cache.setStatus(uri, CacheItem.Status.QUEUED);
            // ensure target directory is there
            File dir = new File(cache.getDirectory());
            // The result is ignored; an existing directory also returns false.
            dir.mkdirs();
            String filename = cache.allocatePath(uri);
            cache.setPath(uri, filename);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.telnevio.suaragereja.extra.FROM_URI", uri);
            intent.putExtra("com.telnevio.suaragereja.extra.TO_PATH", cache.getPath(uri));
            intent.putExtra("com.telnevio.suaragereja.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.telnevio.suaragereja.extra.AUTOPLAY", autoplay);
            // Tags the download with the working cache name so broadcasts can be routed back to
            // the cache that owns it.
            intent.putExtra("com.telnevio.suaragereja.extra.AUDIO_CACHE_FILENAME", currentName);
            intent.putExtra("com.telnevio.suaragereja.extra.TIMESTAMP", System.currentTimeMillis());
            if(autoplayIntent != null)
                intent.putExtra("com.telnevio.suaragereja.extra.AUTOPLAY_INTENT", autoplayIntent);
            // Always false here; the replace flag only decides whether an already cached item is
            // downloaded again.
            intent.putExtra("com.telnevio.suaragereja.extra.OVERWRITE", false);
            ArrayList<String> mimes = new ArrayList<>();
            // An HTML reply is refused, so an error page is not saved as audio.
            mimes.add("text/html");
            intent.putStringArrayListExtra("com.telnevio.suaragereja.extra.UNACCEPTABLE_MIME_TYPES", mimes);
            startService(intent);
            // Tracked only after the downloader is started, so isPendingDownload stays false if an
            // earlier step returns.
            addPendingDownload(uri);
            return true;
        }
        finishDownload();
        return false;
    }
    // CacheController interface overrides
    // -----------------------------------
    @Override
    public final void setStatusListener(CacheController.StatusListener statusListener) {
        listener = statusListener;
    }
    @Override
    public final boolean queueDownload(String uri) {
        // Plain queueing: no replacement of cached files and no autoplay.
        return startDownload(uri, false, false, null);
    }
    // Returns the cache directory, or an empty string if there is no working cache.
    public final String getCacheDirectory() {
        if(cache != null)
            return cache.getDirectory();
        return "";
    }
    // Sets the progress of the specified cache map item.
    @Override
    public final void setItemProgress(String name, int progress) {
        if(cache != null)
            cache.setProgress(name, progress);
    }
    // Sets the flag of the specified file item.
    @Override
    public final void setItemFlag(String name, boolean flag) {
        if(cache != null)
            cache.setFlag(name, flag);
    }
    // Sets the status of the specified cache item.
    @Override
    public final void setItemStatusAt(String name, int progress, CacheItem.Status status) {
        if(cache != null)
            cache.setStatusAt(name, progress, status);
    }
    // Sets the status of the specified cache item to the given status
    @Override
    public final void setItemStatus(String name, CacheItem.Status status) {
        if(cache != null)
            cache.setStatus(name, status);
    }
    // Returns true if the working cache contains the given name.
    @Override
    public final boolean isCached(String name) {
        if(cache != null)
            return cache.isCached(name);
        return false;
    }
    // Returns true if a cache entry is downloaded.
    @Override
    public final boolean isDownloaded(String name) {
        if(cache != null)
            return cache.isDownloaded(name);
        return false;
    }
    // Returns the cache entry of the given name, or an empty one if there is no working cache.
    @Override
    public final CacheItem getItem(String name) {
        if(cache != null)
            return cache.getItem(name);
        return CacheItem.empty();
    }
    // Gets the local path of the specified file in cache
    @Override
    public final String getItemPath(String name) {
        if(cache != null)
            return cache.getPath(name);
        return "";
    }
    // Returns the directory of the specified file in cache
    @Override
    public final String getItemDirectory(String name) {
        if(cache != null)
            return cache.getItemDirectory(name);
        return "";
    }
    // Deletes the cached file of the specified item in the background and resets the item.
    @Override
    public final boolean deleteItem(String name) {
        if(cache != null && name != null && name.length() > 0) {
            // Returns false when storage is unavailable, even for an item that is cached.
            if(!StorageUtils.isAvailable()) {
                return false;
            }
            if(cache.isCached(name)) {
                String path = cache.getPath(name);
                if(path != null && path.length() > 0) {
                    File file = new File(path);
                    if(file.exists())
                        new FileDeleteTask(result -> {
                            if(result) {
                                cache.setFlag(name, false);
                                cache.setStatus(name, CacheItem.Status.READY);
                                broadcastDeleted(name, path);
                            } else {
                                broadcastErrorMessage(name, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    else {
                        // it doesn't exist, so we set its flag/status directly to move on
                        cache.setFlag(name, false);
                        cache.setStatus(name, CacheItem.Status.READY);
                    }
                }
                // True once the item is cached, even if its path is empty and nothing was done.
                return true;
            }
        }
        return false;
    }
    // Service-specific methods and overrides
    // Tracks the downloads of the FileDownloader service in the working cache.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // Marks an item as downloading and tracks it as a pending download.
        private void onDownloadStarted(Context context, Intent intent, boolean owner) {
            String uri = intent.getStringExtra("com.telnevio.suaragereja.extra.FROM_URI");
            // A download for another cache file is still shown as downloading here if the same uri
            // is downloaded in this cache.
            if(uri != null && uri.length() > 0 && (owner || cache.isDownloaded(uri))) {
                String path = intent.getStringExtra("com.telnevio.suaragereja.extra.TO_PATH");
                cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                // Tracked even when started elsewhere, so that later finish, cancel or error calls
                // finishDownload here.
                addPendingDownload(uri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.telnevio.suaragereja.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.telnevio.suaragereja.extra.FROM_URI", uri);
                downloadingIntent.putExtra("com.telnevio.suaragereja.extra.TO_PATH", path);
                localBroadcaster.sendBroadcast(downloadingIntent);
            }
        }
        // Marks a finished item as downloaded, sends the autoplay intent if requested and stops
        // tracking it.
        private void onDownloadFinished(Context context, Intent intent, boolean owner) {
            String uri = intent.getStringExtra("com.telnevio.suaragereja.extra.FROM_URI");
            String path = intent.getStringExtra("com.telnevio.suaragereja.extra.TO_PATH");
            cache.setFlag(uri, true);
            cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
            if(intent.getBooleanExtra("com.telnevio.suaragereja.extra.AUTOPLAY", false)) {
                PendingIntent pintent = intent.getParcelableExtra("com.telnevio.suaragereja.extra.AUTOPLAY_INTENT");
                if (pintent != null) {
                    try {
                        pintent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // ignore
                    }
                }
            }
            // only finish the download if it belongs to this cache or is tracked here
            boolean finish = owner || isPendingDownload(uri);
            removePendingDownload(uri);
            broadcastDownloaded(uri, path);
            if(finish)
                finishDownload();
        }
        // Marks a cancelled item and stops tracking it.
        private void onDownloadCancelled(Context context, Intent intent, boolean owner) {
            String uri = intent.getStringExtra("com.telnevio.suaragereja.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && (owner || cache.isDownloaded(uri))) {
                cache.setStatus(uri, CacheItem.Status.CANCELLED);
                if(owner || isPendingDownload(uri)) {
                    removePendingDownload(uri);
                    finishDownload();
                }
            }
        }
        // Marks a failed item, broadcasts the error and stops tracking it.
        private void onDownloadError(Context context, Intent intent, boolean owner) {
            String uri = intent.getStringExtra("com.telnevio.suaragereja.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && (owner || cache.isDownloaded(uri))) {
                cache.setStatus(uri, CacheItem.Status.ERROR);
                String message = intent.getStringExtra("com.telnevio.suaragereja.extra.ERROR_MESSAGE");
                if(message != null && message.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.telnevio.suaragereja.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.telnevio.suaragereja.extra.ERROR_MESSAGE", message);
                    errorIntent.putExtra("com.telnevio.suaragereja.extra.FILE", uri);
                    localBroadcaster.sendBroadcast(errorIntent);
                } else
                    broadcastError();
                if(owner || isPendingDownload(uri)) {
                    removePendingDownload(uri);
                    finishDownload();
                }
            }
        }
        // Updates the download notification with the progress.
        private void onDownloadProgress(Context context, Intent intent, boolean owner) {
            String uri = intent.getStringExtra("com.telnevio.suaragereja.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && (owner || cache.isDownloaded(uri))) {
                long current = intent.getLongExtra("com.telnevio.suaragereja.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.telnevio.suaragereja.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.telnevio.suaragereja.extra.TO_PATH");
                String name = "";
                if(path != null)
                    name = getFileName(path);
                // Sizes are cast to int for the notification progress bar; with total 0 the bar is
                // set with a maximum of zero.
                Notification n = getNotificationBuilder().setContentText(name).setProgress((int)total, (int)current, false).build();
                notificationManager.notify(R.id.audio_download_notification, n);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean owner = false;
            String filename = intent.getStringExtra("com.telnevio.suaragereja.extra.AUDIO_CACHE_FILENAME");
            // A broadcast without a cache file name is never treated as owned.
            if(filename != null && filename.equals(currentName))
                owner = true;
            if("com.telnevio.suaragereja.FileDownloader.broadcast.DOWNLOADING".equals(action))
                onDownloadStarted(context, intent, owner);
            // Handled separately because a download for another cache file also has to be passed
            // on to the updater.
            if("com.telnevio.suaragereja.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.telnevio.suaragereja.extra.FROM_URI");
                if(uri == null || uri.length() == 0)
                    return;
                if(owner || cache.isDownloaded(uri))
                    onDownloadFinished(context, intent, owner);
                // downloads for another cache file are handed to the updater
                if(!owner) {
                    String path = intent.getStringExtra("com.telnevio.suaragereja.extra.TO_PATH");
                    startUpdater(filename, uri, path, intent);
                }
                return;
            }
            if("com.telnevio.suaragereja.FileDownloader.broadcast.PROGRESS".equals(action))
                onDownloadProgress(context, intent, owner);
            if("com.telnevio.suaragereja.FileDownloader.broadcast.CANCELLED".equals(action))
                onDownloadCancelled(context, intent, owner);
            if("com.telnevio.suaragereja.FileDownloader.broadcast.ERROR".equals(action))
                onDownloadError(context, intent, owner);
        }
    }
    // Handles the results of the AudioCacheLoader service.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.telnevio.suaragereja.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.telnevio.suaragereja.extra.FILENAME");
                if(fileName != null && fileName.length() > 0) {
                    // A merge-and-delete load pours the loaded map into the working cache instead
                    // of replacing it.
                    if(intent.getBooleanExtra("com.telnevio.suaragereja.extra.MERGE_AND_DELETE", false)) {
                        if(mergeAndDelete(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A result for a name that is no longer current is dropped, so a switch
                        // made during loading is kept.
                        if (fileName.equals(currentName)) {
                            // Merging keeps any status changes made to the working cache while it
                            // was loading.
                            switchCache(fileName, true);
                            if (fileName.equals(pendingName))
                                pendingName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        // Cleared for any name that was loading, so it can be loaded again.
                        if (fileName.equals(loadingName))
                            loadingName = "";
                    }
                }
                return;
            }
            if("com.telnevio.suaragereja.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.telnevio.suaragereja.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingName)) {
                    broadcastCancelled(fileName);
                    loadingName = "";
                }
                return;
            }
            if ("com.telnevio.suaragereja.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.telnevio.suaragereja.extra.FILENAME");
                // For merge-and-delete a missing file is recorded in the preferences and nothing
                // is broadcast.
                if(intent.getBooleanExtra("com.telnevio.suaragereja.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingName)) {
                        broadcastError();
                        loadingName = "";
                    }
                }
                return;
            }
            if("com.telnevio.suaragereja.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.telnevio.suaragereja.extra.FILENAME");
                // Errors during merge-and-delete loads are not broadcast.
                if(!intent.getBooleanExtra("com.telnevio.suaragereja.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingName)) {
                        broadcastError();
                        loadingName = "";
                    }
                }
                return;
            }
        }
    }
    // Handles the results of the AudioCacheSaver service and then loads the pending cache file,
    // if any.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.telnevio.suaragereja.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.telnevio.suaragereja.extra.FILENAME");
                // Results for a name other than the one being saved are ignored.
                if(filename != null && filename.equals(savingName)) {
                    // Timed from the start of the save, so changes made while saving still count as
                    // unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.telnevio.suaragereja.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.telnevio.suaragereja.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(savedIntent);
                    savingName = "";
                    // A load queued in pendingName runs after the save ends, so the file is not
                    // read while being written.
                    if(pendingName != null && pendingName.length() > 0) {
                        load(pendingName);
                        pendingName = "";
                    }
                }
                return;
            }
            if("com.telnevio.suaragereja.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telnevio.suaragereja.extra.FILENAME");
                if(filename != null && filename.equals(savingName)) {
                    broadcastCancelled(filename);
                    savingName = "";
                    if(pendingName != null && pendingName.length() > 0) {
                        load(pendingName);
                        pendingName = "";
                    }
                }
                return;
            }
            if("com.telnevio.suaragereja.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telnevio.suaragereja.extra.FILENAME");
                if(filename != null && filename.equals(savingName)) {
                    broadcastError();
                    savingName = "";
                    if(pendingName != null && pendingName.length() > 0) {
                        load(pendingName);
                        pendingName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Finishes downloads that were handed to the updater because they belonged to another cache
     * file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.telnevio.suaragereja.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.telnevio.suaragereja.extra.KEY");
                if(uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.telnevio.suaragereja.extra.PATH");
                    if (intent.getBooleanExtra("com.telnevio.suaragereja.extra.AUTOPLAY", false)) {
                        PendingIntent pintent = intent.getParcelableExtra("com.telnevio.suaragereja.extra.AUTOPLAY_INTENT");
                        if (pintent != null) {
                            try {
                                pintent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // The download finishes here only if this service counted it; otherwise it is
                    // just broadcast.
                    if (isPendingDownload(uri)) {
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
                return;
            }
            if("com.telnevio.suaragereja.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.telnevio.suaragereja.extra.KEY");
                if(uri != null && uri.length() > 0 && isPendingDownload(uri)) {
                    removePendingDownload(uri);
                    finishDownload();
                }
                return;
            }
            if("com.telnevio.suaragereja.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.telnevio.suaragereja.extra.KEY");
                if(uri != null && uri.length() > 0 && isPendingDownload(uri)) {
                    removePendingDownload(uri);
                    finishDownload();
                }
                return;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The EMPTY map is compared by identity and replaced, so that status listeners are never
        // set on the shared instance.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), removalCallback);
        cache.statusListener = statusListener;
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telnevio.suaragereja.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.telnevio.suaragereja.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.telnevio.suaragereja.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.telnevio.suaragereja.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.telnevio.suaragereja.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telnevio.suaragereja.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.telnevio.suaragereja.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.telnevio.suaragereja.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // Reset here so a value left from an earlier lifecycle cannot block the first
                // save.
                savingName = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telnevio.suaragereja.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.telnevio.suaragereja.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.telnevio.suaragereja.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.telnevio.suaragereja.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                loadingName = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telnevio.suaragereja.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.telnevio.suaragereja.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.telnevio.suaragereja.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks for onRebind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save so that no broadcast touches the cache
        // while it is being detached.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if(loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if(updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // save things on quit
        saveCurrent();
        if(cache != null) {
            // The listeners are cleared so the registered map no longer calls back into the
            // destroyed service.
            cache.statusListener = null;
            cache.removalCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assumes a non-null intent with an action; START_NOT_STICKY means the system does not
        // redeliver with a null intent.
        final String action = intent.getAction();
        if(action.equals("com.telnevio.suaragereja.AudioCache.action.START")) {
        } else if(action.equals("com.telnevio.suaragereja.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.telnevio.suaragereja.extra.FILENAME");
            // An empty name falls back to the current cache name.
            if((filename == null || filename.length() == 0) && currentName != null && currentName.length() > 0)
                filename = currentName;
            boolean ifChanged = intent.getBooleanExtra("com.telnevio.suaragereja.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a save happens only after new status changes.
            if(!ifChanged || (ifChanged && isChangedSinceSave()))
                save(filename);
        } else if(action.equals("com.telnevio.suaragereja.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.telnevio.suaragereja.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentName != null && currentName.length() > 0)
                filename = currentName;
            load(filename);
        } else if(action.equals("com.telnevio.suaragereja.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.telnevio.suaragereja.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.telnevio.suaragereja.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.telnevio.suaragereja.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.telnevio.suaragereja.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.telnevio.suaragereja.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.telnevio.suaragereja.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.telnevio.suaragereja.extra.FROM_URI");
            deleteItem(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
