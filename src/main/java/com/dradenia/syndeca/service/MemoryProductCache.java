/*
 * Keeps products in a HashMap keyed by product ID; a repeated ID replaces the earlier product, and
 * unknown IDs return null.
 */
package com.dradenia.syndeca.service;

import com.dradenia.syndeca.model.ProductModel;

import java.util.HashMap;
import java.util.Map;

public class MemoryProductCache implements ProductCache{
	public Map<String, ProductModel> map = new HashMap<String,ProductModel>();
	public void setProduct(ProductModel product) {
		
		map.put(product.ID, product);
		
	}
	
	public ProductModel getProduct(String ID) {
		return  map.get(ID);
	}
	@Override
	public void clear() {
		map.clear();
		
	}

}
