/*
 * Runs the track list screen through two launches under Robolectric with native graphics. The
 * first launch is printed and rendered to a PNG. The screen is then taken down, and the service
 * work its stop started is run to the end. The action log is cleared, so the second printout names
 * only the services that the relaunch started. Both printing and drawing first force a 480 by 800
 * layout on the decor view, so that rows and controls have sizes and positions before they are
 * read or drawn.
 */
package com.brameto.laguasbakbandmp3offline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the track list as the launcher does, prints what the screen
 * shows and draws it to target/app-start.png; then starts it a second time, when the list comes from
 * the saved playlist file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        ActivityController<Audio615376> first = host.launch(Audio615376.class);
        print("First start", first.get());
        draw(first.get(), new File("target/app-start.png"));
        // Stopping the screen can start services; settle runs them before the log is cleared, so
        // they are not counted as work of the second start.
        first.pause().stop().destroy();
        host.settle();
        host.actions.clear();
        ActivityController<Audio615376> second = host.launch(Audio615376.class);
        print("Second start (services run: " + host.actions + ")", second.get());
    }

    private static void print(String heading, Audio615376 activity) {
        View root = activity.getWindow().getDecorView();
        // Measuring with EXACTLY specs and laying out at 480 by 800 gives the RecyclerView a
        // height, which decides how many rows become children.
        layout(root);
        System.out.println("== " + heading);
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows that the RecyclerView laid out inside the 800-pixel height are children, so a
        // long list prints just its visible part.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.description)).getText());
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        System.out.println("Seek bar: " + (seekBar.isEnabled() ? "enabled" : "disabled") + " at "
                + seekBar.getProgress());
        // Play and pause are both listed, so the printout shows which of the two is visible at the
        // moment.
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next,
                R.id.indicator_repeat}) {
            ImageButton button = (ImageButton) activity.findViewById(id);
            System.out.println("Button " + activity.getResources().getResourceEntryName(id) + ": "
                    + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
    }

    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private static void draw(Audio615376 activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        layout(root);
        // The bitmap matches the 480 by 800 layout, so the whole decor view fits it. PNG is
        // lossless, so the quality value of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target folder when it does not exist; the relative path resolves against the
        // working directory of the test run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + file.getAbsolutePath());
    }
}
