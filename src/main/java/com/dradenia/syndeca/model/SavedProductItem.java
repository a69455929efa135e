/*
 * Pairs a product with a quantity and a uniqueId. The uniqueId alone decides equality and hashing,
 * so two items with different ids differ even for the same product.
 */
package com.dradenia.syndeca.model;

import android.util.Log;

import java.io.Serializable;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;

public class SavedProductItem implements Serializable
{

	public ProductModel product;
	public int quantity;
	public String uniqueId;

	@Override
	public boolean equals(Object o)
	{
		boolean isEqual;
		if (o instanceof SavedProductItem)
		{
			SavedProductItem anotherObj = (SavedProductItem) o;
			// uniqueId must be non-null here and in hashCode.
			isEqual = uniqueId.equals(anotherObj.uniqueId);
		}
		else
		{
			isEqual = false;
		}

		return isEqual;
	}

	@Override
	public int hashCode()
	{
		return uniqueId.hashCode();
	}

	public URL getDisplayURL() {
		return product.getDisplayImage();
	}

	public String getDisplayName() {
		return product.getDisplayName();
	}

	public String getTotalAmountDisplay()
	{
		String displayPrice = "";
		try
		{
			Double dValue = new Double(getAmount());
			NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
			displayPrice = format.format(dValue);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d("SavedProductItem","invalid currency_format");
		}

		return displayPrice;
	}

	/**
	 * Uses getPriceFloatOrZero, so an unparseable price totals 0. A price of "12.50" with quantity
	 * 3 gives 37.5, which getTotalAmountDisplay shows as "$37.50" in en_US.
	 */
	public float getAmount() {
		return product.getPriceFloatOrZero()*quantity;
	}

}
