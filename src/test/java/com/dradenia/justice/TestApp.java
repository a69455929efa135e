package com.dradenia.justice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.dradenia.syndeca.R;
import com.dradenia.syndeca.activity.MainActivity;
import com.dradenia.syndeca.fragment.GuideFragment;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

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

    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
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
