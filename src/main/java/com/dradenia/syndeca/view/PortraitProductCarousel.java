/*
 * Shows products, elements and widgets in a vertical list below a header that is not selectable
 * and is sized to the screen minus 200 dp. The constructor inflates the layout, adds the header
 * before setting the adapter, and routes item clicks to the ProductSelectListener according to the
 * model type. Because ListView wraps the adapter in a HeaderViewListAdapter, getAdapter unwraps it
 * to reach the ProductArrayAdapter. setProducts and the set-at-index methods change the products
 * list and then reload the whole adapter from it. scrollToProduct matches an element's productID
 * against product IDs and adds the header count to the position.
 */
package com.dradenia.syndeca.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dradenia.syndeca.R;
import com.dradenia.syndeca.model.ElementModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.model.SyndecaModel;
import com.dradenia.syndeca.model.WidgetModel;
import com.dradenia.syndeca.util.Logger;
import com.dradenia.syndeca.widget.ProductArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Portrait product carousel that lists products below a screen-sized header.
 *
 */
public class PortraitProductCarousel extends LinearLayout implements ProductCarousel {

    public ListView productList;
    public HitAreaView hitView;
    public PortraitProductCarouselHeader header;
    /**
     * The list the adapter is reloaded from; after setProducts it is the caller's own list, so the
     * set-at-index methods write into that list.
     */
    public List<SyndecaModel> products;

    /**
     * It is used without a null check, so it must be set before any item can be clicked.
     */
    ProductCarousel.ProductSelectListener productSelectListener;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("PortraitProductCarousel", "Removed from Window");


        // From here on getAdapter returns null, so setProducts must not be called after detach;
        // the set-at-index methods then only update products.
        productList = null;
        header = null;

    }


    public PortraitProductCarousel(Context context) {
        this(context, null);
    }

    public PortraitProductCarousel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public PortraitProductCarousel(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_portrait_product_carousel, this, true);

        productList = (ListView) findViewById(R.id.view_portrait_product_carousel_list);
        // The header must be added before setAdapter below, because getAdapter casts the list's
        // adapter to a HeaderViewListAdapter.
        setupListHeader();

        products = new ArrayList<SyndecaModel>();

        ProductArrayAdapter adpt = new ProductArrayAdapter(getContext(), R.layout.listview_product_preview, R.id.model_label, products);
        productList.setAdapter(adpt);
        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                //Position 0 is the header view.
                int productIndex = position-1;

                // Models of any other type are ignored.
                SyndecaModel model =  getAdapter().getItem(productIndex);
                if (model instanceof ProductModel){
                    getOnProductSelectListener().onProductSelect((ProductModel)model);
                } else if (model instanceof ElementModel){
                    getOnProductSelectListener().onElementModelSelect((ElementModel)model);
                } else if (model instanceof WidgetModel){
                    getOnProductSelectListener().onWidgetModelSelect((WidgetModel)model);
                }
            }
        });
    }

    protected void setupListHeader(){
        header = new PortraitProductCarouselHeader(getContext());

        //Set header to occupy the size of the screen minus 200dp of height.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // For example, a screen 1920 px tall at density 3 gives a header of 1920 - 600 = 1320 px.
        int height = (int) (dm.heightPixels - 200*dm.density);
        Log.d("Header height", "Header Height" + height);
        // AbsListView layout params are used because the header becomes a child of the ListView.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(new ViewGroup.LayoutParams(width, height));
        header.setLayoutParams(lp);

        // The header has no data object and is marked not selectable, so it never takes part in
        // item clicks.
        productList.addHeaderView(header, null, false);
    }

    /**
     * Scans every product and keeps the last match; each product must have a non-null ID, or the
     * comparison throws.
     */
    public void scrollToProduct(ElementModel em){
        int index = -1;
        for (int i = 0; i < products.size(); i++){
            if (products.get(i).ID.equals(em.productID)){
                index = i;
            }
        }

        if (index >=0){
            Log.d("PortraitProductCarousel", "Scrolling to product index" + Integer.toString(index));
            // Adds the header count, so product index 0 scrolls to list position 1.
            productList.smoothScrollToPosition(index + productList.getHeaderViewsCount());
        } else {
            Log.d("PortraitProductCarousel", "Attempted to scroll to product that does not exist: " + em.toString());
        }
    }

    /**
     * Returns null once the list has been cleared on detach; the casts assume the header wrapper
     * and a ProductArrayAdapter inside it.
     */
    protected ProductArrayAdapter getAdapter(){
        ProductArrayAdapter adapter = null;
        if (productList != null){
            HeaderViewListAdapter hvla = (HeaderViewListAdapter) productList.getAdapter();
            adapter = (ProductArrayAdapter) hvla.getWrappedAdapter();

        }

        return adapter;
    }

    @Override
    public void setProducts(List<SyndecaModel> products) {
        this.products = products;

        ProductArrayAdapter adpt = getAdapter();
        // Clears the adapter, adds all models from the new list and notifies, so the whole list is
        // redrawn.
        adpt.clear();
        adpt.addAll(products);
        adpt.notifyDataSetChanged();
    }

    @Override
    public void setWidgetAtIndex(WidgetModel widget, int index) {
        // The index must already exist in products, or set throws IndexOutOfBoundsException; the
        // whole adapter is then reloaded to show the change.
        products.set(index, widget);

        ProductArrayAdapter adpt = getAdapter();
        Logger.d(getClass().getSimpleName(), "setWidgetAtIndex("+index+") adpt is null "+(adpt==null));
        if (adpt != null) {
            adpt.clear();
            adpt.addAll(products);
            adpt.notifyDataSetChanged();
        }
    }

    @Override
    public void setProductAtIndex(final ProductModel product, int index) {
        // Same rule as setWidgetAtIndex: the index must exist, and the adapter is reloaded only
        // while it is still reachable.
        products.set(index, product);

        ProductArrayAdapter adpt = getAdapter();
        if (adpt != null) {
            adpt.clear();
            adpt.addAll(products);
            adpt.notifyDataSetChanged();
        }
    }

    @Override
    public void setOnProductSelectListener(ProductSelectListener listener) {
        // Replaces any earlier listener; only one is kept.
        productSelectListener = listener;
    }

    @Override
    public ProductSelectListener getOnProductSelectListener() {
        return productSelectListener;
    }
}
