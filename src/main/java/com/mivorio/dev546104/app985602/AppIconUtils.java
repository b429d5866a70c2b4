/*
 * Resolves the application's display name. getLabelRes reads the label resource id from the
 * application info, and getLabel reads that resource when the id is positive, otherwise asking the
 * package manager for the label.
 */
package com.mivorio.dev546104.app985602;

import android.content.Context;

/**
 * The app's label, which the Audio screens share when there is no track to name.
 */
final class AppIconUtils {

    private AppIconUtils() {
    }

    static int getLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelRes) {
        if (labelRes > 0) {
            return context.getString(labelRes);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
