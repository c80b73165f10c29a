package com.mivorio.dev531981.app579990;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What the app's services return from onBind: it hands the bound client the service itself. The
 * reference is weak, so it can yield null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Call get() and check for null each time. The binder does not keep the service alive.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
