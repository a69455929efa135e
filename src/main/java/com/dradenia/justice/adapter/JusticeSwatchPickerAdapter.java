/*
 * Supplies GridView cells from the gridview_swatch layout, reusing convertView when given. Each
 * cell loads its model's swatch image through the data service's image loader, and takes the
 * selected or plain background by comparing its position with selectedPosition.
 */
package com.dradenia.justice.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.dradenia.justice.R;
import com.dradenia.justice.model.JusticeProductModel;
import com.dradenia.syndeca.service.ScanShopDataService;

import java.util.List;

/**
 * Swatches of a product's variants (JusticeProductModel entities) for a GridView; the one at
 * selectedPosition is highlighted.
 */
public class JusticeSwatchPickerAdapter extends BaseAdapter {

	Activity activity;
	List<Object> entities;
	/**
	 * Starts at 0, so the first swatch is highlighted until this is set; a change shows only after
	 * the grid rebuilds its cells, e.g. after notifyDataSetChanged.
	 */
	public int selectedPosition;

	public JusticeSwatchPickerAdapter(Activity activity, List<Object> entities) {
		this.activity = activity;
		this.entities = entities;
	}

	@Override
	public int getCount() {
		return entities.size();
	}

	@Override
	public Object getItem(int position) {
		return entities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView != null ? convertView
				: activity.getLayoutInflater().inflate(R.layout.gridview_swatch, parent, false);
		JusticeProductModel jpm = (JusticeProductModel) getItem(position);
		NetworkImageView img = (NetworkImageView) cell.findViewById(R.id.gridview_swatch_image);
		img.setImageUrl(jpm.swatchImage, ScanShopDataService.getInstance(activity).getImageLoader());
		// Both branches set the background, so a recycled cell never keeps the highlight of its
		// earlier position.
		cell.setBackgroundResource(position == selectedPosition ? R.drawable.selected_swatch_background : R.drawable.swatch_background);
		return cell;
	}
}
