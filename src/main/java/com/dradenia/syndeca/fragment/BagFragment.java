/*
 * Shows the saved bag items using the list behaviour inherited from SavedProductListFragment,
 * sending each update, delete and list fetch to the bag-specific calls on dataService. The share
 * button opens the cart in a browser. When the application reports a network connection, it asks
 * dataService for a cart Uri built from the current bag items and fires an ACTION_VIEW intent.
 * Otherwise it shows the offline toast.
 */
package com.dradenia.syndeca.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dradenia.syndeca.R;
import com.dradenia.syndeca.SyndecaApplication;
import com.dradenia.syndeca.model.BagItem;
import com.dradenia.syndeca.model.SavedProductItem;

import java.net.MalformedURLException;
import java.util.List;

public class BagFragment extends SavedProductListFragment
{
	@Override
	protected void updateItem(SavedProductItem item)
	{
		// The cast holds as long as the item came from the list that getProductList returns, which
		// is built from bag items.
		dataService.updateBagItem((BagItem) item);
	}

	@Override
	protected List<? extends SavedProductItem> deleteItem(SavedProductItem item)
	{
		return dataService.deleteBagItem((BagItem) item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		shareButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				try
				{// Create URI to Cart and launch in a browser
					if (((SyndecaApplication) getActivity().getApplication()).isNetworkConnected())
					{
						Uri shoppingCartURL = dataService.getShoppingCartUri(dataService.getBagItems());
						Intent shoppingIntent = new Intent(Intent.ACTION_VIEW, shoppingCartURL);
						startActivity(shoppingIntent);
					}
					else
					{
						// Offline service is not available
						Toast.makeText(getActivity(), R.string.global_offlineError, Toast.LENGTH_LONG).show();
					}

				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
					// A malformed cart Uri shows the cart error toast instead of launching the
					// browser.
					Toast.makeText(getActivity(), R.string.cart_errorText, Toast.LENGTH_LONG).show();
				}

			}
		});

		return view;
	}

	@Override
	protected List<? extends SavedProductItem> getProductList()
	{
		return dataService.getBagItems();
	}

	@Override
	protected int getLayoutResource()
	{
		return R.layout.fragment_bag;
	}
}
