/*
 * Returns the string resource id of the manifest label, and turns an id into text; an id of zero
 * or less falls back to the label loaded through the package manager.
 */
package com.brameto.laguasbakbandmp3offline;

import android.content.Context;

// The app's name, as the manifest labels it
final class AppInfo {

    private AppInfo() {}

    static int getNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int nameId) {
        return nameId > 0 ? context.getString(nameId)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
