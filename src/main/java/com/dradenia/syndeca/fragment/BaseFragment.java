package com.dradenia.syndeca.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.dradenia.syndeca.util.Logger;

/**
 * Root class Fragment with additional capabilities such as a progress dialog and ability to listen to lifecycle change independent of Android version.
 * 
 */
public abstract class BaseFragment extends Fragment
{
	protected ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// getActivity() is set here because onCreate runs after attach. The dialog is bound to
		// that activity.
		mProgressDialog = new ProgressDialog(getActivity());
	}

	@TargetApi(23)
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		Logger.d(getClass().getSimpleName(), "onAttach(context)");
		onAttach(context, null);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Logger.d(getClass().getSimpleName(), "onAttach(activity)");
		// From API 23 the platform calls both overloads. This guard keeps the abstract onAttach to
		// one call per attach.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			onAttach(null, activity);
		}
	}

	/**
	 * Community version of onAttach for devices with API < 23 (Marshmallow) that only accepts Activity or post Marshmallow with a Context.
	 * 
	 * @param context
	 *            Will be null for API < 23
	 * @param activity
	 *            Will be null for API >= 23
	 */
	public abstract void onAttach(Context context, Activity activity);
}
