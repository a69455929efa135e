/*
 * Shows a catalog on tablets as a swipeable pager of page fragments, with a side panel that lists
 * the products on the visible page or spread and a detail view for one product. Selecting a page
 * rebuilds the panel list from the page elements, fetches that page's products from the data
 * service, and swaps matching elements for the fetched products; list clicks and element
 * broadcasts then go through goToElementModel or showProduct. The panel slides between a hidden
 * left margin and zero, and its showing and expanded flags drive the options menu through
 * invalidateOptionsMenu. The catalog, pager position, layout orientation, panel flags, selected
 * product and fetched products are saved with the instance state and reapplied once, at the first
 * global layout. Sharing, the table of contents and page navigation convert between pager items
 * and catalog page numbers, which pair up per item in landscape unless the catalog forces single
 * pages.
 */
package com.dradenia.syndeca.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.NetworkOnMainThreadException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.activity.TableOfContentsActivity;
import com.dradenia.syndeca.activity.VideoPlayerActivity;
import com.dradenia.syndeca.adapter.CatalogTabletPagerAdapter;
import com.dradenia.syndeca.config.SyndecaConfiguration;
import com.dradenia.syndeca.model.BagItem;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.ElementModel;
import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.model.PlaylistModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.model.SyndecaModel;
import com.dradenia.syndeca.model.WidgetModel;
import com.dradenia.syndeca.model.WishListItem;
import com.dradenia.syndeca.service.ApiSyndecaDataService;
import com.dradenia.syndeca.util.BuildConfig;
import com.dradenia.syndeca.util.DeviceDisplay;
import com.dradenia.syndeca.util.ListenableFutureTask;
import com.dradenia.syndeca.util.Logger;
import com.dradenia.syndeca.view.DisableViewPager;
import com.dradenia.syndeca.view.RemoteImageView;
import com.dradenia.syndeca.widget.ProductArrayAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Extends CatalogFragment, which supplies catalog, dataService, trackingService, guide, issue and
 * the request keys used here; this class adds the tablet pager, the product panel and their state
 * handling.
 */
public class CatalogTabletFragment extends CatalogFragment {

    /**
     * Bundle keys used by onSaveInstanceState and read back in the first onGlobalLayout; the
     * trailing comments give the stored value types.
     */
    private final static String CATALOG_CACHED_PRODUCTS_KEY = "CATALOG_CACHED_PRODUCTS_KEY"; // ArrayList<ProductModel>
    private final static String CATALOG_SELECTED_PRODUCT_KEY = "CATALOG_SELECTED_PRODUCT_KEY"; // ProductModel
    private final static String SHOW_PRODUCT_PANEL_KEY = "SHOW_PRODUCT_PANEL_KEY"; // bool
    private final static String PRODUCT_PANEL_EXPANDED_KEY = "PRODUCT_PANEL_EXPANDED_KEY"; // bool
    /**
     * Whether the product panel is visible; the setter changes the panel's visibility, and the
     * options menu reads this flag for its show or hide title.
     */
    public boolean mIsShowingProductsPanel = false;
    /**
     * Pager item last passed to selectPage, kept so that the next selection can stop video on the
     * page it leaves.
     */
    int currentPage = 0;

    public boolean getIsShowingProductsPanel() {
        Logger.d(getClass().getSimpleName(), "getIsShowingProductsPanel: " + mIsShowingProductsPanel);
        return mIsShowingProductsPanel;
    }

    @Inject
    SyndecaConfiguration configuration;

    // TODO : WEB_PDP: The WebView to replace the Native PDP
    public WebView mWebView;
    public boolean mIsProductPanelExpanded = false;

    /**
     * Stores the flag first, so it holds even before a view exists; the panel's visibility changes
     * only when the view is present. The menu is always invalidated so that onCreateOptionsMenu
     * rebuilds the show or hide title.
     */
    public void setIsShowingProductsPanel(boolean showing) {
        Logger.d(getClass().getSimpleName(), "setIsShowingProductsPanel(" + showing + ")");
        mIsShowingProductsPanel = showing;
        View view = getView();
        if (view != null) {
            View productPanel = view.findViewById(R.id.fragment_page_tablet_product_panel);
            if (mIsShowingProductsPanel) {
                productPanel.setVisibility(View.VISIBLE);
            } else {
                productPanel.setVisibility(View.GONE);
            }
        }

        getActivity().invalidateOptionsMenu();
    }

    public boolean getIsProductPanelExpanded() {
        Logger.d(getClass().getSimpleName(), "getIsProductPanelExpanded: " + mIsProductPanelExpanded);
        return mIsProductPanelExpanded;
    }

    /**
     * Animates only when the value changes, and before the field is updated, so the animation
     * starts from the panel's current margin. Repeating the current value does nothing but store
     * it.
     */
    public void setIsProductPanelExpanded(boolean expanded) {
        Logger.d(getClass().getSimpleName(), "setIsProductPanelExpanded(" + expanded + ")");
        if (expanded != mIsProductPanelExpanded) {
            expandOrContractProductPanel(expanded);
            getActivity().invalidateOptionsMenu();
        }
        mIsProductPanelExpanded = expanded;
    }

    DisableViewPager pager;
    ProgressBar spinner;
    BroadcastReceiver disablePagingReceiver;
    BroadcastReceiver showProductReceiver;
    ArrayList<ProductModel> cachedProducts;

    /**
     * Clears the page listener and the view references, and unregisters both local receivers that
     * onCreate registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (pager != null) {
            pager.setOnPageChangeListener(null);
        }
        pager = null;

        spinner = null;

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(disablePagingReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(showProductReceiver);
    }


    /**
     * Registers two local broadcast receivers for the fragment's whole life, from onCreate to
     * onDestroy, so they keep working while the view is recreated. The receivers read pager at
     * call time and skip the work when it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(getClass().getSimpleName(), "onCreate");

        IntentFilter pagerFilter = new IntentFilter();
        pagerFilter.addAction(DisableViewPager.VIEW_PAGER_DISABLE_NOTIFICATION);
        pagerFilter.addAction(DisableViewPager.VIEW_PAGER_ENABLE_NOTIFICATION);
        // Turns swiping on or off on the pager when one of the two pager notifications arrives;
        // with no pager, the broadcast is ignored.
        disablePagingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Logger.d(CatalogTabletFragment.class.getSimpleName(), "disablePagingReceiver onReceive");

                if (pager != null) {
                    if (intent.getAction().equals(DisableViewPager.VIEW_PAGER_DISABLE_NOTIFICATION)) {
                        pager.setPagingEnabled(false);
                    } else if (intent.getAction().equals(DisableViewPager.VIEW_PAGER_ENABLE_NOTIFICATION)) {
                        pager.setPagingEnabled(true);
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(disablePagingReceiver, pagerFilter);


        IntentFilter showProductFilter = new IntentFilter();
        showProductFilter.addAction("SHOW_ELEMENT_NOTIFICATION");
        // Routes an element sent in the notification's extra to goToElementModel, the same path as
        // tapping an element in the product list.
        showProductReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(CatalogTabletFragment.class.getSimpleName(), "showProductReceiver: onReceive");
                ElementModel em = (ElementModel) intent.getSerializableExtra("SHOW_ELEMENT_NOTIFICATION_KEY");
                goToElementModel(em);
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(showProductReceiver, showProductFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Logger.d(getClass().getSimpleName(), "onCreateView");

        final View view = inflater.inflate(R.layout.fragment_catalog_tablet, container, false);

        pager = (DisableViewPager) view.findViewById(R.id.catalog_pager);
        // The pager does not save its own state; the fragment stores and restores the current item
        // itself, converting it when orientation changes.
        pager.setSaveEnabled(false);
        // Keeps one page fragment on each side of the current one alive.
        pager.setOffscreenPageLimit(1);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Logger.d(CatalogTabletFragment.class.getSimpleName(), "onPageSelected(" + position + ")");
                selectPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        spinner = (ProgressBar) view.findViewById(R.id.catalog_download_spinner);

        CatalogTabletPagerAdapter adpt = new CatalogTabletPagerAdapter(getChildFragmentManager());
        // Records the orientation the adapter lays items out for; onSaveInstanceState saves this
        // value to compare on restore.
        adpt.orientation = getResources().getConfiguration().orientation;
        pager.setAdapter(adpt);

        // On a fresh start, or a restore that saved no catalog, an already assigned catalog is
        // shown directly; otherwise one is requested. Saved state is handled after layout.
        if (savedInstanceState == null || !savedInstanceState.containsKey("CATALOG_MODEL_KEY")) {
            if (catalog != null) {
                setCatalog(catalog);
            } else {
                updateCatalog();
            }
        }

        /*
         * The Catalog Page positioning logic
         */

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Logger.d(CatalogTabletFragment.class.getSimpleName(), "ViewTreeObserver: onGlobalLayout");
                // Places the panel at its hidden margin now that the container has a measured
                // width; before layout, getMeasuredWidth would be zero.
                LinearLayout pp = (LinearLayout) view.findViewById(R.id.fragment_page_tablet_product_panel);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) pp.getLayoutParams();
                lp.leftMargin = getHiddenProductLeftMargin(container);
                pp.setLayoutParams(lp);

                if (savedInstanceState != null && savedInstanceState.containsKey("CATALOG_MODEL_KEY")) {
                    CatalogModel savedCatalog = (CatalogModel) savedInstanceState.getSerializable(
                            "CATALOG_MODEL_KEY");
                    final int savedIndex = savedInstanceState.getInt("CATALOG_PAGE_INDEX_KEY", 0);
                    // Passing false skips setCatalog's selectPage(0), so page 0 is not tracked and
                    // listed before the saved page is applied below. A saved item 0 passes true:
                    // setCurrentItem(0) selects nothing on a pager that is already on item 0.
                    if (savedCatalog != null)
                        setCatalog(savedCatalog, savedIndex == 0);

                    // set up the pager based on how indexing differs between the orientations
                    // the model index is the pager index when you are in portrait and its inverselogic x/2 for the PageIndex in landscape
                    int originalOrientation = savedInstanceState.getInt(
                            "CATALOG_PAGE_INDEX_ORIENTATION_KEY", 0);
                    // The saved index can be reused when the orientation is unchanged, or when the
                    // catalog forces single pages and items map one to one with pages in both
                    // orientations.
                    if ((getResources().getConfiguration().orientation == originalOrientation)
                            || catalog.forceSinglePage) {
                        pager.setCurrentItem(savedIndex, false);
                    } else {
                        // a bit of a pager hack, we have to page up or down depending on which orientation it was in
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            // Portrait item to landscape item, e.g. saved item 5 gives ceil(2.5) =
                            // 3, and item 0 stays 0.
                            int newIndex = (int) Math.ceil(savedIndex / 2.0);
                            pager.setCurrentItem(newIndex, false);
                        } else { // PORTRAIT CODE
                            // Landscape item to portrait item, e.g. saved item 3 gives 5; item 0
                            // would give -1, so it is clamped to 0.
                            int newIndex = Math.max(0, (savedIndex * 2) - 1);
                            pager.setCurrentItem(newIndex, false);
                        }
                    }

                    // Shows the panel before expanding it, and only expands it if it was shown;
                    // the expand animation starts from the hidden margin set above.
                    boolean savedIsProductPanelShowing = savedInstanceState.getBoolean(SHOW_PRODUCT_PANEL_KEY);
                    boolean savedIsProductPanelExpanded = savedInstanceState.getBoolean(PRODUCT_PANEL_EXPANDED_KEY);
                    if (savedIsProductPanelShowing) {
                        setIsShowingProductsPanel(true);
                        if (savedIsProductPanelExpanded) {
                            setIsProductPanelExpanded(true);
                        }
                    }

                    // Reapplies the saved fetch result to the list built by setCatalog or by the
                    // page selection that setCurrentItem triggered, without fetching again.
                    ArrayList<ProductModel> oldCache = (ArrayList<ProductModel>) savedInstanceState.getSerializable(CATALOG_CACHED_PRODUCTS_KEY);
                    if (oldCache != null) {
                        cachedProducts = oldCache;
                        processFetchProductsResult(cachedProducts);
                    }

                    // showProduct also expands the panel, so a restored selection opens the detail
                    // view even when the expanded flag was not saved as true.
                    ProductModel pm = (ProductModel) savedInstanceState.getSerializable(CATALOG_SELECTED_PRODUCT_KEY);
                    if (pm != null) {
                        showProduct(pm);
                    }
                } else if (catalog != null) {
                    // A catalog assigned before the view existed was set in onCreateView, where
                    // setCatalog could not select page 0 yet.
                    selectPage(0);
                }

                view.getViewTreeObserver().removeOnGlobalLayoutListener(this); //So this is only called once
            }
        });

        // TODO : WEB_PDP: Potentially The WebView to replace the Native PDP
        if (configuration.shouldShowWebPDP) {
            RelativeLayout detailsContainer = (RelativeLayout) view.findViewById(R.id.fragment_page_product_details);
            LinearLayout productPanel = (LinearLayout) view.findViewById(R.id.fragment_page_tablet_product_panel);

            detailsContainer.removeAllViews();
            mWebView = new WebView(getContext());
            mWebView.setWebViewClient(new WebViewClient());
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);

            mWebView.setWebChromeClient(new WebChromeClient());

            detailsContainer.addView(mWebView, 0);
        }

        return view;
    }

    /**
     * Rebuilds the product list for the given pager item, starts the product fetch for its left
     * page, stops video on the previously selected item, and sends view tracking. Nothing happens
     * before the pager exists.
     */
    protected void selectPage(int position) {
        Logger.d(CatalogTabletFragment.class.getSimpleName(), "selectPage(" + position + ") currentPage " + currentPage);

        if (pager != null) {
            CatalogTabletPagerAdapter adpt = (CatalogTabletPagerAdapter) pager.getAdapter();
            // Each pager item is a PageTabletFragment with a left page and, for a spread, a right
            // page.
            PageTabletFragment ptf = (PageTabletFragment) adpt.getItem(position);

            final List<Object> products = new ArrayList<>();
            products.addAll(ptf.left.getUniqueElements());
            if (ptf.right != null) {
                products.addAll(ptf.right.getUniqueElements());
            }
            // remove duplicates
            Set<Object> set = new HashSet<>(products);
            // The HashSet drops elements that appear on both pages, but it does not keep their
            // order, so the list order may differ from the order on the pages.
            List<Object> mUniqueProducts = new ArrayList<>(set);
            ListView productListView = (ListView) getView().findViewById(R.id.fragment_page_products_list);
            ProductArrayAdapter productArrayAdapter = new ProductArrayAdapter(productListView.getContext(), R.layout.listview_product_preview, R.id.model_label, mUniqueProducts, catalog);

            productListView.setAdapter(productArrayAdapter);
            // Only the left page is passed; fetchProducts requests a two-page range starting
            // there, so a spread's right page is covered as well.
            fetchProducts(ptf.left);
            getActivity().invalidateOptionsMenu();
            // Stops video on the item being left before currentPage moves on; on the first call,
            // currentPage is 0, the same as the new item when starting on page 0.
            PageTabletFragment previousPtf = (PageTabletFragment) adpt.getItem(currentPage);
            previousPtf.left.stopVideo();
            if (previousPtf.right != null) {
                previousPtf.right.stopVideo();
            }
            currentPage = position;

            ptf.left.trackWidgetView(catalog.ID);

            // A single page and a spread are tracked differently; in both cases each page's widget
            // view is tracked first.
            if (ptf.right == null) {
                trackingService.trackViewPage(catalog, ptf.left);
            } else {
                ptf.right.trackWidgetView(catalog.ID);
                trackingService.trackViewPageSpread(catalog, ptf.left);
            }

            trackingService.fireTrackingManually();
        }
    }

    /**
     * Swaps in the fetched products for the list's elements and installs the click handler. It
     * does nothing when there is no view or no list adapter, for example when the result arrives
     * after the view is gone.
     */
    protected void processFetchProductsResult(ArrayList<ProductModel> result) {

        Logger.d(getClass().getSimpleName(), "processFetchProductResult");
        if (getView() != null) {

            final ListView productsListView = (ListView) getView().findViewById(R.id.fragment_page_products_list);
            ProductArrayAdapter adpt = (ProductArrayAdapter) productsListView.getAdapter();
            if (adpt != null) {
                // For each fetched product, every element whose productID matches the product ID,
                // ignoring case, is replaced in place at the same index, and the product keeps the
                // element in sourceElementModel. Items that were already replaced are
                // ProductModels and are skipped by the type check.
                for (int index = 0; index < result.size(); index++) {
                    ProductModel product = result.get(index);
                    List<SyndecaModel> models = adpt.objects;
                    for (int i = 0; i < models.size(); i++) {
                        if (ElementModel.class.isAssignableFrom(models.get(i).getClass())) {
                            ElementModel old = (ElementModel) models.get(i);
                            Logger.d(getClass().getSimpleName(), "processFetchProductResult models.get(" + i + ") = " + old.toString());
                            if ((old.productID != null) && (old.productID.equalsIgnoreCase(product.ID))) {
                                models.remove(i);
                                product.sourceElementModel = old;
                                models.add(i, product);
                                adpt.notifyDataSetChanged();
                            }
                        }
                    }
                }


                // Refreshes the list even when nothing matched, such as with an empty result.
                adpt.notifyDataSetChanged();

                // ProductListPanel:
                productsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Logger.d(CatalogTabletFragment.class.getSimpleName(), "ProductListView: onItemClick(" + i + ")");
                        Class<ProductModel> productClass = ProductModel.class;
                        ProductArrayAdapter adpt = ((ProductArrayAdapter) (productsListView.getAdapter()));
                        if (productClass.isAssignableFrom(adpt.getItem(i).getClass())) {
                            Logger.d(CatalogTabletFragment.class.getSimpleName(), "ProductListView: onItemClick(" + i + ") product");
                            showProduct(((ProductModel) adpt.getItem(i)));


                            CatalogTabletPagerAdapter ctpa = (CatalogTabletPagerAdapter) pager.getAdapter();
                            PageTabletFragment ptf = (PageTabletFragment) ctpa.getItem(pager.getCurrentItem());
                            ArrayList<PageModel> pages = new ArrayList<>();
                            pages.add(ptf.left);
                            // On a single page, right is null and is still added to the list
                            // passed to tracking.
                            pages.add(ptf.right);
                            trackingService.trackViewProduct(catalog, pages, (ProductModel) (adpt.getItem(i)));

                            trackingService.fireTrackingManually();
                        } else if (ElementModel.class.isAssignableFrom(adpt.getItem(i).getClass())) {
                            Logger.d(CatalogTabletFragment.class.getSimpleName(), "ProductListView: onItemClick(" + i + ") element");
                            ElementModel em = ((ElementModel) (adpt.getItem(i)));
                            goToElementModel(em);
                        }


                    }
                });
            }
        }
    }

    /**
     * Acts on an element by type: a link opens its URL or its page, a product reveals the panel
     * and scrolls to it, and a widget starts the video player. The current pager item supplies the
     * pages used for tracking and for the video's page ID.
     */
    protected void goToElementModel(ElementModel em) {
        Logger.d(getClass().getSimpleName(), "goToElementModel em = " + em.toString());
        CatalogTabletPagerAdapter adpt = (CatalogTabletPagerAdapter) pager.getAdapter();
        PageTabletFragment ptf = (PageTabletFragment) adpt.getItem(pager.getCurrentItem());
        PageModel left = ptf.left;

        if (em.type == ElementModel.ElementType.link) {
            // A URL takes precedence over a page reference; the page string is parsed as an
            // integer page number for navigateToPage.
            if (em.url != null) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(em.url));
                startActivity(browserIntent);
            }
            else if (em.page != null) {
                navigateToPage(Integer.parseInt(em.page));
            }

            trackingService.trackClickLink(catalog, left, em);
            trackingService.fireTrackingManually();

        } else if (em.type == ElementModel.ElementType.product) {
            // Reveals the panel without expanding it, then looks for the list item whose ID equals
            // the element's productID exactly, which can be either a fetched product or an
            // unresolved element.
            setIsShowingProductsPanel(true);
            ListView productListView = (ListView) getView().findViewById(R.id.fragment_page_products_list);
            if (productListView != null) {
                ProductArrayAdapter paa = (ProductArrayAdapter) (productListView.getAdapter());

                if (paa != null) {
                    List<SyndecaModel> products = paa.objects;
                    int index = -1;

                    for (int i = 0; i < products.size(); i++) {
                        if (products.get(i).ID.equals(em.productID)) {
                            index = i;
                            break;
                        }
                    }
                    if (index >= 0) {
                        Logger.d("PortraitProductCarousel", "Scrolling to product index" + Integer.toString(index));
                        // Checks the item so it shows as selected, then scrolls it to the top of
                        // the list.
                        productListView.setItemChecked(index, true);
                        smoothScrollToPositionFromTop(productListView, index);
                    } else {
                        Logger.d("PortraitProductCarousel", "Attempted to scroll to product that does not exist: " + em.toString());
                    }

                    trackingService.trackClickProductElement(catalog, left, em);
                    trackingService.fireTrackingManually();
                } else {
                    Logger.d("CatalogTabletFragment", "product adapter  is null");
                }
            }
        } else if (em.type == ElementModel.ElementType.widget) {
            WidgetModel widgetModel = null;
            // Finds the catalog widget that the element refers to; an element with no matching
            // widget does nothing.
            for (WidgetModel candidate: catalog.widgets) {
                if (em.widgetID.equals(candidate.ID)) {
                    widgetModel = candidate;
                    break;
                }
            }
            if (widgetModel != null) {
                Point point = DeviceDisplay.getDeviceLargestSize(getActivity());

                // Uses the widget's first playlist only, and picks its stream for the device's
                // largest width and height.
                PlaylistModel.PlaylistInfo playlistInfo = widgetModel.playListModels.get(0).getPlaylistInfo(point.x, point.y);
                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                intent.putExtra("url", playlistInfo.videoUrl);
                intent.putExtra("playlistId", widgetModel.playListModels.get(0).ID);
                intent.putExtra("widgetId", widgetModel.ID);
                intent.putExtra("catalogId", catalog.ID);

                // The page ID extra comes from the left page if that page holds the widget, and
                // otherwise from the right page; if neither page holds it, no page ID is sent.
                boolean hasPageId = false;
                List<ElementModel> uniqueElementList = left.getUniqueElements();
                if (uniqueElementList != null) {
                    for (ElementModel elementModel: uniqueElementList) {
                        if (widgetModel.ID.equals(elementModel.widgetID)) {
                            intent.putExtra("pageId", left.ID);
                            hasPageId = true;
                            break;
                        }
                    }
                }
                if (!hasPageId) {
                    PageModel right = ptf.right;
                    if (right != null) {
                        uniqueElementList = right.getUniqueElements();
                        if (uniqueElementList != null) {
                            for (ElementModel elementModel: uniqueElementList) {
                                if (widgetModel.ID.equals(elementModel.widgetID)) {
                                    intent.putExtra("pageId", right.ID);
                                    break;
                                }
                            }
                        }
                    }
                }

                startActivity(intent);
            }
        }
    }

    ApiSyndecaDataService.ApiJsonArrayResponseHandler<ProductModel> fetchProductsHandle;

    /**
     * Requests products for pages pageNumber to pageNumber + 1 of the catalog. The handle is kept
     * in a field, and a later call replaces it.
     */
    public void fetchProducts(PageModel left) {
        Logger.d(getClass().getSimpleName(), "fetching products on left page: " + left.pageNumber);

        fetchProductsHandle = dataService.fetchProducts(catalog, left.pageNumber, left.pageNumber + 1, new ListenableFutureTask<ArrayList<ProductModel>>() {

            @Override
            public void completed(ArrayList<ProductModel> result) {
                // Caches the result so onSaveInstanceState can store it, then applies it to the
                // current list.
                super.completed(result);
                cachedProducts = result;
                processFetchProductsResult(cachedProducts);
            }

            @Override
            public void error(Throwable e) {
            }
        });
    }

    /**
     * Slides the panel from its current left margin to 0 when expanding, or to the hidden margin
     * when contracting, over 333 ms.
     */
    protected void expandOrContractProductPanel(boolean isExpand) {
        LinearLayout productPanel = (LinearLayout) getView().findViewById(R.id.fragment_page_tablet_product_panel);
        int start = ((ViewGroup.MarginLayoutParams) productPanel.getLayoutParams()).leftMargin;

        int end = isExpand ? 0 : getHiddenProductLeftMargin(getView());
        Animation ani = new ShowProductPanelAnimation(productPanel, start, end);
        ani.setDuration(333);
        productPanel.startAnimation(ani);
    }

    /**
     * Moves the panel by animating its left margin and setting the right margin to the negative of
     * the same amount, so it slides without changing width. The margin runs between 0 and the
     * difference of the two ends: expanding from 970 to 0 gives 970 * (1 - t), and contracting
     * from 0 to 970 gives 970 * t.
     */
    public class ShowProductPanelAnimation extends Animation {

        View view;
        int startLeftMargin;
        int targetLeftMargin;

        public ShowProductPanelAnimation(View view, int startLeftMargin, int targetLeftMargin) {
            super();

            this.view = view;
            this.startLeftMargin = startLeftMargin;
            this.targetLeftMargin = targetLeftMargin;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            if (startLeftMargin > targetLeftMargin) {
                ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin = (int) ((startLeftMargin - targetLeftMargin) * (1.0f - interpolatedTime));
                ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin = -(int) ((startLeftMargin - targetLeftMargin) * (1.0f - interpolatedTime));

            } else {
                ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin = (int) ((targetLeftMargin - startLeftMargin) * (interpolatedTime));
                ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin = -(int) ((targetLeftMargin - startLeftMargin) * (interpolatedTime));
            }
            // Margin changes take effect only after a new layout pass, so one is requested on
            // every frame.
            view.requestLayout();
        }

    }

    /**
     * Expands the panel if needed, selects the product, fills the detail views and binds the bag
     * and wish list buttons. The listeners read the selected product when clicked, not when bound.
     */
    protected void showProduct(final ProductModel productModel) {
        Logger.d(getClass().getSimpleName(), "showProduct");
        if (!getIsProductPanelExpanded()) {
            setIsProductPanelExpanded(true);
        }

        setSelectedProduct(productModel);

        RemoteImageView productDetailsImage = (RemoteImageView) getView().findViewById(R.id.fragment_page_product_detail_image);
        productDetailsImage.loadURL(getSelectedProduct().getDisplayImage());

        TextView productDetailsTitle = (TextView) getView().findViewById(R.id.fragment_page_product_detail_title);
        productDetailsTitle.setText(getSelectedProduct().getDisplayName());

        TextView productDetailsPrice = (TextView) getView().findViewById(R.id.fragment_page_product_detail_price);
        productDetailsPrice.setText(getSelectedProduct().getDisplayPrice());

        TextView productDetailsDescription = (TextView) getView().findViewById(R.id.fragment_page_product_detail_description);
        productDetailsDescription.setText(getSelectedProduct().description);

        ScrollView sv = (ScrollView) getView().findViewById(R.id.fragment_page_product_scroll_view);
        sv.setVisibility(View.VISIBLE);

        final EditText quantity = (EditText) getView().findViewById(R.id.fragment_product_quantity);

        Button addToBag = (Button) getView().findViewById(R.id.fragment_product_add_to_bag);
        addToBag.setText(R.string.product_addCartText);
        // When the beta endpoint string is anything but "none", the button adds a bag item;
        // otherwise it becomes a Shop Now button that opens the product URL in a browser.
        if (!getString(R.string.esuiteEndpoint_beta).equalsIgnoreCase("none")) {
            addToBag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty quantity field adds nothing.
                    if (quantity.length() == 0) return;
                    // Each bag entry gets a fresh random UUID as its unique ID, so adding the same
                    // product twice creates two items.
                    BagItem item = new BagItem();
                    item.uniqueId = UUID.randomUUID().toString();
                    item.product = getSelectedProduct();
                    // The quantity is read at click time; the field takes digits only.
                    item.quantity = Integer.parseInt(String.valueOf(quantity.getText()));
                    dataService.addBagItem(item);
                    Toast.makeText(getActivity(), R.string.product_addCartSuccess, Toast.LENGTH_SHORT).show();

                }
            });
        } else {
            addToBag.setText(getString(R.string.product_shopNow));
            // The Shop Now link uses the catalog current when the product was shown, even if
            // catalog changes later.
            final CatalogModel currentCatalog = catalog;
            addToBag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent shopNowIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getSelectedProduct().getProductURL(currentCatalog.ID, configuration.getGuideKey())));
                    startActivity(shopNowIntent);
                }
            });
        }

        Button addToWishList = (Button) getView().findViewById(R.id.fragment_product_add_to_wish_list);
        addToWishList.setText(R.string.product_addWishListText);
        addToWishList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rules as the bag button: an empty quantity adds nothing, and each entry
                // gets a new random ID.
                if (quantity.length() == 0) return;
                WishListItem item = new WishListItem();
                item.uniqueId = UUID.randomUUID().toString();
                item.product = getSelectedProduct();
                item.quantity = Integer.parseInt(String.valueOf(quantity.getText()));
                dataService.addWishListItem(catalog, getSelectedProduct(), item);
                Toast.makeText(getActivity(), R.string.product_addWishListSuccess, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Left margin that leaves only the panel's rightmost 155 dp inside the container; e.g. a width
     * of 1280 px at density 2 gives 1280 - 310 = 970. It needs a measured width.
     */
    private int getHiddenProductLeftMargin(View container) {
        int total = container.getMeasuredWidth();
        final float scale = getResources().getDisplayMetrics().density;
        int ourSize = (int) (155 * scale);
        return total - ourSize;
    }


    @Override
    public void setCatalog(CatalogModel model) {
        setCatalog(model, true);
    }

    /**
     * Hides the spinner, stores the model and refreshes the adapter. Page 0 is selected only when
     * firstTime is true and the view is attached; during onCreateView, getView is still null, so
     * the first global layout selects it instead.
     */
    void setCatalog(CatalogModel model, boolean firstTime) {

        if (spinner != null) {
            spinner.setVisibility(View.INVISIBLE);
        }

        catalog = model;
        if (pager != null) {
            CatalogTabletPagerAdapter adpt = (CatalogTabletPagerAdapter) pager.getAdapter();
            adpt.catalogModel = catalog;
            adpt.notifyDataSetChanged();
        }

        if (getView() != null) {

            if (firstTime) {
                selectPage(0);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggles the panel or shares; sharing picks the selected product while the panel is
        // expanded, and the current page or spread otherwise. Other items go to the superclass.
        boolean handled = true;

        Logger.d("CatalogTabletFragment", "onOptionsItemSelected id = " + item.getItemId() + " search id = " + R.id.catalog_search);
        // Handle item selection
        if (item.getItemId() == R.id.catalog_show_products) {
            setIsShowingProductsPanel(!getIsShowingProductsPanel());
        } else if (item.getItemId() == R.id.catalog_share) {
            if (getIsProductPanelExpanded()) {
                shareProduct();
            } else {
                shareCatalogPage();
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Shares the product name followed by its catalog URL, and attaches a 500 by 500 product image
     * when one can be produced.
     */
    protected void shareProduct() {
        ProductModel product = getShareProduct();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        String description = product.getDisplayName() + " " +
                product.getProductURL(catalog.ID, configuration.getGuideKey());

        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_socialTitle));
        shareIntent.setType("text/plain");

        Uri outputFileUri = RemoteImageView.getImageFromUrl(getActivity(), product.getDisplayImage().toString(), 500, 500);
        if (outputFileUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, outputFileUri);
        }

        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.catalog_share)));

        // Passes the selected product and the shared product to tracking; getShareProduct returns
        // the selected one.
        trackingService.trackShareProduct(catalog, getSelectedProduct(), product);
        trackingService.fireTrackingManually();
    }

    /**
     * Shares the current page or spread, with its text, a link and an image where one is
     * available, then tracks it as a page or as a spread share.
     */
    protected void shareCatalogPage() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_socialTitle));

        CatalogTabletPagerAdapter adpt = (CatalogTabletPagerAdapter) pager.getAdapter();
        PageTabletFragment ptf = (PageTabletFragment) adpt.getItem(pager.getCurrentItem());
        final PageModel left = ptf.left;
        PageModel right = ptf.right;
        // pageNumber is the left page's number and is used for both a single page and a spread.
        int pageNumber = ptf.left.pageNumber;
        String shareUrl;
        String shareText;
        Uri outputFileUri = null;
        if (getResources().getBoolean(R.bool.use_sharality)) {
            // The page number string has the placeholder _number_ replaced by pageNumber, e.g. 3
            // for the third page.
            shareText = catalog.title + " " + getString(R.string.catalog_pageNumberString).replace("_number_", String.valueOf(pageNumber));
            shareUrl = "http://www.sharality.com/share/" + left.shareKey + "/b/";
        } else {

            shareText = getString(R.string.share_socialTitle);

            String shareUrlBase;
            if (BuildConfig.SYNDECA_DEBUG) {
                shareUrlBase = getString(R.string.shareBasePath_debug);
            } else {
                shareUrlBase = getString(R.string.shareBasePath_release);
            }
            // The catalog and page parameters are added with "?" when the base has no query yet,
            // and with "&" when it already has one.
            shareUrl = shareUrlBase + (shareUrlBase.contains("?") ? "&catalog=" : "?catalog=") + catalog.key + "&page=" + pageNumber;

            shareText += (" " + catalog.title + " " + getString(R.string.catalog_pageNumberString).replace("_number_", String.valueOf(pageNumber)));
        }

        if (ptf.right == null) {
            // pageNumber is treated as 1-based here: page 1 reads index 0 of catalog.pages.
            PageModel page = catalog.pages.get(pageNumber - 1);
            outputFileUri = RemoteImageView.getImageFromUrl(getActivity(), page.imageURL.toString(), 500, 500);
        } else {
            try {
                // Both page images load synchronously, are combined into one bitmap and stored in
                // the image loader's disk cache so a shareable Uri can be made from it.
                Bitmap leftImage = ImageLoader.getInstance().loadImageSync(left.imageURL.toString());
                Bitmap rightImage = ImageLoader.getInstance().loadImageSync(right.imageURL.toString());
                Bitmap combined = RemoteImageView.combinePageImages(leftImage,
                        rightImage,
                        null);

                // A fixed cache key, so each spread share overwrites the previous combined image.
                String saveUri = "http://catalog.example/temp-share-url";
                try {
                    ImageLoader.getInstance().getDiskCache().save(saveUri, combined);
                } catch (IOException e) {
                    e.printStackTrace();
                    // If the combined image cannot be saved, sharing stops here and no chooser is
                    // shown.
                    return;
                }

                outputFileUri = RemoteImageView.getImageFromUrl(getActivity(), saveUri, 500, 500);

                // The source bitmaps are released after the combined image is saved, and are not
                // used again.
                leftImage.recycle();
                rightImage.recycle();

            } catch (NetworkOnMainThreadException e) {

            }
        }

        if (outputFileUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, outputFileUri);
        }

        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        // shareUrl is set on both branches above, so the second put replaces the text with the
        // text plus the link.
        if (shareUrl != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText + " " + shareUrl);
        }

        Intent chooser = Intent.createChooser(shareIntent, getResources().getText(R.string.catalog_share));
        startActivity(chooser);

        if (right == null) {
            trackingService.trackSharePage(catalog, left);
        } else {
            trackingService.trackShareSpread(catalog, left);
        }

        trackingService.fireTrackingManually();
    }

    /**
     * Scrolls a list so the item at position lands at the top, then snaps to it with setSelection
     * once scrolling stops. This replaces any scroll listener the list already had.
     */
    public static void smoothScrollToPositionFromTop(final AbsListView view, final int position) {
        View child = getChildAtPosition(view, position);
        // There's no need to scroll if child is already at top or view is already scrolled to its end
        if ((child != null) && ((child.getTop() == 0) || ((child.getTop() > 0) && !view.canScrollVertically(1)))) {
            return;
        }

        // Once scrolling settles, the listener removes itself and posts setSelection so the item
        // ends exactly at the top, even if the smooth scroll stopped short.
        view.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    view.setOnScrollListener(null);
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            view.setSelection(position);
                        }
                    });
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // Posted rather than run now, so the scroll starts after the current message on this
        // thread's looper.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                view.smoothScrollToPositionFromTop(position, 0);
            }
        });
    }

    /**
     * Converts an adapter position to a child view, e.g. with first visible position 10, position
     * 12 is child 2; positions off screen give null.
     */
    public static View getChildAtPosition(final AdapterView view, final int position) {
        final int index = position - view.getFirstVisiblePosition();
        if ((index >= 0) && (index < view.getChildCount())) {
            return view.getChildAt(index);
        } else {
            return null;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful result from the table of contents or from search collapses the panel before
        // the superclass handles the result, for example by navigating.
        if ((requestCode == TOC_RESULT_KEY || requestCode == SEARCH_RESULT_KEY) && resultCode == Activity.RESULT_OK) {
            // Close the product panel when returning with a result
            setIsProductPanelExpanded(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The show products item stays hidden unless there is a catalog, the current item is a
        // page fragment, its pages have at least one unique element, the panel is not expanded,
        // and the catalog is online. Its title follows the showing flag.
        MenuItem showProductsMenuItem = menu.findItem(R.id.catalog_show_products);
        if (showProductsMenuItem != null) {
            showProductsMenuItem.setVisible(false);
            if (catalog != null) {
                CatalogTabletPagerAdapter adpt = (CatalogTabletPagerAdapter) pager.getAdapter();
                if (adpt.instantiateItem(pager, pager.getCurrentItem()) instanceof PageTabletFragment) {
                    PageTabletFragment pm = (PageTabletFragment) adpt.instantiateItem(pager, pager.getCurrentItem());

                    // Are showing products?
                    if (getIsShowingProductsPanel()) {
                        showProductsMenuItem.setTitle(R.string.catalog_hideProducts);
                    } else {
                        showProductsMenuItem.setTitle(R.string.catalog_showProducts);
                    }

                    // Have products to show?
                    if (pm != null) {
                        int totalProducts = 0;
                        if (pm.left != null) {
                            totalProducts += pm.left.getUniqueElements().size();
                        }
                        if (pm.right != null) {
                            totalProducts += pm.right.getUniqueElements().size();
                        }
                        if (totalProducts > 0) {
                            showProductsMenuItem.setVisible(true);
                        }
                    }

                    // Hide the products option while the product panel is expanded
                    if (getIsProductPanelExpanded()) {
                        showProductsMenuItem.setVisible(false);
                    }

                    // Disable the Products Button if Offline
                    if (catalog.isOffline) {
                        showProductsMenuItem.setVisible(false);
                    }
                }
            }
        }
    }

    @Override
    protected int getMenuResource() {
        return R.menu.catalog_tablet;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Logger.d("CatalogTabletFragment", "onSaveInstanceState");

        if (catalog != null) {

            //Save the Catalog Information:
            outState.putSerializable("CATALOG_MODEL_KEY", catalog);

            //Save the Page Information:
            // set up the pager based on how indexing differs between the orientations
            // the model index is the pager index when you are in portrait and its inverselogic x/2 for the PageIndex in landscape
            outState.putInt("CATALOG_PAGE_INDEX_KEY", pager.getCurrentItem());
            // The orientation that the pager's items were laid out for, as a Configuration.orientation
            // value, which onGlobalLayout compares directly with the current one.
            outState.putInt("CATALOG_PAGE_INDEX_ORIENTATION_KEY", ((CatalogTabletPagerAdapter) pager.getAdapter()).orientation);

            //Save the Selected Product Information:
            if (getSelectedProduct() != null) {
                outState.putSerializable(CATALOG_SELECTED_PRODUCT_KEY, getSelectedProduct());
            }

            outState.putBoolean(SHOW_PRODUCT_PANEL_KEY, getIsShowingProductsPanel());
            outState.putBoolean(PRODUCT_PANEL_EXPANDED_KEY, getIsProductPanelExpanded());


            // Saving the fetched products lets a restored list show products without waiting for a
            // new fetch.
            if (cachedProducts != null) {
                outState.putSerializable(CATALOG_CACHED_PRODUCTS_KEY, cachedProducts);
            }
        }
    }

    /**
     * Whether the last page number given to navigateToPage was odd; showTableOfContents uses it to
     * turn a landscape item back into a page. Until navigation happens it is false.
     */
    private boolean isOdd;

    @Override
    public void navigateToPage(final int pageNumber) {
        Logger.d("CatalogTabletFragment", "navigateToPage(" + pageNumber + ")");
        // In landscape, unless single pages are forced, two pages share an item: page 5 goes to
        // item 2 with isOdd true, and page 4 also goes to item 2. Otherwise, page 5 goes to item
        // 4.
        if (getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT &&
                !catalog.forceSinglePage) {
            isOdd = pageNumber % 2 == 0 ? false : true;
            pager.setCurrentItem(pageNumber / 2);
        } else {
            pager.setCurrentItem(pageNumber - 1);
        }
    }

    // Response to the Back Button
    @Override
    public Boolean onBackPressed() {
        // Back is consumed only when it collapses an expanded panel and clears the selection;
        // otherwise it returns false.
        Boolean handled = false;
        if (getIsProductPanelExpanded()) {
            setIsProductPanelExpanded(false);
            setSelectedProduct(null);
            //TODO : WEB_PDP: clean up webView here
            handled = true;
        }
        return handled;
    }

    public void setSelectedProduct(ProductModel selectedProduct) {
        this.selectedProduct = selectedProduct;
    }

    public ProductModel getSelectedProduct() {
        return selectedProduct;
    }


    private ProductModel selectedProduct;


    /**
     * The product shared from the menu, which is the selected product here.
     */
    public ProductModel getShareProduct() {
        return getSelectedProduct();
    }

    @Override
    protected void showTableOfContents() {
        Intent toc = new Intent(getActivity(), TableOfContentsActivity.class);
        toc.putExtra("com.dradenia.syndeca.extras.guide", guide);
        toc.putExtra("com.dradenia.syndeca.extras.issue", issue);
        int currentPage = pager.getCurrentItem();


        // Landscape items become page numbers using isOdd from the last navigateToPage call: item
        // 2 gives 4 when isOdd is true, and 3 when it is false.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (isOdd) {
                currentPage = currentPage * 2;
            } else {
                currentPage = currentPage * 2 - 1;
            }

        }
        toc.putExtra("com.dradenia.syndeca.extras.current.page", currentPage);

        if (catalog != null) {
            toc.putExtra("com.dradenia.syndeca.extras.catalog", catalog);
        }
        getActivity().startActivityForResult(toc, TOC_RESULT_KEY);
    }
}
