package com.dradenia.syndeca.model;

/**
 * Represents the syndeca product model data set. POJO.
 */
public class EntityModel  extends SyndecaModel {
	
	/**
	 * All fields, prices included, are kept as plain strings.
	 */
	public String description;
	public String name;
	public String title;
	public String price;
	public String salePrice;
	public String productUrl;
	
}
