/*
 * An ImageViewTouch that keeps a settable dismissZoomThreshold. It also filters the library's
 * zoom-completed handling so that it runs only when the final scale is below the minimum scale.
 */
package com.dradenia.syndeca.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class SynapseImageViewTouch extends ImageViewTouch {

    private float dismissZoomThreshold = 1f;

    public SynapseImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SynapseImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getDismissZoomThreshold() {
        return dismissZoomThreshold;
    }

    public void setDismissZoomThreshold(float dismissZoomThreshold) {
        this.dismissZoomThreshold = dismissZoomThreshold;
    }

    /**
     * Scales at or above getMinScale are only logged, so the base class never handles them.
     */
    @Override
    protected void onZoomAnimationCompleted(float scale) {
        if (scale < getMinScale()) {
            super.onZoomAnimationCompleted(scale);
        }
        else {
            Log.d(getClass().getSimpleName(), "Under MinZoom");
        }
    }
}
