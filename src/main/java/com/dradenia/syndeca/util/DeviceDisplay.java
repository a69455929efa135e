package com.dradenia.syndeca.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.dradenia.syndeca.model.ElementWidgetDataModel;

/**
 * Utility class to provide the device display information in the form needed
 */
public class DeviceDisplay {

    private DeviceDisplay() {
        //Prevents instantiation.
    }


    /**
     * Get the width of the device display in device display independent pixels (dp).
     * @param context - The current application context
     * @return The device display width in dps
     */
    public static int getDeviceWidth(Context context) {
        // Value is in dp, and follows the current orientation.
        Logger.d(DeviceDisplay.class.getSimpleName(), "getDeviceWidth");

        Configuration config = context.getResources().getConfiguration();
        return config.screenWidthDp;
    }

    /**
     * Convert Density Independent Pixels (dp) to device display pixels, truncated to an integer.
     *
     * @param context  - The current application context
     * @param desired_size_dp - The desired size in density independent pixels (dp).
     * @return The integer equivalent of the desired size when converted from dip to px.
     */
    public static int convertDpToPixels(Context context, int desired_size_dp) {
        // Example: 10 dp at density 2.75 gives 27.5, returned as 27.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        Logger.d(DeviceDisplay.class.getSimpleName(), "convertDpToPixels width = " + (desired_size_dp * dm.density));
        return (int) (desired_size_dp * dm.density);
    }

    /**
     * Returns the smallest height, in pixels, the app window can have across orientations.
     */
    public static int getDeviceMinHeightPixels(Context context){
        Point minDim = new Point();
        Point maxDim = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        //minDim is modified with the current minimum width and height.
        wm.getDefaultDisplay().getCurrentSizeRange(minDim, maxDim);
        return minDim.y;
    }

    public static Point getDeviceLargestSize(Context context){
        Point minDim = new Point();
        Point maxDim = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        //minDim is modified with the current minimum width and height.
        wm.getDefaultDisplay().getCurrentSizeRange(minDim, maxDim);
        return maxDim;
    }

    /**
     * Determine if the context is in portrait orientation.
     *
     * @param context - The current application context
     * @return True if the context is in portrait orientation, otherwise false.
     */
    public static boolean isPortrait(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Determine if the context is running on a phone and not a tablet.
     *
     * @param context - The current application context
     * @return True if the context is running on a phone, otherwise false.
     */
    public static boolean isPhone(Context context) {
        boolean is_phone = false;
        Configuration config = context.getResources().getConfiguration();
        int device_orientation = config.orientation;

        WindowManager window_manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int display_rotation = window_manager.getDefaultDisplay().getRotation();

        Logger.d(DeviceDisplay.class.getSimpleName(), "isPhone orientation = " + device_orientation + " rotation = " + display_rotation);
        // A portrait configuration with a 90 or 270 rotation, or a landscape one with a 0 or 180
        // rotation, means the device's natural orientation is landscape. Such devices are always
        // reported as not phones.
        if (device_orientation == Configuration.ORIENTATION_PORTRAIT) {

            //Possibly portrait up or down orientation.
            //If the device is normal (portrait up) or upside down (portrait down) then neither of these
            //first to rotation angles should apply.

            if (display_rotation != Surface.ROTATION_90 && display_rotation != Surface.ROTATION_270) {
                int displayWidth = DeviceDisplay.getDeviceWidth(context);
                Logger.d(DeviceDisplay.class.getSimpleName(), "getDeviceWith width = " + displayWidth);
                // Only a width under 600 dp counts as a phone, e.g. 411 dp is a phone and 800 dp
                // is not.
                is_phone = (DeviceDisplay.getDeviceWidth(context)  < 600);
            }
        } else {
            //Could be landscape left or right (rotated).
            if (display_rotation != Surface.ROTATION_0 && display_rotation != Surface.ROTATION_180) {
                int displayWidth = DeviceDisplay.getDeviceWidth(context);
                Logger.d(DeviceDisplay.class.getSimpleName(), "getDeviceWith width = " + displayWidth);
                is_phone = (config.smallestScreenWidthDp < 600);
            }
        }

        return is_phone;
    }


    /**
     * This is used to see at most how many columns the device display could arrange permitting that
     * the column width fall above the minimum column width. This would be starting with a single
     * column the device display can arrange and see if it could fit the additional column(s).
     *
     * Keep in mind that the padding must be included in the minimum column width.
     *
     * @param context The current application context
     * @param minimumColumnWidth The minimum column width of each column.
     * @param modelsSize The number of items to show.
     * @return The width of each column in dp.
     */
    public static int getViewWidth(Context context, int minimumColumnWidth, int modelsSize) {
        // minimumColumnWidth must be above zero, or the loop below never ends. modelsSize must be
        // above zero, or the divisions below fail.
        int deviceWidth = DeviceDisplay.getDeviceWidth(context);

        int columnCount = 1;
        // Adds columns while one more still leaves each at least minimumColumnWidth. Example: 400
        // dp and a minimum of 150 gives 2 columns, since 400/3 = 133.
        while (deviceWidth / (columnCount + 1) >= minimumColumnWidth) {
            columnCount++;
        }

        // With no more items than columns, the width is split across the items, less a 20 dp
        // share. Example: 1 item on 400 dp gives 380. Integer division makes the share 0 once
        // there are more than 20 items.
        if (columnCount >= modelsSize)
            minimumColumnWidth = deviceWidth / modelsSize - 20/modelsSize; //this is to fit exact page
        else {
            // Example: 400 dp in 2 columns gives 200 - 10 = 190, which beats the minimum of 150
            // and is returned.
            deviceWidth = deviceWidth / columnCount - 20/columnCount;
            if (deviceWidth > minimumColumnWidth)
                minimumColumnWidth = deviceWidth;
        }

        return minimumColumnWidth;
    }

    public static ElementWidgetDataModel.PageImageInfo getPageImageInfo(int left, int top,
                                                                        int imageOriginalWidth, int imageOriginalHeight,
                                                                        int imageWidth, int imageHeight,
                                                                        boolean isPortrait){
        Logger.d(DeviceDisplay.class.getSimpleName(), "getPageImageInfo(" + left + ", " + top + ", " +
                imageOriginalWidth + ", " + imageOriginalHeight + ", " + imageWidth + ", " +
                imageHeight + ", " + isPortrait + ")");

        // The image is fitted into the imageWidth x imageHeight box, keeping its aspect ratio. The
        // smaller scale factor decides which side fills the box. The original sizes must be
        // non-zero.
        float scaleFactorY = (float)imageHeight / imageOriginalHeight;
        float scaleFactorX = (float)imageWidth / imageOriginalWidth;

        Logger.d(DeviceDisplay.class.getSimpleName(), "getPageImageInfo scaleFactorY = " + scaleFactorY + " scaleFactorX = " + scaleFactorX);

        ElementWidgetDataModel.PageImageInfo pageImageInfo = new ElementWidgetDataModel.PageImageInfo();

        // The width limits the fit, so the height shrinks. Example: a 2000x1000 original in
        // 600x800 gives scales 0.3 and 0.8, so the image is 600x300.
        if (scaleFactorX < scaleFactorY){
            pageImageInfo.pageImageWidth = Math.round(Math.min(
                    imageWidth, imageOriginalWidth * scaleFactorY));
            pageImageInfo.pageImageHeight = Math.round(imageOriginalHeight * scaleFactorX);
            if (isPortrait){
                // Portrait centres the image vertically, e.g. top + 250 for the example above.
                // Landscape aligns it to the bottom, e.g. top + 500.
                pageImageInfo.top = top + (imageHeight - pageImageInfo.pageImageHeight) / 2;
            } else {
                pageImageInfo.top = top + imageHeight-pageImageInfo.pageImageHeight;
            }
            pageImageInfo.left = left;
        } else {
            pageImageInfo.pageImageWidth = Math.round(imageOriginalWidth * scaleFactorY);
            pageImageInfo.pageImageHeight = imageHeight;
            pageImageInfo.top = top;
            if (isPortrait){
                pageImageInfo.left = left + Math.round((imageWidth - pageImageInfo.pageImageWidth) / 2.0f);
            } else {
                pageImageInfo.left = left + imageWidth-pageImageInfo.pageImageWidth;
            }
        }

        return pageImageInfo;
    }

    /**
     * Same fit as the overload above, but relative to the box origin, and centred in both
     * orientations.
     */
    public static ElementWidgetDataModel.PageImageInfo getPageImageInfo(int imageOriginalWidth,
                                                                        int imageOriginalHeight,
                                                                        int imageWidth, int imageHeight,
                                                                        boolean isPortrait){
        Logger.d(DeviceDisplay.class.getSimpleName(), "getPageImageInfo(" + imageOriginalWidth + ", " +
                imageOriginalHeight + ", " + imageWidth + ", " +
                imageHeight + ", " + isPortrait + ")");

        float scaleFactorY = (float)imageHeight / imageOriginalHeight;
        float scaleFactorX = (float)imageWidth / imageOriginalWidth;

        Logger.d(DeviceDisplay.class.getSimpleName(), "getPageImageInfo scaleFactorY = " + scaleFactorY + " scaleFactorX = " + scaleFactorX);

        ElementWidgetDataModel.PageImageInfo pageImageInfo = new ElementWidgetDataModel.PageImageInfo();

        if (scaleFactorX < scaleFactorY){
            pageImageInfo.pageImageWidth = Math.round(Math.min(
                    imageWidth, imageOriginalWidth * scaleFactorY));
            pageImageInfo.pageImageHeight = Math.round(imageOriginalHeight * scaleFactorX);
            if (isPortrait){
                pageImageInfo.top = (imageHeight - pageImageInfo.pageImageHeight) / 2;
            } else {
                pageImageInfo.top = (imageHeight - pageImageInfo.pageImageHeight) / 2;
            }
            pageImageInfo.left = 0;
        } else {
            pageImageInfo.pageImageWidth = Math.round(imageOriginalWidth * scaleFactorY);
            pageImageInfo.pageImageHeight = imageHeight;
            pageImageInfo.top = 0;
            if (isPortrait){
                pageImageInfo.left = Math.round((imageWidth - pageImageInfo.pageImageWidth) / 2.0f);
            } else {
                pageImageInfo.left = Math.round((imageWidth - pageImageInfo.pageImageWidth) / 2.0f);
            }
        }

        return pageImageInfo;
    }
}
