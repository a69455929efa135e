package com.dradenia.syndeca.service;

import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.IssueModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.util.ListenableFutureTask;

import java.util.List;

/**
 * Offline catalog storage, addressed by guide key plus catalog ID. Downloads and removals report
 * through the listener.
 */
public interface CatalogCache {
	void downloadCatalog(String GUIDEKEY, IssueModel model, ListenableFutureTask listener);
	void removeCatalog(String GUIDEKEY, IssueModel model, ListenableFutureTask listener);
	
	boolean isCatalogAvailable(String GUIDEKEY, String CATALOGID);
	
	CatalogModel getCatalog(String GUIDEKEY, IssueModel model);
	List<ProductModel> getProducts(String GUIDEKEY, String CATALOGID, int startPage, int endPage);
	
	List<IssueModel> getOfflineIssues(String GUIDEKEY);
}
