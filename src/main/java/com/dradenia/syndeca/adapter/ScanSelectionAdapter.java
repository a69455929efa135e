package com.dradenia.syndeca.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.toolbox.NetworkImageView;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.SyndecaScanShop;
import com.dradenia.syndeca.activity.WebViewActivity;
import com.dradenia.syndeca.interfaces.ScanEventListener;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.ElementModel;
import com.dradenia.syndeca.model.ElementWidgetDataModel;
import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.model.WidgetModel;
import com.dradenia.syndeca.service.ScanShopDataService;
import com.dradenia.syndeca.util.DeviceDisplay;
import com.dradenia.syndeca.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the sections (page, products, videos, links) of the scan selection list.
 * 
 */
public class ScanSelectionAdapter extends BaseAdapter implements View.OnLayoutChangeListener {
	/**
	 * mPageNetworkImageView is assigned only in setPage, so onLayoutChange depends on the page row
	 * having been built first.
	 */
	private final Context mContext;
	private final List<ElementModel> mLinkList;
	private final List<ElementModel> mWidgetDataModels;
	private final ProductAdapter mProductAdapter;
	private final WidgetAdapter mWidgetAdapter;
	private final String mCatalogTitle;
	private final String mCatalogId;
	private final PageModel mPageModel;
	private final CatalogModel mCatalogModel;
	private NetworkImageView mPageNetworkImageView;
	ScanEventListener mListener;

	
	/*
	 * Constructor, calls constructors for ProductAdapter and WidgetAdapter with
	 * appropriate data.
	 */
	public ScanSelectionAdapter(final Context context,
			final String catalogId,
			final String catalogTitle,
			final PageModel pageModel,
			final int numberOfProduct,
			final ArrayList<ProductModel> productModels,
			final List<WidgetModel> widgetModels,
			final List<ElementModel> linkList,
			final List<ElementModel> widgetDataModels,
			final ScanEventListener scanEventListener,
			final CatalogModel catalogModel) {
		mContext = context;
		mCatalogTitle = catalogTitle;
		mCatalogId = catalogId;
		mPageModel = pageModel;
		mLinkList = linkList;
		mWidgetDataModels = widgetDataModels;
		mProductAdapter = new ProductAdapter(mContext, numberOfProduct, productModels, scanEventListener, catalogModel);
		mListener = scanEventListener;
		// pageModel must not be null, because its ID is read here.
		mWidgetAdapter = new WidgetAdapter(mContext, mCatalogId, mPageModel.ID, widgetModels, mListener);
		mCatalogModel = catalogModel;
	}
	
	/**
	 * Adds a single product to the ProductAdapter List of products
	 * 
	 * @param productModel the product to add
	 */
	public void addProductListItem(final ProductModel productModel) {
		// A product with a null or empty price, or a null salePrice, is dropped without notice.
		if (productModel.price != null && !"".equals(productModel.price) && productModel.salePrice != null) {
			mProductAdapter.addProductModel(productModel);
			// Only the first product changes getCount, because it adds the Products section, so
			// only then is the outer list refreshed.
			if (mProductAdapter.getItemCount() == 1) {
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Adds a single {@link ElementModel} to LinkList
	 * @param link the link to add
	 */
	public void addLinkList(final ElementModel link) {
		Log.d(getClass().getSimpleName(), "addLinkList");
		mLinkList.add(link);
		// The first link adds the Links section; every link makes setLink rebuild the text from
		// mLinkList.
		notifyDataSetChanged();
	}
	
	/**
	 * @return the number of ProductModel in the ProductAdapter
	 */
	public int getNumberOfProduct() {
		return mProductAdapter.getNumberOfProduct();
	}
	
	/**
	 * @return an {@link ArrayList} of {@link ProductModel}s from the ProductAdapter
	 */
	public ArrayList<ProductModel> getProductModels() {
		return mProductAdapter.getProductModels();
	}

	@Override
	public int getCount() {
		Logger.d(getClass().getSimpleName(), "getCount");
		// The page row is always present, and each non-empty section adds one row. For example,
		// products and links with no widgets gives 3.
		int count = 1;
		if (mProductAdapter.getItemCount() > 0) {
			count++;
		}
		if (mWidgetAdapter.getItemCount() > 0) {
			count++;
		}
		if (!mLinkList.isEmpty()) {
			count++;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		Logger.d(getClass().getSimpleName(), "getItem(" + position + ")");
		// This is null for every position, because rows are built from this adapter's own state.
		return null;
	}

	@Override
	public long getItemId(int position) {
		Logger.d(getClass().getSimpleName(), "getItemId(" + position + ")");
		return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Logger.d(getClass().getSimpleName(), "getView(" + position + ")");
		// Sections come in the order page, products, videos, links. An empty section is skipped,
		// so later sections move up a position. For example, with no products, position 1 is
		// videos and 2 is links.
		return position == 0 ? setPage(parent) :
				position == 1 ? (
						mProductAdapter.getItemCount() > 0 ? setProduct(view, parent) :
						mWidgetAdapter.getItemCount() > 0 ? setWidget(view, parent) : setLink(view, parent)) :
				position == 2 ? (
						mWidgetAdapter.getItemCount() > 0 ? setWidget(view, parent) : setLink(view, parent)) :
				setLink(view, parent);
	}
	
	/**
	 * Inflates the page image and its details then sets its views accordingly.
	 */
	private View setPage(final ViewGroup viewGroup) {
		// This always inflates a fresh view and ignores convertView. Each call replaces
		// mPageNetworkImageView and stores new video views into every shared widgetData.
		Logger.d(getClass().getSimpleName(), "setPage");
		final View v = LayoutInflater.from(mContext).inflate(R.layout.page_items, viewGroup, false); //page_items has the image view and two text view which are the page title and its corresponding number.
		mPageNetworkImageView = (NetworkImageView) v.findViewById(R.id.imageview_page_image);
		RelativeLayout pageContainer = (RelativeLayout) v.findViewById(R.id.page_container);
		if (!DeviceDisplay.isPhone(mContext)) {
			RelativeLayout.LayoutParams imageParam = (RelativeLayout.LayoutParams) mPageNetworkImageView.getLayoutParams();
			// On tablets, the image height is 70% of the device's minimum height. For example,
			// 1200 px gives 840 px.
			imageParam.height = Math.round(DeviceDisplay.getDeviceMinHeightPixels(mContext) * 0.7f);
			Logger.d(getClass().getSimpleName(), "setPage page image height = " + Math.round(imageParam.height * 0.7));
		}
		/**
		 * For each WidgetInfo Model add a video thumb view over the Page image view.
		 */
		for (final ElementModel elementModel : mWidgetDataModels) {
			// With a null parent, the layout attributes on the root of the inflated view are
			// dropped. addView then gives it RelativeLayout default params.
			final View videoThumbView = LayoutInflater.from(mContext)
				.inflate(R.layout.video_thumb_items, null);
			elementModel.widgetData.videoBackground = (NetworkImageView) videoThumbView.findViewById(R.id.image_view_video_inset_background);
			elementModel.widgetData.videoView = (VideoView) videoThumbView.findViewById(R.id.video_view);
			elementModel.widgetData.playButton = (ImageView) videoThumbView.findViewById(R.id.video_play_button);
			pageContainer.addView(videoThumbView);	
		}
		TextView pageTitleView = (TextView) v.findViewById(R.id.textview_page_title);
		pageTitleView.setText(mCatalogTitle);//Set page title to catalog title
		TextView pageNumberView = (TextView) v.findViewById(R.id.textview_page_number);
		pageNumberView.setText("Page " + mPageModel.pageNumber);//Set Page number to page number field.
		// The page model's imageURL must not be null.
		mPageNetworkImageView.setImageUrl(mPageModel.imageURL.toExternalForm(), ScanShopDataService.getInstance(mContext).getImageLoader());
		// A listener is added on every setPage call. It is removed only by a layout pass that
		// happens after the image has loaded.
		mPageNetworkImageView.addOnLayoutChangeListener(this); //add listener to know when the layout changed. Used for resizing the video thumbs to the right size.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onPageSelected(mPageModel, mCatalogModel); //notify the listener that the page was selected
				}
			}
		});
		return v; 
	}

	/*
	 * Sets the view to include RecyclerView of products
	 */
	private View setProduct(View convertView, ViewGroup viewGroup) {
		Logger.d(getClass().getSimpleName(), "setProduct");
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.product_recycle_view, viewGroup, false); //inflate the recycle view for product
		} 
		
		// A recycled view may come from another section's layout, so if the RecyclerView is
		// missing, the row is inflated again.
		RecyclerView recycleView = (RecyclerView) convertView.findViewById(R.id.recycler_view_product);
		if (recycleView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.product_recycle_view, viewGroup, false);//inflate the recycle view for product
			recycleView = (RecyclerView) convertView.findViewById(R.id.recycler_view_product);
		}
		// The layout manager, animator and adapter are replaced on every bind, even on a reused
		// view.
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
		recycleView.setLayoutManager(layoutManager);
		recycleView.setItemAnimator(new DefaultItemAnimator());
		recycleView.setAdapter(mProductAdapter);
		((TextView) convertView.findViewById(R.id.textview_section_header)).setText("Products"); //set header of this part.
		return convertView;
	}

	/*
	 * Sets the view to include RecycleView of widgets
	 */
	private View setWidget(View convertView, ViewGroup viewGroup) {
		Logger.d(getClass().getSimpleName(), "setWidget");
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.widget_recycle_view, viewGroup, false);
		} 
		
		// As in setProduct, a recycled view without the widget RecyclerView is discarded and
		// inflated again.
		RecyclerView recycleView = (RecyclerView) convertView.findViewById(R.id.recycler_view_widget);
		if (recycleView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.widget_recycle_view, viewGroup, false);
			recycleView = (RecyclerView) convertView.findViewById(R.id.recycler_view_widget);
		}
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false); //horizontally
		recycleView.setLayoutManager(layoutManager);
		recycleView.setItemAnimator(new DefaultItemAnimator()); //set default animator
		recycleView.setAdapter(mWidgetAdapter);//set the adapter which is the widget adapter.
		((TextView) convertView.findViewById(R.id.textview_section_header)).setText("Videos"); //set header title
		return convertView;
	}
	
	/*
	 * Sets the view to include a TextView of hyperlinks
	 */
	private View setLink(View convertView, ViewGroup viewGroup) {
		Log.d(getClass().getSimpleName(), "setLink");
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.link_container, viewGroup, false); //inflate a textview which has links
		} 
		
		TextView linksView = (TextView) convertView.findViewById(R.id.textview_links);
		if (linksView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.link_container, viewGroup, false);
			linksView = (TextView) convertView.findViewById(R.id.textview_links);
		}

		SpannableStringBuilder ssb = new SpannableStringBuilder(); //builds the text of the hyperlinks.
		
		for (final ElementModel link: mLinkList) {
			String linkDescription = link.desc.substring(link.desc.lastIndexOf('/') + 1); //get the name of the link
			String url = link.url;
			// start and end cover only the appended url, so the "\n\n" separator is not clickable.
			int start = ssb.length();
			int end = start + url.length();
			ssb.append(url);
			ClickableSpan spanLink = new ClickableSpan() { //when clicking a hyperlink
				@Override
				public void onClick(View widget) {
					Log.d("Link clicked", "did click");
					if (mListener == null) {
						Log.d("Link clicked", "lstn null");
						// With no listener, the link opens in the app's web view. NEW_TASK
						// allows starting the activity when mContext is not an Activity.
						Intent i = new Intent(mContext, WebViewActivity.class); //open the hyperlink
	                    i.putExtra("url", link.url);
	                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    mContext.startActivity(i);
					} else {
						Log.d("Link clicked", "lstn exists");
						mListener.onLinksSelected(SyndecaScanShop.ScanShopListener.TYPE_LINK, link);
					}
				}
			};
			ssb.setSpan(spanLink, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); //make the link text clickable.
			ssb.append("\n\n");
			URLSpan[] urls = ssb.getSpans(0, ssb.length(), URLSpan.class);
			for (URLSpan u:urls) { //Remove the underline of any URLSpan. The ClickableSpan above is for clicking events.
			    ssb.setSpan(new UnderlineSpan() {
			        public void updateDrawState(TextPaint tp) {
			            tp.setUnderlineText(false);
			        }
			    }, ssb.getSpanStart(u), ssb.getSpanEnd(u), 0);
			}
		}
		linksView.setText(ssb);
		linksView.setMovementMethod(LinkMovementMethod.getInstance()); //lets the ClickableSpans receive clicks
		((TextView) convertView.findViewById(R.id.textview_section_header)).setText("Links");
		return convertView;
	}

	/**
	 * When the layout of the page image changes, the video thumbs are sized and placed according to the page image.
	 */
	@Override
	public void onLayoutChange(View v, int left, int top, int right,
			int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		Logger.d(getClass().getSimpleName(), "onLayoutChange: left = " + left + " right = " + right + " top = " + top + " bottom = " + bottom + 
				"\nold left = " + oldLeft + " old right = " + oldRight + " old top = " + oldTop + " old bottom = " + oldBottom +
				"\n v left = " + v.getLeft() + " top = " + v.getTop() + " width = " + v.getWidth() + " height = " + v.getHeight());
		Logger.d(getClass().getSimpleName(), "onLayoutChange mWidgetDataModels size = " + (mWidgetDataModels == null ? 0 : mWidgetDataModels.size()));
		// Nothing is done until the image has loaded. The listener stays attached and waits for a
		// later layout pass.
		if (mPageNetworkImageView.getDrawable() != null) {
			ElementWidgetDataModel.PageImageInfo pageInfo;
			// Only the phone path passes the image's left and top offsets.
			if (DeviceDisplay.isPhone(mContext)) {
				pageInfo = DeviceDisplay.getPageImageInfo(mPageNetworkImageView.getLeft(), mPageNetworkImageView.getTop(),
						mPageModel.width, mPageModel.height,
						mPageNetworkImageView.getWidth(), mPageNetworkImageView.getHeight(), DeviceDisplay.isPortrait(mContext));
			} else {
				pageInfo = DeviceDisplay.getPageImageInfo(mPageModel.width, mPageModel.height, mPageNetworkImageView.getWidth(), mPageNetworkImageView.getHeight(), DeviceDisplay.isPortrait(mContext));
			}
			for (ElementModel model : mWidgetDataModels) { //For each Widget info model set its video view based on the image ratio.
	    		WidgetModel widgetModel = mWidgetAdapter.getWidgetModel(model);
				// An element with no matching widget model is skipped.
				if (widgetModel != null) {
					// Only the first playlist is used, so each matched widget needs at least one.
					// The same pageInfo object is reused, and its ids are overwritten for each
					// model.
					pageInfo.playlistModel = widgetModel.playListModels.get(0);
					pageInfo.catalogId = mCatalogId;
					pageInfo.pageId = mPageModel.ID;
					pageInfo.widgetId = model.widgetID;
					model.widgetData.setWidgetData(mContext, pageInfo);
				}
			}
			//remove listener since we don't need it anymore. 
			mPageNetworkImageView.removeOnLayoutChangeListener(this);
		}
	}
}
