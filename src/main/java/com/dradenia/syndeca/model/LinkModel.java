package com.dradenia.syndeca.model;

/**
 * Represents an asset that is to be included in the syndeca model. POJO
 */
public class LinkModel extends SyndecaModel {
	

	public String url;
	
	/**
	 * Sets the inherited ID field directly along with the url.
	 */
	public LinkModel(String ID, String url) {
		this.ID = ID;
		this.url = url;
	}
	
}
