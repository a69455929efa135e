/*
 * Maps one issue entry into an IssueModel. It keeps the raw JSON text, then reads the catalog id,
 * build number, featured flag and cover image URLs from the nested "data" object. It also totals
 * the size of the issue's downloadable files.
 */
package com.dradenia.syndeca.mapper;

import com.dradenia.syndeca.model.IssueModel;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueModelMapper implements ModelMapper<IssueModel> {

	public IssueModelMapper() {
		
	}

	@Override
	public IssueModel mapResponse(JSONObject response) throws JSONException {
		IssueModel model = new IssueModel();
		// The whole issue object, including title and data, is stored as text alongside the parsed
		// fields.
		model.jsonValuesString = response.toString();
		model.title = response.optString("title");
		JSONObject data = response.getJSONObject("data");
		model.ID = Integer.toString(data.getInt("catalogID"));
		// catalogID, buildNum and buildRev are all mandatory integers; buildNum 12 with buildRev 4
		// gives "12.4".
		model.buildNum = Integer.toString(data.getInt("buildNum")) + "." + Integer.toString(data.getInt("buildRev"));
		model.imageURLs = new Hashtable<String, String>();
        model.thumbURLs = new Hashtable<String, String>();
		model.isFeature = data.optBoolean("featured", false);

		JSONArray displays = data.getJSONArray("displays");
		// Cover URLs are keyed by display name, so if two displays share a name, the later one
		// overwrites the earlier.
		for(int i=0; i<displays.length(); i++){
			JSONObject imageSet = displays.getJSONObject(i);
			String name = imageSet.getString("name");
			String thumb = imageSet.getString("cover_thumb_url");
			String url = imageSet.getString("cover_image_url");
			model.thumbURLs.put(name, thumb);
			model.imageURLs.put(name,url);
		}

        model.downloadSizeInBytes = calculateDownloadSize(data);
		return model;
	}

    /**
     * Sums six file-size fields, each counting as 0 when absent, and gives 0 when "filesizes" is
     * missing. For example, pages 1000 and xga 500 with the rest absent give 1500. The sum is an
     * int, so totals above Integer.MAX_VALUE would wrap.
     */
    private int calculateDownloadSize(JSONObject data) {
        int retVal = 0;
        JSONObject downloadSizes = data.optJSONObject("filesizes");
        if (downloadSizes != null) {
            retVal += downloadSizes.optInt("pages",0);
            retVal += downloadSizes.optInt("xga",0);
            retVal += downloadSizes.optInt("listImages",0);
            retVal += downloadSizes.optInt("zoomImages",0);
            retVal += downloadSizes.optInt("heroImages",0);
            retVal += downloadSizes.optInt("thumbImages",0);
        }

        return retVal;
    }

}
