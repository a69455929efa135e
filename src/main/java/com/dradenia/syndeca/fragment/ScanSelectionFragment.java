/*
 * Loads the catalog named by the ScannerResult in the arguments through ScanShopDataService, then
 * lists the scanned page's products, widgets and links in a ScanSelectionAdapter. setListAdapter
 * builds the adapter once, when both the list view and the catalog exist. That happens either in
 * onCreateView or in the async catalog callback, whichever comes later. Products are requested one
 * at a time and appended as each arrives; on restore, saved products are re-added instead. The
 * fragment acts as its own ScanEventListener.
 */
package com.dradenia.syndeca.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.SyndecaApplication;
import com.dradenia.syndeca.adapter.ScanSelectionAdapter;
import com.dradenia.syndeca.interfaces.DataServiceResultListener;
import com.dradenia.syndeca.interfaces.ScanEventListener;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.ElementModel;
import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.model.SyndecaModel;
import com.dradenia.syndeca.model.WidgetModel;
import com.dradenia.syndeca.scanner.ScannerResult;
import com.dradenia.syndeca.service.ScanShopDataService;
import com.dradenia.syndeca.util.Logger;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

public class ScanSelectionFragment extends BaseFragment implements
		ScanEventListener {

	/**
	 * Shared by all instances; newInstance assigns it from the application's injector, and
	 * onItemsSelected reads it.
	 */
	@Inject
	static Injector injector;

	public CatalogModel mCatalogModel;
	public ProgressBar mProgressSearching;
	public ScanEventListener mScanEventListener;
	public ScanSelectionAdapter mCatalogPageAdapter;
	public ListView mCatalogPageListView;
	/**
	 * Page numbers are 1-based, so page 3 is read as pages.get(2).
	 */
	public int mPageNumber;

	public ScanSelectionFragment() {
		// Required empty public constructor
	}

	public static ScanSelectionFragment newInstance(ScannerResult result,
			boolean scanshopHandleVideoAndLink) {
		new ScanSelectionFragment();
		injector = RoboGuice.getInjector(SyndecaApplication.getContext());
		ScanSelectionFragment fragment = injector
				.getInstance(ScanSelectionFragment.class);
		Bundle args = new Bundle();
		args.putParcelable("result", result);
		args.putBoolean("auto", scanshopHandleVideoAndLink);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("WOW", "I HATE THIS 1");
		Logger.d(getClass().getSimpleName(), "onCreate savedInstanceState is null " + (savedInstanceState == null));
		if (savedInstanceState == null) {
			Log.d("WOW", "I HATE THIS 3");
			Bundle args = getArguments();
			if (args != null) {
				ScannerResult scannerResult = (ScannerResult) args
						.getParcelable("result");
				// When arguments exist they must hold a "result"; its catalog id drives the fetch
				// below.
				mPageNumber = scannerResult.mPageNumber;
				ScanShopDataService.getInstance(getActivity()).getCatalog(
						scannerResult.mCatalogId,
						new DataServiceResultListener<CatalogModel>() {
							@Override
							public void onResult(CatalogModel result) {
								Logger.d(getClass().getSimpleName(), "onResult");
								mCatalogModel = result;
								// This builds the adapter only if onCreateView has already run;
								// otherwise onCreateView builds it. Passing null makes it fetch
								// the products.
								setListAdapter(null);
								Log.d("DID SET CATALOG", mCatalogModel.ID);
							}
							@Override
							public void onError(String error) {
								Logger.d(ScanSelectionFragment.class
										.getSimpleName(),"onError getCatalog: " + error);
								// The error goes to mScanEventListener, which onAttach sets to
								// this fragment, whose onError takes no action.
								mProgressSearching.setVisibility(
										View.INVISIBLE);
								mScanEventListener.onError(error);


							}
						});
			}
		} else {
			Log.d("WOW", "I HATE THIS");
			// The saved catalog lets onCreateView reuse the saved products at once.
			mCatalogModel = (CatalogModel) savedInstanceState.getSerializable("catalog");
			Bundle args = getArguments();
			if (args != null) {
				ScannerResult scannerResult = (ScannerResult) args
						.getParcelable("result");
				mPageNumber = scannerResult.mPageNumber;
				Log.d("THEOIJOIJ", "SDFJSODFSF");
				
				// The catalog is fetched again even after a restore. If the adapter was already
				// rebuilt from saved products, the callback only replaces mCatalogModel.
				ScanShopDataService.getInstance(getActivity()).getCatalog(
						scannerResult.mCatalogId,
						new DataServiceResultListener<CatalogModel>() {
							@Override
							public void onResult(CatalogModel result) {
								Logger.d(getClass().getSimpleName(), "onResult");
								mCatalogModel = result;
								setListAdapter(null);
								Log.d("DID GET CATALOG", mCatalogModel.ID);
							}
							@Override
							public void onError(String error) {
								Logger.d(ScanSelectionFragment.class
										.getSimpleName(),"onError getCatalog: " + error);
								mProgressSearching.setVisibility(
										View.INVISIBLE);
								mScanEventListener.onError(error);
							}
						});
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.d(getClass().getSimpleName(), "onCreateView");
		View v = inflater.inflate(R.layout.fragment_scan_selection, container,
				false);
		mCatalogPageListView = (ListView) v
				.findViewById(R.id.listview_catalog_page);
		mProgressSearching = (ProgressBar) v
				.findViewById(R.id.progress_searching);

		if (savedInstanceState == null) {
			setListAdapter(null);
		} else {
			// "product" is missing when no products were saved, which passes null and makes the
			// products be fetched again.
			setListAdapter((ArrayList<ProductModel>) savedInstanceState
					.getSerializable("product"));
		}

		return v;
	}

	@Override
	public void onAttach(Context context, Activity activity) {
		Logger.d(getClass().getSimpleName(), "onAttach");
		// The fragment listens to itself and ignores the host.
		mScanEventListener = ScanSelectionFragment.this;
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved before the catalog loads, so a restore at that point waits for the
		// repeated fetch.
		if (mCatalogModel != null) {
			outState.putSerializable("catalog", mCatalogModel);
			outState.putInt("pageNumber", mPageNumber);

			if (mCatalogPageAdapter != null) {
				int numberOfProduct = mCatalogPageAdapter.getNumberOfProduct();
				ArrayList<ProductModel> productModels = mCatalogPageAdapter
						.getProductModels();
				// Products are saved only when the count is positive and the list is non-empty. A
				// page whose product requests had not returned is therefore fetched again on
				// restore.
				if (numberOfProduct > 0 && !productModels.isEmpty()) {
					outState.putInt("numberOfProduct",
							numberOfProduct);
					outState.putSerializable("product",
							productModels);
				}
			}
		}
	}

	public void setListAdapter(ArrayList<ProductModel> productModels) {
		// All three conditions must hold, so the adapter is built at most once per instance.
		if (mCatalogPageListView != null && mCatalogModel != null && mCatalogPageAdapter == null) {
			Logger.d(getClass().getSimpleName(), "setListAdapter");
			List<ElementModel> productList = new ArrayList<>();
			List<ElementModel> widgetList = new ArrayList<>();
			List<ElementModel> linkList = new ArrayList<>();

			// Elements of the scanned page are split by type; types other than product, widget and
			// link are dropped.
			for (ElementModel elementModel : mCatalogModel.pages.get(
					mPageNumber - 1).getUniqueElements()) {
				switch (elementModel.type) {
				case product:
					productList.add(elementModel);
					break;
				case widget:
					widgetList.add(elementModel);
					break;
				case link:
					linkList.add(elementModel);
					break;
				default:
					break;
				}
			}
			
			 // The adapter receives the product element count and empty product and link lists
			 // sized to those counts. It also gets the resolved widgets and the raw widget
			 // elements, and the listener only when "auto" is true.
			 mCatalogPageAdapter = new ScanSelectionAdapter(getActivity(), mCatalogModel.ID, mCatalogModel.title,
					mCatalogModel.pages.get(mPageNumber - 1), 
					productList.size(),
					new ArrayList<ProductModel>(
							productList.size()), getWidgets(widgetList), new ArrayList<ElementModel>(
							linkList.size()), widgetList, getArguments()
							.getBoolean("auto") ? mScanEventListener
					: null, mCatalogModel);

			
			mCatalogPageListView.setAdapter(mCatalogPageAdapter);
			// null starts async product requests; otherwise the restored models are added
			// directly.
			if (productModels == null) {
				getProducts(productList);
			} else {
				for (ProductModel productModel : productModels) {
					mCatalogPageAdapter.addProductListItem(productModel);
				}
			}
			// Links are added straight from the page elements with no request.
			getLink(linkList);

			// The progress bar is hidden once the adapter exists, even while product requests are
			// still pending.
			mProgressSearching.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Sends one request per product element. The catalog ID and productID are parsed with
	 * Integer.valueOf and Long.valueOf, which throw NumberFormatException on non-numeric text.
	 */
	private void getProducts(
			List<ElementModel> elementModels) {
		Logger.d(getClass().getSimpleName(), "getProducts");
		for (ElementModel elementModel : elementModels) {

			ScanShopDataService.getInstance(getActivity()).getProduct(
					Integer.valueOf(mCatalogModel.ID),
					Long.valueOf(elementModel.productID),
					new ProductDataServiceListener());
		}
	}

	/**
	 * For each widget element, the first catalog widget with a matching ID is taken; unmatched
	 * elements are skipped and repeats are kept. For example, element widgetIDs A, A, Z against
	 * catalog widgets A, B give [A, A].
	 */
	private List<WidgetModel> getWidgets(List<ElementModel> models) {
		Logger.d(getClass().getSimpleName(), "getWidget");
		List<WidgetModel> result = new ArrayList<>();
		for (ElementModel model : models) {
			for (WidgetModel widgetModel : mCatalogModel.widgets) {
				Logger.d(getClass().getSimpleName(),
						"getWidget widget id = " + widgetModel.ID);
				if (widgetModel.ID.equals(model.widgetID)) {
					result.add(widgetModel);
					break;
				}
			}
		}
		return result;
	}
		
	/**
	 * Requires mCatalogPageAdapter to be set, which setListAdapter does before calling this.
	 */
	private void getLink(List<ElementModel> models) {
		Logger.d(getClass().getSimpleName(), "getLink");
		for (ElementModel model : models) {
			mCatalogPageAdapter.addLinkList(model);
			Log.d("added link", model.ID);
		}
	}

	/**
	 * The scan, permission and error callbacks take no action here, so errors forwarded to
	 * mScanEventListener stop in this fragment.
	 */
	@Override
	public void onScanButtonClicked() {
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		
	}

	@Override
	public void onError(String errorMsg) {		
	}
	
	@Override
	public void onItemsSelected(int syndecaModelType, SyndecaModel model) {
		BaseProductFragment fragment = injector.getInstance(BaseProductFragment.class);

	}

	@Override
	public void onItemsSelected(int syndecaModelType, SyndecaModel model,
			CatalogModel catalogModel) {
		
	}
	
	@Override
	public void onTitleSelected(int syndecaModelType, SyndecaModel model) {
		Logger.d("onTitleSelected", "didClickTheTitle");
	}
	
	@Override
	public void onPageSelected(PageModel pageModel, CatalogModel catalogModel) {
		Log.d("onPageSelected", "did click the page");
	}
	
	/**
	 * Any other type, or a link without a URL, is only logged.
	 */
	@Override
	public void onLinksSelected(int syndecaModelType, ElementModel model) {
		Log.d("SSF Did select link", model.ID);
		// type 4 opens the link in a browser
		if(syndecaModelType == 4 && model.url != null) {
			Log.d("Link", model.url);
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.url));
			startActivity(browserIntent);
		}
		
	}

	/**
	 * One instance is used per product request. A result is appended to the adapter, and an error
	 * goes to mScanEventListener.
	 */
	public class ProductDataServiceListener implements
			DataServiceResultListener<ProductModel> {

		@Override
		public void onError(String error) {

			Logger.d(ScanSelectionFragment.class.getSimpleName(),
					"setProductList onError: " + error);
			mScanEventListener.onError(error);

		}

		@Override
		public void onResult(ProductModel result) {
			mCatalogPageAdapter.addProductListItem(result);
		}
	}


	
}
