/*
 * Shows the product found for a scanned barcode: a pager of product images, a grid of color
 * swatches, and the title, prices, item number, description and feature list. newInstance stores
 * the ScannerResult in the arguments, onCreate shows a progress dialog and asks
 * ScanShopDataService for the product, and the inner Listener stores the reply in
 * mBarCodeProductModel. setAdapters needs both the model and the inflated views, so it runs from
 * onResult or from onViewCreated, whichever happens second. The swatch grid and the pager keep
 * each other's position in step through adpt.selectedPosition and mSelectedProduct, and updateUI
 * redraws the text from them. Lookup errors go to the host activity through the ScanEventListener
 * captured in onAttach.
 */
package com.dradenia.syndeca.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.SyndecaApplication;
import com.dradenia.syndeca.adapter.ProductViewPagerAdapter;
import com.dradenia.syndeca.adapter.SwatchPickerAdapter;
import com.dradenia.syndeca.interfaces.DataServiceResultListener;
import com.dradenia.syndeca.interfaces.ScanEventListener;
import com.dradenia.syndeca.model.BarCodeProductModel;
import com.dradenia.syndeca.scanner.ScannerResult;
import com.dradenia.syndeca.service.ScanShopDataService;
import com.dradenia.syndeca.util.Logger;
import com.dradenia.syndeca.view.UninterceptableViewPager;

import roboguice.RoboGuice;

public class ScanShopProductFragment extends BaseFragment {

    /**
     * Filled by Listener.onResult with the looked-up product, with its barcode copied from the
     * scan; null until the lookup replies.
     */
    public BarCodeProductModel mBarCodeProductModel;

    public GridView swatchPicker;
    public UninterceptableViewPager pager;
    public SwatchPickerAdapter adpt;
    /**
     * The color currently picked in the swatch grid or pager; updateUI shows its name as the title
     * and color name only when it is non-null.
     */
    public BarCodeProductModel.ProductColor mSelectedProduct;
    public ScanEventListener mScanEventListener;

    /**
     * Static, so newInstance can assign it from the application context before any fragment
     * instance exists.
     */
    @Inject
    static Injector injector;

    public static ScanShopProductFragment newInstance(ScannerResult scannerResult) {
        ScanShopProductFragment fragment = new ScanShopProductFragment();
        injector = RoboGuice.getInjector(SyndecaApplication.getContext());
        // The injected instance replaces the plain one so its members get injected
        fragment = injector.getInstance(ScanShopProductFragment.class);
        Bundle args = new Bundle();

        args.putParcelable("result", scannerResult);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(getClass().getSimpleName(), "onCreate");

        mProgressDialog.setMessage("loading...");
        mProgressDialog.show();
        // The lookup runs on every creation, a recreated fragment included: the product is not
        // saved with its state.
        Bundle args = this.getArguments();
        if (args != null) {
            // The barcode is also handed to the Listener, because onResult copies it onto the
            // returned model.
            ScannerResult scannerResult = (ScannerResult) args.getParcelable("result");
            ScanShopDataService.getInstance(getActivity()).getProductFromBarCode(scannerResult.mBarCode, new Listener(scannerResult.mBarCode));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(getClass().getSimpleName(), "onCreateView");
        View v = inflater.inflate(R.layout.fragment_scan_shop_product, container, false);
        swatchPicker = (GridView) v.findViewById(R.id.fragment_product_swatch_picker);
        pager = (UninterceptableViewPager) v.findViewById(R.id.fragment_product_image_pager);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The lookup result can arrive before or after the view exists; whichever comes second
        // calls setAdapters (see Listener.onResult), which reads getView(), set only from here on.
        if (mBarCodeProductModel != null) {
            setAdapters();
        }
    }

    public void setAdapters() {
        Logger.d(getClass().getSimpleName(), "setAdapters");
        mProgressDialog.dismiss();
        // The pager is filled before the color branch, so product images show even when the
        // product has no colors.
        pager.setAdapter(new ProductViewPagerAdapter(getActivity(), mBarCodeProductModel, mScanEventListener));

        // With colors, the grid and the pager share indexes: swatch position n and pager page n
        // refer to the same entry of productColors.
        if (mBarCodeProductModel.productColors != null && !mBarCodeProductModel.productColors.isEmpty()) {
            adpt = new SwatchPickerAdapter(getActivity(), mBarCodeProductModel.productColors);
            swatchPicker.setAdapter(adpt);

            swatchPicker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    adpt.selectedPosition = position;
                    setSelectedProduct(position);
                    adpt.notifyDataSetChanged();
                    pager.setCurrentItem(position, true);
                }
            });
            // Selects the first color at start, which also runs updateUI through
            // setSelectedProduct.
            adpt.selectedPosition = 0;
            setSelectedProduct(0);
        } else {
            // Without colors, the color row and its two rules are hidden and updateUI runs
            // directly, leaving mSelectedProduct null so the title and color name keep their
            // inflated text.
            View rootView = getView();
            rootView.findViewById(R.id.linear_layout_color).setVisibility(View.GONE);
            rootView.findViewById(R.id.view_first_rule).setVisibility(View.GONE);
            rootView.findViewById(R.id.view_second_rule).setVisibility(View.GONE);
            swatchPicker.setVisibility(View.GONE);
            updateUI();
        }

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setSelectedProduct(position);
                swatchPicker.setSelection(position);
                adpt.selectedPosition = position;
                adpt.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Reads the color at position from the swatch adapter and redraws the text; for example,
     * position 2 picks the third entry of productColors.
     */
    public void setSelectedProduct(int position) {
        Logger.d(getClass().getSimpleName(), "setSelectedProduct(" + position + ")");
        mSelectedProduct = adpt.getItem(position);
        updateUI();
    }


    /**
     * Reads every field from the current model, so both getView() and mBarCodeProductModel must be
     * non-null when it is called.
     */
    public void updateUI() {
        Logger.d(getClass().getSimpleName(), "updateUI");
        View view = getView();
        TextView title = (TextView) view.findViewById(R.id.fragment_product_title);
        if (mSelectedProduct != null) {
            title.setText(mSelectedProduct.name);
            TextView colorName = (TextView) view.findViewById(R.id.fragment_product_color_name);
            colorName.setText(mSelectedProduct.name);
        }

        TextView originalPrice = (TextView) view.findViewById(R.id.fragment_product_original_price);
        originalPrice.setText(mBarCodeProductModel.getDisplayPrice());
        TextView salePrice = (TextView) view.findViewById(R.id.fragment_product_sale_price);
        salePrice.setText(mBarCodeProductModel.getSaleDisplayPrice());
        TextView itemId = (TextView) view.findViewById(R.id.fragment_product_item_id);

        itemId.setText("item #" + mBarCodeProductModel.key);

        // With a sale price, the original price is struck through and both show; otherwise the
        // sale price is hidden but keeps its space, since INVISIBLE is used rather than GONE.
        if (mBarCodeProductModel.hasSalePrice()) {
            originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            salePrice.setVisibility(View.INVISIBLE);
        }

        // The description is treated as HTML and handed to the WebView; a null or empty
        // description leaves that WebView as inflated.
        if (mBarCodeProductModel.description != null && !mBarCodeProductModel.description.equals("")) {
            WebView description = (WebView) view.findViewById(R.id.fragment_product_description);
            description.loadData(mBarCodeProductModel.description, "text/html", null);
        }

        WebView details = (WebView) view.findViewById(R.id.fragment_product_features);
        // Builds a small HTML page with a "details" heading and a bulleted list holding one item
        // per feature, each HTML-escaped; for features ["A&B"] the list holds <li>A&amp;B</li>. A
        // null features list gives an empty list.
        StringBuilder detailsText = new StringBuilder("<body style='margin:0;padding:0;'><div>details</div>");
        detailsText.append("<ul>");
        if (mBarCodeProductModel.features != null) {
            for (String feature : mBarCodeProductModel.features) {
                detailsText.append("<li>");
                // A null feature appends the text "null", since StringBuilder.append of a null
                // String writes that word.
                detailsText.append(feature == null ? null : TextUtils.htmlEncode(feature));
                detailsText.append("</li>");
            }
        }
        detailsText.append("</ul>");
        detailsText.append("</body>");

        details.loadData(detailsText.toString(), "text/html", null);


    }


    /**
     * Receives the data service's reply for one barcode and writes into the enclosing fragment's
     * fields.
     */
    public class Listener implements DataServiceResultListener<BarCodeProductModel> {
        private long mBarcode;

        public Listener(long barcode) {
            mBarcode = barcode;
        }

        @Override
        public void onError(String error) {
            Logger.d(getClass().getSimpleName(), "onError(" + error + ")");
            // On failure the progress dialog is closed and the host gets a fixed message rather
            // than the error string.
            mProgressDialog.hide();
            mProgressDialog.dismiss();
            mScanEventListener.onError("No data available");
        }

        @Override
        public void onResult(BarCodeProductModel result) {
            Logger.d(getClass().getSimpleName(), "onResult pager is null " + (pager == null));
            mBarCodeProductModel = result;
            mBarCodeProductModel.barcode = mBarcode;
            // pager is assigned in onCreateView, so non-null means the views exist and the
            // adapters can be built now; otherwise onViewCreated builds them later.
            if (pager != null) {
                setAdapters();
            }
        }
    }

    @Override
    public void onAttach(Context context, Activity activity) {
        Logger.d(getClass().getSimpleName(), "onAttach");
        // The host must implement ScanEventListener
        mScanEventListener = (ScanEventListener) (context == null ? activity : context);

    }
}
