/*
 * Hosts the app's main screen as a bar of action bar tabs, each backed by a fragment placed in its
 * own container view of activity_main. It starts with a single home tab showing the guide. A
 * show-catalog broadcast from the guide cover then appends the catalog, optional cart, wish list
 * and optional scan tabs, and fetches the catalog to display. Switching tabs hides the current
 * fragment, toggles container visibility with showTab, then records and shows the new fragment in
 * currentFragment and currentTab. Bag and wish list broadcasts refresh the tab badges, and scanner
 * callbacks open product, web, video or catalog page views.
 */
package com.dradenia.syndeca.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.loopj.android.http.RequestHandle;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.SyndecaScanShop;
import com.dradenia.syndeca.fragment.BackStackFragment;
import com.dradenia.syndeca.fragment.BagFragment;
import com.dradenia.syndeca.fragment.CatalogFragment;
import com.dradenia.syndeca.fragment.CatalogPhoneFragment;
import com.dradenia.syndeca.fragment.CatalogTabletFragment;
import com.dradenia.syndeca.fragment.CatalogVerticalFragment;
import com.dradenia.syndeca.fragment.GuideCoverFragment;
import com.dradenia.syndeca.fragment.GuideFragment;
import com.dradenia.syndeca.fragment.WishListFragment;
import com.dradenia.syndeca.model.BarCodeProductModel;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.IssueModel;
import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.model.PlaylistModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.model.SavedProductItem;
import com.dradenia.syndeca.model.SyndecaModel;
import com.dradenia.syndeca.model.VideoModel;
import com.dradenia.syndeca.service.SyndecaDataService;
import com.dradenia.syndeca.tracking.TrackingService;
import com.dradenia.syndeca.util.ListenableFutureTask;
import com.dradenia.syndeca.util.Logger;

import java.util.List;

public class MainActivity extends SyndecaRoboFragmentActivity implements SyndecaScanShop.ScanShopListener {

	/**
	 * Bundle key under which onSaveInstanceState stores currentTab and onCreate reads it back to
	 * rebuild the tabs.
	 */
	public static final String CURRENT_TAB_KEY = "CURRENT_TAB";

	/**
	 * Supplies the bag and wish list items counted for the badges, and fetches the catalog for an
	 * issue.
	 */
	@Inject
	SyndecaDataService dataService;

	/**
	 * Receives show and close events for the open catalog's issue; stopped in onStop.
	 */
	@Inject
	TrackingService trackingService;

	/**
	 * Refreshes badge counts on bag and wish list update broadcasts; registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver savedItemListener;

	/**
	 * The screen that is showing, saved across recreation. These values are not tab positions; the
	 * get...TabId methods give those. A restored TabScan falls to the default branch in onCreate,
	 * which rebuilds the tabs but selects none.
	 */
	public enum Tabs {

		TabGuide,
		TabCatalog,
		TabWishList,
		TabBag,
		TabScan
		
	}

	/**
	 * The fragment whose tab is showing. hideCurrentFragment hides it before a switch and
	 * showCurrentFragment shows its replacement. It is null when the catalog tab is shown with no
	 * catalog loaded.
	 */
	public BackStackFragment currentFragment;
	/**
	 * The loaded catalog, kept while switching between catalog, cart and wish list so its issue
	 * can be tracked and handed on. showGuide removes it and sets this to null, so the next
	 * catalog is fetched afresh.
	 */
	private CatalogFragment catalogFragment;


	RequestHandle currentGuideRequest;

	/**
	 * When true, setUpOtherTabs appends a Scan tab; onCreate sets it to false.
	 */
	public Boolean shouldShowScan;

	private BroadcastReceiver showCatalogListener;

	/**
	 * Builds the bag and catalog fragments so their own injected fields are filled.
	 */
	@Inject
	Injector injector;

	/**
	 * Container view ids, one per screen, that showTab walks to show one and hide the rest; every
	 * id must exist in activity_main, or findViewById returns null.
	 */
	private int[] tabIds;

	/**
	 * Positions follow the order setUpOtherTabs appends after the home tab at 0. With a cart: 1
	 * catalog, 2 cart, 3 wish list, 4 scan. Without a cart: 1 catalog, 2 wish list, 3 scan.
	 */
	public int getCatalogTabId() {

		return 1;

	}

	public int getBagTabId() {

		// -1 matches no tab position, so without a cart the tab listener's bag branch never fires.
		return shouldShowBag() ? 2 : -1;

	}

	public int getWishListTabId() {

		return shouldShowBag() ? 3 : 2;

	}

	/**
	 * Gives the same position as getScanTabId.
	 */
	public int getValidationTabId() {

		return shouldShowBag() ? 4 : 3;

	}

	public int getScanTabId() {

		return shouldShowBag() ? 4 : 3;

	}
	/**
	 * Gates only the wish list transaction in showWishList. It is true after onCreate and after
	 * onPostResume, and false from onStart until onPostResume and again from onPause on.
	 */
	private Boolean isSafeToCommit = false;


	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		isSafeToCommit = true;

		shouldShowScan = false;

		// Clears any notifications this app has posted each time the main screen is created.
		final NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

		final String locale = getApplicationContext().getResources().getConfiguration().locale.toString();
		Logger.d(getClass().getSimpleName(), "Locale in Main Activity:" + locale);

		tabIds = new int[] {
				R.id.main_activity_tab_wishlist,
				R.id.main_activity_tab_guide,
				R.id.main_activity_tab_bag,
				R.id.main_activity_tab_catalog,
				R.id.main_activity_tab_validation,
				R.id.main_activity_tab_scan
		};

		if(shouldShowScan) {

			tabIds = new int[] {
					R.id.main_activity_tab_wishlist,
					R.id.main_activity_tab_guide,
					R.id.main_activity_tab_bag,
					R.id.main_activity_tab_catalog,
					R.id.main_activity_tab_validation,
					R.id.main_activity_tab_scan
			};

		}


		// Recreated with saved state: rebuild the tabs that were present and show the saved
		// screen. A guide screen had only the home tab, so only that tab is rebuilt.
		if(savedInstanceState != null) {

			final Tabs savedCurrent = (Tabs) savedInstanceState.getSerializable(CURRENT_TAB_KEY);

			if(savedCurrent == Tabs.TabGuide) {

				setUpHomeTab();

			} else {

				setUpHomeTab();
				setUpOtherTabs();

				final ActionBar ab = getActionBar();

				// Each case shows the fragment, then selects its tab. After recreation the
				// fragment manager has restored fragments by tag, so showCatalog(null) finds the
				// existing catalog instead of leaving the container empty.
				switch(savedCurrent) {

					case TabCatalog: {
						showCatalog(null);
						ActionBar.Tab tab = ab.getTabAt(getCatalogTabId());                                        
						ab.selectTab(tab);

						break;
					}
					case TabWishList: {
						showWishList();
						ActionBar.Tab tab = ab.getTabAt(getWishListTabId());                                        
						ab.selectTab(tab);

						break;
					}
					case TabBag: {
						showBag();
						final ActionBar.Tab tab = ab.getTabAt(getBagTabId());                                        
						ab.selectTab(tab);

						break;
					}
					default: {

						// do nothing.
						break;

					}

				}

			}

		} else {

			// Fresh start: only the home tab.
			setUpHomeTab();

		}




		final ActionBar actionBar = getActionBar();
		IntentFilter filter = new IntentFilter();
		filter.addAction(SyndecaDataService.BAG_UPDATE_BROADCAST);
		filter.addAction(SyndecaDataService.WISH_LIST_UPDATE_BROADCAST);

		savedItemListener = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {

				Logger.d("MainActivity", "savedItemListener onReceive");

				// On the guide only the home tab exists; setUpOtherTabs counts the badges when it
				// builds the others.
				if(actionBar.getTabCount() <= getWishListTabId()) {
					return;
				}

				// The cart tab exists only when shouldShowBag is true; otherwise getBagTabId is
				// -1.
				if(shouldShowBag()) {

					Tab bagTab = actionBar.getTabAt(getBagTabId());
					setTabText(bagTab, getResources().getString(R.string.nav_cart), calculateBadgeCount(dataService.getBagItems()));

				}


				final Tab wishlistTab = actionBar.getTabAt(getWishListTabId());
				setTabText(wishlistTab, getResources().getString(R.string.nav_wishlistText), calculateBadgeCount(dataService.getWishList()));
			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(savedItemListener, filter);


		IntentFilter showCatalogFilter = new IntentFilter();
		showCatalogFilter.addAction(GuideCoverFragment.SHOW_CATALOG_INTENT);

		// Sent by the guide cover when a catalog is opened. It appends the other tabs after the
		// home tab, starts loading the catalog named by the intent's issue extra, and selects
		// position 1, the catalog tab.
		this.showCatalogListener = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.d("MainActivity", "showCatalogListener onReceive");
				setUpOtherTabs();

				showCatalog(intent);

				// Selecting the tab also runs the tab listener's showCatalog(null). When no
				// catalog fragment exists yet, that only shows the empty catalog container, and
				// the fetch callback fills it later.
				Tab catalogTab = actionBar.getTabAt(1);

				actionBar.selectTab(catalogTab);

			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(this.showCatalogListener, showCatalogFilter);




	}

	/**
	 * Resets the bar to tab navigation with the home tab alone at position 0.
	 */
	protected void setUpHomeTab() {

		//Tab set up
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.removeAllTabs();

		final TabListener homeListener = new ActionBar.TabListener() {

			@Override
			public void onTabSelected(final Tab tab, final FragmentTransaction ft) {

				// Selecting home while other tabs exist drops them by rebuilding the bar with home
				// alone; the guide is then shown.
				if(actionBar.getTabCount() > 1) {

					showHome();


				}

				showGuide();

			}

			@Override
			public void onTabUnselected(final Tab tab, final FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(final Tab tab, final FragmentTransaction ft) {
			}

		};
		ActionBar.Tab tab = actionBar.newTab()
				.setText(getResources().getString(R.string.nav_home))
				.setIcon(R.drawable.ic_home)
				.setTabListener(homeListener);
		// setTabText reads the text view from the custom view, so the view must be set on the tab
		// before setTabText is called.
		View customTab = getLayoutInflater().inflate(R.layout.view_action_tab, null, false);
		tab.setCustomView(customTab);
		TextView view = (TextView) customTab.findViewById(R.id.view_action_tab_text);
		setTabText(tab, getResources().getString(R.string.nav_home), 0);

		ImageView tabIconView = (ImageView) customTab.findViewById(R.id.view_action_tab_icon);
		tabIconView.setImageResource(R.drawable.ic_home);

		actionBar.addTab(tab);

	}


	/**
	 * The cart is offered unless the esuiteEndpoint_beta string resource is "none", in any letter
	 * case.
	 */
	protected boolean shouldShowBag() {

		return !getString(R.string.esuiteEndpoint_beta).equalsIgnoreCase("none");

	}

	@SuppressLint("InflateParams")
	protected void setUpOtherTabs() {

		Logger.d("MainActivity", "setUpOtherTabs");

		final ActionBar actionBar = getActionBar();

		// Dispatches by position rather than by tab object, so positions must agree with the
		// get...TabId methods.
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {

			@Override
			public void onTabSelected(final Tab tab, final FragmentTransaction ft) {

				if(tab.getPosition() == getCatalogTabId()) {

					showCatalog(null);

				} else if(tab.getPosition() == getBagTabId()) {

					showBag();

				} else if(tab.getPosition() == getWishListTabId()) {

					showWishList();

				} else if(tab.getPosition() == getScanTabId()) {

					showScan();

				}

			}

			@Override
			public void onTabUnselected(final Tab tab, final FragmentTransaction ft) {

			}

			@Override
			public void onTabReselected(final Tab tab, final FragmentTransaction ft) {

				// show scan regardless
				if(tab.getPosition() == getScanTabId()) {

					showScan();

				}

			}

		};

		// add tab for each fragment
		String[] tabNames;
		int[] tabIcons;
		int[] tabBadges;

		// Names, icons and badges are parallel arrays, one entry per tab in position order; the
		// catalog and scan tabs carry no badge.
		if(shouldShowBag()) {

			tabNames = new String[] { getResources().getString(R.string.nav_eCatalog), getResources().getString(R.string.nav_cart), getResources().getString(R.string.nav_wishlistText) };
			tabIcons = new int[] { R.drawable.ic_catalog, R.drawable.ic_bag, R.drawable.ic_wish_list };
			tabBadges = new int[] { 0, calculateBadgeCount(dataService.getBagItems()), calculateBadgeCount(dataService.getWishList()) };

		} else {

			tabNames = new String[] { getResources().getString(R.string.nav_eCatalog), getResources().getString(R.string.nav_wishlistText) };
			tabIcons = new int[] { R.drawable.ic_catalog, R.drawable.ic_wish_list };
			tabBadges = new int[] { 0, calculateBadgeCount(dataService.getWishList()) };

		}

		// The scan variants replace the arrays above with the same entries plus a trailing Scan
		// tab.
		if(shouldShowScan) {

			if(shouldShowBag()) {

				tabNames = new String[] { getResources().getString(R.string.nav_eCatalog), getResources().getString(R.string.nav_cart), getResources().getString(R.string.nav_wishlistText),  "Scan" };
				tabIcons = new int[] { R.drawable.ic_catalog, R.drawable.ic_bag, R.drawable.ic_wish_list, R.drawable.ic_scan };
				tabBadges = new int[] { 0, calculateBadgeCount(dataService.getBagItems()), calculateBadgeCount(dataService.getWishList()), 0 };

			} else {

				tabNames = new String[] { getResources().getString(R.string.nav_eCatalog), getResources().getString(R.string.nav_wishlistText),  "Scan" };
				tabIcons = new int[] { R.drawable.ic_catalog, R.drawable.ic_wish_list, R.drawable.ic_scan };
				tabBadges = new int[] { 0, calculateBadgeCount(dataService.getWishList()), 0 };

			}

		}

		// Appends after whatever tabs already exist, normally only home; each tab gets the
		// view_action_tab layout that setTabText writes to.
		for(int i = 0; i < tabNames.length; i++) {

			final ActionBar.Tab tab = actionBar.newTab()
					.setText(calculateTabText(tabNames[i], tabBadges[i]))
					.setIcon(tabIcons[i])
					.setTabListener(tabListener);

			View customTab = getLayoutInflater().inflate(R.layout.view_action_tab, null, false);
			tab.setCustomView(customTab);
			TextView view = (TextView) customTab.findViewById(R.id.view_action_tab_text);
			setTabText(tab, tabNames[i], tabBadges[i]);

			ImageView tabIconView = (ImageView) customTab.findViewById(R.id.view_action_tab_icon);
			tabIconView.setImageResource(tabIcons[i]);



			actionBar.addTab(tab);

		}

	}

	/**
	 * Writes to the custom view's text, since a tab with a custom view displays that view rather
	 * than its own text.
	 */
	protected void setTabText(final Tab tab, final String name, final int badge) {

		final TextView tabText = (TextView) tab.getCustomView().findViewById(R.id.view_action_tab_text);
		tabText.setText(calculateTabText(name, badge));

	}

	/**
	 * Appends the badge only when it is positive: ("Cart", 3) gives "Cart (3)" and ("Cart", 0)
	 * gives "Cart".
	 */
	protected String calculateTabText(final String name, final int badge) {

		return (badge > 0) ? String.format("%s (%d)", name, badge) : name;
	}


	/**
	 * Only visibility changes; the other containers keep their fragments, so switching back reuses
	 * them.
	 */
	protected void showTab(int tabId) {

		for(final int t: this.tabIds) { 

			if(t == tabId) {

				findViewById(t).setVisibility(View.VISIBLE);
			
			} else {
				
				findViewById(t).setVisibility(View.INVISIBLE);
			
			}

		}

	}

	/**
	 * Opens the scanner with this activity as context and as listener; results come back through
	 * the ScanShopListener methods below.
	 */
	protected void showScan() {
		SyndecaScanShop.scan(this, this, true);
	}

	/**
	 * A code that the scan found without a catalog: a bar code product opens its web page and a
	 * video plays. Leaving the scan (TYPE_NONE) and other items do nothing here.
	 */
	@Override
	public void onItemSelected(int type, SyndecaModel selectedItem) {
		if (selectedItem instanceof BarCodeProductModel) {
			onUrlSelected(((BarCodeProductModel) selectedItem).productURL);
		}
		else if (selectedItem instanceof PlaylistModel) {
			// A video plays as WidgetAdapter plays it without a listener: the first size that
			// has an mp4, in VideoActivity.
			VideoModel video = ((PlaylistModel) selectedItem).getFirstVideoModel(VideoModel.VideoFormat.mp4);
			if (video != null) {
				startActivity(new Intent(this, VideoActivity.class).putExtra("url", video.url)
						.putExtra("playlistId", selectedItem.ID));
			}
		}
	}

	/**
	 * A product found within a catalog opens ProductActivity with both the product and its catalog
	 * as extras.
	 */
	@Override
	public void onItemSelected(int type, SyndecaModel selectedItem, CatalogModel catalog) {
		if (selectedItem instanceof ProductModel) {
			final Intent product = new Intent(this, ProductActivity.class);
			product.putExtra("product", selectedItem);
			product.putExtra("catalog", catalog);
			startActivity(product);
		}
	}

	/**
	 * Needs a loaded catalog fragment, which is retargeted to the page's catalog.
	 */
	@Override
	public void onPageSelected(PageModel page, CatalogModel catalog) {
		showCatalog(null, page, catalog);
	}

	@Override
	public void onUrlSelected(String url) {
		final Intent web = new Intent(this, WebActivity.class);
		web.putExtra("initial_url", url);
		startActivity(web);
	}

	/**
	 * Scanner errors are shown as a long toast.
	 */
	@Override
	public void onError(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Tracks the visit against the open catalog's issue and sends it at once. The fragment is
	 * created once and found again by its tag. If isSafeToCommit is false, the fragment is never
	 * added: showCurrentFragment skips it, and the next call creates another.
	 */
	protected void showWishList() {
		Logger.d("MainActivity", "showWishList");
		
		if(catalogFragment != null) {
			this.trackingService.trackShowWishList(catalogFragment.issue);
			this.trackingService.fireTrackingManually();
		}
		
		hideCurrentFragment();

		WishListFragment wishlistFragment = (WishListFragment) getSupportFragmentManager().findFragmentByTag("wishlist");
		if(wishlistFragment == null) {

			final android.support.v4.app.FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

			wishlistFragment = null == wishlistFragment ? new WishListFragment() : wishlistFragment;
			trans.replace(R.id.main_activity_tab_wishlist, wishlistFragment, "wishlist");
			if(this.isSafeToCommit){

				trans.commit();
			}
		}
		if(catalogFragment != null){
			// Gives the wish list the open catalog's issue on every visit, so it follows the
			// latest catalog.
			wishlistFragment.setIssue(catalogFragment.issue);
		}
		showTab(R.id.main_activity_tab_wishlist);


		currentFragment = wishlistFragment;
		showCurrentFragment();
		wishlistFragment.reloadWishlistPage();
		currentTab = Tabs.TabWishList;

	}

	/**
	 * Same flow as showWishList, but the bag fragment comes from the injector and its transaction
	 * is committed whatever isSafeToCommit holds.
	 */
	protected void showBag() {
		Logger.d("MainActivity", "showBag");

		if(catalogFragment != null) {
			this.trackingService.trackShowCart(catalogFragment.issue);
		}
		hideCurrentFragment();

		BagFragment bagFragment = (BagFragment) getSupportFragmentManager().findFragmentByTag("bag");
		if(bagFragment == null) {


			final android.support.v4.app.FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

			bagFragment = injector.getInstance(BagFragment.class);
			trans.replace(R.id.main_activity_tab_bag, bagFragment, "bag");
			trans.commit();
		}
		showTab(R.id.main_activity_tab_bag);

		currentFragment = bagFragment;
		showCurrentFragment();
		currentTab = Tabs.TabBag;

	}

	/**
	 * Closing the catalog: it is tracked against its issue, then the catalog fragment is removed
	 * and forgotten so a later catalog is fetched again. The previous fragment is not hidden here;
	 * showTab makes its container invisible.
	 */
	protected void showGuide() {
		Logger.d("MainActivity", "showGuide");
		if(catalogFragment != null) {

			if(catalogFragment.issue != null) {
				this.trackingService.trackCloseCatalog(catalogFragment.issue);
			}

		}

		GuideFragment guideFragment = (GuideFragment) getSupportFragmentManager().findFragmentByTag("guide");
		if(guideFragment == null) {

			final android.support.v4.app.FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

			guideFragment = new GuideFragment();
			trans.replace(R.id.main_activity_tab_guide, guideFragment, "guide");
			trans.commit();

		}

		if(catalogFragment != null) {

			Log.d("Main Activity","Removing catalog Fragment");
			getSupportFragmentManager().beginTransaction().remove(catalogFragment).commit();
			catalogFragment = null;

		}
		showTab(R.id.main_activity_tab_guide);

		currentFragment = guideFragment;
		showCurrentFragment();
		currentTab = Tabs.TabGuide;

	}

	/**
	 * Last screen shown; each show method writes it and onSaveInstanceState saves it.
	 */
	public Tabs currentTab;

	/**
	 * The commit throws IllegalStateException once state has been saved. That case is only logged,
	 * and the fragment stays unhidden.
	 */
	public void hideCurrentFragment() {

		Logger.d("MainActivity", "hideCurrentFragment");
		if(currentFragment != null) {
			try {

				getSupportFragmentManager().beginTransaction().hide((Fragment) currentFragment).commit();

			} catch (IllegalStateException exc ) {
				Logger.d("MainActivity", "hideCurrentFragment IllegalStateException");

			}

		}

	}

	/**
	 * Shows only fragments already added. A fragment just committed is usually not added yet
	 * because commit runs later, but a newly added fragment starts visible.
	 * commitAllowingStateLoss keeps this from failing after state is saved.
	 */
	private void showCurrentFragment() {

		Logger.d("MainActivity", "showCurrentFragment");
		if(currentFragment != null) {

			Fragment f = (Fragment) currentFragment;
			if(f.isAdded()) {
				getSupportFragmentManager().beginTransaction().show((Fragment) currentFragment).commitAllowingStateLoss();

			}

		}

	}

	/**
	 * Leaves only the home tab; setUpHomeTab itself removes the tabs as well.
	 */
	protected void showHome() {

		ActionBar bar = getActionBar();
		bar.removeAllTabs();
		setUpHomeTab();

	}

	/**
	 * A null intent switches to the catalog already held, if any. An intent loads the issue it
	 * names, unless a catalog fragment is already in the fragment manager; that fragment is then
	 * shown and the intent is not used.
	 */
	protected void showCatalog(final Intent intent) {
		
		Logger.d("MainActivity", "showCatalog");

		if(intent == null && catalogFragment != null) {

			// Already showing the catalog: nothing to do.
			if(catalogFragment != null && currentFragment != catalogFragment) {

				hideCurrentFragment();
				showTab(R.id.main_activity_tab_catalog);
				currentFragment = catalogFragment;
				showCurrentFragment();
				currentTab = Tabs.TabCatalog;

			}

		} else {
			hideCurrentFragment();

			catalogFragment = (CatalogFragment) getSupportFragmentManager().findFragmentByTag("catalog");
			if(catalogFragment == null) {

				Logger.d("MainActivity", "showCatalog intent is null " + (intent == null));
				// No catalog and nothing to load: the catalog container is shown empty and
				// currentFragment becomes null.
				if(intent == null) {

					showTab(R.id.main_activity_tab_catalog);

					currentFragment = catalogFragment;
					showCurrentFragment();
					currentTab = Tabs.TabCatalog;

				} else {

					// The fetch is asynchronous, and until completed runs, the fragment hidden
					// above stays hidden.
					dataService.fetchCatalog((IssueModel) intent.getSerializableExtra("com.dradenia.syndeca.extras.issue"), new ListenableFutureTask<CatalogModel>() {

						@Override
						public void completed(CatalogModel result) {
							super.completed(result);

							if(this != null) {

								final android.support.v4.app.FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

								// Vertical catalogs get their own fragment; the others pick the
								// tablet or phone layout in createCatalogFragment.
								if(result.isVertical)
									catalogFragment = createVerticalCatalogFragment();
								else
									catalogFragment = createCatalogFragment();

								catalogFragment.catalog = result;

								if(intent != null) {

									// The intent's extras become the fragment's arguments, handing
									// it the issue and whatever else the guide cover sent.
									catalogFragment.setArguments(intent.getExtras());

								}
								trans.replace(R.id.main_activity_tab_catalog, catalogFragment, "catalog");
								// Committed and shown even while the activity is paused or stopped,
								// so the catalog is there when it comes back.
								trans.commitAllowingStateLoss();
								showTab(R.id.main_activity_tab_catalog);
								currentFragment = catalogFragment;
								showCurrentFragment();
								currentTab = Tabs.TabCatalog;

							}
						}

						// On failure, currentFragment still points at the fragment hidden above
						// and a toast is shown; no tab state changes.
						@Override
						public void error(Throwable e) {
							super.error(e);

							Log.e("CatalogFragment", e.getMessage(), e);
							Toast.makeText(MainActivity.this, "Error retrieving catalog", Toast.LENGTH_LONG).show();
						}
					});
				}		

			} else {

				showTab(R.id.main_activity_tab_catalog);
				currentFragment = catalogFragment;
				showCurrentFragment();
				currentTab = Tabs.TabCatalog;

			}

		}

	}

	/**
	 * catalogFragment, pageModel and catalogModel must all be non-null. The fragment is retargeted
	 * to catalogModel and turned to pageModel's page number without switching tabs.
	 */
	protected void showCatalog(final Intent intent, final PageModel pageModel, final CatalogModel catalogModel) {
		Logger.d("MainActivity", "showCatalog");
		Log.d("showCatalog catalog", catalogModel.ID);

		catalogFragment.setCatalog(catalogModel);
		catalogFragment.navigateToPage(pageModel.pageNumber);

	}

	protected CatalogFragment createVerticalCatalogFragment() {

		return injector.getInstance(CatalogVerticalFragment.class);

	}

	/**
	 * The isTablet resource bool picks the tablet or phone catalog layout.
	 */
	protected CatalogFragment createCatalogFragment() {

		return getResources().getBoolean(R.bool.isTablet) ? injector.getInstance(CatalogTabletFragment.class) : injector.getInstance(CatalogPhoneFragment.class);

	}


	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Logger.d(this.getClass().getSimpleName(), "onOptionsItemSelected");

		final int itemId = item.getItemId();
		// The catalog_scan item opens the scanner; every item still goes on to the superclass.
		if (itemId == R.id.catalog_scan) {


			showScan();

		} 

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {

		// For request 68, a non-OK result also reaches the superclass before the restart.
		if(resultCode != RESULT_OK && requestCode == 68) {

			super.onActivityResult(requestCode, resultCode, data);

		}

		// request code of the settings screen: restart to apply changes
		if(requestCode == 68) {

			this.finish();
			final Intent restart = new Intent(this, getClass());
			startActivity(restart);

		} else {

			// Other results go to the catalog fragment, so one must be loaded when such a result
			// arrives.
			catalogFragment.onActivityResult(requestCode, resultCode, data);
			super.onActivityResult(requestCode, resultCode, data);

		}

	}

	@Override
	public void onBackPressed() {
		Logger.d(this.getClass().getSimpleName(), "onBackPressed");

		this.trackingService.fireTrackingManually();

		// The current fragment gets first claim on back. If it declines, any screen but the guide
		// returns to the home tab, whose listener shows the guide; on the guide, back closes the
		// activity.
		if(currentFragment != null) {

			boolean handled = this.currentFragment.onBackPressed();
			Logger.d(this.getClass().getSimpleName(), "onBackPressed handled = " + handled);

			if(handled == false) {

				if(!(currentFragment instanceof GuideFragment)) {

					final ActionBar actionBar = getActionBar();
					actionBar.selectTab(actionBar.getTabAt(0));

				} else {

					super.finish();

				}

			}

		} else {

			super.onBackPressed();

		}

	}

	@Override
	protected void onStop() {
		this.isSafeToCommit = false;

		// Stops tracking whenever the screen leaves view.
		this.trackingService.stopTracking();

		super.onStop();

	}
	
	@Override
	protected void onStart() {

		super.onStart();
		this.isSafeToCommit = false;
		
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(CURRENT_TAB_KEY, this.currentTab);

	}
	@Override
	protected void onDestroy() {
		this.isSafeToCommit = false;
		// Unregisters both receivers so broadcasts no longer reach this activity, then drops the
		// fragment references.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.savedItemListener);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.showCatalogListener);
		this.currentFragment = null;
		this.catalogFragment = null;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		this.isSafeToCommit = false;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		this.isSafeToCommit = false;
		super.onResume();
	}
	
	@Override
	protected void onPostResume() {
		// Only after this post-resume step does showWishList commit its transaction again.
		this.isSafeToCommit = true;
		super.onPostResume();
	}
	
	/**
	 * Sums quantities, not entries: items with quantities 2 and 1 give 3. An empty list gives 0,
	 * which calculateTabText shows as no count.
	 */
	protected int calculateBadgeCount(final List<? extends SavedProductItem> items) {

		int retVal = 0;
		for(SavedProductItem item : items) {

			retVal += item.quantity;

		}

		return retVal;
	}
}
