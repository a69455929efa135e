package com.dradenia.justice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.dradenia.syndeca.R;
import com.dradenia.syndeca.activity.MainActivity;
import com.dradenia.syndeca.activity.WebActivity;
import com.dradenia.syndeca.fragment.CatalogPhoneFragment;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.view.PortraitProductCarousel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneCatalogTest {

    MainActivity activity;

    @Before
    public void openSpringCatalog() throws Exception {
        TestApp.startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.openIssue(activity, 0);
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    @Test
    public void openingAnIssueShowsItsPagesThatSwipe() throws Exception {
        Fragment catalog = activity.getSupportFragmentManager().findFragmentByTag("catalog");
        assertTrue(catalog instanceof CatalogPhoneFragment);
        assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
        ViewPager pager = (ViewPager) catalog.getView().findViewById(R.id.catalog_pager);
        assertEquals(5, pager.getAdapter().getCount());

        pager.setCurrentItem(1);
        TestApp.await(() -> true);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aPagesProductsLoadInTheCarouselAndOneOpensAsAWebPage() throws Exception {
        Fragment catalog = activity.getSupportFragmentManager().findFragmentByTag("catalog");
        PortraitProductCarousel carousel = TestApp.carousel(catalog, 1, ProductModel.class);
        assertEquals(2, carousel.products.size());
        ProductModel first = (ProductModel) carousel.products.get(0);
        assertEquals("2001", first.ID);

        ListView list = carousel.productList;
        list.performItemClick(null, 1, 1);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("initial_url"), web.getStringExtra("initial_url").startsWith("http://store.example/p/"));
    }
}
