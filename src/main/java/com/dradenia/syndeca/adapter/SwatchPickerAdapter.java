/*
 * Supplies grid cells of colour swatches from a Set of ProductColor and highlights the cell at
 * selectedPosition. Positions follow the set's iteration order, which getItem re-walks on each
 * lookup. selectedPosition is public and starts at 0, so the first swatch is highlighted until a
 * caller changes it and refreshes the grid.
 */
package com.dradenia.syndeca.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.model.BarCodeProductModel.ProductColor;
import com.dradenia.syndeca.service.ScanShopDataService;

import java.util.Iterator;
import java.util.Set;

public class SwatchPickerAdapter extends BaseAdapter{

	Set<ProductColor> models;
	Context context;
	public int selectedPosition;

	public SwatchPickerAdapter(Context context, Set<ProductColor> models){
		this.context = context;
		this.models = models;
		selectedPosition = 0;
	}
	
	@Override
	public int getCount() {
		return models.size();
	}

	@Override
	public ProductColor getItem(int position) {
		// A Set has no index, so the iterator is advanced position times. For position 2, two
		// entries are skipped and the third is returned. A position past the end returns null.
		Iterator<ProductColor> iter = models.iterator();
		int i = 0;
		ProductColor color = null;
		while(iter.hasNext()){
			if(i++ == position){
				color = iter.next();
				break;
			}
			iter.next();
		}
		return color;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ProductColor color = getItem(position);
		// A recycled cell is reused only when its tag equals this colour's name. Otherwise a fresh
		// cell is inflated, tagged and given this swatch's image, so a cell never shows another
		// colour.
		if(rowView == null || !rowView.getTag().equals(color.name)){
			LayoutInflater inflater = (LayoutInflater) context
				      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.gridview_swatch, parent, false);
			NetworkImageView img = (NetworkImageView) rowView.findViewById(R.id.gridview_swatch_image);
			rowView.setTag(color.name);
			img.setImageUrl(color.colorSwatchUrl, ScanShopDataService.getInstance(context).getImageLoader());
		}
		// The background is set on every call, including reused cells, so a stale highlight is
		// cleared.
		if(position == selectedPosition){
			rowView.setBackgroundResource(R.drawable.selected_swatch_background);
		}else{
			rowView.setBackgroundResource(R.drawable.swatch_background);
		}
		return rowView;
	}

}
