/*
 * Shows the scan results list with its own layout, handing the list view and progress bar to the
 * base class and restoring the previous results on recreation. onAttach takes the
 * ScanEventListener from the context, or from the activity when the context is null.
 */
package com.dradenia.justice.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dradenia.justice.R;
import com.dradenia.syndeca.fragment.ScanSelectionFragment;
import com.dradenia.syndeca.interfaces.ScanEventListener;
import com.dradenia.syndeca.util.Logger;

import java.util.ArrayList;

public class JusticeScanSelectionFragment extends ScanSelectionFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(getClass().getSimpleName(), "onCreateView");
        View v = inflater.inflate(R.layout.fragment_scan_justice, container, false);

        // Stored in base-class fields so the inherited code can fill the list and show or hide the
        // progress bar.
        mCatalogPageListView = (ListView) v.findViewById(R.id.listview_catalog_page);
        mProgressSearching = (ProgressBar) v.findViewById(R.id.progress_searching);

        // A fresh start shows an empty list; after recreation the results saved under the
        // "product" key come back as a raw ArrayList.
        if (savedInstanceState == null)
            setListAdapter(null);
        else
            setListAdapter((ArrayList) savedInstanceState.getSerializable("product"));

        return v;
    }

    @Override
    public void onAttach(Context context, Activity activity) {
        Logger.d(getClass().getSimpleName(), "onAttach");
        // Falls back to the activity when the context is null; the cast throws if the host does
        // not implement ScanEventListener.
        mScanEventListener = (ScanEventListener) (context == null ? activity : context);
    }
}
