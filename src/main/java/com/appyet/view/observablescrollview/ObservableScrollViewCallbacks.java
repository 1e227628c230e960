package com.appyet.view.observablescrollview;

/** Told how a scrolling view scrolls and how the touch gestures on it begin and end. */
public interface ObservableScrollViewCallbacks {
    /**
     * @param scrollY     the vertical scroll offset of the content, in pixels
     * @param firstScroll true for the first scroll after a touch went down
     * @param dragging    true while a finger is dragging the content
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
