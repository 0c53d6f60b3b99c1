/*
 * Image view that, while being measured, sizes itself to keep its drawable's proportions. The
 * constructor reads styled attributes once into final fields: which dimensions to adjust, an
 * optional ancestor id, and width and height ratios. onMeasure may first shrink the available
 * space to a ratio of that ancestor's size, then derives the adjusted dimensions from the
 * drawable's intrinsic size and passes EXACTLY specs to ImageView.onMeasure; with no drawable, no
 * adjustment or a non-positive intrinsic size it passes the incoming specs unchanged.
 */
package com.valmelio.indo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		// Positions 0 to 3 read below must follow the entry order of
		// AppResources.Styleables.AspectRatioImageView; the array is recycled once all values are
		// copied out.
		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleables.AspectRatioImageView, defStyleAttr, 0);

		// Bit flags: 1 adjusts width, 2 adjusts height, so 3 sets both and the default 0 sets
		// neither.
		int ratioAdjust = a.getInt(0, 0);
		adjustWidth = ((ratioAdjust & 1) == 1);
		adjustHeight = ((ratioAdjust & 2) == 2);
		// -1 means no ancestor is named, which turns off the ancestor step in onMeasure.
		parentId = a.getResourceId(1, -1);
		widthRatio = a.getFloat(2, 1.0f);
		heightRatio = a.getFloat(3, 1.0f);
		
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int desiredWidth = widthSize;
		int desiredHeight = heightSize;
		
		int paddedWidth = getPaddingLeft() + getPaddingRight();
		int paddedHeight = getPaddingTop() + getPaddingBottom();

		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddedWidth;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddedHeight;
		
		// Runs only when an ancestor id is set and a ratio differs from 1.0; with both ratios at
		// their default the step is skipped even if an id is given.
		if ((parentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			// walk up the view parents; the topmost parent is not a View
			View parent = (getParent() instanceof View) ? (View) getParent() : null;
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						// A positive layout width is a fixed size and is used directly;
						// MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's last
						// measured width is used instead. Example: lp.width 400, widthRatio 0.5,
						// horizontal padding 20 gives 180.
						double parentWidth =  (lp.width > 0) ?
								   ((lp.width * widthRatio) - paddedWidth) :
								   ((parent.getMeasuredWidth() * widthRatio) - paddedWidth);
						double parentHeight = (lp.height >0) ?
								   ((lp.height * heightRatio) - paddedHeight) :
								   ((parent.getMeasuredHeight() * heightRatio) - paddedHeight);
								   
						// Only narrows the space: a limit of zero or less, or one above what the
						// spec already allows, is ignored.
						if ((parentHeight > 0) && (availableHeight > parentHeight))
							availableHeight = parentHeight;
						if ((parentWidth > 0) && (availableWidth > parentWidth))
							availableWidth = parentWidth;
					}
					// The walk stops at the first ancestor whose id matches, even when it has no
					// layout params.
					break;
				}
				parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
			}
		}

		Drawable vd = getDrawable();
		if (vd != null) {
			if (adjustWidth && adjustHeight) {
				// want to adjust sizes to aspect ratio
				double intrinsicWidth = vd.getIntrinsicWidth();
				double intrinsicHeight = vd.getIntrinsicHeight();

				if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
					// now calculate the appropriate size
					double widthScaleFactor = Math.abs(availableWidth / intrinsicWidth);
					double heightScaleFactor = Math.abs(availableHeight / intrinsicHeight);
					// The smaller factor fits both limits: a 200x100 drawable in 300x300 scales by
					// min(1.5, 3.0) = 1.5 to 300x150 before padding is added back.
					double scaleFactor = Math.min(widthScaleFactor, heightScaleFactor);
					// Adding 0.5 before the int cast rounds non-negative values to the nearest
					// pixel.
					desiredWidth = (int) (intrinsicWidth * scaleFactor + 0.5) + paddedWidth;
					desiredHeight = (int) (intrinsicHeight * scaleFactor + 0.5) + paddedHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidth) {
				double intrinsicWidth = vd.getIntrinsicWidth();
				double intrinsicHeight = vd.getIntrinsicHeight();

				if (intrinsicWidth > 0) {
					// now calculate the appropriate height
					desiredHeight = (int) (availableWidth * intrinsicHeight / intrinsicWidth + 0.5) + paddedHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (adjustHeight) {
				double intrinsicWidth = vd.getIntrinsicWidth();
				double intrinsicHeight = vd.getIntrinsicHeight();

				if (intrinsicHeight > 0) {
					// Mirrors the width case: availableHeight 150 with a 200x100 drawable gives
					// 300 plus horizontal padding, with the height spec left as passed in.
					desiredWidth = (int) (intrinsicWidth * availableHeight / intrinsicHeight + 0.5) + paddedWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Set once in the constructor and only read by onMeasure.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
}
