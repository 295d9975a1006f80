package com.brameto.laguasbakbandmp3offline;

import android.content.Context;

final class ScreenUtils {

    private ScreenUtils() {}

    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
