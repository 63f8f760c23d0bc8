/*
 * Holds one service instance for onBind to return, so a caller in the same process casts the
 * binder back and calls getService to reach it.
 */
package com.obsalia.jordandev;

import android.app.Service;
import android.os.Binder;

/**
 * <p>
 * Hands a bound caller in the same process the service that it bound to.
 */
public class ServiceBinder<T extends Service> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
