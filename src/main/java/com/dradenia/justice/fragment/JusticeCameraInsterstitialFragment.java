/*
 * A camera interstitial fragment that inflates the Justice layout and hides the interstitial panel
 * by making it fully transparent. Apart from that layout and alpha change, it passes everything to
 * the library's CameraInterstitialFragment and logs its lifecycle calls.
 */
package com.dradenia.justice.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dradenia.justice.R;
import com.dradenia.syndeca.fragment.CameraInterstitialFragment;
import com.dradenia.syndeca.util.Logger;

public class JusticeCameraInsterstitialFragment extends CameraInterstitialFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(getClass().getSimpleName(), "onCreate");
        if (savedInstanceState == null) {
            Bundle args = getArguments();
        }
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        Logger.d(getClass().getSimpleName(), "onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_scan_camera_insterstitial_justice, container, false);
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.interstitialLayout);
        // Alpha 0 keeps the panel in the layout and able to take touches, but not visible; nothing
        // in this class raises the alpha again.
        layout.setAlpha(0.0f);
        return v;
    }
}
