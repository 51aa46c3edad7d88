package net.mivorio.dev260045.app408352;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's bound services return: it hands the service itself to the client.
 * SKELETON: the playback part settles the field names.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
