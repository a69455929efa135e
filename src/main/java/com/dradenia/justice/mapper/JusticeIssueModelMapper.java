package com.dradenia.justice.mapper;

import com.dradenia.syndeca.mapper.IssueModelMapper;
import com.dradenia.syndeca.model.IssueModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * When an issue response is being processed, this mapper attaches additional logic for the Justice
 * case. 
 */
public class JusticeIssueModelMapper extends IssueModelMapper
{
	
	/**
	 * Extend normal Issue mapping to set custom issue download definition.
	 */
	@Override
	public IssueModel mapResponse(JSONObject response) throws JSONException
	{
		// The base mapping runs first, so every field it sets is kept except the one overridden
		// below.
		IssueModel retVal = super.mapResponse(response);
		// This overrides whatever the base mapper set, so Justice issues are never marked
		// downloadable offline.
		retVal.isDownloadableOffline = false;
		return retVal;
	}
	
}
