package com.dradenia.justice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.dradenia.syndeca.R;
import com.dradenia.syndeca.activity.MainActivity;
import com.dradenia.syndeca.activity.VideoActivity;
import com.dradenia.syndeca.activity.VideoPlayerActivity;
import com.dradenia.syndeca.model.WidgetModel;
import com.dradenia.syndeca.view.PortraitProductCarousel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class CatalogScreensTest {

    MainActivity activity;
    Fragment catalog;
    ViewPager pager;

    @Before
    public void openSpringCatalog() throws Exception {
        TestApp.startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.openIssue(activity, 0);
        catalog = activity.getSupportFragmentManager().findFragmentByTag("catalog");
        pager = (ViewPager) catalog.getView().findViewById(R.id.catalog_pager);
        TestApp.await(() -> pager.getAdapter().getCount() == 5);
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    @Test
    public void sharingAPageSendsItsTextAndLink() throws Exception {
        pager.setCurrentItem(1);
        TestApp.await(() -> true);
        shadowOf(activity).clickMenuItem(R.id.catalog_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Look what I found Spring Catalog Page 2 http://store.example/share/?catalog=spring&page=2&cid=ecat_$social",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aVideoWidgetInTheCarouselPlaysInBothPlayers() throws Exception {
        pager.setCurrentItem(2);
        PortraitProductCarousel carousel = TestApp.carousel(catalog, 3, WidgetModel.class);
        carousel.productList.performItemClick(null, 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("103", started.getStringExtra("pageId"));

        for (Class<? extends VideoPlayerActivity> player : new Class[] {VideoPlayerActivity.class, VideoActivity.class}) {
            VideoPlayerActivity playing = Robolectric.buildActivity(player, new Intent(started).setClass(activity, player)).setup().get();
            ViewGroup root = (ViewGroup) ((ViewGroup) playing.findViewById(android.R.id.content)).getChildAt(0);
            ShadowVideoView video = shadowOf((VideoView) root.getChildAt(0));
            assertEquals("http://cdn-api.syndeca.com/videos/clip.mp4", video.getVideoURIString());
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        }
    }
}
