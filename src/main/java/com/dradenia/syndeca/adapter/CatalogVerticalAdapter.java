/*
 * Lists a catalog's pages vertically, one row per page, with each row scaled to the screen width.
 * For each row getView loads the page image and sizes a hit area for the page's elements. It also
 * inflates an inset view for every widget element and wires it to that element's widgetData, with
 * placement from DeviceDisplay. Touches on the hit area go first to the widget elements; if none
 * claims the touch, processTouch hit-tests on release and broadcasts the element locally.
 * mLeftWidgetList and mVideosViews are shared by all rows, and each getView call overwrites or
 * extends them.
 */
package com.dradenia.syndeca.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.dradenia.syndeca.R;
import com.dradenia.syndeca.fragment.PageTabletFragment;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.ElementModel;
import com.dradenia.syndeca.model.ElementWidgetDataModel;
import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.model.WidgetModel;
import com.dradenia.syndeca.util.DeviceDisplay;
import com.dradenia.syndeca.util.Logger;
import com.dradenia.syndeca.view.HitAreaView;
import com.dradenia.syndeca.view.RemoteImageView;

import java.util.ArrayList;
import java.util.List;

public class CatalogVerticalAdapter extends BaseAdapter {

    /**
     * Action of the local broadcast sent when a typed element is tapped; the element travels as an
     * extra under SHOW_ELEMENT_NOTIFICATION_KEY.
     */
    public static final String SHOW_ELEMENT_NOTIFICATION = "SHOW_ELEMENT_NOTIFICATION";
    public static final String SHOW_ELEMENT_NOTIFICATION_KEY = "SHOW_ELEMENT_NOTIFICATION_KEY";

    private final CatalogModel catalogModel;
    private final Context mContext;
    private final Activity mActivity;
    Boolean hasLoaded = false;
    private List<ElementModel> mLeftWidgetList;
    /**
     * Every inset view this adapter has added to any row, kept so that a recycled row can remove
     * the ones placed on it before new ones go in.
     */
    private List<View> mVideosViews;
    public CatalogVerticalAdapter(
            Context context, CatalogModel catalogModel, Activity activity) {
        this.mContext = context;
        this.catalogModel = catalogModel;
        mActivity = activity;
    }


    @Override
    public int getCount() {
        return catalogModel.pages.size();
    }

    /**
     * getItem and getItemId carry no data, since getView reads catalogModel.pages by position
     * directly.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageModel pageModel = catalogModel.pages.get(position);
        double pw = mContext.getResources().getDisplayMetrics().widthPixels;
        // Row height follows the catalog's page height-to-width ratio, halved unless pages are
        // forced single. For pages of 1000x1400 the ratio 1.4 becomes 0.7, so on a 1080-pixel-wide
        // screen h = floor(1080 * 0.7) = 756.
        double rat = (double)catalogModel.pageHeight/(double)catalogModel.pageWidth;

        if (!catalogModel.forceSinglePage) {
            rat = rat / 2d;
        }

        int h = (int) Math.floor(pw * rat);
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // A recycled row keeps its earlier child views, including inset views, which are removed
        // further below.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.view_vertical_page, null);
        }

        final RemoteImageView imageView = (RemoteImageView) convertView.findViewById(R.id.imageview_cover_art);
        imageView.isFullScreen = true;
        imageView.getLayoutParams().height = h;
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        imageView.loadURL(pageModel.imageURL);

        // This is stored in the shared field, so the field always holds the widget list of the row
        // bound last.
        mLeftWidgetList = getVideoWidgets(pageModel);

        final HitAreaView leftHitArea = (HitAreaView) convertView.findViewById(R.id.fragment_page_hit_area_left);
        if (!hasLoaded) {
            hasLoaded = false;
            leftHitArea.setElements(pageModel.elements);
            // A local copy lets this row's listener keep its own page's widgets after later rows
            // overwrite the field.
            final List<ElementModel> leftWidgetList = mLeftWidgetList;
            leftHitArea.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A widget element that reports the touch consumes it, so taps on a video
                    // inset never reach the element hit test. Otherwise the event goes to
                    // processTouch and is consumed either way.
                    if (leftWidgetList != null) {
                        Logger.d(com.dradenia.syndeca.fragment.PageTabletFragment.class.getSimpleName(), "processTouch left widget");
                        for (ElementModel elementModel : leftWidgetList) {
                            if (elementModel.widgetData.isTouched(event)) {
                                return true;
                            }
                        }

                    }
                    processTouch(event, leftHitArea);
                    return true;

                }
            });

            Rect bounds = imageView.getDrawable().getBounds();
            int scaledHeight = bounds.height();
            int scaledWidth = bounds.width();
            double aspectRatio = pageModel.width / (double) pageModel.height;
            Log.d("PageTablet", "h,w:" + scaledHeight + "," + scaledWidth);

            RelativeLayout.LayoutParams lpLeft = (RelativeLayout.LayoutParams) leftHitArea.getLayoutParams();
            // The hit area width matches the page at row height h: a page of 800x1000 has aspect
            // 0.8, so with h = 756 the width is 604.
            lpLeft.width = (int) (h * aspectRatio);
            leftHitArea.setLayoutParams(lpLeft);


            RelativeLayout mainArea = (RelativeLayout) convertView.findViewById(R.id.tablet_main_area);
            // Placement is always computed as portrait in this vertical list.
            boolean isPortrait = true;
            if (mVideosViews == null) {
                mVideosViews = new ArrayList<View>();
            }

            // Removes insets added on earlier binds so a reused row does not stack insets from a
            // previous page.
            for (View v : mVideosViews) {
                mainArea.removeView(v);
            }

            ElementWidgetDataModel.PageImageInfo pageImageInfo;


            //Add videos for left page
            if (mLeftWidgetList != null) {
                // One placement object is computed per page from the image position and the row
                // size. It is reused for every widget on the page, with its ids and playlist
                // overwritten before each setWidgetData call.
                pageImageInfo = DeviceDisplay.getPageImageInfo(imageView.getLeft(), imageView.getTop(),
                        pageModel.width, pageModel.height, (int) pw, h, isPortrait);
                Logger.d(PageTabletFragment.class.getSimpleName(),
                        "left title = " + pageModel.title + "\npageImageInfo: " + pageImageInfo.toString());
                Logger.d(PageTabletFragment.class.getSimpleName(), "onLoadingComplete: bounds = " + bounds.toString()
                        + "\nMain area [" + mainArea.getX() + ", " + mainArea.getY() + ", " + mainArea.getWidth() + ", "
                        + mainArea.getHeight()
                        + "]\nleftImage [" + imageView.getX() + ", " + imageView.getY() + ", "
                        + imageView.getWidth() + ", " + imageView.getHeight() + "]"
                );


                for (ElementModel elementModel : mLeftWidgetList) {
                    Log.d("WIDGIT", "WIDGIT");


                    // Each widget element gets a fresh inset layout, and its background, video and
                    // play button views are handed to its widgetData before placement.
                    View v = layoutInflater.inflate(R.layout.video_thumb_items_remote, null);

                    elementModel.widgetData.videoBackground = (RemoteImageView) v.findViewById(R.id.image_view_video_inset_background);
                    elementModel.widgetData.videoView = (VideoView) v.findViewById(R.id.video_view);
                    elementModel.widgetData.playButton = (ImageView) v.findViewById(R.id.video_play_button);

                    mVideosViews.add(v);
                    mainArea.addView(v);
                    final WidgetModel widgetModel = getWidgetModel(elementModel);

                    if (widgetModel != null) {
                        Log.d("WIDGIT", "widget model is not null");
                        // Only the first playlist of the matched widget is used.
                        pageImageInfo.playlistModel = widgetModel.playListModels.get(0);
                        pageImageInfo.catalogId = catalogModel.ID;
                        pageImageInfo.pageId = pageModel.ID;
                        pageImageInfo.widgetId = elementModel.widgetID;

                        elementModel.widgetData.setWidgetData(mContext, pageImageInfo, false);
                    } else {
                        Log.d("WIDGIT", "widget model is null");
                        Log.d("WIDGIT", elementModel.desc);

                    }

                }
            }
        }
        return convertView;
    }


    /**
     * Acts only on ACTION_UP. The element under the touch, if any and if its type is set, is sent
     * as a local broadcast for a listener elsewhere to show; other actions are only logged.
     */
    protected void processTouch(MotionEvent event, HitAreaView hitArea) {
        Logger.d(getClass().getSimpleName(), "processTouch");

        if (event.getAction() == MotionEvent.ACTION_UP) {
            ElementModel em = hitArea.hitTest(event);
            if (em != null) {
                if (em.type != null) {
                    Intent showProductIntent = new Intent(SHOW_ELEMENT_NOTIFICATION);
                    showProductIntent.putExtra(SHOW_ELEMENT_NOTIFICATION_KEY, em);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(showProductIntent);
                }
            }
        }
        Log.d("PageTablet", event.toString());
    }

    /**
     * Linear search for the catalog widget whose ID equals the element's widgetID, ignoring case.
     * The first match wins, and null comes back when the catalog has no widgets or none matches.
     */
    private WidgetModel getWidgetModel(ElementModel elementModel) {
        Logger.d(getClass().getSimpleName(), "getWidgetModel widgets is null " + (catalogModel.widgets == null));
        if (catalogModel.widgets != null) {
            for (WidgetModel widgetModel : catalogModel.widgets) {
                Logger.d(getClass().getSimpleName(),
                        "getWidgetModel widget id = " + widgetModel.ID + " element widgetID = " + elementModel.widgetID);
                if (widgetModel.ID.equalsIgnoreCase(elementModel.widgetID)) {
                    return widgetModel;
                }
            }
        }
        return null;
    }

    /**
     * Collects widget-type elements from the page's unique elements. It returns null rather than
     * an empty list when there are none or the page is null, which the null checks in getView rely
     * on.
     */
    protected List<ElementModel> getVideoWidgets(PageModel pageModel) {
        if (pageModel != null) {
            List<ElementModel> widgetElements = new ArrayList<ElementModel>();

            for (ElementModel elementModel : pageModel.getUniqueElements()) {
                if (elementModel.type == ElementModel.ElementType.widget) {
                    widgetElements.add(elementModel);
                }
            }
            if (widgetElements.isEmpty()) {
                widgetElements = null;
            }
            return widgetElements;
        } else {
            return null;
        }
    }

    /**
     * Page width over height, the inverse of the ratio getView starts from before halving.
     */
    public double getWidthRatio() {
        return (double) catalogModel.pageWidth / (double) catalogModel.pageHeight;
    }
}
