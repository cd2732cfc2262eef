/*
 * Common operations for a vertically scrollable view: reading and setting the scroll position,
 * registering callbacks and setting a touch-interception ViewGroup.
 */
package com.github.ksoichiro.android.observablescrollview.lib;

import android.view.ViewGroup;

public interface Scrollable {
    int getCurrentScrollY();
    void setTouchInterceptionViewGroup(ViewGroup viewGroup);
    void scrollVerticallyTo(int y);
    void setScrollViewCallbacks(ObservableScrollViewCallbacks listener);
}
