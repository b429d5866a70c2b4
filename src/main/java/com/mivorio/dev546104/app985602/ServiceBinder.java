package com.mivorio.dev546104.app985602;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a service hands to the clients that bind it: a reference to the service itself. The
 * reference is weak, so a client's connection does not keep a destroyed service in memory; get()
 * then yields null.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
