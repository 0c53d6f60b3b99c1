/*
 * Draws a scrim drawable over the parts of this frame layout that the system window insets cover.
 * fitSystemWindows stores a copy of the insets and posts a redraw. draw then paints the drawable
 * into the top, bottom, left and right strips after the children have been drawn. The drawable
 * comes from the first styled attribute and is registered as a drawable callback only while the
 * view is attached.
 */
package com.valmelio.indo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A {@link FrameLayout} that draws a scrim drawable over the areas covered by the
 * system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    /**
     * Reused on every draw so that no rectangles are allocated while drawing.
     */
    private Rect scrimBounds = new Rect();
    /**
     * Null until the first fitSystemWindows call, so nothing is painted before insets are known.
     */
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Reads the scrim drawable from the styled attributes.
     */
    private void initAttributes(final Context context, final AttributeSet attrs, int defStyleAttr) {
        // Index 0 of the styleable holds the scrim drawable. The TypedArray is recycled right
        // after it is read.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (null != typedArray) {
            scrimDrawable = typedArray.getDrawable(0);
            typedArray.recycle();
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The superclass draws first, so the scrim is painted over the children.
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        if (null != insets && null != scrimDrawable) {
            int restoreCount = canvas.save();
            // Shifting by the scroll offset keeps the strips fixed to the view's visible edges
            // while the content scrolls.
            canvas.translate(getScrollX(), getScrollY());
            // For width 1080, height 1920 and insets top 63, bottom 126, left 0, right 0: the top
            // strip is 0,0 to 1080,63 and the bottom strip is 0,1794 to 1080,1920. The side strips
            // run from 63 to 1794 with zero width. They start below the top strip and end above
            // the bottom one, so the corners are not painted twice.
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied so later changes to the caller's Rect do not move the scrim.
        // Drawing is enabled only when a drawable exists. Returning true without calling super
        // means the insets are consumed and not applied as padding.
        this.insets = new Rect(insets);
        setWillNotDraw(null == scrimDrawable);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // While attached, invalidations from the drawable redraw this view; the callback is
        // cleared on detach so the drawable no longer refers to the view.
        if (null != scrimDrawable)
            scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != scrimDrawable)
            scrimDrawable.setCallback(null);
    }

    public interface OnInsetsCallback {
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        this.insetsCallback = callback;
    }
}
