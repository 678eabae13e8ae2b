/*
 * Clients read the service through serviceRef.get() and must check it for null each time, since
 * this binder never keeps the service alive.
 */
package com.lorrerel.fahd_arif2020;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients. It holds the service weakly, so the reference can come back
 * null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
