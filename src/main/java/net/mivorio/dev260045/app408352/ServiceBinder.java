/*
 * Binder a bound service returns from onBind; a client in the same process casts the IBinder it
 * receives and reads the service through any of the four fields.
 */
package net.mivorio.dev260045.app408352;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's bound services return: it hands the service itself to the client.
 * The screens read the reference under four names; all four are the same WeakReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;
    public final WeakReference<T> serviceReference;
    public final WeakReference<T> service;
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        // Weak, so the binder does not keep the service alive; get() can return null once the
        // service has been collected.
        serviceRef = new WeakReference<T>(service);
        serviceReference = serviceRef;
        this.service = serviceRef;
        reference = serviceRef;
    }
}
