/*
 * Drives the vertical catalog screen through Robolectric, with the guide's second issue opened
 * before each test. Tests reach the page grid and the product strip from the fragment tagged
 * catalog, and wait until their children are bound before touching them. One test binds rows from
 * a second adapter over the first issue to check a video's hot spot. Another recreates the
 * activity around a catalog fragment that has not loaded yet.
 */
package com.dradenia.justice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.dradenia.justice.fragment.JusticeCatalogVerticalFragment;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.activity.MainActivity;
import com.dradenia.syndeca.activity.WebActivity;
import com.dradenia.syndeca.adapter.CatalogVerticalAdapter;
import com.dradenia.syndeca.fragment.CatalogVerticalFragment;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.ElementModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VerticalCatalogTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * Index 1 is the guide's second issue; openIssue waits until the guide has both covers.
     */
    @Before
    public void openLookbook() throws Exception {
        TestApp.startServer();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestApp.openIssue(activity, 1);
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    @Test
    public void openingTheVerticalIssueShowsItsPagesInTheGrid() throws Exception {
        Fragment catalog = activity.getSupportFragmentManager().findFragmentByTag("catalog");
        assertTrue(catalog instanceof JusticeCatalogVerticalFragment);
        GridView grid = (GridView) catalog.getView().findViewById(R.id.gridview);
        assertTrue(grid.getAdapter() instanceof CatalogVerticalAdapter);
        // The grid's adapter has three rows for the issue, and the test then waits until at least
        // one row is laid out.
        assertEquals(3, grid.getAdapter().getCount());
        TestApp.await(() -> grid.getChildCount() > 0);
    }

    @Test
    public void aPagesProductsLoadInTheStripAndOneOpensAsAWebPage() throws Exception {
        CatalogVerticalFragment catalog = (CatalogVerticalFragment) activity.getSupportFragmentManager().findFragmentByTag("catalog");
        LinearLayout strip = (LinearLayout) catalog.getView().findViewById(R.id.vertical_product_holder);
        TestApp.await(() -> strip.getChildCount() > 0);
        // Each product view in the strip is tagged with its product ID, so the lookup finds the
        // view by that ID.
        View backpack = strip.findViewWithTag("2006");

        backpack.performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("initial_url"), web.getStringExtra("initial_url").startsWith("http://store.example/p/backpack-mini"));
    }

    /**
     * Taps the first grid row at half its width and 45% of its height; adding getLeft and getTop
     * puts the point in the grid's own coordinates.
     */
    @Test
    public void tappingAPagesHotSpotPicksItsProductInTheStrip() throws Exception {
        CatalogVerticalFragment catalog = (CatalogVerticalFragment) activity.getSupportFragmentManager().findFragmentByTag("catalog");
        LinearLayout strip = (LinearLayout) catalog.getView().findViewById(R.id.vertical_product_holder);
        GridView grid = (GridView) catalog.getView().findViewById(R.id.gridview);
        TestApp.await(() -> strip.getChildCount() > 0 && grid.getChildCount() > 0);
        View page = grid.getChildAt(0);
        float x = page.getLeft() + page.getWidth() * 0.5f;
        float y = page.getTop() + page.getHeight() * 0.45f;
        long now = SystemClock.uptimeMillis();
        // A full DOWN then UP 50 ms later goes through the grid's touch handling, unlike the lone
        // ACTION_UP the tablet tests send to a hit area.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestApp.await(() -> catalog.verticalProductThatIsHighlighted != null);
        assertEquals("2006", catalog.verticalProductThatIsHighlighted.getTag());
    }

    /**
     * Uses a separate adapter over the first issue's catalog and binds row 2 and then row 3, so
     * binding a later row must not move or reset row 2's video spot.
     */
    @Test
    public void aRowsVideoPlaysFromItsSpotAfterLaterRowsAreBound() throws Exception {
        CatalogModel spring = TestApp.springCatalog();
        CatalogVerticalAdapter rows = new CatalogVerticalAdapter(activity, spring, activity);
        GridView grid = (GridView) activity.getSupportFragmentManager().findFragmentByTag("catalog").getView().findViewById(R.id.gridview);
        View page3 = rows.getView(2, null, grid);
        rows.getView(3, null, grid);
        ElementModel video = spring.pages.get(2).elements.get(0);
        RectF spot = video.widgetData.hitArea;
        // The spot's rectangle has to be set with a nonzero width by the time row 2 is bound, or
        // the tap at its center would have no target.
        assertTrue(spot.width() > 0);

        long now = SystemClock.uptimeMillis();
        page3.findViewById(R.id.fragment_page_hit_area_left).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, spot.centerX(), spot.centerY(), 0));
        // An ACTION_UP at the spot's center on row 2's left hit area has to put that row's video
        // into the START state.
        assertEquals(ShadowVideoView.START, shadowOf(video.widgetData.videoView).getCurrentVideoState());
    }

    /**
     * Uses a fixed 700 by 470 dp screen and native graphics, so the grid can scroll and report
     * which row is first in view.
     */
    @Test
    @Config(qualifiers = "w700dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharingSendsTheFirstPageInView() throws Exception {
        Fragment catalog = activity.getSupportFragmentManager().findFragmentByTag("catalog");
        GridView grid = (GridView) catalog.getView().findViewById(R.id.gridview);
        TestApp.await(() -> grid.getChildCount() > 0);
        // Selecting position 2 should make it the first visible row, and the shared text names it
        // as page 3, one higher than the position.
        grid.setSelection(2);
        TestApp.await(() -> grid.getFirstVisiblePosition() == 2);
        shadowOf(activity).clickMenuItem(R.id.catalog_share);

        // The started activity is a chooser, and the send intent with the text travels inside it
        // as EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("Look what I found Lookbook Page 3 http://store.example/share/?catalog=lookbook&page=3", text);
    }

    @Test
    public void aCatalogRecreatedBeforeItsFirstLoadLoadsIt() throws Exception {
        // Same as the tablet case: a vertical fragment that has not loaded yet replaces the
        // catalog before a recreate, and has to get its grid adapter without further help.
        activity = TestApp.recreateBeforeFirstLoad(controller, new JusticeCatalogVerticalFragment());
        Fragment catalog = activity.getSupportFragmentManager().findFragmentByTag("catalog");
        TestApp.await(() -> ((GridView) catalog.getView().findViewById(R.id.gridview)).getAdapter() != null);
    }
}
