/*
 * Checks three custom views without inflating layouts, building each from an attribute set and
 * measuring or laying it out by hand. AspectRatioImageView is sized against an ancestor found by
 * id. TintableImageView takes its color filter from an attribute. SelectiveDividerItemDecoration's
 * item offsets are compared with padding and divider sizes read from resources and the theme.
 */
package com.valmelio.indo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

	/**
	 * The activity supplies the theme and resources every view here is built with.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void aspectRatioImageViewFitsItsImageInsideTheAncestorShare() {
		// aspectParent points the view at the ancestor with id android.R.id.content, whose fixed
		// 600 px size the expected result is derived from.
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectAdjust, "width|height")
				.addAttribute(R.attr.aspectParent, "@android:id/content")
				.addAttribute(R.attr.aspectRatioX, "0.5")
				.build());
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.content);
		// Layout params fix the ancestor at 600 by 600 without measuring it.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, 600));
		ancestor.addView(view);

		// The 400 px limit leaves room for the 300 by 150 result, so the limit is not what decides
		// the size.
		int atMost400 = MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST);
		view.measure(atMost400, atMost400);
		// half of the 600 ancestor gives 300 across: 200x100 scales by 1.5
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void tintableImageViewTintsWithItsColor() {
		TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.tintColor, "#ff0000").build());
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
	}

	@Test
	public void dividerOffsetsPadTheListAndMakeRoomForDividers() {
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		// Three rows of 100 by 50, each held by a Holder that asks for a divider.
		list.setAdapter(new RecyclerView.Adapter<Holder>() {
			public Holder onCreateViewHolder(ViewGroup parent, int type) {
				View row = new View(activity);
				row.setLayoutParams(new RecyclerView.LayoutParams(100, 50));
				return new Holder(row);
			}
			public void onBindViewHolder(Holder holder, int position) {
			}
			public int getItemCount() {
				return 3;
			}
		});
		// Measured and laid out at 100 by 1000, so all three rows are attached as children 0 to 2.
		list.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
		list.layout(0, 0, 100, 1000);
		// The second argument is null; the divider height is read from the theme separately below.
		SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
		TypedArray theme = activity.obtainStyledAttributes(new int[] { android.R.attr.listDivider });
		// The theme's list divider height is what each expected offset adds per divider.
		int divider = theme.getDrawable(0).getIntrinsicHeight();
		theme.recycle();
		int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);

		Rect header = new Rect(), first = new Rect(), last = new Rect();
		decoration.getItemOffsets(header, list.getChildAt(0), list, new RecyclerView.State());
		decoration.getItemOffsets(first, list.getChildAt(1), list, new RecyclerView.State());
		decoration.getItemOffsets(last, list.getChildAt(2), list, new RecyclerView.State());
		assertEquals(new Rect(), header);
		// Row 1 gets two paddings plus a divider on top; the last row gets one padding plus a
		// divider on top and one padding below.
		assertEquals(new Rect(0, padding + padding + divider, 0, 0), first);
		assertEquals(new Rect(0, padding + divider, 0, padding), last);
	}

	static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.SelectableItem {
		Holder(View row) {
			super(row);
		}

		/**
		 * Every row asks for a divider, so any difference in offsets comes from position alone.
		 */
		public boolean hasDivider() {
			return true;
		}
	}
}
