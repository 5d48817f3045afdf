/*
 * Lets a client in this process call the bound service object directly, with no interprocess
 * calls.
 */
package com.velvino.mskdjoffln;

import android.os.Binder;

/**
 * Binder handed to clients in this process; getService gives the bound service.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
