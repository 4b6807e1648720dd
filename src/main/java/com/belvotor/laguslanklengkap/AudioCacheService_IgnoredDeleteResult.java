/*
 * A FileDeleteTask callback that stores the service and path it was built with and ignores the
 * deletion result.
 */
package com.belvotor.laguslanklengkap;

final class AudioCacheService_IgnoredDeleteResult implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    AudioCacheService_IgnoredDeleteResult(AudioCacheService service, final String path) {
        super();
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onResult(boolean isSuccess) {
    }
}
