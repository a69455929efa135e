package com.dradenia.syndeca.interfaces;

import com.dradenia.syndeca.model.SyndecaModel;

/**
 * Interface for results returned from a data service.
 *
 * @param <T> must extend SyndecaModel. Parameter for result
 */
public interface DataServiceResultListener<T extends SyndecaModel> {
	/**
	 * Called when the result is successfully loaded, formatted, and mapped
	 *
	 * @param model the model to be returned as the result
	 */
	public void onResult(T model);

	/**
	 * Called when an error occurs
	 *
	 * @param errorMesssage an error message String
	 */
	public void onError(String errorMesssage);
}
