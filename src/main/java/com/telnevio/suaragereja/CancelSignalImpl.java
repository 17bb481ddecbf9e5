package com.telnevio.suaragereja;

/**
 * A cancel signal that may be set from another thread than the job's.
 */
public class CancelSignalImpl implements CancelSignal {
    /**
     * Volatile, so a cancel from the main thread is seen at the worker's next check.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
