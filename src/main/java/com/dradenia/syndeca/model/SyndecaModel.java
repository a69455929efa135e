/*
 * Base for serializable models: an ID string and an empty, mutable offline-image list that
 * subclasses extend.
 */
package com.dradenia.syndeca.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SyndecaModel  implements Serializable {
	public String ID;

	@Override
	public String toString() {
		return "model id:" + ID;
	}

	List<String> getOfflineImagesList(){
		return new ArrayList<String>();
	};
}
