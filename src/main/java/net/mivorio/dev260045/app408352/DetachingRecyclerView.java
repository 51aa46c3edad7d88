/*
 * RecyclerView subclass that drops its adapter each time it is detached from a window, so it holds
 * no adapter while off screen; after reattaching, the list stays empty until an adapter is set
 * again.
 */
package net.mivorio.dev260045.app408352;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */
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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The super call runs first so RecyclerView finishes its own detach work. Passing true
        // also removes and recycles the current item views.
        swapAdapter(null, true);
    }
}
