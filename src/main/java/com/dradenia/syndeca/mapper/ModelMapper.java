package com.dradenia.syndeca.mapper;

import com.dradenia.syndeca.model.SyndecaModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface for mapping the JSON response from the server into a SyndecaModel object.
 *
 * @param <T> must extend SyndecaModel. SyndecaModel that will be returned from this mapper
 */
public interface ModelMapper<T extends SyndecaModel> {
	/**
	 * Maps the response into the model
	 *
	 * @param response server response
	 * @return the formatted model mapped from the JSON response
	 * @throws JSONException
	 */
	public T mapResponse(JSONObject response) throws JSONException;
}
