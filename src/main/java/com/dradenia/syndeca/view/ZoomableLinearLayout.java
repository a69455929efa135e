package com.dradenia.syndeca.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.LinearLayout;

/**
 * LinearLayout that pinch-scales itself between minScale and maxScale, pivoting at the gesture
 * focus.
 */
public class ZoomableLinearLayout extends LinearLayout {
    ScaleGestureDetector scaleDetector;
    public float minScale = .75f;
    public float maxScale = 2.5f;
    public ZoomableLinearLayoutListener listener;


    public ZoomableLinearLayout(Context context) {
        this(context, null, 0);
    }

    public ZoomableLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            // Finger span at the start of the gesture; each step is measured against it.
            float startingSpan;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {

                // The span ratio multiplies the current scale on every event, so the scale
                // compounds. For example, spans 200 then 220 give 1.1, which applied to 1.1 gives
                // 1.21. Results are then clamped, so 3.0 becomes 2.5.
                float scale = detector.getCurrentSpan()/ startingSpan;
                Log.d(getClass().getSimpleName(), "Scale:" + scale);
                scale = ZoomableLinearLayout.this.getScaleX() * scale;
                scale = Math.min(scale, maxScale);
                scale = Math.max(scale, minScale);
                ZoomableLinearLayout.this.setScaleX(scale);
                ZoomableLinearLayout.this.setScaleY(scale);
                ZoomableLinearLayout.this.invalidate();
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                startingSpan = detector.getCurrentSpan();
                Log.d(getClass().getSimpleName(), "Scale begin:" + startingSpan);
                // Pivoting at the focus makes the content grow around the fingers.
                ZoomableLinearLayout.this.setPivotX(detector.getFocusX());
                ZoomableLinearLayout.this.setPivotY(detector.getFocusY());
                if (listener != null) listener.enterScaleMode();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Below 1 the scale snaps back to 1 and scale mode ends. At 1 or more, the scale
                // stays and scale mode continues.
                if (ZoomableLinearLayout.this.getScaleX() < 1) {
                    ZoomableLinearLayout.this.setScaleX(1);
                    ZoomableLinearLayout.this.setScaleY(1);
                    if (listener != null) listener.exitScaleMode();
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        // Intercepts only while a pinch is in progress, so children keep single-finger touches.
        return scaleDetector.isInProgress();
    }

    public interface ZoomableLinearLayoutListener {
        void enterScaleMode();

        void exitScaleMode();
    }
}
