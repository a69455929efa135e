/*
 * Shows a catalog as a vertically scrolling grid of pages, with a strip of product and link tiles
 * that slides up from the bottom of the screen. When the grid stops scrolling, the elements of the
 * visible pages are collected and products for the first and last visible pages are requested from
 * the data service. The result rebuilds the strip, keeping products whose hit areas fall inside
 * the visible band of the screen. Whether the strip is up is held in isShowingProductsView and
 * changes on a tap, a drag release, a grid scroll and the first completed fetch;
 * isAnimatingShowingProducts stops a second slide from starting while one is still running. A
 * local broadcast carrying an element scrolls the strip to that product's tile and gives it a
 * border.
 */
package com.dradenia.syndeca.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.activity.TableOfContentsActivity;
import com.dradenia.syndeca.activity.WebActivity;
import com.dradenia.syndeca.adapter.CatalogVerticalAdapter;
import com.dradenia.syndeca.config.SyndecaConfiguration;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.ElementModel;
import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.service.ApiSyndecaDataService;
import com.dradenia.syndeca.util.BuildConfig;
import com.dradenia.syndeca.util.ListenableFutureTask;
import com.dradenia.syndeca.util.Logger;
import com.dradenia.syndeca.view.RemoteImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * catalog, dataService and trackingService are not declared here, so they are inherited from
 * CatalogFragment and shared with it.
 */
public class CatalogVerticalFragment extends CatalogFragment {

	/**
	 * Bundle keys that onSaveInstanceState uses for the panel flags, the selected product and the
	 * last fetched product list.
	 */
	private static final String SHOW_PRODUCT_PANEL_KEY = "SHOW_PRODUCT_PANEL_KEY";
	private static final String PRODUCT_PANEL_EXPANDED_KEY = "PRODUCT_PANEL_EXPANDED_KEY";
	private static final String CATALOG_SELECTED_PRODUCT_KEY = "CATALOG_SELECTED_PRODUCT_KEY";
	private static final String CATALOG_CACHED_PRODUCTS_KEY = "CATALOG_CACHED_PRODUCTS_KEY";
	private boolean isOdd;

	/**
	 * Label height in dp. With the 192 dp strip it gives the 164 dp slide distance (192 - 28), and
	 * the drag and snap limits scale it by screen density.
	 */
	public float pToggleViewLabelHeight = 28;

	/**
	 * Registered with the activity's LocalBroadcastManager in onCreate and unregistered in
	 * onDestroy, so it only delivers while this fragment exists.
	 */
	BroadcastReceiver showProductReceiver;
	BroadcastReceiver disablePagingReceiver;

	/**
	 * Each call to fetchProducts overwrites this with the handle of the newest request.
	 */
	ApiSyndecaDataService.ApiJsonArrayResponseHandler<ProductModel> fetchProductsHandle;

	public WebView mWebView;

	int currentPage = 0;

	/**
	 * Cleared only after the first completed fetch that finds the strip down, so the automatic
	 * open-then-close peek happens at most once per fragment.
	 */
	private boolean isFirstTime = true;

	private int yDragVal = 0;

	public boolean getIsShowingProductsPanel() {
		Logger.d(getClass().getSimpleName(), "getIsShowingProductsPanel: "+ mIsShowingProductsPanel);
		return mIsShowingProductsPanel;
	}

	/**
	 * Stores the flag, shows or hides the product panel if a view exists, then asks the activity
	 * to rebuild the options menu. Before onCreateView or after the view is destroyed, only the
	 * flag changes.
	 */
	public void setIsShowingProductsPanel(boolean value) {
		Logger.d(getClass().getSimpleName(), "setIsShowingProductsPanel("+value+")");
		mIsShowingProductsPanel = value;

		View rootView = getView();
		if (rootView != null) {
			View productPanel = rootView.findViewById(R.id.fragment_page_tablet_product_panel);

			if (mIsShowingProductsPanel) {
	        	productPanel.setVisibility(View.VISIBLE);
	        } else {
	        	productPanel.setVisibility(View.GONE);
	        }
		}

		getActivity().invalidateOptionsMenu();
	}

	public boolean getIsProductPanelExpanded() {
		Logger.d(getClass().getSimpleName(), "getIsProductPanelExpanded: "+ mIsProductPanelExpanded);
		return mIsProductPanelExpanded;
	}

	/**
	 * The slide runs only when the value actually changes, so calling it with the current state
	 * neither restarts the animation nor rebuilds the menu. The field is written after the
	 * animation starts because expandOrContractProductPanel works from the panel's margins, not
	 * from this flag.
	 */
	public void setIsProductPanelExpanded(boolean value) {
		Logger.d(getClass().getSimpleName(), "setIsProductPanelExpanded("+value+")");
		if (value != mIsProductPanelExpanded) {
			expandOrContractProductPanel(value);
			getActivity().invalidateOptionsMenu();
		}
		mIsProductPanelExpanded = value;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregister since the activity is about to be closed.
		spinner = null;
	    // Unregisters from the same activity-scoped manager instance used in onCreate, so
	    // getActivity() must still return the activity here.
	    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(disablePagingReceiver);
	    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(showProductReceiver);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		Logger.d(this.getClass().getSimpleName(), "onCreate");

	    IntentFilter swipeFilter = new IntentFilter();

	    IntentFilter showProductFilter = new IntentFilter();
	    showProductFilter.addAction("SHOW_ELEMENT_NOTIFICATION");
	    // Reads the ElementModel from the extra and passes it to goToElementModel. That method
	    // calls toString on it, so a sender must always include the extra.
	    showProductReceiver = new BroadcastReceiver () {
			@Override
			public void onReceive(Context context, Intent intent) {
                Logger.d(CatalogTabletFragment.class.getSimpleName(), "showProductReceiver: onReceive");
				ElementModel em = (ElementModel)intent.getSerializableExtra("SHOW_ELEMENT_NOTIFICATION_KEY");
                goToElementModel(em);
			}
	    };
	    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(showProductReceiver, showProductFilter);
	}

    /**
     * Row inside the horizontal scroll view. processFetchProductsResult empties it and refills it
     * on every fetch.
     */
    public LinearLayout verticalProductHolder;
    /**
     * Tile that goToElementModel last bordered in the configured color. The next call resets it to
     * a white border before choosing a new one.
     */
    public LinearLayout verticalProductThatIsHighlighted;

    GridView gridView;
    ProgressBar spinner;
    ViewGroup mContainer;

    /**
     * The same view as the product panel. The drag listener and both toggle methods move it.
     */
    public LinearLayout pToggleView;

	/**
	 * Injected settings. They supply the strip colors, the web product-page switch and the guide
	 * key used in product URLs.
	 */
	@Inject public SyndecaConfiguration configuration;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
	    Logger.d(this.getClass().getSimpleName(), "onCreateView");

	    final View view = inflater.inflate(R.layout.fragment_catalog_vertical, container, false);

        verticalProductHolder = (LinearLayout) view.findViewById(R.id.vertical_product_holder);

	    final LinearLayout productPanel = (LinearLayout)view.findViewById(R.id.fragment_page_tablet_product_panel);
	    TextView showProductsText = (TextView)view.findViewById(R.id.show_products_textview);
	    // The colors come from configuration, so the panel and label follow the app's settings
	    // rather than the layout file.
	    productPanel.setBackgroundColor(configuration.verticalProductsHolderBackgroundColor);
        showProductsText.setTextColor(configuration.verticalProductsHolderTextViewColor);

        final float scale = getResources().getDisplayMetrics().density;
        // Converts 164 dp to pixels, rounding by adding 0.5 before the int cast. At density 2.0
        // this gives 328.5, which becomes 328. The panel starts at that Y and counts as lowered.
        int mGestureThreshold = (int) (164 * scale + 0.5f);
        int height = mGestureThreshold;
        productPanel.setY(height);

        isShowingProductsView = false;

        productPanel.setOnTouchListener(new View.OnTouchListener() {
            float initialX = 0.0f, initialY = 0.0f, lastY = 0.0f, dX = 0.0f, dY = 0;
            int top = 20;
            final float scale = getResources().getDisplayMetrics().density;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Saves the gap between the panel's position and the finger's raw
                        // position, so the panel keeps its grab point instead of jumping under the
                        // finger.
                        dX = v.getX() - event.getRawX();
						dY = v.getY() - event.getRawY();

						// Set for the whole drag so a tap or grid scroll calling
						// toggleProductsHolder returns early instead of starting a slide mid-drag.
						isAnimatingShowingProducts = true;
                        initialX = event.getRawX();
                        initialY = event.getRawY();
						lastY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                    	// currentY is the panel's vertical center. distanceAwayFromTop is positive
                    	// once that center is higher than 220 dp (28 + 192) above the screen
                    	// bottom. At density 2 on a 1920 px screen the limit is 1480, so a center
                    	// at 1400 gives 80 and upward moves are dropped.
                    	float currentY = v.getY() + (v.getHeight() * 0.5f);
                        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
						float distanceAwayFromBottom = screenHeight - (pToggleViewLabelHeight * scale * 2) + 10 - currentY;
						float distanceAwayFromTop = screenHeight - (pToggleViewLabelHeight * scale) - (192 * scale) - currentY;
						// diff is measured against the Y recorded at ACTION_DOWN, in view
						// coordinates, so it tells whether the finger is now above or below where
						// it first touched the panel.
						float diff = event.getY() - lastY;
						if (distanceAwayFromTop > 0 && diff < 0) { // don't move past the top of the screen

                        } else {
							// A zero-length animation places the panel at the finger's raw Y plus
							// the saved offset at once.
							v.animate()
									.y(event.getRawY() + dY)
									.setDuration(0)
									.start();
						}
                        break;
                    case MotionEvent.ACTION_UP:
                        // User released the panel.
						isAnimatingShowingProducts = false;
						toggleProductsHolderAfterScroll(0);
                        break;
                    default:
                        break;
                }
                // Returning true consumes every event, which keeps the MOVE and UP events coming
                // to this listener after DOWN.
                return true;
            }
        });

        showProductsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleProductsHolder();
            }
        });

        pToggleView = productPanel;

        gridView = (GridView)view.findViewById(R.id.gridview);

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    int firstElem = gridView.getFirstVisiblePosition();
                    int lastElem = gridView.getLastVisiblePosition();

                    savedElements = new ArrayList<ElementModel>();
                    // Takes elements from the first visible page through the last one, which is also
                    // passed on as the right page of the fetch.
                    for (int j = firstElem; j <= lastElem; j += 1) {
                        // Grid positions are used directly as indices into catalog.pages, so each
                        // grid item must correspond to one page in list order.
                        PageModel p = catalog.pages.get(j);
                        savedElements.addAll(p.getUniqueElements());
                    }

                    // A HashSet drops duplicates using ElementModel's equals and hashCode. The
                    // list order is lost when it is copied back.
                    Set<ElementModel> set = new HashSet<ElementModel>(savedElements);
                    ArrayList<ElementModel> holder = new ArrayList<ElementModel>(set);
                    savedElements = holder;

                    PageModel leftPage = catalog.pages.get(firstElem);
                    PageModel rightPage = catalog.pages.get(lastElem);

                    // Only the first and last visible pages are passed. The service is given their
                    // page numbers as the range to fetch.
                    fetchProducts(leftPage, rightPage);
                }
            }

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Any scroll callback while the strip is up lowers it. isAdded guards the resource
				// lookups inside toggleProductsHolder.
				if (isShowingProductsView && isAdded()) {
					toggleProductsHolder();
				}
			}
		});

		// With web product pages on, the details container is emptied and a WebView with
		// JavaScript and DOM storage is put in its place. showProduct and the tiles send users to
		// WebActivity.
		if (configuration.shouldShowWebPDP) {
			// manually create web view on device
			RelativeLayout productDetails = (RelativeLayout)view.findViewById(R.id.fragment_page_product_details);
            productDetails.removeAllViews();
			mWebView = new WebView(getContext());
			mWebView.setWebViewClient(new WebViewClient());
			mWebView.getSettings().setJavaScriptEnabled(true);

			// use the new HTML5 DOM Storage API to add local storage capabilities
			mWebView.getSettings().setDomStorageEnabled(true);

			mWebView.setWebChromeClient(new WebChromeClient());

			// add the view to the viewgroup
			productDetails.addView(mWebView, 0);
		}

		// A catalog saved in the bundle wins, then one already set on the field, and otherwise
		// updateCatalog is called. setCatalog uses gridView, so this has to come after the grid
		// lookup above.
		if (savedInstanceState != null) {
			CatalogModel savedCatalog = (CatalogModel) savedInstanceState.getSerializable("CATALOG_MODEL_KEY");
			if (savedCatalog != null) {
				setCatalog(savedCatalog);
			} else {
				updateCatalog();
			}
		} else if (catalog != null) {
			setCatalog(catalog);
		} else {
			updateCatalog();
		}

        mContainer = container;
	    return view;
    }

    boolean isShowingProductsView = false;
	boolean isAnimatingShowingProducts = false;

	/**
	 * Slides the strip by (192 - 28) = 164 dp over 200 ms, using a relative translation. At
	 * density 3 that is 164 * 3 + 0.5 = 492.5, which becomes 492 px, up when showing and down when
	 * hiding. The state flag flips at once, while the busy flag stays set until the end action, so
	 * taps during the slide are ignored.
	 */
	void toggleProductsHolder() {
		if (!isAdded() || isAnimatingShowingProducts) {
			return;
		}

		isAnimatingShowingProducts = true;

        float GESTURE_THRESHOLD_DP = 192 - pToggleViewLabelHeight;

        float scale = getResources().getDisplayMetrics().density;
        int mGestureThreshold = (int) (GESTURE_THRESHOLD_DP * scale + 0.5f);

        int height = mGestureThreshold;

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)pToggleView.getLayoutParams();

        FrameLayout.LayoutParams lastLp;

		if (isShowingProductsView) {
            int topMargin = lp.topMargin;
            // The top margin (0 hidden, 164 raw pixels shown) is written into the view's current
            // params object. It takes effect through the setLayoutParams call in the end action.
            lp.topMargin = 0;
            lastLp = lp;

            pToggleView.animate()
                .setDuration(200)
                .translationYBy(height)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
						isAnimatingShowingProducts = false;
                        pToggleView.setLayoutParams(lastLp);
                    }
                });
			isShowingProductsView = false;
		} else {
            int topMargin = lp.topMargin;
            lp.topMargin = 164;
            lastLp = lp;

            pToggleView.animate()
                .setDuration(200)
                .translationYBy(height * -1)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        isAnimatingShowingProducts = false;
                        pToggleView.setLayoutParams(lastLp);
                    }
                });
			isShowingProductsView = true;
		}

	}

	/**
	 * Snaps the strip after a drag. If the panel center is within 80 dp of its lowered rest point,
	 * the strip lowers; otherwise it rises. At density 2 on a 1920 px screen, the lowered center
	 * is 1920 - 112 + 10 = 1818 and the raised center is 1818 - 328 = 1490. A lowered strip
	 * dragged to 1600 is 218 px from the bottom, which is more than 160, so it moves by 1490 -
	 * 1600 = -110 and opens.
	 */
	void toggleProductsHolderAfterScroll(int height) {

        float GESTURE_THRESHOLD_DP = 192 - pToggleViewLabelHeight;
        float scale = getResources().getDisplayMetrics().density;
        int mGestureThreshold = (int) (GESTURE_THRESHOLD_DP * scale + 0.5f);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)pToggleView.getLayoutParams();

        FrameLayout.LayoutParams lastLp;

        int topMargin = lp.topMargin;
        // The vertical center of the panel in pixels, compared with the two rest points computed
        // below.
        float currentY = pToggleView.getY() + (pToggleView.getHeight() * 0.5f);

        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;

        float distanceAwayFromBottom = screenHeight - (pToggleViewLabelHeight * scale * 2) + 10 - currentY;
        float distanceAwayFromTop = screenHeight - (pToggleViewLabelHeight * scale * 2) + 10 - mGestureThreshold - currentY;

        int finalTopMargin = 0;
        if (isShowingProductsView) {

            // For a strip that was up, releasing it close to the bottom lowers it. Anywhere else
            // returns it to the raised position.
            if (distanceAwayFromBottom < (80 * scale) ) {
                height = Math.round(distanceAwayFromBottom);
				finalTopMargin = 0;
				isShowingProductsView = false;
			}
			else
			{
                finalTopMargin = 164;
                height = Math.round(distanceAwayFromTop);
			}

		} else {
			// For a strip that was down, dragging it more than 80 dp above the lowered point
			// raises it. Anywhere else sends it back down.
			if (distanceAwayFromBottom > (80 * scale) ) {
				finalTopMargin = 164;
				height = Math.round(distanceAwayFromTop);
				isShowingProductsView = true;
			} else {
                finalTopMargin = 0;
				height = Math.round(distanceAwayFromBottom);
			}
		}

        lp.topMargin = finalTopMargin;
        lastLp = lp;

        pToggleView.setLayoutParams(lastLp);
        // Set again so a tap or scroll during the 200 ms snap is ignored until the end action
        // clears it.
        isAnimatingShowingProducts = true;

        pToggleView.animate()
            .setDuration(200)
            .translationYBy(height)
            .withEndAction(new Runnable() {
                @Override
                public void run() {
                    isAnimatingShowingProducts = false;
                    pToggleView.setLayoutParams(lastLp);
                }
            });
    }

    protected void selectPage(int absolutePage) {
        Logger.d(CatalogVerticalFragment.class.getSimpleName(), "selectPage(" + absolutePage + ") currentPage "  +currentPage);
	}

    /**
     * Last fetch result. It is written to the saved-state bundle.
     */
    ArrayList<ProductModel> cachedProducts;
	/**
	 * Unique elements of the visible pages, or of the first page after setCatalog. It is always
	 * set before the matching fetch starts, and processFetchProductsResult reads it for link
	 * tiles.
	 */
	ArrayList<ElementModel> savedElements;

	/**
	 * Rebuilds the strip for one fetch result. Duplicate products are dropped, and each product is
	 * kept only if one of its hit areas on a visible page overlaps the visible band, or if no
	 * element on those pages matches it. Link tiles from savedElements follow the products.
	 */
	protected void processFetchProductsResult(ArrayList<ProductModel> result) {
        Logger.d(getClass().getSimpleName(), "processFetchProductResult");

        // The method returns when the fragment has no context, because inflating tiles and reading
        // screen metrics both need one.
        if (getContext() == null) {
            return;
        }

        Set<ProductModel> set = new HashSet<ProductModel>(result);
        List<ProductModel> mUniqueProducts = new ArrayList<ProductModel>(set);

        verticalProductHolder.removeAllViews();

        for (int i = 0; i < mUniqueProducts.size(); i += 1) {
        	ProductModel productModel = mUniqueProducts.get(i);

            View v = gridView.getChildAt(0);

            // offset is how far the first visible grid child has scrolled above the grid's top
            // edge. getTop is zero or negative there, so offset ends up zero or positive.
            int offset = -0;
            if (v != null) {
                offset -= v.getTop();
            }

            int pageHeight = catalog.pageHeight;
            int pageWidth = catalog.pageWidth;

            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;

            // Scales the page height to the screen width. A 1000 x 1500 page on a 1080 px wide
            // screen becomes 1500 * 1.08 = 1620 px.
            pageHeight = (int)Math.round((double)pageHeight * ((double)screenWidth/pageWidth));

            // see what pages the products are on
            int first = gridView.getFirstVisiblePosition();
            int last = gridView.getLastVisiblePosition();

            List<Integer> pageVals = new ArrayList<Integer>();

            // counter is a page's index relative to the first visible page. It is recorded once
            // for each element whose productID matches the product ID ignoring case, and
            // sourceElementModel ends up as the last such element.
            int counter = 0;
            for (int position = first; position <= last; position += 1) {
                PageModel pModel = catalog.pages.get(position);
                for (int j = 0; j < pModel.getProducts().size(); j += 1) {
                    ElementModel prodMod  = (ElementModel) pModel.getProducts().get(j);
                    if (prodMod.productID.equalsIgnoreCase(productModel.ID)) {
                        pageVals.add(counter);
                        productModel.sourceElementModel = prodMod;
                    }
                }

                counter += 1;
            }

            double top = 0.0;
            double bottom = 1.0;

            boolean willAddToHolder = false;
            if (productModel.sourceElementModel == null) {
                willAddToHolder = true;
            } else {
                // Hit-area top and bottom are given as percentages of page height and are turned
                // into fractions here.
                top = productModel.sourceElementModel.hitAreaPolygon.topValue() / 100.0;
                bottom = productModel.sourceElementModel.hitAreaPolygon.bottomValue() / 100.0;
            }

            // One tenth of the screen width in pixels, used as the margin that defines the visible
            // band.
            double howMuchCounts = screenWidth/10.f;

            for (int j = 0; j < pageVals.size(); j += 1) {
                int shift = pageVals.get(j);
                // Converts the hit area to screen pixels. With pageHeight 1620, offset 200, shift
                // 1, top 0.1 and bottom 0.3, hitTop is 162 - 200 + 1620 = 1582 and hitBottom is
                // 1906. On a 1080 x 1920 screen the band is 108 to 1920 - 270 = 1650, so the
                // product is kept.
                double hitTop = top*pageHeight - offset + shift*pageHeight;
                double hitBottom = bottom*pageHeight - offset + shift*pageHeight;
                if (hitBottom > howMuchCounts && hitTop < screenHeight - howMuchCounts*2.5) {
                    willAddToHolder = true;
                }
            }

            if (getContext() != null && willAddToHolder) {
            	verticalProductHolder.addView(insertVerticalProduct(productModel));
            }
        }

        // Link tiles go after all product tiles. Entries that are null or have no type are
        // skipped, and widget elements add nothing.
        for (int i = 0; i < savedElements.size(); i += 1) {

            ElementModel em = savedElements.get(i);

            if (em == null || em.type == null) {
                continue;
            }

			if (em.type == ElementModel.ElementType.link && getContext() != null) {
                verticalProductHolder.addView(insertVerticalProductLink(em));
            }

            if (em.type == ElementModel.ElementType.widget) {
            }

            Log.d("Element Type", em.type.toString());
        }
	}

    /**
     * Only product elements do anything. The previous highlight is reset to a white border, and
     * the tile is found by the product ID tag that insertVerticalProduct sets, which
     * findViewWithTag compares with equals. The tile is then scrolled into view, the strip raised
     * if it is down, and the tile given a 2 px border in the text color. When no tile matches,
     * only the reset happens.
     */
    protected void goToElementModel(ElementModel elementModel) {
		Logger.d(getClass().getSimpleName(), "goToElementModel em = "+ elementModel.toString());


		if (elementModel.type == ElementModel.ElementType.product) {
			GradientDrawable border;
			if (verticalProductThatIsHighlighted != null) {
				border = new GradientDrawable();
				border.setColor(Color.WHITE);
				border.setStroke(2, Color.WHITE);
				// setBackground exists only from API 16 (Jelly Bean), so older devices use
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					verticalProductThatIsHighlighted.setBackgroundDrawable(border);
				} else {
					verticalProductThatIsHighlighted.setBackground(border);
				}
			}

            HorizontalScrollView scrollHolder = (HorizontalScrollView)getView().findViewById(R.id.horizontal_scroll_holder);
            LinearLayout child = (LinearLayout)scrollHolder.findViewWithTag(elementModel.productID);
			if (child != null) {
                scrollHolder.smoothScrollTo(child.getLeft(), 0);
				if (!isShowingProductsView) {
                    toggleProductsHolder();
                }
                verticalProductThatIsHighlighted = child;

                border = new GradientDrawable();
                border.setColor(Color.WHITE);
                border.setStroke(2, configuration.verticalProductsHolderTextViewColor);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    verticalProductThatIsHighlighted.setBackgroundDrawable(border);
                } else {
                    verticalProductThatIsHighlighted.setBackground(border);
                }
            }
        }
	}

	/**
	 * Requests the products between the two pages' numbers. On completion it caches the list,
	 * rebuilds the strip and, on the first completion with the strip down, raises it and lowers it
	 * again after 2000 ms if it is still up. The error callback does nothing, so a failed fetch
	 * leaves the strip unchanged.
	 */
	public void fetchProducts(PageModel left, PageModel right) {
		Logger.d(getClass().getSimpleName(), "fetching products on left page: " + left.pageNumber);

		fetchProductsHandle = dataService.fetchProducts(catalog, left.pageNumber, right.pageNumber, new ListenableFutureTask<ArrayList<ProductModel>>() {
			@Override
			public void completed(ArrayList<ProductModel> result) {
				super.completed(result);
                cachedProducts = result;

                processFetchProductsResult(cachedProducts);

                if (isFirstTime) {
                    if (!isShowingProductsView) {
                        toggleProductsHolder();
                        isFirstTime = false;

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(isShowingProductsView) {
                                    toggleProductsHolder();
                                }
                            }
                        }, 2000);
                    }
                }
			}

			@Override
			public void error(Throwable e) {
			}

		});
	}

	/**
	 * Animates the panel's left margin over 333 ms from its current value to 0 when showing, or to
	 * the hidden margin when hiding. It needs a view, because it looks the panel up from
	 * getView().
	 */
	protected void expandOrContractProductPanel(boolean isShow) {
		View rootView = getView();

		LinearLayout productPanel = (LinearLayout)rootView.findViewById(R.id.fragment_page_tablet_product_panel);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)productPanel.getLayoutParams();

		int start = params.leftMargin;
		int end = (isShow) ? 0 : getHiddenProductLeftMargin(rootView);

		Animation ani = new ShowProductPanelAnimation(productPanel, start, end);
    	ani.setDuration(333);
    	productPanel.startAnimation(ani);
	}

	/**
	 * Expands the panel if needed and records the selection. With web product pages on, it also
	 * opens WebActivity with the product URL, built from the catalog ID and guide key, as
	 * "initial_url".
	 */
	protected void showProduct(ProductModel productModel) {
		if ( ! getIsProductPanelExpanded()) {
			setIsProductPanelExpanded(true);
		}

		setSelectedProduct(productModel);

		if (configuration.shouldShowWebPDP) {
			Intent intent = new Intent(getActivity(), WebActivity.class);
			Uri productUri = Uri.parse(productModel.getProductURL(catalog.ID, configuration.getGuideKey()));
			String url = productUri.toString();
			intent.putExtra("initial_url", url);
			startActivity(intent);
		}
	}

	/**
	 * Leaves 155 dp of the panel on screen. A 1080 px wide root at density 3 gives 1080 - 465 =
	 * 615.
	 */
	private int getHiddenProductLeftMargin(View rootView) {
		int measuredWidth = rootView.getMeasuredWidth();
		final float scale = getResources().getDisplayMetrics().density;
    	int productInfoWidth = (int)(155 * scale);
    	return measuredWidth - productInfoWidth;
	}

	@Override
	public void setCatalog(CatalogModel model) {
		setCatalog(model, true);
	}

	/**
	 * Installs a new adapter on the grid, using two columns unless the catalog forces single
	 * pages. When firstTime is true, it seeds savedElements from page 0 and fetches products for
	 * that page alone. The catalog needs at least one page, and the public overload always passes
	 * true, so every call fetches again.
	 */
	void setCatalog(CatalogModel model, boolean firstTime) {
		PageModel firstPage;

		if (spinner != null) {
			spinner.setVisibility(View.INVISIBLE);
		}

		catalog = model;

		CatalogVerticalAdapter cva = new CatalogVerticalAdapter( this.getContext(), model, getActivity());

		gridView.setAdapter(cva);
		cva.notifyDataSetChanged();

        if (!model.forceSinglePage) {
            gridView.setNumColumns(2);
        }

		firstPage = catalog.pages.get(0);

		if (firstTime && firstPage != null) {
			savedElements = new ArrayList<ElementModel>();
			savedElements.addAll(firstPage.getUniqueElements());

			fetchProducts(firstPage, firstPage);
		}
	}


	/**
	 * The show-products item flips the panel flag. Share sends the selected product while the
	 * panel is expanded, and the current page otherwise. Every other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		Logger.d("CatalogVerticalFragment", "onOptionsItemSelected id = "+ item.getItemId() + " search id = "+R.id.catalog_search);
		if (item.getItemId() == R.id.catalog_show_products) {
			setIsShowingProductsPanel(!getIsShowingProductsPanel());
        }
		else if (item.getItemId() == R.id.catalog_share) {
			if (getIsProductPanelExpanded()) {
				shareProduct();
			}
			else {
				shareCatalogPage();
			}
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}


	/**
	 * Builds a plain-text share of the product's name and URL, attaching a 500 x 500 image only if
	 * RemoteImageView returns a Uri. Tracking is fired after the chooser starts. It is reached
	 * from the share item only while the panel is expanded, and expects a selected product.
	 */
	protected void shareProduct() {
		ProductModel product = getShareProduct();
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		String description = product.getDisplayName() + " " + product.getProductURL(catalog.ID, configuration.getGuideKey());
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_socialTitle));
		shareIntent.setType("text/plain");

		Uri imageUri = RemoteImageView.getImageFromUrl(getActivity(), product.getDisplayImage().toString(), 500, 500);

		if (imageUri != null)
		{
			shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
		}

		startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.catalog_share)));

		trackingService.trackShareProduct(catalog, getSelectedProduct(), product);
		trackingService.fireTrackingManually();
	}

	protected void shareCatalogPage() {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	    shareIntent.setType("*/*");
	    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,getString(R.string.share_socialTitle));

		// Shares the first visible page; with two columns, the page beside it makes a spread.
		// right decides whether a page share or a spread share is tracked.
		int first = gridView.getFirstVisiblePosition();
		PageModel left = catalog.pages.get(first);
		PageModel right = (!catalog.forceSinglePage && first + 1 < catalog.pages.size()) ? catalog.pages.get(first + 1) : null;

		// The page number of the left page drives the share text, the URL and the image lookup
		// below.
		int pageNumber = left.pageNumber;

	    String extraTextMessage = null;
	    String shareUrl = null;
	    if (getResources().getBoolean(R.bool.use_sharality)) {
	    	extraTextMessage = catalog.title + " " + getString(R.string.catalog_pageNumberString).replace("_number_", String.valueOf(pageNumber));
			shareUrl = "http://www.sharality.com/share" + "/" + left.shareKey + "/" + "b" + "/";
	    }
	    else {
	    	extraTextMessage = getString(R.string.share_socialTitle);
	    	String basePath = (BuildConfig.SYNDECA_DEBUG) ?getString(R.string.shareBasePath_debug) : getString(R.string.shareBasePath_release);
	    	// Joins the query with & when the base path already has a query string, and with ?
	    	// otherwise. A base ending "view?x=1" with key K on page 5 gives
	    	// "view?x=1&catalog=K&page=5".
	    	shareUrl = basePath +
	    			((basePath.contains("?")) ? "&" : "?") +
	    			"catalog="+ catalog.key + "&page=" + pageNumber;
			extraTextMessage += " " + catalog.title + " " + getString(R.string.catalog_pageNumberString).replace("_number_", String.valueOf(pageNumber));
	    }

	    // Add data to the intent, the receiving app will decide what to do with it.
	    PageModel page = catalog.pages.get(pageNumber - 1);

	    Uri imageUri = RemoteImageView.getImageFromUrl(getActivity(), page.imageURL.toString(),500,500);

		if (imageUri != null)
		{
			shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
		}

	    shareIntent.putExtra(Intent.EXTRA_TEXT, extraTextMessage);
	    if (shareUrl != null) {
	        // The second putExtra replaces the first EXTRA_TEXT, so the URL is added after the
	        // message whenever one was built.
	        shareIntent.putExtra(Intent.EXTRA_TEXT, extraTextMessage + " " + shareUrl);
	    }

	    Intent chooser = Intent.createChooser(shareIntent, getResources().getText(R.string.catalog_share));
	    startActivity(chooser);

	    // right is only non-null in two-column mode when a following page exists. In that case a
	    // spread share is tracked instead of a page share.
	    if (right == null) {
			trackingService.trackSharePage(catalog, left);
	    }
	    else {
	    	trackingService.trackShareSpread(catalog, left);
	    }

	    trackingService.fireTrackingManually();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful return from the table of contents or from search collapses the product
		// panel before the superclass handles the result.
		if ((requestCode == TOC_RESULT_KEY || requestCode == SEARCH_RESULT_KEY)
				&& resultCode == Activity.RESULT_OK) {

			setIsProductPanelExpanded(false);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Both items are hidden after the superclass builds the menu from getMenuResource.
		MenuItem item = menu.findItem(R.id.catalog_table_of_contents);
		if (item != null) {
			item.setVisible(false);
		}

		MenuItem showProductsMenuItem = menu.findItem(R.id.catalog_show_products);
		if (showProductsMenuItem != null) {
			showProductsMenuItem.setVisible(false);
		}
	}

	@Override
	protected int getMenuResource() {
		return R.menu.catalog_tablet;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Logger.d("CatalogVerticalFragment", "onSaveInstanceState");
		if (catalog != null) {
			outState.putSerializable("CATALOG_MODEL_KEY", catalog);

			// Stores 1 for landscape and 2 for any other orientation under the page-index
			// orientation key.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				outState.putInt("CATALOG_PAGE_INDEX_ORIENTATION_KEY", 1);
			} else {
				outState.putInt("CATALOG_PAGE_INDEX_ORIENTATION_KEY", 2);
			}

			if (getSelectedProduct() != null) {
				outState.putSerializable(CATALOG_SELECTED_PRODUCT_KEY, getSelectedProduct());
			}

			outState.putBoolean(SHOW_PRODUCT_PANEL_KEY, getIsShowingProductsPanel());
			outState.putBoolean(PRODUCT_PANEL_EXPANDED_KEY, getIsProductPanelExpanded());

			if (cachedProducts != null)
			{
				outState.putSerializable(CATALOG_CACHED_PRODUCTS_KEY, cachedProducts);
			}
		}
	}

	@Override
	public void navigateToPage(int pageNumber) {
		Logger.d("CatalogVerticalFragment", "navigateToPage("+ pageNumber +")");
	}

	@Override
	public Boolean onBackPressed() {
		// Back first collapses an expanded panel and clears the selection, returning true.
		// Otherwise it returns false so the caller handles back itself.
		Boolean isHandled = false;
		if (getIsProductPanelExpanded()) {
			setIsProductPanelExpanded(false);
			setSelectedProduct(null);
			isHandled = true;
		}

		return isHandled;
	}

	private ProductModel selectedProduct;
	public void setSelectedProduct(ProductModel selectedProduct)
	{
		this.selectedProduct = selectedProduct;
	}

	public ProductModel getSelectedProduct()
	{
		return this.selectedProduct;
	}

	public ProductModel getShareProduct() {
		return getSelectedProduct();
	}

	@Override
	protected void showTableOfContents() {
		Intent intent = new Intent(getActivity(), TableOfContentsActivity.class);
		intent.putExtra("com.dradenia.syndeca.extras.guide", guide);
		intent.putExtra("com.dradenia.syndeca.extras.issue", issue);
	}

	/**
	 * Smooth-scrolls the list so position sits at the top, then calls setSelection once scrolling
	 * goes idle so it lands exactly. The view's scroll listener is replaced by a temporary one and
	 * set to null when idle, so no earlier listener is put back. Both steps are posted to a
	 * Handler so they run after the current message.
	 */
	public static void smoothScrollToPositionFromTop(final AbsListView view, final int position) {
		View child = getChildAtPosition(view, position);
		// There's no need to scroll if child is already at top or view is already scrolled to its end
		if ((child != null) && ((child.getTop() == 0) || ((child.getTop() > 0) && !view.canScrollVertically(1)))) {
			return;
		}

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
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
		});

		// Perform scrolling to position
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				view.smoothScrollToPositionFromTop(position, 0);
			}
		});
	}

	/**
	 * Turns an adapter position into a child index, because only visible items have child views.
	 * With the first visible position at 10, position 12 gives child 2, and position 8 gives -2,
	 * which returns null.
	 */
	public static View getChildAtPosition(final AdapterView view, final int position) {
		final int index = position - view.getFirstVisiblePosition();
		if ((index >= 0) && (index < view.getChildCount())) {
			return view.getChildAt(index);
		} else {
			return null;
		}
	}

	/**
	 * Builds a widget tile that opens the element's URL in WebActivity when clicked. Its image is
	 * taken from the widget's video background drawable on a cyan background. The method returns
	 * null without a context.
	 */
	View insertVerticalProductWidget(final ElementModel elementModel) {
        LinearLayout v = null;

		if (getContext() == null) {
			v = null;
		}
		else {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			v = (LinearLayout) inflater.inflate(R.layout.view_vertical_product, verticalProductHolder, false);

			final CatalogModel m = catalog;

			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), WebActivity.class);
					String url = elementModel.url;
					intent.putExtra("initial_url", url);
					startActivity(intent);
				}
			});

			RemoteImageView coverArtImageView = (RemoteImageView)v.findViewById(R.id.imageview_cover_art);
			coverArtImageView.setBackgroundColor(Color.CYAN);


			((BitmapDrawable)elementModel.widgetData.videoBackground.getDrawable()).getBitmap();

			coverArtImageView.setImageDrawable(elementModel.widgetData.videoBackground.getDrawable());

			TextView name = (TextView)v.findViewById(R.id.textView);
			name.setTextColor(Color.BLACK);
			name.setText(elementModel.text);
		}
		return v;
    }

	/**
	 * Builds a link tile from the same layout. A click opens the element's URL in WebActivity, the
	 * text uses the configured color and no image is loaded. The method returns null without a
	 * context.
	 */
	View insertVerticalProductLink(final ElementModel elementModel) {
        LinearLayout v = null;
		if (getContext() == null) {
			v = null;
		}
		else {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			v = (LinearLayout) inflater.inflate(R.layout.view_vertical_product, verticalProductHolder, false);

			final CatalogModel m = catalog;

			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), WebActivity.class);
					String url = elementModel.url;
					intent.putExtra("initial_url", url);
					startActivity(intent);
				}
			});

			RemoteImageView coverArtImageView = (RemoteImageView)v.findViewById(R.id.imageview_cover_art);
			TextView name = (TextView)v.findViewById(R.id.textView);
            name.setTextColor(configuration.verticalProductsHolderTextViewColor);
			name.setText(elementModel.text);
		}
		return v;
    }

    public boolean mIsShowingProductsPanel = false;
    public boolean mIsProductPanelExpanded = false;

    /**
     * Builds a product tile tagged with the product ID, which is the tag goToElementModel looks
     * up. A click opens the product page in WebActivity and fires shop-now tracking. The method
     * returns null without a context.
     */
    public View insertVerticalProduct(final ProductModel productModel) {
        LinearLayout v = null;
		if (getContext() == null) {
			v = null;
		}
		else {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			v = (LinearLayout) inflater.inflate(R.layout.view_vertical_product, verticalProductHolder, false);
			v.setTag(productModel.ID);
			final CatalogModel m = catalog;

			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), WebActivity.class);
					Uri productUri = Uri.parse(productModel.getProductURL(m.ID, configuration.getGuideKey()));
					String url = productUri.toString();
					intent.putExtra("initial_url", url);
					startActivity(intent);
					trackingService.trackShopNow(m, productModel, productModel);
					trackingService.fireTrackingManually();
				}
			});

			RemoteImageView coverArtImageView = (RemoteImageView)v.findViewById(R.id.imageview_cover_art);
			coverArtImageView.loadURL(productModel.previewImageURL);
			TextView name = (TextView)v.findViewById(R.id.textView);
            name.setTextColor(configuration.verticalProductsHolderTextViewColor);
            name.setText(productModel.name);

            TextView priceTextView = (TextView)v.findViewById(R.id.priceTextView);

            String val;

            // salePrice is shown when price is null, empty or the text "null". For example, price
            // "" with salePrice "19.99" gives "Price: $19.99".
            if (productModel.price != null && !"".equals(productModel.price) && !"null".equals(productModel.price)) {
				val = "Price: $"+ productModel.price;
			}
			else
			{
				val = "Price: $"+ productModel.salePrice;
			}

            priceTextView.setTextColor(configuration.verticalProductsHolderTextViewColor);
            priceTextView.setText(val);
		}
		return v;
    }

    /**
     * Slides a view sideways by changing margins on every frame. The right margin is always the
     * negative of the left, so the view moves without changing its width.
     */
    public class ShowProductPanelAnimation extends Animation {

		int startLeftMargin;
		int targetLeftMargin;
		View view;

		public ShowProductPanelAnimation(View view, int current, int target) {
			this.view = view;
			this.startLeftMargin = current;
			this.targetLeftMargin = target;
		}

	    @Override
	    protected void applyTransformation(float interpolatedTime, Transformation t) {

	        // When moving toward a smaller margin, the left margin is the gap times (1 - t). From
	        // 615 to 0 at t = 0.5 this is 307. Otherwise it is the gap times t, so from 0 to 615
	        // at t = 0.25 it is 153.
	        if (startLeftMargin > targetLeftMargin) {
	        	((ViewGroup.MarginLayoutParams)view.getLayoutParams()).leftMargin = (int)((startLeftMargin - targetLeftMargin) * (1.0f - interpolatedTime));
	        	((ViewGroup.MarginLayoutParams)view.getLayoutParams()).rightMargin = -(int)((startLeftMargin - targetLeftMargin) * (1.0f - interpolatedTime));
	        }
	        else {
	        	((ViewGroup.MarginLayoutParams)view.getLayoutParams()).leftMargin = (int)((targetLeftMargin - startLeftMargin) * interpolatedTime);
	        	((ViewGroup.MarginLayoutParams)view.getLayoutParams()).rightMargin = -(int)((targetLeftMargin - startLeftMargin) * interpolatedTime);
	        }

	        // Margin changes only show after a new layout pass, so each frame requests one.
	        view.requestLayout();
	    }
	}
}
