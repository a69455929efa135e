package com.dradenia.syndeca.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *	Represents a collection of multiple issues 
 */

public class GuideModel extends SyndecaModel implements Serializable{
	
	/**
	 * List of issues
	 */
	
	public List<IssueModel> issueModels = new ArrayList<IssueModel>();
	
	/**
	 * Where another list of issue model objects can be fetched from
	 */
	public String updateURL;
	
}
