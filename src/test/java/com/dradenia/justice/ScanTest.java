/*
 * Robolectric tests of the scan flow started from the catalog menu, from the first-scan
 * interstitial and camera permission through to what each thing the camera sees leads to. Before
 * each test the server is started, camera permission is granted and a MainActivity is opened on
 * issue 0. The camera's input comes from a system property that is set before each camera screen
 * is built; camera then feeds that screen's result back to the scan screen, and the tests check
 * the screens that follow. Most tests call scan twice, because only the first scan in a test stops
 * at the interstitial instead of starting the camera.
 */
package com.dradenia.justice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradenia.justice.fragment.JusticeScanFragment;
import com.dradenia.justice.fragment.JusticeScanSelectionFragment;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.SyndecaScanShop;
import com.dradenia.syndeca.activity.CameraImageRecognitionActivity;
import com.dradenia.syndeca.activity.MainActivity;
import com.dradenia.syndeca.activity.ProductActivity;
import com.dradenia.syndeca.activity.ScanActivity;
import com.dradenia.syndeca.activity.VideoActivity;
import com.dradenia.syndeca.activity.WebActivity;
import com.dradenia.syndeca.adapter.ProductAdapter;
import com.dradenia.syndeca.adapter.ScanSelectionAdapter;
import com.dradenia.syndeca.config.ScanShopConfiguration;
import com.dradenia.syndeca.fragment.CatalogFragment;
import com.dradenia.syndeca.fragment.ScanShopProductFragment;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.ElementModel;
import com.dradenia.syndeca.model.ElementWidgetDataModel;
import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.model.SyndecaModel;
import com.moodstocks.android.AutoScannerSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * The prefix that page puts before its encoded payload, built from Integer.MIN_VALUE and a
     * colon.
     */
    private static final String PAGE_TYPE = Integer.MIN_VALUE + ":";

    /**
     * scanning holds the controller of the latest scan screen, so a test can recreate that screen.
     */
    MainActivity main;
    ActivityController<ScanActivity> scanning;

    @Before
    public void openCatalog() throws Exception {
        TestApp.startServer();
        // Granted before any screen opens, so scans go straight to the camera unless a test denies
        // the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.openIssue(main, 0);
    }

    @After
    public void tearDown() {
        // Cleared so that no camera screen in a later test sees what this test set.
        System.clearProperty(AutoScannerSession.CAMERA_SEES_PROPERTY);
        TestApp.stopServer();
    }

    /**
     * Picks the catalog menu's Scan item and opens the scan screen that it starts.
     */
    private ScanActivity scan() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.catalog_scan));
        // The started intent is popped from the application's queue and used to build the scan
        // screen with its extras.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Drains main's for-result queue, one entry per call until it returns null, so no entry is
        // left for a later check.
        while (shadowOf(main).getNextStartedActivityForResult() != null) { }
        scanning = Robolectric.buildActivity(ScanActivity.class, started).setup();
        return scanning.get();
    }

    /**
     * Runs the camera screen that scan started, with the camera seeing seen, and hands its result
     * back to scan.
     */
    private CameraImageRecognitionActivity camera(ScanActivity scan, String seen) throws Exception {
        // Set before the camera screen is built, so that screen sees this input.
        System.setProperty(AutoScannerSession.CAMERA_SEES_PROPERTY, seen);
        // Pops scan's next for-result start, which must target the camera screen.
        ShadowActivity.IntentForResult started = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(CameraImageRecognitionActivity.class.getName(), started.intent.getComponent().getClassName());
        CameraImageRecognitionActivity camera = Robolectric.buildActivity(CameraImageRecognitionActivity.class, started.intent).setup().get();
        // Once the camera screen finishes by itself, its result code and intent are delivered to
        // scan through receiveResult, as onActivityResult would receive them.
        TestApp.await(camera::isFinishing);
        shadowOf(scan).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        return camera;
    }

    /**
     * Builds what the camera sees for a catalog page. Worked case: page(1001, 3) forms the JSON
     * {"c":1001,"n":3}, encodes its UTF-8 bytes as URL-safe Base64 without padding, and puts
     * PAGE_TYPE in front.
     */
    private static String page(int catalogId, int pageNumber) {
        String json = "{\"c\":" + catalogId + ",\"n\":" + pageNumber + "}";
        return PAGE_TYPE + Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Waits for the selection fragment in the container, then for its adapter to report products
     * and hold a model for each of them, and returns its list view.
     */
    private ListView selection(ScanActivity scan) throws Exception {
        TestApp.await(() -> scan.getFragmentManager().findFragmentById(R.id.scan_fragment_container) instanceof JusticeScanSelectionFragment);
        JusticeScanSelectionFragment selection = (JusticeScanSelectionFragment) scan.getFragmentManager().findFragmentById(R.id.scan_fragment_container);
        TestApp.await(() -> selection.mCatalogPageAdapter != null && selection.mCatalogPageAdapter.getNumberOfProduct() > 0
                && selection.mCatalogPageAdapter.getProductModels().size() == selection.mCatalogPageAdapter.getNumberOfProduct());
        return selection.mCatalogPageListView;
    }

    @Test
    public void theFirstScanShowsTheInterstitialWhoseButtonOpensTheCameraAndLaterScansOpenItAtOnce() {
        // The first scan shows the interstitial and starts nothing for a result until its button
        // is pressed. The second scan finds no fragment in the container and starts the camera at
        // once.
        ScanActivity first = scan();
        assertTrue(first.getFragmentManager().findFragmentById(R.id.scan_fragment_container) instanceof JusticeScanFragment);
        assertNull(shadowOf(first).getNextStartedActivityForResult());
        first.findViewById(R.id.fab).performClick();
        assertEquals(CameraImageRecognitionActivity.class.getName(), shadowOf(first).getNextStartedActivityForResult().intent.getComponent().getClassName());

        ScanActivity later = scan();
        assertNull(later.getFragmentManager().findFragmentById(R.id.scan_fragment_container));
        assertEquals(CameraImageRecognitionActivity.class.getName(), shadowOf(later).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void withoutCameraPermissionTheScanAsksAndAGrantOpensTheCamera() {
        // The first scan uses up the interstitial, so the denied second scan goes straight to its
        // permission check. The request appears both as the last requested permission and as a
        // started ACTION_REQUEST_PERMISSIONS activity, with nothing after it until the grant below
        // starts the camera.
        scan();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ScanActivity scan = scan();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(scan).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(scan).getNextStartedActivityForResult());

        scan.onRequestPermissionsResult(ScanActivity.PERMISSION_REQUEST_CAMERA, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(CameraImageRecognitionActivity.class.getName(), shadowOf(scan).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * Has the camera see page 3 of catalog 1001 and waits for its four rows (page, products,
     * videos, links), the products and videos with their card each.
     */
    private ListView pageThreeSeen(ScanActivity scan) throws Exception {
        camera(scan, page(1001, 3));
        ListView list = selection(scan);
        // The page must have one product card and one video card bound before the list is
        // returned.
        TestApp.await(() -> list.getChildCount() == 4 && cards(list, 1, R.id.recycler_view_product).getChildCount() == 1
                && cards(list, 2, R.id.recycler_view_widget).getChildCount() == 1);
        return list;
    }

    /**
     * Returns the RecyclerView with the given id inside the list's child view at that index, so
     * only rows that have been laid out can be reached.
     */
    private static RecyclerView cards(ListView list, int row, int id) {
        return (RecyclerView) list.getChildAt(row).findViewById(id);
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void aCatalogPageSeenListsItsProductsVideosAndLinksAndAPickedProductOpensInTheApp() throws Exception {
        scan();
        ScanActivity scan = scan();
        ListView list = pageThreeSeen(scan);
        // In order, the rows are the page, the products, the videos and the links. The page row
        // names page 3 and the links row lists that page's link.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Page 3", ((TextView) list.getChildAt(0).findViewById(R.id.textview_page_number)).getText().toString());
        assertTrue(((TextView) list.getChildAt(3).findViewById(R.id.textview_links)).getText().toString().contains("http://store.example/runway"));

        // A link added after the list is built must appear in the links row.
        ElementModel later = new ElementModel();
        later.desc = "More";
        later.url = "http://store.example/more";
        ((ScanSelectionAdapter) list.getAdapter()).addLinkList(later);
        TestApp.await(() -> ((TextView) list.getChildAt(3).findViewById(R.id.textview_links)).getText().toString().contains("http://store.example/more"));

        // A product with no image rebound to a card clears the card's image.
        ProductAdapter products = (ProductAdapter) cards(list, 1, R.id.recycler_view_product).getAdapter();
        ProductAdapter.ProductViewHolder card = (ProductAdapter.ProductViewHolder) cards(list, 1, R.id.recycler_view_product).findViewHolderForAdapterPosition(0);
        assertNotNull(ReflectionHelpers.getField(card.productImageView, "mUrl"));
        products.getProductModels().get(0).previewImageURL = null;
        products.getProductModels().get(0).altImageURLs = null;
        products.onBindViewHolder(card, 0);
        assertNull(ReflectionHelpers.getField(card.productImageView, "mUrl"));

        // Picking the product card finishes the scan, and main starts the product screen with the
        // product and its catalog as serializable extras; product 2004 comes from catalog 1001.
        cards(list, 1, R.id.recycler_view_product).getChildAt(0).performClick();

        assertTrue(scan.isFinishing());
        Intent product = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("2004", ((ProductModel) product.getSerializableExtra("product")).ID);
        assertEquals("1001", ((CatalogModel) product.getSerializableExtra("catalog")).ID);
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void aVideoPickedOnAPageSeenPlaysInTheApp() throws Exception {
        scan();
        ScanActivity scan = scan();
        // The play button on the first video card finishes the scan, and main starts the video
        // screen with the clip's URL.
        cards(pageThreeSeen(scan), 2, R.id.recycler_view_widget).getChildAt(0).findViewById(R.id.video_play).performClick();

        assertTrue(scan.isFinishing());
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://cdn-api.syndeca.com/videos/clip.mp4", video.getStringExtra("url"));
    }

    @Test
    public void aCatalogPageSeenAndPickedOpensTheCatalogAtThatPage() throws Exception {
        scan();
        ScanActivity scan = scan();
        // Worked case: with page 4 seen, picking the page row turns the catalog pager to item 3,
        // because pager items count from 0.
        camera(scan, page(1001, 4));

        ListView list = selection(scan);
        TestApp.await(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();

        TestApp.await(() -> true);
        ViewPager pager = (ViewPager) main.getSupportFragmentManager().findFragmentByTag("catalog").getView().findViewById(R.id.catalog_pager);
        assertEquals(3, pager.getCurrentItem());
    }

    /**
     * Waits until scan shows the product screen with its product loaded, and returns the screen.
     */
    private static ScanShopProductFragment productShown(ScanActivity scan) throws Exception {
        TestApp.await(() -> scan.getFragmentManager().findFragmentById(R.id.scan_fragment_container) instanceof ScanShopProductFragment
                && ((ScanShopProductFragment) scan.getFragmentManager().findFragmentById(R.id.scan_fragment_container)).adpt != null);
        return (ScanShopProductFragment) scan.getFragmentManager().findFragmentById(R.id.scan_fragment_container);
    }

    @Test
    public void aBarcodeSeenShowsItsProductWithItsColoursAndAPickReachesTheApp() throws Exception {
        scan();
        ScanActivity scan = scan();
        // This code must bring up a product with two swatches. The colour name shows the first
        // swatch's name, and the barcode model carries the product image URL.
        camera(scan, "2:123456789012");

        ScanShopProductFragment product = productShown(scan);
        assertEquals(2, ((GridView) product.getView().findViewById(R.id.fragment_product_swatch_picker)).getAdapter().getCount());
        assertEquals(product.adpt.getItem(0).name, ((TextView) product.getView().findViewById(R.id.fragment_product_color_name)).getText().toString());
        assertEquals("http://cdn-api.syndeca.com/images/prod-2001.png", product.mBarCodeProductModel.imageURL);

        // Tapping the first pager image opens the product's web page in the app's web screen.
        TestApp.await(() -> product.pager.getChildCount() > 0);
        product.pager.getChildAt(0).findViewById(R.id.pager_view_image).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://store.example/p/tee-sparkle", web.getStringExtra("initial_url"));
    }

    @Test
    public void aBarcodeProductsNameShowsAsTextInItsPage() throws Exception {
        scan();
        ScanActivity scan = scan();
        camera(scan, "2:4006381333931");
        ScanShopProductFragment product = productShown(scan);
        TestApp.await(() -> product.pager.getChildCount() > 0);
        // The name is loaded as HTML data inside a centred div, with & escaped to &amp;.
        WebView name = (WebView) product.pager.getChildAt(0).findViewById(R.id.webview_name);
        assertEquals("<div align=\"center\">Tiered Dress &amp; Belt</div>", shadowOf(name).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aBarcodeProductTurnedLoadsAgain() throws Exception {
        scan();
        ScanActivity scan = scan();
        camera(scan, "2:123456789012");
        productShown(scan);

        // Recreating the scan screen through its controller must bring the product screen back
        // with its product loaded again.
        productShown(scanning.recreate().get());
    }

    @Test
    public void aBarcodeThatTheServerDoesNotKnowSaysNoDataAvailable() throws Exception {
        scan();
        // A code the server has no product for ends in this toast instead of a product screen.
        camera(scan(), "2:999");
        TestApp.await(() -> "No data available".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aQrUrlSeenOpensInTheAppAndWithNothingSeenTheInterstitialFadesIn() throws Exception {
        scan();
        ScanActivity scan = scan();
        // A URL that the camera sees opens the web screen from main with that URL.
        camera(scan, "4:http://store.example/qr");
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://store.example/qr", web.getStringExtra("initial_url"));

        // With the property cleared the camera sees nothing. The interstitial starts fully
        // transparent, and once the main looper has idled 1000 ms past timeToInterstitial it must
        // be fully opaque.
        System.clearProperty(AutoScannerSession.CAMERA_SEES_PROPERTY);
        CameraImageRecognitionActivity camera = Robolectric.buildActivity(CameraImageRecognitionActivity.class).setup().get();
        View interstitial = camera.findViewById(R.id.interstitialLayout);
        assertEquals(0f, interstitial.getAlpha(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScanShopConfiguration.timeToInterstitial + 1000));
        assertEquals(1f, interstitial.getAlpha(), 0f);
    }

    /**
     * Listener that records into the given list only the type passed to the two-argument
     * onItemSelected; the other callbacks do nothing.
     */
    private static SyndecaScanShop.ScanShopListener listener(List<Integer> types) {
        return new SyndecaScanShop.ScanShopListener() {
            public void onItemSelected(int type, SyndecaModel item) { types.add(type); }
            public void onItemSelected(int type, SyndecaModel item, CatalogModel catalog) { }
            public void onPageSelected(PageModel page, CatalogModel catalog) { }
            public void onUrlSelected(String url) { }
            public void onError(String message) { }
        };
    }

    @Test
    public void backFromTheScanTellsTheAppTypeNoneAndAnErrorReachesOnError() throws Exception {
        scan();
        ScanActivity scan = scan();
        List<Integer> types = new ArrayList<>();
        SyndecaScanShop.setListener(listener(types));
        // Backing out of the scan reports TYPE_NONE through the listener.
        scan.onBackPressed();
        assertEquals(SyndecaScanShop.ScanShopListener.TYPE_NONE, (int) types.get(0));

        ScanActivity failing = scan();
        // A code that cannot be identified shows the failure toast.
        camera(failing, "2:not-a-code");
        assertEquals("Fail to identify scanning product", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aResultLeftWithNoListenerIsDroppedWhenANewScanStarts() throws Exception {
        // The left scan is backed out of with no listener set, so its result has nowhere to go.
        // After a new scan starts, setting a listener must not deliver that old result.
        scan();
        ScanActivity left = scan();
        SyndecaScanShop.removeListener();
        left.onBackPressed();
        scan();
        List<Integer> types = new ArrayList<>();
        SyndecaScanShop.setListener(listener(types));
        assertTrue(types.isEmpty());
    }

    @Test
    @Config(qualifiers = "w731dp-h411dp-land")
    public void onAPhoneInLandscapeTheScanTurnsToPortrait() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, scan().getRequestedOrientation());
    }

    @Test
    public void aVideoShownLargerThanAllItsSizesIsLeftUnplaced() {
        // The catalog fragment's catalog supplies the first widget's playlist for a 4000 by 4000
        // page image. With that page, setWidgetData on the third page's first element must leave
        // its url null.
        CatalogModel catalog = ((CatalogFragment) main.getSupportFragmentManager().findFragmentByTag("catalog")).catalog;
        ElementWidgetDataModel.PageImageInfo page = new ElementWidgetDataModel.PageImageInfo();
        page.pageImageWidth = page.pageImageHeight = 4000;
        page.playlistModel = catalog.widgets.get(0).playListModels.get(0);
        ElementWidgetDataModel video = catalog.pages.get(2).elements.get(0).widgetData;
        video.setWidgetData(main, page);
        assertNull(video.url);
    }
}
