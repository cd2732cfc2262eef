/*
 * Scroll state passed to onUpOrCancelMotionEvent: STOP, UP or DOWN.
 */
package com.github.ksoichiro.android.observablescrollview.lib;

public enum  ScrollState {
    STOP,
    UP,
    DOWN
}
