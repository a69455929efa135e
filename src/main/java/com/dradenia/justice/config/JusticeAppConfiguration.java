/*
 * Supplies this app's settings to the shared Syndeca configuration base: the API endpoint, a guide
 * map with one entry, the scanner credentials and the colours for the vertical product list, with
 * web product pages switched on.
 */
package com.dradenia.justice.config;

import android.graphics.Color;

import com.dradenia.syndeca.config.SyndecaConfiguration;

import java.util.HashMap;

public class JusticeAppConfiguration extends SyndecaConfiguration {

	/**
	 * The ScanShop scanner's key and secret, handed to SyndecaScanShop.init at the app's start.
	 */
	public String scanKey = "YOUR_SCANSHOP_KEY";
	public String scanSecret = "YOUR_SCANSHOP_SECRET";

	/**
	 * Static so it can be called inside the super(...) argument list, before the instance exists.
	 */
	public static HashMap<String, String> initializeGuides() {
		final HashMap<String, String> guides = new HashMap<String, String>();
		guides.put(JusticeAppConfiguration.DEFAULT_KEY, "YOUR_SYNDECA_GUIDE_ID");
		return guides;
	}
	
	public JusticeAppConfiguration() {
		super("http://cdn-api.syndeca.com/v1/rest", initializeGuides(), "1.0", false, false, true);
		// Set after super(...) so these values replace whatever the base constructor assigned.
		this.shouldShowWebPDP = true;
		this.verticalProductsHolderBackgroundColor = Color.WHITE;
		this.verticalProductsHolderTextViewColor = Color.BLACK;
		this.verticalProductsHolderTextViewColor = Color.rgb(232, 0, 130);
	}

	@Override
	public String getBaseUrl() {
		return "store.example";
	}
}
