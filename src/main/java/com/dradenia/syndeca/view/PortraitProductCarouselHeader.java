/*
 * A view that claims every touch it receives and owns a ScaleGestureDetector whose listener keeps
 * a running zoom factor. The listener passes the begin, scale and end callbacks on to an optional
 * external listener, and uses a default result when none is set. The running factor lives in the
 * outer view and returns to 1 when a gesture ends.
 */
package com.dradenia.syndeca.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class PortraitProductCarouselHeader extends View {
    /**
     * Product of every per-step factor in the current gesture. For example, steps of 1.1 and then
     * 1.2 give 1.32.
     */
    private float mScaleFactor = 1.f;
    ScaleGestureDetector scaleDetector;
    /**
     * Optional receiver for the scale callbacks. When it is set, its return values replace the
     * defaults.
     */
    private ScaleGestureDetector.OnScaleGestureListener listener;

    public ScaleGestureDetector.OnScaleGestureListener getListener() {
        return listener;
    }

    public void setListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        this.listener = listener;
    }

    public PortraitProductCarouselHeader(Context context) {
        this(context, null, 0);
    }

    public PortraitProductCarouselHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PortraitProductCarouselHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * Returning true claims the whole touch sequence for this view, so later events of the gesture
     * come here too.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * Inner class so it can update mScaleFactor and read the listener field of the enclosing view.
     */
    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private static final String TAG = "ScaleDetector";

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Log.d(TAG, "Scale begin");
            // Without a listener this falls back to the base class result, which lets the gesture
            // start.
            return listener != null? listener.onScaleBegin(detector) : super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();
            Log.d(TAG, "Scale: " + mScaleFactor);
            // Returning true tells the detector the step was handled, so the next factor is
            // measured from this point and not accumulated.
            return listener != null? listener.onScale(detector) : true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            // Resetting here means the next gesture starts its product from 1 again.
            mScaleFactor = 1.f;
            Log.d(TAG, "Scale end");
            if (listener != null) listener.onScaleEnd(detector);
        }
    }
}
