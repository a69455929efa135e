/*
 * Maps one page element into an ElementModel and is used by PageModelMapper for each entry of a
 * page's "elements" array. The element's "type" string selects which fields of its "data" object
 * are read and how the clickable area is built. Products and links use a polygon of percentage
 * points, and widgets use a rectangle that is then turned into a polygon.
 */
package com.dradenia.syndeca.mapper;

import android.graphics.PointF;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.dradenia.syndeca.SyndecaApplication;
import com.dradenia.syndeca.model.ElementModel;
import com.dradenia.syndeca.model.ElementWidgetDataModel;
import com.dradenia.syndeca.model.Polygon;
import com.dradenia.syndeca.model.RelativeRectangle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

public class ElementModelMapper implements ModelMapper<ElementModel> {

	@Inject Injector injector;
	
	@Override
	public ElementModel mapResponse(JSONObject response) throws JSONException {
		if(injector == null){
			injector = RoboGuice.getInjector(SyndecaApplication.getContext());
		}
		// The "data" object is read below without a null check, so every element is expected to
		// carry one.
		JSONObject elementData =  response.optJSONObject("data");
		ElementModel element = injector.getInstance(ElementModel.class); 
		// The element id must be an integer in the JSON; it is stored as its decimal string.
		element.ID = Integer.toString(response.getInt("id"));
		String strType = response.optString("type");
		// valueOf is case-sensitive, so an unknown, missing or differently cased type such as
		// "Product" becomes none, and no type-specific fields or hit area are set.
		try {
			element.type = ElementModel.ElementType.valueOf(strType);
		} catch(IllegalArgumentException e){
			element.type = ElementModel.ElementType.none;
		}
		element.name = elementData.optString("name", "");
		element.style = response.optString("style");
		
		if(element.type == ElementModel.ElementType.product){
			element.productID = Integer.toString(elementData.getInt("id"));
			element.hitAreaPolygon = mapPolygon(elementData);
		}else if(element.type == ElementModel.ElementType.widget){
			element.widgetID = Integer.toString(elementData.getInt("widgetID"));
			element.widgetData = mapWidgetData(elementData);
			// Converting the rectangle to a polygon means every element type exposes its hit area
			// through the same field.
			element.hitAreaPolygon = element.widgetData.area.toPolygon();
		}else if(element.type == ElementModel.ElementType.link){
			// A null default keeps an absent url or page as null rather than "", so a link carries
			// whichever of the two is present.
			element.url = elementData.optString("url", null);
			element.page = elementData.optString("page", null);
			element.desc = elementData.optString("desc");
			element.hitAreaPolygon = mapPolygon(elementData);
		}
		element.text = elementData.optString("text");

		return element;
	}
	
	/**
	 * Each point is a two-number array read as x and y in percent coordinates:
	 * [[10,20],[30,20],[30,40]] yields a three-point triangle. A missing "points" array gives an
	 * empty polygon, and a missing coordinate becomes NaN through optDouble.
	 */
	private Polygon mapPolygon(JSONObject data) throws JSONException{
		JSONArray points = data.optJSONArray("points");
		int length = points == null? 0 : points.length();

		ArrayList<PointF> mPoints = new ArrayList<PointF>(length);
		for(int i=0; i<length; i++){
			// getJSONArray throws if a point is not an array, which fails the whole element.
			JSONArray currentPoint = points.getJSONArray(i);
			PointF p = new PointF( (float)currentPoint.optDouble(0),(float)currentPoint.optDouble(1) );
			mPoints.add(p);
		}
		return new Polygon(mPoints, Polygon.CoordinateSystem.PERCENT);
	}
	
	/**
	 * Missing coordinates or sizes become NaN rather than 0, because optDouble defaults to NaN.
	 */
	private RelativeRectangle mapRectangle(JSONObject data){
		RelativeRectangle rect = new RelativeRectangle();
		rect.x      = (float)data.optDouble("x");
		rect.y      = (float)data.optDouble("y");
		rect.width  = (float)data.optDouble("width");
		rect.height = (float)data.optDouble("height");
		return rect;
	}
	
	/**
	 * Each playback flag defaults to false when absent, and the rectangle is read from the same
	 * data object as the flags.
	 */
	private ElementWidgetDataModel mapWidgetData(JSONObject data){
		ElementWidgetDataModel widgetModel = new ElementWidgetDataModel();
		widgetModel.autoplay = data.optBoolean("autoplay");
		widgetModel.modal = data.optBoolean("modal");
		widgetModel.loop = data.optBoolean("loop");
		widgetModel.controls = data.optBoolean("controls");
		widgetModel.area = mapRectangle(data);
		return widgetModel;
	}

}
