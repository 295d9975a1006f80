package com.brameto.laguasbakbandmp3offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Hands a bound client the service itself (local binding only).
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
