/*
 * Runs the phone catalog screen against the server. Each test starts the server, opens issue 0 in
 * a fresh MainActivity and waits for the catalog pager to have pages. Tests then swipe pages, load
 * a page's products or video into the carousel, share, search and pick a hit, and use the table of
 * contents. Others turn the phone between portrait pages and landscape spreads, or leave or
 * recreate the screen mid-load. After any recreate, findCatalog must run again, because the fields
 * still point at the old activity's views.
 */
package com.dradenia.justice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dradenia.syndeca.R;
import com.dradenia.syndeca.activity.MainActivity;
import com.dradenia.syndeca.activity.SearchActivity;
import com.dradenia.syndeca.activity.TableOfContentsActivity;
import com.dradenia.syndeca.activity.VideoActivity;
import com.dradenia.syndeca.activity.VideoPlayerActivity;
import com.dradenia.syndeca.activity.WebActivity;
import com.dradenia.syndeca.fragment.CatalogFragment;
import com.dradenia.syndeca.fragment.CatalogPhoneFragment;
import com.dradenia.syndeca.fragment.PageLandscapeFragment;
import com.dradenia.syndeca.model.ElementModel;
import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.model.WidgetModel;
import com.dradenia.syndeca.util.DeviceDisplay;
import com.dradenia.syndeca.view.PortraitProductCarousel;
import com.dradenia.syndeca.view.SyndecaImageViewTouch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneCatalogTest {

    /**
     * Kept so tests can recreate the activity and save its state. activity, catalog and pager are
     * derived from it and are replaced together.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Fragment catalog;
    ViewPager pager;

    @Before
    public void openSpringCatalog() throws Exception {
        TestApp.startServer();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestApp.openIssue(activity, 0);
        findCatalog();
    }

    private void findCatalog() throws Exception {
        catalog = activity.getSupportFragmentManager().findFragmentByTag("catalog");
        pager = (ViewPager) catalog.getView().findViewById(R.id.catalog_pager);
        // Tests touch the pager only after its pages have arrived.
        TestApp.await(() -> pager.getAdapter().getCount() > 0);
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    @Test
    public void openingAnIssueShowsItsPagesThatSwipe() throws Exception {
        assertTrue(catalog instanceof CatalogPhoneFragment);
        // Five pages in portrait, one pager item per page.
        assertEquals(5, pager.getAdapter().getCount());
        // Navigation index 1 is the catalog tab, right after Home.
        assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
        // The show-products item is hidden in portrait; a landscape test below turns it on.
        assertFalse(optionsMenu().findItem(R.id.catalog_show_products).isVisible());

        pager.setCurrentItem(1);
        TestApp.await(() -> true);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aPagesProductsLoadInTheCarouselAndOneOpensAsAWebPage() throws Exception {
        PortraitProductCarousel carousel = TestApp.carousel(catalog, 1, ProductModel.class);
        // This page carries two products, and their IDs are strings.
        assertEquals(2, carousel.products.size());
        ProductModel first = (ProductModel) carousel.products.get(0);
        assertEquals("2001", first.ID);

        ListView list = carousel.productList;
        TestApp.await(() -> list.getChildCount() > 1);
        ElementModel spot = new ElementModel();
        spot.productID = carousel.products.get(1).ID;
        // Scrolls to an element carrying the second product's id. Idling the main looper for two
        // seconds on the fake clock lets the scroll finish before the last visible position is
        // read.
        carousel.scrollToProduct(spot);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, list.getLastVisiblePosition());

        // The click passes no view. The resulting intent starts WebActivity with the product's
        // store URL in "initial_url".
        list.performItemClick(null, 1, 1);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The URL itself is the assertion message, so a failure shows what was opened.
        assertTrue(web.getStringExtra("initial_url"), web.getStringExtra("initial_url").startsWith("http://store.example/p/"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharingAPageSendsItsTextAndLink() throws Exception {
        // Pager item 1 is page 2: both the share text and the link's page=2 count pages from one.
        pager.setCurrentItem(1);
        TestApp.await(() -> true);
        shadowOf(activity).clickMenuItem(R.id.catalog_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Look what I found Spring Catalog Page 2 http://store.example/share/?catalog=spring&page=2&cid=ecat_$social",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aVideoWidgetInTheCarouselPlaysInBothPlayers() throws Exception {
        pager.setCurrentItem(2);
        PortraitProductCarousel carousel = TestApp.carousel(catalog, 3, WidgetModel.class);
        // The widget's row at position 1 starts VideoPlayerActivity carrying "103" as the page id.
        carousel.productList.performItemClick(null, 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("103", started.getStringExtra("pageId"));

        for (Class<? extends VideoPlayerActivity> player : new Class[] {VideoPlayerActivity.class, VideoActivity.class}) {
            // The same intent is retargeted at each player class. VideoActivity is a subclass of
            // VideoPlayerActivity, as the loop's type shows. Both must put a VideoView first in
            // their root view and start it on the same clip.
            VideoPlayerActivity playing = Robolectric.buildActivity(player, new Intent(started).setClass(activity, player)).setup().get();
            ViewGroup root = (ViewGroup) ((ViewGroup) playing.findViewById(android.R.id.content)).getChildAt(0);
            ShadowVideoView video = shadowOf((VideoView) root.getChildAt(0));
            assertEquals("http://cdn-api.syndeca.com/videos/clip.mp4", video.getVideoURIString());
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        }
    }

    @Test
    public void theLargestSizeThatPicksAVideosSizeIsTheScreensLongSide() {
        Point largest = DeviceDisplay.getDeviceLargestSize(activity);
        // In portrait the long side is the height, so y must equal the height in pixels.
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, largest.y);
    }

    @Test
    public void aPagesLinkIsFoundAmongItsElements() {
        List<ElementModel> elements = ((CatalogFragment) catalog).catalog.pages.get(1).elements;
        assertEquals(ElementModel.ElementType.link, elements.get(1).type);
        // indexOf returning 1 means no earlier element of the page equals the link element.
        assertEquals(1, elements.indexOf(elements.get(1)));
    }

    private Menu optionsMenu() {
        // A fresh RoboMenu is filled through onCreatePanelMenu, so item visibility and titles
        // reflect the activity's state at each call.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private Intent searchIntent(String query) {
        SearchView box = (SearchView) optionsMenu().findItem(R.id.catalog_search).getActionView();
        // Submitting the query starts SearchActivity for a result. peek leaves that request
        // queued, so a caller can still take it with getNextStartedActivityForResult.
        box.setQuery(query, true);
        Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(query, started.getStringExtra(SearchManager.QUERY));
        return started;
    }

    private SearchActivity search(String query) throws Exception {
        return Robolectric.buildActivity(SearchActivity.class, searchIntent(query)).setup().get();
    }

    @Test
    public void aSearchListsTheHitsAndAPickGoesToThatPage() throws Exception {
        SearchActivity results = search("Sale");
        GridView grid = (GridView) results.findViewById(R.id.activity_search_grid);
        TestApp.await(() -> grid.getAdapter().getCount() > 0);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Dresses on Sale", ((PageModel) grid.getAdapter().getItem(0)).title);
        assertEquals(View.VISIBLE, grid.getVisibility());

        // The pick sets RESULT_OK on the search screen. Handing that result to the main activity
        // through receiveResult moves the pager to item 1, the page of "Dresses on Sale".
        grid.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Activity.RESULT_OK, shadowOf(results).getResultCode());
        shadowOf(activity).receiveResult(started.intent, shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
        TestApp.await(() -> pager.getCurrentItem() == 1);
    }

    @Test
    public void aSearchWithoutHitsShowsTheNoResultsText() throws Exception {
        SearchActivity results = search("xylophone");
        View noResults = results.findViewById(R.id.activity_search_no_results);
        TestApp.await(() -> noResults.getVisibility() == View.VISIBLE);
        // With no hits the grid is INVISIBLE, not GONE, while the no-results text shows.
        assertEquals(View.INVISIBLE, results.findViewById(R.id.activity_search_grid).getVisibility());
    }

    @Test
    public void aSearchThatOutlivesItsScreenEndsQuietlyAndOneThatFailsSaysSo() throws Exception {
        // The search screen is destroyed right after create, while its query is in flight. Its
        // queued start request is then dropped, and a one-second wall-clock wait lets the late
        // result arrive, which must not throw.
        Robolectric.buildActivity(SearchActivity.class, searchIntent("Sale")).create().destroy();
        shadowOf(activity).getNextStartedActivityForResult();
        long end = System.currentTimeMillis() + 1000;
        TestApp.await(() -> System.currentTimeMillis() > end);

        // With the server stopped the search fails: the spinner ends INVISIBLE and the offline
        // toast is shown.
        TestApp.stopServer();
        SearchActivity failed = search("Sale");
        TestApp.await(() -> failed.findViewById(R.id.activity_search_spinner).getVisibility() == View.INVISIBLE);
        assertEquals(failed.getString(R.string.global_offlineError), ShadowToast.getTextOfLatestToast());
    }

    private void pickPage4InTheTableOfContents() {
        shadowOf(activity).clickMenuItem(R.id.catalog_table_of_contents);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TableOfContentsActivity.class.getName(), started.intent.getComponent().getClassName());
        TableOfContentsActivity toc = Robolectric.buildActivity(TableOfContentsActivity.class, started.intent).setup().get();
        // The list is the content view's first child, with one "Page n: title" entry per page.
        ListView list = (ListView) ((ViewGroup) toc.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Page 4: Shoes and Tees", list.getAdapter().getItem(3));

        // Position 3 is page 4, and receiveResult hands the pick back to the main activity.
        list.performItemClick(null, 3, 3);
        shadowOf(activity).receiveResult(started.intent, shadowOf(toc).getResultCode(), shadowOf(toc).getResultIntent());
    }

    @Test
    public void theTableOfContentsListsThePagesAndAPickGoesToThatPage() throws Exception {
        pickPage4InTheTableOfContents();
        TestApp.await(() -> pager.getCurrentItem() == 3);
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheIssueOpensAsSpreadsAndAPickShowsItsSpread() throws Exception {
        // In landscape the five pages form 3 spreads. The pick of page 4 lands on spread 2, which
        // holds pages 4 and 5.
        assertEquals(3, pager.getAdapter().getCount());
        pickPage4InTheTableOfContents();
        TestApp.await(() -> pager.getCurrentItem() == 2);
        PageLandscapeFragment spread = (PageLandscapeFragment) pager.getAdapter().instantiateItem(pager, 2);
        assertEquals(4, spread.pageModels.get(0).pageNumber);
        assertEquals(5, spread.pageModels.get(1).pageNumber);
        assertTrue(spread.getView().findViewById(R.id.fragment_page_product_image_zoomer) instanceof SyndecaImageViewTouch);

        ListView products = (ListView) spread.getView().findViewById(R.id.fragment_page_products_list);
        // The spread's product list starts INVISIBLE. The menu item shows it, and the item's title
        // switches to "Hide Products".
        assertEquals(View.INVISIBLE, products.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.catalog_show_products);
        assertEquals(View.VISIBLE, products.getVisibility());
        assertEquals("Hide Products", optionsMenu().findItem(R.id.catalog_show_products).getTitle());

        TestApp.await(() -> products.getAdapter().getItem(0) instanceof ProductModel);
        products.performItemClick(null, 0, 0);
        // Picking row 0 opens that product in the spread's detail pane. Adding it to the wish list
        // raises the count on tab 3.
        assertEquals("Glitter Sneakers", ((TextView) spread.getView().findViewById(R.id.fragment_page_product_detail_title)).getText().toString());
        spread.getView().findViewById(R.id.fragment_product_add_to_wish_list).performClick();
        TestApp.await(() -> "Wish List (1)".equals(BagTest.tabText(activity, 3)));
    }

    private int itemAfterTurningTo(String orientation) throws Exception {
        // "+land" and "+port" change only the orientation on top of the current qualifiers.
        // recreate rebuilds the activity, so findCatalog refreshes the fields.
        RuntimeEnvironment.setQualifiers(orientation);
        activity = controller.recreate().get();
        findCatalog();
        return pager.getCurrentItem();
    }

    @Test
    public void turningThePhoneKeepsThePageShownAndStateSavesWithoutAView() throws Exception {
        pager.setCurrentItem(3);
        TestApp.await(() -> true);
        // Portrait item 3 (page 4) becomes spread 2 in landscape and returns to item 3, so the
        // page shown survives both turns.
        assertEquals(2, itemAfterTurningTo("+land"));
        assertEquals(3, itemAfterTurningTo("+port"));

        // The detached catalog has no view, and saving state must still not throw.
        activity.getSupportFragmentManager().beginTransaction().detach(catalog).commitNow();
        controller.saveInstanceState(new Bundle());
    }

    @Test
    public void aCatalogRecreatedBeforeItsFirstLoadLoadsIt() throws Exception {
        // TestApp.recreateBeforeFirstLoad is given a new CatalogPhoneFragment. The wait in
        // findCatalog is the check that its pages still arrive.
        activity = TestApp.recreateBeforeFirstLoad(controller, new CatalogPhoneFragment());
        findCatalog();
    }

    private PageLandscapeFragment spread(int item) throws Exception {
        // With smoothScroll false the pager jumps straight to the item, with no animation to wait
        // for.
        pager.setCurrentItem(item, false);
        TestApp.await(() -> true);
        return (PageLandscapeFragment) pager.getAdapter().instantiateItem(pager, item);
    }

    @Test
    @Config(qualifiers = "land")
    public void anEmptyQuantityAddsNothingAndAfterBackTheNextProductStaysOpen() throws Exception {
        PageLandscapeFragment spread = spread(2);
        ListView products = (ListView) spread.getView().findViewById(R.id.fragment_page_products_list);
        // Row 1 must also hold a product, since the test opens row 1 after going back.
        TestApp.await(() -> products.getAdapter().getItem(1) instanceof ProductModel);
        products.performItemClick(null, 0, 0);
        ((EditText) spread.getView().findViewById(R.id.fragment_product_quantity)).setText("");
        // With the quantity emptied, neither add changes anything, and both tab labels keep no
        // count.
        spread.getView().findViewById(R.id.fragment_product_add_to_bag).performClick();
        spread.getView().findViewById(R.id.fragment_product_add_to_wish_list).performClick();
        assertEquals("Bag", BagTest.tabText(activity, 2));
        assertEquals("Wish List", BagTest.tabText(activity, 3));

        // One second on the fake clock lets the detail pane settle before back closes it. Tapping
        // row 1 afterwards must open "Sparkle Tee" in the pane again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.onBackPressed();
        products.performItemClick(null, 1, 1);
        TestApp.await(() -> true);
        assertTrue(spread.getIsShowingProduct());
        assertEquals("Sparkle Tee", ((TextView) spread.getView().findViewById(R.id.fragment_page_product_detail_title)).getText().toString());
    }

    @Test
    @Config(qualifiers = "land")
    public void leavingTheCatalogWhileASpreadLoadsLetsItsImagesAndProductsArriveSafely() throws Exception {
        // Item 2 is set without waiting for its spread to load, and the guide tab is chosen at
        // once. executePendingTransactions applies the switch, so the catalog is left mid-load.
        // The one-second wall-clock wait then lets the late images and products arrive, which must
        // not throw.
        pager.setCurrentItem(2, false);
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(0));
        activity.getSupportFragmentManager().executePendingTransactions();
        long end = System.currentTimeMillis() + 1000;
        TestApp.await(() -> System.currentTimeMillis() > end);
    }
}
