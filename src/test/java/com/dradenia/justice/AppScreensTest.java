/*
 * Drives screens under Robolectric. One test opens settings from the main menu and checks what
 * happens on return; the other checks that each web screen loads the url from its own extra.
 * tearDown stops the test server after every test, including the one that never starts it.
 */
package com.dradenia.justice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.dradenia.syndeca.R;
import com.dradenia.syndeca.activity.MainActivity;
import com.dradenia.syndeca.activity.SettingsActivity;
import com.dradenia.syndeca.activity.WebActivity;
import com.dradenia.syndeca.activity.WebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    @Test
    public void theGuideSettingsOpenAndMainRestartsOnReturn() throws Exception {
        TestApp.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = new RoboMenu(activity);
        // The options menu has to be built into the fake menu first, so that findItem can locate
        // the settings item.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_settings));

        // Robolectric records the started intent rather than launching it, so the settings screen
        // is built separately from that intent to check its first preference.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(68, started.requestCode);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        assertEquals("Version", settings.getPreferenceScreen().getPreference(0).getTitle());

        // A cancelled result is delivered as if the user had left settings; MainActivity is then
        // expected to finish and start a new MainActivity.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void webScreensLoadTheirUrl() {
        Intent web = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("initial_url", "http://store.example/p/tee-sparkle");
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        assertEquals("http://store.example/p/tee-sparkle", shadowOf(webViewOf(page)).getLastLoadedUrl());

        // WebViewActivity reads url rather than initial_url, which is why this intent uses a
        // different key.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", "http://store.example/sale");
        WebViewActivity linked = Robolectric.buildActivity(WebViewActivity.class, link).setup().get();
        assertEquals("http://store.example/sale", shadowOf(webViewOf(linked)).getLastLoadedUrl());
    }

    private static WebView webViewOf(Activity activity) {
        // The WebView is the only view each web screen sets as its content, so it is the first
        // child of the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
