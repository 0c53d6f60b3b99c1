/*
 * A LinearLayout panel that loads its animation settings in the constructor. The constructor reads
 * a duration from the styled attributes, falling back to 300 ms, and loads the fade animation into
 * the panel. The listener sets the panel GONE when an animation it observes ends. SavedState
 * carries the panel's visibility as an int through a Parcel.
 */
package com.valmelio.indo;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int durationMs = 300;
    private boolean isVisibleFlag = false;
    private Animation slideAnimation = null;

    /**
     * Setting GONE only in onAnimationEnd keeps the panel on screen and in layout for the whole
     * animation. It drops out of layout only afterwards.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onAnimationEnd(Animation animation) {
            SlidingPanel.this.setVisibility(View.GONE);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onAnimationRepeat(Animation animation) {
            // N/A
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onAnimationStart(Animation animation) {
            // N/A
        }
    };

    static class SavedState extends BaseSavedState {
        int visibility;
        @SuppressWarnings("hiding")
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel parcel) {
            super(parcel);
            // The read order must mirror writeToParcel: the superclass state comes first, then the
            // visibility int.
            visibility = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }
    }

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray a = context.obtainStyledAttributes(attributeSet, AppResources.Styleables.SlidingPanel, 0, 0);
        // Index 0 is the single entry read from the styleable array, and the default of 300
        // matches the field initializer.
        this.durationMs = a.getInt(0, 300);
        a.recycle();

        this.slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);

    }
}
