/*
 * Base for product screens. onCreate reads the product and catalog models that the creator stored
 * in the arguments under the two key constants, and enables the options menu. addWishListItem then
 * builds a wish list entry with a random UUID and hands it to dataService with the stored catalog
 * and the given parent, confirming with a short toast.
 */
package com.dradenia.syndeca.fragment;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.inject.Inject;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.model.WishListItem;
import com.dradenia.syndeca.service.SyndecaDataService;
import com.dradenia.syndeca.tracking.TrackingService;

import java.util.UUID;

import roboguice.fragment.RoboFragment;

public class BaseProductFragment extends RoboFragment
{
	public static final String PRODUCT_MODEL_KEY = "PRODUCT_MODEL_KEY";
	public static final String CATALOG_MODEL_KEY = "CATALOG_MODEL_KEY";

	protected ProductModel originalProductModel;
	protected CatalogModel catalogModel;

	@Inject
	protected SyndecaDataService dataService;
	@Inject
	protected TrackingService trackingService;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Arguments must be set before onCreate. If the catalog entry is missing, the log line
		// below fails when it reads ID on null.
		originalProductModel = (ProductModel) getArguments().getSerializable(PRODUCT_MODEL_KEY);
		catalogModel = (CatalogModel) getArguments().getSerializable(CATALOG_MODEL_KEY);
		Log.d(getClass().getSimpleName(), "onCreate catalog id = " + catalogModel.ID);

		setHasOptionsMenu(true);
	}

	protected void addWishListItem(ProductModel model, ProductModel parent, int quantity)
	{
		WishListItem item = new WishListItem();
		item.uniqueId = UUID.randomUUID().toString();
		item.product = model;
		item.quantity = quantity;

		dataService.addWishListItem(catalogModel, parent, item);

		Toast.makeText(getActivity(), R.string.product_addWishListSuccess, Toast.LENGTH_SHORT).show();
	}
}
