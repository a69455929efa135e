/*
 * Pages through the color variants of a barcode-scanned product, one card per color, or a single
 * card when the product has no colors. instantiateItem picks the image URL for the position and
 * shows the brand in a TextView. It renders the name as centered, HTML-escaped markup in a
 * WebView, loads the image through ScanShopDataService's image loader and adds the card to the
 * container. Tapping the image reports the whole product to the ScanEventListener.
 */
package com.dradenia.syndeca.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.SyndecaScanShop;
import com.dradenia.syndeca.interfaces.ScanEventListener;
import com.dradenia.syndeca.model.BarCodeProductModel;
import com.dradenia.syndeca.service.ScanShopDataService;
import com.dradenia.syndeca.util.Logger;

import java.util.Iterator;

public class ProductViewPagerAdapter extends PagerAdapter {

    private final BarCodeProductModel mBarCodeProductModel;
    private final Context mContext;
    private final ScanEventListener mScanEventListener;

    public ProductViewPagerAdapter(Context context, BarCodeProductModel productModel,
                                   ScanEventListener scanEventListener) {
        mContext = context;
        mBarCodeProductModel = productModel;
        mScanEventListener = scanEventListener;
    }

    @Override
    public int getCount() {
        // Matches instantiateItem: one page per color, or one fallback page when colors are null
        // or empty.
        return ((mBarCodeProductModel.productColors == null) || (mBarCodeProductModel.productColors.isEmpty())) ?
                1 : mBarCodeProductModel.productColors.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the inflated root itself, so the pager_view_image
        // root has to be a CardView for this cast and the one in destroyItem.
        return view == (CardView) object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String url = null;
        // Without colors the main image URL is used, falling back to the first alternate URL; the
        // loop only reads the first element.
        if (mBarCodeProductModel.productColors == null || (mBarCodeProductModel.productColors.isEmpty())) {
            url = mBarCodeProductModel.getImageUrl();
            if (url == null) {
                if (mBarCodeProductModel.altImageUrls != null && (!mBarCodeProductModel.altImageUrls.isEmpty())) {
                    for (String imageUrl : mBarCodeProductModel.altImageUrls) {
                        url = imageUrl;
                        break;
                    }
                }
            }
        } else {
            int index = 0;
            // Walks the colors with an iterator to the position-th entry and takes its URL, or the
            // main image URL when that color has none. A position past the end leaves url null.
            for (Iterator<BarCodeProductModel.ProductColor> it = mBarCodeProductModel.productColors.iterator(); it.hasNext(); index++) {
                BarCodeProductModel.ProductColor color = it.next();

                if (index != position) {
                    continue;
                }

                url = color.url;
                Logger.d(getClass().getSimpleName(), "instantiateItem(" + position + ")\nurl= " + url);
                if (url == null) {
                    url = mBarCodeProductModel.getImageUrl();
                }
                break;
            }
        }

        final LayoutInflater layoutInflater
                = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = layoutInflater.inflate(R.layout.pager_view_image,
                container, false);

        final WebView webViewName = (WebView) viewLayout.findViewById(R.id.webview_name);
        StringBuilder nameText = new StringBuilder("<div align=\"center\">");
        if (mBarCodeProductModel.brand == null || mBarCodeProductModel.brand.equals("")) {
            if (!(mBarCodeProductModel.name == null || mBarCodeProductModel.name.equals(""))) {
                nameText.append(TextUtils.htmlEncode(mBarCodeProductModel.name));
            }
        } else {
            final TextView textViewBrand = (TextView) viewLayout.findViewById(R.id.textview_brand);
            textViewBrand.setText(mBarCodeProductModel.brand);

            if (!(mBarCodeProductModel.name == null || mBarCodeProductModel.name.equals(""))) {
                // When the name starts with the brand, the brand prefix is cut off because the
                // brand already shows in its own TextView: brand "Brand" and name "Brand Boot"
                // give " Boot".
                if (mBarCodeProductModel.name.startsWith(mBarCodeProductModel.brand)) {
                    nameText.append(TextUtils.htmlEncode(mBarCodeProductModel.name.substring(mBarCodeProductModel.brand.length())));
                } else {
                    nameText.append(TextUtils.htmlEncode(mBarCodeProductModel.name));
                }
            }
        }
        nameText.append("</div>");
        // Base URL and encoding are null; the markup is the escaped name wrapped in a centered
        // div.
        webViewName.loadDataWithBaseURL(null, nameText.toString(), "text/html", null, null);

        NetworkImageView imageView = (NetworkImageView) viewLayout.findViewById(R.id.pager_view_image);

        Logger.d(getClass().getSimpleName(), "instantiateItem(" + position + ")\nurl= " + url);

        // With no URL the image view is left unset.
        if (url != null) {
            imageView.setImageUrl(url, ScanShopDataService.getInstance(mContext).getImageLoader());
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the product as a whole, whichever color page was tapped.
                mScanEventListener.onItemsSelected(SyndecaScanShop.ScanShopListener.TYPE_BAR_CODE_PRODUCT, mBarCodeProductModel);
            }
        });

        // The inflated root is both added to the pager and returned as its key.
        container.addView(viewLayout);

        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((CardView) object);
    }

}
