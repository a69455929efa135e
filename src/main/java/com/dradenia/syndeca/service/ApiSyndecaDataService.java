/*
 * Serves guide, catalog, product and search data either from the offline catalog cache or from the
 * remote API, and keeps the wish list and shopping bag in app preferences. Network calls build a
 * URL with createRequest, take a mapper from the injector, and send the request through the shared
 * async client. The response handler turns the JSON into models and passes them to the caller's
 * ListenableFutureTask. Each wish list and bag change reads the whole stored list, edits it,
 * writes it back and sends a local broadcast so listeners can refresh.
 */
package com.dradenia.syndeca.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.config.SyndecaConfiguration;
import com.dradenia.syndeca.mapper.CatalogModelMapper;
import com.dradenia.syndeca.mapper.GuideModelMapper;
import com.dradenia.syndeca.mapper.ModelMapper;
import com.dradenia.syndeca.mapper.PageModelMapper;
import com.dradenia.syndeca.mapper.ProductModelMapper;
import com.dradenia.syndeca.model.BagItem;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.GuideModel;
import com.dradenia.syndeca.model.IssueModel;
import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.model.SyndecaModel;
import com.dradenia.syndeca.model.WishListItem;
import com.dradenia.syndeca.tracking.TrackingService;
import com.dradenia.syndeca.util.ListenableFutureTask;
import com.dradenia.syndeca.util.ObjectSerializer;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guice makes one instance per injector, so all callers share the lazily loaded preferences below.
 */
@Singleton
public class ApiSyndecaDataService implements SyndecaDataService {

	public static final String BAG_KEY = "bag-key";
	public static final String WISH_LIST_KEY = "wish-list-key";

	public ApiSyndecaDataService() {
		Log.d(TAG, "Api Data Service created");
	}

	/**
	 * Static, so every instance sends its requests through one async client.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	private static final String TAG = "SyndecaDataService";
	@Inject
	SyndecaConfiguration configuration;
	@Inject
	Injector injector;
	@Inject
	Context context;
	@Inject
	TrackingService trackingService;
	/**
	 * Not injected; getAppSharedPreferences fills it on first use.
	 */
	SharedPreferences appSharedPreferences;
	@Inject
	CatalogCache catalogCache;

	/**
	 * Joins basePath and the request path, and in debug mode adds a debug flag. The check only
	 * looks at the request, not basePath: "/guide/g?q=x" gets "&debug=1", while "/guide/g" gets
	 * "?&debug=1".
	 */
	protected String createRequest(String request) {
		
		
		StringBuilder sb = new StringBuilder();
		sb.append(configuration.basePath);
		sb.append(request);
		if (configuration.isDebug){
			if (request.indexOf("?") > 0)
				sb.append("&debug=1");
			else
				sb.append("?&debug=1");
		}
		return sb.toString();

	}

	@Override
	public RequestHandle fetchGuideModel(boolean isOffline,
			ListenableFutureTask<GuideModel> listener) {
		RequestHandle requestHandle;
		// Offline, the guide is built from cached issues and the listener is completed on this
		// thread before the method returns, so the returned handle is null.
		if (isOffline){
			
			GuideModel model = new GuideModel();
			model.ID = configuration.getGuideKey();
			model.issueModels = catalogCache.getOfflineIssues(configuration.getGuideKey());
			listener.completed(model);
			requestHandle = null;
			
		}else{
			String request = createRequest("/guide/" + configuration.getGuideKey());
			Log.d(TAG, "Guide Request:" + request);
			ModelMapper<GuideModel> mapper = injector.getInstance(GuideModelMapper.class);
			ApiJsonResponseHandler<GuideModel> jsonhandler = new ApiJsonResponseHandler<GuideModel>(listener, mapper);
			
			// The handle lets the caller cancel the request, and the listener is completed later
			// from the response handler.
			requestHandle = client.get(request, jsonhandler);
		}
		return requestHandle;

	}

	@Override
	public void fetchCatalog(IssueModel issueModel, ListenableFutureTask listener) {
		// The cache is used only when the issue is marked offline and its catalog is really
		// stored; otherwise even an offline issue is fetched from the network.
		if (issueModel.isOffline && catalogCache.isCatalogAvailable(configuration.getGuideKey(), issueModel.ID)){
			CatalogModel catalogModel = catalogCache.getCatalog(configuration.getGuideKey(), issueModel);
			listener.completed(catalogModel);
		}else{
			// Asks for coordinates as percentages with five digits of precision.
			String request = createRequest("/guide/" + configuration.getGuideKey() + "/catalog/" + issueModel.ID + "/build/" + issueModel.buildNum + "?coord_units=percent&precision=5");

			Log.d(TAG, "Catalog Request:" + request);
			ModelMapper<CatalogModel> mapper = injector.getInstance(CatalogModelMapper.class);
			ApiJsonResponseHandler<CatalogModel> handler = new ApiJsonResponseHandler<CatalogModel>(listener, mapper);

			client.get(request, handler);
		}

	}

	@Override
	public ApiJsonArrayResponseHandler<ProductModel> fetchProducts(CatalogModel catalog, int startPage, int endPage,
			ListenableFutureTask listener) {
		ApiJsonArrayResponseHandler<ProductModel> handler = null;
		// On a cache hit the listener is completed at once and null is returned, because no
		// handler is created.
		if (catalog.isOffline && catalogCache.isCatalogAvailable(configuration.getGuideKey(), catalog.ID)){
			List<ProductModel> products = catalogCache.getProducts(configuration.getGuideKey(), catalog.ID, startPage, endPage);
			listener.completed(products);
		}else{
		// Pages are sent as a range, e.g. start 3 and end 5 give page_num=3-5.
		String request = createRequest("/guide/" + configuration.getGuideKey() + "/catalog/" + catalog.ID + "/build/" + catalog.buildNum + "/product/query?page_num=" + startPage + "-" + endPage);
		// For a single page the range is replaced by one number, e.g. 4 and 4 give page_num=4
		// instead of 4-4.
		if (startPage == endPage)
			request = createRequest("/guide/" + configuration.getGuideKey() + "/catalog/" + catalog.ID + "/build/" + catalog.buildNum + "/product/query?page_num=" + startPage);
		Log.d(TAG, "Product Query Request:" + request);
		ModelMapper<ProductModel> mapper = injector.getInstance(ProductModelMapper.class);
		handler = new ApiJsonArrayResponseHandler<ProductModel>(listener, mapper);

		client.get(request, handler);
		}
		return handler;
	}

	protected SharedPreferences getAppSharedPreferences() {
		if (appSharedPreferences == null)
			appSharedPreferences = context.getSharedPreferences("mk_settings", Context.MODE_PRIVATE);
		return appSharedPreferences;
	}

	protected void serializeList(ArrayList items, String key) {
		SharedPreferences.Editor edit = getAppSharedPreferences().edit();
		try {
			// If serialization throws, nothing is put, so the commit below leaves the old stored
			// value under this key unchanged.
			edit.putString(key, ObjectSerializer.serialize(items));
		} catch (IOException e) {

			e.printStackTrace();

		}
		edit.commit();
	}

	protected void serializeWishList(ArrayList<WishListItem> items) {
		serializeList(items, WISH_LIST_KEY);
	}

	protected void serializeBagItems(ArrayList<BagItem> items) {
		serializeList(items, BAG_KEY);
	}

	@Override
	public ArrayList<WishListItem> getWishList() {
		ArrayList<WishListItem> wishList;

		try {
			// The default is a serialized empty list, so a missing key gives an empty list rather
			// than null.
			String serStringList = getAppSharedPreferences().getString(WISH_LIST_KEY, ObjectSerializer.serialize(new ArrayList<WishListItem>()));
			wishList = (ArrayList) ObjectSerializer.deserialize(serStringList);

		} catch (IOException e) {

			e.printStackTrace();
			// When the stored string can't be read back, the stored list is replaced by an empty
			// one, so later reads don't fail the same way.
			Log.d(TAG, "Resetting wish list");
			wishList = new ArrayList<WishListItem>();
			serializeWishList(wishList);
		}
		return wishList;

	}

	@Override
	public boolean addWishListItem(CatalogModel catalog, ProductModel parentProduct, WishListItem newItem) {

		ArrayList<WishListItem> items = getWishList();
		boolean exists = false;
		// Items are matched by product ID, and the quantities add up: an existing quantity of 2
		// plus a new 3 gives 5. The new item object itself is then dropped.
		for (WishListItem item : items) {
			if (item.product.ID.equals(newItem.product.ID)) {
				item.quantity += newItem.quantity;
				exists = true;
			}
		}
		if (!exists)
			items.add(newItem);

		serializeWishList(items);
		// The broadcast goes out after the list is saved, so receivers that reload it see the
		// change.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(WISH_LIST_UPDATE_BROADCAST));
		
		trackingService.trackAddWishListItem(catalog, parentProduct, newItem);
		// Always true, whether the item was merged or appended.
		return true;
	}

	@Override
	public ArrayList<WishListItem> deleteWishListItem(WishListItem item) {
		ArrayList<WishListItem> items = getWishList();
		// Removes the first element that WishListItem.equals matches. The list is saved and the
		// broadcast sent even when nothing matched.
		items.remove(item);
		serializeWishList(items);
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(WISH_LIST_UPDATE_BROADCAST));
		return items;

	}

	@Override
	public boolean updateWishListItem(WishListItem item) {
		ArrayList<WishListItem> items = getWishList();
		int indexOf = items.indexOf(item);
		boolean updated = false;
		// An item not in the list gives false, and nothing is saved or broadcast.
		if (indexOf >= 0){
			updated = true;
			items.set(indexOf, item);
			serializeWishList(items);
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(WISH_LIST_UPDATE_BROADCAST));
		}
		return updated;
	}

	@Override
	public ArrayList<BagItem> getBagItems() {
		ArrayList<BagItem> bagItems;

		try {
			// Same read-or-reset steps as getWishList, under the bag key.
			String serStringList = getAppSharedPreferences().getString(BAG_KEY, ObjectSerializer.serialize(new ArrayList<BagItem>()));
			bagItems = (ArrayList) ObjectSerializer.deserialize(serStringList);

		} catch (IOException e) {

			e.printStackTrace();
			Log.d(TAG, "Resetting wish list");
			bagItems = new ArrayList<BagItem>();
			serializeBagItems(bagItems);
		}
		return bagItems;

	}

	@Override
	public boolean addBagItem(BagItem newItem) {
		boolean exists = false;
		ArrayList<BagItem> items = getBagItems();

		// Merges by product ID as the wish list does, but without a tracking call.
		for (BagItem item : items) {
			if (item.product.ID.equals(newItem.product.ID)) {
				item.quantity += newItem.quantity;
				exists = true;
			}
		}
		if (!exists)
			items.add(newItem);

		serializeBagItems(items);
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BAG_UPDATE_BROADCAST));
		return true;
	}
	
	@Override
	public ArrayList<BagItem> deleteBagItem(BagItem item) {
		ArrayList<BagItem> items = getBagItems();
		// Relies on BagItem.equals; saves and broadcasts even if nothing was removed.
		items.remove(item);
		serializeBagItems(items);
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BAG_UPDATE_BROADCAST));
		return items;

	}

	@Override
	public boolean updateBagItem(BagItem item) {
		ArrayList<BagItem> items = getBagItems();
		int indexOf = items.indexOf(item);
		boolean updated = false;
		// Replaces the element at the matching index with the given item; if nothing matches, the
		// bag is left as it was.
		if (indexOf >= 0){
			updated = true;
			items.set(indexOf, item);
			serializeBagItems(items);
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BAG_UPDATE_BROADCAST));
		}
		return updated;
	}

	@Override
	public Uri getShoppingCartUri(List<BagItem> items) throws MalformedURLException {
		// The cart is the bag endpoint, given each item's product ID and quantity.
		Uri.Builder cart = Uri.parse(new URL(context.getString(R.string.esuiteEndpoint_beta)).toString()).buildUpon();
		// Parameters repeat for each item, e.g. two items give
		// productId=A&quantity=1&productId=B&quantity=2. An empty list returns the bare endpoint.
		for (BagItem item : items) {
			cart.appendQueryParameter("productId", item.product.ID);
			cart.appendQueryParameter("quantity", String.valueOf(item.quantity));
		}
		return cart.build();
	}

	@Override
	public ListenableFutureTask<ArrayList<PageModel>> search(GuideModel guide, CatalogModel catalog, String query) {
		final ListenableFutureTask<ArrayList<PageModel>> retVal = new ListenableFutureTask<ArrayList<PageModel>>();
		// Uses the catalog key, not its ID, and encodes the query so that spaces and '&' can't
		// break the URL.
		String request = createRequest("/guide/" + configuration.getGuideKey() + "/catalog/" + catalog.key + "/build/" + catalog.buildNum + "?q=" + Uri.encode(query));
		Log.d(TAG, "Search request:" + request);
		ModelMapper<PageModel> pageModelMapper = injector.getInstance(PageModelMapper.class);
		SearchApiJSONResponseHandler handler = new SearchApiJSONResponseHandler(retVal, pageModelMapper);

		client.get(request, handler);
		// Returned at once; it is completed or failed later by the handler.
		return retVal;

	}

	/**
	 * Reuses the base handler's listener and error path, but reads search hits directly instead of
	 * calling its mapper.
	 */
	protected class SearchApiJSONResponseHandler extends ApiJsonResponseHandler {

		public SearchApiJSONResponseHandler(ListenableFutureTask listener, ModelMapper mapper) {
			super(listener, mapper);

		}

		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			try {
				ArrayList<PageModel> result = new ArrayList<PageModel>();
				JSONArray jsonArray = response.getJSONObject("hits").getJSONArray("hits");

				for (int i = 0; i < jsonArray.length(); i++) {
					// Each hit's page data sits under "_source" inside hits.hits.
					JSONObject jsonObject = jsonArray.getJSONObject(i).getJSONObject("_source");
					PageModel pm = injector.getInstance(PageModel.class);

					try {
						// A malformed thumb URL throws before title and ID are set, yet the page
						// is still added with those fields empty.
						pm.thumbURL = new URL(jsonObject.getString("thumb"));
						pm.title = jsonObject.getString("title");
						pm.ID = String.valueOf(jsonObject.getInt("page_id"));
					} catch (MalformedURLException e) {

						e.printStackTrace();
					}
					result.add(pm);
				}

				listener.completed(result);
			} catch (JSONException e) {

				// Any missing or mistyped field fails the whole search, not only that hit.
				listener.error(e);
			}
		}

		public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
			listener.error(e);
		}
	}

	/**
	 * Maps a single JSON object response to one model with the given mapper.
	 */
	protected class ApiJsonResponseHandler<T extends SyndecaModel> extends JsonHttpResponseHandler {
		protected ListenableFutureTask<T> listener;
		protected ModelMapper mapper;

		public ApiJsonResponseHandler(ListenableFutureTask<T> listener, ModelMapper<T> mapper) {
			super();
			this.listener = listener;

			this.mapper = mapper;

		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			Log.d("ApiJsonHandler", "onSuccess Response");
			try {
				// Unchecked cast: the caller must pass a mapper whose result type matches T.
				T result = (T) mapper.mapResponse(response);
				listener.completed(result);
			} catch (JSONException e) {
				listener.error(e);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
			listener.error(e);
		}

	}

	/**
	 * Maps a JSON array response element by element. It is public because fetchProducts returns
	 * it.
	 */
	public class ApiJsonArrayResponseHandler<T extends SyndecaModel> extends JsonHttpResponseHandler {
		protected ListenableFutureTask<ArrayList<T>> listener;
		protected ModelMapper mapper;

		public ApiJsonArrayResponseHandler(ListenableFutureTask<ArrayList<T>> listener, ModelMapper<T> mapper) {
			super();
			this.listener = listener;
			this.mapper = mapper;

		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

			try {
				ArrayList<T> result = new ArrayList<T>();
				// One element that fails to map sends an error for the whole array, and no partial
				// list is delivered.
				for (int i = 0; i < response.length(); i++) {
					JSONObject jo = response.getJSONObject(i);
					T o = (T) mapper.mapResponse(jo);
					result.add(o);
				}
				listener.completed(result);
			} catch (JSONException e) {

				listener.error(e);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {

			listener.error(e);
		}
	}
}
