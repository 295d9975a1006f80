// Stand-in for the ad service, which is not rebuilt: no ad is loaded and the ad area stays empty.
package com.brameto.laguasbakbandmp3offline;

import android.app.Activity;
import android.widget.LinearLayout;

final class ContentAds {

    private ContentAds() {}

    static void load(Activity activity, LinearLayout adLayout) {}

    static void reset() {}
}
