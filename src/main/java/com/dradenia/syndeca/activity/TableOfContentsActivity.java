/*
 * Shows the pages in a single-choice list. onCreate takes the catalog from the intent or asks the
 * data service for it, and showPages fills the list, checks the current page and waits for a tap.
 * The tapped row's position indexes catalog.pages directly, because rows are added in that list's
 * order. A failed fetch only shows a toast and leaves the list empty.
 */
package com.dradenia.syndeca.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.IssueModel;
import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.service.SyndecaDataService;
import com.dradenia.syndeca.util.ListenableFutureTask;

/**
 * Lists the catalog's pages, with the current one (extra current.page, 0-based) checked. A pick
 * returns RESULT_OK with the page's number in the page-number extra. Without a catalog extra the
 * catalog of the issue extra is fetched.
 */
public class TableOfContentsActivity extends SyndecaRoboActivity {

    @Inject
    SyndecaDataService dataService;

    protected ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setContentView(listView);

        CatalogModel catalog = (CatalogModel) getIntent().getSerializableExtra("com.dradenia.syndeca.extras.catalog");
        if (catalog != null) {
            showPages(catalog);
        } else {
            // If the issue extra is missing too, the data service receives null.
            dataService.fetchCatalog((IssueModel) getIntent().getSerializableExtra("com.dradenia.syndeca.extras.issue"), new ListenableFutureTask<CatalogModel>() {
                @Override
                public void completed(CatalogModel result) {
                    showPages(result);
                }

                @Override
                public void error(Throwable e) {
                    Toast.makeText(TableOfContentsActivity.this, "Error retrieving catalog", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    protected void showPages(final CatalogModel catalog) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
        for (PageModel page : catalog.pages) {
            // Each row is the catalog_pageNumberString text with _number_ replaced by the page
            // number, plus ": " and the title when there is one; e.g. page 7 titled Denim gives
            // the template with 7 in it, followed by ": Denim".
            String number = getString(R.string.catalog_pageNumberString).replace("_number_", Integer.toString(page.pageNumber));
            adapter.add(page.title == null || page.title.isEmpty() ? number : number + ": " + page.title);
        }
        listView.setAdapter(adapter);
        // The extra is a list position, not a page number; without it the first row is checked and
        // scrolled to.
        int current = getIntent().getIntExtra("com.dradenia.syndeca.extras.current.page", 0);
        listView.setItemChecked(current, true);
        listView.setSelection(current);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // Returns the page's own pageNumber, which may differ from the tapped position.
                result.putExtra("com.dradenia.syndeca.extras.page-number", catalog.pages.get(position).pageNumber);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
