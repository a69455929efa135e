/*
 * Tells Guice which classes to supply for the data service, the product cache and the catalog
 * cache: the API-backed service, the in-memory cache and the offline cache, for every injector
 * built with this module.
 */
package com.dradenia.syndeca.config;

import com.google.inject.AbstractModule;
import com.dradenia.syndeca.service.ApiSyndecaDataService;
import com.dradenia.syndeca.service.CatalogCache;
import com.dradenia.syndeca.service.MemoryProductCache;
import com.dradenia.syndeca.service.OfflineCatalogCache;
import com.dradenia.syndeca.service.ProductCache;
import com.dradenia.syndeca.service.SyndecaDataService;

public class SyndecaInjectionModule extends AbstractModule {
    @Override protected void configure() {
        bind(SyndecaDataService.class).to(ApiSyndecaDataService.class);
        bind(ProductCache.class).to(MemoryProductCache.class);
        bind(CatalogCache.class).to(OfflineCatalogCache.class);
    }
}
