/*
 * Declares single-product lookup by ID, storing a product, and emptying the whole cache.
 */
package com.dradenia.syndeca.service;

import com.dradenia.syndeca.model.ProductModel;

/**
 * Cache of product models.
 */
public interface ProductCache {

     ProductModel getProduct(String productID);

     void setProduct(ProductModel product);

     void clear();

}
