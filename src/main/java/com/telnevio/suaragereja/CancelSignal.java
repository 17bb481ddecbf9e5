package com.telnevio.suaragereja;

/**
 * Asks a running job to stop; the job checks it as it goes.
 */
public interface CancelSignal {
    /**
     * Nothing clears the flag again; each job takes a new signal from startJob.
     */
    void cancel();

    boolean isCancelled();
}
