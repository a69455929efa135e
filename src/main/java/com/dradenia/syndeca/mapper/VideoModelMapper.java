/*
 * Maps a video JSON object into a new VideoModel from url, format, width and height; a null or
 * empty object gives a default model and a debug log line.
 */
package com.dradenia.syndeca.mapper;

import com.dradenia.syndeca.model.VideoModel;
import com.dradenia.syndeca.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoModelMapper implements ModelMapper {
	@Override
	public VideoModel mapResponse(JSONObject response) throws JSONException {
		VideoModel model = new VideoModel();
		if (response != null && response.length() != 0) {
			model.url = response.optString("url");
			String strFormat = response.optString("format");

			try {
				// valueOf needs the exact constant name, so an unknown or missing format ("" from
				// optString) leaves videoFormat null.
				model.videoFormat = VideoModel.VideoFormat.valueOf(strFormat);
			} catch (IllegalArgumentException e) {
				model.videoFormat = null;
			}

			model.width = response.optInt("width");
			model.height = response.optInt("height");

		} else {
			Logger.d(getClass().getSimpleName(), "response is null or empty");
		}

		return model;
	}
}
