// Stand-in for the analytics service, which is not rebuilt: events are only written to the log.
package com.brameto.laguasbakbandmp3offline;

import android.util.Log;

final class Analytics {

    private Analytics() {}

    static void trackEvent(String category, String action, String label) {
        Log.d("Analytics", category + "/" + action + "/" + label);
    }
}
