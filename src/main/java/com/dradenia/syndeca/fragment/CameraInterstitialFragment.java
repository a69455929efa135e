/*
 * Inflates the interstitial layout that tells the user to scan a product. It fills the layout's
 * two text views with the text and sizes held in static fields of ScanShopConfiguration.
 */
package com.dradenia.syndeca.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradenia.syndeca.R;
import com.dradenia.syndeca.config.ScanShopConfiguration;
import com.dradenia.syndeca.util.Logger;

import roboguice.fragment.RoboFragment;

/**
 * Displays a message to the user directing them to scan a product.
 * 
 */

public class CameraInterstitialFragment extends RoboFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.d(getClass().getSimpleName(), "onCreate");
		if (savedInstanceState == null)
		{
			Bundle arguments = getArguments();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger.d(getClass().getSimpleName(), "onCreateView");
		// Inflating with attachToRoot false leaves adding the view to container to the fragment
		// manager.
		View v = inflater.inflate(R.layout.fragment_camera_interstitial, container, false);
		TextView descriptionText1 = (TextView) v.findViewById(R.id.interstitial_textview1);
		descriptionText1.setText(ScanShopConfiguration.interstitialDescription1);
		descriptionText1.setTextSize(ScanShopConfiguration.interstitialTextSize1);
		TextView descriptionText2 = (TextView) v.findViewById(R.id.interstitial_textview2);
		descriptionText2.setText(ScanShopConfiguration.interstitialDescription2);
		descriptionText2.setTextSize(ScanShopConfiguration.interstitialTextSize2);
		RelativeLayout interstitialLayout = (RelativeLayout) v.findViewById(R.id.interstitialLayout);
		// The layout starts fully transparent, so none of it is visible until other code raises
		// its alpha.
		interstitialLayout.setAlpha(0);
		return v;
	}
}
