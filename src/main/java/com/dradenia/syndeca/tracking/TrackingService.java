/*
 * Collects user actions in the catalog viewer as TrackingEvent objects and uploads them in
 * batches. Most track methods build a path such as /catalog/{id}/page/{id}, add optional values
 * and append an event to an in-memory cache. A Handler started in the constructor calls sendEvents
 * every five seconds, and fireTrackingManually does the same on demand. sendEvents gets a
 * persistent session key from shared preferences, moves the cache into a JSON body with device
 * info, and posts it through a shared Volley queue. If the request fails, the events go back into
 * the cache. stopTracking ends the timer.
 */
package com.dradenia.syndeca.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.ElementModel;
import com.dradenia.syndeca.model.IssueModel;
import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.model.WishListItem;
import com.dradenia.syndeca.service.ScanShopDataService;
import com.dradenia.syndeca.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per injector means one cache and one timer. Context is field-injected after
 * construction, so the constructor never uses it; the first timer run, one interval later, is its
 * first use.
 */
@Singleton
public class TrackingService {

    private static final String TAG = "TrackingService";

    @Inject
    Context context;

    public static final String TRACKING_SESSION_KEY = "tracking_session_key";

    /**
     * Every batch is posted to this endpoint; sendEvents uses it unchanged as combinedURL.
     */
    private static final String TRACKING_URL = "https://api.catalog-tracker.example/v1/rest/track";

    /**
     * Holds the last key returned by getSessionKey, so other code can read it without a
     * TrackingService instance. It stays empty until the first call.
     */
    public static String outwardTrackingSessionKey = "";

    /**
     * Created only while null, so all instances share one list and it outlives any single service.
     * stopTracking empties it, and sendEvents logs it.
     */
    public static List<JSONObject> historyList;

    private Handler  timerHandler;
    private Runnable sendEventsRunnable;
    /**
     * Delay before the first timer run and between later runs.
     */
    private int       intervalInMilliseconds = 5000;

    /**
     * Events waiting for upload. addEvent fills it, sendEvents takes a batch from it, and the
     * error listener refills it.
     */
    private List<TrackingEvent> _eventsCache;

    public TrackingService() {
        Logger.d(TAG,"Tracking Service created");
        _eventsCache = new ArrayList<TrackingEvent>();
        if(historyList == null){
            historyList = new ArrayList<JSONObject>();
        }


        // new Handler() binds to the looper of the constructing thread, so the service must be
        // built on a looper thread such as the main thread, and the flushes run on that thread.
        timerHandler = new Handler();
        // Periodically flushes the cached events and reschedules itself
        sendEventsRunnable = new Runnable(){
            public void run() {
                Logger.d(TAG, "TrackingService run size = "+ _eventsCache.size());
                sendEvents(getSessionKey());
                // Posting again from inside run leaves a fixed gap after each flush rather than
                // keeping a fixed rate. removeCallbacks in stopTracking breaks this chain.
                timerHandler.postDelayed(this, intervalInMilliseconds);
            }
        };

        // The first flush comes one interval after construction, not at once.
        timerHandler.postDelayed(sendEventsRunnable, intervalInMilliseconds);
    }

     /**
      * No size limit and no deduplication: each call appends, and the list only shrinks when
      * sendEvents takes a batch.
      */
     protected void addEvent(TrackingEvent te) {
        Logger.d(getClass().getSimpleName(), "addEvent");
        _eventsCache.add(te);
    }

    public void stopTracking() {
        // Cancels pending timer runs. Events already cached stay there until fireTrackingManually
        // sends them.
        timerHandler.removeCallbacks(sendEventsRunnable);
        historyList.clear();
    }

    public void fireTrackingManually() {
        Logger.d(getClass().getSimpleName(),"fireTrackingManually");
        sendEvents(getSessionKey());
    }

    protected String getSessionKey() {
        Logger.d(getClass().getSimpleName(), "getSessionKey");
        // The key is stored in private preferences, so it is created once and reused across
        // launches until app data is cleared.
        SharedPreferences sp = this.context.getSharedPreferences("tracking_preferences", Context.MODE_PRIVATE);
        String sessionKey = sp.getString(TRACKING_SESSION_KEY, null);
        // On first use a random UUID string becomes the key. commit writes it synchronously before
        // this method returns, so every later call and launch reads the same key.
        if (sessionKey == null) {
            sessionKey =  UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(TRACKING_SESSION_KEY, sessionKey);
            editor.commit();
        }
        // Set on every call, so the static copy matches the stored key once any call has run.
        TrackingService.outwardTrackingSessionKey = sessionKey;
        return sessionKey;
    }

    protected void sendEvents(String sessionKey) {
        Logger.d(getClass().getSimpleName(), "sendEvents size = " + _eventsCache.size());
        // Returns before touching the cache, so queued events wait for a later call. getSessionKey
        // itself returns either the stored key or a new UUID, never null.
        if (sessionKey == null) {
            Logger.d(TAG, "SessionKey cannot be null");
            return;
        }
        // An empty cache sends no request, so idle periods cause no network traffic.
        if (_eventsCache.size() == 0) {
            Logger.d(TAG,"No events to log");
            return;
        }

        Log.d(TAG,"sendEvents, number of events: " + _eventsCache.size());
        for (TrackingEvent te : _eventsCache) {
            Logger.d(TAG, te.toString());
        }

        // The cache is copied and cleared before the request. Events added while the request is in
        // flight go into the next batch and are not sent twice. The error listener restores this
        // copy.
        final List<TrackingEvent> cacheCopy = new ArrayList<TrackingEvent>(_eventsCache);
        _eventsCache.clear();

        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("ua", createUserAgentInfo());
            jsonParams.put("session_key", sessionKey);
            JSONArray eventsJSON = new JSONArray();
            // The batch time starts at the current time. An event stamped later than that, for
            // example after a clock change, moves it to the event's time plus one, so the batch is
            // never older than any of its events. Example: now 1000 with events at 900 and 1200
            // gives ts 1201.
            long ts = Calendar.getInstance().getTime().getTime();
            for(TrackingEvent te : cacheCopy ) {
                eventsJSON.put(te.toJSON());
                if (te.timestamp > ts)  {
                    ts = te.timestamp + 1;
                }
            }
            jsonParams.put("ts", ts);
            jsonParams.put("events", eventsJSON);

            String combinedURL = TRACKING_URL;
            Logger.d(getClass().getSimpleName(), "sendEvents combineURL = " + combinedURL + "\nhistoryList: " + historyList.toString());
            // Volley sends this as a POST because a body is given, and by default it delivers both
            // listeners on the main thread.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(combinedURL, jsonParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Logger.d(TrackingService.class.getSimpleName(), "onResponse: " + response.toString());
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Restored events go to the end of the cache, after any events added during
                    // the request, so later uploads may not keep the original event order.
                    Logger.d(TrackingService.class.getSimpleName(),"Send failure " + error.getMessage());
                    // Put the events back so they are retried on the next run
                    _eventsCache.addAll(cacheCopy);
                }
            });
            // 3000 ms timeout and zero Volley retries. A failed attempt is repeated only by a
            // later flush, through the error listener.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 0, 0.f));
            // Uses the request queue that ScanShopDataService provides for this context instead of
            // a queue of its own.
            ScanShopDataService.getInstance(context).getRequestQueue().add(jsonObjectRequest);
        } catch (JSONException e) {
            // On this path the batch copy is only logged about and is not put back into the cache.
            Logger.d(getClass().getSimpleName(), "sendEvens: JSONException " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Describes the device for each batch: OS release, client name resource joined with no
     * separator to the version name, device model, display language, locale and screen size in
     * pixels. A missing package leaves the version name empty. A JSONException keeps whatever keys
     * were added before it.
     */
    private JSONObject createUserAgentInfo() {
        JSONObject retVal = new JSONObject();

        try {

            retVal.put("os", "Android " + android.os.Build.VERSION.RELEASE);

            String versionNumber = "";
            PackageInfo pInfo = null;
            try {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionNumber = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            retVal.put("version", this.context.getResources().getString(R.string.client_name) + versionNumber);
            retVal.put("browser", "Native Android: " + android.os.Build.MODEL);

            Locale.getDefault().getDisplayLanguage();
            retVal.put("language", Locale.getDefault().getDisplayLanguage());
            retVal.put("locale", Locale.getDefault().toString());

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point screenSize = new Point();
            // getSize reports the size usable by the app, which can be smaller than the physical
            // screen.
            display.getSize(screenSize);
            retVal.put("screenResolutionX", screenSize.x);
            retVal.put("screenResolutionY", screenSize.y);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    protected String getCatalogPath(String catalogId) {
        // Example: catalog id 42 gives /catalog/42.
        return "/catalog/" + catalogId;
    }

    public void trackViewCatalog(IssueModel issue) {
        HashMap<String,Object> item = new HashMap<String,Object>();
        item.put("item", "Catalog");

        TrackingEvent te = new TrackingEvent("view", getCatalogPath(issue.ID), item);
        addEvent(te);
    }

    public void trackCloseCatalog(IssueModel issue) {
        HashMap<String,Object> item = new HashMap<String,Object>();
        // Close marks the item as Issue, while trackViewCatalog marks it as Catalog; both use the
        // same catalog path.
        item.put("item", "Issue");

        TrackingEvent te = new TrackingEvent("close", getCatalogPath(issue.ID), item);
        addEvent(te);
    }

    protected String getPagePath(CatalogModel catalog, PageModel page) {
        // Example: catalog 42 and page 7 give /catalog/42/page/7. Page views, spread views, zoom,
        // table of contents selection and page and spread shares all use this helper.
        return "/catalog/" + catalog.ID + "/page/" + page.ID;

    }
    public void trackViewPage(CatalogModel catalog, PageModel page) {
        Logger.d(getClass().getSimpleName(), "trackViewPage("+catalog.ID+", "+page.ID+")");
        // Null data becomes an empty map inside TrackingEvent.
        TrackingEvent te = new TrackingEvent("page-view", getPagePath(catalog, page), null);

        addEvent(te);
    }

    public void trackViewPageSpread(CatalogModel catalog, PageModel page) {
        Logger.d(getClass().getSimpleName(), "trackViewPageSpread("+catalog.ID+", "+page.ID+")");
        TrackingEvent te = new TrackingEvent("spread-view", getPagePath(catalog, page), null);

        addEvent(te);
    }

    public void trackZoom(CatalogModel catalog, PageModel left) {
        TrackingEvent te = new TrackingEvent("zoom", getPagePath(catalog, left), null);

        addEvent(te);

    }

    public void trackClickProductElement(CatalogModel catalogModel, PageModel pageModel, ElementModel em) {
        // Has the same shape as getProductPath, written out here, for example
        // /catalog/42/page/7/product/15.
        String path = "/catalog/" + catalogModel.ID + "/page/" + pageModel.ID + "/product/" + em.ID;
        HashMap<String,Object> item = new HashMap<String,Object>();
        item.put("item", "Product");

        TrackingEvent te = new TrackingEvent("click", path, item);
        addEvent(te);
    }

    public void trackViewProduct(CatalogModel catalogModel, ArrayList<PageModel> pages, ProductModel pm) {


        // Pages are checked in order, and a click event is queued for the first page whose unique
        // elements reference the product, after which the loop stops. Each page without the
        // product logs an error, and when no page matches, nothing is queued.
        HashMap<String,Object> item = new HashMap<String,Object>();
        item.put("item", "Product");
        // find the page with this product
        for (PageModel page : pages) {
            ElementModel em = getElementFromProduct(page, pm);
            if (em !=  null) {

                String path = "/catalog/" + catalogModel.ID + "/page/" + page.ID + "/product/" + em.ID;
                TrackingEvent te = new TrackingEvent("click", path, item);
                addEvent(te);
                break;
            } else {
                Log.e(TAG, "Could not find product model on page:"+pm.ID);
            }
        }


    }

    public void trackShowTableOfContents(CatalogModel catalog) {

        TrackingEvent te = new TrackingEvent("show-toc", getCatalogPath(catalog.ID),null);
        addEvent(te);
    }

    public void trackCloseTableOfContents(CatalogModel catalog) {
        TrackingEvent te = new TrackingEvent("hide-toc", getCatalogPath(catalog.ID), null);
        addEvent(te);
    }


    public void trackTableOfContentsSelectPage(CatalogModel catalog, PageModel page) {
        TrackingEvent te = new TrackingEvent("select-toc", getPagePath(catalog, page), null);
        addEvent(te);
    }

    public void trackShowWishList(IssueModel issue) {
        HashMap<String,Object> item = new HashMap<String,Object>();
        item.put("item", "Wishlist");

        TrackingEvent te = new TrackingEvent("favorites-view", getCatalogPath(issue.ID), item);
        addEvent(te);
    }

    public void trackEmailWishlist(IssueModel issue) {
        TrackingEvent te = new TrackingEvent("favorites-email", getCatalogPath(issue.ID), null);
        addEvent(te);
    }

    public PageModel getPageFromProduct(CatalogModel catalog, ProductModel product) {
        // find the page with this product
        for (PageModel page : catalog.pages) {
            List<ElementModel> elements = page.getProducts();
            for (ElementModel em : elements) {
                // Elements with a null productID are skipped instead of being compared.
                if (em.productID != null
                    &&em.productID.equals(product.ID)) {
                    return page;
                }
            }
        }
        return null;
    }

    public ElementModel getElementFromProduct(PageModel page, ProductModel product) {
        // Linear scan where the first match wins; null when the page has no element for the
        // product.
        List<ElementModel> elements = page.getUniqueElements();
        for (ElementModel em : elements) {
            if (em.productID != null
                    &&em.productID.equals(product.ID)) {
                return em;
            }
        }
        return null;
    }



    private String getProductPath(CatalogModel catalog, PageModel pageModel, ElementModel elementModel) {
        return "/catalog/" + catalog.ID + "/page/" + pageModel.ID + "/product/" + elementModel.ID;
    }

    public void trackAddWishListItem(CatalogModel catalog, ProductModel parentProduct, WishListItem item) {

        // An event is queued only when both the page and the element are found. Otherwise an error
        // is logged and nothing is queued.
        PageModel pageModel = getPageFromProduct(catalog, parentProduct);
        if (pageModel != null){
            ElementModel elementModel = getElementFromProduct(pageModel, parentProduct);
            if (elementModel != null) {
                TrackingEvent te = new TrackingEvent("favorites-add", getProductPath(catalog, pageModel, elementModel), null);
                addEvent(te);
            } else {
                Log.e(TAG,"Could not find the element model that a product appears in.  A model must be inconsistent");
            }
        } else {
            Log.e(TAG, "Could not find the page that a product appears in.  A model must be inconsistent");
        }
    }

    public void trackShowCart(IssueModel issue) {
        // A null issue queues nothing.
        if (issue != null) {
            HashMap<String,Object> item = new HashMap<String,Object>();
            item.put("item", "Bag");

            TrackingEvent te = new TrackingEvent("cart-view", getCatalogPath(issue.ID), item);
            addEvent(te);
        }
    }

    public void trackShowSearch(CatalogModel catalog, String query) {
        HashMap<String,Object> vals = new HashMap<String,Object>();
        // The query is sent inside the event's data object under searchString.
        vals.put("searchString", query);

        TrackingEvent te = new TrackingEvent("search", getCatalogPath(catalog.ID) ,vals);
        addEvent(te);
    }

    protected String getLinkPath(CatalogModel catalogModel, PageModel pageModel, ElementModel em) {
        return "/catalog/" + catalogModel.ID + "/page/" + pageModel.ID + "/link/" + em.ID;
    }

    public void trackClickLink(CatalogModel catalogModel, PageModel pageModel, ElementModel em) {
        TrackingEvent te = new TrackingEvent("click", getLinkPath(catalogModel, pageModel,em), null);
        addEvent(te);
    }

    public void trackShopNow(CatalogModel catalogModel, ProductModel originalProductModel, ProductModel selectedProduct) {
        // Precondition: the original product must appear on a page of the catalog, since both
        // lookups are used without null checks. The path ends with /link/ and the original
        // product's url1_link_id, for example /catalog/42/page/7/product/15/link/3.
        PageModel pm = getPageFromProduct(catalogModel, originalProductModel);
        ElementModel em = getElementFromProduct(pm, originalProductModel);

        String path = "/catalog/" + catalogModel.ID + "/page/" + pm.ID + "/product/" + em.ID + "/link/" + originalProductModel.url1_link_id;
        TrackingEvent te = new TrackingEvent("click", path, null);
        addEvent(te);
    }

    public void trackSharePage(CatalogModel catalog,PageModel page) {
        HashMap<String,Object> vals = new HashMap<String,Object>();
        // Page, spread and product shares all set site_key to android.
        vals.put("site_key", "android");
        TrackingEvent te = new TrackingEvent("page-share", getPagePath(catalog, page),  vals);
        addEvent(te);
    }

    public void trackShareSpread(CatalogModel catalog,PageModel page) {
        HashMap<String,Object> vals = new HashMap<String,Object>();
        vals.put("site_key", "android");
        TrackingEvent te = new TrackingEvent("spread-share", getPagePath(catalog, page),  vals);
        addEvent(te);
    }

    public void trackShareProduct(CatalogModel catalogModel, ProductModel originalProductModel, ProductModel selectedProduct) {
        HashMap<String,Object> vals = new HashMap<String,Object>();
        vals.put("site_key", "android");

        // Builds the same path as trackShopNow with the same precondition, but with the event name
        // share and the site_key value.
        PageModel pm = getPageFromProduct(catalogModel, originalProductModel);
        ElementModel em = getElementFromProduct(pm, originalProductModel);

        String path = "/catalog/" + catalogModel.ID + "/page/" + pm.ID + "/product/" + em.ID + "/link/" + originalProductModel.url1_link_id;

        TrackingEvent te = new TrackingEvent("share", path, vals);
        addEvent(te);
    }

    public void trackVideoStart(String catalogId, String pageId, String widgetId, String playlistId) {
        Logger.d(getClass().getSimpleName(), "trackVideoStart("+catalogId+", "+pageId+", "+widgetId+", "+playlistId+")");

        // Video paths have the form /widget/{widgetId}/media/{playlistId}, with no catalog or page
        // part.
        String path = "/widget/" + widgetId + "/media/" + playlistId;
        TrackingEvent te = new TrackingEvent("video-start", path, null);
        addEvent(te);
    }

    public void trackVideoStop(String catalogId, String pageId, String widgetId, String playlistId) {
        Logger.d(getClass().getSimpleName(), "trackVideoStop("+catalogId+", "+pageId+", "+widgetId+", "+playlistId+")");

        String path = "/widget/" + widgetId + "/media/" + playlistId;
        TrackingEvent te = new TrackingEvent("video-stop", path, null);
        addEvent(te);
    }

    public void trackVideoView(String catalogId, String pageId, String widgetId) {
        Logger.d(getClass().getSimpleName(), "trackVideoView("+catalogId+", "+pageId+", "+widgetId+")");
        String path = "/widget/" + widgetId;
        // Shares the event name view with trackViewCatalog; the /widget/ path tells the two apart.
        TrackingEvent te = new TrackingEvent("view", path, null);
        addEvent(te);
    }
}
