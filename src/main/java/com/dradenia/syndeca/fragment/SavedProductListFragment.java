/*
 * An abstract fragment that shows a list of saved product items supplied by a subclass, with a
 * header row, a footer showing the currency total, and a switch between an empty view and a normal
 * view. onCreateView inflates the subclass layout and wraps the subclass's list in the inner
 * adapter. It also registers a local receiver that refills that adapter whenever a bag or wish
 * list update is broadcast. The adapter's overridden notifyDataSetChanged recomputes the footer
 * total and the empty state on every refresh. Each row is built by an injected
 * SavedProductListViewAdapter, which reaches the subclass's updateItem and deleteItem through the
 * adapter.
 */
package com.dradenia.syndeca.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.adapter.SavedProductListViewAdapter;
import com.dradenia.syndeca.model.IssueModel;
import com.dradenia.syndeca.model.SavedProductItem;
import com.dradenia.syndeca.service.SyndecaDataService;
import com.dradenia.syndeca.tracking.TrackingService;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;

public abstract class SavedProductListFragment extends RoboFragment implements BackStackFragment {


	@Inject SyndecaDataService dataService;
	@Inject TrackingService trackingService;

	/**
	 * Set through setIssue and not read in this class; protected so subclasses can use it.
	 */
	protected IssueModel issue;

	/**
	 * Created in onCreateView and unregistered in both onDestroyView and onDestroy.
	 */
	private BroadcastReceiver savedItemListener;
	/**
	 * Holds the first Menu passed to onCreateOptionsMenu; later calls do not replace it.
	 */
	protected Menu savedMenu;


	ListView savedProductItemsList;


	/**
	 * Inflated without a parent and added to the list as non-selectable rows; the footer holds the
	 * total amount text.
	 */
	View header;
	View footer;
	Button shareButton;


	/**
	 * handleEmptyState keeps exactly one of these two visible.
	 */
	View emptyView;
	View normalView;

	
	public SavedProductListFragment() {
	}
	
	

	/**
	 * The layout from getLayoutResource must contain the empty view, normal view, items list and
	 * email button ids used in onCreateView. getProductList is called once at creation and again
	 * on every broadcast.
	 */
	protected abstract int getLayoutResource();
	protected abstract List<? extends SavedProductItem> getProductList();
	protected abstract void updateItem(SavedProductItem item);
	protected abstract List<? extends SavedProductItem> deleteItem(SavedProductItem savedProductItem);
	


	@Override
	public void onDestroyView() {
		// The view references are nulled so the fragment does not hold a destroyed view tree.
		// handleEmptyState and updateTotalRow check for null and then do nothing.
		super.onDestroyView();
		
		emptyView = null;
		normalView = null;
		savedProductItemsList=null;
		header=null;
		footer=null;
		shareButton=null;
		// This pairs with the registration in onCreateView, which runs again every time the view
		// is recreated.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(savedItemListener);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(getLayoutResource(), container,false);
		
		
		emptyView = v.findViewById(R.id.fragment_saved_product_empty_view);
		normalView = v.findViewById(R.id.fragment_saved_product_normal_view);
		
		savedProductItemsList = (ListView)v.findViewById(R.id.fragment_saved_product_items);
		// Header and footer are added before setAdapter, which older ListView versions require.
		// Passing false for isSelectable keeps them from being clicked.
		header = inflater.inflate(R.layout.listview_saved_product_header, null, false);
		savedProductItemsList.addHeaderView(header,null,false);
		footer = inflater.inflate(R.layout.listview_saved_product_footer, null, false);
		savedProductItemsList.addFooterView(footer,null,false);
		shareButton = (Button)v.findViewById(R.id.fragment_saved_product_email_button);
		
		
		/* Populate list */
		List<? extends SavedProductItem> items = getProductList();
		
		// Both resource ids are 0 because getView is overridden and ArrayAdapter never inflates a
		// row itself.
		final SavedProductItemAdapter  adpt = new SavedProductItemAdapter(getActivity(), 0,0, items);
		

		
		
		savedProductItemsList.setAdapter(adpt);

		
		
		
		// Calls the overridden notifyDataSetChanged after the adapter is attached, so the first
		// total and the first empty/normal choice are set for the initial items.
		adpt.notifyDataSetChanged();
		
		
		/* Reload the list whenever the bag or the wish list is updated */
		IntentFilter filter = new IntentFilter();
		filter.addAction(SyndecaDataService.BAG_UPDATE_BROADCAST);
		filter.addAction(SyndecaDataService.WISH_LIST_UPDATE_BROADCAST); 


		savedItemListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(getClass().getSimpleName(),"Updating the items");

				// Under ArrayAdapter's default notify-on-change, clear and addAll each already
				// trigger the overridden notifyDataSetChanged. The total therefore passes through
				// 0 before it is refilled, and the explicit call below sets the final state.
				adpt.clear();
				List<? extends SavedProductItem> items = getProductList();
				adpt.addAll(items);


				adpt.notifyDataSetChanged();
			}
		};	


		// Registered on the local broadcast manager only, so only in-app broadcasts reach it. It
		// is unregistered with the view in onDestroyView.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				savedItemListener, filter);

		// Without this, onCreateOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);

		return v;
		
	}


	public void setIssue(IssueModel issue) {
		this.issue=issue;
	}


	/**
	 * getAdapter returns ListView's header/footer wrapper, whose isEmpty reflects only the wrapped
	 * items. With 0 items the normal view is hidden and the empty view is shown, even though the
	 * header and footer rows exist.
	 */
	protected void handleEmptyState() {
		if(savedProductItemsList!=null) {
			if(savedProductItemsList.getAdapter().isEmpty()) {
				normalView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			} else {

				normalView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
		}	
		
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);	
		Log.d(getClass().getSimpleName(),"Setting Menu");

		// Clears items already added by the activity or earlier fragments, so this screen starts
		// with an empty options menu.
		menu.clear();
		if(savedMenu==null) {
			savedMenu = menu;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// LocalBroadcastManager returns quietly for a receiver that is no longer registered, so
		// repeating the call after onDestroyView has no effect.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(savedItemListener);
	}


	@Override
	public Boolean onBackPressed() {
		return false;
	}



	/**
	 * An inner class so it can reach the footer, handleEmptyState and the subclass's abstract
	 * methods.
	 */
	public class SavedProductItemAdapter extends ArrayAdapter<SavedProductItem> {
		
		
		public SavedProductItemAdapter(Context context, int resource,
				int textViewResourceId, List objects) {
			super(context, resource, textViewResourceId, objects);
		}
		
		/**
		 * These wrappers let the row view adapter, which only holds this adapter, call the
		 * subclass's updateItem and deleteItem.
		 */
		public void updateItem(SavedProductItem savedProductItem) {
			SavedProductListFragment.this.updateItem(savedProductItem);
		}
		
		
		
		public List<? extends SavedProductItem> deleteItem(SavedProductItem savedProductItem) { 
			return SavedProductListFragment.this.deleteItem(savedProductItem);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The row adapter is fetched from the injector on every getView call. Its adapter
			// field is pointed back here before it builds the row from convertView and the item.
			Injector injector = RoboGuice.getInjector(getContext());
			SavedProductListViewAdapter viewAdapter = injector.getInstance(SavedProductListViewAdapter.class);
			viewAdapter.adapter = this;
			
			SavedProductItem product = getItem(position);
			return viewAdapter.adaptView(convertView, parent, product);
		}

		@Override
		public void notifyDataSetChanged() {
			// These run on every refresh, including those triggered by clear, addAll or remove,
			// before the ListView is told to redraw.
			updateTotalRow();
			handleEmptyState();
			
			super.notifyDataSetChanged();
		}


		protected void updateTotalRow() {
			
		
			
			if(footer!=null) {
				TextView totalView = (TextView)footer.findViewById(R.id.listview_saved_product_footer_amount);
				// The float total is formatted for the default locale's currency. For example, a
				// total of 25.0 under Locale.US is shown as "$25.00".
				Double currencyAmount = new Double(calculateListTotal());

				
				Currency.getInstance(Locale.getDefault());
				NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());

				String formattedCalculatedAmount = currencyFormatter.format(currencyAmount);
				
				
				totalView.setText(formattedCalculatedAmount);
			}
			
		}

		/**
		 * Sums getAmount over the adapter's items only, so header and footer are not counted; an
		 * empty list gives 0.
		 */
		private float calculateListTotal() {
			float total=0;
			for(int i=0;i<getCount(); ++i) {
				SavedProductItem item = getItem(i);
				total+=item.getAmount();
			}
			return total; 
		}

	}


}
