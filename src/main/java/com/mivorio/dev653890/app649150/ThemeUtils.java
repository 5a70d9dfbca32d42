/*
 * Resolves theme attributes into colours and resource ids for the toolbar and music controls.
 * getAttrColor is the core: the other colour helpers apply it to a theme attribute, sometimes
 * under a theme overlay from getThemeContext. getIconColor picks the icon colour from a
 * background's luminance, and getSecondaryIconColor dims that colour with a lower alpha.
 */
package com.mivorio.dev653890.app649150;

import android.content.Context;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.content.res.AppCompatResources;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and themes read from theme attributes, for the toolbar and the music controls.
 */
final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The colour an attribute resolves to in the context's theme: a colour value, or the default
	 * colour of the colour (state list) resource it names; 0 when it is neither.
	 */
	static int getAttrColor(final Context context, final int attr)
	{
		TypedValue tv = new TypedValue();
		// Passing true follows references, so an attribute pointing at another attribute or a
		// resource resolves to its final value.
		if (!context.getTheme().resolveAttribute(attr, tv, true))
		{
			return 0;
		}
		// A direct colour such as #FF2196F3 is stored in data.
		if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT)
		{
			return tv.data;
		}
		if (tv.resourceId != 0)
		{
			// A colour resource, selector or not, is read through AppCompat's loader, and its
			// default (stateless) colour is returned.
			return AppCompatResources.getColorStateList(context, tv.resourceId).getDefaultColor();
		}
		return 0;
	}

	/**
	 * The resource id an attribute names (such as {@code R.attr.toolbar_theme}), or 0.
	 */
	static int getAttrResourceId(final Context context, final int attr)
	{
		TypedValue tv = new TypedValue();
		// A raw value with no resource behind it also yields 0.
		return context.getTheme().resolveAttribute(attr, tv, true) ? tv.resourceId : 0;
	}

	static Context getThemeContext(final Context context, final int themeRes)
	{
		// A new wrapper on each call, so the overlay never changes the caller's own theme.
		return new ContextThemeWrapper(context, themeRes);
	}

	/**
	 * The primary text colour of a themed context (white on a dark toolbar).
	 */
	static int getColorFromTheme(final Context themed)
	{
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	/**
	 * The secondary text colour of a themed context, the dimmer colour of inactive indicators;
	 * {@code fallback} when the theme has none.
	 */
	static int getAccentFromTheme(final Context themed, final int fallback)
	{
		int color = getAttrColor(themed, android.R.attr.textColorSecondary);
		// 0 counts as "none", so a theme colour that is exactly fully transparent black also falls
		// back.
		return color != 0 ? color : fallback;
	}

	/**
	 * The primary colour (toolbar background) under the given theme overlay.
	 */
	static int getBackgroundColor(final Context context, final int themeRes)
	{
		return getAttrColor(getThemeContext(context, themeRes), R.attr.colorPrimary);
	}

	/**
	 * Dark icons on a light background, white icons on a dark one.
	 */
	static int getIconColor(final int background)
	{
		// White has luminance 1.0 and gives 0xDE000000, black at about 87% alpha; dark grey
		// 0xFF303030 is far below 0.5 and gives opaque white.
		return ColorUtils.calculateLuminance(background) > 0.5 ? 0xDE000000 : 0xFFFFFFFF;
	}

	static int getSecondaryIconColor(final int background, final int iconColor)
	{
		// Only the alpha changes: 0xFFFFFFFF becomes 0x8AFFFFFF, about 54% opacity.
		return ColorUtils.setAlphaComponent(iconColor, 0x8A);
	}
}
