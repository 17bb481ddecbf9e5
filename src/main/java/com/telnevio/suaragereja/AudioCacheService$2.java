package com.telnevio.suaragereja;

/**
 * Delete listener holding the service and a path; its result is ignored.
 */
final class AudioCacheService$2 implements FileDeleteTask.DeleteResultListener {
    final AudioCacheService service;
    final String path;

    AudioCacheService$2(AudioCacheService serviceVar, String pathVar) {
        service = serviceVar;
        path = pathVar; 
    }

    /**
     * The delete result is not used.
     */
    @Override
    public final void onDeleteResult(boolean result) {
        // no additional action after deletion completed
    }
}
