package com.valmelio.indo;

import android.app.Activity;

/**
 * Stand-in for the ad service, which can't be had here: it shows no ad.
 */
public final class AdLoader {

    /** Called when a screen stops; with no ad shown there is nothing to release. */
    public static void onActivityStopped(Activity activity) {
    }
}
