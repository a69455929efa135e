/*
 * Shared base for catalog screens. onCreate reads the guide and issue from the arguments and
 * records a catalog view on first creation only, not on recreation. The options menu sends search
 * to SearchActivity and the table of contents item to TableOfContentsActivity. Both are started
 * with request codes that onActivityResult matches, turning the returned page number or page id
 * into a navigateToPage call. updateCatalog fetches the catalog for the issue and hands it to the
 * subclass through setCatalog, popping the back stack on failure. Subclasses supply the menu
 * resource, the catalog handling and the page navigation.
 */
package com.dradenia.syndeca.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.activity.SearchActivity;
import com.dradenia.syndeca.activity.TableOfContentsActivity;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.GuideModel;
import com.dradenia.syndeca.model.IssueModel;
import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.service.SyndecaDataService;
import com.dradenia.syndeca.tracking.TrackingService;
import com.dradenia.syndeca.util.ListenableFutureTask;
import com.dradenia.syndeca.util.Logger;

import roboguice.fragment.RoboFragment;

public abstract class CatalogFragment extends RoboFragment implements BackStackFragment
{

	public static String TAG = "com.dradenia.syndeca.catalogfragment";
	protected static final String CATALOG_MODEL_KEY = "CATALOG_MODEL_KEY";
	protected static final String CATALOG_PAGE_INDEX_KEY = "CATALOG_PAGE_INDEX_KEY";
	protected static final String CATALOG_PAGE_INDEX_ORIENTATION_KEY = "CATALOG_PAGE_INDEX_ORIENTATION_KEY";
	/**
	 * Request codes for the table of contents and search activities. onActivityResult tells the
	 * two results apart by these values, so they must differ.
	 */
	protected static final int TOC_RESULT_KEY = 153;
	protected static final int SEARCH_RESULT_KEY = 2;

	public static final String EXTRA_GUIDE = "com.dradenia.syndeca.extras.guide";
	public static final String EXTRA_ISSUE = "com.dradenia.syndeca.extras.issue";
	public static final String EXTRA_CATALOG = "com.dradenia.syndeca.extras.catalog";
	public static final String EXTRA_PAGE_ID = "com.dradenia.syndeca.extras.page-id";
	public static final String EXTRA_PAGE_NUMBER = "com.dradenia.syndeca.extras.page-number";

	@Inject
	protected SyndecaDataService dataService;
	@Inject
	protected Injector injector;
	@Inject
	protected TrackingService trackingService;

	public CatalogModel catalog;
	public GuideModel guide;
	public IssueModel issue;
	SearchView searchView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.d("CatalogFragment", "onCreate");
		guide = (GuideModel) getArguments().getSerializable(EXTRA_GUIDE);
		issue = (IssueModel) getArguments().getSerializable(EXTRA_ISSUE);
		setHasOptionsMenu(true);

		// savedInstanceState is null only on first creation, so a rotation or restore does not
		// count the catalog view again.
		if (savedInstanceState == null)
		{
			trackingService.trackViewCatalog(issue);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		searchView = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (catalog != null)
		{
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		Logger.d("CatalogFragment", "onCreateOptionsMenu");
		// Clear existing menu items before inflating the catalog menu.
		menu.clear();

		// The subclass chooses the menu resource, but that menu must contain the catalog_share,
		// catalog_scan and catalog_search items, because the findItem results are used without
		// null checks.
		inflater.inflate(getMenuResource(), menu);
		MenuItem item = menu.findItem(R.id.catalog_share);
		item.setVisible(true);
		MenuItem itemScan = menu.findItem(R.id.catalog_scan);
		itemScan.setVisible(true);
		SearchManager searchManager = (SearchManager) (getActivity().getSystemService(Context.SEARCH_SERVICE));
		searchView = (SearchView) menu.findItem(R.id.catalog_search).getActionView();
		searchView.setLayoutParams(new ActionBar.LayoutParams(Gravity.RIGHT));
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{

			@Override
			public boolean onQueryTextSubmit(String query)
			{
				Logger.d("CatalogFragment", "onQueryTextSubmit");
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				intent.putExtra(SearchManager.QUERY, query);
				intent.putExtra(EXTRA_GUIDE, guide);
				intent.putExtra(EXTRA_CATALOG, catalog);
				// The search is started through the activity rather than the fragment, so the
				// result reaches onActivityResult here only if the activity passes it on.
				getActivity().startActivityForResult(intent, SEARCH_RESULT_KEY);
				// Iconifying, clearing focus and collapsing the action view close the search box
				// so it is not left open after returning.
				searchView.setIconified(true);
				searchView.clearFocus();
				MenuItemCompat.collapseActionView(menu.findItem(R.id.catalog_search));
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				return false;
			}

		});

		// Disable search capabilities for offline catalogs.
		MenuItem searchItem = menu.findItem(R.id.catalog_search);

		// catalog may still be null when the menu is built, and in that case search stays visible.
		if (catalog != null && catalog.isOffline)
		{
			searchItem.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Logger.d(getClass().getSimpleName(), "onOptionsItemSelected");
		if (item.getItemId() == R.id.catalog_table_of_contents)
		{
			showTableOfContents();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == TOC_RESULT_KEY)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// A missing page number extra defaults to 0.
				int pageNumber = data.getIntExtra(EXTRA_PAGE_NUMBER, 0);
				this.navigateToPage(pageNumber);
			}
		}
		else if (requestCode == SEARCH_RESULT_KEY)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String pageId = data.getStringExtra(EXTRA_PAGE_ID);
				// Search returns a page id, so the page list is scanned to map it to a page
				// number. Every page with a matching ID triggers navigateToPage, and no match does
				// nothing. catalog must already be set here.
				for (PageModel pm : catalog.pages)
				{
					if (pm.ID.equals(pageId))
					{
						navigateToPage(pm.pageNumber);
					}
				}
			}
		}
	}

	protected void showTableOfContents()
	{
		Intent toc = new Intent(getActivity(), TableOfContentsActivity.class);
		toc.putExtra(EXTRA_GUIDE, this.guide);
		toc.putExtra(EXTRA_ISSUE, this.issue);
		// The catalog is optional for the table of contents; without it, only the guide and issue
		// are passed.
		if (this.catalog != null)
		{
			toc.putExtra(EXTRA_CATALOG, this.catalog);
		}
		getActivity().startActivityForResult(toc, TOC_RESULT_KEY);
	}
	
	protected void updateCatalog() {
		dataService.fetchCatalog(issue, new ListenableFutureTask<CatalogModel>() {

			@Override
			public void completed(CatalogModel result) {
				super.completed(result);
				// The fetched catalog goes to the subclass's setCatalog, which decides how to
				// display it.
				CatalogFragment.this.setCatalog(result);
			}

			@Override
			public void error(Throwable e) {
				super.error(e);
				Log.e("CatalogFragment", e.getMessage(), e);
				Toast.makeText(getActivity(), "Error retrieving catalog", Toast.LENGTH_LONG).show();
				// On a fetch failure the fragment pops the back stack, leaving the catalog screen.
				getFragmentManager().popBackStack();
			}
		});
	}

	protected abstract int getMenuResource();
	
	public abstract void setCatalog(CatalogModel catalog);

	public abstract void navigateToPage(int pageNumber);
}
