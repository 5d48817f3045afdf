package com.velvino.mskdjoffln;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * <p>Subclass of {@link GridLayoutManager} which determines the span count from the
 * RecyclerView width and a desired column width.</p>
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Last count passed to setSpanCount; used as the starting point when the count is recomputed.
     */
    protected int spanCount;
    /**
     * Weak so this manager does not keep a detached RecyclerView alive; holds null while detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Picks the span count, starting from the default, whose column width is closest to
     * the desired column width.
     *
     * @param defaultSpanCount starting span count, also returned when no computation is possible
     * @return span count for column layout
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        int result;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // RecyclerView width not set yet; defer until layout.
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultSpanCount;
        }
        Context context = recyclerView.getContext();
        if(ScreenUtils.isPortrait(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            // Example: screen 1080, default 2 gives a desired width of 540. For a RecyclerView
            // 1000 wide, 2 spans give 500 (diff 40) and 3 give 333 (diff 207, rising), so 2 is
            // returned.
            int itemDesiredWidth = ScreenUtils.getScreenWidth(context) / defaultSpanCount;
            int spanCount = defaultSpanCount;
            int spanWidthDiffMin = Integer.MAX_VALUE;
            int currentDiff;
            int previousDiff = spanWidthDiffMin;
            // Tries at most nine counts, from the default up to default + 8; never fewer columns
            // than the default.
            for (int i = 0; i < 9; i++) {
                int spanCountToTry = defaultSpanCount + i;
                int itemWidth = recyclerViewWidth / spanCountToTry;
                currentDiff = Math.abs(itemWidth - itemDesiredWidth);
                if (currentDiff < spanWidthDiffMin) {
                    spanWidthDiffMin = currentDiff;
                    spanCount = spanCountToTry;
                } else {
                    // Diff started increasing; larger span counts would only be worse.
                    if (currentDiff > previousDiff) {
                        return spanCount;
                    }
                }
                previousDiff = currentDiff;
            }
            result = spanCount;
        } else {
            result = defaultSpanCount;
        }
        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Recompute span count now that the RecyclerView reference is set.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        spanCount = count;
    }

    /**
     * Recomputes the span count once the RecyclerView has been laid out.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so each deferred computation runs only once;
            // before Jelly Bean only the older removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(
                    computeSpanCount(spanCount));
        }
    }
}
