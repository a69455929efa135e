/*
 * Maps one page of a catalog into a PageModel, reading its id, number, image URLs and size. Each
 * entry of "elements" goes through ElementModelMapper and is appended in order. CatalogModelMapper
 * calls this once per page, and any failure here fails the whole catalog.
 */
package com.dradenia.syndeca.mapper;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.dradenia.syndeca.SyndecaApplication;
import com.dradenia.syndeca.model.ElementModel;
import com.dradenia.syndeca.model.PageModel;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

public class PageModelMapper implements ModelMapper<PageModel> {

	@Inject Injector injector;
	
	@Override
	public PageModel mapResponse(JSONObject response) throws JSONException {
		if(injector == null){
			injector = RoboGuice.getInjector(SyndecaApplication.getContext());
		}
		PageModel pageModel = injector.getInstance(PageModel.class);
		// "id" and "num" must be integers; getInt throws otherwise.
		pageModel.ID = String.valueOf(response.getInt("id"));
		pageModel.title = response.optString("title");
		pageModel.pageNumber = response.getInt("num");
		// A missing thumb_url or image_url reads as "", which the URL constructor rejects, so both
		// are in effect required. The failure is rethrown as JSONException so callers only deal
		// with one exception type.
		try{
			pageModel.thumbURL = new URL(response.optString("thumb_url"));
			pageModel.imageURL = new URL(response.optString("image_url"));
		}catch(MalformedURLException e){
			throw new JSONException("Incorrect URL from JSON for image");
		}
		pageModel.height = response.optInt("height");
		pageModel.width = response.optInt("width");		
		JSONArray elements = response.getJSONArray("elements");
		// A single element mapper is reused for all of the page's elements; "elements" is
		// mandatory, even when empty.
		ElementModelMapper elementMapper = injector.getInstance(ElementModelMapper.class);
		for(int i=0; i<elements.length(); i++){
			ElementModel element = elementMapper.mapResponse(elements.getJSONObject(i));
			pageModel.elements.add(element);
		}
		
		pageModel.shareKey = response.optString("shareKey");
		
		return pageModel;
	}
}
