/*
 * Feeds a ViewPager one centre-fitted image per entity. instantiateItem builds an ImageView,
 * starts its image load, adds it to the container and returns the view itself as the page key,
 * which isViewFromObject compares and destroyItem removes.
 */
package com.dradenia.justice.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dradenia.syndeca.model.ProductModel;

import java.net.URL;
import java.util.List;

/**
 * One image page per product variant, in the order of the entities list.
 */
public class JusticeProductViewPagerAdapter extends PagerAdapter {

	Activity activity;
	/**
	 * Every entity must be a ProductModel, since instantiateItem casts each one.
	 */
	List<Object> entities;

	public JusticeProductViewPagerAdapter(Activity activity, List<Object> entities) {
		this.activity = activity;
		this.entities = entities;
	}

	@Override
	public int getCount() {
		return entities.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image = new ImageView(activity);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		URL url = ((ProductModel) entities.get(position)).getDisplayImage();
		// Without a display image the page stays an empty ImageView.
		if (url != null) {
			ImageLoader.getInstance().displayImage(url.toString(), image);
		}
		container.addView(image);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
