/*
 * Builds a CatalogModel from a catalog JSON object. It copies the catalog-level fields, then maps
 * each page through PageModelMapper, which in turn maps that page's elements. It takes the page
 * size from the first page and maps the widgets through WidgetModelMapper. A JSONException from
 * any page or element propagates and stops the whole mapping.
 */
package com.dradenia.syndeca.mapper;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.dradenia.syndeca.SyndecaApplication;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.model.WidgetModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

public class CatalogModelMapper implements ModelMapper<CatalogModel> {
	
	@Inject private WidgetModelMapper widgetModelMapper;

	@Inject private Injector injector;
	
	@Override
	public CatalogModel mapResponse(JSONObject response) throws JSONException {
		if(injector == null){
			injector = RoboGuice.getInjector(SyndecaApplication.getContext());
		}
		CatalogModel catalogModel = injector.getInstance(CatalogModel.class);
		// opt returns the raw value, so a numeric id such as 42 becomes "42"; id, buildNum and
		// buildRev must be present for toString to be called.
		catalogModel.ID = response.opt("id").toString();
		catalogModel.key = response.optString("key", "");
		// The version joins the build number and revision: buildNum 7 and buildRev 3 give "7.3".
		catalogModel.buildNum = response.opt("buildNum").toString()+"."+response.opt("buildRev").toString();
		catalogModel.title = response.optString("title");
		catalogModel.trackingVars = response.optString("trackVars");
		catalogModel.trackLinksAppend = response.optString("trackLinksAppend");
		// Sharing is on unless the JSON explicitly disables it.
		catalogModel.isSharingEnabled = response.optBoolean("sharingEnabled", true);
		catalogModel.forceSinglePage = response.optBoolean("forceSinglePage", false);

		String layout = response.optString("layout", "none");
		// Only the exact string "vertical" selects vertical layout; a missing layout reads as
		// "none" and gives false.
		if(layout.equals("vertical")){
			catalogModel.isVertical = true;
		} else {
			catalogModel.isVertical = false;
		}


		// getJSONArray makes "pages" mandatory, and pages are appended in array order.
		JSONArray pages = response.getJSONArray("pages");
		// Taking the page mapper from the injector gives it its injected Injector field.
		PageModelMapper pageMapper = injector.getInstance(PageModelMapper.class);
		for(int i = 0; i<pages.length(); i++){
			PageModel p = pageMapper.mapResponse(pages.getJSONObject(i));
			catalogModel.pages.add(p);
		}

		// The size stays 0 by 0 when there are no pages; otherwise the first page's size is used
		// for the whole catalog.
		int w = 0, h = 0;
		// Consider that pageWidth and PageHeight will be same for all pages.
		if(pages.length() > 0){
			w = mapWidthFromPage(pages.getJSONObject(0));
			h = mapHeightFromPage(pages.getJSONObject(0));	
		}
		catalogModel.pageHeight=h;
		catalogModel.pageWidth =w;
		
		catalogModel.widgets = new ArrayList<WidgetModel>();
		JSONArray array = response.optJSONArray("widgets");
		int length = array == null? 0 : array.length();

		WidgetModelMapper mapper = new WidgetModelMapper();
		for(int i=0; i<length; i++){
			// A non-object entry comes back as null from optJSONObject and is handed to the widget
			// mapper as it is.
			WidgetModel widget = mapper.mapResponse(array.optJSONObject(i));
			catalogModel.widgets.add(widget);
		}					
		return catalogModel;
	}

	/**
	 * optInt returns 0 when "width" is missing or not a number; mapHeightFromPage behaves the same
	 * for "height".
	 */
	public int mapWidthFromPage(JSONObject response) {
		return response.optInt("width");
	}

	public int mapHeightFromPage(JSONObject response) {
		return response.optInt("height");
	}

}
