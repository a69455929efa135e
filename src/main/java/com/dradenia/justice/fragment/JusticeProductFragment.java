/*
 * Shows one product and its variants (the entities list), keeping an image pager and a swatch grid
 * in step so that swiping a page or tapping a swatch selects the same variant. Each selection goes
 * through setSelectedProduct, which redraws the title, prices, item number, promo text, feature
 * list and colour name in updateUI. The wish-list, bag, shop-now and share actions all read
 * getSelectedProduct when they fire, so they act on whatever variant is current at that moment.
 * updateUI reads its views from getView, so selections are only made once onActivityCreated runs.
 */
package com.dradenia.justice.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradenia.justice.R;
import com.dradenia.justice.adapter.JusticeProductViewPagerAdapter;
import com.dradenia.justice.adapter.JusticeSwatchPickerAdapter;
import com.dradenia.justice.model.JusticeProductModel;
import com.dradenia.syndeca.activity.WebActivity;
import com.dradenia.syndeca.fragment.BaseProductFragment;
import com.dradenia.syndeca.model.BagItem;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.util.Logger;
import com.dradenia.syndeca.view.RemoteImageView;
import com.dradenia.syndeca.view.UninterceptableViewPager;

import java.util.UUID;

public class JusticeProductFragment extends BaseProductFragment {

    /**
     * Null until a variant is chosen; it stays null when the product has no entities, and
     * getSelectedProduct then falls back to originalProductModel.
     */
    protected ProductModel mSelectedProduct;




    /**
     * The selected variant; with none selected (a product with no variants), the product itself.
     */
    public ProductModel getSelectedProduct() {
		return mSelectedProduct != null ? mSelectedProduct : originalProductModel;
	}

	public void setSelectedProduct(ProductModel val) {
		this.mSelectedProduct = val;
        // Redraws at once, so this must only be called while the fragment's view exists, since
        // updateUI reads it through getView.
        updateUI();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_product, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the share item never appears.
		setHasOptionsMenu(true);

        Button addToWishList = (Button)getView().findViewById(R.id.fragment_product_add_to_wish_list);
        addToWishList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes both the current variant and its parent product, at quantity 1.
                addWishListItem(getSelectedProduct(), originalProductModel, 1);
            }
        });

        Button addToBag = (Button)getView().findViewById(R.id.fragment_product_add_to_bag);
        addToBag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds the variant selected at click time at quantity 1, as the wish list does.
                BagItem item = new BagItem();
                // Each click makes a new random id, so tapping twice on the same variant yields
                // two items with different ids.
                item.uniqueId = UUID.randomUUID().toString();
                item.product = getSelectedProduct();
                item.quantity = 1;
                dataService.addBagItem(item);
                Toast.makeText(getActivity(), R.string.product_addCartSuccess, Toast.LENGTH_SHORT).show();
            }
        });

        final GridView swatchPicker = (GridView)getView().findViewById(R.id.fragment_product_swatch_picker);

		final UninterceptableViewPager imagePager = (UninterceptableViewPager)getView().findViewById(R.id.fragment_product_image_pager);

        // Both adapters wrap the same entities list, so a position means the same variant in each;
        // the page and swatch listeners below rely on that match.
        final JusticeSwatchPickerAdapter swatchAdapter = new JusticeSwatchPickerAdapter(getActivity(), originalProductModel.entities);
		
		JusticeProductViewPagerAdapter imageAdapter = new JusticeProductViewPagerAdapter(getActivity(), originalProductModel.entities);
		imagePager.setAdapter(imageAdapter);
		imagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				setSelectedProduct((ProductModel) originalProductModel.entities.get(position));
                // Mirrors the page change in the grid: scroll to the swatch, then set the
                // highlighted index and redraw it.
                swatchPicker.setSelection(position);
                swatchAdapter.selectedPosition = position;
                swatchAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});

		swatchPicker.setAdapter(swatchAdapter);
		swatchPicker.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				JusticeProductModel jpm = (JusticeProductModel) swatchAdapter
						.getItem(position);
				setSelectedProduct(jpm);
				swatchAdapter.selectedPosition = position;
				swatchAdapter.notifyDataSetChanged();
				// When the page actually changes, the pager fires onPageSelected, which repeats
				// the same selection and swatch update.
				imagePager.setCurrentItem(position, true);
			}
		});
		
		// Only products with variants pick a default here; the cast assumes the product is a
		// JusticeProductModel. With no entities nothing is selected and mSelectedProduct stays
		// null.
		if(originalProductModel.entities.size() > 0) {
			final JusticeProductModel jpm = (JusticeProductModel)originalProductModel;
			setSelectedProduct(jpm.getDefaultEntity());
			// Jumps without animation; for a non-zero index this fires onPageSelected, which also
			// highlights the matching swatch.
			imagePager.setCurrentItem(jpm.getDefaultEntityIndex());
		}
		
		Button shopNow = (Button)getView().findViewById(R.id.fragment_product_shop_now);
		
		Logger.d(getClass().getSimpleName(), "onActivityCreated mSelectedProduct is null " + (mSelectedProduct==null) + " product url is empty is " + ((mSelectedProduct!=null) && (mSelectedProduct.getProductURL(catalogModel.ID, "").isEmpty())));
		
		// Decided once, from the default variant: the button shows only if that variant has a
		// non-empty URL for this catalog, and is not rechecked when the selection changes later.
		if((mSelectedProduct != null) && !(mSelectedProduct.getProductURL(catalogModel.ID, "").isEmpty())){
			
			shopNow.setVisibility(View.VISIBLE);
			
			final CatalogModel catalog = catalogModel;
			shopNow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent terms = new Intent(getActivity(),WebActivity.class);
					
					// The URL is read again at click time from the current selection, which may be
					// a different variant from the one checked above.
					String shopNowUrl = (Uri.parse(getSelectedProduct().getProductURL(catalog.ID, ""))).toString();
					
					terms.putExtra("initial_url", shopNowUrl);
					
					Logger.d(JusticeProductFragment.class.getSimpleName(), shopNowUrl);
					startActivity(terms);
					trackingService.trackShopNow(catalogModel, originalProductModel, getSelectedProduct());
					
					//ensure tracking happens
					trackingService.fireTrackingManually();
				}
			});
			
		} else {
			shopNow.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops any items added by the base class or activity, leaving only the
        // product menu.
        menu.clear();
        inflater.inflate(R.menu.product, menu);

        MenuItem shareItem = menu.findItem(R.id.product_share);
        // The share item stays hidden when the catalog turns sharing off.
        shareItem.setVisible(catalogModel.isSharingEnabled);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.product_share) {
			shareProduct();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	protected void shareProduct() {
        // Build the intent
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        // The text is name, space, URL; a sale adds a second line from the raw price strings, e.g.
        // price "20.0" and sale price "15" give "was 20.0 is 15".
        String shareBody = getSelectedProduct().getDisplayName() +  " " + getSelectedProduct().getProductURL(catalogModel.ID, "");

        if (getSelectedProduct().hasSalePrice())
            shareBody = shareBody + "\nwas " + getSelectedProduct().price + " is " + getSelectedProduct().salePrice;

        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_socialTitle));
        shareIntent.setType("text/plain");

        // The image is requested at 500 by 500; if no URI comes back, the share goes out as text
        // only.
        Uri imageUri = RemoteImageView.getImageFromUrl(getActivity(), getSelectedProduct().getDisplayImage().toString(), 500, 500);
        if (imageUri != null)
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.catalog_share)));
		trackingService.trackShareProduct(catalogModel, originalProductModel, getSelectedProduct());
	}

    /**
     * Requires a non-null view and a selected product that is a JusticeProductModel, or the cast
     * below fails.
     */
    public void updateUI() {

        View frag = getView();

        TextView productTitle = (TextView)frag.findViewById(R.id.fragment_product_title);
        productTitle.setText(getSelectedProduct().getDisplayName());
        JusticeProductModel jpm = (JusticeProductModel) getSelectedProduct();
        // Overwrites the model's price with Float.toString of getPriceFloatOrZero, so later
        // display and share text use that form. A value of 20f becomes "20.0". On sale,
        // getPriceFloatOrZero gives the sale price, so the price is left as it is.
        if (!jpm.hasSalePrice())
            jpm.price = Float.toString(jpm.getPriceFloatOrZero());

        TextView productPrice = (TextView)frag.findViewById(R.id.fragment_product_original_price);
        productPrice.setText(jpm.getDisplayPrice());

        TextView productSalePrice = (TextView)frag.findViewById(R.id.fragment_product_sale_price);
        productSalePrice.setText(jpm.getSaleDisplayPrice());

        TextView productItemId = (TextView)frag.findViewById(R.id.fragment_product_item_id);
        productItemId.setText("item #" + jpm.key);

        TextView promoMessage = (TextView)frag.findViewById(R.id.fragment_product_promo_message);
        promoMessage.setText(jpm.promoText);

        if (jpm.hasSalePrice()){
            // The strike-through bit is set or cleared with bitwise operations so other paint
            // flags survive; INVISIBLE rather than GONE keeps the layout from shifting between
            // variants.
            productPrice.setPaintFlags(productPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            promoMessage.setVisibility(View.VISIBLE);
            productSalePrice.setVisibility(View.VISIBLE);
        }else{
            productPrice.setPaintFlags(productPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            promoMessage.setVisibility(View.INVISIBLE);
            productSalePrice.setVisibility(View.INVISIBLE);
        }

        WebView productDescription = (WebView)frag.findViewById(R.id.fragment_product_description);

        StringBuilder descriptionString = new StringBuilder();
        // Each feature becomes a list item and is HTML-escaped, so characters such as < show as
        // text; a null feature prints the word "null".
        descriptionString.append("<body style='margin:0;padding:0;'><div>details</div>");
        descriptionString.append("<ul>");
        for(String feature : jpm.getFeatures()) {
            descriptionString.append("<li>");
            descriptionString.append(feature == null ? "null" : TextUtils.htmlEncode(feature));
            descriptionString.append("</li>");
        }
        descriptionString.append("</ul>");
        descriptionString.append("</body>");

        productDescription.getSettings().setJavaScriptEnabled(false);

        // With a null encoding argument, the WebView's default handling of the data applies.
        productDescription.loadData(descriptionString.toString(),
                "text/html", null);

        TextView colorName = (TextView)frag.findViewById(R.id.fragment_product_color_name);
        colorName.setText(jpm.colorName);

    }
}
