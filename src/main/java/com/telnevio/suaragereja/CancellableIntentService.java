package com.telnevio.suaragereja;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * IntentService for the audio cache's workers (loader, updater, downloader): a CANCEL action,
 * "com.telnevio.suaragereja.[name].action.CANCEL", is handled on the main thread as AudioCacheSaver
 * does and cancels the running job; each outcome goes out as the local broadcast
 * "com.telnevio.suaragereja.[name].broadcast.[outcome]" with the extras of the intent handled.
 */
public abstract class CancellableIntentService extends IntentService {
    private final String prefix;
    LocalBroadcastManager broadcastManager;
    private volatile CancelSignal cancelSignal;

    protected CancellableIntentService(String name) {
        super(name);
        // For example, "FileDownloader" gives the prefix
        // "com.telnevio.suaragereja.FileDownloader.", so the broadcast is
        // "...FileDownloader.broadcast.DOWNLOADED".
        prefix = "com.telnevio.suaragereja." + name + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a job still running when the service goes away.
        final CancelSignal signal = cancelSignal;
        if (signal != null)
            signal.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than queued, because the queue would only reach it after the running
        // job ends.
        if (intent != null && (prefix + "action.CANCEL").equals(intent.getAction())) {
            final CancelSignal signal = cancelSignal;
            if (signal != null)
                signal.cancel();
            stopSelf();
            // Not sticky, so a cancel is never redelivered after a restart.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // The cancel signal of a job that starts on the worker thread.
    final CancelSignal startJob() {
        final CancelSignal signal = new CancelSignalImpl();
        // Replaces the previous job's signal. Jobs run one at a time, so only the current one can
        // be cancelled.
        cancelSignal = signal;
        return signal;
    }

    // The broadcast of an outcome, carrying the extras of the intent handled.
    final Intent outcome(String name, Intent handled) {
        final Intent intent = new Intent(prefix + "broadcast." + name);
        // A receiver's filter must list CATEGORY_DEFAULT to match this broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (handled.getExtras() != null)
            intent.putExtras(handled.getExtras());
        return intent;
    }
}
