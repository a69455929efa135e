/*
 * A RelativeLayout that watches touches on their way to its children. It copies them to an
 * optional target view and to its own ScaleGestureDetector, and passes scale callbacks on to an
 * optional listener. While a pinch is in progress, it keeps events away from the children. Outside
 * a pinch, a release over any element whose widgetData reports it as touched is also taken from
 * the children. Every other event still reaches them.
 */
package com.dradenia.syndeca.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.dradenia.syndeca.model.ElementModel;
import com.dradenia.syndeca.util.Logger;

import java.util.List;

public class ZoomableLayout extends RelativeLayout {

    ScaleGestureDetector detector;
    ScaleGestureDetector.OnScaleGestureListener listener;
    View target;
    public GestureDetector.OnDoubleTapListener tapListener;
    List<ElementModel> widgetList;


    public ScaleGestureDetector.OnScaleGestureListener getListener() {
        return listener;
    }

    public void setListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        this.listener = listener;
    }

    public void setWidgetList(List<ElementModel> widgetList) {
        this.widgetList = widgetList;
    }

    public View getTarget() {
        return target;
    }

    public void setTarget(View target) {
        this.target = target;
    }

    public ZoomableLayout(Context context) {
        this(context, null, 0);
    }

    public ZoomableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Each callback returns true whatever the listener does, so every gesture begins and every
        // step counts as handled.
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                Log.d(getClass().getSimpleName(), "onScale");
                if (listener != null) listener.onScale(detector);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                Log.d(getClass().getSimpleName(), "Scale begins.");
                if (listener != null) listener.onScaleBegin(detector);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                Log.d(getClass().getSimpleName(), "Scale ends.");
                if (listener != null) listener.onScaleEnd(detector);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a scale gesture is in progress, keep the events for this layout
        boolean ret = true;
        // A pinch in progress takes the true default, so the children no longer receive these
        // events.
        if (!detector.isInProgress()) {
            Logger.d(getClass().getSimpleName(), "onInterceptTouchEvent " + ev.getAction() + " widget is null " + (widgetList == null));
            if (ev.getAction() == MotionEvent.ACTION_UP && widgetList != null) {
                Logger.d(getClass().getSimpleName(), "onInterceptTouchEvent " + ev.getAction());
                for (ElementModel elementModel : widgetList) {
                    // TODO: This could be done better by grabbing the parent based on MotionEvent.x and MotionEvent.y, then send that
                    // view to the gestureDetector in onItemClick()
                    if (elementModel.widgetData.isTouched(ev)) return true;
                }
            }
            if (target != null) target.onTouchEvent(ev);
            detector.onTouchEvent(ev);
            // False lets the event continue to the children after the target and the detector have
            // seen it.
            ret = false;
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Logger.d(getClass().getSimpleName(), "onTouchEvent");
        if (target != null) {
            target.onTouchEvent(ev);
        }
        detector.onTouchEvent(ev);
        // Returning false on a down event means the parent sends this view no further events of
        // that gesture.
        return false;
    }

}
