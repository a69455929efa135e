/*
 * Drives the tablet catalog screen in landscape through Robolectric against the local catalog
 * server, opening the guide's first issue before each test. Most tests reach the pager through
 * spread(), which waits until a spread's fragment is attached and laid out, and reach the product
 * panel's list through rowOf(), which waits for products to arrive. tap() turns percentages into a
 * single ACTION_UP on a hit area. Tests that recreate the activity must call findCatalog() again,
 * because the fields still point at the destroyed activity's views.
 */
package com.dradenia.justice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.dradenia.justice.fragment.JusticeCatalogTabletFragment;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.activity.MainActivity;
import com.dradenia.syndeca.activity.VideoPlayerActivity;
import com.dradenia.syndeca.fragment.PageTabletFragment;
import com.dradenia.syndeca.model.ElementModel;
import com.dradenia.syndeca.model.ElementWidgetDataModel;
import com.dradenia.syndeca.model.Polygon;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.view.DisableViewPager;
import com.dradenia.syndeca.view.HitAreaView;
import com.dradenia.syndeca.view.ZoomView;
import com.dradenia.syndeca.view.ZoomableLinearLayout;
import com.dradenia.syndeca.widget.ProductArrayAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

/**
 * Every test runs with the sw720dp-land qualifiers, a landscape screen at least 720dp wide, so the
 * app loads its tablet resources.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-land")
public class TabletCatalogTest {

    /**
     * Kept so tests can recreate the same activity; after a recreate, activity, catalog and pager
     * are reassigned from it.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    JusticeCatalogTabletFragment catalog;
    DisableViewPager pager;

    @Before
    public void openSpringCatalog() throws Exception {
        TestApp.startServer();
        // The server is started first so that the guide which openIssue waits for can be fetched;
        // index 0 is the guide's first issue.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestApp.openIssue(activity, 0);
        findCatalog();
    }

    /**
     * Called again after every recreate, since the earlier fragment and pager belong to the
     * destroyed activity.
     */
    void findCatalog() {
        catalog = (JusticeCatalogTabletFragment) activity.getSupportFragmentManager().findFragmentByTag("catalog");
        pager = (DisableViewPager) catalog.getView().findViewById(R.id.catalog_pager);
    }

    @After
    public void tearDown() {
        // Besides stopping the server, this resets the process-wide LocalBroadcastManager so
        // receivers from this test's activities don't get the next test's broadcasts.
        TestApp.stopServer();
    }

    /**
     * Gets the fragment for the item from the pager's own adapter and waits until its view is
     * attached to the pager with a nonzero width, so hit areas have a size for tap().
     */
    PageTabletFragment spread(int item) throws Exception {
        pager.setCurrentItem(item);
        final PageTabletFragment shown = (PageTabletFragment) pager.getAdapter().instantiateItem(pager, item);
        TestApp.await(() -> shown.getView() != null && shown.getView().getParent() == pager && shown.getView().getWidth() > 0);
        return shown;
    }

    ListView productsList() {
        return (ListView) catalog.getView().findViewById(R.id.fragment_page_products_list);
    }

    /**
     * Returns the list position of the product with this ID, retrying until the adapter exists and
     * holds it; if the ID occurs twice, the last match wins.
     */
    int rowOf(String productId) throws Exception {
        // A one-element array, because the lambda cannot assign a local; -1 means not found yet.
        final int[] row = {-1};
        TestApp.await(() -> {
            ProductArrayAdapter rows = (ProductArrayAdapter) productsList().getAdapter();
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                if (rows.getItem(i) instanceof ProductModel && rows.getItem(i).ID.equals(productId)) row[0] = i;
            }
            return row[0] >= 0;
        });
        return row[0];
    }

    /**
     * Sends a lone ACTION_UP at a point given as percentages of the view's size, with no
     * ACTION_DOWN before it.
     */
    void tap(View hitArea, float xPercent, float yPercent) throws Exception {
        long now = SystemClock.uptimeMillis();
        // For example, 30% of a 1000 px wide area gives x = 300.
        hitArea.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                hitArea.getWidth() * xPercent / 100, hitArea.getHeight() * yPercent / 100, 0));
        // A condition that is already true idles the main looper exactly once, which lets the
        // tap's posted work run.
        TestApp.await(() -> true);
    }

    @Test
    public void anIssueOpensAsSpreadsInLandscape() throws Exception {
        // Three spreads for five pages: page 1 on its own, then pages 2 and 3, then pages 4 and 5.
        assertEquals(3, pager.getAdapter().getCount());

        PageTabletFragment first = spread(0);
        assertEquals(1, first.left.pageNumber);
        assertNull(first.right);
        PageTabletFragment last = spread(2);
        assertEquals(4, last.left.pageNumber);
        assertEquals(5, last.right.pageNumber);
    }

    @Test
    public void aPagesProductsLoadInThePanelAndOneOpensAsAWebPage() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.catalog_show_products);
        assertEquals(View.VISIBLE, catalog.getView().findViewById(R.id.fragment_page_tablet_product_panel).getVisibility());

        // Waiting for the row also waits until the panel's product list is loaded, so the count
        // check after it is not racing the fetch.
        int jeans = rowOf("2002");
        assertEquals(2, productsList().getCount());
        // No row view is passed, so only the list's item-click handling runs, not a click on a
        // child view.
        productsList().performItemClick(null, jeans, jeans);
        TestApp.await(() -> true);

        assertTrue(catalog.getIsProductPanelExpanded());
        // The URL is checked with startsWith, so anything appended after the product path still
        // passes.
        String shown = shadowOf(catalog.mWebView).getLastLoadedUrl();
        assertTrue(shown, shown.startsWith("http://store.example/p/jeans-flare"));
    }

    @Test
    public void tappingAHotSpotOpensItsProductLinkOrVideo() throws Exception {
        View page1 = spread(0).getView().findViewById(R.id.fragment_page_hit_area_left);
        int tee = rowOf("2001");
        // A hot spot on page 1 should open the panel and check the matching product's row, not
        // start an activity.
        tap(page1, 30, 30);
        assertEquals(View.VISIBLE, catalog.getView().findViewById(R.id.fragment_page_tablet_product_panel).getVisibility());
        assertEquals(tee, productsList().getCheckedItemPosition());

        View spread2 = spread(1).getView();
        tap(spread2.findViewById(R.id.fragment_page_hit_area_left), 50, 80);
        // getNextStartedActivity removes the intent it returns, so the next call sees only the
        // video tap's intent.
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://store.example/sale", link.getDataString());

        tap(spread2.findViewById(R.id.fragment_page_hit_area_right), 50, 30);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://cdn-api.syndeca.com/videos/clip.mp4", video.getStringExtra("url"));
        assertEquals("5001", video.getStringExtra("widgetId"));
        assertEquals("103", video.getStringExtra("pageId"));
    }

    @Test
    public void tappingAPagesVideoAtItsRightEdgePlaysItWhileAnotherPlays() throws Exception {
        // A separate video widget is inflated and started first, so the page's video has to start
        // while another one is already playing.
        View thumb = activity.getLayoutInflater().inflate(R.layout.video_thumb_items_remote, null);
        ElementWidgetDataModel other = new ElementWidgetDataModel();
        other.videoView = (VideoView) thumb.findViewById(R.id.video_view);
        other.videoBackground = (ImageView) thumb.findViewById(R.id.image_view_video_inset_background);
        other.playButton = (ImageView) thumb.findViewById(R.id.video_play_button);
        other.playVideo();

        View right = spread(1).getView().findViewById(R.id.fragment_page_tablet_right_container);
        TestApp.await(() -> right.findViewById(R.id.video_view) != null);
        VideoView video = (VideoView) right.findViewById(R.id.video_view);
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) ((View) video.getParent()).getLayoutParams();
        View hitArea = right.findViewById(R.id.fragment_page_hit_area_right);
        // Taps the last pixel column inside the video's box, halfway down it; for example, a
        // leftMargin of 100, a width of 300 and a 1000 px hit area give 39.9%, which tap() turns
        // back into x = 399.
        tap(hitArea, (at.leftMargin + at.width - 1) * 100f / hitArea.getWidth(), (at.topMargin + at.height / 2) * 100f / hitArea.getHeight());
        assertTrue(video.isPlaying());
    }

    @Test
    public void zoomingAPageStopsPagingUntilZoomedBackOut() throws Exception {
        ZoomView zoom = (ZoomView) spread(1).getView().findViewById(R.id.fragment_page_tablet_zoomable_spread);
        // Zooming to 2x has to disable paging, and zooming back to 1x has to enable it again.
        zoom.zoomTo(2f, 100, 100);
        TestApp.await(() -> true);
        assertFalse(pager.getPagingEnabled());

        zoom.zoomTo(1f, 100, 100);
        TestApp.await(() -> true);
        assertTrue(pager.getPagingEnabled());
    }

    @Test
    public void aHotSpotInAbsolutePointsIsHitWhereItIsDrawn() throws Exception {
        // With no draw size set, the ABSOLUTE polygon's points are taken as view pixels: the box
        // from 100,10 to 190,90 in a 200 by 100 view contains the point 150,50.
        HitAreaView area = new HitAreaView(activity);
        area.setDrawSize(null);
        area.layout(0, 0, 200, 100);
        ElementModel element = new ElementModel();
        element.hitAreaPolygon = new Polygon(Arrays.asList(new PointF(100, 10), new PointF(190, 10),
                new PointF(190, 90), new PointF(100, 90)), Polygon.CoordinateSystem.ABSOLUTE);
        area.setElements(Collections.singletonList(element));
        long now = SystemClock.uptimeMillis();
        assertSame(element, area.hitTest(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 150, 50, 0)));
    }

    @Test
    public void aVideoElementWhoseWidgetIsUnknownStillGetsARow() throws Exception {
        // Waiting for a row makes sure the adapter is loaded before a widget element with an
        // unmatched widget ID is appended as its last row.
        rowOf("2001");
        ProductArrayAdapter rows = (ProductArrayAdapter) productsList().getAdapter();
        ElementModel unknown = new ElementModel();
        unknown.type = ElementModel.ElementType.widget;
        unknown.widgetID = "5999";
        rows.add(unknown);
        assertNotNull(rows.getView(rows.getCount() - 1, null, productsList()));
    }

    @Test
    public void aPinchHeldStillKeepsTheScaleItReached() {
        ZoomableLinearLayout layout = new ZoomableLinearLayout(activity);
        layout.layout(0, 0, 800, 800);
        long now = SystemClock.uptimeMillis();
        // The first finger goes down at 200 and the second at 400, a span of 200; the moves then
        // shrink left to 180 and then 160, giving spans of 240 and 280, held for two more moves.
        layout.onTouchEvent(pinch(now, MotionEvent.ACTION_DOWN, 1, 200));
        layout.onTouchEvent(pinch(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 200));
        for (float left : new float[] {180, 160, 160, 160}) {
            layout.onTouchEvent(pinch(now += 20, MotionEvent.ACTION_MOVE, 2, left));
        }
        // The expected scale, 280 / 240 ≈ 1.167, counts from the span at the first move, not from
        // the span of 200 when the second finger went down, and the moves held at 160 must leave
        // it unchanged.
        assertEquals(280f / 240f, layout.getScaleX(), 0.01f);
    }

    /** Fingers at left and 600 - left on one line. */
    private static MotionEvent pinch(long time, int action, int fingers, float left) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = i == 0 ? left : 600 - left;
            at[i].y = 400;
        }
        // Builds one event with the given number of pointers, no meta or button state, a precision
        // of 1, and device, edge, source and flags all 0.
        return MotionEvent.obtain(time, time, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aCatalogRecreatedBeforeItsFirstLoadLoadsIt() throws Exception {
        // A new catalog fragment that has not loaded yet takes over the catalog tab with the shown
        // catalog's arguments before the activity is recreated; it has to load its three spreads
        // on its own.
        activity = TestApp.recreateBeforeFirstLoad(controller, new JusticeCatalogTabletFragment());
        findCatalog();
        TestApp.await(() -> pager.getAdapter().getCount() == 3);
    }

    @Test
    public void leavingASpreadStopsTheVideoOnItsRightPage() throws Exception {
        spread(1);
        // Index 2 of the catalog's pages; spread 1 shows pages 2 and 3, so this is the spread's
        // right page, whose first unique element carries the video.
        ElementWidgetDataModel video = catalog.catalog.pages.get(2).getUniqueElements().get(0).widgetData;
        TestApp.await(() -> video.videoView != null);
        video.videoView.start();
        spread(2);
        assertFalse(video.videoView.isPlaying());
    }

    @Test
    public void aRestoredCatalogListsItsFirstSpreadsProductsAndKeepsALaterSpread() throws Exception {
        // The first recreate checks that the restored panel still lists the first spread's
        // products; the second, made after moving to spread 2, checks that the pager comes back on
        // that spread.
        activity = controller.recreate().get();
        findCatalog();
        rowOf("2001");

        spread(2);
        activity = controller.recreate().get();
        findCatalog();
        TestApp.await(() -> pager.getChildCount() > 0);
        assertEquals(2, pager.getCurrentItem());
    }
}
