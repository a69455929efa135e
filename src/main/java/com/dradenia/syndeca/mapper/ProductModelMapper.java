/*
 * Turns one product JSON object into a ProductModel. Plain fields are copied first, with HTML
 * decoded. Then the entities array, the preview image keys and the numbered alt and badge image
 * keys are read. Last, an empty price or URL falls back to the first entity. mapResponse calls the
 * helpers in a fixed order, and each helper writes straight into the shared model, so a later call
 * can replace what an earlier one set. Missing keys mostly become empty strings; a malformed
 * preview image URL or an entity without an id raises JSONException.
 */
package com.dradenia.syndeca.mapper;

import android.text.Html;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.dradenia.syndeca.SyndecaApplication;
import com.dradenia.syndeca.model.EntityModel;
import com.dradenia.syndeca.model.ProductModel;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

public class ProductModelMapper implements ModelMapper<ProductModel> {
	/**
	 * Filled by Guice when the mapper is built through an injector, and left null when it is built
	 * with new, a case mapResponse handles.
	 */
	@Inject
	private Injector injector;

	@Override
	public ProductModel mapResponse(JSONObject response) throws JSONException {
		// Falls back to the application's RoboGuice injector when field injection did not happen,
		// and keeps it in the field for later calls.
		if (injector == null) {
			injector = RoboGuice.getInjector(SyndecaApplication.getContext());
		}
		// Built through the injector rather than with new, so Guice can supply anything
		// ProductModel itself injects.
		ProductModel model = injector.getInstance(ProductModel.class);

		// optString returns "" for a missing key, so these fields hold empty strings rather than
		// null, which is why the fallbacks below test isEmpty.
		model.ID = response.optString("id");
		model.price = response.optString("price");
		model.productURL = response.optString("url1");
		model.name = response.optString("name");
		// fromHtml strips markup and decodes entities, so "A &amp; B" becomes "A & B".
		model.name = Html.fromHtml(model.name).toString();
		model.description = response.optString("description");
		model.description = Html.fromHtml(model.description).toString();
		if (response.optString("sku") != null)
			model.syndecaSKU = response.optString("sku");
		model.url1_link_id = response.optString("url1_link_id", "");

		// Entities are mapped first, so the first entity's images are set, and then the top-level
		// image calls run over them. mapImageURL assigns only when it finds a non-empty URL, so an
		// entity's preview image survives a response without one. The alt and badge helpers start
		// fresh lists, so the top-level lists always replace the entity's.
		mapEntities(model, response);
		mapImageURL(model, response);
		mapAltImages(model, response);
		mapBadgeImages(model, response);

		// An empty top-level price or URL falls back to the first entity, and salePrice is always
		// taken from that entity, since no top-level sale key is read. Example: price "" with
		// entities[0].price "19.99" ends as "19.99".
		if (model.entityModelList != null && !model.entityModelList.isEmpty()) {
			if (model.price == null || model.price.isEmpty()) {
				model.price = model.entityModelList.get(0).price;
			}
			model.salePrice = model.entityModelList.get(0).salePrice;
			if (model.productURL == null || model.productURL.isEmpty()) {
				model.productURL = model.entityModelList.get(0).productUrl;
			}
		}
		return model;
	}

	/**
	 * Tries image, ImageUrl, image_large and image_link in turn and keeps the first non-empty
	 * value; empty image and ImageUrl with a set image_large picks image_large. If all are empty,
	 * the model field is left as it was.
	 */
	protected void mapImageURL(ProductModel model, JSONObject response)
			throws JSONException {
		String previewImageURL = response.optString("image");
		if (previewImageURL.isEmpty()) {
			previewImageURL = response.optString("ImageUrl");
		}
		if (previewImageURL.isEmpty() || previewImageURL == "") {
			previewImageURL = response.optString("image_large");
		}
		if (previewImageURL.isEmpty() || previewImageURL == "") {
			previewImageURL = response.optString("image_link");
		}
		if (!previewImageURL.isEmpty() && previewImageURL != "") {
			try {
				model.previewImageURL = new URL(previewImageURL);
			} catch (MalformedURLException e) {
				// A malformed URL ends the whole mapping, whereas the alt and badge helpers skip
				// bad entries and go on.
				throw new JSONException("Malformed image URL");
			}
		}
	}

	/**
	 * Reads altimage1, altimage2 and so on, and stops at the first missing key, so a gap ends the
	 * list: altimage1 and altimage3 without altimage2 give one URL.
	 */
	protected void mapAltImages(ProductModel model, JSONObject response)
			throws JSONException {
		model.altImageURLs = new ArrayList<URL>();
		int index = 1;
		String ALT_IMAGE_PREFIX = "altimage";
		String imageUrl = response.optString(ALT_IMAGE_PREFIX
				+ Integer.toString(index), null);

		while (imageUrl != null) {

			try {

				// Spaces are percent-encoded before parsing; a value that still fails is logged
				// and skipped while the index moves on.
				imageUrl = imageUrl.replace(" ", "%20");
				model.altImageURLs.add(new URL(imageUrl));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			index++;
			imageUrl = response.optString(
					ALT_IMAGE_PREFIX + Integer.toString(index), null);
		}
	}

	/**
	 * Uses the same numbered-key scan as mapAltImages, over badge_image1, badge_image2 and so on.
	 */
	protected void mapBadgeImages(ProductModel model, JSONObject response)
			throws JSONException {
		model.badgeImageURLs = new ArrayList<URL>();
		int index = 1;
		String BADGE_IMAGE_PREFIX = "badge_image";
		String imageUrl = response.optString(BADGE_IMAGE_PREFIX
				+ Integer.toString(index), null);

		while (imageUrl != null) {

			try {

				imageUrl = imageUrl.replace(" ", "%20");
				model.badgeImageURLs.add(new URL(imageUrl));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			index++;
			imageUrl = response.optString(
					BADGE_IMAGE_PREFIX + Integer.toString(index), null);
		}
	}

	/**
	 * A null response or a missing or empty entities array leaves entityModelList untouched, so it
	 * may stay null.
	 */
	protected void mapEntities(ProductModel model, JSONObject response) throws JSONException {
		if (response != null) {
			JSONArray entitiesArray = response.optJSONArray("entities");
			int entityCount = entitiesArray == null ? 0 : entitiesArray.length();
			if (entityCount > 0) {
				model.entityModelList = new ArrayList<EntityModel>();
				for (int i = 0; i < entityCount; i++) {
					// Non-object entries are skipped but still use up their index, so if entry 0
					// is not an object, no entity images are mapped.
					JSONObject item = entitiesArray.optJSONObject(i);
					if (item != null) {
						EntityModel entityModel = new EntityModel();
						// getString makes id required: an entity without it throws JSONException
						// and ends the whole product mapping.
						entityModel.ID = item.getString("id");
						entityModel.name = item.optString("name");
						entityModel.name = Html.fromHtml(entityModel.name).toString();
						entityModel.description = item.optString("description");
						entityModel.description = Html.fromHtml(entityModel.description).toString();
						
						entityModel.price = item.optString("price");
						entityModel.salePrice = item.optString("price_sale");
						entityModel.productUrl = item.optString("url1");
						
						model.entityModelList.add(entityModel);       
						if (i == 0) {
							mapImageURL(model, item);         
							mapAltImages(model, item);
							mapBadgeImages(model, item);
						}
					}
				}
			}
		}
	}
}
