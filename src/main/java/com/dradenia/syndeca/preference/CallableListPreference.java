/*
 * A ListPreference whose selection dialog can be opened from code.
 */
package com.dradenia.syndeca.preference;

import android.app.Dialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class CallableListPreference extends ListPreference {

	public CallableListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CallableListPreference(Context context) {
		super(context);
	}

	/**
	 * Removes the negative button before showing the dialog, then makes the dialog ignore back
	 * presses and touches outside it.
	 */
	public void forceShowDialog() {
		setNegativeButtonText(null);
		showDialog(getExtras());
		Dialog dialog = getDialog();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	}
	
	

}
