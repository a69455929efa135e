/*
 * Builds list rows for a mixed list of catalog models, picking the row by the runtime type of each
 * item. Products are handed to a ProductListViewAdapter taken from the RoboGuice injector. Widgets
 * and elements get a phone or tablet preview layout filled with a title and either a remote
 * thumbnail or a bundled icon. Any other item shows a spinner in place of the info area. The
 * optional CatalogModel is read only when an element of widget type must be resolved to its
 * WidgetModel by ID.
 */
package com.dradenia.syndeca.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Injector;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.adapter.ProductListViewAdapter;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.ElementModel;
import com.dradenia.syndeca.model.PlaylistModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.model.SyndecaModel;
import com.dradenia.syndeca.model.WidgetModel;
import com.dradenia.syndeca.util.DeviceDisplay;
import com.dradenia.syndeca.util.Logger;
import com.dradenia.syndeca.view.RemoteImageView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import roboguice.RoboGuice;

public class ProductArrayAdapter extends ArrayAdapter<SyndecaModel> {

	private static final String TAG = ProductArrayAdapter.class.getSimpleName();
	
	/**
	 * Style value that marks a link element as a video, so it gets the video icon instead of the
	 * link icon.
	 */
	private static final String MK_BRIGHTCOVE_STYLE = "MKBrightCove";
	private final Context mContext;
	/**
	 * Null when built with the four-argument constructor; widget-type elements then get an
	 * inflated row with no title or image set.
	 */
	private final CatalogModel mCatalogModel;
	
	/**
	 * Holds the same list reference handed to ArrayAdapter, which getItem reads from.
	 */
	public List<SyndecaModel> objects;

	/**
	 * The raw List parameter is assigned to a List<SyndecaModel> field without a check.
	 */
	public ProductArrayAdapter(Context context, int resource,
			int textViewResourceId, List objects, CatalogModel catalogModel) {
		super(context, resource, textViewResourceId, objects);
		this.objects = objects;
		this.mContext = context;
		this.mCatalogModel = catalogModel;
	}
	public ProductArrayAdapter(Context context, int resource,
			int textViewResourceId, List objects) {
		super(context, resource, textViewResourceId, objects);
		this.objects = objects;
		this.mContext = context;
		this.mCatalogModel = null;
	}

	/**
	 * Branches are tested in order and the first match wins, so a class matching several checks is
	 * drawn by the earliest one. Only the product branch passes convertView on; the others inflate
	 * a new row on each call.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Logger.d(getClass().getSimpleName(), "getView(" + position + ")");
		View v = null;
		Injector injector = RoboGuice.getInjector(getContext());
		SyndecaModel sm = getItem(position);
		// isAssignableFrom on the item's runtime class matches subclasses too, like instanceof.
		if (ProductModel.class.isAssignableFrom(sm.getClass())) {
			ProductModel pm = (ProductModel)sm;
			Logger.d(getClass().getSimpleName(), "getView(" + position + ") pm name = " + pm.name );
			// The product adapter is requested from the injector on every call and builds the
			// whole row itself.
			ProductListViewAdapter productAdapter = injector.getInstance(ProductListViewAdapter.class);
			v = productAdapter.adaptView(convertView, parent, pm);
		} else if(WidgetModel.class.isAssignableFrom(sm.getClass())) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The isTablet boolean resource selects the tablet or phone variant of the same
			// preview layout.
			boolean isTablet = getContext().getResources().getBoolean(R.bool.isTablet);
			if (isTablet) {
				v = inflater.inflate(R.layout.listview_product_preview_tablet, parent, false);
			} else {
				v = inflater.inflate(R.layout.listview_product_preview, parent, false);
			}
			RemoteImageView ivPreview = (RemoteImageView) v
					.findViewById(R.id.product_preview_image);
			TextView tvTitle = (TextView) v
					.findViewById(R.id.product_preview_title);
			WidgetModel wm = (WidgetModel) sm;
			if (wm.title != null && tvTitle != null) {
				tvTitle.setText(wm.title);
			}
			// The pixel value for 125 dp is used as both width and height when asking the first
			// playlist for a thumbnail.
			int size = DeviceDisplay.convertDpToPixels(mContext, 125);
			PlaylistModel.PlaylistInfo info = wm.playListModels.get(0).getPlaylistInfo(size, size);
			Logger.d(getClass().getSimpleName(), "getView thumbnailUrl = " + (info == null ? null : info.thumbnailUrl));
			URL widgetThumbnailUrl = null;
			if (info == null) {
				widgetThumbnailUrl = null;
			} else {
				// A malformed thumbnail URL is swallowed and leaves widgetThumbnailUrl null, which
				// falls through to the video icon below.
				try {
					widgetThumbnailUrl = new URL(info.thumbnailUrl);
				} catch (MalformedURLException mue) {

				}
			}
			// Null here means either no playlist info or an unparseable URL; both show the bundled
			// video icon.
			if (widgetThumbnailUrl == null) {
				ivPreview.setImageDrawable(getContext().getResources()
						.getDrawable(R.drawable.ic_video));
			} else {
				ivPreview.loadURL(widgetThumbnailUrl);
			}
		} else if(ElementModel.class.isAssignableFrom(sm.getClass())){
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			boolean isTablet = getContext().getResources().getBoolean(R.bool.isTablet);
			if (isTablet) {
				v = inflater.inflate(R.layout.listview_product_preview_tablet, parent, false);
			} else {
				v = inflater.inflate(R.layout.listview_product_preview, parent, false);
			}
			ElementModel em = (ElementModel)sm;
			Logger.d(getClass().getSimpleName(), "getView(" + position + ") em name = " + em.toString() );
			RemoteImageView ivPreview = (RemoteImageView) v
					.findViewById(R.id.product_preview_image);
			TextView tvTitle = (TextView) v
					.findViewById(R.id.product_preview_title);
			TextView tvPreviewPrice = (TextView)v.findViewById(R.id.product_preview_price);
			// Element types other than link and widget keep the inflated layout's defaults.
			if(em.type == ElementModel.ElementType.link){
				if(MK_BRIGHTCOVE_STYLE.equals(em.style)){
					ivPreview.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_video));
					ivPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				} else {
					ivPreview.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_link));
					ivPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				}
				if (tvTitle != null) {
					tvTitle.setText(em.text);
				}
			} else if(em.type == ElementModel.ElementType.widget) {
				if(mCatalogModel != null && mCatalogModel.widgets != null){
					WidgetModel wm = null;
					// Linear search takes the first widget whose ID equals the element's widgetID.
					for(WidgetModel w: mCatalogModel.widgets){
						if(em.widgetID.equals(w.ID)){
							wm = w;
							break;
						}
					}
					if (wm == null) {
						// With no matching widget, the row is returned with its layout defaults
						// and no title or image set.
						return v;
					}
					if (wm.title != null && tvTitle != null) {
						tvTitle.setText(wm.title);
					}
					int size = DeviceDisplay.convertDpToPixels(mContext, 125);
					PlaylistModel.PlaylistInfo info = wm.playListModels.get(0).getPlaylistInfo(size, size);
					Logger.d(getClass().getSimpleName(), "getView thumbnailUrl = " + (info == null ? null : info.thumbnailUrl));
					URL widgetThumbnailUrl = null;
					if (info == null) {
						widgetThumbnailUrl = null;
					} else {
						try {
							widgetThumbnailUrl = new URL(info.thumbnailUrl);
						} catch (MalformedURLException mue) {

						}
					}
					if (widgetThumbnailUrl == null) {
						ivPreview.setImageDrawable(getContext().getResources()
								.getDrawable(R.drawable.ic_video));
					} else {
						ivPreview.loadURL(widgetThumbnailUrl);
					}
				}
			}
		} else {
			// Items of any other type get a placeholder row showing a loading spinner.
			Logger.d(getClass().getSimpleName(), "getView(" + position + ") unknown" );
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			boolean isTablet = getContext().getResources().getBoolean(R.bool.isTablet);
			if (isTablet) {
				v = inflater.inflate(R.layout.listview_product_preview_tablet, parent, false);
			} else {
				v = inflater.inflate(R.layout.listview_product_preview, parent, false);
			}
			View infoView = v.findViewById(R.id.product_preview_info);
			ProgressBar pbSpinner = (ProgressBar)v.findViewById(R.id.product_preview_spinner);
			// INVISIBLE rather than GONE keeps the info area's space, so the placeholder row keeps
			// the same size as the filled rows.
			infoView.setVisibility(View.INVISIBLE);
			pbSpinner.setVisibility(View.VISIBLE);
		}
		return v;
	}
}
