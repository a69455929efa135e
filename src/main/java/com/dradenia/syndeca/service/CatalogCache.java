/*
 * Stores catalogs for offline use per guide key and reads catalogs, products and issues back from
 * that store.
 */
package com.dradenia.syndeca.service;

import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.IssueModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.util.ListenableFutureTask;

import java.util.List;

public interface CatalogCache {
	void downloadCatalog(String guideKey, IssueModel model, ListenableFutureTask listener);
	void removeCatalog(String guideKey, IssueModel model, ListenableFutureTask listener);
	
	/**
	 * Callers check this before calling getCatalog or getProducts.
	 */
	boolean isCatalogAvailable(String guideKey, String catalogId);
	
	CatalogModel getCatalog(String guideKey, IssueModel model);
	List<ProductModel> getProducts(String guideKey, String catalogId, int startPage, int endPage);
	
	List<IssueModel> getOfflineIssues(String guideKey);
}
