/*
 * Reads colours and resources from a context's theme. getThemeColor combines createThemedContext
 * and getAttrColor to read colorPrimary with a style laid over the theme. getInactiveColor and
 * getContrastColor derive foreground colours from such values. Every TypedArray is recycled in a
 * finally, so each read releases its array even when reading throws.
 */
package com.valmelio.indo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours from the theme: the screens tint their toolbar icons and texts with the style that the
 * theme attribute R.attr.toolbar_theme names, laid over the screen's own theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource (e.g. a style) that the theme attribute refers to, or 0 when it is not set. */
	public static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, attribute references are followed to the end of the chain. An
		// attribute that ends in a literal value rather than a resource also leaves resourceId 0.
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	/** The colour of a theme attribute, e.g. R.attr.colorPrimary; transparent when it is not set. */
	public static int getAttrColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getColor(0, Color.TRANSPARENT);
		} finally {
			// recycle hands the array back to the framework and must come after the read, hence
			// the finally.
			values.recycle();
		}
	}

	/** The context with the style laid over its theme. */
	public static Context createThemedContext(Context context, int styleId) {
		return new ContextThemeWrapper(context, styleId);
	}

	/** The primary text colour of the context's theme (white when the theme has none). */
	public static int getTextColor(Context context) {
		TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		try {
			return values.getColor(0, Color.WHITE);
		} finally {
			values.recycle();
		}
	}

	/** The colour dimmed by the theme's disabled alpha, for icons of a mode that is off. */
	public static int getInactiveColor(Context context, int color) {
		TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		try {
			// Falls back to 0.5 when the theme lacks disabledAlpha. The existing alpha is scaled
			// rather than replaced: e.g. an opaque colour (alpha 255) at 0.5 gives round(127.5) =
			// 128, and a half-transparent colour ends up fainter still.
			float alpha = values.getFloat(0, 0.5f);
			return ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * alpha));
		} finally {
			values.recycle();
		}
	}

	/** The primary colour (the toolbar's background) of the theme with the style laid over it. */
	public static int getThemeColor(Context context, int styleId) {
		return getAttrColor(createThemedContext(context, styleId), R.attr.colorPrimary);
	}

	/** White or black, whichever reads better on the colour. */
	public static int getContrastColor(int color) {
		// Alpha is forced to 255 before measuring. E.g. black (luminance 0) gets white and white
		// (luminance 1) gets black.
		return ColorUtils.calculateLuminance(ColorUtils.setAlphaComponent(color, 255)) < 0.179 ? Color.WHITE : Color.BLACK;
	}
}
