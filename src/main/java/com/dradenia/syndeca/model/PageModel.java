package com.dradenia.syndeca.model;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.dradenia.syndeca.SyndecaApplication;
import com.dradenia.syndeca.tracking.TrackingService;
import com.dradenia.syndeca.util.Logger;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import roboguice.RoboGuice;

/**
 *	This class represents a page in the issue 
 */

public class PageModel extends SyndecaModel {
	
	/**
	 * These are transient and filled by the constructor when injection didn't run.
	 */
	@Inject transient Injector injector;
    @Inject transient TrackingService trackingService;
	/**
	 *	Index of the page in the issue
	 */
	public int index;
	
	/**
	 * Similar to the index by this variable value is optional
	 * 
	 * Relative or actual page number
	 */
	public int pageNumber;

	/**
	 * Width of the page image
	 */
	public int width;
	
	/**
	 * Height of the page image
	 */
	public int height;
	
	
	/**
	 * Title of the page
	 */
	public String title;
	
	/**
	 * Key used for sharing the page
	 */
	public String shareKey;
	
	/**
	 * A list of elements (POJO) which represents something that occurs on the page. 
	 */
	public List<ElementModel> elements = new ArrayList<ElementModel>();
	
	/**
	 * Both lists are built once and cached, so later changes to elements are not reflected in
	 * them.
	 */
	private List<ElementModel> mUniqueElements;
	
	private List<ElementModel> mUniqueProducts;
	
	/**
	 * URL to an image asset that might represent the page
	 */
	public URL imageURL; 
	
	/**
	 * URL to a thumbnail image asset that might represent the page
	 */
	public URL thumbURL; 
	

	public PageModel() {

        if (injector == null) {
            injector = RoboGuice.getInjector(SyndecaApplication.getContext());
            trackingService = injector.getInstance(TrackingService.class);
        }
	}
	
	
	/**
	 * Returns the list of unique elements excluding all equal objects. Caches the value
	 * @return The list of unique elements
	 */
	public List<ElementModel> getUniqueElements() {
		if (mUniqueElements == null) {
			// LinkedHashSet drops duplicates by ElementModel's equals and hashCode, keeping the
			// first occurrence in original order.
			Set<ElementModel> uniqueElementsSet = new LinkedHashSet<ElementModel>(elements);
			mUniqueElements = new ArrayList<ElementModel>(uniqueElementsSet);	
		}
		
		return mUniqueElements;
	}
	
	/**
	 * Filters the cached unique list, so duplicate products appear only once.
	 */
	public List<ElementModel> getProducts() {
		if (mUniqueProducts == null) {
			mUniqueProducts = new ArrayList<ElementModel>();
			for(ElementModel elm: getUniqueElements()){
				if (elm.type == ElementModel.ElementType.product){
					mUniqueProducts.add(elm);
				}
					
			}
			
		}
		
		return mUniqueProducts;
	}
	
	
	/**
	 * Only reads the cache, so it does nothing until getUniqueElements has been called. It stops
	 * at the first widget that was actually playing.
	 */
	public void stopVideo() {
		Logger.d(getClass().getSimpleName(), "stopVideo");
        
        if (mUniqueElements != null) {
            for(ElementModel elm: mUniqueElements){
                if (elm.type == ElementModel.ElementType.widget) {
                        if (elm.widgetData.stopVideo()) {
                        	return;
                        }
                }
            }
        }
	}
	
	
	/**
	 * Sends one view event per unique widget element, using this page's ID.
	 */
	public void trackWidgetView(String catalogId) {
		for(ElementModel elm: getUniqueElements()){
            if (elm.type == ElementModel.ElementType.widget){
                trackingService.trackVideoView(catalogId, ID, elm.widgetID);
            }
        }
	}
	
	@Override
	public String toString(){
		return "Title: "+title+" page number:"+pageNumber;
	}
}
