// Stand-in for an obfuscated support-library helper that no served library holds: b() shows an
// indeterminate progress in place of a menu item's icon (the refresh animation), a() removes it.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {}

    public static void b(MenuItem item) {
        item.setActionView(com.brameto.laguasbakbandmp3offline.R.layout.refresh_progress);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
