/*
 * Lets the base adapter build each product preview, then overwrites its price text for this app's
 * product model.
 */
package com.dradenia.justice.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dradenia.justice.R;
import com.dradenia.justice.model.JusticeProductModel;
import com.dradenia.syndeca.adapter.ProductListViewAdapter;
import com.dradenia.syndeca.model.ProductModel;

/**
 * Product previews with this app's price: the discount text when on sale, the price otherwise.
 */
public class JusticeProductListViewAdapter extends ProductListViewAdapter {

	@Inject
	public JusticeProductListViewAdapter(Context context) {
		super(context);
	}

	@Override
	public View adaptView(View convertView, ViewGroup viewGroup, ProductModel productModel) {
		View view = super.adaptView(convertView, viewGroup, productModel);
		TextView priceView = (TextView) view.findViewById(R.id.product_preview_price);
		// Layouts without the price view, and models of other types, keep whatever text the base
		// adapter set.
		if (priceView != null && productModel instanceof JusticeProductModel) {
			JusticeProductModel jpm = (JusticeProductModel) productModel;
			// On sale the row shows the discount text instead of any price; otherwise it shows the
			// display price.
			priceView.setText(jpm.hasSalePrice() ? jpm.getDiscountText() : jpm.getDisplayPrice());
		}
		return view;
	}
}
