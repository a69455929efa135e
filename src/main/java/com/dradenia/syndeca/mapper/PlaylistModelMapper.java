package com.dradenia.syndeca.mapper;

import com.dradenia.syndeca.model.PlaylistModel;
import com.dradenia.syndeca.model.VideoModel;
import com.dradenia.syndeca.util.Logger;

import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for mapping playlist JSON data into the PlaylistModel
 *
 */
public class PlaylistModelMapper implements ModelMapper {
	/**
	 * A null or empty input returns an empty model with no ID instead of null. Otherwise "id" must
	 * be a number.
	 */
	@Override
	public PlaylistModel mapResponse(JSONObject playlistJson) throws JSONException {
		PlaylistModel playlistModel = new PlaylistModel();

		if (playlistJson != null && playlistJson.length() != 0) {
			playlistModel.ID = String.valueOf(playlistJson.getLong("id"));
			playlistModel.url = playlistJson.optString("url");
			playlistModel.height = playlistJson.optInt("height");
			playlistModel.width = playlistJson.optInt("width");

			//create a Map to hold video models
			playlistModel.videoModels = new TreeMap<PlaylistModel.VideoSize, HashMap<VideoModel.VideoFormat, VideoModel>>();
			//get all the video formats
			VideoModelMapper videoModelMapper = new VideoModelMapper();
			PlaylistModel.VideoSize[] sizes = PlaylistModel.VideoSize.values();
			// Every VideoSize gets an entry, empty when its array is missing, so a lookup by size
			// always finds a map. The TreeMap orders sizes by enum declaration order.
			for (PlaylistModel.VideoSize size : sizes) {
				JSONArray videosArray = playlistJson.optJSONArray(size.name());
				int videosLength = videosArray == null ? 0 : videosArray.length();
				Logger.d(getClass().getSimpleName(), "mapResponse size = " + size.name() + " length = " + videosLength);
				//create an map to hold the video formats
				HashMap<VideoModel.VideoFormat, VideoModel> videoModelFormat = new HashMap<VideoModel.VideoFormat, VideoModel>();
				for (int i = 0; i < videosLength; i++) {
					VideoModel videoModel = videoModelMapper.mapResponse(videosArray.optJSONObject(i));
					// Videos are keyed by format, so a later video with the same format replaces
					// the earlier one.
					videoModelFormat.put(videoModel.videoFormat, videoModel);
				}
				//add the format map to the video map and attach to it's correct size
				playlistModel.videoModels.put(size, videoModelFormat);
			}

			Logger.d(getClass().getSimpleName(), "mapResponse id " + playlistModel.ID);
		} else {
			Logger.d(getClass().getSimpleName(), "response is null or empty");
		}

		return playlistModel;
	}
}
