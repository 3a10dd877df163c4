/*
 * A RecyclerView that gives up its adapter whenever it leaves the window, so a detached view stops
 * holding the adapter and its item views.
 */
package com.mivorio.dev453956.app849486;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Drop the adapter when the view is detached from the window.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current child views instead of keeping them
        // for a later adapter.
        swapAdapter(null, true);
    }
}
