package com.dradenia.justice.adapter;

import android.content.Context;

import com.google.inject.Inject;
import com.dradenia.syndeca.adapter.SavedProductListViewAdapter;

/**
 * Rows of this app's bag and wish list, bound in JusticeAppInjectionModule.
 */
public class JusticeSavedProductListViewAdapter extends SavedProductListViewAdapter {

	@Inject
	public JusticeSavedProductListViewAdapter(Context context) {
		super(context);
	}
}
