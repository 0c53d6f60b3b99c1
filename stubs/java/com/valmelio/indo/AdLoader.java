/*
 * Every method returns at once; only showInterstitial does anything, running its action
 * synchronously on the caller's thread.
 */
package com.valmelio.indo;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it shows no ad. The interstitial gate runs
 * its action at once, banners leave their container empty.
 */
public final class AdLoader {

    /** Would show an interstitial before the action; with no ad, the action runs at once. */
    public static void showInterstitial(Activity activity, Runnable action) {
        action.run();
    }

    /** Would load a banner into the container (which may be null); no ad is shown. */
    public static void loadBannerAd(Activity activity, LinearLayout container) {
    }

    /** Called when a screen comes back; with no interstitial shown there is nothing to reset. */
    public static void resetInterstitial() {
    }

    /** Called when a screen stops; with no ad shown there is nothing to release. */
    public static void onActivityStopped(Activity activity) {
    }
}
