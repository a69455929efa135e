/*
 * Inflates the camera overlay layout as a mostly empty view that sits over the scanning camera. It
 * keeps no state and only logs its lifecycle steps.
 */
package com.dradenia.syndeca.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dradenia.syndeca.R;
import com.dradenia.syndeca.util.Logger;

import roboguice.fragment.RoboFragment;

/**
 * Mostly blank background View for the scanning camera UX screen.
 * 
 */

public class CameraOverlayFragment extends RoboFragment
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
		// attachToRoot is false because the fragment manager attaches the returned view to
		// container itself.
		return inflater.inflate(R.layout.fragment_camera_overlay, container, false);
	}
	


}
