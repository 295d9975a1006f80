/*
 * Lays out a RecyclerView grid whose column count is recomputed on attach to a window, using the
 * constructor's span count as the desired one. On tablets it picks, from the desired count and up to
 * eight more, the count whose column width comes closest to the screen width divided by the
 * desired count; elsewhere the desired count is kept. If the RecyclerView has no width yet, a
 * one-shot global layout listener repeats the computation after layout. setSpanCount is overridden
 * so the spanCount field always mirrors the value last applied.
 */
package com.brameto.laguasbakbandmp3offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    private final int desiredSpanCount;
    /**
     * Held weakly and reset on detach, so computeSpanCount sees null and returns the desired count
     * unchanged when no view is attached.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.desiredSpanCount = spanCount;
    }

    /**
     * Computes the span count to optimize the number of columns, given the desired span count
     * @param desiredSpanCount the desired number of columns
     * @return the span count optimizing the number of columns, given the desired span count
     */
    protected final int computeSpanCount(int desiredSpanCount) {
        int spanCount = desiredSpanCount;
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            // Not yet attached to a RecyclerView, so skip the span count optimization
            spanCount = desiredSpanCount;
        }
        else if (recyclerView.getWidth() == 0) {
            // Width 0 means the view is not yet measured, so the desired count is returned for now
            // and the listener recomputes after the next layout pass.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ResizeListener(recyclerView));
        }
        else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isTablet(context)) {
                int recyclerWidth = recyclerView.getWidth();
                int designColumnWidth = ScreenUtils.getScreenWidth(context) / desiredSpanCount;
                int difference = Integer.MAX_VALUE;
                int previousDifference;
                spanCount = desiredSpanCount;
                // For example, screen width 1200 and desired 3 give a target column width of 400.
                // A recycler width of 1600 gives 533 for 3 columns (difference 133), 400 for 4 (0)
                // and 320 for 5 (80); the difference then grows, the loop stops and 4 is returned.
                // Equal differences neither update the count nor stop the loop.
                for (int i = 0; i < 9; i++) {
                    previousDifference = difference;
                    int columnsCount = desiredSpanCount + i;
                    int columnWidth = recyclerWidth / columnsCount;
                    difference = Math.abs(columnWidth - designColumnWidth);
                    if (difference < previousDifference) {
                        spanCount = columnsCount;
                    }
                    else if (difference > previousDifference) {
                        break;
                    }
                }
            }
            else {
                int columnWidth = recyclerView.getWidth();
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(desiredSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class ResizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ResizeListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View mView = recyclerView;
            if (Build.VERSION.SDK_INT < 16) {
                // The listener removes itself first so it runs only once; releases below API 16
                // only have the older method name.
                mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Calls the outer instance's computeSpanCount, which reads its own recyclerRef rather
            // than this listener's view.
            layoutManager.setSpanCount(computeSpanCount(desiredSpanCount));
        }
    }
}
