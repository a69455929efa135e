/*
 * Exercises OfflineCatalogCache, taken from the application's RoboGuice injector. The tests cover
 * downloading an issue into the external files folder with progress reports, and opening that copy
 * and deleting it from its cover once the server is gone. They also cover the rule for when a
 * catalog counts as downloaded, and reading a page range's products from saved page files.
 * Downloads go through a helper that first fetches the guide, then waits on listener callbacks.
 */
package com.dradenia.justice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dradenia.syndeca.R;
import com.dradenia.syndeca.activity.MainActivity;
import com.dradenia.syndeca.fragment.CatalogVerticalFragment;
import com.dradenia.syndeca.model.GuideModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.service.OfflineCatalogCache;
import com.dradenia.syndeca.service.SyndecaDataService;
import com.dradenia.syndeca.util.ListenableFutureTask;
import com.dradenia.syndeca.util.TaskListener;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    private static final String GUIDE = "YOUR_SYNDECA_GUIDE_ID";

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    /**
     * Each downloaded catalog lives in catalogs/<GUIDE>--<catalog id> under the app's external
     * files folder.
     */
    private static File copyOf(String catalogId) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "catalogs/" + GUIDE + "--" + catalogId);
    }

    private static OfflineCatalogCache cache() {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(OfflineCatalogCache.class);
    }

    /**
     * Downloads the guide's issue at index through the app's offline cache (the Justice app hides
     * the covers' download button: its issue mapper marks no issue downloadable), recording the
     * progress it reports.
     */
    private static List<Float> download(int index) throws Exception {
        SyndecaDataService data = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(SyndecaDataService.class);
        List<GuideModel> guide = new ArrayList<>();
        // The guide arrives through a callback into a list, because the anonymous class can only
        // touch effectively final locals. The await below waits for it to land.
        data.fetchGuideModel(false, new ListenableFutureTask<GuideModel>() {
            @Override
            public void completed(GuideModel result) {
                guide.add(result);
            }
        });
        TestApp.await(() -> !guide.isEmpty());
        List<Float> progress = new ArrayList<>();
        // A one-element array holds a flag that the listener can set and the await lambda can
        // read.
        boolean[] done = new boolean[1];
        ListenableFutureTask<Object> future = new ListenableFutureTask<>();
        future.addListener(new TaskListener<Object>() {
            public void onCompletion(Object result) { done[0] = true; }
            // A download error becomes an AssertionError thrown from inside the callback.
            public void onError(Throwable e) { throw new AssertionError(e); }
            public void onProgress(float value) { progress.add(value); }
        });
        // The index picks an issue in the guide's order. The folder checks in the tests show that
        // index 0 is catalog 1001 and index 1 is 1002.
        cache().downloadCatalog(GUIDE, guide.get(0).issueModels.get(index), future);
        TestApp.await(() -> done[0]);
        return progress;
    }

    @Test
    public void downloadingAnIssueSavesItsIssueCatalogProductsAndImagesWithProgress() throws Exception {
        TestApp.startServer();

        List<Float> progress = download(0);

        File copy = copyOf("1001");
        assertTrue(new File(copy, "issue_model.json").exists());
        assertTrue(new File(copy, "catalog_api_response.json").exists());
        // Issue 1001 has five pages, each saved as pages/<n>.json, numbered from 1.
        for (int page = 1; page <= 5; page++) {
            assertTrue("page " + page, new File(copy, "pages/" + page + ".json").exists());
        }
        // Page and product images are stored in Universal Image Loader's disk cache, not in the
        // catalog folder.
        assertTrue(ImageLoader.getInstance().getDiskCache().get("http://cdn-api.syndeca.com/images/p1001-3.png").exists());
        assertTrue(ImageLoader.getInstance().getDiskCache().get("http://cdn-api.syndeca.com/images/prod-2003.png").exists());
        assertTrue(progress.size() > 5);
        // More than five reports arrive, and the fifth is 0.5, halfway.
        assertEquals(0.5f, progress.get(4), 0.001f);
    }

    @Test
    public void withTheServerDownTheDownloadedIssueOpensFromItsCopyAndItsCoverRemovesIt() throws Exception {
        TestApp.startServer();
        download(1);
        // Stopping the server after the download leaves the saved copy as the guide's only source.
        TestApp.stopServer();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager guide = (ViewPager) activity.findViewById(R.id.guide_pager);
        // The guide lists only the downloaded issue. Waiting for a child also waits for its page
        // view to exist.
        TestApp.await(() -> guide.getAdapter().getCount() == 1 && guide.getChildCount() > 0);
        ImageButton remove = (ImageButton) guide.getChildAt(0).findViewById(R.id.fragment_guide_download);
        // A downloaded issue's cover button shows the delete icon. getCreatedFromResId tells which
        // drawable resource the button holds.
        assertEquals(R.drawable.ic_delete, shadowOf(remove.getDrawable()).getCreatedFromResId());

        guide.getChildAt(0).findViewById(R.id.fragment_guide_title).performClick();
        TestApp.await(() -> activity.getSupportFragmentManager().findFragmentByTag("catalog") != null);
        CatalogVerticalFragment catalog = (CatalogVerticalFragment) activity.getSupportFragmentManager().findFragmentByTag("catalog");
        assertTrue(catalog.catalog.isOffline);
        // The offline grid holds 3 entries for this catalog. The product strip then gets a view
        // tagged with product id 2006, read from the copy.
        assertEquals(3, ((GridView) catalog.getView().findViewById(R.id.gridview)).getAdapter().getCount());
        LinearLayout strip = (LinearLayout) catalog.getView().findViewById(R.id.vertical_product_holder);
        TestApp.await(() -> strip.findViewWithTag("2006") != null);

        // Tab 0 returns to the guide, and the cover button is looked up again after the switch.
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(0));
        TestApp.await(() -> guide.getChildCount() > 0);
        remove = (ImageButton) guide.getChildAt(0).findViewById(R.id.fragment_guide_download);
        // The tap opens a confirm dialog, whose positive button is pressed next.
        remove.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.await(() -> true);
        // Confirming deletes the 1002 folder, and the cover button goes back to the download icon.
        assertFalse(copyOf("1002").exists());
        assertEquals(R.drawable.ic_download_issue, shadowOf(remove.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aCatalogCountsAsDownloadedOnceItsCatalogIsSaved() throws Exception {
        assertFalse(cache().isCatalogAvailable(GUIDE, "1001"));
        copyOf("1001").mkdirs();
        new File(copyOf("1001"), "issue_model.json").createNewFile();
        // The issue file alone is not enough. The catalog counts as available only once
        // catalog_api_response.json is also present.
        assertFalse(cache().isCatalogAvailable(GUIDE, "1001"));
        new File(copyOf("1001"), "catalog_api_response.json").createNewFile();
        assertTrue(cache().isCatalogAvailable(GUIDE, "1001"));
    }

    @Test
    public void theProductsOfAPageRangeAreReadFromTheCopy() throws Exception {
        File pages = new File(copyOf("1001"), "pages");
        pages.mkdirs();
        // Page 1 holds no products, and page 4 lies outside the range asked for below.
        String[] pageProducts = {"[]", "[{\"id\":2001,\"name\":\"Tee\",\"price\":9.5}]", "[{\"id\":2002,\"name\":\"Jeans\",\"price\":20}]", "[{\"id\":2003,\"name\":\"Dress\",\"price\":30}]"};
        for (int page = 1; page <= 4; page++) {
            try (FileWriter out = new FileWriter(new File(pages, page + ".json"))) {
                out.write(pageProducts[page - 1]);
            }
        }

        // Pages 2 to 3 inclusive give the Tee from page 2 and the Jeans from page 3, in page
        // order, while page 4's Dress is left out. IDs come back as strings ("2001") even though
        // they were written as JSON numbers.
        List<ProductModel> products = cache().getProducts(GUIDE, "1001", 2, 3);

        assertEquals(2, products.size());
        assertEquals("2001", products.get(0).ID);
        assertEquals("Jeans", products.get(1).name);
    }
}
