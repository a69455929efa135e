package com.dradenia.justice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import com.dradenia.syndeca.R;
import com.dradenia.syndeca.activity.MainActivity;
import com.dradenia.syndeca.activity.ProductActivity;
import com.dradenia.syndeca.fragment.GuideFragment;
import com.dradenia.syndeca.fragment.PagePortraitFragment;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.GuideModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.service.SyndecaDataService;
import com.dradenia.syndeca.util.ListenableFutureTask;
import com.dradenia.syndeca.view.PortraitProductCarousel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import roboguice.RoboGuice;
import stubserver.CatalogStubServer;

/**
 * Shared by the tests: the stand-in catalog server on 127.0.0.1:80 (every host the app names
 * points there through stubs/hosts), and waiting for the app's network replies.
 */
public final class TestApp {

    private static CatalogStubServer server;

    public static synchronized CatalogStubServer startServer() throws IOException {
        if (server == null) {
            server = CatalogStubServer.start(80, new File("stubs/data"));
        }
        return server;
    }

    /**
     * Stops the server, and drops the receivers that this test's activities left registered with
     * the process-wide LocalBroadcastManager, so the next test's broadcasts don't reach them.
     */
    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Waits for the guide's covers, taps the title of the issue at index, and waits until its
     * catalog is shown.
     */
    public static void openIssue(MainActivity activity, int index) throws Exception {
        final ViewPager guide = (ViewPager) activity.findViewById(R.id.guide_pager);
        await(() -> guide.getAdapter().getCount() == 2 && guide.getChildCount() > index);
        guide.setCurrentItem(index);
        await(() -> guide.getChildAt(index) != null);
        GuideFragment guideFragment = (GuideFragment) activity.getSupportFragmentManager().findFragmentByTag("guide");
        for (Fragment cover : guideFragment.getChildFragmentManager().getFragments()) {
            if (cover != null && cover.getView() == guide.getChildAt(index)) {
                cover.getView().findViewById(R.id.fragment_guide_title).performClick();
            }
        }
        await(() -> {
            Fragment catalog = activity.getSupportFragmentManager().findFragmentByTag("catalog");
            return catalog != null && catalog.isVisible();
        });
    }

    /**
     * Puts loading, a catalog screen that has not loaded yet, in the catalog tab with the shown
     * catalog's arguments, recreates the activity and returns the new one.
     */
    public static MainActivity recreateBeforeFirstLoad(ActivityController<MainActivity> controller, Fragment loading) {
        loading.setArguments(controller.get().getSupportFragmentManager().findFragmentByTag("catalog").getArguments());
        controller.get().getSupportFragmentManager().beginTransaction().replace(R.id.main_activity_tab_catalog, loading, "catalog").commitNow();
        return controller.recreate().get();
    }

    /**
     * Opens product 2001 of catalog 1001 in ProductActivity, both fetched through the app's data
     * service, as a scan hands them on.
     */
    public static ProductActivity openProductDetail() throws Exception {
        return openProductDetail(1, true);
    }

    /**
     * Opens the first product of catalog 1001's page pageNumber the same way; without variants,
     * as a product that has none.
     */
    public static ProductActivity openProductDetail(int pageNumber, boolean variants) throws Exception {
        SyndecaDataService data = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(SyndecaDataService.class);
        final CatalogModel catalog = springCatalog();
        ArrayList<ProductModel> products = fetch(task -> data.fetchProducts(catalog, pageNumber, pageNumber, task));
        if (!variants) products.get(0).entities.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class)
                .putExtra("product", products.get(0)).putExtra("catalog", catalog);
        ProductActivity detail = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        await(() -> detail.findViewById(R.id.fragment_product_title) != null);
        return detail;
    }

    /**
     * Catalog 1001, the guide's first issue, fetched through the app's data service.
     */
    public static CatalogModel springCatalog() throws Exception {
        SyndecaDataService data = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(SyndecaDataService.class);
        final GuideModel guide = fetch(task -> data.fetchGuideModel(false, task));
        return fetch(task -> data.fetchCatalog(guide.issueModels.get(0), task));
    }

    /**
     * Waits until the phone catalog's page pageNumber shows its carousel with an item of type
     * first, and returns the carousel.
     */
    public static PortraitProductCarousel carousel(Fragment catalog, int pageNumber, Class<?> type) throws Exception {
        final PortraitProductCarousel[] carousel = new PortraitProductCarousel[1];
        await(() -> {
            for (Fragment f : catalog.getChildFragmentManager().getFragments()) {
                if (f instanceof PagePortraitFragment && ((PagePortraitFragment) f).pageModels.get(0).pageNumber == pageNumber) {
                    carousel[0] = (PortraitProductCarousel) f.getView().findViewById(R.id.fragment_page_product_preview);
                }
            }
            return carousel[0] != null && type.isInstance(carousel[0].products.get(0));
        });
        return carousel[0];
    }

    private interface Request<T> {
        void send(ListenableFutureTask<T> task);
    }

    private static <T> T fetch(Request<T> request) throws Exception {
        final List<T> result = new ArrayList<>();
        request.send(new ListenableFutureTask<T>() {
            @Override
            public void completed(T value) {
                result.add(value);
            }
        });
        await(() -> !result.isEmpty());
        return result.get(0);
    }

    /**
     * Runs the main looper until the condition holds; fails after 10 s.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            Thread.sleep(20);
        }
    }
}
