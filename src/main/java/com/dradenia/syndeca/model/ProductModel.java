/*
 * Holds a product's text, prices, SKU and image links, and derives display strings and an outbound
 * tracking link from them. Prices are stored as strings and parsed with Float.parseFloat; failures
 * give an empty string, false or zero rather than an exception. getProductURL relies on
 * hasSalePrice to choose between the sale and regular price, and reads the shared TrackingService
 * session key.
 */
package com.dradenia.syndeca.model;

import android.os.Build;
import android.util.Log;

import com.dradenia.syndeca.tracking.TrackingService;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class ProductModel extends SyndecaModel
{
	private static final String TAG = "ProduceModel";
	public String title;
	public String name;
	public String url1_link_id;
	public String subTitle;
	public String description;
	public String rawDescription;
	public String syndecaSKU;
	public String price;
	public String salePrice;
	public URL previewImageURL;
	public ElementModel sourceElementModel;
	public List<URL> altImageURLs;
	public List<URL> badgeImageURLs;
	public List<EntityModel> entityModelList;
	public String productURL;
	public String emailSubject;

	public List<Object> entities;

	public String brand;

	public URL getDisplayImage() {
		return previewImageURL;
	}
	public String getDisplayName() {
		return name;
	}

	/**
	 * The price is parsed as a float and then boxed as a Double. Null throws NullPointerException
	 * and bad text throws NumberFormatException; both are caught and an empty string is returned.
	 */
	public String getDisplayPrice()
	{
		String displayPrice = "";
		try
		{
			// On API 16 with default country MX, a fixed pattern with '.' as decimal and ',' as
			// grouping separator replaces the locale currency format, e.g. 1234.5 becomes
			// "$1,234.50".
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && Locale.getDefault().getCountry().equals("MX"))
			{
				DecimalFormat formatter = new DecimalFormat("$#,###.00");
				DecimalFormatSymbols symbols = new DecimalFormatSymbols(new Locale("es", "MX"));
				symbols.setDecimalSeparator('.');
				symbols.setGroupingSeparator(',');
				formatter.setDecimalFormatSymbols(symbols);
				displayPrice = formatter.format(new Double(Float.parseFloat(price)));
			}
			else
			{
				Double priceDouble = new Double(Float.parseFloat(price));
				NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
				displayPrice = format.format(priceDouble);
			}
		}
		catch (NumberFormatException | NullPointerException e)
		{
			e.printStackTrace();
		}

		return displayPrice;
	}

	/**
	 * Parses salePrice the same way as getDisplayPrice, without the API 16 branch; any exception
	 * returns an empty string.
	 */
	public String getSaleDisplayPrice()
	{
		String displayPrice = "";
		try
		{
			Double priceDouble = new Double(Float.parseFloat(salePrice));
			NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
			displayPrice = format.format(priceDouble);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(TAG, "invalid currency_format");
		}

		return displayPrice;
	}

	/**
	 * True only when salePrice parses to a value above zero: "5.00" gives true, while "0", "abc",
	 * "" and null give false.
	 */
	public boolean hasSalePrice()
	{
		boolean hasSalePrice = (salePrice != null) && !salePrice.isEmpty();
		try
		{
			float sPrice = Float.parseFloat(salePrice);
			if (sPrice <= 0)
				hasSalePrice = false;
		}
		catch (Exception e)
		{
			hasSalePrice = false;
		}
		return hasSalePrice;
	}

	/**
	 * Returns 0 for a null or unparseable price, so SavedProductItem.getAmount can multiply it
	 * without a check.
	 */
	public float getPriceFloatOrZero() {
		float result = 0;
		try
		{
			result = Float.parseFloat(price);
		}
		catch (Exception e)
		{
			// do nothing.
		}

		return result;
	}

	/**
	 * Appends the preview image to the fresh list from the base class when that image is present.
	 */
	@Override
	public List<String> getOfflineImagesList() {
		List<String> list = super.getOfflineImagesList();
		if(previewImageURL != null){
			list.add(previewImageURL.toString());
		}

		return list;
	}

	// Builds the product link with the tracking parameters (user, SKU, price, quantity, catalog, guide)
    public String getProductURL(String catalogID,String guideKey) {
		// productURL, catalogID and guideKey must be non-null, because toLowerCase and concat
		// throw on null.
		String returnUrl = productURL;
		String syndecaSKUValue = "0";
		if(syndecaSKU!=null)
		{
			syndecaSKUValue=syndecaSKU;
		}
		String syndecaPrice = "0";
		if(this.hasSalePrice())
		{
			syndecaPrice = salePrice;

		}else
		{
			if(this.price!=null)
			{
				syndecaPrice=this.price;
			}
		}
		String syndecaQuantity = "1";
		String syndecaUniqueId = TrackingService.outwardTrackingSessionKey;

		String anchor = "";
		String anchorSplitterString = "#";

		// The fragment is split off first so the parameters go before it. If the fragment has a
		// "/", the text after its first "/" moves back onto the base URL.
		if(returnUrl.toLowerCase().contains(anchorSplitterString.toLowerCase()))
		{
			String[] tempUrlArray = returnUrl.split(anchorSplitterString, 2);
			returnUrl = tempUrlArray[0];
			anchor = tempUrlArray[1];

			String nextSplitterString = "/";

			if(anchor.toLowerCase().contains(nextSplitterString.toLowerCase()))
			{
				String[] nextTempUrlArray= anchor.split(nextSplitterString, 2);
				returnUrl=returnUrl.concat(nextSplitterString);
				returnUrl=returnUrl.concat(nextTempUrlArray[1]);
				anchor = nextTempUrlArray[0];
			}
		}else
		{
			Log.d("getProductUrl","no hashmarker");
		}

		String splitterString = "?";
		String queryString = "?";
		String queryStringAnchor="";
		// Text after the first "/" in the query is kept in queryStringAnchor and appended again
		// after the fragment.
		if(returnUrl.toLowerCase().contains(splitterString.toLowerCase()))
		{
			String[] tempUrlArray = returnUrl.split("\\?", 2);
			returnUrl = tempUrlArray[0];
			queryString = "?";
			queryString=queryString.concat(tempUrlArray[1]);

			String nextSplitterString = "/";

			if(queryString.toLowerCase().contains(nextSplitterString.toLowerCase()))
			{
				String[] nextTempUrlArray= queryString.split(nextSplitterString, 2);
				queryStringAnchor=nextTempUrlArray[1];
				queryString = nextTempUrlArray[0];

			}
		}
		else
		{
			Log.d("getProductUrl","found no query string");
		}

		String queryStringSplitter = "&";
		if(queryString!="")
		{
			queryString=queryString.concat(queryStringSplitter);
		}
		queryString=queryString.concat("synu=").concat(syndecaUniqueId);
		queryString=queryString.concat("&syns=").concat(syndecaSKUValue);
		queryString=queryString.concat("&synp=").concat(syndecaPrice);
		queryString=queryString.concat("&synq=").concat(syndecaQuantity);
		if(catalogID!="")
		{
			queryString=queryString.concat("&sync=");
			queryString=queryString.concat(catalogID);
		}
		if(guideKey!="")
		{
			queryString=queryString.concat("&syng=");
			queryString=queryString.concat(guideKey);
		}
		Log.d("getProductUrl","Guide:"+guideKey);
   		returnUrl = returnUrl.concat(queryString);

		if(anchor!="")
		{
			returnUrl = returnUrl.concat("#").concat(anchor);
		}

		returnUrl = returnUrl.concat("/").concat(queryStringAnchor);




		// Removes the "/" added just above when queryStringAnchor is empty.
		if(returnUrl.charAt(returnUrl.length()-1)=='/')
		{
			returnUrl = returnUrl.substring(0, returnUrl.length()-1);
		}
		Log.d("getProductUrl",returnUrl);
	return  returnUrl;
}
}
