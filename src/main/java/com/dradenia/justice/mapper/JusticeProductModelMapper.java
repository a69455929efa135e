/*
 * Extends product mapping for Justice responses by adding key, promo, color, swatch and feature
 * fields, and by choosing a price through a chain of fallbacks. Entities are remapped through this
 * same mapResponse, so every entity gets the same fields. Alternate images are read from
 * "alt_images_large". The cast in mapResponse requires the base mapper to build
 * JusticeProductModel instances.
 */
package com.dradenia.justice.mapper;

import com.dradenia.justice.model.JusticeProductModel;
import com.dradenia.syndeca.mapper.ProductModelMapper;
import com.dradenia.syndeca.model.ProductModel;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JusticeProductModelMapper extends ProductModelMapper
{

	@Override
	public ProductModel mapResponse(JSONObject response) throws JSONException
	{
		JusticeProductModel retVal = (JusticeProductModel) super.mapResponse(response);
		
		retVal.key = response.optString("key");
		retVal.promoText = response.optString("promo_message");
		retVal.colorName = response.optString("color_name");
		retVal.colorCode = response.optString("color_code");
		retVal.swatchImage = response.optString("swatch_image");
		JSONArray featureJSONS = response.optJSONArray("features");
		ArrayList<String> fts = new ArrayList<String>();
		if (featureJSONS != null)
		{
			for (int i = 0; i < featureJSONS.length(); i++) {
				fts.add(featureJSONS.getString(i));
			}
		}
		// Features are set only when the list is non-empty, so getFeatures on the model can still
		// fall back to the first entity's features.
		if (fts.size() > 0)
			retVal.setFeatures(fts);
		
		DecimalFormat df = new DecimalFormat("0.00");
		
        // A numeric price such as 12.5 becomes "12.50". If the formatted result is empty, "null"
        // or contains "NaN", the raw "price" string is used, then "price_list", then "price_sale".
        retVal.price = df.format(response.optDouble("price"));
        if  (retVal.price == null || "".equals(retVal.price) || "null".equals(retVal.price) || retVal.price.contains("NaN"))
    		retVal.price = response.optString("price");
        if  (retVal.price == null || "".equals(retVal.price) || "null".equals(retVal.price))
    		retVal.price = response.optString("price_list");
        if  (retVal.price == null || "".equals(retVal.price) || "null".equals(retVal.price))
    		retVal.price = response.optString("price_sale");
        // The first entity is used only when the response has an "entities" array with at least
        // one element.
        JSONArray entitiesJSON = response.optJSONArray("entities");
        // The first entity's price is used only when every top-level price source gave nothing
        // usable.
        if  ((retVal.price == null || "".equals(retVal.price) || "null".equals(retVal.price) || retVal.price.contains("NaN"))
        		&& entitiesJSON != null && entitiesJSON.length() > 0)
        {
        	JSONObject ent = entitiesJSON.getJSONObject(0);
            retVal.price = df.format(ent.optDouble("price"));
            // The sale price is taken from the entity only when its formatted value has no "NaN",
            // so a missing entity sale price leaves salePrice as it was.
            String saleString = df.format(ent.optDouble("price_sale"));
            if (saleString != null && saleString != "null" && !saleString.contains("NaN")) {
            	retVal.salePrice = saleString;
            }
        }
        // If no sale price has been set yet, the top-level "price_sale" string is used. optString
        // gives an empty string when the key is absent.
        if (retVal.salePrice == null || retVal.salePrice == "" || retVal.salePrice == "null")
        	retVal.salePrice = response.optString("price_sale");
		
		return retVal;
	}
	
	@Override
	protected void mapEntities(ProductModel model, JSONObject response) throws JSONException
	{
		/**
		 * Re-map entities.  These are different for the Justice case.
		 */
		super.mapEntities(model, response);
					  
		// The list is assigned before it is filled, so the model ends up with an empty list when
		// there is no "entities" array. This replaces whatever the base mapEntities stored.
		JSONArray entitiesJSON = response.optJSONArray("entities");
		List<Object> entities = new ArrayList<Object>();
		model.entities = entities;
		if (entitiesJSON != null)
		{
			for (int i = 0; i < entitiesJSON.length(); i++)
			{
				JSONObject entity = entitiesJSON.getJSONObject(i);
				// Each entity JSON goes through the full Justice mapping, including its own price
				// fallbacks.
				JusticeProductModel entityModel = (JusticeProductModel) this.mapResponse(entity);
				entities.add(entityModel);
			}
		}
	}
	
	@Override
	protected void mapAltImages(ProductModel model, JSONObject response) throws JSONException
	{
		if (response != null)
		{
			JSONArray altImageArray = response.optJSONArray("alt_images_large");
			// A missing array gives an empty URL list. A null response leaves altImageURLs
			// untouched.
			int length = altImageArray == null ? 0 : altImageArray.length();
			model.altImageURLs = new ArrayList<URL>();
			for (int i = 0; i < length; i++)
			{
				try {
					model.altImageURLs.add(new URL(altImageArray.getString(i)));
				} catch (MalformedURLException e) {
					// Malformed image URLs are skipped.
				}
			}
		}
	}
}
