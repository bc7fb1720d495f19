package com.galvivo.app;

import android.view.View;

/** Keeps the view pinned at scroll position (0, 0). */
public final class ScrollResetListener implements View.OnScrollChangeListener {
    /**
     * Checks the view's current scroll position, not the sx/sy arguments, before resetting it.
     */
    @Override public final void onScrollChange(View v, int sx, int sy, int osx, int osy) {
        // Undo any scroll; once at (0, 0) nothing more is done, so this
        // does not keep re-triggering itself.
        if (v.getScrollX() != 0 || v.getScrollY() != 0) v.scrollTo(0, 0);
    }
}
