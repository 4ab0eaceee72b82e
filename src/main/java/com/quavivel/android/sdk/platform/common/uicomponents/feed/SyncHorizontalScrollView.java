/*
 * Extends a horizontal scroll view with page snapping and a debounced scroll-stop callback. Every
 * scroll change restarts a 150 ms timer on the shared handler. When that timer fires, the position
 * is sampled and checked again 100 ms later, and an unchanged position reports a stop. Releasing
 * the touch sets the released flag and schedules a snap 50 ms later, which rounds to the nearest
 * multiple of pageWidth and reports the stop itself, while the released flag keeps the timer's
 * report silent until the next touch down unless no positive pageWidth is set. Snapping happens
 * only after setPageWidth has been given a positive width.
 */
package com.quavivel.android.sdk.platform.common.uicomponents.feed;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Custom HorizontalScrollView that supports:
 * 1. Snap-to-page behavior (adjusts scroll position to the nearest page boundary after gesture release)
 * 2. Scroll stop detection (detects when scrolling stops and notifies an OnScrollStopListener)
 */
public class SyncHorizontalScrollView extends HorizontalScrollView {

    private final Handler handler = new Handler();
    private Runnable scrollStopChecker;
    private OnScrollStopListener scrollStopListener;
    private int pageWidth = 0;
    /**
     * Set on ACTION_UP or ACTION_CANCEL and cleared only on ACTION_DOWN, so it stays true through
     * the snap animation and any later scrolling until the next touch.
     */
    private boolean released = false;

    public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStopChecker();
    }

    /**
     * Snap the scroll position to the nearest page boundary and notify listener
     */
    private void snapToPage() {
        if (!released || pageWidth <= 0) return;

        int currentScroll = getScrollX();
        // Adding half a page rounds to the nearest page: with pageWidth 300, scrollX 440 gives 590
        // / 300 = 1 (target 300) and scrollX 450 gives 600 / 300 = 2 (target 600).
        int targetPage = (currentScroll + pageWidth / 2) / pageWidth;
        int targetScroll = targetPage * pageWidth;
        smoothScrollTo(targetScroll, 0);
        // The listener is told at once, before the smooth scroll finishes, because
        // notifyScrollStopped stays silent while released is true.
        if (scrollStopListener != null) {
            scrollStopListener.onScrollStop();
        }
    }

    /**
     * Notify the listener that scrolling has stopped, unless a released gesture is snapping
     */
    private void notifyScrollStopped() {
        if ((!released || pageWidth <= 0) && scrollStopListener != null) {
            scrollStopListener.onScrollStop();
        }
    }

    /**
     * Initialize a stop checker for detecting scroll halt
     */
    private void initStopChecker() {
        scrollStopChecker = new Runnable() {
            @Override
            public void run() {
                final int startX = getScrollX();
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getScrollX() == startX) {
                            notifyScrollStopped();
                        }
                    }
                }, 100);
            }
        };
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Debounce: remove previous check and re-check after scrolling stabilizes
        handler.removeCallbacks(scrollStopChecker);
        handler.postDelayed(scrollStopChecker, 150);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            released = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SyncHorizontalScrollView.this.snapToPage();
                }
            }, 50);
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            released = false;
        }
        return super.onTouchEvent(ev);
    }

    public interface OnScrollStopListener {
        void onScrollStop();
    }

    public void setOnScrollStopListener(OnScrollStopListener listener) {
        this.scrollStopListener = listener;
    }

    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
    }
}
