/*
 * Holds product data keyed by a barcode: price, sale prices, images, colors, features, entities
 * and catalog placements. It formats its prices for display. The price methods catch parse
 * failures and return an empty string, and getImageUrl returns null when there is no image.
 */
package com.dradenia.syndeca.model;

import android.os.Build;

import com.dradenia.syndeca.util.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BarCodeProductModel extends SyndecaModel {
    public long barcode;
    public String key;
    
    public String name;
    public String price;
    public List<String> salePrices;

    public String productURL;
    public String imageURL;

    public String brand;
    public String styleNum;
    public String description;
    
    public Set<String> altImageUrls;
    public Set<String> features;

    public Set<ProductColor> productColors;
    public List<EntityModel> entityModelList;
    
    public static class ProductColor {
    	public String description;
    	public String name;
    	public String url;
    	public String colorId;
    	public String colorSwatchUrl;
    }

    public static class ProductCatalogInfo {
        public String catalogId;
        public List<Integer> pageNumbers;
    }

    public List<ProductCatalogInfo> productCatalogInfoList;

    public BarCodeProductModel() {
    }

    /**
     * Prefers imageURL unless it is null or only whitespace, then falls back to whichever alt URL
     * the set's iterator yields first, and returns null when neither exists.
     */
    public String getImageUrl() {
        Logger.d(getClass().getSimpleName(), "getImageUrl");
        String url = null;
        if (imageURL != null && !imageURL.trim().equals("")) {
            Logger.d(getClass().getSimpleName(), "getImageUrl: " + imageURL.length());
            url = imageURL;
        } else if (altImageUrls != null && !altImageUrls.isEmpty()) {
            url = altImageUrls.iterator().next();
            Logger.d(getClass().getSimpleName(), "getImageUrl: alt url = "+url);
        }
        else {
        	Logger.d(getClass().getSimpleName(), "getImageUrl is null or empty "+(altImageUrls == null || altImageUrls.isEmpty()));
        }
        return url;
    }

    public String getDisplayPrice() {
        String formattedPrice = "";
        try {

            // On Jelly Bean with a Mexican default locale, a fixed pattern is used with '.' as the
            // decimal and ',' as the grouping separator, so price "1234.5" gives "$1,234.50".
            // Everywhere else the default locale's currency format applies.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && Locale.getDefault().getCountry().equals("MX")) {
                DecimalFormat formatter = new DecimalFormat("$#,###.00");
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(new Locale("es", "MX"));
                symbols.setDecimalSeparator('.');
                symbols.setGroupingSeparator(',');
                formatter.setDecimalFormatSymbols(symbols);
                formattedPrice = formatter.format(new Double(Float.parseFloat(this.price)));
            } else {
                Double currencyAmount = new Double(Float.parseFloat(this.price));
                NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
                formattedPrice = currencyFormatter.format(currencyAmount);
            }

        } catch (NumberFormatException | NullPointerException e) {
            // Reached when price is null or not a number, and the method then returns the empty
            // string.
            e.printStackTrace();
        }
        return formattedPrice;
    }
    
    /**
     * Formats only the first sale price with the default locale's currency format; a null or empty
     * list or unparsable text is caught and gives an empty string.
     */
    public String getSaleDisplayPrice() {
        String formattedPrice = "";
        try {
            Double currencyAmount = new Double(Float.parseFloat(this.salePrices.get(0)));
            NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
            formattedPrice = currencyFormatter.format(currencyAmount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formattedPrice;
    }

    /**
     * True only when the first sale price parses to a number above zero. A null or empty list also
     * ends false, because get(0) then throws inside the try and the catch sets false; ["0"] or
     * ["abc"] give false, and ["9.99"] gives true.
     */
    public boolean hasSalePrice() {
    	boolean retVal = true;
    	
    	if ((salePrices == null) || (salePrices.isEmpty())) {
    		retVal = false;
    	}

    	try
    	{
    		if(Float.parseFloat(salePrices.get(0)) <= 0.0f) {
    			retVal = false;
    		}
    	}
    	catch(Exception ex) {
    		retVal = false;
    	}

        return retVal;
    	
    }
    
    
}
