/*
 * Wraps a service in a Binder that refers to it only weakly. The binder alone does not keep the
 * service from being garbage-collected, so get() on serviceReference can return null.
 */
package com.valmelio.indo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services hand out to the screens that bind them: it holds a reference to
 * the service itself.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
