package com.dradenia.syndeca;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.RelativeLayout;

import com.dradenia.syndeca.activity.ScanActivity;
import com.dradenia.syndeca.config.ScanShopConfiguration;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.model.SyndecaModel;
import com.dradenia.syndeca.scanner.SyndecaScanner;
import com.dradenia.syndeca.util.Logger;

/**
 * Entry point for the ScanShopper module of the SDK. The main methods defined here are
 * init(...) and scan(...). 
 * 
 * init(...) should be called prior to scan(...).
 * It takes the guide key and the scan key and secret.
 * 
 * scan(...) should be called to begin product scanning. A scan listener is
 * provided along with it to handle scan results in the consuming application.
 * 
 */
public class SyndecaScanShop 
{
	/**
	 * Static state: only one listener and one pending result exist at a time, shared across
	 * callers.
	 */
	private static ScanShopListener mListener;
	
	/**
	 * mResultCode 0 means no pending result. A result stays here until a listener receives it.
	 */
	private static Bundle mResultData;
	private static int mResultCode;
	
    /**
     * This class is used only through its static methods.
     */
    private SyndecaScanShop() 
    {
    	
    }

    public static void init(Context appContext, String guideKey, String scanKey, String scanSecret) 
    {
    	// The secret is masked so it never reaches the log.
    	Logger.d(SyndecaScanShop.class.getSimpleName(), "init(" + guideKey + ", " + scanKey + ", ***)");
        ScanShopConfiguration.init(guideKey, scanKey, scanSecret);
        // Only the application context is kept, so no activity is held by the scanner.
        SyndecaScanner.init(appContext.getApplicationContext());
    }
    
    public static void setOverlayView(RelativeLayout layout)
    {
    	ScanShopConfiguration.overlayView = layout;
    }
    
    public static void setInterstitialText1(String text)
    {
    	ScanShopConfiguration.interstitialDescription1 = text;
    }
    
    public static void setInterstitialSize1(int size)
    {
    	ScanShopConfiguration.interstitialTextSize1 = size;
    }
    
    public static void setInterstitialText2(String text)
    {
    	ScanShopConfiguration.interstitialDescription2 = text;
    }
    
    public static void setInterstitialSize2(int size)
    {
    	ScanShopConfiguration.interstitialTextSize2 = size;
    }
    
    public static void setScanRate(int rate)
    {
    	ScanShopConfiguration.scanRate = rate;
    }
    
    public static void setInterstitialTime(int time)
    {
    	ScanShopConfiguration.timeToInterstitial = time;
    }
    
    public static void removeListener()
    {
    	mListener = null;
    }

    public static void scan(Context appContext, ScanShopListener scanShopperListener, boolean syndecaHandleVideoAndLink)
    {
    	Logger.d(SyndecaScanShop.class.getSimpleName(), "scan");
    	// Any undelivered result from an earlier scan is discarded when a new scan starts.
    	mResultData = null;
    	mResultCode = 0;
    	mListener = scanShopperListener;
    	Intent scanIntent = new Intent(appContext.getApplicationContext(), ScanActivity.class);
    	scanIntent.putExtra("auto", syndecaHandleVideoAndLink);
    	// Required because the activity is started from an application context, not an activity.
    	scanIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With a null handler, onReceiveResult runs on whatever thread sends the result, not
        // necessarily the main thread.
        scanIntent.putExtra("listener", new ResultReceiver(null) 
	    {
	        @Override
	        protected void onReceiveResult(int resultCode, Bundle resultData)
	        {
	            super.onReceiveResult(resultCode, resultData);
	            Logger.d(SyndecaScanShop.class.getSimpleName(), "onReceiveResult");
	            // The result is stored before delivery, so a listener set later through
	            // setListener still receives it.
	            mResultData = resultData;
	            mResultCode = resultCode;
	            if(mListener != null){
	            	sendResult();
	            }
	        }
	    });
	    appContext.getApplicationContext().startActivity(scanIntent);
    }
    
    /**
     * Sets a scan result listener for syndeca scan results. This should be
     * removed with removeListener() by a calling Activity when it leaves the foreground.
     * A pending result is delivered to the new listener right away.
     * @param listener the listener to receive scan results
     */
    public static void setListener(ScanShopListener listener)
    {
    	Logger.d(SyndecaScanShop.class.getSimpleName(), "setListener mResultCode = " + mResultCode);
    	mListener = listener;
    	// A pending result is delivered immediately and then cleared by sendResult.
    	if (mResultCode != 0) {
    		sendResult();
    	}
    }
    
    /**
     * Tears down all resources for the scan.
     */
    public static void destroy() {
    	SyndecaScanner.destroy();
    	ScanShopConfiguration.getInstance().destroy();
    }

    /**
     * Handle scan result.
     */
    private static void sendResult() 
    {
    	Logger.d(SyndecaScanShop.class.getSimpleName(), "sendResult");
    	// Result code 1 is success. Any other nonzero code is reported through onError with the
    	// bundle's "error" string.
    	if (mResultCode == ScanActivity.RESULT_SUCCESS) 
        {
        	// "type" is one of the ScanShopListener TYPE_ constants.
        	int type = mResultData.getInt("type");
        	if (type == ScanShopListener.TYPE_NONE) {
    			mListener.onItemSelected(type, null);
    		} else if (type == ScanShopListener.TYPE_QR) {
    			String url = mResultData.getString("url");
    			mListener.onUrlSelected(url);
    		} else {
    			SyndecaModel selected = (SyndecaModel) mResultData.getSerializable("result");
    			PageModel page = (PageModel) mResultData.getSerializable("page");
    			CatalogModel catalog = (CatalogModel) mResultData.getSerializable("catalog");
    			
    			if (selected != null) {
    				if (catalog != null) {
        				mListener.onItemSelected(type, selected, catalog);
    				} else {
    					mListener.onItemSelected(type, selected);
    				}
    			} else {
    				// When no item was identified, onPageSelected fires if page and catalog are
    				// present, and onError is always called after it.
    				if (catalog != null && page != null) {
    					mListener.onPageSelected(page, catalog);
    				}
    				mListener.onError("Fail to identify scanning product");
    			}
    		}
        }
        else
        {
        	String error = mResultData.getString("error");
    		mListener.onError(error);
        }
        // Clearing both fields ensures each result is delivered only once.
        mResultData = null;
        mResultCode = 0;
    }
    
	public interface ScanShopListener 
    {
    		
    		/**
    		 * These values must match the "type" int the scan activity puts in the result bundle.
    		 */
    		int TYPE_PRODUCT = 0x1;
    		int TYPE_BAR_CODE_PRODUCT = 0x2;
    		int TYPE_PLAYLIST = 0x3;
    		int TYPE_LINK = 0x4;
    		int TYPE_NONE = 0x5;
    		int TYPE_QR = 0x6;

    		/**
    		 * Handle item selection.
    		 * @param type the result type
    		 * @param selectedItem the selected item, or null when nothing was found
    		 */
        public void onItemSelected(int type, SyndecaModel selectedItem);
        
        /**
         * Handle item selection for catalog copy.
         * @param type the result type
         * @param selectedItem the selected item
         * @param catalog the catalog the item belongs to
         */
        public void onItemSelected(int type, SyndecaModel selectedItem, CatalogModel catalog);
        
        /**
         * Handle no product match.
         * @param page the matched page
         * @param catalog the catalog the page belongs to
         */
        public void onPageSelected(PageModel page, CatalogModel catalog);
        
        /**
         * Handle url selection of unknown type.
         * @param url the scanned url
         */
        public void onUrlSelected(String url);
        
        /**
         * Handle error.
         * @param message the error message
         */
        public void onError(String message);
    }
}
