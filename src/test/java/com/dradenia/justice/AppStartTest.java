/*
 * Checks the state MainActivity reaches right after setup, with no server started. The application
 * class is JusticeApplication, the action bar is in tab mode with one custom "Home" tab, and the
 * guide fragment is added, its container is shown and it is recorded as the current tab.
 */
package com.dradenia.justice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.dradenia.syndeca.R;
import com.dradenia.syndeca.activity.MainActivity;
import com.dradenia.syndeca.fragment.GuideFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsOnTheGuideTab() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof JusticeApplication);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ActionBar actionBar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, actionBar.getNavigationMode());
        // Only one tab exists at start. The tabs that BagTest reaches by positions 2 and 3 are
        // selected there only after an issue has been opened.
        assertEquals(1, actionBar.getTabCount());
        TextView tabText = (TextView) actionBar.getTabAt(0).getCustomView().findViewById(R.id.view_action_tab_text);
        assertEquals("Home", tabText.getText().toString());

        // The "guide" tag is the same one GuideTest uses to detach this fragment.
        GuideFragment guide = (GuideFragment) activity.getSupportFragmentManager().findFragmentByTag("guide");
        assertTrue(guide.isAdded());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_activity_tab_guide).getVisibility());
        assertEquals(MainActivity.Tabs.TabGuide, activity.currentTab);
    }
}
