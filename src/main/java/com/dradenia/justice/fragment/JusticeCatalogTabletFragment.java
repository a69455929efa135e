/*
 * Shows one product in the tablet catalog's product panel. When shouldShowWebPDP is set, it only
 * loads the product's web page into mWebView. Otherwise it wires the native panel: shop-now and
 * wish-list buttons, an image pager and a swatch grid that share the product's entity list, and
 * updateUI, which fills in the title, prices, features and colour. Two values hold the state: the
 * base class's selected product (the parent) and selectedEntity (the chosen variant). Every path
 * reads them through getSelectedEntityOrParent, and each change to either value triggers updateUI.
 */
package com.dradenia.justice.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.dradenia.justice.R;
import com.dradenia.justice.adapter.JusticeProductViewPagerAdapter;
import com.dradenia.justice.adapter.JusticeSwatchPickerAdapter;
import com.dradenia.justice.model.JusticeProductModel;
import com.dradenia.syndeca.activity.WebActivity;
import com.dradenia.syndeca.config.SyndecaConfiguration;
import com.dradenia.syndeca.fragment.CatalogTabletFragment;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.model.WishListItem;
import com.dradenia.syndeca.view.UninterceptableViewPager;

import java.util.UUID;

public class JusticeCatalogTabletFragment extends CatalogTabletFragment {
	
	/**
	 * Holds JusticeAppConfiguration through the module binding. The code reads shouldShowWebPDP
	 * and the guide key from it.
	 */
	@Inject SyndecaConfiguration configuration;
	
	/**
	 * Null means no variant is chosen, and the parent product is shown and used.
	 */
	protected JusticeProductModel selectedEntity;
	
	/**
	 * Refresh on every product change, because the displayed fields come from the entity or its
	 * parent. A new product starts with no variant chosen.
	 */
	@Override public void setSelectedProduct(ProductModel val) {
		// The base setter runs first so that getSelectedProduct() already returns the new product
		// when updateUI reads it.
		super.setSelectedProduct(val);
		this.selectedEntity = null;
		updateUI();
	}
	
	/**
	 * Does not check that the entity belongs to the selected product; callers pass entries from
	 * that product's entities list.
	 */
	public void setSelectedEntity(JusticeProductModel val) { 
		this.selectedEntity = val; 
		updateUI();		
	}	
	/**
	 * Example: with parent P and entity E chosen, this returns E. After setSelectedProduct(P2),
	 * selectedEntity is null and it returns P2.
	 */
	public ProductModel getSelectedEntityOrParent() {
		return selectedEntity != null ? selectedEntity : getSelectedProduct();		
	}
	
	/**
	 * Shares the chosen variant rather than the parent whenever one is selected.
	 */
	@Override public ProductModel getShareProduct() {
		return getSelectedEntityOrParent();
	}			
	
	@Override protected void showProduct(ProductModel productModel) {
		if (!getIsProductPanelExpanded()) {
			setIsProductPanelExpanded(true);
		}
		// Clears any earlier variant and refreshes the panel. In web mode updateUI does nothing,
		// so only the page load below changes the display.
		this.setSelectedProduct(productModel);
		
		if(configuration.shouldShowWebPDP){
			// Blanks the web view first so the previous product's page does not stay on screen
			// while the new URL loads.
			mWebView.loadUrl("about:blank");
			String shopNowUrl = Uri.parse(productModel.getProductURL(this.catalog.ID, this.configuration.getGuideKey())).toString();
			mWebView.loadUrl(shopNowUrl);
			
		}else{
			Button shopNow = (Button)getView().findViewById(R.id.fragment_product_shop_now);
			// The catalog is copied to a final local so the anonymous listener can use its ID when
			// it is clicked later.
			final CatalogModel m = this.catalog;
			shopNow.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {					
					Intent terms = new Intent(getActivity(), WebActivity.class);
					
					ProductModel selectedProduct = getSelectedEntityOrParent();
					String shopNowUrl = Uri.parse(getSelectedEntityOrParent().getProductURL(m.ID, configuration.getGuideKey())).toString();
					terms.putExtra("initial_url", shopNowUrl);
					
					Log.d("ShopNow", shopNowUrl);
					
					startActivity(terms);
					// Records the shop-now with both the parent product and the variant that was
					// opened, or the parent twice when no variant is chosen.
					trackingService.trackShopNow(catalog, getSelectedProduct(), getSelectedEntityOrParent());
					trackingService.fireTrackingManually();
				}
			});		
			Button addToWishList = (Button)getView().findViewById(R.id.fragment_product_add_to_wish_list);
			addToWishList.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Adds one unit of the chosen variant, or of the parent when no variant is
					// chosen.
					addWishListItem(getSelectedEntityOrParent(), 1);
				}
			});		
			
			if (productModel.entities.size() > 0) {
				// Selects the first variant at once; the default-entity step at the end may
				// replace this choice.
				this.setSelectedEntity((JusticeProductModel)productModel.entities.get(0));
			}
			
			final GridView swatchPicker = (GridView)getView().findViewById(R.id.fragment_product_swatch_picker);		
			final UninterceptableViewPager pager = (UninterceptableViewPager)getView().findViewById(R.id.fragment_product_image_pager);
			// The pager and the swatch adapter are built on the same entities list, so position n
			// means the same variant in both.
			final JusticeSwatchPickerAdapter adpt = new JusticeSwatchPickerAdapter(getActivity(), productModel.entities);

			pager.setAdapter(new JusticeProductViewPagerAdapter(getActivity(), productModel.entities));
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
	
				public void onPageScrollStateChanged(int state) {}
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
						
				// Indexes into the entities of the product selected at the time the page changes,
				// which is the same list the pager was built from.
				public void onPageSelected(int position) { 
					JusticeCatalogTabletFragment.this.setSelectedEntity( 
							(JusticeProductModel)JusticeCatalogTabletFragment.this.getSelectedProduct().entities.get(position));
					swatchPicker.setSelection(position);
					// Sets selectedPosition before notifyDataSetChanged so the adapter redraws
					// with the new swatch highlighted.
					adpt.selectedPosition = position;					
					adpt.notifyDataSetChanged();
				}				
			});
			
			swatchPicker.setAdapter(adpt);
			swatchPicker.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {					
					JusticeProductModel jpm = (JusticeProductModel)adpt.getItem(position);
					setSelectedEntity(jpm);
					adpt.selectedPosition = position;
					adpt.notifyDataSetChanged();
					// When the page actually changes, this also triggers onPageSelected above,
					// which selects the same entity again and keeps the pager and grid in step.
					pager.setCurrentItem(position, true);					
				}
			});	
						
			if (productModel.entities.size() > 0) {
				JusticeProductModel jpm = (JusticeProductModel)productModel;
				// Selects the default entity explicitly because setCurrentItem only calls
				// onPageSelected when the page changes. With default index 0 and the pager already
				// on page 0, no callback fires.
				this.setSelectedEntity(jpm.getDefaultEntity());
				pager.setCurrentItem(jpm.getDefaultEntityIndex());
			}
		}	
	}	

	/**
	 * Does nothing in web mode or when no product is selected. Otherwise it dereferences
	 * getView(), so it must run only while the fragment's view exists.
	 */
	public void updateUI() {		
		View view = getView();
		
		if (this.getSelectedProduct() != null && !configuration.shouldShowWebPDP) { 

			// Throws ClassCastException if the parent or the entity is not a JusticeProductModel.
			final JusticeProductModel jpm = (JusticeProductModel)getSelectedEntityOrParent();		

			((TextView)view.findViewById(R.id.fragment_product_title)).setText(jpm.getDisplayName());
			
			TextView originalPrice = (TextView)view.findViewById(R.id.fragment_product_original_price);
			originalPrice.setText(jpm.getDisplayPrice());
			
			TextView salePrice = (TextView)view.findViewById(R.id.fragment_product_sale_price);
			salePrice.setText(jpm.getSaleDisplayPrice());
			
			((TextView)view.findViewById(R.id.fragment_product_item_id)).setText("item #" + jpm.key);	
			
			TextView promoText = (TextView)view.findViewById(R.id.fragment_product_promo_message);
			// The promo text is always set, but it is only visible while a sale price exists.
			promoText.setText(jpm.promoText);
			
			if(jpm.hasSalePrice())
			{
				promoText.setVisibility(View.VISIBLE);
				salePrice.setVisibility(View.VISIBLE);
                // Only add this flag if it doesn't already have it
                if ((originalPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) <= 0) {
                    originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
			}
			else 
			{	
				// Only subtract this flag if it has it
                if ((originalPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
			    originalPrice.setPaintFlags(originalPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
				// INVISIBLE rather than GONE keeps the space for the sale and promo views, so the
				// rest of the panel does not shift between products.
				promoText.setVisibility(View.INVISIBLE);
				salePrice.setVisibility(View.INVISIBLE);
			}
			
			WebView details = (WebView)view.findViewById(R.id.fragment_product_description);
            StringBuilder detailsText = new StringBuilder("<body style='margin:0;padding:0;'><div>details</div>");
			detailsText.append("<ul>");
			for (String feature : jpm.getFeatures()) {
				detailsText.append("<li>");
				// Encoding makes each feature appear as literal text. For example, "5 < 6" becomes
				// "5 &lt; 6". A null feature is shown as the word "null".
				detailsText.append(feature == null ? "null" : TextUtils.htmlEncode(feature));
				detailsText.append("</li>");
			}
			detailsText.append("</ul>");
            detailsText.append("</body>");
			details.loadData(detailsText.toString(), "text/html", null);
			
			((TextView)view.findViewById(R.id.fragment_product_color_name)).setText(jpm.colorName);		
		}	
	}
	
	protected void addWishListItem(ProductModel product, int quantity) {
		WishListItem item = new WishListItem();
		// Each call gets a fresh random ID, so adding the same product twice stores two separate
		// items instead of merging them.
		item.uniqueId = UUID.randomUUID().toString();
		item.product = product;
		item.quantity = quantity;	
		// The item is filed under the parent product, while item.product may be a variant.
		dataService.addWishListItem(catalog, getSelectedProduct(), item);
		Toast.makeText(getActivity(), R.string.product_addWishListSuccess, Toast.LENGTH_SHORT).show();
	}

}
