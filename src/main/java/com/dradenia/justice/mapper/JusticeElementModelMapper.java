/*
 * Maps an element response with the base mapper, then reads the optional "entity" object under
 * "data" and stores its integer "id" on the model.
 */
package com.dradenia.justice.mapper;

import com.dradenia.syndeca.mapper.ElementModelMapper;
import com.dradenia.syndeca.model.ElementModel;

import org.json.JSONException;
import org.json.JSONObject;

public class JusticeElementModelMapper extends ElementModelMapper
{

	@Override
	public ElementModel mapResponse(JSONObject response) throws JSONException
	{
		ElementModel retVal = super.mapResponse(response);
		JSONObject entity =  response.getJSONObject("data").optJSONObject("entity");
		if (entity != null) {
			retVal.entity = entity.getInt("id");
		}
		return retVal;
	}

}
