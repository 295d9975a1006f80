/*
 * Resolves one theme attribute at a time to a colour or a resource id through a one-entry
 * styled-attribute array, which is recycled once the value is read. It can also wrap a context in
 * another theme so that later lookups resolve against that theme.
 */
package com.brameto.laguasbakbandmp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

// Reads colours and resources from the current theme
final class ThemeUtils {

    private ThemeUtils() {}

    static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // An attribute that is unset or is not a colour reads as 0, which is fully transparent;
        // getSecondaryTextColor lets the caller choose that default instead.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    static int getResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int id = values.getResourceId(0, 0);
        values.recycle();
        return id;
    }

    static Context wrap(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    static int getSecondaryTextColor(Context context, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
