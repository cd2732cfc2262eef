/*
 * Callbacks a scrollable view reports: scroll position changes, touch down, and touch up or cancel
 * with a ScrollState.
 */
package com.github.ksoichiro.android.observablescrollview.lib;

public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);
    void onDownMotionEvent();
    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
