/*
 * Receives the outcome of a cache file deletion that AudioCacheService.mergeAndDelete starts,
 * holding the service and the absolute file path it was created with.
 */
package com.telnevio.suaragereja;

final class CacheFileDeleteListener implements FileDeleteTask.DeleteResultListener {
    final AudioCacheService service;
    final String path;

    CacheFileDeleteListener(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleteResult(boolean result) {
        // no additional action after deletion completed
    }
}
