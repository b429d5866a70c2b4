/*
 * Callers build a ContextThemeWrapper with createThemedContext and read colours from it. Every
 * colour lookup goes through getColor, which reads one attribute from the context's theme and
 * returns the fallback when it is missing. getAttrResourceId instead returns the resource an
 * attribute points at.
 */
package com.mivorio.dev546104.app985602;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours of the toolbar theme that the Audio screens tint their player controls with.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, 0 when the theme lacks it. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed to the final value. A false result
        // means the theme lacks the attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // resourceId is 0 when the attribute holds a plain value, such as a literal colour, rather
        // than a resource.
        return value.resourceId;
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or fallback when it has none. */
    static int getInactiveColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The attribute array has one element, so the colour is at index 0.
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{attr});
        try {
            return typedArray.getColor(0, fallback);
        } finally {
            // A TypedArray must be recycled after use, and finally does so even when getColor
            // throws.
            typedArray.recycle();
        }
    }
}
