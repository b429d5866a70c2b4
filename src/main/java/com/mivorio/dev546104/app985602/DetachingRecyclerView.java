/*
 * A RecyclerView that gives up its adapter whenever it is detached from a window, so after
 * reattaching it shows nothing until an adapter is set again.
 */
package com.mivorio.dev546104.app985602;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Release the adapter so it no longer holds on to this view
        swapAdapter(null, true);
    }
}
