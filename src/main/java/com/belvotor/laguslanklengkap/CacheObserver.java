package com.belvotor.laguslanklengkap;

/**
 * What a screen hears of its cache: the status changes of the cache's items.
 */
interface CacheObserver extends CacheListener.StatusListener {
}
