package com.dradenia.justice.model;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;

import com.dradenia.syndeca.model.ProductModel;

import java.net.URL;
import java.util.ArrayList;

/**
 * Justice extension of ProductModel. Adds key, promo text, color, swatch and feature data.
 */
public class JusticeProductModel extends ProductModel
{
	public String key;
	public String promoText;
	public String colorName;
	public String colorCode;
	public String swatchImage;
	
	protected ArrayList<String> mFeatures;

	public ArrayList<String> getFeatures()
	{
		ArrayList<String> features;
		// Features come from this product first, then from the first entity (recursively), and
		// otherwise from an empty list that is not stored.
		if (this.mFeatures != null)
			features = this.mFeatures;
		else if (entities.size() > 0)
		{
			JusticeProductModel jpm  = (JusticeProductModel) entities.get(0);
			features = jpm.getFeatures();
		}
		else
			features = new ArrayList<String>();
		return features;
	}

	public void setFeatures(ArrayList<String> val)
	{
		this.mFeatures = val;
	}
    
	/**
	 * Gets a reference to the parent product's default entity.
	 * @return The default entity for this product.
	 */
	public JusticeProductModel getDefaultEntity()
    {
    		// This throws when entities is empty. getDisplayImage checks the size before calling
    		// it.
    		return (JusticeProductModel) entities.get(getDefaultEntityIndex());
    }

    /**
     * Determines the index of the default entity. If the source element model has an entity
     * suggestion returned by the server use that, otherwise defaults to the index 0 entity.
     * @return The index of the default entity relative to entities.
     */
    public int getDefaultEntityIndex()
    {
    		// The server-suggested entity id is matched against each entity's ID string. With no
    		// suggestion or no match, index 0 is used.
    		if (sourceElementModel != null && sourceElementModel.entity != null) {
    			// This cast assumes entity was stored as an int, as JusticeElementModelMapper
    			// does.
    			Integer entityId = (Integer) sourceElementModel.entity;
    			for (int i = 0; i < entities.size(); i++) {
    				JusticeProductModel jpm = (JusticeProductModel) entities.get(i);
    				if (jpm.ID.equalsIgnoreCase(entityId.toString())) {
    					return i;
    				}
    			}
    		}
    		
    		return 0;
    }
        
	/**
	 * Gets the URL for the thumbnail image of a given product.
	 * @return The URL for the thumbnail image of a given product.
	 */
	@Override
	public URL getDisplayImage()
	{
		URL retVal = null;
		// The product's own preview image wins. Otherwise the default entity's preview is used,
		// and the result may still be null.
		if (previewImageURL != null)
			retVal = previewImageURL;
		else if (entities != null && entities.size() > 0)
		{
			JusticeProductModel entityModel = getDefaultEntity();
			retVal = entityModel.previewImageURL;
		}
		return retVal;
	}
	
	@Override
	public String getDisplayPrice()
	{
        String val; 
        
        // salePrice is shown only when price is unset.
        if (this.price != null && this.price != "" && this.price != "null"){
        	val = "Price: $" + this.price;
        }
        else{
        	val = "Price: $" + this.salePrice;
        }
        
        return val;
	}
	
	   /**
     * Returns a sale price UI Text for display in the application.
     */

    public SpannableString getDiscountText()
    {
    	
    	// Example: "Price: $20.00  Now " followed by the sale display price.
    	SpannableString priceString = new SpannableString(this.getDisplayPrice() + "  Now " + this.getSaleDisplayPrice());
    	
    	StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
        ForegroundColorSpan redForegroundColorSpan = new ForegroundColorSpan(Color.parseColor("#FF0000"));
        
        // Red runs from the end of the display price to the end of the text. With "Price: $20.00"
        // (13 chars), red starts at 13 and strikethrough covers 0 to 13.
        priceString.setSpan(redForegroundColorSpan, this.getDisplayPrice().length(), priceString.length(), 0);
        priceString.setSpan(strikethroughSpan, 0, this.getDisplayPrice().length(), 0);
    	
    	return priceString;
    }
    @Override
    public float getPriceFloatOrZero()
    {
    	float f;
    	// A sale price takes precedence over the regular price. An unparsable sale price yields 0.
    	if (hasSalePrice())
    	{
    		try {
    			f = Float.parseFloat(salePrice);
    		} catch (Exception e) {
    			f = 0.0f;
    		}
    	}
    	else
    	{
    		f = super.getPriceFloatOrZero();
    	}
    	
    	return f;
    }
    

}
