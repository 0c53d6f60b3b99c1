package com.valmelio.indo;

import android.app.Application;

/**
 * Stand-in for the push-messaging service's application base class, which can't be had here: a
 * plain {@link Application} that registers for no messages.
 */
public class AirBopApplication extends Application {
}
