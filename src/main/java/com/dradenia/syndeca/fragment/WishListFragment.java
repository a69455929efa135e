/*
 * A saved-product list for the wish list: the base SavedProductListFragment supplies the list
 * screen, and this subclass plugs in the wish list data calls, its layout and a share button.
 * Sharing builds an email intent with an HTML list of the items and one cached image per item.
 * When configuration.shouldShowWebPDP is set, onCreateView also puts a WebView showing the
 * retailer's favorites page into the empty view, and reloadWishlistPage reloads it later.
 */
package com.dradenia.syndeca.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.config.SyndecaConfiguration;
import com.dradenia.syndeca.model.SavedProductItem;
import com.dradenia.syndeca.model.WishListItem;
import com.dradenia.syndeca.view.RemoteImageView;

import java.util.ArrayList;
import java.util.List;

public class WishListFragment extends SavedProductListFragment {

	@Inject
	SyndecaConfiguration configuration;
	@Override
	protected void updateItem(SavedProductItem shoppingListItem) {
		dataService.updateWishListItem((WishListItem)shoppingListItem);
	}

	@Override
	protected List<? extends SavedProductItem> deleteItem(SavedProductItem shoppingListItem) {
		return dataService.deleteWishListItem((WishListItem)shoppingListItem);
	}

	public WebView mWebView;

	public void reloadWishlistPage() {
		// Loading a blank page first clears the old content before the favorites page loads again;
		// nothing happens if the WebView was never created.
		if (mWebView != null) {
			mWebView.loadUrl("about:blank");
			mWebView.loadUrl("https://www.retailer.example/account/favorites.jsp");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// ACTION_SEND_MULTIPLE together with EXTRA_STREAM attaches one image per wish list
				// item, and the message/rfc822 type asks for email-handling apps.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getEmailSubject());
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getEmailHtml());
				ArrayList<Uri> imageUris = new ArrayList<>();
				List<WishListItem> items = dataService.getWishList();
				for (WishListItem item : items){

					Log.d("Wish List", item.product.getDisplayImage().toString());
					// Each item's display image is looked up through RemoteImageView's cache, and
					// its Uri is added in the same order as the list.
					Uri cachedUri = RemoteImageView.getImageFromUrl(item.product.getDisplayImage().toString());
					imageUris.add(cachedUri);
				} 

				emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
				startActivity(Intent.createChooser(emailIntent,getResources().getText(R.string.wishlist_shareEmailText)));
				// The share is tracked as soon as the chooser starts, whether or not an email is
				// actually sent.
				trackingService.trackEmailWishlist(issue);
			}
		});

		if (configuration.shouldShowWebPDP) {
			// Show the web wish list page in place of the empty view
			LinearLayout empty = (LinearLayout) view.findViewById(R.id.fragment_saved_product_empty_view);
			empty.removeAllViews();
			mWebView = new WebView(getContext());
			mWebView.setWebViewClient(new WebViewClient());
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setDomStorageEnabled(true);

			mWebView.setWebChromeClient(new WebChromeClient());
			// This client replaces the plain WebViewClient set a few lines above.
			mWebView.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
					Log.i("FUOSIJ ","SIDFJSIDJ");
					try {
						// After each page load, runs a script that removes the element with id
						// asc-header-con, hiding the site's header inside the app.
						mWebView.loadUrl("javascript:(window.onload = function() { (elem1 = document.getElementById('asc-header-con')); elem1.parentNode.removeChild(elem1);})()");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Index 0 puts the WebView first in the emptied empty-view layout.
			empty.addView(mWebView, 0);

			mWebView.loadUrl("https://www.retailer.example/account/favorites.jsp");

		}
		return view;
	}

	/**
	 * Builds an HTML body made of a greeting, a blank line, then one link per item showing
	 * quantity and name, such as "2 Scarf" linking to that product's URL; the result is converted
	 * to Spanned for EXTRA_TEXT.
	 */
	protected Spanned getEmailHtml() {
		List<WishListItem> items = dataService.getWishList();

		StringBuilder sb = new StringBuilder();
		sb.append(getResources().getString(R.string.mobile_wishlist_greeting));
		sb.append("<br>");
		sb.append("<br>");
		for (WishListItem item : items) {
			sb.append("<a href='");
			sb.append(item.product.productURL);
			sb.append("'>");
			sb.append(item.quantity + " " +  item.product.getDisplayName());
			sb.append("</a>");
			sb.append("<br>");
		}

		String formattedText = sb.toString();

		return Html.fromHtml(formattedText, null, null);	
	}

	protected String getEmailSubject() {
		return getResources().getString(R.string.mobile_wishlist_subject);
	}

	@Override
	protected List<? extends SavedProductItem> getProductList() {
		return dataService.getWishList();
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_wish_list;
	}
}
