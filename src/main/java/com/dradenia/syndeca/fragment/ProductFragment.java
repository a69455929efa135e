/*
 * Shows one product's name, price, description and a swipeable pager of its images. It also lets
 * the user add the product to the bag or wish list, open its web page, or share it. Views are
 * looked up in onActivityCreated, after onCreateView has inflated the layout, and released in
 * onDestroyView. The product, catalog, data and tracking services and the wish-list helper are
 * inherited rather than declared here. A string resource decides whether the main button adds to
 * the bag or opens the product URL.
 */
package com.dradenia.syndeca.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dradenia.syndeca.R;
import com.dradenia.syndeca.model.BagItem;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.view.RemoteImageView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ProductFragment extends BaseProductFragment
{

    TextView title;
    TextView price;
    TextView description;
    protected ViewPager imagePager;
    LinearLayout imageDots;

    /**
     * Returns the product the fragment was opened with; the bag, wish list, share and shop-now
     * actions all read the product through this method.
     */
    public ProductModel getSelectedProductModel()
    {
        return originalProductModel;
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clears the view references once the view is destroyed, so the fragment does not keep the
        // old view tree alive.
        title = null;
        price = null;
        imagePager = null;
        imageDots = null;
        description = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_product, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        title = (TextView) getView().findViewById(R.id.activity_product_title);
        price = (TextView) getView().findViewById(R.id.activity_product_price);
        description = (TextView) getView().findViewById(R.id.activity_product_description);
        imagePager = (ViewPager) getView().findViewById(R.id.activity_product_image_pager);
        imageDots = (LinearLayout) getView().findViewById(R.id.activity_product_image_dots);

        // Each of these views is optional, so a layout that lacks one is simply skipped.
        if (title != null) title.setText(originalProductModel.name);
        if (price != null) price.setText(originalProductModel.getDisplayPrice());
        if (description != null) description.setText(originalProductModel.description);


        // The display image comes first and the alternates follow, so page 0 of the pager shows
        // the main image. For example, two alternate URLs give a three-page pager.
        List<URL> images = new ArrayList<URL>();
        images.add(originalProductModel.getDisplayImage());
        images.addAll(originalProductModel.altImageURLs);

        if (imagePager != null)
        {
            // Uses the child fragment manager so the image pages belong to this fragment and go
            // away with it.
            ProductImagePager adpt = new ProductImagePager(getChildFragmentManager(), getActivity(), images);
            imagePager.setAdapter(adpt);
        }

        final EditText quantity = (EditText) getView().findViewById(R.id.fragment_product_quantity);
        Button addToBag = (Button) getView().findViewById(R.id.fragment_product_add_to_bag);
        // check to see if we should really be adding to the bag, or if we are some kind of redirect

        if (!getString(R.string.esuiteEndpoint_beta).equalsIgnoreCase("none"))
        {
            // When the beta endpoint string is anything other than none, ignoring case, the button
            // adds to the bag. Otherwise it becomes a shop-now button that opens the product's web
            // page.
            addToBag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // An empty quantity field adds nothing.
                    if (quantity.length() == 0) return;
                    BagItem item = new BagItem();
                    // A random UUID gives each added item its own identifier, even when the same
                    // product is added again.
                    item.uniqueId = UUID.randomUUID().toString();
                    item.product = getSelectedProductModel();
                    // The field takes digits only. The wish list handler reads it the same way.
                    item.quantity = Integer.parseInt(String.valueOf(quantity.getText()));
                    dataService.addBagItem(item);
					// Confirms the addition with a short toast once the item has been handed to
					// the data service.
					Toast.makeText(getActivity(), R.string.product_addCartSuccess, Toast.LENGTH_SHORT).show();
                }
            });
        }
        else
        {
            addToBag.setText(getString(R.string.product_shopNow));
            addToBag.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
						// Builds the product URL with two empty arguments and lets whichever app
						// handles a VIEW intent open it.
						Intent shopNowIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getSelectedProductModel().getProductURL("","")));
                    startActivity(shopNowIntent);
                }
            });
        }

        Button addToWishList = (Button) getView().findViewById(R.id.fragment_product_add_to_wish_list);

        addToWishList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (quantity.length() == 0) return;
                int qty = Integer.parseInt(String.valueOf(quantity.getText()));
                // Passes the product as both selected and original, since getSelectedProductModel
                // returns the original here.
                addWishListItem(getSelectedProductModel(),originalProductModel,qty);
            }
        });

        // Enables the options menu so onCreateOptionsMenu can install the share item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clears any items already in the menu before inflating the product menu, so only the
        // product menu's items show.
        menu.clear();
        inflater.inflate(R.menu.product, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = false;
        switch (item.getItemId())
        {
            case R.id.product_share:
                shareProduct();
                retVal = true;
                break;

            default:
                // Items this fragment does not handle go to the superclass, and its result is
                // returned.
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    /**
     * Shares the display name and product URL as plain text through a chooser. It attaches the
     * display image as a stream only when RemoteImageView returns a URI for it, then records the
     * share and fires tracking at once.
     */
    protected void shareProduct() {
        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        String description = getSelectedProductModel().getDisplayName() + " " + getSelectedProductModel().getProductURL("", "");


        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_socialTitle));
        shareIntent.setType("text/plain");

        Uri outputFileUri = RemoteImageView.getImageFromUrl(getSelectedProductModel().getDisplayImage().toString());
        if (outputFileUri != null) shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, outputFileUri);

        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.catalog_share)));

        trackingService.trackShareProduct(catalogModel, originalProductModel, getSelectedProductModel());
        trackingService.fireTrackingManually();
    }

    /**
     * Returns the image view of the page currently shown. The fragment's view must already exist,
     * so call this only after the pager has displayed the current page.
     */
    protected RemoteImageView getMainImageView() {
        ProductImagePager adpt = (ProductImagePager) imagePager.getAdapter();
        ImageFragment imgFrag = (ImageFragment) adpt.instantiateItem(imagePager, imagePager.getCurrentItem());
        return (RemoteImageView) imgFrag.getView().findViewById(R.id.fragment_product_image);
    }

    public static class ImageFragment extends android.support.v4.app.Fragment
    {
        /**
         * Bundle key under which the image URL is saved so it can be restored after recreation.
         */
        String EXTRA_IMAGE_URL_KEY = "com.synsapsegroup.syndeca.product.image_url";
        URL imageURL;

        public ImageFragment()
        {
            super();
        }

        public ImageFragment(URL imageURL)
        {
            super();
            this.imageURL = imageURL;
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState)
        {

            super.onCreateView(inflater, container, savedInstanceState);

            // After recreation the URL is read back from saved state; a malformed string is
            // printed and the field keeps its previous value.
            if (savedInstanceState != null)
            {
                try
                {
                    this.imageURL = new URL(savedInstanceState.getString(EXTRA_IMAGE_URL_KEY));
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
            }

            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_product_image, container, false);

            RemoteImageView cover = (RemoteImageView) rootView.findViewById(R.id.fragment_product_image);
            cover.loadURL(imageURL);

            return rootView;
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            super.onSaveInstanceState(outState);
            // Saves the URL only when one is set, so a fragment without a URL restores none.
            if (imageURL != null) outState.putString(EXTRA_IMAGE_URL_KEY, imageURL.toString());
        }

    }

    static public class ProductImagePager extends FragmentStatePagerAdapter
    {
        public List<URL> images;
        public Context context;

        public ProductImagePager(FragmentManager fm, Context context, List<URL> images)
        {
            super(fm);
            this.context = context;
            this.images = images;
        }

        @Override
        public Fragment getItem(int position)
        {
            // Creates a new page fragment for each position the adapter requests, wrapping the URL
            // at that index.
            return new ImageFragment(images.get(position));
        }

        @Override
        public int getCount()
        {
            return images.size();
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes the pager drop and rebuild every page whenever
            // notifyDataSetChanged is called.
            return POSITION_NONE;
        }

    }
}
