/*
 * Shows one catalog page, or two facing pages, inside a zoomable spread. It lays hit areas over
 * the pages that turn taps on page elements into local broadcasts, and it places video widget
 * views on top of the page images. onCreateView reads the public catalog, left and right fields,
 * so the owner must set them before the view is created. Widget views are added only after each
 * page image finishes loading, because their placement needs the laid-out image size. A touch goes
 * first to any video widget on that page and reaches hit testing only when no widget claims it,
 * while zoom callbacks lock or unlock the outer pager by broadcast.
 */
package com.dradenia.syndeca.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.ElementModel;
import com.dradenia.syndeca.model.ElementWidgetDataModel;
import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.model.WidgetModel;
import com.dradenia.syndeca.tracking.TrackingService;
import com.dradenia.syndeca.util.DeviceDisplay;
import com.dradenia.syndeca.util.Logger;
import com.dradenia.syndeca.view.DisableViewPager;
import com.dradenia.syndeca.view.HitAreaView;
import com.dradenia.syndeca.view.RemoteImageView;
import com.dradenia.syndeca.view.ZoomView;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;

public class PageTabletFragment extends RoboFragment implements ZoomView.ZoomViewListener
{
    /**
     * Set by the owner before the view is created. left is needed for any content, and right only
     * gives a facing page when the device is not in portrait.
     */
    public CatalogModel catalog;
    public PageModel left;
    public PageModel right;
    /**
     * True while the spread is zoomed past 1x, so a zoom-in is tracked once per zoom session
     * rather than on every zoom callback.
     */
    private boolean isZooming = false;
    /**
     * Action of the local broadcast sent when a tapped element has a type; the element itself goes
     * in the extra named by the key below.
     */
    public static final String SHOW_ELEMENT_NOTIFICATION = "SHOW_ELEMENT_NOTIFICATION";
    public static final String SHOW_ELEMENT_NOTIFICATION_KEY = "SHOW_ELEMENT_NOTIFICATION_KEY";
    /**
     * Widget-type elements of each page, or null when the page has none, checked by the touch
     * listeners before hit testing. The right list is filled only once the right image has loaded,
     * so until then right-page touches go straight to hit testing.
     */
    private List<ElementModel> mRightWidgetList;
    private List<ElementModel> mLeftWidgetList;


    @Override
    public void onDestroyView()
    {
        // Detaches this fragment as zoom listener so the spread no longer calls back into a
        // fragment whose view is going away.
        ZoomView zv = (ZoomView) getView().findViewById(R.id.fragment_page_tablet_zoomable_spread);
        if (zv != null)
        {
            zv.setListener(null);
        }
        super.onDestroyView();
    }

    /**
     * Injected by RoboGuice; used here to record the first zoom-in of each zoom session.
     */
    @Inject
    TrackingService trackingService;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        final View retVal = inflater.inflate(R.layout.fragment_page_tablet, container, false);
        Logger.d(this.getClass().getSimpleName(), "onCreateView");

        // Without a left page nothing is bound, and the inflated layout is returned blank.
        if (left != null)
        {
            View leftContainer = retVal.findViewById(R.id.fragment_page_tablet_left_container);
            View rightContainer = retVal.findViewById(R.id.fragment_page_tablet_right_container);

            final ImageView leftImageView = (ImageView) retVal.findViewById(R.id.fragment_page_tablet_left_image);
            final ImageView rightImageView = (ImageView) retVal.findViewById(R.id.fragment_page_tablet_right_image);
            final HitAreaView leftHitArea = (HitAreaView) retVal.findViewById(R.id.fragment_page_hit_area_left);
            final HitAreaView rightHitArea = (HitAreaView) retVal.findViewById(R.id.fragment_page_hit_area_right);

            // processTouch resolves taps against these elements through the hit area's hitTest.
            leftHitArea.setElements(left.elements);
            leftHitArea.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // A touch that a video widget claims stops here and never reaches hit testing;
                    // the listener consumes every touch either way.
                    if(mLeftWidgetList != null)
                    {
                        Logger.d(PageTabletFragment.class.getSimpleName(), "processTouch left widget");
                        for(ElementModel elementModel : mLeftWidgetList )
                        {
                            if(elementModel.widgetData.isTouched(event)) return true;
                        }
                    }
                    processTouch(event, leftHitArea);
                    return true;
                }
            });


            ZoomView zv = (ZoomView) retVal.findViewById(R.id.fragment_page_tablet_zoomable_spread);
            zv.setListener(this);
            // Computed before the image request starts, so both the loading callback and the touch
            // listener see the same list.
            this.mLeftWidgetList = getVideoWidgets(left);
            ImageLoader.getInstance().displayImage(left.imageURL.toString(), leftImageView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // Derives the page aspect ratio from the loaded drawable and sizes each hit
                    // area's width to its measured height times that ratio. For example, a 1200 by
                    // 1600 image gives 0.75, so a hit area measured 1000 pixels tall becomes 750
                    // wide and covers the visible page.
                    Rect bounds = leftImageView.getDrawable().getBounds();
                    int h = bounds.height();
                    int w = bounds.width();
                    double aspectRatio = (double) w / h;
                    Log.d("PageTablet", "h,w:" + h + "," + w);
                    RelativeLayout.LayoutParams lpLeft = (RelativeLayout.LayoutParams) leftHitArea.getLayoutParams();
                    lpLeft.width = (int) (leftHitArea.getMeasuredHeight() * aspectRatio);
                    leftHitArea.setLayoutParams(lpLeft);

                    // The right hit area is resized with the left page's ratio, so both hit areas
                    // get the same proportions.
                    if (rightHitArea != null)
                    {
                        RelativeLayout.LayoutParams lpRight = (RelativeLayout.LayoutParams) rightHitArea.getLayoutParams();
                        lpRight.width = (int) (rightHitArea.getMeasuredHeight() * aspectRatio);
                        rightHitArea.setLayoutParams(lpRight);
                    }

                    // let's add some widgets
                    if (mLeftWidgetList != null)
                    {
                        // If the layout has a tablet_main_area, widgets go there in single-page
                        // mode. Otherwise they go into the left container, and the catalog's
                        // forceSinglePage flag decides the mode.
                        boolean singlePageMode = true;
                        RelativeLayout mainArea =  (RelativeLayout) retVal.findViewById(R.id.tablet_main_area);
                        if(mainArea == null)
                        {
                            mainArea = (RelativeLayout) retVal.findViewById(R.id.fragment_page_tablet_left_container);
                            singlePageMode = catalog.forceSinglePage;
                        }
                        // Maps the page's own width and height onto the image view's position and
                        // size, so widgets can be placed in view coordinates.
                        ElementWidgetDataModel.PageImageInfo pageImageInfo = DeviceDisplay.getPageImageInfo(leftImageView.getLeft(), leftImageView.getTop(), left.width, left.height, leftImageView.getWidth(), leftImageView.getHeight(), singlePageMode);
                        Logger.d(PageTabletFragment.class.getSimpleName(), "left title = " + left.title + "\npageImageInfo: " + pageImageInfo.toString());
                        Logger.d(PageTabletFragment.class.getSimpleName(), "onLoadingComplete: bounds = " + bounds.toString() +
                        "\nMain area [" + mainArea.getX() + ", " + mainArea.getY() + ", " + mainArea.getWidth() + ", " + mainArea.getHeight() + "]" +
                        "\nleftImage [" + leftImageView.getX() + ", " + leftImageView.getY() + ", " + leftImageView.getWidth() + ", " + leftImageView.getHeight() + "]");

                        for (ElementModel elementModel : mLeftWidgetList)
                        {
                            // Each widget gets its own inflated thumbnail layout. The layout's
                            // background, video and play button views are handed to the element's
                            // widget data, and then the layout is added to the page area.
                            View v = inflater.inflate(R.layout.video_thumb_items_remote, null);
                            elementModel.widgetData.videoBackground = (RemoteImageView) v.findViewById(R.id.image_view_video_inset_background);
                            elementModel.widgetData.videoView = (VideoView) v.findViewById(R.id.video_view);
                            elementModel.widgetData.playButton = (ImageView) v.findViewById(R.id.video_play_button);
                            mainArea.addView(v);
                            WidgetModel widgetModel = getWidgetModel(elementModel);
                            if(widgetModel != null)
                            {
                                // One PageImageInfo is shared and overwritten for each widget,
                                // taking the first playlist of the matched widget model. The last
                                // argument tells setWidgetData whether the spread has no right
                                // page.
                                pageImageInfo.playlistModel = widgetModel.playListModels.get(0);
                                pageImageInfo.catalogId = catalog.ID;
                                pageImageInfo.pageId = left.ID;
                                pageImageInfo.widgetId = elementModel.widgetID;
                                elementModel.widgetData.setWidgetData(getActivity(), pageImageInfo, (right == null));
                            }

                        }

                        }

                    }
            });

            // Check orientation to see if we have facing pages
            if (right != null && this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            {
                ImageLoader.getInstance().displayImage(right.imageURL.toString(), rightImageView, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        RelativeLayout mainArea =  (RelativeLayout) retVal.findViewById(R.id.fragment_page_tablet_right_container);
                        // Single-page mode is always off here, since this branch runs only when a
                        // facing right page is shown.
                        ElementWidgetDataModel.PageImageInfo pageImageInfo = DeviceDisplay.getPageImageInfo(rightImageView.getLeft(), rightImageView.getTop(), right.width, right.height, rightImageView.getWidth(), rightImageView.getHeight(), false);
                        mRightWidgetList =  getVideoWidgets(right);
                        Logger.d(PageTabletFragment.class.getSimpleName(), "right title = " + right.title + "\npageImageInfo: " + pageImageInfo.toString());
                        if (mRightWidgetList != null)
                        {
                            for (ElementModel elementModel : mRightWidgetList)
                            {
                                // The left offset is cleared before each right-page widget is
                                // placed, because these views go into the right container rather
                                // than the shared main area.
                                pageImageInfo.left = 0;
                                View v = inflater.inflate(R.layout.video_thumb_items_remote, null);
                                elementModel.widgetData.videoBackground = (RemoteImageView) v.findViewById(R.id.image_view_video_inset_background);
                                elementModel.widgetData.videoView = (VideoView) v.findViewById(R.id.video_view);
                                elementModel.widgetData.playButton = (ImageView) v.findViewById(R.id.video_play_button);
                                mainArea.addView(v);
                                WidgetModel widgetModel = getWidgetModel(elementModel);
                                if(widgetModel != null)
                                {
                                    pageImageInfo.playlistModel = widgetModel.playListModels.get(0);
                                    pageImageInfo.catalogId = catalog.ID;
                                    pageImageInfo.pageId = right.ID;
                                    pageImageInfo.widgetId = elementModel.widgetID;
                                    elementModel.widgetData.setWidgetData(getActivity(), pageImageInfo, false);
                                }
                            }
                        }
                    }
                });


                // Right-page hit testing is wired only in the facing-page case; in single-page
                // mode the right hit area gets no elements and no listener.
                rightHitArea.setElements(right.elements);
                 rightHitArea.setOnTouchListener(new View.OnTouchListener() {

                     @Override
                     public boolean onTouch(View v, MotionEvent event)
                     {
                         if(mRightWidgetList != null)
                         {
                             Logger.d(PageTabletFragment.class.getSimpleName(), "processTouch right widget");
                             for(ElementModel elementModel : mRightWidgetList)
                             {
                                 if(elementModel.widgetData.isTouched(event)) return true;
                             }
                         }
                         processTouch(event, rightHitArea);
                         return true;
                     }
                });

            }
            else
            {
                // single page
                if (rightContainer != null)
                {
                    // Force right to take 0 space
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rightContainer.getLayoutParams();
                    lp.weight = 0;
                    rightContainer.setLayoutParams(lp);
                }

                // Centers the single page image and its hit area, and removes the right-alignment
                // rule so the hit area is not pinned to the parent's right edge.
                leftImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) leftHitArea.getLayoutParams();
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                leftHitArea.setLayoutParams(lp);
            }
        }


        return retVal;
    }

    /**
     * Acts only on ACTION_UP, so a tap fires once rather than on down and move. The element under
     * the touch is broadcast only when one is found and its type is set, and every event is
     * logged.
     */
    protected void processTouch(MotionEvent event, HitAreaView hitArea)
    {
        Logger.d(this.getClass().getSimpleName(), "processTouch");
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            ElementModel em = hitArea.hitTest(event);

            if (em != null && em.type != null)
            {
                Intent showProductIntent = new Intent(SHOW_ELEMENT_NOTIFICATION);
                // Passing the element as an intent extra requires ElementModel to be Serializable
                // or Parcelable; receivers read it back under SHOW_ELEMENT_NOTIFICATION_KEY.
                showProductIntent.putExtra(SHOW_ELEMENT_NOTIFICATION_KEY, em);

                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(showProductIntent);

            }

        }
        Log.d("PageTablet", event.toString());
    }

    @Override
    public void onZoomStarted(float zoom, float zoomx, float zoomy)
    {

        // A zoom of 1 or less counts as unzoomed and re-enables paging, while anything above 1
        // disables the pager. The zoom is tracked against the catalog and left page only on the
        // change from unzoomed to zoomed. For example, 1.0 then 1.5 then 2.0 tracks once, and
        // dropping back to 1.0 and then 1.5 tracks again.
        if (zoom <= 1)
        {
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(DisableViewPager.VIEW_PAGER_ENABLE_NOTIFICATION));
            isZooming = false;
        }
        else
        {
            if (!isZooming)
            {
                trackingService.trackZoom(catalog, left);
            }
            isZooming = true;
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(DisableViewPager.VIEW_PAGER_DISABLE_NOTIFICATION));
        }

    }

    /**
     * Zoom progress and zoom end need no handling; all pager and tracking state changes happen in
     * onZoomStarted.
     */
    @Override
    public void onZooming(float zoom, float zoomx, float zoomy) {

    }

    @Override
    public void onZoomEnded(float zoom, float zoomx, float zoomy) {

    }
    /**
     * Linear, case-insensitive search of the catalog's widgets for the one whose ID matches the
     * element's widgetID. It returns the first match, or null when the catalog has no widget list
     * or nothing matches.
     */
    private WidgetModel getWidgetModel(ElementModel elementModel)
    {
        Logger.d(this.getClass().getSimpleName(), "getWidgetModel widgets is null " + (catalog.widgets == null));
        // now that we have the ID of the widget, we need to find the WidgetModel
        if (catalog.widgets != null)
        {
            for (WidgetModel model : catalog.widgets)
            {
                Logger.d(this.getClass().getSimpleName(), "getWidgetModel widget id = " + model.ID + " element widgetID = " + elementModel.widgetID);
                if (model.ID.equalsIgnoreCase(elementModel.widgetID))
                {
                    return model;
                }
            }
        }
        return null;
    }

    /**
     * Search through all the unique elements of the pageModel
     * and return only he ElementModels that have an ElementModel.ElementType.widget type of element ref
     * @param model
     */
    protected List<ElementModel> getVideoWidgets(PageModel model)
    {
        List<ElementModel> listToBeReturned = null;
        List<ElementModel> widgetList;
        if(model != null)
        {
            widgetList = new ArrayList<ElementModel>();
            for(ElementModel elementModel : model.getUniqueElements())
            {
                if(elementModel.type == ElementModel.ElementType.widget)
                {
                    widgetList.add(elementModel);
                }
            }
            // An empty result becomes null, so callers test for null rather than emptiness, and a
            // null page also yields null.
            listToBeReturned = widgetList.isEmpty() ? null : widgetList;
        }
        return listToBeReturned;
    }
}
