/*
 * Shows a catalog on phones as a pager of page fragments: one page per item in portrait and
 * spreads in landscape, with the layout chosen by orientation each time the view is built. The
 * catalog arrives through setCatalog, either from saved state or from updateCatalog, and is handed
 * to the active adapter, whose notifyDataSetChanged rebuilds every item. currentPage follows the
 * pager through onPageSelected and is saved as a page index, so onCreateView can convert it for
 * the next orientation. Page changes, resume, setCatalog and sharing each report to the tracking
 * service and then fire it at once.
 */
package com.dradenia.syndeca.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SearchView;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.activity.TableOfContentsActivity;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.GuideModel;
import com.dradenia.syndeca.model.IssueModel;
import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.service.SyndecaDataService;
import com.dradenia.syndeca.tracking.TrackingService;
import com.dradenia.syndeca.util.BuildConfig;
import com.dradenia.syndeca.util.Logger;
import com.dradenia.syndeca.view.DisableViewPager;
import com.dradenia.syndeca.view.RemoteImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone variant of the catalog screen: the pager shows one catalog page per item (a two-page
 * spread in landscape) and tracks a page view each time a page becomes current.
 */
public class CatalogPhoneFragment extends CatalogFragment {

	// Injected services
	@Inject
	SyndecaDataService dataService;

	@Inject
	Injector injector;

	@Inject
	TrackingService trackingService;
	//-------

	DisableViewPager pager;
	/**
	 * View references are set in onCreateView and cleared in onDestroyView, so code that can run
	 * after the view is gone has to check them for null.
	 */
	ProgressBar spinner;
	SearchView searchView;

	IssueModel issue;
	GuideModel guide;
	/**
	 * Index of the pager item last selected; onPageSelected uses it to find the page whose video
	 * to stop, and onSaveInstanceState turns it into a page index.
	 */
	int currentPage = 0;

	/**
	 * Toggled from the menu, pushed to each live PageFragment by setProductsVisible, and read back
	 * for the menu item's title.
	 */
	protected boolean mIsProductsPanelVisible = false;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		pager = null;
		spinner = null;
		searchView = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// In this class both models are only passed on to the table of contents.
		guide = (GuideModel)getArguments().getSerializable("com.dradenia.syndeca.extras.guide");
		issue = (IssueModel)getArguments().getSerializable("com.dradenia.syndeca.extras.issue");
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resuming counts as a fresh view of the current item and is tracked like a page
		// selection, but only once both the view and the catalog exist.
		if (pager!=null) {
			if (catalog != null && catalog.pages.get(pager.getCurrentItem()) != null) {
				Log.d("TRACKING", "!!!!!!!!!!");
				Log.d("Resume catalog", catalog.ID);
				catalog.pages.get(pager.getCurrentItem()).trackWidgetView(catalog.ID);
				trackingService.trackViewPage(catalog, catalog.pages.get(pager.getCurrentItem()));
				trackingService.fireTrackingManually();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_catalog, container, false);
		pager = (DisableViewPager)view.findViewById(R.id.catalog_pager);
		// The pager does not restore its own position: one saved item means a different page in
		// each orientation, so the saved page index below sets it.
		pager.setSaveEnabled(false);
		// Keeps one item alive on either side of the current one while swiping.
		pager.setOffscreenPageLimit(1);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void onPageSelected(int position) {
				Logger.d(CatalogPhoneFragment.class.getSimpleName(), "onPageSelected("+position+")");
				// The previous item's video is stopped before currentPage moves to the new
				// position.
				PageModel pageModel = catalog.pages.get(currentPage);
				pageModel.stopVideo();
				currentPage = position;
				getActivity().invalidateOptionsMenu();
				if (catalog != null && catalog.pages.get(position) != null) {
					catalog.pages.get(position).trackWidgetView(catalog.ID);
					trackingService.trackViewPage(catalog, catalog.pages.get(position));
					trackingService.fireTrackingManually();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) { }
		});
		spinner = (ProgressBar)view.findViewById(R.id.catalog_download_spinner);

		// The adapter is fixed for this view; a rotation rebuilds the view, so the other adapter
		// takes over then.
		PagerAdapter adpt = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				? new CatalogLandscapePagerAdapter(getChildFragmentManager())
				: new CatalogPortraitPagerAdapter(getChildFragmentManager());
		pager.setAdapter(adpt);

		// With saved state, the catalog comes from the bundle, or is fetched again when none was
		// saved; without saved state, a catalog set before the view existed is pushed into the new
		// adapter.
		if (savedInstanceState != null) {
			CatalogModel savedCatalog = (CatalogModel)savedInstanceState.getSerializable("CATALOG_MODEL_KEY");
			if (savedCatalog != null) {
				setCatalog(savedCatalog);
			}
			else {
				updateCatalog();
			}

			// The saved index is a page index (from 0): landscape shows it in the spread (index + 1)
			// / 2, so a saved 3 (page 4) becomes item 2 in landscape and item 3 in portrait.
			int savedIndex = savedInstanceState.getInt("CATALOG_PAGE_INDEX_KEY", 0);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				pager.setCurrentItem((savedIndex + 1) / 2, false);
			}
			else {
				pager.setCurrentItem(savedIndex, false);
			}
		}
		else if (catalog != null) {
			setCatalog(catalog);
		}
		else {
			updateCatalog();
		}

		return view;
	}

	@Override
	protected int getMenuResource() {
		return R.menu.catalog_phone;
	}

	/**
	 * The products item is only offered in landscape, where the spreads carry a products list;
	 * portrait pages have their carousel.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem showProducts = menu.findItem(R.id.catalog_show_products);
		showProducts.setVisible(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		// The title follows the flag, so invalidating the menu after a toggle flips it between
		// show and hide.
		showProducts.setTitle(getIsProductsPanelVisible() ? R.string.catalog_hideProducts : R.string.catalog_showProducts);
	}

	public boolean getIsProductsPanelVisible(){ return mIsProductsPanelVisible; }
	public void setIsProductsPanelVisible(boolean value){ mIsProductsPanelVisible = value; }

	/**
	 * Records the new state and applies it to every PageFragment the child fragment manager holds
	 * right now; fragments created later are not touched here.
	 */
	protected void setProductsVisible(boolean visible){
		this.setIsProductsPanelVisible(visible);

		CatalogPagerAdapter adapter = (CatalogPagerAdapter)pager.getAdapter();
		List<Fragment> frags = this.getChildFragmentManager().getFragments();
		for (Fragment f : frags) {
			if(f instanceof PageFragment) {
				PageFragment pm = (PageFragment) f;
				if(visible){
					pm.showProductsPanel();
				}else{
					pm.hideProductsPanel();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		if (item.getItemId() == R.id.catalog_share) {
			shareCatalogPage();
			result = true;
		}
		else if (item.getItemId() == R.id.catalog_show_products) {
			// Toggles the panel, then invalidates the menu so onCreateOptionsMenu retitles the
			// item.
			setProductsVisible(!getIsProductsPanelVisible());
			getActivity().invalidateOptionsMenu();
			result = true;
		}
		else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	protected void shareCatalogPage() {
		// Looks up the fragment for the current item; its first page model is the one shared, so
		// in landscape a spread shares its first page.
		PageFragment pm = (PageFragment)pager.getAdapter().instantiateItem(null, pager.getCurrentItem());

		PageModel page = pm.pageModels.get(0);
		int pageNumber = page.pageNumber;

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("*/*");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_socialTitle));
		String shareText;
		String shareUrl;

		// If using Sharality style sharing
		if (getResources().getBoolean(R.bool.use_sharality)) {
			shareText = catalog.title + " " + getString(R.string.catalog_pageNumberString).replace("_number_", String.valueOf(pageNumber));
			shareUrl = "http://www.sharality.com/share/" + pm.pageModels.get(0).shareKey + "/b/";
		}
		// Else build out the deep link
		else {
			shareText = getString(R.string.share_socialTitle);

			String shareUrlBase;
			if (BuildConfig.SYNDECA_DEBUG) {
				shareUrlBase = getString(R.string.shareBasePath_debug);
			}
			else {
				shareUrlBase = getString(R.string.shareBasePath_release);
			}

			// The separator depends on the base path: a base without ? gets ?catalog=, one that
			// already has a query gets &catalog=. The catalog key, the page number and a fixed
			// campaign tag follow.
			shareUrl = shareUrlBase + (shareUrlBase.contains("?") ? "&catalog=" : "?catalog=") + catalog.key + "&page=" + pageNumber + "&cid=ecat_$social";
			shareText += " " + catalog.title + " " + getString(R.string.catalog_pageNumberString).replace("_number_", String.valueOf(pageNumber));
		}

		// The page image is fetched at 500 by 500 and attached only when a file URI comes back;
		// otherwise only text is shared.
		Uri outputFileUri = RemoteImageView.getImageFromUrl(getActivity(), page.imageURL.toString(), 500, 500);
		// Let's make sure we have a file to send
		if (outputFileUri != null) {
			shareIntent.putExtra(Intent.EXTRA_STREAM, outputFileUri);
		}
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		if (shareUrl != null) {
			// Replaces the text extra set just above with the text followed by the link.
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText + " " + shareUrl);
		}

		Intent chooser = Intent.createChooser(shareIntent, getResources().getText(R.string.catalog_share));
		startActivity(chooser);
		trackingService.trackSharePage(catalog, page);
		trackingService.fireTrackingManually();
	}

	@Override
	public void setCatalog(CatalogModel catalog) {
		if (spinner != null) {
			spinner.setVisibility(View.INVISIBLE);
		}
		// Kept even when the view is gone, so onCreateView can push it into a new adapter later.
		this.catalog = catalog;

		Log.d("CATALOG FRAGMENT UPDATE", catalog.ID);
		if (pager != null) {
			Log.d("Set Catalog", "adpt not null");
			CatalogPagerAdapter adpt = (CatalogPagerAdapter)pager.getAdapter();
			adpt.catalog = catalog;

			// Because getItemPosition returns POSITION_NONE, this destroys and recreates every
			// item, so the pages show the new catalog.
			adpt.notifyDataSetChanged();

		}
		else {
			Log.d("Set Catalog", "adpt null");
		}

		//Start tracking by triggering the first page
		trackingService.trackViewPage(catalog, catalog.pages.get(0));
		trackingService.fireTrackingManually();

	}

	@Override
	public void navigateToPage(int pageNumber)
	{
		// pageNumber counts from 1. Portrait shows item pageNumber - 1. Landscape uses pageNumber
		// / 2, so page 1 goes to item 0, pages 2 and 3 to item 1, and page 4 to item 2.
		if(this.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			pager.setCurrentItem(pageNumber - 1);
		else
			pager.setCurrentItem(pageNumber / 2);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("CATALOG_MODEL_KEY", catalog);
		// Saves the index of the current item's first page (spread k starts at page index 2k - 1);
		// onCreateView converts it back by orientation. currentPage follows the pager, which is
		// gone once the view is destroyed.
		outState.putInt("CATALOG_PAGE_INDEX_KEY", (pager != null && pager.getAdapter() instanceof CatalogLandscapePagerAdapter) ? Math.max(currentPage * 2 - 1, 0) : currentPage);
	}

	@Override
	protected void showTableOfContents() {
		Intent toc = new Intent(getActivity(), TableOfContentsActivity.class);
		toc.putExtra("com.dradenia.syndeca.extras.guide", guide);
		toc.putExtra("com.dradenia.syndeca.extras.issue", issue);

		// The pager's item index is passed as the current page; in landscape this is a spread
		// index.
		int currentPage = pager.getCurrentItem();
		toc.putExtra("com.dradenia.syndeca.extras.current.page", currentPage);

		if (catalog != null) {
			toc.putExtra("com.dradenia.syndeca.extras.catalog", catalog);
		}

		// Started from the activity, so the TOC_RESULT_KEY result is delivered to the activity
		// rather than to this fragment.
		getActivity().startActivityForResult(toc, TOC_RESULT_KEY);
	}

	@Override
	public Boolean onBackPressed() {
		getChildFragmentManager();
		CatalogPagerAdapter adpt = (CatalogPagerAdapter)pager.getAdapter();
		// Lets the current item's fragment handle back; true means it consumed the press, and
		// false leaves the press to the caller.
		Fragment topPage = (PageFragment)adpt.instantiateItem(pager, pager.getCurrentItem());
		if(topPage instanceof  BackStackFragment)
			return ((BackStackFragment)topPage).onBackPressed();
		else
			return false;
	}

	/**
	 * Base for both adapters. It holds the catalog it pages through and skips restoring saved
	 * fragment states, matching the pager's disabled saving, so items are rebuilt from the
	 * catalog.
	 */
	private abstract class CatalogPagerAdapter extends FragmentStatePagerAdapter {

		public CatalogModel catalog;

		public CatalogPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) { }

		@Override
		public int getItemPosition(Object object)
		{
			// Reporting every item as changed makes notifyDataSetChanged drop and recreate them
			// all, which setCatalog relies on.
			return POSITION_NONE;
		}
	}

	private class CatalogPortraitPagerAdapter extends CatalogPagerAdapter {

		public CatalogPortraitPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Log.d("PortraitAdapter", "getItem position:"+position);
			ArrayList<PageModel> pages = new ArrayList<PageModel>();
			if (catalog != null && catalog.pages != null) {
				pages.add(catalog.pages.get(position));
			}

			PagePortraitFragment frag = new PagePortraitFragment(catalog, pages);

            frag.initialize();
 			frag.pager = pager;
			return frag;
		}

		@Override
		public int getCount() {
			return (catalog != null) ? catalog.pages.size() : 0;
		}
	}

	private class CatalogLandscapePagerAdapter extends CatalogPagerAdapter {

		public CatalogLandscapePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			ArrayList<PageModel> pages = new ArrayList<PageModel>();
			if (catalog != null && catalog.pages != null) {
				// Item 0 holds the first page alone; item k holds pages 2k and 2k + 1 (counted
				// from 1), the pairing that navigateToPage's pageNumber / 2 expects.
				pages.add(catalog.pages.get(Math.max(position * 2 - 1, 0)));
				// The second page is added only when it exists: with 4 pages, item 2 holds index 3
				// alone; with 5 pages, it holds indexes 3 and 4.
				if (position != 0 && position * 2 < catalog.pages.size()) {
					pages.add(catalog.pages.get(position * 2));
				}
			}

			PageLandscapeFragment frag = new PageLandscapeFragment();
			frag.initialize(dataService, catalog, pages);
			frag.pager = pager;
			return frag;
		}

		@Override
		public int getCount() {
			// One item for the first page plus one per pair after it: 4 pages give 4 / 2 + 1 = 3
			// items, 5 pages also give 3, and 6 pages give 4, the last holding a single page.
			return (catalog != null) ? catalog.pages.size() / 2 + 1 : 0;
		}
	}
}
