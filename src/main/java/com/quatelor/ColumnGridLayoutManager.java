/*
 * Grid layout manager that, on large screens, changes its column count so that each column is
 * close to the width it would have across the whole screen. When attached, it keeps a weak
 * reference to its RecyclerView and recomputes the span count. If the view has no width yet, a
 * one-shot global-layout listener repeats the computation after layout. The spanCount field
 * mirrors the last value passed to setSpanCount, so each recomputation starts from the count last
 * applied.
 */
package com.quatelor;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

@SuppressWarnings("deprecation")
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so that the layout manager does not keep a detached RecyclerView in memory; it holds
     * null whenever the manager is not attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(
            null);

    protected int spanCount;

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener only exists from Jelly Bean on, so older versions
                // use the deprecated name, which is why the class suppresses deprecation warnings;
                // removing the listener first makes it run only once.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(
                        SpanCountListener.this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(
                        SpanCountListener.this);
            }
            GridLayoutManager glm = (GridLayoutManager) recyclerView
                    .getLayoutManager();
            glm.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the input unchanged when detached, when the screen is not large, or when the width
     * is still 0, in which case it schedules a retry after layout.
     */
    protected final int computeSpanCount(int spanCount) {
        int result = -1;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            result = spanCount;
        } else {
            if (recyclerView.getWidth() != 0) {
                Context context = recyclerView.getContext();
                if (DisplayUtils.isLargeScreen(context)) {
                    int viewWidth = recyclerView.getWidth();
                    // Target column width is the screen width split into the requested count;
                    // counts from spanCount to spanCount + 8 are tried in turn.
                    int spanWidthTarget = (DisplayUtils.getScreenWidth(context) / spanCount);
                    int spanCountBest = spanCount;
                    int spanWidthDiffMin = Integer.MAX_VALUE;
                    int spanWidthDiffPrev = Integer.MAX_VALUE;
                    int spanCountPlus = 0;
                    boolean finished = false;
                    while (spanCountPlus < 9 && !finished) {
                        int spanCountCur = spanCount + spanCountPlus;
                        int spanWidthCur = (viewWidth / spanCountCur);
                        int spanWidthDiffCur = Math.abs(spanWidthCur
                                - spanWidthTarget);
                        if (spanWidthDiffCur < spanWidthDiffMin) {
                            spanWidthDiffMin = spanWidthDiffCur;
                            spanCountBest = spanCountCur;
                        } else {
                            // The search stops once the difference grows. Example: screen 1200,
                            // spanCount 2, view 1800 gives a target of 600; 2 columns are 900 wide
                            // (difference 300), 3 are 600 (0, best), and 4 are 450 (150, larger
                            // than 0), so the search stops and returns 3.
                            if (spanWidthDiffCur > spanWidthDiffPrev) {
                                finished = true;
                            }
                        }
                        spanWidthDiffPrev = spanWidthDiffCur;
                        spanCountPlus++;
                    }
                    result = spanCountBest;
                } else {
                    result = spanCount;
                }
            } else {
                // not laid out yet, recompute once the width is known
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new SpanCountListener(recyclerView));
                result = spanCount;
            }
        }
        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,
            RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

}
