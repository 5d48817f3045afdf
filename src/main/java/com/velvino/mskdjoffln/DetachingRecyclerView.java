/*
 * A RecyclerView that calls swapAdapter(null, true) each time it is detached from its window, so
 * it drops its adapter and removes and recycles its item views.
 */
package com.velvino.mskdjoffln;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Done after the superclass detach logic has run.
        this.swapAdapter(null, true);
    }
}
