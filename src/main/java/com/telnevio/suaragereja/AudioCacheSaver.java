/*
 * Saves an audio cache, looked up by filename, on the IntentService worker thread and reports the
 * result as a local broadcast: SAVED, CANCELLED or ERROR, each carrying the request's extras.
 * onStartCommand runs on the main thread before each intent is queued. On Android O and later it
 * puts the service in the foreground with a quiet notification, and a CANCEL action trips the
 * current CancelSignal and stops the service. onDestroy also cancels any running save, so the
 * CancelSignal field is the state shared between the two threads.
 */
package com.telnevio.suaragereja;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    /**
     * Must match between channel creation in onCreate and the notification built in
     * onStartCommand.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker in onHandleIntent and read on the main thread by onStartCommand and
     * onDestroy to stop a save in progress.
     */
    private CancelSignal cancelSignal;
    /**
     * True while startForeground is in effect, so that stopForeground is only called to undo it.
     */
    private boolean foreground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and the channel is created here before
        // any onStartCommand posts a notification on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            nm.createNotificationChannel(chan);
        }
    }

    @Override
    public void onDestroy() {
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telnevio.suaragereja.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        boolean success = false;
        // With no cache for the name, or a null or empty name, success stays false and an ERROR
        // broadcast is sent.
        if (cacheMap != null && filename != null && filename.length() > 0) {
            // The worker keeps its own reference, as onDestroy may clear the field meanwhile.
            final CancelSignal signal = cancelSignal = new CancelSignalImpl();
            try {
                cacheMap.save(this, filename, signal);
                // save can return normally after being cancelled, so the signal decides between
                // CANCELLED and SAVED.
                if (signal.isCancelled()) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.telnevio.suaragereja.AudioCacheSaver.broadcast.CANCELLED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcast.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.telnevio.suaragereja.AudioCacheSaver.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcast.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(broadcast);
                }
                // A cancelled save also counts as success, so ERROR covers only bad input and an
                // IOException from save.
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!success) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.telnevio.suaragereja.AudioCacheSaver.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(broadcast);
        }

        // Removes the notification after each intent, since onStartCommand shows it again for the
        // next one.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (i != null) {
            // Every non-null intent, a CANCEL included, shows the notification first; for a CANCEL
            // it is removed again at once below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notification);
            }
            String action = i.getAction();
            // Only a save already running has a signal to trip; if no save is running, only the
            // service is stopped.
            if (action != null && action.equals("com.telnevio.suaragereja.AudioCacheSaver.action.CANCEL")) {
                if (cancelSignal != null) {
                    cancelSignal.cancel();
                }
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }
        // The base class queues the intent for onHandleIntent and supplies the restart mode.
        return super.onStartCommand(i, flags, startId);
    }
}
