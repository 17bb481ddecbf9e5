package com.telnevio.suaragereja;

/**
 * An entry of the audio cache map: the local path of a remote file, whether it is downloaded, its
 * download progress and its status.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Empty means no local file. AudioCacheMap never stores null here.
     */
    String path = "";
    boolean downloaded;
    int progress;
    Status status = Status.READY;

    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * All fields are immutable values, so the copy shares nothing that can change.
     */
    CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.path = path;
        item.downloaded = downloaded;
        item.progress = progress;
        item.status = status;
        return item;
    }
}
