/*
 * Registers this app's bindings with the shared Syndeca injection module, so that wherever the
 * library asks the injector for one of its base types, it receives the matching Justice subclass.
 * This covers the configuration, the model mappers, the product model, the list adapters and the
 * catalog, bag, product and scan fragments. The base module's bindings are applied first, and the
 * bindings here follow. Classes that receive injected objects, such as the tablet catalog
 * fragment's configuration field, get the Justice types through these bindings.
 */
package com.dradenia.justice.config;

import com.dradenia.justice.adapter.JusticeProductListViewAdapter;
import com.dradenia.justice.adapter.JusticeSavedProductListViewAdapter;
import com.dradenia.justice.fragment.JusticeBagFragment;
import com.dradenia.justice.fragment.JusticeCameraInsterstitialFragment;
import com.dradenia.justice.fragment.JusticeCameraOverlayFragment;
import com.dradenia.justice.fragment.JusticeCatalogTabletFragment;
import com.dradenia.justice.fragment.JusticeCatalogVerticalFragment;
import com.dradenia.justice.fragment.JusticeProductFragment;
import com.dradenia.justice.fragment.JusticeScanFragment;
import com.dradenia.justice.fragment.JusticeScanSelectionFragment;
import com.dradenia.justice.mapper.JusticeElementModelMapper;
import com.dradenia.justice.mapper.JusticeIssueModelMapper;
import com.dradenia.justice.mapper.JusticeProductModelMapper;
import com.dradenia.justice.model.JusticeProductModel;
import com.dradenia.syndeca.adapter.ProductListViewAdapter;
import com.dradenia.syndeca.adapter.SavedProductListViewAdapter;
import com.dradenia.syndeca.config.SyndecaConfiguration;
import com.dradenia.syndeca.config.SyndecaInjectionModule;
import com.dradenia.syndeca.fragment.BagFragment;
import com.dradenia.syndeca.fragment.BaseProductFragment;
import com.dradenia.syndeca.fragment.CameraInterstitialFragment;
import com.dradenia.syndeca.fragment.CameraOverlayFragment;
import com.dradenia.syndeca.fragment.CatalogTabletFragment;
import com.dradenia.syndeca.fragment.CatalogVerticalFragment;
import com.dradenia.syndeca.fragment.ScanFragment;
import com.dradenia.syndeca.fragment.ScanSelectionFragment;
import com.dradenia.syndeca.mapper.ElementModelMapper;
import com.dradenia.syndeca.mapper.IssueModelMapper;
import com.dradenia.syndeca.mapper.ProductModelMapper;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.service.ApiSyndecaDataService;
import com.dradenia.syndeca.service.SyndecaDataService;

public class JusticeAppInjectionModule extends SyndecaInjectionModule {
	
	@Override
	public void configure() {
		// Runs the library's own bindings before the Justice overrides below are added.
		super.configure();
		
		// Config
		bind(SyndecaConfiguration.class).to(JusticeAppConfiguration.class);
		
		// Mappers
		bind(IssueModelMapper.class).to(JusticeIssueModelMapper.class);
		bind(ProductModelMapper.class).to(JusticeProductModelMapper.class);
		// The tablet fragment casts selected products and their entities to JusticeProductModel,
		// and those casts throw ClassCastException for any product that is not of that type.
		bind(ProductModel.class).to(JusticeProductModel.class);
		bind(ElementModelMapper.class).to(JusticeElementModelMapper.class);
		
		// Adapters
		bind(ProductListViewAdapter.class).to(JusticeProductListViewAdapter.class);
		
		// Fragments
		bind(BaseProductFragment.class).to(JusticeProductFragment.class);
		bind(CatalogTabletFragment.class).to(JusticeCatalogTabletFragment.class);
		bind(BagFragment.class).to(JusticeBagFragment.class);
		// This is an adapter binding, although it is listed with the fragments; it works the same
		// way as the other bindings.
		bind(SavedProductListViewAdapter.class).to(JusticeSavedProductListViewAdapter.class);
		bind(ScanSelectionFragment.class).to(JusticeScanSelectionFragment.class);
		bind(ScanFragment.class).to(JusticeScanFragment.class);
		bind(CameraOverlayFragment.class).to(JusticeCameraOverlayFragment.class);
		// The target class name is spelled as it stands in the fragment package, and it must match
		// that class exactly.
		bind(CameraInterstitialFragment.class).to(JusticeCameraInsterstitialFragment.class);
		bind(CatalogVerticalFragment.class).to(JusticeCatalogVerticalFragment.class);
	}
	
}
