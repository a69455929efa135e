/*
 * Maps a widget JSON object into a WidgetModel. It reads id, title, share key and type first.
 * Then, when a data object exists, it maps that object's options through mapOptionsResponse and
 * each playlist entry through PlaylistModelMapper. A null or empty object returns a default model.
 * A missing or non-numeric id, or a data object without options, throws JSONException.
 */
package com.dradenia.syndeca.mapper;

import com.dradenia.syndeca.model.WidgetModel;
import com.dradenia.syndeca.model.WidgetOptionsModel;
import com.dradenia.syndeca.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetModelMapper implements ModelMapper {
	@Override
	public WidgetModel mapResponse(JSONObject response) throws JSONException {
		WidgetModel model = new WidgetModel();
		if (response != null && response.length() != 0) {
			// The numeric id is stored as its decimal string, so 42 becomes "42".
			model.ID = String.valueOf(response.getLong("id"));
			model.title = response.optString("title");
			model.shareKey = response.optString("share_key");
			String strType = response.optString("type");
			try {
				// An unrecognised type name makes valueOf throw, which leaves type null instead of
				// failing the mapping.
				model.type = WidgetModel.WidgetType.valueOf(strType);
			} catch (IllegalArgumentException e) {
				model.type = null;
			}

			JSONObject data = response.optJSONObject("data");

			if (data != null) {
				model.widgetOptionsModel = mapOptionsResponse(data
						.getJSONObject("options"));

				// The playlist list is created only when data exists, and it stays empty if there
				// is no playlist array.
				model.playListModels = new ArrayList<>();
				JSONArray array = data.optJSONArray("playlist");
				int count = (array == null ? 0 : array.length());
				PlaylistModelMapper modelMapper = new PlaylistModelMapper();
				for (int i = 0; i < count; i++) {
					model.playListModels.add(modelMapper.mapResponse(array
							.optJSONObject(i)));
				}
			}

			Logger.d(getClass().getSimpleName(),
					"mapResponse id " + model.ID);
		} else {
			Logger.d(getClass().getSimpleName(), "response is null or empty");
		}

		return model;
	}

	/**
	 * Missing flags read as false and missing colors or alphas as empty strings; the strings are
	 * kept as text and not parsed.
	 */
	private WidgetOptionsModel mapOptionsResponse(JSONObject response) {
		WidgetOptionsModel model = new WidgetOptionsModel();
		model.autoplay = response.optBoolean("autoplay");
		model.loop = response.optBoolean("loop");
		model.backgroundAlpha = response.optString("backgroundAlpha");
		model.backgroundColor = response.optString("backgroundColor");
		model.borderAlpha = response.optString("borderAlpha");
		model.fontColor = response.optString("fontColor");
		model.volumeEnabled = response.optBoolean("volumeEnabled");
		model.shareEnabled = response.optBoolean("shareEnabled");
		model.fullscreenEnabled = response.optBoolean("fullscreenEnabled");
		model.moreEnabled = response.optBoolean("moreEnabled");
		return model;
	}
}
