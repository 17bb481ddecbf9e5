package com.telnevio.suaragereja;

/**
 * The audio cache as a bound client sees it: the items of the working cache map by key (the
 * remote uri).
 */
public interface CacheController {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    // Tells the listener of each status change in the working cache map; null stops telling.
    void setStatusListener(StatusListener listener);

    boolean queueDownload(String uri);

    /**
     * Here and below, name is the item's key, the remote uri.
     */
    void setItemProgress(String name, int progress);

    void setItemFlag(String name, boolean flag);

    void setItemStatusAt(String name, int progress, CacheItem.Status status);

    void setItemStatus(String name, CacheItem.Status status);

    boolean isCached(String name);

    boolean isDownloaded(String name);

    CacheItem getItem(String name);

    String getItemPath(String name);

    String getItemDirectory(String name);

    boolean deleteItem(String name);
}
