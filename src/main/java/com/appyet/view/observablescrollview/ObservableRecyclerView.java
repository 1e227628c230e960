package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that reports its scrolling and its touch gestures to ObservableScrollViewCallbacks.
 * When a gesture ends it says which way the finger dragged the content: UP, DOWN, or STOP for a
 * gesture that stayed within the touch slop.
 */
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    private final int touchSlop;
    private float downY;
    private float lastY;
    private boolean dragging;
    private boolean firstScroll;

    public ObservableRecyclerView(Context context) {
        this(context, null);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
        callbacks = listener;
    }

    public int getCurrentScrollY() {
        return computeVerticalScrollOffset();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (callbacks != null) {
            callbacks.onScrollChanged(getCurrentScrollY(), firstScroll, dragging);
            firstScroll = false;
        }
    }

    // Gestures are followed here rather than in onTouchEvent, so a touch that a row handles (a
    // tap) is seen as well as one the list scrolls with.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = lastY = ev.getRawY();
                    dragging = false;
                    firstScroll = true;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_MOVE:
                    lastY = ev.getRawY();
                    if (Math.abs(lastY - downY) > touchSlop) dragging = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP) lastY = ev.getRawY();
                    ScrollState state = ScrollState.STOP;
                    if (dragging || Math.abs(lastY - downY) > touchSlop) {
                        state = lastY < downY ? ScrollState.UP : ScrollState.DOWN;
                    }
                    dragging = false;
                    callbacks.onUpOrCancelMotionEvent(state);
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
