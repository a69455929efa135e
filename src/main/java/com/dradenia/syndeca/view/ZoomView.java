/*
 * Pinches reach the ScaleGestureDetector, whose onScale multiplies the current zoom by each step's
 * factor and applies it to every child through zoomTo. The zoom field is shared state that also
 * tells the touch methods whether moves should drag the children. onInterceptTouchEvent takes the
 * gesture from the children once a pinch is under way, or a move arrives while zoomed.
 * onTouchEvent then shifts each child by the finger's movement since lastX and lastY.
 */
package com.dradenia.syndeca.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Layout whose content the user pinch-zooms (from 1 to MAX_ZOOM) and, while zoomed, drags. The
 * listener hears each new zoom level (onZoomStarted), each drag of the zoomed content (onZooming)
 * and the end of a pinch (onZoomEnded), with the zoom and the focus point.
 */
public class ZoomView extends FrameLayout {

    public interface ZoomViewListener {
        void onZoomStarted(float zoom, float zoomx, float zoomy);

        void onZooming(float zoom, float zoomx, float zoomy);

        void onZoomEnded(float zoom, float zoomx, float zoomy);
    }

    public static final float MAX_ZOOM = 4f;

    private ZoomViewListener listener;
    private final ScaleGestureDetector detector;
    private float zoom = 1f;
    private float lastX, lastY;

    public ZoomView(Context context) {
        this(context, null);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Multiplying by each event's scale factor compounds the steps, e.g. 1.5 then 2
                // gives 3, and zoomTo clamps the product.
                zoomTo(zoom * d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector d) {
                if (listener != null) listener.onZoomEnded(zoom, d.getFocusX(), d.getFocusY());
            }
        });
    }

    public void setListener(ZoomViewListener listener) {
        this.listener = listener;
    }

    /**
     * Scales the content about the focus point; back at 1 it returns to its place.
     */
    public void zoomTo(float newZoom, float x, float y) {
        // Clamped to 1..MAX_ZOOM, so pinching below 1 or past 4 keeps the edge value, e.g. 5
        // becomes 4.
        zoom = Math.max(1f, Math.min(MAX_ZOOM, newZoom));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setPivotX(x);
            child.setPivotY(y);
            child.setScaleX(zoom);
            child.setScaleY(zoom);
            // Only at 1 is the drag offset cleared; at other zooms the offset stays, and the new
            // pivot applies on top of it.
            if (zoom == 1f) {
                child.setTranslationX(0);
                child.setTranslationY(0);
            }
        }
        if (listener != null) listener.onZoomStarted(zoom, x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        detector.onTouchEvent(ev);
        boolean drag = zoom > 1f && ev.getActionMasked() == MotionEvent.ACTION_MOVE;
        // Down and other non-drag events reset the reference point, so the first move of a drag is
        // measured from where the finger landed.
        if (!drag) {
            lastX = ev.getX();
            lastY = ev.getY();
        }
        return detector.isInProgress() || drag;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        detector.onTouchEvent(ev);
        if (!detector.isInProgress() && zoom > 1f && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.setTranslationX(child.getTranslationX() + ev.getX() - lastX);
                child.setTranslationY(child.getTranslationY() + ev.getY() - lastY);
            }
            if (listener != null) listener.onZooming(zoom, ev.getX(), ev.getY());
        }
        // Recorded after every event, so the next move adds only its own distance.
        lastX = ev.getX();
        lastY = ev.getY();
        return true;
    }
}
