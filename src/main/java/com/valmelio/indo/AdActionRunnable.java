/*
 * Wraps a deferred startActivity call so that an ad gate can hold it as a plain Runnable and fire
 * it later; the activity and intent are fixed at construction.
 */
package com.valmelio.indo;

import android.app.Activity;
import android.content.Intent;

/**
 * The action an ad gate runs once its ad is done: starts the given intent from the activity.
 */
public class AdActionRunnable implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public AdActionRunnable(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
