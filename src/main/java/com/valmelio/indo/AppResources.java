/*
 * Gives the custom views one place to fetch their styleable attribute arrays; each field is the
 * same array as its R.styleable counterpart.
 */
package com.valmelio.indo;

/**
 * The attribute sets the custom views read, each in the order the view indexes it.
 */
public final class AppResources {

    public static final class Styleables {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
