/*
 * A LinearLayout that scales itself with a pinch, pivoting on the point between the fingers and
 * staying within minScale and maxScale. It lets its children keep touches until the detector
 * reports a pinch in progress. When a pinch ends below scale 1, it snaps back to 1 and tells the
 * listener that scale mode has ended.
 */
package com.dradenia.syndeca.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.LinearLayout;

public class ZoomableLinearLayout extends LinearLayout {
    ScaleGestureDetector scaleDetector;
    /**
     * Read on every scale step, so a change applies to the next step. Shrinking below 1 is allowed
     * only while the fingers are down.
     */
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
            // Finger span and scale at the start of the gesture; each step is measured against them.
            float startingSpan;
            float startingScale;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {

                // The span ratio since the gesture began multiplies the scale it began at, so the
                // scale follows the fingers. For example, spans 200 then 220 from 1.0 give 1.1.
                // Results are then clamped, so 3.0 becomes 2.5.
                float scale = detector.getCurrentSpan()/ startingSpan;
                Log.d(getClass().getSimpleName(), "Scale:" + scale);
                scale = startingScale * scale;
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
                startingScale = ZoomableLinearLayout.this.getScaleX();
                Log.d(getClass().getSimpleName(), "Scale begin:" + startingSpan);
                // The focus of the fingers becomes the pivot, so that point stays fixed while the
                // view scales.
                ZoomableLinearLayout.this.setPivotX(detector.getFocusX());
                ZoomableLinearLayout.this.setPivotY(detector.getFocusY());
                // Called at every gesture start, even when the view is already scaled above 1.
                if (listener != null) listener.enterScaleMode();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // A gesture that ends at 0.8 snaps back to 1 and notifies the listener. One that
                // ends at 1.6 keeps its scale and sends no exit call.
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
        // Intercepts only once a pinch has been recognised. From then on the children lose the
        // gesture and the events come to onTouchEvent.
        return scaleDetector.isInProgress();
    }

    public interface ZoomableLinearLayoutListener {
        void enterScaleMode();

        void exitScaleMode();
    }
}
