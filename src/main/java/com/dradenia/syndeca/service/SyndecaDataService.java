/*
 * Declares the data operations the app's screens rely on. Fetches of a catalog, the guide and
 * product pages report back through a listenable task. The bag and the wish list can be read and
 * edited, and a cart uri can be built from bag items. Search runs over a catalog's pages. The two
 * action strings name broadcasts that announce changes to the bag and the wish list.
 */
package com.dradenia.syndeca.service;

import android.net.Uri;

import com.loopj.android.http.RequestHandle;
import com.dradenia.syndeca.model.BagItem;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.GuideModel;
import com.dradenia.syndeca.model.IssueModel;
import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.model.WishListItem;
import com.dradenia.syndeca.util.ListenableFutureTask;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public interface SyndecaDataService {
    /**
     * Action names for broadcasts saying the bag or the wish list changed.
     */
    public static final String BAG_UPDATE_BROADCAST = "com.dradenia.syndeca.bag-update";
    public static final String WISH_LIST_UPDATE_BROADCAST = "com.dradenia.syndeca.wish-list-update";

    void fetchCatalog(IssueModel issueModel, ListenableFutureTask catalogFutureTask);

    RequestHandle fetchGuideModel(boolean isOffline, ListenableFutureTask<GuideModel> listener);

    /**
     * The return type is the nested handler class of ApiSyndecaDataService, so this interface
     * depends on that implementation.
     */
    ApiSyndecaDataService.ApiJsonArrayResponseHandler<ProductModel> fetchProducts(CatalogModel catalogModel, int startPage, int endPage, ListenableFutureTask listener);

    /* View bag interaction */

    List<BagItem> getBagItems();

    boolean addBagItem(BagItem bagItem);

    boolean updateBagItem(BagItem bagItem);

    /**
     * Returns an ArrayList instead of the success flag that add and update return.
     */
    ArrayList<BagItem> deleteBagItem(BagItem bagItem);

    /* **** **** **** **** **** */

    /* Wish list view interaction */

    List<WishListItem> getWishList();

    /**
     * Unlike the other wish list calls, this one also takes the catalog and the parent product of
     * the item.
     */
    boolean addWishListItem(CatalogModel catalogModel, ProductModel productModel, WishListItem item);

    boolean updateWishListItem(WishListItem item);

    ArrayList<WishListItem> deleteWishListItem(WishListItem item);

    /* **** **** **** **** **** */

    /* Open Shopping Cart interaction */

    /**
     * @return uri of the shopping cart for the given bag items.
     *
     * @exception MalformedURLException if the cart url cannot be built.
     */
    Uri getShoppingCartUri(List<BagItem> bagItems) throws MalformedURLException;

    /* **** **** **** **** **** */

    public ListenableFutureTask<ArrayList<PageModel>> search(GuideModel guideModel, CatalogModel catalogModel, String searchText);
}
