/*
 * A landscape catalog page that shows one page image, or two pages joined into a spread, in a
 * zoomable view, with a side list of the pages' elements and a product detail panel that slides in
 * from the right. initialize must supply the data service, catalog and page models before
 * onCreateView, which loads the images, fills the list and, for online catalogs, calls
 * fetchProducts to swap matching elements for full products. Tapping a product calls showProduct,
 * which pushes a back-stack entry; Back or that entry's removal leads to hideProduct. Spread
 * bitmaps come from a small static pool shared by every instance, and zooming or showing a product
 * turns off the pager's paging.
 */
package com.dradenia.syndeca.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.model.BagItem;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.ElementModel;
import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.model.SyndecaModel;
import com.dradenia.syndeca.model.WishListItem;
import com.dradenia.syndeca.service.SyndecaDataService;
import com.dradenia.syndeca.util.ListenableFutureTask;
import com.dradenia.syndeca.util.Logger;
import com.dradenia.syndeca.view.RemoteImageView;
import com.dradenia.syndeca.view.SyndecaImageViewTouch;
import com.dradenia.syndeca.widget.ProductArrayAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PageLandscapeFragment extends PageFragment implements
		FragmentManager.OnBackStackChangedListener,
		SyndecaImageViewTouch.SyndecaImageViewTouchListener,
		BackStackFragment {

	public static final String EXTRA_PAGES = "com.dradenia.syndeca.extras.pages";

	/**
	 * Ring of four spread bitmaps shared across all instances; nextBitmap is the slot the next
	 * getNextBitmap call hands out.
	 */
	public static Bitmap[] bitmapPool;
	public static int nextBitmap;

	CatalogModel catalogModel;
	SyndecaDataService dataService;
	View productPanel;
	View productDetailsView;
	ListView productsPreview;
	ViewGroup container;
	SyndecaImageViewTouch imageZoomer;
	/**
	 * Points into the static pool, which owns the bitmap, so onDestroyView drops the reference
	 * without recycling it.
	 */
	public Bitmap spreadBitmap;

	/**
	 * Hands out pool slots in turn and creates a bitmap only for an empty slot, so the size is
	 * honoured only on creation. The first four calls create slots 0 to 3; the fifth returns slot
	 * 0 again whatever size it asks for.
	 */
	public static Bitmap getNextBitmap(int width, int height) {
		if (bitmapPool == null) {
			bitmapPool = new Bitmap[4];
			nextBitmap = 0;
		}

		Bitmap retVal = bitmapPool[nextBitmap % bitmapPool.length];
		if (retVal == null) {
			retVal = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			bitmapPool[nextBitmap] = retVal;
		}

		nextBitmap = (nextBitmap + 1) % bitmapPool.length;
		return retVal;
	}

	/**
	 * Recycles and empties every slot but keeps the array, so later getNextBitmap calls create
	 * fresh bitmaps at their requested sizes.
	 */
	public static void clearBitmapPool() {
		if (bitmapPool != null) {
			Log.d("PageLandscapeFragment", "Clearing bitmap pool");
			for (int i = 0; i < bitmapPool.length; i++) {
				if (bitmapPool[i] != null) {
					bitmapPool[i].recycle();
					bitmapPool[i] = null;
				}
			}

			System.gc();
		}
	}
	
	/**
	 * Must run before onCreateView; a fragment rebuilt by the framework without this call has null
	 * pageModels and shows an empty layout.
	 */
	public void initialize(SyndecaDataService dataService, CatalogModel catalog, ArrayList<PageModel> pageModels) {
		this.dataService = dataService;
		this.catalogModel = catalog;
		this.pageModels = pageModels;

		this.setRetainInstance(false);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		Log.d("PageLandscapeFragment", "Destroying Page");

		// Nulling these lets late image and product callbacks see that the view is gone; their
		// null checks stop them from touching dead views.
		productsPreview = null;
		productPanel = null;
		productDetailsView = null;
		container = null;
		if (imageZoomer != null)
			imageZoomer.setListener(null);
		imageZoomer = null;
		spreadBitmap = null;

		System.gc();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		final ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_page, container, false);
		
		Logger.d(this.getClass().getSimpleName(),"onCreateView");

		if (this.pageModels != null) {
			this.container = container;

			// The first model is always the left page; a second one makes this a two-page spread.
			final PageModel left = this.pageModels.get(0);
			final PageModel right = (this.pageModels.size() > 1) ? this.pageModels.get(1) : null;

			// Elements of both pages in order; fetchProducts later replaces the ones that match a
			// product, in place.
			final List<Object> products = new ArrayList<Object>();
			products.addAll(left.getUniqueElements());
			if (right != null)
				products.addAll(right.getUniqueElements());

			productPanel = rootView.findViewById(R.id.fragment_page_product_panel);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)productPanel.getLayoutParams();
			// Starts the panel pushed off to the right at the hidden margin, so only its strip
			// next to the right edge is visible.
			lp.setMargins(getHiddenProductLeftMargin(this.container), 0, 0, 0);
			productPanel.setLayoutParams(lp);

			productDetailsView = rootView.findViewById(R.id.fragment_page_product_details);

			productsPreview = (ListView) rootView.findViewById(R.id.fragment_page_products_list);
			productsPreview.setAdapter(new ProductArrayAdapter(productsPreview.getContext(),
					R.layout.listview_product_preview, R.id.model_label,
					products, this.catalogModel));

			// Restores the list's visibility from the base class flag, which survives view
			// recreation.
			if (this.getIsProductsPanelShowing())
				showProductsPanel();
			else
				hideProductsPanel();

			this.imageZoomer = (SyndecaImageViewTouch)rootView.findViewById(R.id.fragment_page_product_image_zoomer);
			this.imageZoomer.setListener(this); //register to receive image zoom events

			// displayImage also puts each loaded page into the zoomer, so for a spread it shows
			// the left page, then the right, before the combined bitmap replaces them. If either
			// load fails or is cancelled, no spread is built.
			if (right == null) //only one page
				ImageLoader.getInstance().displayImage(left.imageURL.toString(), this.imageZoomer);
			else {
				//load left image, then right image, and then combine them
				ImageLoadingListener leftImageListener = new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) { }
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }
					@Override public
					void onLoadingComplete(String imageUri, View view, Bitmap loadedImageLeft) {
						ImageLoadingListener rightImageListener = new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) { }
							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImageRight) {
								// The helper sizes the spread from both pages; the target bitmap
								// comes from the pool, and both page bitmaps are recycled once
								// copied into it.
								Point p = RemoteImageView.getWidthHeightForCombinedImages(loadedImageLeft, loadedImageRight);
								
								spreadBitmap = PageLandscapeFragment.getNextBitmap(p.x, p.y);

								Bitmap combined = RemoteImageView.combinePageImages(loadedImageLeft, loadedImageRight, spreadBitmap);

								if (imageZoomer != null)
									imageZoomer.setImageBitmap(combined);

								loadedImageLeft.recycle();
								loadedImageRight.recycle();
								System.gc();
							}
							@Override
							public void onLoadingCancelled(String imageUri, View view) { }
						};

						// The view may have been destroyed while the left image loaded.
						if (imageZoomer != null)
							ImageLoader.getInstance().displayImage(right.imageURL.toString(), imageZoomer, rightImageListener);
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) { }
				};

				ImageLoader.getInstance().displayImage(left.imageURL.toString(), imageZoomer, leftImageListener);
			}

			// Offline catalogs skip the request, so their list keeps the plain elements and no
			// item click listener is ever set.
			if (!this.catalogModel.isOffline)
				this.fetchProducts();
		}
		return rootView;
	}

	/**
	 * Container width minus 145 dp. With a 1280 px container at density 2.0, 145 dp is 290 px, so
	 * the margin is 990 px.
	 */
	private int getHiddenProductLeftMargin(ViewGroup container) {
		final int total = container.getMeasuredWidth();
		final int ourSize = (int)(145 * getResources().getDisplayMetrics().density);
		return total - ourSize;
	}
	/**
	 * Asks for products from the left page number through the next one, covering both halves of a
	 * spread.
	 */
	public void fetchProducts() {
		PageModel left = this.pageModels.get(0);
		dataService.fetchProducts(catalogModel, left.pageNumber,
				left.pageNumber + 1,
				new ListenableFutureTask<ArrayList<ProductModel>>() {
					@Override
					public void completed(ArrayList<ProductModel> result) {
						super.completed(result);
						// Products that arrive after the view was destroyed have no list to go to.
						if (productsPreview == null)
							return;
						ProductArrayAdapter adpt = (ProductArrayAdapter) productsPreview
								.getAdapter();
						
						// For each product, every element whose productID equals the product's ID,
						// ignoring case, is replaced at the same index. With [link element,
						// element with productID "p7"] and a result holding p7, the list becomes
						// [link element, product p7]. The adapter's backing list is edited
						// directly.
						for (int index = 0; index < result.size() ; index++){	
							ProductModel product=result.get(index);
							
							List<SyndecaModel> models = adpt.objects;
							for (int i = 0; i < models.size(); i++) {
								if (ElementModel.class.isAssignableFrom(models.get(i).getClass())) {
									ElementModel old =(ElementModel)models.get(i);
									if (old.productID != null && old.productID.equalsIgnoreCase(product.ID)){
										models.remove(i);
										models.add(i, product);
										adpt.notifyDataSetChanged();
									}
								}
							}
						}
						
						adpt.notifyDataSetChanged();

						// Set only after products arrive, so taps before then do nothing. Products
						// open the detail panel, link elements with a URL open in the browser, and
						// other items are ignored.
						productsPreview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> adapterView,
													View view, int position, long id) {
								Class<ProductModel> productClass = ProductModel.class;
								ProductArrayAdapter adpt = (ProductArrayAdapter) productsPreview
										.getAdapter();
								if (productClass.isAssignableFrom(adpt
										.getItem(position).getClass())) {
									showProduct((ProductModel) adpt
											.getItem(position));
								} else if (ElementModel.class
										.isAssignableFrom(adpt
												.getItem(position).getClass())) {
									final ElementModel em = (ElementModel) adpt
											.getItem(position);
									if (em.type == ElementModel.ElementType.link
											&& em.url != null) {
										Intent browserIntent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse(em.url));
										startActivity(browserIntent);
									}
								}
							}
						});
					}

					@Override
					public void error(Throwable e) {
						// Failures are only logged; the list keeps the plain elements and gets no
						// click listener.
						super.error(e);
						e.printStackTrace();
					}
				});
	}

	ProductModel productToPreview;

	/**
	 * On first show, slides the panel in over 300 ms and pushes an empty entry onto the parent's
	 * back stack so Back pops it. It registers for back-stack changes one second later, on the main
	 * thread and while the page is still added and showing the product, so the change from this
	 * commit does not hide it straight away. The detail fields below are
	 * refreshed on every call, so picking another product while shown swaps the contents without
	 * animating.
	 */
	protected void showProduct(ProductModel productToPreview) {
		if (!mIsShowingProduct) {
			super.showProduct();
			this.productToPreview = productToPreview;
			productPanel.setClickable(true);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) productPanel.getLayoutParams();
			final int startLeftMargin = params.leftMargin;

			Animation slideAnimation = new Animation(){
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) productPanel.getLayoutParams();
					// Margin shrinks from its start to zero. From 990 px it is 495 px halfway and
					// 0 at the end, when the panel is fully in view.
					params.leftMargin = (int) (startLeftMargin * (1 - interpolatedTime));
					productPanel.setLayoutParams(params);
				}
			};

			slideAnimation.setDuration(300);
			productPanel.startAnimation(slideAnimation);

			// The transaction is empty; it exists only to add a back-stack entry that Back can
			// pop.
			FragmentTransaction trans = this.getParentFragment()
					.getFragmentManager().beginTransaction();
			trans.addToBackStack(null);
			trans.commit();

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isAdded() && getIsShowingProduct())
						PageLandscapeFragment.this.getParentFragment()
								.getFragmentManager().addOnBackStackChangedListener(
								PageLandscapeFragment.this);
				}
			}, 1000);
		}

		// These views are looked up again on each call, and the button listeners below are
		// replaced each time.
		RemoteImageView productDetailsImage = (RemoteImageView) getView()
				.findViewById(R.id.fragment_page_product_detail_image);
		productDetailsImage.loadURL(productToPreview.getDisplayImage());

		TextView productDetailsTitle = (TextView) getView()
				.findViewById(R.id.fragment_page_product_detail_title);
		productDetailsTitle.setText(productToPreview.name);

		TextView productDetailsPrice = (TextView) getView()
				.findViewById(R.id.fragment_page_product_detail_price);
		productDetailsPrice.setText(productToPreview.getDisplayPrice());

		TextView productDetailsDescription = (TextView) getView()
				.findViewById(R.id.fragment_page_product_detail_description);
		productDetailsDescription.setText(productToPreview.description);

		ScrollView sv = (ScrollView) getView().findViewById(R.id.fragment_page_product_scroll_view);
		sv.setVisibility(View.VISIBLE);

		final EditText quantity = (EditText) getView().findViewById(R.id.fragment_product_quantity);
		final Button addToBag = (Button) getView().findViewById(R.id.fragment_product_add_to_bag);

		// When the beta endpoint resource is "none", the button becomes a Shop Now link to the
		// product's web page instead of adding to the bag.
		if(!getString(R.string.esuiteEndpoint_beta).equalsIgnoreCase("none")){
			addToBag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// An empty quantity field adds nothing.
					if (quantity.length() == 0) return;

					BagItem item = new BagItem();
					item.uniqueId = UUID.randomUUID().toString();
					// Takes the product from getSelectedProductModel, not from this method's
					// parameter.
					item.product = getSelectedProductModel();
					// The field takes digits only.
					item.quantity = Integer.parseInt(String
							.valueOf(quantity.getText()));

					dataService.addBagItem(item);
					Toast.makeText(getActivity(),
							R.string.product_addCartSuccess, Toast.LENGTH_SHORT)
							.show();

				}
			});
		} else {
			addToBag.setText(getString(R.string.product_shopNow));
			final CatalogModel catalog =this.catalogModel;
			addToBag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent shopNowIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(getSelectedProductModel().getProductURL(catalog.ID, "")));
					startActivity(shopNowIntent);
				}
			});
		}
		Button addToWishList = (Button) getView().findViewById(
				R.id.fragment_product_add_to_wish_list);
		addToWishList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Like the bag button, an empty quantity adds nothing; the same quantity field
				// serves both buttons.
				if (quantity.length() == 0) return;
				WishListItem item = new WishListItem();
				item.uniqueId = UUID.randomUUID().toString();
				item.product = getSelectedProductModel();
				item.quantity = Integer.parseInt(String.valueOf(quantity
						.getText()));
				dataService.addWishListItem(catalogModel, getSelectedProductModel(), item);

				Toast.makeText(getActivity(),
						R.string.product_addWishListSuccess,
						Toast.LENGTH_SHORT).show();
			}
		});

		// Paging stays off while details show, so swipes act on the panel rather than turning the
		// page.
		pager.setPagingEnabled(false);
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void hideProduct() {
        super.hideProduct();

        // Computed from the current container width, so the panel slides back to where
        // onCreateView would place it now.
        final int newLeftMargin = getHiddenProductLeftMargin(container);
        Animation slideAnimation = new Animation(){
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) productPanel.getLayoutParams();
                // Margin grows from zero to the hidden margin. With 990 px it is 495 px halfway,
                // assuming the panel starts fully shown.
                params.leftMargin = (int) (newLeftMargin * interpolatedTime);
                productPanel.setLayoutParams(params);
            }
        };
        slideAnimation.setDuration(300);
        productPanel.startAnimation(slideAnimation);

        // Paging is turned back on even if the image is still zoomed.
        pager.setPagingEnabled(true);
        pager.setPagingEnabled(true);
        this.getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onBackStackChanged() {
        // Acts only while details show, then unregisters, so one back-stack change hides the panel
        // once per showing.
        if (getIsShowingProduct()) {
            hideProduct();
            getParentFragment().getFragmentManager().removeOnBackStackChangedListener(this);
        }
	}

	/**
	 * Returns the product stored when the panel was first shown.
	 */
	public ProductModel getSelectedProductModel() {
		return this.productToPreview;
	}

	@Override
	public void showProductsPanel() {
		super.showProductsPanel();
		// Null before onCreateView or after onDestroyView; the base class flag is still updated so
		// the state applies when the view is built.
		if (productsPreview != null)
			productsPreview.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideProductsPanel() {
		super.hideProductsPanel();
		if (productsPreview != null)
			productsPreview.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onZoom(float scale) {
		// A scale of 1.0 keeps paging on; 1.5 turns it off so drags pan the image instead of
		// changing the page.
		if (scale < (1.01)) // consider 1.01 to be no zoom
			pager.setPagingEnabled(true);
		else
			pager.setPagingEnabled(false);
	}

	/**
	 * Returns true only when it closed the product details. It also pops the entry that
	 * showProduct pushed, with the listener waiting for it, since the activity pops nothing
	 * once Back is handled.
	 */
	@Override
	public Boolean onBackPressed() {
		Boolean handled=false;
		//Hide Product.
		if (getIsShowingProduct()) {
			// The listener is removed before the pop so the resulting change does not call
			// hideProduct a second time.
			getParentFragment().getFragmentManager().removeOnBackStackChangedListener(this);
			getParentFragment().getFragmentManager().popBackStack();
			hideProduct();
			handled=true;
		}
		return handled;
	}
}
