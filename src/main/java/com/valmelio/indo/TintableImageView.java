/*
 * An ImageView that tints its image by applying a color filter, using a ColorStateList and a
 * PorterDuff mode (SRC_IN by default). The tint comes either from attribute index 0 at
 * construction or from setImageTint. The color is picked for the view's current drawable state and
 * is reapplied whenever that state changes, provided the list is stateful.
 */
package com.valmelio.indo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        loadTintAttributes(context, attributeSet, 0);
    }

    public TintableImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        loadTintAttributes(context, attributeSet, defStyleAttr);
    }

    private void applyTint() {
        // The color is chosen for the current drawable state, falling back to 0, a fully
        // transparent color, when no state in the list matches.
        if (this.tintList != null)
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
    }

    private void loadTintAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
        try {
            // With a null context no attributes are read and the view stays untinted.
            if (context != null) {
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attributeSet, AppResources.Styleables.TintableImageView, defStyleAttr, 0);
                int resourceId = array.getResourceId(0, 0);
                // A nonzero resource id is a color reference, resolved through AppCompatResources.
                // Otherwise the attribute is read directly as an inline color state list.
                if (resourceId != 0) {
                    this.tintList = AppCompatResources.getColorStateList(context, resourceId);
                } else {
                    this.tintList = array.getColorStateList(0);
                }
                array.recycle();
                // When no tint attribute was given, tintList is null and applyTint does nothing.
                applyTint();
            }
        } catch (Resources.NotFoundException ex) {
            // a missing tint resource leaves the image untinted
        }
    }

    public final void setImageTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;
        // A null list clears the filter and removes the tint. A non-null list is applied at once
        // and the view is invalidated to redraw.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();

        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list yields different colors across states, so a non-stateful one needs
        // no reapplying.
        if (this.tintList != null && this.tintList.isStateful())
            applyTint();
    }
}
