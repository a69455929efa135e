package com.dradenia.justice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;

import com.dradenia.syndeca.R;
import com.dradenia.syndeca.activity.MainActivity;
import com.dradenia.syndeca.activity.SearchActivity;
import com.dradenia.syndeca.activity.TableOfContentsActivity;
import com.dradenia.syndeca.model.PageModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CatalogSearchTest {

    MainActivity activity;
    ViewPager pager;

    @Before
    public void openSpringCatalog() throws Exception {
        TestApp.startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.openIssue(activity, 0);
        pager = (ViewPager) activity.getSupportFragmentManager().findFragmentByTag("catalog").getView().findViewById(R.id.catalog_pager);
        TestApp.await(() -> pager.getAdapter().getCount() == 5);
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    private SearchActivity search(String query) throws Exception {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        SearchView box = (SearchView) menu.findItem(R.id.catalog_search).getActionView();
        box.setQuery(query, true);
        Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(query, started.getStringExtra(SearchManager.QUERY));
        return Robolectric.buildActivity(SearchActivity.class, started).setup().get();
    }

    @Test
    public void aSearchListsTheHitsAndAPickGoesToThatPage() throws Exception {
        SearchActivity results = search("Sale");
        GridView grid = (GridView) results.findViewById(R.id.activity_search_grid);
        TestApp.await(() -> grid.getAdapter().getCount() > 0);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Dresses on Sale", ((PageModel) grid.getAdapter().getItem(0)).title);
        assertEquals(View.VISIBLE, grid.getVisibility());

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
        assertEquals(View.INVISIBLE, results.findViewById(R.id.activity_search_grid).getVisibility());
    }

    @Test
    public void theTableOfContentsListsThePagesAndAPickGoesToThatPage() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.catalog_table_of_contents);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TableOfContentsActivity.class.getName(), started.intent.getComponent().getClassName());
        TableOfContentsActivity toc = Robolectric.buildActivity(TableOfContentsActivity.class, started.intent).setup().get();
        ListView list = (ListView) ((ViewGroup) toc.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Page 4: Shoes and Tees", list.getAdapter().getItem(3));

        list.performItemClick(null, 3, 3);
        shadowOf(activity).receiveResult(started.intent, shadowOf(toc).getResultCode(), shadowOf(toc).getResultIntent());
        TestApp.await(() -> pager.getCurrentItem() == 3);
    }
}
