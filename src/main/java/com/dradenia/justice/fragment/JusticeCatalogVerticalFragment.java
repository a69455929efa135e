/*
 * Builds the row view for one product in the vertical catalog list. The row shows the product's
 * preview image and its price text. Tapping the row opens the product's URL in WebActivity and
 * records a shop-now. The price view shows a sale price in one of three ways: the sale price
 * alone, the regular price alone, or a struck-through regular price followed by a highlighted
 * "Now" sale price. Each row is tagged with the product ID.
 */
package com.dradenia.justice.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradenia.justice.R;
import com.dradenia.syndeca.activity.WebActivity;
import com.dradenia.syndeca.fragment.CatalogVerticalFragment;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.view.RemoteImageView;

public class JusticeCatalogVerticalFragment extends CatalogVerticalFragment {
	@Override
	public View insertVerticalProduct(final ProductModel productModel) {
		LayoutInflater inflater;
		if (this.getContext() == null) {
			// With no context, for example when the fragment is detached, there is no row; callers
			// must handle a null result.
			return null;
		}
		inflater = LayoutInflater.from(this.getContext());
		// The holder is passed only for layout parameters. attachToRoot is false, so the caller
		// adds the row itself.
		LinearLayout parentView = (LinearLayout)inflater.inflate(R.layout.justice_view_vertical_product, verticalProductHolder, false);

		final CatalogModel m = this.catalog;
		parentView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {					
				Intent terms = new Intent(getActivity(), WebActivity.class);
		
				String shopNowUrl = Uri.parse(productModel.getProductURL(m.ID, configuration.getGuideKey())).toString();
				terms.putExtra("initial_url", shopNowUrl);

				startActivity(terms);
				// No variant is chosen in this list, so the product is passed as both the parent
				// and the entity.
				trackingService.trackShopNow(m, productModel, productModel);
				trackingService.fireTrackingManually();
			}
		});

		RemoteImageView imageView = (RemoteImageView) parentView.findViewById(R.id.imageview_cover_art);
		imageView.loadURL(productModel.previewImageURL);
		TextView priceView = (TextView) parentView.findViewById(R.id.priceTextView);
		String val;
		Boolean shouldSetText = true;
		// Resets the text to black because the sale branch below uses grey.
		priceView.setTextColor(0xFF000000);
		// A missing, empty, "null" or NaN-containing price falls back to the sale price alone, and
		// to no text when the sale price is missing or "null" too.
		if(    productModel.price == null 
				|| "".equals(productModel.price)
				|| "null".equals(productModel.price)
				|| productModel.price.contains("NaN")){
			
			val = productModel.salePrice == null || "".equals(productModel.salePrice) || "null".equals(productModel.salePrice)
					? "" : "$" + productModel.salePrice;
		}else{
			if(    productModel.salePrice == null 
					|| "".equals(productModel.salePrice)
					|| "null".equals(productModel.salePrice)
					|| productModel.salePrice.contains("NaN")){
				
				// Example: price "20" with no usable sale price gives "$20" in black.
				val = "$" + productModel.price;
			}else{
				
				// Strike through the original price and highlight the sale price
				val = "$" + productModel.price + " Now $" + productModel.salePrice;
				// SPANNABLE makes getText() return a Spannable, so the cast on the next line
				// succeeds and spans can be added.
				priceView.setText(val, TextView.BufferType.SPANNABLE);
				Spannable spannable = (Spannable) priceView.getText();
				// The span ends at price length + 1 to cover the "$". Example: price "20" and sale
				// "15" give "$20 Now $15", where characters 0–3 ("$20") are struck through and
				// characters 3 to the end (" Now $15") are pink.
				spannable.setSpan(new StrikethroughSpan(), 0, productModel.price.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(
			        new ForegroundColorSpan( Color.rgb(232, 0, 130) ), productModel.price.length() + 1
			        , val.length(),
			        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

				// Stops the later plain setText(val) from replacing the spanned text.
				shouldSetText = false;
				// Grey is the base colour for the struck-through part; the pink span overrides it
				// for the sale part.
				priceView.setTextColor(0xFF888888);
			}
		}

		if(shouldSetText){
			priceView.setText(val);
		}
		// The product ID tag lets other code match this row to its product.
		parentView.setTag(productModel.ID);
		return parentView;
	}
}
