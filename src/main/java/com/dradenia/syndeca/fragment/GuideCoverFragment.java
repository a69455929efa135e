/*
 * Shows one issue's cover image and title and, for issues that can be kept offline, a button that
 * downloads or deletes the stored copy. Tapping the cover or the title sends a local broadcast
 * carrying the issue and guide, for whichever screen opens the catalog. Download and removal run
 * through the catalog cache with a ListenableFutureTask whose completion calls setupDownloadButton
 * again, so the button's icon and action follow the cache's new answer. The issue and guide come
 * from the constructor and are saved in the state bundle, to be read back when the fragment is
 * rebuilt without them.
 */
package com.dradenia.syndeca.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.model.GuideModel;
import com.dradenia.syndeca.model.IssueModel;
import com.dradenia.syndeca.service.CatalogCache;
import com.dradenia.syndeca.util.ListenableFutureTask;
import com.dradenia.syndeca.util.Logger;
import com.dradenia.syndeca.util.TaskListener;
import com.dradenia.syndeca.view.RemoteImageView;

import java.net.MalformedURLException;
import java.net.URL;

import roboguice.fragment.RoboFragment;

public class GuideCoverFragment extends RoboFragment implements View.OnClickListener {

	/**
	 * Bundle keys for saving the issue and guide; SHOW_CATALOG_INTENT is the action of the
	 * broadcast sent on click.
	 */
	public static String ISSUE_KEY = "issue_key";
	public static String GUIDE_KEY = "guide_key";

	public static String SHOW_CATALOG_INTENT = "show_catalog_intent";

	@Inject CatalogCache catalogCache;
	IssueModel issue;
	GuideModel guide;

	ImageButton downloadButton;

	/**
	 * The system uses this constructor when it recreates the fragment, which leaves issue and
	 * guide null until onCreateView reads them back from saved state.
	 */
	public GuideCoverFragment() { }

	public GuideCoverFragment(IssueModel issue, GuideModel guide) {
		this.issue = issue;
		this.guide = guide;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		downloadButton = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		Log.d("GuideCoverFragment", "Guide Cover onCreateView");

		// restore state
		if (savedInstanceState != null) {
			// Only fills in models that the constructor did not supply.
			if (issue == null) {
				issue = (IssueModel)savedInstanceState.getSerializable(ISSUE_KEY);
			}

			if (guide == null) {
				guide = (GuideModel)savedInstanceState.getSerializable(GUIDE_KEY);
			}
		}

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_guide_catalog_cover, container, false);
		RemoteImageView cover = (RemoteImageView) rootView.findViewById(R.id.fragment_guide_cover_image);
		TextView title = (TextView) rootView.findViewById(R.id.fragment_guide_title);
		downloadButton = (ImageButton)rootView.findViewById(R.id.fragment_guide_download);

		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// In landscape the cover takes the full height and, with a weight of 1, the spare
			// space along its parent LinearLayout.
			android.view.ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			cover.setLayoutParams(params);
		}
		// A malformed cover URL also skips the title lines below, so the title stays unset.
		try {
			String url = issue.getCoverImageURL();
			cover.loadURL(new URL(url));
			title.setText(issue.title);
			if(issue.isFeature)
			{
				String titleText = issue.title;
				String featureText = " - "+ getResources().getString(R.string.collection_featuredCatalogLabel);
				String totalText = titleText + featureText;
				Spannable combinedSpan = new SpannableString(totalText);
				// Only the appended label is coloured: for a title of 6 characters, the span runs
				// from 6 to the end of the combined text.
				combinedSpan.setSpan(
					new ForegroundColorSpan(getResources().getColor(R.color.featured_catalog_color))
						,titleText.length(),totalText.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
				);
				title.setText(combinedSpan);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		cover.setClickable(true);
		cover.setOnClickListener(this);
		title.setClickable(true);
		title.setOnClickListener(this);

		TextView downloadSize = (TextView)rootView.findViewById(R.id.fragment_guide_download_size);

		// setupDownloadButton runs before the button is shown, so its icon already matches whether
		// the issue is cached.
		if (issue.isDownloadableOffline) {
			setupDownloadButton();
			downloadSize.setVisibility(View.VISIBLE);
			downloadButton.setVisibility(View.VISIBLE);
			downloadSize.setText(issue.getDownloadSizeString());
		}
		else {
			downloadButton.setVisibility(View.INVISIBLE);
			downloadSize.setVisibility(View.INVISIBLE);
		}

		return rootView;
	}

	protected void setupDownloadButton() {
		// A download can end after the view, and this button with it, is gone; the next
		// onCreateView sets the button up again.
		if (downloadButton == null) return;
		// A cached issue gets the delete icon and action; any other issue gets the download icon
		// and action.
		if (catalogCache.isCatalogAvailable(guide.ID, issue.ID)) {
			downloadButton.setImageResource(R.drawable.ic_delete);
			downloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeCatalog();
				}
			});
		}
		else {
			downloadButton.setImageResource(R.drawable.ic_download_issue);
			downloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDownloadDialog();
				}
			});
		}
	}

	protected void removeCatalog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Remove a Catalog");
		builder.setMessage("You are removing this catalog and will not be able to view it offline.  Would you like to proceed?");
		// Removal starts only after confirmation; progress and errors are ignored, and completion
		// refreshes the button.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ListenableFutureTask<Object> future = new ListenableFutureTask<Object>();
				future.addListener(new TaskListener() {
					@Override
					public void onProgress(float percentComplete) {

					}

					@Override
					public void onError(Throwable ex) {

					}

					@Override
					public void onCompletion(Object result) {
						setupDownloadButton();
					}
				});
				catalogCache.removeCatalog(guide.ID, issue, future);
			}
		});
		builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	protected void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.nav_downloadOfflineTitle));
		builder.setMessage(getString(R.string.nav_downloadOfflineText));
		// The dialog uses its own two-button layout instead of the builder's buttons, so each
		// button has to dismiss the dialog itself.
		View verticalButtonView = getActivity().getLayoutInflater().inflate(R.layout.view_download_alert, null);
		builder.setView(verticalButtonView);

		final AlertDialog downloadAlert = builder.create();

		// This local button shadows the field of the same name and belongs to the dialog layout.
		Button downloadButton = (Button) verticalButtonView.findViewById(R.id.download_alert_download_button);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCatalogDownload();
				downloadAlert.dismiss();
			}
		});
		// The size replaces _size_ inside brackets, so a size string of 12 MB shows as (12 MB) in
		// the button text.
		String downloadButtonText = getString(R.string.nav_downloadOfflineContinueButton).replace("_size_", "(" + issue.getDownloadSizeString() + ")");
		downloadButton.setText(downloadButtonText);

		Button cancelButton = (Button)verticalButtonView.findViewById(R.id.download_alert_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadAlert.dismiss();
			}
		});

		downloadAlert.show();
	}

	protected void startCatalogDownload() {
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		// The progress dialog cannot be cancelled, so it stays up until the listener reports
		// completion or an error.
		dialog.setCancelable(false);
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.show();

		ListenableFutureTask<Object> future = new ListenableFutureTask<Object>();
		future.addListener(new TaskListener<Object>() {
			@Override
			public void onCompletion(Object result) {
				setupDownloadButton();
				dialog.dismiss();
			}

			@Override
			public void onProgress(float percentComplete) {
				// percentComplete is scaled by the maximum of 100, so 0.42 shows as 42.
				dialog.setProgress((int)(dialog.getMax() * percentComplete));
			}

			@Override
			public void onError(Throwable ex) {
				// On error the button is left as it was, still offering the download.
				Toast.makeText(getActivity(), R.string.global_downloadErrorTitle, Toast.LENGTH_LONG).show();
				dialog.dismiss();
			}
		});

		catalogCache.downloadCatalog(guide.ID, issue, future);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both models are saved so onCreateView can restore them when the constructor did not
		// provide them.
		outState.putSerializable(ISSUE_KEY, issue);
		outState.putSerializable(GUIDE_KEY, guide);
	}

	@Override
	public void onClick(View view) {
		Logger.d("GuideCoverFragment", "Clicked on catalog");

		// The cover and the title share this handler, and LocalBroadcastManager keeps the
		// broadcast inside the app.
		Intent showCatalogIntent = new Intent(SHOW_CATALOG_INTENT);
		showCatalogIntent.putExtra("com.dradenia.syndeca.extras.issue", issue);
		showCatalogIntent.putExtra("com.dradenia.syndeca.extras.guide", guide);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(showCatalogIntent);
	}

}
