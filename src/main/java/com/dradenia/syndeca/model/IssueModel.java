package com.dradenia.syndeca.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 *	POJO that represents the meta and data for a given issue. 
 */
public class IssueModel extends SyndecaModel implements Serializable {
	public String title;
	public String buildNum;
	public Map<String, String> thumbURLs;
	public Map<String, String> imageURLs;
	public String jsonValuesString; //a string to represent the issue
	
	public boolean isOffline; //whether or not this issue model is saved offline, takes up space on our device
	public Boolean isFeature; //whether or not this is a featured issue
	public int downloadSizeInBytes; //download size of the issue in bytes
	public boolean isDownloadableOffline = true; //whether this issue may be saved offline
	
	/**
	 * Prefers the "retina" key; otherwise takes the first value in the map's iteration order.
	 * Returns null for an empty map.
	 */
	public String getCoverImageURL(){
		String retVal =  imageURLs.get("retina");
		if(retVal == null && !imageURLs.isEmpty()){
			Collection<String> imgs = imageURLs.values();
			Iterator<String> it = imgs.iterator();
			retVal = it.next();
		}
		return retVal;
	}
	
	/**
	 * Uses decimal megabytes rounded to the nearest whole number: 2,500,000 bytes gives "3 MB".
	 * Zero or a negative size gives an empty string.
	 */
	public String getDownloadSizeString(){
		if(downloadSizeInBytes > 0)
			return Math.round(downloadSizeInBytes/1E06)+ " MB";
		else
			return "";
	}
	
	@Override
	public String toString(){
		return "Issue ID:"+this.ID+" title:"+title;
	}
	
}
