/*
 * Fetches catalogs and products over HTTP with Volley and turns the JSON replies into models.
 * getInstance builds the one instance from the first caller's context, creating the request queue
 * and an image loader with a 20-entry in-memory bitmap cache. Each fetch method starts a new
 * thread that builds a GET StringRequest with its own timeout and retry settings and adds it to
 * the shared queue. ScanShopStringResponseHandler parses the reply as a JSON object and maps it
 * with a mapper taken from the injector. It then passes the model, or an error message, to the
 * caller's DataServiceResultListener.
 */
package com.dradenia.syndeca.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.dradenia.syndeca.SyndecaApplication;
import com.dradenia.syndeca.config.ScanShopConfiguration;
import com.dradenia.syndeca.config.SyndecaConfiguration;
import com.dradenia.syndeca.interfaces.DataServiceResultListener;
import com.dradenia.syndeca.mapper.BarcodeProductModelMapper;
import com.dradenia.syndeca.mapper.CatalogModelMapper;
import com.dradenia.syndeca.mapper.ModelMapper;
import com.dradenia.syndeca.mapper.ProductModelMapper;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.SyndecaModel;
import com.dradenia.syndeca.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

/**
 * Singleton holding the Volley request queue and image cache.
 */
public class ScanShopDataService {

    SyndecaConfiguration configuration;

    private static ScanShopDataService mInstance;
    /**
     * Static and set only by the single construction in getInstance, to the caller's application
     * context, so no screen is kept. The queue is built from it.
     */
    private static Context mContext;
    private RequestQueue mRequestQueue;
    private final ImageLoader mImageLoader;

    /**
     * getInstance creates the object with new, so this is filled by the RoboGuice fallback at the
     * end of the constructor.
     */
    @Inject
    private Injector injector;


    private ScanShopDataService(Context context) {
        mContext = context.getApplicationContext();
        // getRequestQueue creates the queue here, so it is non-null before the image loader takes
        // it; it reads mContext, which has to be set on the line above.
        mRequestQueue = getRequestQueue();

        mImageLoader = new ImageLoader(mRequestQueue,
                new ImageLoader.ImageCache() {
                    // With LruCache's default size of one per entry, this holds at most 20 bitmaps
                    // and evicts the least recently used.
                    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
        // if we have injector, we create instance of service by Guice,
        // if not, we use RoboGuice
        if(injector == null) {
            injector = RoboGuice.getInjector( SyndecaApplication.getContext() );
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the context argument is
     * used by the first call only and ignored afterwards.
     */
    public static synchronized ScanShopDataService getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ScanShopDataService(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        Logger.d(getClass().getSimpleName(), "addToRequestQueue");
        getRequestQueue().add(req);
    }

    /**
     * A catalog ID of 0 does nothing, and the listener is never called.
     */
    public void getCatalog(final long catalogId, final DataServiceResultListener<CatalogModel> listener) {
        Logger.d(getClass().getSimpleName(), "getCatalog(" + catalogId + ")");
        if (catalogId != 0) {
            // Builds and queues the request off the calling thread; Volley still delivers the
            // response and error callbacks on the main thread.
            new Thread(new Runnable() {
                public void run() {
                    StringRequest stringRequest = new StringRequest(Request.Method.GET,
                            ScanShopConfiguration.getInstance().createRequest(
                                    "catalog/" + catalogId + "?coord_units=percent&precision=5"),
                            new ScanShopStringResponseHandler<CatalogModel>(listener, injector.getInstance(CatalogModelMapper.class)),

                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    listener.onError(error.getMessage());
                                }
                            }
                    );
                    // 5000 ms timeout and no retries, so one slow reply fails the call.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                            5000,
                            0,
                            0.0f));

                    mRequestQueue.add(stringRequest);
                }
            }).start();
        }
    }

    public void getProductFromBarCode(final long barCode, final DataServiceResultListener listener) {
        Logger.d(getClass().getSimpleName(), "getProductFromBarCode(" + barCode + ")");

        // Zero or negative barcodes are ignored without calling the listener.
        if (barCode > 0) {
            new Thread(new Runnable() {
                public void run() {

                    // Unlike the other two calls, this address is a literal rather than one built
                    // by ScanShopConfiguration.
                    StringRequest stringRequest = new StringRequest(Request.Method.GET,
                            "http://catalog-api.example/v1/rest/guide/GUIDE_KEY_PLACEHOLDER/barcode/"
                                    + barCode,
                            new ScanShopStringResponseHandler(listener, injector.getInstance(BarcodeProductModelMapper.class)),
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Logger.d(ScanShopDataService.class.getSimpleName(), "Volley onErrorResponse: " + error.getMessage());
                                    listener.onError(error.getMessage());
                                }
                            }
                    );

                    Logger.d(ScanShopDataService.class.getSimpleName(),
                            "http://catalog-api.example/v1/rest/guide/GUIDE_KEY_PLACEHOLDER/barcode/" + barCode);
                    // 6000 ms per attempt with 2 retries; a backoff of 0 keeps each timeout at
                    // 6000 ms, so up to three attempts, about 18 s, pass before onErrorResponse.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                            6000,
                            2,
                            0.0f));

                    mRequestQueue.add(stringRequest);
                }
            }).start();
        }
    }

    public void getProduct(final int catalogId, final long productId, final DataServiceResultListener listener) {
        Logger.d(getClass().getSimpleName(), "getProduct(" + catalogId + ", " + productId + ")");
        // Only productId is checked: a non-positive one skips the call without notifying the
        // listener, while catalogId is used as given.
        if (productId > 0) {
            new Thread(new Runnable() {
                public void run() {
                    // Logs the same URL that is built again below for the request.
                    Logger.d(ScanShopDataService.class.getSimpleName(), ScanShopConfiguration.getInstance().createRequest(
                            "catalog/" + catalogId + "/product/query" +
                                    "?&product_id=" + productId));

                    StringRequest stringRequest = new StringRequest(Request.Method.GET,
                            ScanShopConfiguration.getInstance().createRequest(
                                    "catalog/" + catalogId + "/product/query" +
                                            "?&product_id=" + productId),
                            new ScanShopStringResponseHandler(listener, ScanShopDataService.this.injector.getInstance(ProductModelMapper.class)),
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Logger.d(ScanShopDataService.class.getSimpleName(), "Volley onErrorResponse: " + error.getMessage());
                                    listener.onError(error.getMessage());
                                }
                            }
                    );
                    // 3000 ms and no retries, the shortest timeout of the three calls.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                            3000,
                            0,
                            0.0f));

                    mRequestQueue.add(stringRequest);
                }
            }).start();
        }
    }

    /**
     * Creates the queue lazily from the application context; Volley.newRequestQueue returns a
     * started queue, and after construction this returns that same queue every time.
     */
    public RequestQueue getRequestQueue() {
        Logger.d(getClass().getSimpleName(), "getRequestQueue");
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }

        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Success handler shared by all three requests. The body has to be a single JSON object, so an
     * array or malformed body goes to onError with the parse message; no other exception is caught
     * here.
     */
    class ScanShopStringResponseHandler<T extends SyndecaModel> implements Response.Listener<String> {

        public ScanShopStringResponseHandler(DataServiceResultListener listener,
                                             ModelMapper<T> mapper) {
            Logger.d(getClass().getSimpleName(), "constructor");
            this.listener = listener;
            this.mapper = mapper;
        }

        @Override
        public void onResponse(String response) {
            try {
                Logger.d(getClass().getSimpleName(), "onResponse: " + response);
                listener.onResult(mapper.mapResponse(new JSONObject(response)));
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.d(getClass().getSimpleName(), "onResponse exception: " + e.getMessage());
                listener.onError(e.getMessage());
            }
        }

        protected final DataServiceResultListener<T> listener;
        final ModelMapper<T> mapper;
    }
}
