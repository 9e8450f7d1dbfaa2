/*
 * Hands a same-process bound caller the object it was built with.
 */
package com.valnenia.alnas;

import android.os.Binder;

public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
