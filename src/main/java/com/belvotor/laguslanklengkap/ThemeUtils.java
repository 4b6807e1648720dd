package com.belvotor.laguslanklengkap;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours out of themes, for views that colour themselves after the toolbar's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the context's theme points at, e.g. the style set for
     * R.attr.toolbar_theme; 0 when the theme doesn't set it.
     */
    public static int resolveAttrId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the given style (a theme overlay) applied on top, as a view themed
     * with it would see it.
     */
    public static Resources.Theme getThemeById(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The colour the theme draws its primary text in, which contrasts with its background; -1
     * when the theme has none.
     */
    public static int getContrastColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /**
     * The given colour dimmed by the theme's disabled alpha (0.5 when the theme has none), for
     * indicators that are switched off.
     */
    public static int getTintColor(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float disabledAlpha = a.getFloat(0, 0.5F);
        a.recycle();
        int alpha = Math.round((color >>> 24) * disabledAlpha);
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * The colour a colour attribute of the context's theme holds, e.g. R.attr.colorPrimary; 0 when
     * the theme doesn't set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
