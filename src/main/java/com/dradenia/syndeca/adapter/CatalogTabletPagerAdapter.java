/*
 * Supplies a ViewPager with PageTabletFragment instances for a CatalogModel. It shows one page per
 * screen in portrait or when the catalog forces single pages, and two-page spreads otherwise. The
 * public catalogModel and orientation fields are read on every getCount and getItem call, so they
 * must be set first. Saved state is not restored and every item reports POSITION_NONE, so each
 * data-set change rebuilds all fragments.
 */
package com.dradenia.syndeca.adapter;

import android.content.res.Configuration;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.dradenia.syndeca.fragment.PageTabletFragment;
import com.dradenia.syndeca.model.CatalogModel;

public class CatalogTabletPagerAdapter extends FragmentStatePagerAdapter {

    public CatalogModel catalogModel;

    public int orientation;

    @Inject
    Injector injector;

    public CatalogTabletPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {}

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        PageTabletFragment f = new PageTabletFragment();
        f.catalog = catalogModel;
        if (orientation != Configuration.ORIENTATION_PORTRAIT && !catalogModel.forceSinglePage) {
            if (catalogModel.pages != null) {
                // Spread k holds pages 2k-1 and 2k, and spread 0 holds only page 0: with 5 pages
                // the spreads are [0], [1,2] and [3,4]. The right page is set only when index 2k
                // exists.
                f.left = catalogModel.pages.get(Math.max(
                        (position * 2) - 1, 0));
                if (position * 2 < catalogModel.pages.size()
                        && position != 0) {
                    f.right = catalogModel.pages.get(position * 2);
                }
            }
        } else {
            if (catalogModel.pages != null) {
                f.left = catalogModel.pages.get(position);
            }
        }
        return f;
    }

    @Override
    public int getCount() {
        if (catalogModel != null) {
            if (orientation != Configuration.ORIENTATION_PORTRAIT && !catalogModel.forceSinglePage) {
                // With 5 pages this gives 5/2+1 = 3 spreads. With 4 pages it also gives 3, and the
                // last spread [3] has no right page.
                return catalogModel.pages.size() / 2 + 1;
            } else {
                return catalogModel.pages.size();
            }
        } else {
            return 0;
        }
    }

}
