package com.belvotor.laguslanklengkap;

/**
 * Download settings: downloads into the cache are allowed, queued entries are not downloaded
 * automatically.
 */
public class CachePolicy {

    static boolean isAllowed() {
        return true;
    }

    static boolean isAutoCache() {
        return false;
    }
}
