package com.belvotor.laguslanklengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients of a local service. It holds the service weakly, so a client
 * that outlives the service doesn't keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
