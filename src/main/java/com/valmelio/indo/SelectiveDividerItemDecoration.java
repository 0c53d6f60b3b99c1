package com.valmelio.indo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * This class implements a simple divider decoration for RecyclerViews.
 * As a small "extra" it also adds padding at the top and bottom of the list.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Items which wish to selectively hide dividers should implement this interface.
     */
    public interface SelectableItem {
        /**
         * Should return whether or not this item should even secure space for a divider item.
         */
        public boolean hasDivider();
    }

    /**
     * Fallback for view holders that don't implement SelectableItem.
     */
    private boolean showDividerByDefault;
    /**
     * When true, adapter position 0 is treated as a header: it never reserves divider space, and
     * the leading offset moves to position 1.
     */
    private boolean hasHeader;
    private int defaultPadding;
    private int offset;
    private int orientation;
    private Drawable divider;

    /**
     * Convenience constructor which loads a divider from the style defined in the theme.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attributeSet, int orientation) {
        // Reads the theme's android:listDivider drawable. The array is recycled right after the
        // single read.
        TypedArray a = context.obtainStyledAttributes(attributeSet, new int[] { android.R.attr.listDivider });
        this.divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager orientations are accepted. The value picks which edges
        // receive offsets and where dividers are drawn.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL)
            throw new IllegalArgumentException("invalid orientation");
        this.orientation = orientation;

        this.hasHeader = true;
        // This padding is used both before each divider and as the extra leading and trailing
        // offset. For example, with 16px padding, a 1px divider and a header, item 1 gets a top
        // inset of 16 + 16 + 1 = 33.
        this.defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.offset = defaultPadding;
    }

    /**
     * Shorthand for determining whether a divider should be shown for this item.
     */
    private boolean isDividerVisible(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        return viewHolder instanceof SelectableItem
                ? ((SelectableItem) viewHolder).hasDivider() : showDividerByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // Layout position is used, so offsets follow the current layout even while adapter changes
        // are still pending.
        int position = parent.getChildLayoutPosition(view);
        int length = parent.getAdapter().getItemCount();
        // With a header, the first content item is position 1. So with hasHeader set, position 1
        // gets the offset and every other position gets 0.
        final int leadingOffset = position == ((hasHeader) ? 1 : 0) ? offset : 0;
        // the first content item only gets the leading offset, even if it is also the last one
        int trailingOffset = position != ((hasHeader) ? 1 : 0) && position == length - 1 ? offset : 0;

        // Position 0 never reserves divider space. Items that hide their divider still get their
        // leading and trailing offsets in the else branches.
        if (position > 0 && isDividerVisible(view, parent))
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, leadingOffset + defaultPadding + divider.getIntrinsicHeight(), 0, trailingOffset);

            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(leadingOffset + defaultPadding + divider.getIntrinsicWidth(), 0, trailingOffset, 0);
            }
             else if (orientation == LinearLayoutManager.VERTICAL)
                 outRect.set(0, leadingOffset, 0, trailingOffset);
             else
                 outRect.set(leadingOffset, 0, trailingOffset, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if(orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int height = divider.getIntrinsicHeight();

            // Starts at child index 1, so the first attached child never gets a divider drawn,
            // whatever its adapter position.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (isDividerVisible(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // Adds the child's animated translation so the divider moves with the item
                    // during animations. For example, a translation of 2.6 is rounded to 3.
                    int translationY = (int) (0.5f + child.getTranslationY());
                    // The divider ends at the child's outer edge, including its top margin.
                    int top = child.getTop() - params.topMargin - height + translationY;
                    int bottom = top + height;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int height = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (isDividerVisible(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    int translationX = (int) (0.5f + child.getTranslationX());
                    int left = child.getLeft() - params.leftMargin - height + translationX;
                    int right = left + height;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
