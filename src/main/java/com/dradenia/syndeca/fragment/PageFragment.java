/*
 * Abstract base for page fragments. It holds the page list, the pager reference and two flags, one
 * for the products panel and one for a single product, which the show and hide methods set and the
 * getters read. It saves the page models under PAGE_MODELS_KEY. When a nested page fragment exits,
 * it swaps in an animation that keeps the page unchanged.
 */
package com.dradenia.syndeca.fragment;

import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.view.DisableViewPager;

import java.util.ArrayList;

import roboguice.fragment.RoboFragment;

/**
 * This is the superclass of all fragments that make up a page.  This
 * mostly supplies a few utility methods for fragments that might need
 * to know these kind of things.
 * 
 */
public abstract class PageFragment extends RoboFragment{

	@Override
    public void onDestroyView() {
		super.onDestroyView();
        // The pager belongs to the destroyed view, so it is dropped with it.
        this.pager = null;
    }
    public static final String PAGE_MODELS_KEY="PAGE_MODELS_KEY";
    public DisableViewPager pager;
    public ArrayList<PageModel> pageModels;

    /**
     * Neither flag is written to the saved state, so both are false again after the fragment is
     * re-created.
     */
    protected boolean mIsProductsPanelShowing = false;
    protected boolean mIsShowingProduct = false;

    public void showProductsPanel(){
    	mIsProductsPanelShowing = true;
    }

    public void hideProductsPanel(){
    	mIsProductsPanelShowing = false;
    }

    public boolean getIsProductsPanelShowing(){
    	return mIsProductsPanelShowing;
    }

    public boolean getIsShowingProduct(){
    	return mIsShowingProduct;
    }

    public void showProduct(){
    	mIsShowingProduct = true;
    }


    public void hideProduct(){
    	mIsShowingProduct = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(PAGE_MODELS_KEY, pageModels);
    }
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation;
        // Entering fragments and top-level ones get the default animation.
        if (enter || getParentFragment() == null) {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        } else {
            // Going from alpha 1 to alpha 1 changes nothing visible but keeps the exiting child
            // drawn for 300 ms instead of vanishing at once.
            animation = new AlphaAnimation(1.0f, 1.0f);
            animation.setDuration(300);
        }
        return animation;
    }
}
