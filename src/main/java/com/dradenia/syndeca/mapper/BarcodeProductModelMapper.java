/*
 * Turns the JSON returned by a barcode lookup into a BarCodeProductModel. mapResponse reads the
 * "product" object and copies its plain fields onto a model taken from the Guice injector. It then
 * passes each sub-object or array to a protected helper, and each helper fills one field or
 * collection on that same model. Entities are mapped last, because the price, URL, description and
 * image fall back to entity values when the product lacks them. A null or empty response, or one
 * without a "product" object, yields null.
 */
package com.dradenia.syndeca.mapper;

import android.text.Html;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.dradenia.syndeca.SyndecaApplication;
import com.dradenia.syndeca.model.BarCodeProductModel;
import com.dradenia.syndeca.model.EntityModel;
import com.dradenia.syndeca.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

/**
 * Class to handle mapping the JSON response from the Barcode software into the BarcodeProductModel
 *
 */
public class BarcodeProductModelMapper implements ModelMapper {
	/**
	 * Set by Guice field injection when the mapper is built through an injector; it stays null
	 * when the mapper is created with new, which is why mapResponse falls back to the application
	 * injector.
	 */
	@Inject
	private Injector injector;

	@Override
	public BarCodeProductModel mapResponse(JSONObject response)
			throws JSONException {
		Logger.d(getClass().getSimpleName(), "mapResponse");
		// Stays null unless a "product" object is present, so callers must handle a null result
		// for empty or unrelated responses.
		BarCodeProductModel barcodeProductModel = null;

		if (response != null && response.length() != 0) {

			//map information into the model object
			JSONObject productElement = response.optJSONObject("product");
			if (productElement != null) {
				if (injector == null) {
					injector = RoboGuice.getInjector(SyndecaApplication.getContext());
				}
				// Taking the model from the injector rather than using new lets any Guice bindings
				// and injected members of the model apply.
				barcodeProductModel = injector.getInstance(BarCodeProductModel.class);

				barcodeProductModel.ID = productElement.optString("id");
				barcodeProductModel.key = productElement.optString("key");
				barcodeProductModel.name = productElement.optString("name");
				// Html.fromHtml decodes entities and drops tags, so "A &amp; B" becomes "A & B";
				// the same is done for description, feature strings and entity names.
				barcodeProductModel.name = Html.fromHtml(barcodeProductModel.name).toString(); //replace any html chars
				// The empty default keeps a missing url1 as "", which the entity fallback below
				// then treats as absent.
				barcodeProductModel.productURL = productElement.optString("url1", "");
				barcodeProductModel.styleNum = productElement.optString("StyleNum");
				barcodeProductModel.description = productElement.optString("description");
				barcodeProductModel.description = Html.fromHtml(barcodeProductModel.description).toString();
				barcodeProductModel.imageURL = productElement.optString("ImageUrl");

				barcodeProductModel.brand = productElement.optString("Brand");

				Logger.d(getClass().getSimpleName(), "id = " + barcodeProductModel.ID + " imageUrl = " + barcodeProductModel.imageURL);

				JSONObject pricesObj = productElement.optJSONObject("PriceView");
				// Sets price only when PriceView exists and is non-empty, so price may still be
				// empty for the fallback check.
				getPrices(barcodeProductModel, pricesObj);

				JSONArray featuresArray = productElement.optJSONArray("Features");
				getFeatures(barcodeProductModel, featuresArray);

				JSONArray altImageUrlsArray = productElement.optJSONArray("AltImageUrls");
				getAltImageUrls(barcodeProductModel, altImageUrlsArray);

				JSONArray productColorsArray = productElement.optJSONArray("ColorImages");
				JSONArray colorSwatchArray = productElement.optJSONArray("Skus");
				// Both arrays are passed together because each colour's swatch URL is looked up in
				// the Skus array by matching the colour name.
				getProductColors(barcodeProductModel, productColorsArray, colorSwatchArray);

				JSONArray productCatalogInfoArray = productElement.optJSONArray("catalogs");
				getCatalogInfo(barcodeProductModel, productCatalogInfoArray);

				// Must run before the fallbacks below, since they read entityModelList; it can
				// also fill imageURL from an entity.
				mapEntities(barcodeProductModel, productElement);

				// Only the entity at index 0 is consulted for each fallback. For example, with
				// price "" and a first entity whose price is "19.99", the product price becomes
				// "19.99"; a value in the second entity is never used.
				if (barcodeProductModel.entityModelList != null && !barcodeProductModel.entityModelList.isEmpty()) {
					// If the product has no price, url or description, take them from the first entity
					if (!(barcodeProductModel.price != null && !barcodeProductModel.price.isEmpty())) {
						barcodeProductModel.price = barcodeProductModel.entityModelList.get(0).price;
					}
					if (!(barcodeProductModel.productURL != null && !barcodeProductModel.productURL.isEmpty())) {
						barcodeProductModel.productURL = barcodeProductModel.entityModelList.get(0).productUrl;
					}
					if (!(barcodeProductModel.description != null && !barcodeProductModel.description.isEmpty())) {
						barcodeProductModel.description = barcodeProductModel.entityModelList.get(0).description;
					}
				}
			}
		}

		return barcodeProductModel;
	}

	/**
	 * Maps the data in the given JSON array into the given model
	 */
	protected void getCatalogInfo(BarCodeProductModel barcodeProductModel, JSONArray productCatalogInfoArray) {

		// A missing array is treated the same as an empty one.
		int productCatalogInfoArrayLength = productCatalogInfoArray == null ? 0 : productCatalogInfoArray.length();
		//map the data into the model

		if (productCatalogInfoArrayLength != 0) {
			// The list is created only when the array has entries, so for a missing or empty array
			// the field is left as the model already had it.
			barcodeProductModel.productCatalogInfoList = new ArrayList<BarCodeProductModel.ProductCatalogInfo>(productCatalogInfoArrayLength);

			for (int i = 0; i < productCatalogInfoArrayLength; i++) {
				JSONObject catalogInfoObj = productCatalogInfoArray.optJSONObject(i);

				// Non-object entries are skipped, so the list can be shorter than the JSON array.
				if (catalogInfoObj != null) {
					BarCodeProductModel.ProductCatalogInfo productCatalogInfo = new BarCodeProductModel.ProductCatalogInfo();

					productCatalogInfo.catalogId = catalogInfoObj.optString("id");

					JSONArray pagesArray = catalogInfoObj.optJSONArray("pages");
					int pagesArrayLength = pagesArray == null ? 0 : pagesArray.length();
					// pageNumbers is set only when the catalog lists pages; a page object without
					// "number" adds 0, because optInt defaults to 0.
					if (pagesArrayLength > 0) {
						List<Integer> pages = new ArrayList<Integer>(pagesArrayLength);
						for (int j = 0; j < pagesArrayLength; j++) {
							JSONObject pageObj = pagesArray.optJSONObject(j);
							if (pageObj != null) {
								pages.add(pageObj.optInt("number"));
							}
						}

						productCatalogInfo.pageNumbers = pages;
					}
					barcodeProductModel.productCatalogInfoList.add(productCatalogInfo);
				}
			}
		}
	}

	/**
	 * Maps the data in the given JSON object into the given model
	 */
	protected void getPrices(BarCodeProductModel barcodeProductModel, JSONObject pricesObj) {
		Logger.d(getClass().getSimpleName(), "getPrices");


		if (pricesObj != null && pricesObj.length() != 0) {
			// The "Current" entry of PriceView becomes the product price.
			barcodeProductModel.price = pricesObj.optString("Current");

			JSONArray saleLabelsArray = pricesObj.optJSONArray("SaleLabel");

			int saleLabelsArraylength = saleLabelsArray == null ? 0 : saleLabelsArray.length();

			if (saleLabelsArraylength > 0) {
				List<String> saleLabelList = new ArrayList<String>(saleLabelsArraylength);
				for (int i = 0; i < saleLabelsArraylength; i++) {
					saleLabelList.add(saleLabelsArray.optString(i));
				}
			}

		}

	}

	/**
	 * Maps the data in the given JSON array into the given model
	 */
	protected void getFeatures(BarCodeProductModel barcodeProductModel, JSONArray featuresArray) {
		Logger.d(getClass().getSimpleName(), "getFeatures");

		int featuresArrayLength = featuresArray == null ? 0 : featuresArray.length();
		//map the data into the model

		if (featuresArrayLength != 0) {

			// A HashSet collapses duplicate features and keeps no order: two identical feature
			// strings yield one entry.
			barcodeProductModel.features = new HashSet<String>();
			for (int i = 0; i < featuresArrayLength; i++) {
				barcodeProductModel.features.add(Html.fromHtml(featuresArray.optString(i)).toString());
			}
		}

	}

	/**
	 * Maps the data in the given JSON array into the given model
	 */
	protected void getAltImageUrls(BarCodeProductModel barcodeProductModel, JSONArray altImageArray) {
		Logger.d(getClass().getSimpleName(), "getAltImageUrls");

		int altImageArrayLength = altImageArray == null ? 0 : altImageArray.length();
		//map the data into the model

		if (altImageArrayLength != 0) {

			// A HashSet likewise removes repeated image URLs and drops their order.
			barcodeProductModel.altImageUrls = new HashSet<String>();
			for (int i = 0; i < altImageArrayLength; i++) {
				barcodeProductModel.altImageUrls.add(altImageArray.optString(i));
			}
		}

	}

	/**
	 * Maps the data in the given JSON array into the given model
	 */
	protected void getProductColors(BarCodeProductModel barcodeProductModel, JSONArray productColorsArray, JSONArray colorSwatchArray) {
		Logger.d(getClass().getSimpleName(), "productColors: ");

		int productColorsArrayLength = productColorsArray == null ? 0 : productColorsArray.length();
		int colorSwatchArrayLength = colorSwatchArray == null ? 0 : colorSwatchArray.length();

		//map the data into the model

		if (productColorsArrayLength != 0) {

			barcodeProductModel.productColors = new HashSet<BarCodeProductModel.ProductColor>();
			for (int i = 0; i < productColorsArrayLength; i++) {
				JSONObject productColorObj = productColorsArray.optJSONObject(i);

				if (productColorObj != null) {
					BarCodeProductModel.ProductColor productColor = new BarCodeProductModel.ProductColor();
					productColor.colorId = productColorObj.optString("ColorId");
					productColor.name = productColorObj.optString("Name");
					productColor.description = productColorObj.optString("ColorFamilyDescription");
					productColor.url = productColorObj.optString("Url");

					//Get the ColorSwatchUrl from the Skus json object
					if (productColor.name != null) {
						for (int j = 0; j < colorSwatchArrayLength; j++) {
							JSONObject colorSwatchObj = colorSwatchArray.optJSONObject(j);
							if (colorSwatchObj != null && productColor.name.equalsIgnoreCase(colorSwatchObj.optString("ColorDescription"))) {
								productColor.colorSwatchUrl = colorSwatchObj.optString("ColorSwatchUrl");
								break;
							}
						}
					}
					barcodeProductModel.productColors.add(productColor);
				}
			}
		}
	}


	/**
	 * Maps the data in the given JSON object into the given model
	 *
	 * @throws JSONException
	 */
	protected void mapEntities(BarCodeProductModel barcodeProductModel, JSONObject response)
			throws JSONException {
		// Here response is the product object, not the full server response, so "entities" is read
		// from inside "product".
		if (response != null) {
			JSONArray entitiesArray = response.optJSONArray("entities");
			int entityLength = entitiesArray == null ? 0 : entitiesArray.length();

			if (entityLength > 0) {
				barcodeProductModel.entityModelList = new ArrayList<EntityModel>();

				for (int i = 0; i < entityLength; i++) {
					JSONObject entityElement = entitiesArray.optJSONObject(i);

					if (entityElement != null) {
						EntityModel entityModel = new EntityModel();
						// getString makes "id" mandatory: an entity without it throws
						// JSONException, and mapResponse fails as a whole.
						entityModel.ID = entityElement.getString("id");
						entityModel.name = entityElement.optString("name");
						entityModel.name = Html.fromHtml(entityModel.name).toString(); // replace any html chars
						entityModel.description = entityElement.optString("description");
						entityModel.description = Html.fromHtml(entityModel.description).toString();
						entityModel.price = entityElement.optString("price");
						entityModel.salePrice = entityElement.optString("price_sale");
						entityModel.productUrl = entityElement.optString("url1");
						barcodeProductModel.entityModelList.add(entityModel);
						// Only while the product still has no image does an entity supply one, so
						// the first entity with a non-empty image_link wins and later entities do
						// not overwrite it.
						if (barcodeProductModel.imageURL == null || barcodeProductModel.imageURL.isEmpty()) {
							barcodeProductModel.imageURL = entityElement.optString("image_link");
						}
					}
				}
			}

		}
	}
}
