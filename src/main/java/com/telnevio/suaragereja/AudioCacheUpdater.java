/*
 * Runs a SET_DOWNLOADED request on the IntentService worker thread. It takes the map registered
 * under the file name, or else reads the saved file, or else starts an empty map of the default
 * size. It then marks the key downloaded at the given path and writes the map back. On Android O
 * and later, each start first puts the service in the foreground.
 */
package com.telnevio.suaragereja;

import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks the item KEY downloaded at PATH in the cache map saved under
 * AUDIO_CACHE_FILENAME (the registered map of that name when there is one) and saves it;
 * broadcasts SAVED, CANCELLED or ERROR with the extras it got.
 */
public class AudioCacheUpdater extends CancellableIntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The notification goes up before the base class looks at the action, so a CANCEL intent also
     * brings the service to the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes into the foreground as AudioCacheSaver does.
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.telnevio.suaragereja.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.telnevio.suaragereja.extra.KEY");
        final CancelSignal cancel = startJob();
        // Stays ERROR when the action is another one, when the file name or key is missing or
        // empty, or when reading or saving throws.
        String result = "ERROR";
        if ("com.telnevio.suaragereja.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                // When a map is registered under this name, the change is made on it, so its
                // status listener hears of it as well as the file getting it.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, filename, cancel);
                    } catch (FileNotFoundException e) {
                        // No saved file yet counts as an empty cache, not as an error.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                map.setPath(key, intent.getStringExtra("com.telnevio.suaragereja.extra.PATH"));
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, filename, cancel);
                // save returns without writing when the signal is set, and that reports as
                // CANCELLED.
                result = cancel.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcastManager.sendBroadcast(outcome(result, intent));
    }
}
