/*
 * Shows an image in an ImageViewTouch, fitted to the screen, over a translucent black background,
 * and forwards all touches to it. A double tap resets the zoom to scale 1 and, 300 ms later, calls
 * the listener's onReturn with this zoomer. On detach from the window it recycles the shown bitmap
 * and drops the inner view, so a detached instance cannot be shown again.
 */
package com.dradenia.syndeca.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

/**
 * A viewer used for displaying a large image with the ability to zoom in/out.
 */
public class ImageZoomer extends LinearLayout {

    public interface ImageZoomerListener{
        public void onReturn(ImageZoomer theZoomer);
    }

    private ImageZoomerListener mListener;

    public ImageViewTouch zoomer;

    public void setListener(ImageZoomerListener listener){
        mListener = listener;
    }
    public ImageZoomerListener getListener(){
        return mListener;
    }

    public ImageZoomer(Context context) {
        this(context, null);
    }

    public ImageZoomer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ImageZoomer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // An alpha of 200 out of 255 leaves whatever is underneath faintly visible.
        setBackgroundColor(Color.argb(200, 0, 0, 0));

        zoomer = new ImageViewTouch(context, null);
        zoomer.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        addView(zoomer, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

        zoomer.setDoubleTapListener(new ImageViewTouch.OnImageViewTouchDoubleTapListener() {
            @Override
            public void onDoubleTap() {
                // A duration of 0 makes the zoom reset immediate, with no animation.
                zoomer.zoomTo(1.0f, 0L);
                if (mListener != null){
                    // Posts the return call 300 ms later to the looper of the thread that handled
                    // the tap.
                    Handler handle = new Handler();
                    handle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onReturn(ImageZoomer.this);
                        }
                    },300L);
                }
            }
        });


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // After detach the inner view is null, so touches are then reported as not handled.
        return zoomer!=null? zoomer.onTouchEvent(event): false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Log.d("ImageZoomer", "Image Zoomer destroy");
        // The bitmap recycled here must not be drawn or used anywhere else afterwards, because a
        // recycled bitmap cannot be drawn.
        Drawable drawable = zoomer.getDrawable();

        if(drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            bitmap.recycle();
        }
        zoomer.setImageBitmap(null);
        zoomer = null;
    }
}
