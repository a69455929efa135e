/*
 * Covers MainActivity's guide screen. The tests check that issues are listed from the server, that
 * a bag-update broadcast and a state save are handled while the guide has no view, and that an
 * issue whose catalog arrives during a pause is shown on resume. They also check that an image's
 * scale type comes back after a failed load, and that the guide falls back to a copy on disk when
 * no server runs. tearDown stops the server in every test, including the one that never starts it.
 */
package com.dradenia.justice;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradenia.syndeca.R;
import com.dradenia.syndeca.activity.MainActivity;
import com.dradenia.syndeca.view.RemoteImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    @Test
    public void guideListsTheIssuesFromTheServer() throws Exception {
        TestApp.startServer();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.guide_pager);

        // The adapter count can reach 2 before any page view is inflated, so the wait also
        // requires a title view inside the pager.
        TestApp.await(() -> pager.getAdapter().getCount() == 2 && pager.findViewById(R.id.fragment_guide_title) != null);
        TextView title = (TextView) pager.getChildAt(0).findViewById(R.id.fragment_guide_title);
        assertEquals("Spring Catalog - Featured", title.getText().toString());
    }

    @Test
    public void onTheGuideAListUpdateAndSavingWithoutTheGuidesViewLeaveItBe() throws Exception {
        TestApp.startServer();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // sendBroadcastSync delivers to the receivers at once on this thread. The tab count read
        // right after therefore shows the broadcast added no tab while the guide is showing.
        LocalBroadcastManager.getInstance(main.get()).sendBroadcastSync(new Intent("com.dradenia.syndeca.bag-update"));
        assertEquals(1, main.get().getActionBar().getTabCount());

        Fragment guide = main.get().getSupportFragmentManager().findFragmentByTag("guide");
        // With the guide detached its view is gone. Saving instance state must still not throw,
        // and that is the whole check.
        main.get().getSupportFragmentManager().beginTransaction().detach(guide).commitNow();
        main.saveInstanceState(new Bundle());
    }

    @Test
    public void anIssueThatLoadsWhileTheAppIsPausedShowsWhenItResumes() throws Exception {
        TestApp.startServer();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = (ViewPager) main.get().findViewById(R.id.guide_pager);
        TestApp.await(() -> pager.getAdapter().getCount() == 2 && pager.findViewById(R.id.fragment_guide_title) != null);
        // Tapping the first cover's title opens that issue. The activity is then paused, and the
        // wait shows the catalog fragment still gets added while paused.
        pager.findViewById(R.id.fragment_guide_title).performClick();
        main.pause();
        TestApp.await(() -> main.get().getSupportFragmentManager().findFragmentByTag("catalog") != null);

        main.resume();
        // After resume, that same fragment must become visible.
        TestApp.await(() -> main.get().getSupportFragmentManager().findFragmentByTag("catalog").isVisible());
    }

    @Test
    public void anImageThatFailsToLoadGetsItsScaleTypeBack() throws Exception {
        TestApp.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RemoteImageView image = new RemoteImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        // The URL names an image that fails to load. The wait ends once the view reports FIT_XY
        // after that load.
        image.loadURL(new URL("http://cdn-api.syndeca.com/images/missing.png"));
        TestApp.await(() -> image.getScaleType() == ImageView.ScaleType.FIT_XY);
    }

    @Test
    public void guideFallsBackToTheDownloadedIssuesWhenTheServerFails() throws Exception {
        // This test starts no server, so the guide's fetch fails and the app must read the issue
        // from this folder. The layout, catalogs/<guide id>--<catalog id>/issue_model.json, is the
        // one OfflineTest's download writes.
        File copy = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "catalogs/YOUR_SYNDECA_GUIDE_ID--1002");
        copy.mkdirs();
        try (FileWriter issue = new FileWriter(new File(copy, "issue_model.json"))) {
            issue.write("{\"title\":\"Lookbook\",\"data\":{\"catalogID\":1002,\"buildNum\":1,\"buildRev\":0,"
                    + "\"displays\":[{\"name\":\"retina\",\"cover_thumb_url\":\"http://cdn-api.syndeca.com/images/t1002-1.png\","
                    + "\"cover_image_url\":\"http://cdn-api.syndeca.com/images/p1002-1.png\"}]}}");
        }

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.guide_pager);

        // Only the one saved issue is listed, so the count is 1.
        TestApp.await(() -> pager.getAdapter().getCount() == 1 && pager.findViewById(R.id.fragment_guide_title) != null);
        assertEquals("Lookbook", ((TextView) pager.findViewById(R.id.fragment_guide_title)).getText().toString());
    }
}
