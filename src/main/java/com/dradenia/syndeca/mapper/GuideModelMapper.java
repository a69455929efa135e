/*
 * Maps a guide JSON object into a GuideModel: its "key" becomes the ID, and each entry of
 * "content" is mapped by IssueModelMapper and appended in array order.
 */
package com.dradenia.syndeca.mapper;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.dradenia.syndeca.SyndecaApplication;
import com.dradenia.syndeca.model.GuideModel;
import com.dradenia.syndeca.model.IssueModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

public class GuideModelMapper implements ModelMapper<GuideModel> {
	
	@Inject private Injector injector; 

	@Override
	public GuideModel mapResponse(JSONObject response) throws JSONException {
        if(injector == null){
            injector = RoboGuice.getInjector(SyndecaApplication.getContext());
        }
		GuideModel guideModel = injector.getInstance(GuideModel.class);
		// Both "key" and "content" are mandatory; if either is missing, getString or getJSONArray
		// throws.
		guideModel.ID = response.getString("key");
		JSONArray array = response.getJSONArray("content");
		for(int i=0; i<array.length();i++){
			JSONObject issueJson = array.getJSONObject(i);
			// A mapper is taken from the injector for each entry; IssueModelMapper holds no state,
			// so every one maps its entry the same way.
			IssueModelMapper issueModelMapper = injector.getInstance(IssueModelMapper.class);
			IssueModel issue = issueModelMapper.mapResponse(issueJson);
			guideModel.issueModels.add(issue);
		}
		return guideModel;
	}

}
