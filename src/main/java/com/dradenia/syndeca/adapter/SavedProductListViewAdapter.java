/*
 * Builds one row per SavedProductItem for a saved-product list, showing its image, name, total
 * amount and an editable quantity, plus a delete button. Quantity edits and confirmed deletions go
 * through the adapter field, a SavedProductListFragment.SavedProductItemAdapter. That adapter is
 * notified after each change so the list redraws.
 */
package com.dradenia.syndeca.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.fragment.SavedProductListFragment;
import com.dradenia.syndeca.model.SavedProductItem;
import com.dradenia.syndeca.view.RemoteImageView;

import java.util.List;

public class SavedProductListViewAdapter extends AbstractViewAdapter<SavedProductItem>{

	/**
	 * This is assigned from outside after construction. Both row handlers call it, so it must be
	 * set before a user confirms a quantity or a deletion.
	 */
	public SavedProductListFragment.SavedProductItemAdapter adapter;
	
	@Inject
	public SavedProductListViewAdapter(Context context) {
		super(context);
	}
	
	@Override
	public View adaptView(View convertView, ViewGroup parent, final SavedProductItem model) {
		LayoutInflater inflater = (LayoutInflater) context
			      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, and convertView is not reused.
		View rowView = inflater.inflate(R.layout.listview_saved_product_item, parent, false);
		RemoteImageView image = (RemoteImageView) rowView.findViewById(R.id.listview_saved_product_item_image);
		TextView title = (TextView) rowView.findViewById(R.id.listview_saved_product_item_name);
		TextView amount = (TextView) rowView.findViewById(R.id.listview_saved_product_item_amount);
		EditText quantity = (EditText) rowView.findViewById(R.id.listview_saved_product_item_quantity);
		quantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Go action commits the quantity. Every other action is consumed too,
				// because the listener always returns true.
				if(actionId == EditorInfo.IME_ACTION_GO){
					// Empty text maps to a quantity of 0. For example, clearing the field and
					// pressing Go stores 0 rather than parsing an empty string.
					if(v.getText().toString().length() > 0){
						model.quantity = Integer.parseInt(v.getText().toString());
					}else{
						model.quantity = 0;
					}
					// The changed item is pushed to the adapter first, and the list is then
					// redrawn from it.
					adapter.updateItem(model);
					adapter.notifyDataSetChanged();
					InputMethodManager inputMethodManager = (InputMethodManager) SavedProductListViewAdapter.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return true;
			}
		});
		ImageButton delete = (ImageButton) rowView.findViewById(R.id.listview_saved_product_item_delete);
		delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.remove_item_title);
				builder.setMessage(R.string.remove_item_message);
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.setPositiveButton(R.string.global_cancelButtonText, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// deleteItem returns the remaining items. The adapter is cleared and
						// refilled with that list, so the rows match it.
						List<? extends SavedProductItem> list = adapter.deleteItem(model);
						adapter.clear();
						adapter.addAll(list);
						adapter.notifyDataSetChanged();
					}
				});
				
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		// Views are filled after both listeners are attached. Setting the quantity text here does
		// not fire the editor-action handler.
		image.loadURL(model.getDisplayURL());
		title.setText(model.getDisplayName());
		amount.setText(model.getTotalAmountDisplay());
		quantity.setText(Integer.toString(model.quantity));
		return rowView;
	}

}
