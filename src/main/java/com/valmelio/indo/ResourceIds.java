/*
 * Re-exports R.styleable.ScrimInsetsFrameLayout under ResourceIds.Styleables, so the layouts
 * reference the array from one place.
 */
package com.valmelio.indo;

/**
 * The attribute set the three ScrimInsets layouts read: the scrim drawable at index 0.
 */
public final class ResourceIds {

    public static final class Styleables {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
