/*
 * Searches the pages of a guide and catalog taken from the intent and shows the matches in a grid.
 * Tapping a match returns its page ID to the caller as the activity result. A query arrives in the
 * SEARCH extra on creation, in onNewIntent, or by submission in the action bar's SearchView. Every
 * path goes through performSearch, which records tracking, shows a spinner and fills the adapter
 * when the data service's task completes. onDestroy nulls the views, and the task callbacks check
 * the spinner so they skip their work once the activity is gone.
 */
package com.dradenia.syndeca.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.GuideModel;
import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.service.SyndecaDataService;
import com.dradenia.syndeca.tracking.TrackingService;
import com.dradenia.syndeca.util.ListenableFutureTask;
import com.dradenia.syndeca.util.TaskListener;
import com.dradenia.syndeca.view.RemoteImageView;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboFragmentActivity;

public class SearchActivity extends RoboFragmentActivity {

    /**
     * The view fields are null after onDestroy, and spinner doubles as the liveness check in the
     * search callbacks.
     */
    ProgressBar spinner;
    GridView gridView;
    ArrayAdapter<PageModel> adpt;
    TextView noResults;

    protected GuideModel guide;
    protected CatalogModel catalog;
    private static String TAG = "SearchActivity";
    /**
     * Set only by handleIntent and copied into the SearchView when the menu is built. Queries
     * submitted from the view do not update it.
     */
    protected String originalQuery;

    @Inject
    SyndecaDataService dataService;

    @Inject
    TrackingService trackingService;

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Clearing the views after super lets any search still pending see that the activity is
        // destroyed.
        spinner = null;
        gridView = null;
        noResults = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        // Either extra may be null if missing; both are passed unchanged to the search and to
        // tracking.
        guide = (GuideModel)getIntent().getSerializableExtra("com.dradenia.syndeca.extras.guide");

        catalog = (CatalogModel)getIntent().getSerializableExtra("com.dradenia.syndeca.extras.catalog");

        // Disable Activity open/close animation
        overridePendingTransition(0, 0);

        // The adapter starts empty over its own list. getView below inflates the item layout
        // itself.
        adpt = new SearchResultsAdapter(this, 0, R.layout.gridview_search_result, new ArrayList<PageModel>());

        spinner = (ProgressBar)findViewById(R.id.activity_search_spinner);
        gridView = (GridView) findViewById(R.id.activity_search_grid);
        gridView.setAdapter(adpt);
        noResults = (TextView)findViewById(R.id.activity_search_no_results);
        // INVISIBLE hides the view but keeps its layout space, unlike GONE.
        noResults.setVisibility(View.INVISIBLE);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The result intent carries only the tapped page's ID.
                PageModel pm = adpt.getItem(position);

                Intent selectPageIntent = new Intent();
                selectPageIntent.putExtra("com.dradenia.syndeca.extras.page-id", pm.ID);

                // Setting RESULT_OK and finishing returns the ID to the caller's onActivityResult.
                setResult(RESULT_OK, selectPageIntent);
                finish();

            }
        });

        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate (R.menu.search, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView =  (SearchView) menu.findItem(R.id.catalog_search).getActionView();

        searchView.setSearchableInfo (searchManager.getSearchableInfo(getComponentName()));

        // Prefills the last intent query; false means it is not submitted again.
        searchView.setQuery(originalQuery, false);

        // Shows the field expanded, while clearFocus keeps the keyboard from opening.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();
        getActionBar().setDisplayUseLogoEnabled(false);
        getActionBar().setIcon(null);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                performSearch(query);

                // Returning true marks the query as handled, so the SearchView does not launch the
                // searchable intent; the search runs in place.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) { return false; }
        });


        return true;
    }

    @Override
    protected void onNewIntent (Intent intent) {
        // getIntent() keeps the first intent, so this new one is passed directly. guide and
        // catalog still come from the first intent.
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    protected void handleIntent (Intent intent) {

        // Null when the intent has no query extra; the null is passed on to tracking and the
        // search.
        originalQuery = intent.getStringExtra(SearchManager.QUERY);

        Log.d(TAG, "Search term:"+originalQuery);

        performSearch(originalQuery);
    }
    protected void performSearch (String query) {

        // Each search is tracked before it starts, including repeats of the same query.
        trackingService.trackShowSearch(catalog, query);

        // While loading, only the spinner is visible, and both the grid and the no-results text
        // are hidden.
        spinner.setVisibility(View.VISIBLE);
        noResults.setVisibility(View.INVISIBLE);
        gridView.setVisibility(View.INVISIBLE);

        ListenableFutureTask<ArrayList<PageModel>> task = dataService.search(guide, catalog, query);

        task.addListener(new TaskListener<ArrayList<PageModel>>() {
            @Override
            public void onCompletion(ArrayList<PageModel> result) {
                // The activity may be gone, its views with it, before the search completes.
                if (spinner == null) return;
                spinner.setVisibility(View.INVISIBLE);
                gridView.setVisibility(View.VISIBLE);

                // Earlier results are replaced, not appended to.
                adpt.clear();

                for (PageModel pm : result) {
                    adpt.add(pm);
                }

                // With zero results, the grid shown above is hidden again and the no-results text
                // appears.
                if (result.size() == 0) {
                    gridView.setVisibility(View.INVISIBLE);
                    noResults.setVisibility(View.VISIBLE);
                } else {
                    gridView.setVisibility(View.VISIBLE);
                    noResults.setVisibility(View.INVISIBLE);
                }

                adpt.notifyDataSetChanged();
            }

            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onError(Throwable exception) {
                // On failure the spinner is hidden but the grid and the message stay invisible, so
                // only the toast reports the error.
                if (spinner == null) return;
                spinner.setVisibility(View.INVISIBLE);
                Toast.makeText(SearchActivity.this, R.string.global_offlineError, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Declared as an inner class so getView can use the activity's layout inflater.
     */
    protected class SearchResultsAdapter extends ArrayAdapter<PageModel> {
        public SearchResultsAdapter (Context context, int resource, int textViewResourceId, List<PageModel> objects) {
            super (context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            PageModel page = getItem(position);

            // A recycled row is reused, and its image and title are overwritten below for the new
            // position.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.gridview_search_result, parent, false);
            }

            // Image  view
            RemoteImageView imageView = (RemoteImageView)convertView.findViewById(R.id.gridview_search_result_image);
            // Title view
            TextView titleView = (TextView)convertView.findViewById(R.id.gridview_search_result_title);

            imageView.loadURL(page.thumbURL);
            titleView.setText(page.title);

            return convertView;
        }
    }


}
