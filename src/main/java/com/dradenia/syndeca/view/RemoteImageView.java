/*
 * An ImageView that shows a rotating progress drawable while Universal Image Loader fetches a URL.
 * When the fetch ends it stops the spin and restores the scale type it saved before the spinner
 * started. After a successful load it sets a flag, and the next layout pass with unchanged bounds
 * reports those bounds once to a RemoteViewCallback. Static helpers resolve files in the loader's
 * disk cache, write a downscaled copy to a temp folder, and draw two bitmaps side by side into
 * one.
 */
package com.dradenia.syndeca.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.util.BitmapUtils;
import com.dradenia.syndeca.util.Logger;

import java.io.File;
import java.net.URL;

public class RemoteImageView extends ImageView {
    private static final String TAG = "ImageView";
    public boolean shouldShowSpinner;
    public boolean isFullScreen = false;
    /**
     * Saved by startSpinnerAnimation and put back by resetScaleType. It stays null until a spinner
     * has been started.
     */
    private ScaleType realScaleType;
    private Drawable spinHolder;
    private RotateAnimation animation;
    private RemoteViewCallback remoteViewCallback;
    /**
     * Set on the UI thread after a loaded bitmap is shown, and cleared by the first onLayout that
     * reports it, so the callback fires once for each load.
     */
    private boolean setWidgetPosition;

    public RemoteImageView(Context context) {
        super(context);
    }

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRemoteViewCallback(RemoteViewCallback remoteViewCallback) {
        this.remoteViewCallback = remoteViewCallback;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Fires only on a pass where the bounds did not change, so the callback always receives
        // changed as false.
        if (!changed && remoteViewCallback != null && setWidgetPosition) {
            setWidgetPosition = false;
            remoteViewCallback.imageLoaded(changed, left, top, right, bottom);
        }
    }

    /**
     * Switches to CENTER so the progress drawable keeps its own size while it spins.
     */
    public void startSpinnerAnimation() {
        realScaleType = this.getScaleType();
        this.setScaleType(ImageView.ScaleType.CENTER);
        Resources res = getContext().getResources();
        spinHolder = res.getDrawable(R.drawable.progress);
        this.setImageDrawable(spinHolder);
        setDrawingCacheEnabled(true);

        // Set up an endlessly rotating spinner around the view's center
        RotateAnimation spin = new RotateAnimation(
                0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // One full turn every 1000 ms around the view's centre, repeating until it is stopped.
        spin.setDuration(1000);
        spin.setRepeatCount(RotateAnimation.INFINITE);
        spin.setZAdjustment(RotateAnimation.ZORDER_BOTTOM);
        startAnimation(spin);
        animation = spin;
    }


    /**
     * Clears the view's animation first, then resets the stored one. The null check makes repeated
     * calls harmless.
     */
    public void stopSpinnerAnimation() {
        this.setAnimation(null);
        this.clearAnimation();
        if(animation != null){
            animation.reset();
            animation.cancel();
            animation = null;
        }
    }

    /**
     * Requires a running spinner, because animation is dereferenced without a check. The bitmap is
     * swapped in at the next repeat, which comes at most one turn, or 1000 ms, later.
     */
    public void didLoadImage(final Bitmap bm) {
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
                RemoteImageView.this.setImageDrawable(null);
                stopSpinnerAnimation();
                RemoteImageView.this.setImageBitmap(bm);
                requestLayout();
            }
        });
    }

    public void resetScaleType() {
        this.setScaleType(realScaleType);
    }

    /**
     * A null URL is only logged, and the view keeps whatever it was showing.
     */
    public void loadURL(final URL url) {
        if (url == null) {
            Logger.d("RemoteImageView","Url is null");
        } else {
            startSpinnerAnimation();
            String absoluteURL = url.getProtocol() + "://" + url.getHost() + url.getPath();
            ImageLoader.getInstance().displayImage(absoluteURL, this, null, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {}

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    stopSpinnerAnimation();
                    resetScaleType();
                    // Clears the spinner drawable so a failed load leaves the view empty.
                    setImageDrawable(null);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                    stopSpinnerAnimation();
                    resetScaleType();
                    // The worker thread only posts back to the UI thread, so the bitmap is set on
                    // a later turn of the UI loop. The context must be an Activity, or the cast
                    // throws.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setImageDrawable(null);
                                    setImageBitmap(loadedImage);
                                    requestLayout();
                                    // Set after requestLayout, so the layout pass that follows can
                                    // report the new bounds to the callback.
                                    setWidgetPosition = true;
                                }
                            });
                        }
                    }).start();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    stopSpinnerAnimation();
                    resetScaleType();
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.d(TAG,"Canceling image download due to remove from stack");
        // Stops any pending load for this view so its listener does not act on a detached view.
        ImageLoader.getInstance().cancelDisplayTask(this);
        animation = null;
    }

    /**
     * Renders the view into a new ARGB_8888 bitmap of its current size. createBitmap throws if the
     * width or height is zero.
     */
    public Bitmap loadBitmapFromView() {
        final Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(b);
        // Lays the view out at the origin so the draw lands inside the bitmap.
        layout(0, 0, getWidth(), getHeight());
        draw(c);
        return b;
    }

    /**
     * Returns a file Uri for the disk-cache entry of this URL. It expects the image to have been
     * cached already.
     */
    public static Uri getImageFromUrl(String url) {
        File cachedFile = ImageLoader.getInstance().getDiskCache().get(url);
        Uri retVal = Uri.fromFile(cachedFile);
        Logger.d("getImageFromUrl RemoteImageView", retVal.toString());
        return retVal;
    }

    /**
     * Decodes the cached file down to the given bounds and saves it as a JPEG. It returns null if
     * the temp folder or the decoded bitmap is missing.
     */
    public static Uri getImageFromUrl(Context context, String url, int maxWidth, int maxHeight) {
        Logger.d(RemoteImageView.class.getSimpleName(), "getImageFromUrl(" + url + ", " + maxWidth + ", " + maxHeight + ")");

        File cachedFile = ImageLoader.getInstance().getDiskCache().get(url);

        // Decode a file to the size we need
        Bitmap bitmap = BitmapUtils.decodeBitmapFromFile(cachedFile.getAbsolutePath(), maxWidth, maxHeight);
        String tempDir = BitmapUtils.createDir(context, "temp", true);
        Uri uri = null;
        if (tempDir!=null && bitmap != null) {
            // The file name is fixed, so each call overwrites the file written by the previous
            // call.
            BitmapUtils.saveBitmapToFile(bitmap, tempDir + File.separator + "product_image.jpg");
            uri = Uri.fromFile(new File(tempDir + File.separator + "product_image.jpg"));
        }

        return uri;
    }

    /**
     * Figure out the size that the combination of these two images should be
     */
    public static Point getWidthHeightForCombinedImages(Bitmap bitmap1, Bitmap bitmap2) {
        // Width is the sum of the two widths and height is the taller of the two. For example,
        // 400x600 and 500x550 give 900x600.
        int height = Math.max(bitmap1.getHeight(), bitmap2.getHeight());
        int width = bitmap1.getWidth() + bitmap2.getWidth();
        return new Point(width, height);
    }

    /**
     * Combines two bitmaps side by side into one bitmap.
     */
    public static Bitmap combinePageImages(Bitmap bitmap1, Bitmap bitmap2, Bitmap combinedBitmap) {
        Point p = getWidthHeightForCombinedImages(bitmap1, bitmap2);
        return combinePageImages(bitmap1, bitmap2, combinedBitmap, p.x, p.y);
    }

    /**
     * The width and height are used only when a new bitmap has to be created. A bitmap passed in
     * must be mutable and big enough for both images.
     */
    public static Bitmap combinePageImages(Bitmap bitmap1, Bitmap bitmap2, Bitmap combinedBitmap, int width, int height) {
        Logger.d("RemoteImageView", "Width:" + width);
        Logger.d("RemoteImageView", "Height:" + height);
        // RGB_565 uses 2 bytes per pixel and has no alpha, so 900x600 takes 1,080,000 bytes.
        if (combinedBitmap == null) {
            combinedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        }
        // Existing pixels are not cleared, so any area that neither image covers keeps its old
        // contents.
        Canvas canvas = new Canvas(combinedBitmap);
        // xMin
        canvas.drawBitmap(bitmap1, 0, 0, null);
        // xMax
        canvas.drawBitmap(bitmap2, bitmap1.getWidth(), 0, null);
        Logger.d("RemoteImageView", "Bytes:" + combinedBitmap.getByteCount());
        return combinedBitmap;
    }

    /**
     * Receives the view's bounds after a loaded image has been laid out.
     */
    public interface RemoteViewCallback {
        void imageLoaded(boolean changed, int left, int top, int right, int bottom);
    }
}
