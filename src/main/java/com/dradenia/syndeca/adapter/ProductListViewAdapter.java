/*
 * Builds a product preview row for a list. It picks a tablet or phone layout from the isTablet
 * boolean resource, hides the spinner, loads the product's display image and sets its name.
 */
package com.dradenia.syndeca.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.view.RemoteImageView;

public class ProductListViewAdapter {
	/**
	 * Marked for Guice injection, so the injector can supply the Context.
	 */
	@Inject
	public ProductListViewAdapter(Context context) {
		super();
		this.context = context;
	}

	Context context;

	public View adaptView(View convertView, ViewGroup viewGroup,
			ProductModel productModel) {
		View view;
		LayoutInflater inflater;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (context.getResources().getBoolean(R.bool.isTablet)) {
			view = inflater.inflate(
					R.layout.listview_product_preview_tablet, viewGroup,
					false);
		} else {
			view = inflater.inflate(R.layout.listview_product_preview,
					viewGroup, false);
		}
		// Every call inflates a new view; convertView is not read.
		View infoView = view.findViewById(R.id.product_preview_info);
		ProgressBar spinner = (ProgressBar) view
				.findViewById(R.id.product_preview_spinner);
		spinner.setVisibility(View.INVISIBLE);
		infoView.setVisibility(View.VISIBLE);
		RemoteImageView imageView = (RemoteImageView) view
				.findViewById(R.id.product_preview_image);
		TextView titleView = (TextView) view
				.findViewById(R.id.product_preview_title);
		TextView priceView = (TextView) view
		.findViewById(R.id.product_preview_price);
		imageView.loadURL(productModel.getDisplayImage());
		
		// The title is set only when the chosen layout has a title view. The image view is used
		// without a check, so both layouts need it.
		if (titleView != null) {
			titleView.setText(productModel.name);
		}
		
		return view;
	}
}
