/*
 * Holds one video widget's place on a catalog page as a percentage rectangle, together with the
 * views that show it, and plays the video either inline or in a separate player activity.
 * setWidgetData turns the percentage area into pixels against the page image, asks the playlist
 * for a thumbnail and video of a fitting size, fits the container to the thumbnail's aspect ratio,
 * and sets this object as the touch and media listener. Touches then reach onTouch, from the
 * container's listener or through isTouched against hitArea, and switch between playVideo and
 * pauseVideo. The media callbacks and these methods all share the isPlaying flag and
 * videoPosition. The views and context must be assigned before setWidgetData runs, because it
 * reads videoBackground's parent and the video view.
 */
package com.dradenia.syndeca.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dradenia.syndeca.SyndecaApplication;
import com.dradenia.syndeca.activity.VideoPlayerActivity;
import com.dradenia.syndeca.service.ScanShopDataService;
import com.dradenia.syndeca.tracking.TrackingService;
import com.dradenia.syndeca.util.Logger;

import java.io.Serializable;

import roboguice.RoboGuice;

public class ElementWidgetDataModel implements Serializable, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, View.OnTouchListener {

    /**
     * These are transient, so serialization does not carry them; the constructor gets them from
     * the application's RoboGuice injector when injector is null.
     */
    @Inject transient Injector injector;
    @Inject transient TrackingService trackingService;

    /**
     * The values are percentages of the page image: toAbsoluteValues divides each by 100, so x =
     * 10 on an 800 px wide page places the widget 80 px from the page's left edge.
     */
    public RelativeRectangle area;
    /**
     * Read by onCompletion, which restarts from 0 instead of showing the thumbnail again.
     */
    public boolean loop;
    /**
     * Read by onPrepared, which starts playback as soon as the source is ready.
     */
    public boolean autoplay;
    /**
     * When set, playVideo opens VideoPlayerActivity and setWidgetData hides the inline video view.
     */
    public boolean modal;
    public boolean controls;

    /**
     * These ids are copied from PageImageInfo by setWidgetData, sent with every tracking call and
     * put into the modal player's intent.
     */
    public String playlistId;
    public String catalogId;
    public String widgetId;
    public String pageId;
    public Uri savedURI;

    /**
     * This is the position saved by pauseVideo and sought to by playVideo; it is 0 for a fresh
     * widget and reset to 0 on completion.
     */
    public int videoPosition;
    /**
     * Set from the chosen playlist info by setWidgetData; only the modal player intent reads it.
     */
    public String url;

    /**
     * One flag per widget, changed by its own play, pause, prepare and completion. Transient, so a
     * deserialized copy starts stopped.
     */
    public transient boolean isPlaying = false;

    /**
     * The view that shows the thumbnail; its parent is the container that setWidgetData resizes
     * and that receives touches.
     */
    public transient ImageView videoBackground;
    public transient ImageView playButton;
    public transient VideoView videoView;

    /**
     * Used to start the modal activity and, in the two-argument setWidgetData, to reach the image
     * loader.
     */
    public transient Context context;

    /**
     * A rectangle in coordinates matched to the screen pixels that marks an area
     * for touch interaction
     */
    public transient RectF hitArea = new RectF();

    /**
     * Only instances made with new run this; Java deserialization of a Serializable class skips
     * it, as it skips the transient field initializers.
     */
    public ElementWidgetDataModel() {
        area = new RelativeRectangle();

        // need to make sure the injector is not null
        if (injector == null) {
            injector = RoboGuice.getInjector(SyndecaApplication.getContext());
            trackingService = injector.getInstance(TrackingService.class);
        }
    }


    /**
     * Stops the video and returns whether the video was stopped or not
     * @return Has the video been stoppped
     */
    public boolean stopVideo() {
        // PageModel.stopVideo stops at the first widget that returns true here.
        boolean stopped = false;

        if (videoView != null) {
            if (videoView.isPlaying()) {
                pauseVideo();
                isPlaying = false;

                stopped = true;
            }
        }

        return stopped;
    }

    /**
     * This method is responsible for starting and stopping the video
     */

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // This log line reads videoView, so the view must be assigned before any touch arrives,
        // even for a modal widget.
        Logger.d(this.getClass().getSimpleName(), "onTouch action = " +
                event.getAction() + "\nisPlaying = " + isPlaying + " videoView is playing = " +
                videoView.isPlaying());

        // Only the finger lifting toggles playback; down and move events are consumed without
        // action.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (isPlaying) {
                // When the flag is set but this view is not playing, the touch does nothing and the
                // flag stays set.
                if (videoView.isPlaying()) {
                    pauseVideo();
                }

            } else {
                // Either opens the modal player or resumes inline from videoPosition.
                playVideo();
            }
        }

        // Returning true for every event, including ACTION_DOWN, keeps the rest of the gesture
        // coming to this listener, so the ACTION_UP arrives.
        return true;
    }


    /**
     * Checks whether the hit area of the widget was touched and handles the touch if so
     * @param ev The touch motion event to check
     * @return Always false; a touch inside the hit area is handled directly
     */
    public boolean isTouched(MotionEvent ev) {
        boolean touched = false;
        Logger.d(getClass().getSimpleName(), "isTouched(" + ev.getX() + ", " + ev.getY() + ")\nhitArea = "
                + hitArea.toString());

        // All four edges are inclusive: with hitArea.right = 300, a touch at x = 300 still counts.
        if (ev.getX() >= hitArea.left && ev.getX() <= hitArea.right && ev.getY() >= hitArea.top &&
                ev.getY() <= hitArea.bottom) {
            // A null view is passed; onTouch never reads its view argument.
            onTouch(null, ev);


        }
        return touched;
    }


    /**
     * Saves the current position so the next playVideo resumes there, raises the play button above
     * the paused frame, and records a stop event.
     */
    private void pauseVideo() {
        videoView.pause();
        isPlaying = false;
        videoPosition = videoView.getCurrentPosition();
        videoView.getParent().bringChildToFront(playButton);
        trackingService.trackVideoStop(catalogId, pageId, widgetId, playlistId);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reset first so that a later play starts from the beginning.
        videoPosition = 0;
        isPlaying = false;
        if (loop) {
            isPlaying = true;
            videoView.seekTo(0);
            videoView.start();
        } else {
            // Thumbnail and then play button are raised, so the button ends on top and the state
            // matches that before playVideo hid the thumbnail.
            ViewParent parent = videoBackground.getParent();
            parent.bringChildToFront(videoBackground);
            parent.bringChildToFront(playButton);
            videoBackground.setVisibility(View.VISIBLE);
        }

        Log.d("DID CALL on complete", "DID CALL on complete");
        trackingService.trackVideoStop(catalogId, pageId, widgetId, playlistId);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.d(this.getClass().getSimpleName(), "onPrepared");
        // Runs once the source set by setWidgetData is ready; the widget starts stopped unless
        // autoplay is set.
        isPlaying = false;
        if (autoplay) {
            playVideo();
        }

        Log.d("DID CALL on prepare", "DID CALL on prepare");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.d(this.getClass().getSimpleName(), "onError(" + what + ", " + extra + ")");
        // Only logs; returning false reports the error as not handled.
        return false;
    }

    public void playVideo() {
        Logger.d(this.getClass().getSimpleName(), "playVideo");
        Log.d("DID CALL play video", "DID CALL play video");
        // In modal mode the video plays in VideoPlayerActivity; isPlaying stays false here and no
        // start event is recorded.
        if (modal) {
            Intent videoIntent = new Intent(context, VideoPlayerActivity.class);

            videoIntent.putExtra("url", this.url);
            videoIntent.putExtra("playlistId", this.playlistId);
            videoIntent.putExtra("widgetId", this.widgetId);
            videoIntent.putExtra("catalogId", this.catalogId);
            videoIntent.putExtra("pageId", this.pageId);
            context.startActivity(videoIntent);
        } else {
            // The cast requires the video view's parent to be a RelativeLayout.
            RelativeLayout parent = (RelativeLayout) videoView.getParent();
            // Seeking before start resumes at the point saved by pauseVideo, or at 0 after
            // completion.
            videoView.seekTo(videoPosition);
            parent.bringChildToFront(videoView);
            videoBackground.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.start();
            isPlaying = true;
            trackingService.trackVideoStart(catalogId, pageId, widgetId, playlistId);
        }
    }

    /**
     * Rounds the pixel rectangle into size and margins within the parent layout: x = 80.4 becomes
     * leftMargin 80.
     */
    private void positionView(RelativeRectangle rectF, RelativeLayout.LayoutParams params) {
        params.height = Math.round(rectF.height);
        params.width = Math.round(rectF.width);
        params.leftMargin = Math.round(rectF.x);
        params.topMargin = Math.round(rectF.y);
        Logger.d(getClass().getSimpleName(), "positionView x = " + params.leftMargin + " y = " + params.topMargin +
                " width = " + params.width + " height = " + params.height);

    }

    /**
     * Converts the relative values that represents the area of the widget to absolute values that
     * matches to the device resolution
     * @param pageImageInfo Information about the page image where this widget belongs
     * @return Absolute values area
     */
    public RelativeRectangle toAbsoluteValues(ElementWidgetDataModel.PageImageInfo pageImageInfo) {
        // Example: page left = 20, pageImageWidth = 800, area.x = 10, area.width = 25 gives x = 20
        // + 800 × 0.10 = 100 and width = 200 px; area itself is left unchanged.
        Logger.d(getClass().getSimpleName(), "toAbsoluteValues(" + pageImageInfo.toString()
        + ")");
        Logger.d(getClass().getSimpleName(), "toAbsoluteValues area = " + area.toString());


        RelativeRectangle rectF = new RelativeRectangle();
        rectF.x = pageImageInfo.left + pageImageInfo.pageImageWidth * (area.x / 100);
        rectF.y = pageImageInfo.top + pageImageInfo.pageImageHeight * (area.y / 100);
        rectF.width = pageImageInfo.pageImageWidth * (area.width / 100);
        rectF.height = pageImageInfo.pageImageHeight * (area.height / 100);

        Logger.d(getClass().getSimpleName(), "toAbsoluteValues: rectF = " + rectF.toString());
        return rectF;
    }

    /**
     * Converts the area as toAbsoluteValues does, then shrinks it to the thumbnail's aspect ratio,
     * centered. Example: a 200×200 px area with a 400×300 thumbnail gives widthRatio 0.5 and
     * heightRatio 0.667, so height becomes 300 × 0.5 = 150 and y moves down by (200 − 150) / 2 =
     * 25.
     */
    private RelativeRectangle getLayoutRect(ElementWidgetDataModel.PageImageInfo pageImageInfo,
                                            PlaylistModel.PlaylistInfo playlistInfo) {
        Logger.d(getClass().getSimpleName(), "getLayoutRect(" + pageImageInfo.toString()
                + ")");
        Logger.d(getClass().getSimpleName(), "getLayoutRect area = " + area.toString());

        RelativeRectangle rectF = new RelativeRectangle();
        rectF.x = pageImageInfo.left + pageImageInfo.pageImageWidth * (area.x / 100);
        rectF.y = pageImageInfo.top + pageImageInfo.pageImageHeight * (area.y / 100);

        rectF.width = pageImageInfo.pageImageWidth * (area.width / 100);
        rectF.height = pageImageInfo.pageImageHeight * (area.height / 100);

        // getPlaylistInfo only returns thumbnails with positive width and height, so these
        // divisions stay finite.
        float widthRatio = rectF.width / playlistInfo.thumbnailWidth;
        float heightRatio = rectF.height / playlistInfo.thumbnailHeight;

        // The smaller ratio limits the fit; on a tie the else branch leaves the width and x
        // unchanged.
        if (widthRatio < heightRatio) {
            float newThumbInnerHeight = playlistInfo.thumbnailHeight * widthRatio;
            float verticalOffset = (rectF.height - newThumbInnerHeight) / 2;

            rectF.y += verticalOffset;
            rectF.height = newThumbInnerHeight;
        } else {
            float newThumbInnerWidth = playlistInfo.thumbnailWidth * heightRatio;
            float horizontalOffset = (rectF.width - newThumbInnerWidth) / 2;

            rectF.x += horizontalOffset;
            rectF.width = newThumbInnerWidth;
        }


        Logger.d(getClass().getSimpleName(), "getLayoutRect: rectF = " + rectF.toString());
        return rectF;
    }


    /**
     * Sets the hit area for the widget during touch events. This performed
     * in order not to use the video surface due to possible limitations on
     * particular devices
     * @param layoutRect Absolute values layout positions
     * @param pageLeft The page image's left offset within the layout
     * @param isPortrait Is the device in portrait orientation
     */
    public void setHitArea(RelativeRectangle layoutRect, int pageLeft, boolean isPortrait) {

        Logger.d(getClass().getSimpleName(), "setHitArea(" + layoutRect.toString() + ", " +
            isPortrait + ")\narea = " + this.area.toString());

        // This is null on an instance restored by deserialization, since transient initializers do
        // not run then; the method then only logs.
        if (hitArea == null) {
            Logger.d(getClass().getSimpleName(), "setHitArea: hitArea = failed");
        } else {
            // In landscape the touches come from a hit area view that starts at the page's left
            // edge, so left is layoutRect.x less the page offset; top and size still come from the
            // layout rect.
            if (isPortrait) {
                hitArea.left = layoutRect.x;
                hitArea.right = layoutRect.x + layoutRect.width;
                hitArea.top = layoutRect.y;
                hitArea.bottom = layoutRect.y + layoutRect.height;
            } else {
                // Example: layoutRect.x = 500 with pageLeft = 320 gives left 180 and right 180 +
                // width.
                hitArea.left = layoutRect.x - pageLeft;
                hitArea.right = hitArea.left + layoutRect.width;
                hitArea.top = layoutRect.y;
                hitArea.bottom = hitArea.top + layoutRect.height;
            }


            Logger.d(getClass().getSimpleName(), "setHitArea: hitArea = " + hitArea.toString());
        }
    }


    /**
     * It needs videoBackground to be a NetworkImageView whose parent is a RelativeLayout holding
     * the video view and play button, with RelativeLayout.LayoutParams. Unlike the three-argument
     * version, it sets no hit area and records a widget view.
     */
    public void setWidgetData(Context context, PageImageInfo pageImageInfo) {
        Logger.d(this.getClass().getSimpleName(), "setWidgetData");
        this.context = context;
        playlistId = pageImageInfo.playlistModel.ID;
        catalogId = pageImageInfo.catalogId;
        pageId = pageImageInfo.pageId;
        widgetId = pageImageInfo.widgetId;

        RelativeRectangle rectF = toAbsoluteValues(pageImageInfo);

        // The requested size is the widget's full area in whole pixels.
        PlaylistModel.PlaylistInfo playlistInfo = pageImageInfo.playlistModel.
                getPlaylistInfo(Math.round(rectF.width), Math.round(rectF.height));

        // When no size matches, it returns before any view is touched, as the other overload does.
        if (playlistInfo == null) {
            return;
        }

        url = playlistInfo.videoUrl;
        RelativeLayout parent = (RelativeLayout) videoBackground.getParent();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parent.getLayoutParams();

        // The container gets the aspect-fitted rectangle, not the full area.
        positionView(getLayoutRect(pageImageInfo, playlistInfo), params);

        parent.setOnTouchListener(this);

        Logger.d(getClass().getSimpleName(), "setWidgetData container x = " +
                parent.getLeft() +
                " y = " + parent.getTop() + " width = " + parent.getWidth() +
                " height = " + parent.getHeight());

        // A modal widget keeps only the thumbnail and play button on the page.
        if (modal) {
            videoView.setVisibility(View.GONE);
        } else {
            ((NetworkImageView) videoBackground).setImageUrl(
                    playlistInfo.thumbnailUrl, ScanShopDataService.getInstance(context).getImageLoader());
            parent.bringChildToFront(videoBackground);
            videoView.setVideoURI(Uri.parse(playlistInfo.videoUrl));
            videoView.setOnCompletionListener(this);
            videoView.setOnPreparedListener(this);
            Log.d("Called on prepare", "");
            // Only this overload records a view for an inline widget.
            trackingService.trackVideoView(catalogId, pageId, widgetId);
        }

        // Raised last so the play button sits on top in both modes.
        parent.bringChildToFront(playButton);
    }


    /**
     * Differs from the two-argument version: it retries at half size when nothing fits, sets
     * hitArea, and loads the thumbnail through Universal Image Loader into any ImageView.
     */
    public void setWidgetData(Context context, PageImageInfo pageImageInfo,
                              boolean isPortrait) {
        Logger.d(this.getClass().getSimpleName(), "setWidgetData");
        playlistId = pageImageInfo.playlistModel.ID;
        catalogId = pageImageInfo.catalogId;
        pageId = pageImageInfo.pageId;
        widgetId = pageImageInfo.widgetId;
        this.context = context;

        RelativeRectangle rectF = toAbsoluteValues(pageImageInfo);

        PlaylistModel.PlaylistInfo playlistInfo = pageImageInfo.playlistModel.
                getPlaylistInfo(Math.round(rectF.width), Math.round(rectF.height));

        // Didn't find the best option. Trying the half the size
        if (playlistInfo == null) {
            // Halving the page halves the widget's pixel size, for example 300 px becomes 150, so
            // a smaller rendition may meet the lookup.
            pageImageInfo.pageImageWidth = Math.round(pageImageInfo.pageImageWidth / 2.0f);
            pageImageInfo.pageImageHeight = Math.round(pageImageInfo.pageImageHeight / 2.0f);

            rectF = toAbsoluteValues(pageImageInfo);

            playlistInfo = pageImageInfo.playlistModel.
                    getPlaylistInfo(Math.round(rectF.width), Math.round(rectF.height));

            // The sizes are doubled back because pageImageInfo belongs to the caller and
            // getLayoutRect below reads it.
            pageImageInfo.pageImageWidth = Math.round(pageImageInfo.pageImageWidth * 2.0f);
            pageImageInfo.pageImageHeight = Math.round(pageImageInfo.pageImageHeight * 2.0f);

            toAbsoluteValues(pageImageInfo);

            // When no size fits, the ids and context are already set but no view is changed.
            if (playlistInfo == null) {
                return;
            }
        }

        url = playlistInfo.videoUrl;
        RelativeLayout parent = (RelativeLayout) videoBackground.getParent();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parent.getLayoutParams();

        // The layout uses the full page size even when the rendition came from the half-size
        // lookup.
        RelativeRectangle layoutRect = getLayoutRect(pageImageInfo, playlistInfo);
        positionView(layoutRect, params);

        setHitArea(layoutRect, pageImageInfo.left, isPortrait);

        parent.setOnTouchListener(this);
        if (modal) {
            videoView.setVisibility(View.GONE);
        } else {
            parent.bringChildToFront(videoBackground);
            ImageLoader.getInstance().
                    displayImage(playlistInfo.thumbnailUrl, videoBackground, new
                            ImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String s, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason
                                        failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {

                                }
                            });
            videoView.setVideoURI(Uri.parse(playlistInfo.videoUrl));
            videoView.setOnCompletionListener(this);
            videoView.setOnPreparedListener(this);
            Log.d("Called on prepare", "");

        }

        parent.bringChildToFront(playButton);
    }

    /**
     * The page image's pixel offset and size in the layout, plus the playlist and ids for one
     * widget; setWidgetData reads playlistModel without a null check, so it must be set.
     */
    public static class PageImageInfo {
        public int left;
        public int top;

        public int pageImageWidth;
        public int pageImageHeight;

        public PlaylistModel playlistModel;

        public String catalogId;
        public String pageId;
        public String widgetId;

        @Override
        public String toString() {
            return "left = " + left + " top = " + top + " pageImageWidth = "
                    + pageImageWidth + " pageImageHeight = " + pageImageHeight;
        }
    }

    @Override
    public String toString() {
        // The string is the widget's area.
        return area.toString();
    }
}
