package com.mivorio.dev331365.app396518;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service returns; clients reach the service through serviceReference. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
