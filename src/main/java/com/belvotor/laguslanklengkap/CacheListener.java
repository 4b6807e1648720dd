package com.belvotor.laguslanklengkap;

/**
 * Implemented by the owner of the cache maps. Status changes of a map reach it through a
 * StatusListener.
 */
public interface CacheListener {

    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
