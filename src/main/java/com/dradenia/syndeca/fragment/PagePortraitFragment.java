/*
 * Shows one catalog page in portrait mode: the page image, a scrolling product list, a zoom layer
 * and optional video widget overlays. onCreateView builds all of this from the first entry of
 * pageModels. For online catalogs it fills the carousel from the page's unique elements, then
 * fetchProducts swaps matching entries for full products and widgets. Pinch gestures switch
 * between the cover image and the ImageZoomer and turn pager paging off while zoomed. Choosing a
 * product either opens a web product page or pushes a product fragment onto the child back stack,
 * which onBackPressed pops before turning paging back on.
 */
package com.dradenia.syndeca.fragment;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.activity.VideoPlayerActivity;
import com.dradenia.syndeca.activity.WebActivity;
import com.dradenia.syndeca.config.SyndecaConfiguration;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.ElementModel;
import com.dradenia.syndeca.model.ElementWidgetDataModel;
import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.model.SyndecaModel;
import com.dradenia.syndeca.model.WidgetModel;
import com.dradenia.syndeca.service.SyndecaDataService;
import com.dradenia.syndeca.tracking.TrackingService;
import com.dradenia.syndeca.util.DeviceDisplay;
import com.dradenia.syndeca.util.ListenableFutureTask;
import com.dradenia.syndeca.util.Logger;
import com.dradenia.syndeca.view.HitAreaView;
import com.dradenia.syndeca.view.ImageZoomer;
import com.dradenia.syndeca.view.PortraitProductCarousel;
import com.dradenia.syndeca.view.ProductCarousel;
import com.dradenia.syndeca.view.RemoteImageView;
import com.dradenia.syndeca.view.ZoomableLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives carousel selections for products, elements and widgets, and back presses as a
 * BackStackFragment, so it can unwind its own child product fragment first.
 */
public class PagePortraitFragment extends PageFragment implements ProductCarousel.ProductSelectListener, BackStackFragment {
    private static final String TAG = PagePortraitFragment.class.getSimpleName();

    /**
     * cover, hitAreaView and imageZoomer are set to null in onDestroyView; productsCarousel is
     * not, and is still read by the fetchProducts callback.
     */
    PortraitProductCarousel productsCarousel;
    CatalogModel catalogModel;
    RemoteImageView cover;
    HitAreaView hitAreaView;
    ImageZoomer imageZoomer;

    /**
     * Guice field injection fills these; injector is also used to build the product fragment in
     * onProductSelect.
     */
    @Inject
    SyndecaDataService dataService;

    @Inject
    Injector injector;

    @Inject
    SyndecaConfiguration configuration;

    @Inject
    TrackingService trackingService;

    /**
     * Leaves catalogModel and pageModels null; onCreateView then returns the bare inflated layout
     * with nothing wired up.
     */
    public PagePortraitFragment() {
    }

    /**
     * pageModels is inherited from PageFragment; this class only ever reads index 0.
     */
    public PagePortraitFragment(CatalogModel catalogModel, ArrayList<PageModel> pageModels) {
        this.catalogModel = catalogModel;
        this.pageModels = pageModels;
    }

    public void initialize() {
        // The instance is not kept across configuration changes, so a new view and a new fetch
        // happen after each recreation.
        setRetainInstance(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cover = null;
        hitAreaView = null;
        imageZoomer = null;
    }

    /**
     * Widget-type elements of the page, or null when it has none; the same list is handed to
     * ZoomableLayout and filled with views in the image-loaded callback.
     */
    private List<ElementModel> mWidgetList;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root of fragment_page must be both a ZoomableLayout and a RelativeLayout, since it
        // is cast to each further down.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_page, container, false);
        if(pageModels != null) {
            imageZoomer = (ImageZoomer) rootView.findViewById(R.id.fragment_page_product_image_zoomer);
            imageZoomer.setListener(new ImageZoomer.ImageZoomerListener() {
                @Override
                public void onReturn(ImageZoomer imageZoomer) {
                    exitZoomMode();
                }
            });
            productsCarousel = (PortraitProductCarousel) rootView.findViewById(R.id.fragment_page_product_preview);
            productsCarousel.setOnProductSelectListener(this);
            // Offline catalogs get an empty carousel and never call fetchProducts.
            if (!catalogModel.isOffline) {
                // load products
                productsCarousel.setProducts(new ArrayList<SyndecaModel>(pageModels.get(0).getUniqueElements()));
            }
            cover = (RemoteImageView) rootView.findViewById(R.id.fragment_page_image);
            final RelativeLayout mainArea = (RelativeLayout) rootView.findViewById(R.id.fragment_page_main_area);
            final ZoomableLayout zoomableLayout = (ZoomableLayout) rootView;
            final PageModel model = pageModels.get(0);

            mWidgetList = getVideoWidgets(model);
            if(mWidgetList != null){

                // The callback is registered before cover.loadURL, so it runs once the page image
                // has its on-screen bounds; getPageImageInfo uses those bounds with the page's
                // model width and height to place the widgets.
                cover.setRemoteViewCallback(new RemoteImageView.RemoteViewCallback(){
                    @Override
                    public void imageLoaded(boolean changed, int left, int top, int right, int bottom) {
                        Logger.d(PagePortraitFragment.class.getSimpleName(), "imageLoaded("+changed+", "+left+", "+top+", "+right+", "+bottom+")");
                        ElementWidgetDataModel.PageImageInfo pageImageInfo = DeviceDisplay.getPageImageInfo(cover.getLeft(), cover.getTop(), model.width, model.height, cover.getWidth(), cover.getHeight(), true);

                        for(ElementModel elementModel : mWidgetList){
                            // Each widget gets its own freshly inflated overlay, added to mainArea
                            // so it scrolls with the page image.
                            View v = inflater.inflate(R.layout.video_thumb_items_remote, null);
                            elementModel.widgetData.videoBackground = (RemoteImageView) v.findViewById(R.id.image_view_video_inset_background);
                            elementModel.widgetData.videoView = (VideoView) v.findViewById(R.id.video_view);
                            elementModel.widgetData.playButton = (ImageView) v.findViewById(R.id.video_play_button);
                            // The background and play button start fully transparent.
                            elementModel.widgetData.videoBackground.setAlpha(0f);
                            elementModel.widgetData.playButton.setAlpha(0f);
                            mainArea.addView(v);

                            // Elements without a matching catalog widget still get an overlay
                            // added but receive no widget data.
                            WidgetModel widgetModel = getWidgetModel(elementModel);
                            if(widgetModel != null) {
                                // One PageImageInfo is shared by every widget on the page; its
                                // playlist and IDs are overwritten before each setWidgetData call,
                                // and only the first playlist of a widget is used.
                                pageImageInfo.playlistModel = widgetModel.playListModels.get(0);
                                pageImageInfo.catalogId = catalogModel.ID;
                                pageImageInfo.pageId = model.ID;
                                pageImageInfo.widgetId = elementModel.widgetID;
                                // setting widget data
                                elementModel.widgetData.setWidgetData(getActivity(), pageImageInfo, true);
                            }
                        }
                    }
                });

                // ZoomableLayout gets the list now, and the views inside its elements are filled
                // in later when the image loads.
                zoomableLayout.setWidgetList(mWidgetList);
            }

            Logger.d("PagePortraitFragment", "create view page number = "+model.pageNumber);
            cover.loadURL(model.imageURL);
            // The zoom layer loads its own copy of the page image through Universal Image Loader,
            // separately from the cover.
            setupZoomImage(model);

            // move the page image along as the product list scrolls
            productsCarousel.productList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // The adapter check skips empty lists; with the first child missing, nothing
                    // moves.
                    if (!productsCarousel.productList.getAdapter().isEmpty()) {
                        View firstChild = absListView.getChildAt(0);
                        if (firstChild != null) {
                            // Creates a parallax effect: the page area shifts by the first row's
                            // offset divided by 1.2. For example, a top of -121 gives -100.83,
                            // truncated to -100, so topMargin is -100 and bottomMargin is 330.
                            int top = (int) (firstChild.getTop() / 1.2);
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainArea.getLayoutParams();
                            lp.topMargin = top;
                            lp.bottomMargin =  Math.abs(top) + 230;
                            mainArea.setLayoutParams(lp);
                        }

                    }
                }
            });

            // Dividers are hidden when the carousel has no items to separate.
            if (pageModels.get(0).getUniqueElements().size() == 0 || catalogModel.isOffline) {
                productsCarousel.productList.setDividerHeight(0);
            }
            zoomableLayout.setTarget(imageZoomer);
            zoomableLayout.setListener(new ScaleGestureDetector.OnScaleGestureListener() {

                // Product of the scale factors seen so far. It is reset to 1 only when a gesture
                // ends below 1, so factors 0.9 then 0.8 give 0.72 and leave zoom mode. A gesture
                // ending at 1.5 carries that value into the next pinch.
                private float totalScale = 1f;

                @Override
                public boolean onScale(ScaleGestureDetector detector) {

                    Logger.d(PagePortraitFragment.class.getSimpleName(), "onScale totalScale = "+totalScale);
                    totalScale *= detector.getScaleFactor();
                    Logger.d(PagePortraitFragment.class.getSimpleName(), "onScale after totalScale = "+totalScale);
                    return false;
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    Logger.d(PagePortraitFragment.class.getSimpleName(), "onScaleBegin");
                    // Any pinch that starts switches the page into zoom mode.
                    enterZoomMode();
                    return false;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    Logger.d(PagePortraitFragment.class.getSimpleName(), "onScaleEnd");
                    // Only a net shrink below the original size leaves zoom mode; enlarging keeps
                    // the zoomer showing.
                    if(totalScale < 1.0f)
                    {
                        exitZoomMode();
                        totalScale = 1f;
                    }
                }
            });
            // fetch product details for the carousel
            if (!catalogModel.isOffline) {
                fetchProducts();
            }
            // Only looks up the hit area view and stores it in hitAreaView.
            showHitTestAreas((RelativeLayout) rootView);
        }

        return rootView;
    }

    protected void setupZoomImage(PageModel model){
        ImageLoader.getInstance().displayImage(model.imageURL.toString(), imageZoomer.zoomer);
    }

    /**
     * Matches widget IDs without regard to case and returns the first hit. It returns null when
     * the catalog has no widgets or none match.
     */
    private WidgetModel getWidgetModel(ElementModel elementModel) {
        if(catalogModel.widgets != null) {
            for (WidgetModel widgetModel : catalogModel.widgets) {
                if (widgetModel.ID.equalsIgnoreCase(elementModel.widgetID)) {
                    return widgetModel;
                }
            }
        }
        return null;
    }

    protected List<ElementModel> getVideoWidgets(PageModel model){
        List<ElementModel> widgetList = new ArrayList<ElementModel>();
        for(ElementModel elementModel : model.getUniqueElements()){
            if(elementModel.type == ElementModel.ElementType.widget){
                widgetList.add(elementModel);
            }
        }
        // Returns null rather than an empty list, so onCreateView can skip all widget setup with a
        // single null check.
        if(widgetList.isEmpty()) {
            widgetList = null;
        }
        return widgetList;
    }

    protected void enterZoomMode() {
        // Paging is on only before zoom mode has been entered, so each stretch of zooming is
        // tracked once, even across several pinches.
        if(pager.getPagingEnabled()) {
            trackingService.trackZoom(catalogModel, pageModels.get(0));
        }
        imageZoomer.setVisibility(View.VISIBLE);
        cover.setVisibility(View.INVISIBLE);
        if(pager != null) {
            pager.setPagingEnabled(false);
        }
    }

    /**
     * Reverses enterZoomMode; the zoomer is null-checked because onDestroyView clears it.
     */
    protected void exitZoomMode() {
        if(imageZoomer != null) {
            imageZoomer.setVisibility(View.INVISIBLE);
        }
        cover.setVisibility(View.VISIBLE);
        if(pager != null) {
            pager.setPagingEnabled(true);
        }
    }


    private void showHitTestAreas(RelativeLayout rootView) {
        hitAreaView = (HitAreaView) rootView.findViewById(R.id.fragment_page_hit_area);
    }

    public void fetchProducts() {
        PageModel pageModel = pageModels.get(0);
        // Passing the page number as both the start and the end of the range requests this page's
        // products only.
        dataService.fetchProducts(catalogModel, pageModel.pageNumber, pageModel.pageNumber, new ListenableFutureTask<ArrayList<ProductModel>>() {
            @Override
            public void completed(ArrayList<ProductModel> result) {
                super.completed(result);

                // A snapshot copy, so indexes stay fixed while setProductAtIndex and
                // setWidgetAtIndex change the carousel's own list.
                List<SyndecaModel> originalModels = new ArrayList<SyndecaModel>(productsCarousel.products);
                // Each product replaces every entry whose element has the same productID;
                // sourceElementModel ends up as the last matching element. Products with no
                // matching element are not shown.
                for (ProductModel model : result) {
                    for (int j = 0; j < originalModels.size(); j++) {
                        if(originalModels.get(j) instanceof ElementModel) {
                            ElementModel em = (ElementModel)originalModels.get(j);
                            if (em.productID != null && em.productID.equals(model.ID)) {
                                model.sourceElementModel = em;
                                productsCarousel.setProductAtIndex(model, j);
                            }
                        }
                    }
                }

                // Scans the snapshot, not the updated carousel, so entries already replaced by a
                // product are still checked by their original element and may be overwritten by a
                // widget.
                for(int i = 0; i < originalModels.size(); i++) {
                    SyndecaModel model = originalModels.get(i);
                    if(model instanceof ElementModel) {
                        ElementModel element = (ElementModel)model;
                        WidgetModel widget = findWidgetForElement(element);
                        if(widget != null) {
                            productsCarousel.setWidgetAtIndex(widget, i);
                        }
                    }
                }
            }

            // Unlike getWidgetModel, this matches case-sensitively and skips elements with no
            // widgetID.
            private WidgetModel findWidgetForElement(ElementModel element) {
                if(catalogModel.widgets != null) {
                    for (WidgetModel widgetModel : catalogModel.widgets) {
                        if (element.widgetID != null && element.widgetID.equals(widgetModel.ID)) {
                            return widgetModel;
                        }
                    }
                }

                return null;
            }

            // On failure the carousel keeps its element entries and only the stack trace is
            // printed.
            @Override
            public void error(Throwable e) {
                super.error(e);
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onProductSelect(ProductModel productModel) {
        if(configuration.shouldShowWebPDP) {

            Intent webIntent = new Intent(getActivity(), WebActivity.class);
            // The shop URL is built from the catalog ID and the configured guide key, then handed
            // to WebActivity under "initial_url".
            String shopNowUrl = Uri.parse(productModel.getProductURL(catalogModel.ID, configuration.getGuideKey())).toString();
            webIntent.putExtra("initial_url", shopNowUrl);
            startActivity(webIntent);
            trackingService.trackShopNow(catalogModel, productModel, productModel);
            trackingService.fireTrackingManually();
        } else {
            // The product fragment comes from the Guice injector, so its injected fields are
            // filled before its arguments are set.
            BaseProductFragment productFragment = injector.getInstance(BaseProductFragment.class);
            Bundle dataBundle = new Bundle();
            dataBundle.putSerializable(BaseProductFragment.PRODUCT_MODEL_KEY, productModel);
            dataBundle.putSerializable(BaseProductFragment.CATALOG_MODEL_KEY, catalogModel);
            productFragment.setArguments(dataBundle);

            FragmentTransaction trans = getChildFragmentManager().beginTransaction();
            // The four animations are enter, exit, pop-enter and pop-exit, so going back slides
            // the opposite way.
            trans.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left,
                    R.anim.slide_in_right, R.anim.slide_out_right);
            trans.replace(R.id.fragment_page_product_area, productFragment);
            // The back-stack entry is what lets onBackPressed pop the product view; paging stays
            // off until then.
            trans.addToBackStack(null);
            trans.commit();
            trackingService.trackViewProduct(catalogModel, pageModels, productModel);
            pager.setPagingEnabled(false);
        }
    }

    @Override
    public void onElementModelSelect(ElementModel elementModel) {
        Log.d(getClass().getSimpleName(), "Opening url from Element Model:" + elementModel.url);
        trackingService.trackClickLink(catalogModel, pageModels.get(0), elementModel);
        // A URL takes priority over a page link. page is a 1-based decimal string, so "5" moves
        // the pager to item 4.
        if (elementModel.url != null) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(elementModel.url));
            startActivity(viewIntent);
        } else if (elementModel.page != null && pager != null) {
            pager.setCurrentItem(Integer.parseInt(elementModel.page) - 1);
        }
    }


    @Override
    public void onWidgetModelSelect(WidgetModel widgetModel) {
        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
        // The playlist's video URL is picked for the device's largest display size, and only the
        // first playlist is used.
        Point point = DeviceDisplay.getDeviceLargestSize(getActivity());
        intent.putExtra("url", widgetModel.playListModels.get(0).getPlaylistInfo(point.x, point.y).videoUrl);
        intent.putExtra("playlistId", widgetModel.playListModels.get(0).ID);
        intent.putExtra("widgetId", widgetModel.ID);
        intent.putExtra("catalogId", catalogModel.ID);
        intent.putExtra("pageId", pageModels.get(0).ID);
        startActivity(intent);
    }

    @Override
    public Boolean onBackPressed() {
        // Paging is re-enabled before anything else, including when no product fragment is
        // showing.
        pager.setPagingEnabled(true);
        FragmentManager fm = getChildFragmentManager();
        Boolean canPopBack = false;

        // With an empty child back stack this returns false, leaving the back press to the caller.
        if(fm.getBackStackEntryCount() > 0) {
            // The last fragment in the child manager's list is treated as the one on top.
            Fragment topFragment = fm.getFragments().get(fm.getFragments().size()-1);
            if(topFragment instanceof BackStackFragment) {
                boolean result = ((BackStackFragment) topFragment).onBackPressed();
                // If the child reports false, the back press counts as handled here and nothing is
                // popped; if it reports true, or is not a BackStackFragment, its entry is popped.
                if(!result) {
                    return true;
                }
            }
            fm.popBackStack();
            canPopBack = true;
        }
        return canPopBack;
    }
}
