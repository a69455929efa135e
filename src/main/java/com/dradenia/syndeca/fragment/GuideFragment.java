/*
 * Shows the covers of the issues in a GuideModel as a horizontal pager, with one
 * GuideCoverFragment per issue. Each onResume rebuilds the pager and its adapter. It then either
 * reuses a guide restored from saved state or fetches one through SyndecaDataService, and retries
 * with the other fetch mode when the first request errors. setGuideModel hands each model to both
 * this fragment and the pager adapter. Back presses go to the child fragment manager's back stack,
 * and the topmost child gets the first chance to handle them.
 */
package com.dradenia.syndeca.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.loopj.android.http.RequestHandle;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.activity.SettingsActivity;
import com.dradenia.syndeca.config.SyndecaConfiguration;
import com.dradenia.syndeca.model.GuideModel;
import com.dradenia.syndeca.service.OfflineCatalogCache;
import com.dradenia.syndeca.service.SyndecaDataService;
import com.dradenia.syndeca.util.ListenableFutureTask;
import com.dradenia.syndeca.util.Logger;

import java.util.List;

import roboguice.fragment.RoboFragment;

/**
 * Represents the fragment containing the guide: a pager
 * showing the covers of the issues.
 * Layout: R.layout.fragment_guide
 */
public class GuideFragment extends RoboFragment implements BackStackFragment{

    @Inject
    GuideModel guide;

    @Inject
    OfflineCatalogCache catalogCache;

    /**
     * Pager position kept across view destruction and state saves, and reapplied in onResume only
     * when a saved guide is reused.
     */
    int savedIndex;
    /**
     * Set in onActivityCreated, which runs before onResume unboxes it; true only when a saved
     * bundle was present.
     */
    Boolean useSavedGuide;
    ViewPager pager;
    ProgressBar spinner;
    /**
     * Handle of the latest primary fetch; null means none has been issued since the view was last
     * destroyed, which loadData treats as a first load.
     */
    RequestHandle currentGuideRequest;
    SyndecaDataService dataService;
    public static final String GUIDE_MODEL_KEY = "GUIDE_MODEL_KEY";
    private static final String CURRENT_INDEX_KEY = "CURRENT_INDEX_KEY";

    @Inject
    SyndecaConfiguration configuration;
    @Inject
    Injector injector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_guide, container, false);
        Log.d("GuideFragment","onCreateView");
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The position is read before the pager is dropped, so a later onSaveInstanceState without
        // a view can still write it.
        if (this.pager != null) this.savedIndex = this.pager.getCurrentItem();
        this.pager = null;
        this.spinner = null;
        this.currentGuideRequest = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("GuideFragment","onActivityCreated");
        if (savedInstanceState != null) {
            // Replaces the injected guide with the serialized one, so onResume can show it without
            // a fetch.
            this.guide = (GuideModel) savedInstanceState.getSerializable(GUIDE_MODEL_KEY);
            this.savedIndex = savedInstanceState.getInt(CURRENT_INDEX_KEY, 0);
            this.useSavedGuide = true;
        } else {
            this.useSavedGuide = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(GUIDE_MODEL_KEY, this.guide);
        // When the view is already gone, the index captured in onDestroyView is saved instead.
        outState.putInt(CURRENT_INDEX_KEY, this.pager != null ? this.pager.getCurrentItem() : this.savedIndex);
    }

    protected void loadData() {
        Logger.d("GuideFragment", "Fetching Data");
        this.spinner.setVisibility(View.VISIBLE);
        // Must be computed before the next line overwrites currentGuideRequest.
        final boolean isFirstLoad = currentGuideRequest== null;
        // The first argument is false here and true in the error fallback, whose result is logged
        // as offline.
        this.currentGuideRequest = dataService.fetchGuideModel(false,
                new ListenableFutureTask<GuideModel>() {
                    @Override
                    public void completed(GuideModel result) {
                        super.completed(result);
                        Logger.d("GuideFragment", "Online: Setting guide issues count:" +result.issueModels.size());
                        setGuideModel(result);
                        // The view may have been destroyed before the callback arrives, so the
                        // spinner can be null.
                        if (spinner != null) spinner.setVisibility(View.INVISIBLE);
                        // With exactly one issue, the catalog opens straight away, but only on a
                        // first load, so later reloads do not reopen it, and while attached.
                        if (guide.issueModels.size() == 1 && isFirstLoad && isAdded()) {
                            //If you've only got one issue, start in on that.
                            Intent i = new Intent(GuideCoverFragment.SHOW_CATALOG_INTENT);
                            i.putExtra("com.dradenia.syndeca.extras.issue", guide.issueModels.get(0));
                            i.putExtra("com.dradenia.syndeca.extras.guide", guide);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                        }
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        // getActivity and getResources need an attached host, so nothing happens
                        // after detach, including no fallback fetch.
                        if (GuideFragment.this.isAdded()) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.global_offlineError), Toast.LENGTH_LONG).show();
                            if (spinner != null) spinner.setVisibility(View.INVISIBLE);
                            // Its handle is not stored, and on success it neither hides the
                            // spinner nor auto-opens a single issue. setGuideModel still works if
                            // the pager is gone.
                            dataService.fetchGuideModel(true,
                                    new ListenableFutureTask<GuideModel>() {
                                        @Override
                                        public void completed(GuideModel result) {
                                            super.completed(result);
                                            Log.d(this.getClass().getSimpleName(), "Offline: Setting guide issues count:" + result.issueModels.size());
                                            setGuideModel(result);
                                        }
                                    });
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(this.getClass().getSimpleName(), "Resume guide.  Refreshing contents");
        // Looked up again on every resume because onDestroy clears it.
        this.dataService = injector.getInstance(SyndecaDataService.class);
        this.pager=(ViewPager) getView().findViewById(R.id.guide_pager);
        // A fresh adapter starts with a null guide, so getCount returns 0 until setGuideModel
        // fills it.
        GuidePagerAdapter adpt = new GuidePagerAdapter(getChildFragmentManager(), getActivity());
        pager.setAdapter(adpt);
        spinner = (ProgressBar) getView().findViewById(R.id.guide_loading_spinner);
        if (this.useSavedGuide) {
            Log.d(this.getClass().getSimpleName(), "Using old guide.");
            spinner.setVisibility(View.INVISIBLE);
            // useSavedGuide is never reset here, so every later resume also reuses this guide
            // instead of fetching.
            this.setGuideModel(this.guide);
            // false jumps straight to the page without a scroll animation.
            pager.setCurrentItem(this.savedIndex, false);
        } else {
            Log.d(this.getClass().getSimpleName(), "Fetching new guide.");
            this.loadData();
        }
        setHasOptionsMenu(true);
    }

    protected void setGuideModel(GuideModel guide) {
        this.guide = guide;
        if (pager != null) {
            GuidePagerAdapter adpt = (GuidePagerAdapter) pager.getAdapter();
            // The adapter reads its public guide field directly. getItemPosition returns
            // POSITION_NONE, so notifyDataSetChanged rebuilds every cover page.
            adpt.guide = guide;
            adpt.notifyDataSetChanged();
            Log.d("GuideFragment","Updated GuideModel");
        }
    }

    Menu optionsMenu;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.d("GuideFragment","Setting Menu");
        optionsMenu = menu;
        // Clearing first keeps items from earlier inflations from piling up.
        optionsMenu.clear();
        inflater.inflate(R.menu.guide, menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.dataService = null;
        this.currentGuideRequest = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

		/* Handle item selection */
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent settings = new Intent(getActivity(), SettingsActivity.class);
                // Started from the activity, so the result goes to the activity's
                // onActivityResult, not this fragment's.
                getActivity().startActivityForResult(settings, 68);
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    /**
     * Its guide stays null until setGuideModel assigns it. The context is used only to read the
     * screen orientation.
     */
    private class GuidePagerAdapter extends FragmentStatePagerAdapter {

        public GuideModel guide;
        Context context;

        public GuidePagerAdapter(FragmentManager fm, Context c) {
            super(fm);
            this.context=c;
        }

        @Override
        public Fragment getItem(int i) {
            // i indexes issueModels. getItem is reached only when getCount is above 0, which
            // requires a non-null guide.
            return new GuideCoverFragment(guide.issueModels.get(i), guide);
        }

        @Override
        public int getCount() {
            return guide != null ? guide.issueModels.size() : 0;
        }

        @Override
        public int getItemPosition(Object object) {
            return FragmentStatePagerAdapter.POSITION_NONE;
        }

        /**
         * Fewer than two pages get full width. Otherwise a cover takes 0.8 of the width in
         * portrait, so the next one peeks in, and 0.4 in landscape, so about two and a half show.
         */
        @Override
        public float getPageWidth(int position) {
            if (getCount() < 2) {
                return 1;
            } else {
                return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? .8f : .4f;
            }
        }
    }

	/**
	 * Returns true when the press was consumed here or by a child, and false when the child back
	 * stack is empty, leaving the press to the caller.
	 */
	@Override
	public Boolean onBackPressed() {
        FragmentManager fm=getChildFragmentManager();

        if (fm.getBackStackEntryCount() > 0){
            //This isn't great.  We shouldn't be fetching the fragments.
            List<Fragment> fragments = fm.getFragments();
            // The last entry in the manager's list is taken as the top child.
            Fragment f = fragments.get(fragments.size() - 1);
            if (f instanceof BackStackFragment) {
                boolean result = ((BackStackFragment) f).onBackPressed();
                // If the child handled the press, nothing is popped. Otherwise exactly one
                // back-stack entry is popped.
                if (result) return result;
            }
            fm.popBackStack();
            return true;
        }
        return false;
	}
}
