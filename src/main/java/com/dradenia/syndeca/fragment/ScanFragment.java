/*
 * A fragment that shows the scan layout with one button and forwards each button click to the
 * ScanEventListener that onAttach takes from the host.
 */
package com.dradenia.syndeca.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dradenia.syndeca.R;
import com.dradenia.syndeca.interfaces.ScanEventListener;
import com.dradenia.syndeca.util.Logger;

public class ScanFragment extends BaseFragment {
	
	/**
	 * Set in onAttach; the click handler relies on it being set by then.
	 */
	public ScanEventListener mScanEventListener;
	
	public ScanFragment() {
		// Required empty public constructor
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.d(getClass().getSimpleName(), "onCreateView");
		View v = inflater.inflate(R.layout.fragment_scan, container, false);
		
		Button fab = (Button) v.findViewById(R.id.fab);
	    fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScanEventListener.onScanButtonClicked();
            }
	    });
		
		return v;
	}
	
	@Override
	public void onAttach(Context context, Activity activity) {
		// Uses the context when it is present and falls back to the activity otherwise. The cast
		// throws ClassCastException if the host does not implement ScanEventListener.
		mScanEventListener = (context == null) ? (ScanEventListener) activity
				: (ScanEventListener) context;
	}
}
