/*
 * Feeds every touch on the view to a GestureDetector and turns each fling whose longer axis moved
 * at least the system paging slop into one of four swipe callbacks. The callbacks are empty here,
 * so a subclass overrides only those it needs; touches that form no swipe are still consumed.
 */
package com.GARLENOR;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns flings on a view into swipes. Subclasses override the directions they need.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    protected final GestureDetector gestureDetector;
    // Shorter flings are not swipes.
    protected final int minSwipeDistance;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new SwipeGestureListener());
        // The paging slop is scaled for screen density, so it is in pixels like the event
        // coordinates it is compared with.
        minSwipeDistance = ViewConfiguration.get(context).getScaledPagingTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Because onDown returns true, the detector claims the gesture from its down event on, and
        // later moves reach onFling.
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeTop() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeBottom() {
    }

    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Taking the down event lets the detector see the rest of the gesture.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * The longer axis of the move gives the direction.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // With no starting event there is no distance to measure, so the fling is not a swipe.
            if (e1 == null) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // Ties go to the vertical branch: dx 50, dy -50 compares |dy| 50 with the slop and, if
            // it passes, calls onSwipeTop, as y grows downward.
            if (Math.abs(dx) > Math.abs(dy)) {
                if (Math.abs(dx) < minSwipeDistance) {
                    return false;
                }
                if (dx > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
            } else {
                if (Math.abs(dy) < minSwipeDistance) {
                    return false;
                }
                if (dy > 0) {
                    onSwipeBottom();
                } else {
                    onSwipeTop();
                }
            }
            return true;
        }
    }
}
