/*
 * Binds a list of scanned products to a RecyclerView, one card per ProductModel showing image,
 * name and display price. Card width is computed for each created holder from the device width and
 * the expected product count. Images load through the shared image loader of ScanShopDataService.
 * Taps go to the ScanEventListener: a tap on the name reports a title selection, and a tap
 * anywhere else on the card reports an item selection together with the catalog.
 */
package com.dradenia.syndeca.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.SyndecaScanShop;
import com.dradenia.syndeca.interfaces.ScanEventListener;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.service.ScanShopDataService;
import com.dradenia.syndeca.util.DeviceDisplay;
import com.dradenia.syndeca.util.Logger;

import java.util.ArrayList;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {

    private final Context mContext;
    /**
     * Expected number of products, used only to size cards; the item count comes from the list
     * itself.
     */
    private final int mNumberOfProduct;
    private final ArrayList<ProductModel> mProductModels;
    private final CatalogModel mCatalogModel;
    private final ScanEventListener mScanEventListener;

    public ProductAdapter(Context context, int numberOfProduct, ArrayList<ProductModel> products,
                          ScanEventListener scanEventListener, CatalogModel catalogModel) {
        Logger.d(getClass().getSimpleName(), "ProductAdapter constructor numberOfProduct = " + numberOfProduct);

        mContext = context;
        mNumberOfProduct = numberOfProduct;
        // The list is kept by reference, so addProductModel changes the caller's list too.
        mProductModels = products;
        mScanEventListener = scanEventListener;
        mCatalogModel = catalogModel;
    }

    public int getNumberOfProduct() {
        return mNumberOfProduct;
    }

    public ArrayList<ProductModel> getProductModels() {
        return mProductModels;
    }

    /**
     * Appends the product and refreshes the whole list, not just the new row.
     */
    public void addProductModel(ProductModel productModel) {
        mProductModels.add(productModel);
        notifyDataSetChanged();
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_items, parent, false);

        // Width in dp from DeviceDisplay for a base of 160 dp and the product count. A result
        // under 150 dp leaves the layout's own width in place.
        int dpWidth = DeviceDisplay.getViewWidth(mContext, 160, mNumberOfProduct);

        if (dpWidth >= 150) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    DeviceDisplay.convertDpToPixels(mContext, dpWidth),
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(layoutParams);
        }

        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        ProductModel productModel = mProductModels.get(position);
        String url;

        // Image choice: the preview image first, else the first alternate image, else none.
        if (productModel.previewImageURL == null) {
            // Alternate images
            if (productModel.altImageURLs != null && !productModel.altImageURLs.isEmpty()) {
                // Select the first one
                url = productModel.altImageURLs.get(0).toExternalForm();
            } else {
                url = null;
            }
        } else {
            url = productModel.previewImageURL.toExternalForm();
        }

        // A null URL is still passed on, so NetworkImageView resets the recycled view's earlier
        // request and image rather than keeping the previous product's picture.
        if (url != null) {
            holder.productImageView.setImageUrl(url, ScanShopDataService.getInstance(mContext).getImageLoader());
        } else {
            holder.productImageView.setImageUrl(null, ScanShopDataService.getInstance(mContext).getImageLoader());
        }
        holder.productImageView.setAdjustViewBounds(true);

        holder.productNameTextView.setText(productModel.name);

        String sPrice = productModel.getDisplayPrice();
        holder.productPriceTextView.setText(sPrice);
    }

    @Override
    public int getItemCount() {
        return mProductModels.size();
    }

    /**
     * One listener serves both the name text and the whole card. The name gets its own
     * registration so onClick can tell the two apart by the clicked view.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public NetworkImageView productImageView;
        public TextView productBrandTextView;
        public TextView productNameTextView;
        public TextView productPriceTextView;

        public ProductViewHolder(View itemView) {
            super(itemView);

            productImageView = (NetworkImageView) itemView.findViewById(R.id.imageview_product_image);
            productBrandTextView = (TextView) itemView.findViewById(R.id.textview_product_brand);
            productNameTextView = (TextView) itemView.findViewById(R.id.textview_product_name);
            productPriceTextView = (TextView) itemView.findViewById(R.id.textview_product_price);

            productNameTextView.setOnClickListener(this);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition maps the click to the row's current place in mProductModels at
            // the moment of the tap.
            if (v == productNameTextView) {
                mScanEventListener.onTitleSelected(SyndecaScanShop.ScanShopListener.TYPE_PRODUCT, mProductModels.get(getAdapterPosition()));
            } else {
                Logger.d("ProductAdapter", "onClick position = " + mProductModels.get(getAdapterPosition()));
                mScanEventListener.onItemsSelected(SyndecaScanShop.ScanShopListener.TYPE_PRODUCT, mProductModels.get(getAdapterPosition()), mCatalogModel);
            }
        }
    }

}
