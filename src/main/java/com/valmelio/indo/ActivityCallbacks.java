/*
 * Groups two marker interfaces that add no methods of their own, so a screen can implement a short
 * local name for the support library's permission callbacks.
 */
package com.valmelio.indo;

import android.support.v4.app.ActivityCompat;

/**
 * The permission-request callbacks the screens declare; their support base class already holds
 * the methods.
 */
public final class ActivityCallbacks {

    private ActivityCallbacks() {
    }

    /** Receives {@code onRequestPermissionsResult}. */
    public interface ActionCallback extends ActivityCompat.OnRequestPermissionsResultCallback {
    }

    /** Checks a permission request code before the request is made. */
    public interface ActionCallbackExtra extends ActivityCompat.RequestPermissionsRequestCodeValidator {
    }
}
