/*
 * An ImageViewTouch that lets the library apply each zoom and then reports the new scale to an
 * optional listener.
 */
package com.dradenia.syndeca.view;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class SyndecaImageViewTouch extends ImageViewTouch {

    private SyndecaImageViewTouchListener listener;

    public SyndecaImageViewTouchListener getListener() {
        return listener;
    }

    public void setListener(SyndecaImageViewTouchListener listener) {
        this.listener = listener;
    }

    public SyndecaImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyndecaImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Calls the base class first, so the listener sees the scale after the library has applied it.
     */
    @Override
    protected void onZoom(float scale) {
        super.onZoom(scale);
        if (listener != null) listener.onZoom(scale);
    }

    public interface SyndecaImageViewTouchListener {
        void onZoom(float scale);
    }
}
