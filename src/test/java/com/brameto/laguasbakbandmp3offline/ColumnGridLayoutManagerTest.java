/*
 * Robolectric tests for the span count ColumnGridLayoutManager settles on under screen
 * configurations set by @Config qualifiers. columns puts a RecyclerView with a manager created for
 * 3 columns into a plain Activity, attaches it 1600 x 400 px the given number of times, and
 * returns getSpanCount.
 */
package com.brameto.laguasbakbandmp3offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    // A 1600 px wide grid that wants 3 columns, laid out on a screen of the current configuration, attached that often
    private static int columns(int attachments) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        for (int i = 0; i < attachments; i++) {
            // A view can have only one parent, so each pass detaches the list before adding it
            // again.
            frame.removeAllViews();
            frame.addView(recyclerView, 1600, 400);
            // Lets the attach and layout pass run before the next attachment or the read.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
    public void onATabletPicksTheCountWhoseColumnsAreNearestTheScreenWidthOverTheDesiredCount() {
        // With the sw800dp qualifier the count moves from the desired 3 to 4.
        assertEquals(4, columns(1));
        // attached again, as when it comes back into view: still from the desired count
        assertEquals(4, columns(3));
    }

    @Test
    @Config(qualifiers = "w1200dp-h400dp-mdpi")
    public void elsewhereKeepsTheDesiredCount() {
        // Without an sw qualifier, even a 1200dp-wide screen keeps 3.
        assertEquals(3, columns(1));
    }
}
