/*
 * Because the service is held only weakly, a client can keep the binder without keeping the
 * service object from garbage collection. Check get() before every use.
 */
package com.mivorio.dev546104.app985602;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service returns from onBind: a weak reference to the service, so serviceRef.get()
 * can yield null.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
