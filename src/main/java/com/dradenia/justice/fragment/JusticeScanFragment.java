/*
 * Shows a scan start screen with its own layout and forwards taps on its floating button to the
 * host through ScanEventListener. onAttach sets that listener, so it must have run before any tap;
 * onActivityCreated then puts the logo on the action bar.
 */
package com.dradenia.justice.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dradenia.justice.R;
import com.dradenia.syndeca.fragment.ScanFragment;
import com.dradenia.syndeca.interfaces.ScanEventListener;
import com.dradenia.syndeca.util.Logger;

public class JusticeScanFragment extends ScanFragment {
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.d(getClass().getSimpleName(), "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_scan_interstitial_justice, container, false);
        Button scanButton = (Button)rootView.findViewById(R.id.fab);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScanEventListener.onScanButtonClicked();
            }
        });
        return rootView;
	}
	
	@Override
	public void onAttach(Context context, Activity activity) {
		// The context is used when present and the activity otherwise; a host that does not
		// implement ScanEventListener makes this cast throw ClassCastException.
		mScanEventListener = (ScanEventListener) (context == null ? activity : context);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();

        ActionBar actionBar = activity.getActionBar();
        // The check skips hosts whose theme provides no action bar.
        if (actionBar != null) actionBar.setIcon(R.drawable.logo_justice);
    }
}
