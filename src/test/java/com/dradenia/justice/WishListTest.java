/*
 * Robolectric tests of the wish list tab, each run against the stub catalog server that TestApp
 * starts before and stops after every test. Each test adds one product through BagTest from the
 * product detail screen and opens tab 3. It then checks the list rows, the count in the tab title,
 * the page the tab's web view loaded, and the intent and tracking event sent when the list is
 * emailed.
 */
package com.dradenia.justice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dradenia.syndeca.R;
import com.dradenia.syndeca.activity.MainActivity;
import com.dradenia.syndeca.fragment.WishListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WishListTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    /**
     * Counts only item rows: when a list has header or footer views, its adapter's count includes
     * them, so one header and one item give 2 - 1 - 0 = 1.
     */
    private static int items(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void addingFromTheProductDetailListsItInTheWishListTabBesideTheWebPage() throws Exception {
        // One row is added, yet the tab title below reads (2), so the title follows the number
        // passed here rather than the number of rows.
        BagTest.addFromProductDetail(R.id.fragment_product_add_to_wish_list, 2);

        MainActivity activity = BagTest.showTab(3);
        WishListFragment wishList = (WishListFragment) activity.getSupportFragmentManager().findFragmentByTag("wishlist");
        ListView list = (ListView) wishList.getView().findViewById(R.id.fragment_saved_product_items);
        assertEquals(1, items(list));
        // Position 1 holds the first item, which expects a single header view at position 0.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Sparkle Tee - Pink", ((TextView) row.findViewById(R.id.listview_saved_product_item_name)).getText().toString());
        assertEquals("Wish List (2)", BagTest.tabText(activity, 3));
        assertEquals("https://www.retailer.example/account/favorites.jsp", shadowOf(wishList.mWebView).getLastLoadedUrl());
    }

    @Test
    public void aWishListItemsQuantityChangesWithGoAndItIsDeletedAfterItsConfirm() throws Exception {
        BagTest.addFromProductDetail(R.id.fragment_product_add_to_wish_list, 1);
        MainActivity activity = BagTest.showTab(3);
        ListView list = (ListView) activity.findViewById(R.id.main_activity_tab_wishlist).findViewById(R.id.fragment_saved_product_items);

        EditText quantity = (EditText) list.getAdapter().getView(1, null, list).findViewById(R.id.listview_saved_product_item_quantity);
        quantity.setText("4");
        // The typed quantity is submitted through the GO editor action, as a keyboard would do it.
        quantity.onEditorAction(EditorInfo.IME_ACTION_GO);
        TestApp.await(() -> true);
        assertEquals("Wish List (4)", BagTest.tabText(activity, 3));

        // The row is fetched again from the adapter. Delete only opens a dialog, and the item goes
        // only after its positive button is clicked.
        list.getAdapter().getView(1, null, list).findViewById(R.id.listview_saved_product_item_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.await(() -> true);
        assertEquals(0, items(list));
        // With no items left, the title drops its count.
        assertEquals("Wish List", BagTest.tabText(activity, 3));
    }

    @Test
    public void emailingTheWishListSendsItsItemsAndIsTracked() throws Exception {
        BagTest.addFromProductDetail(R.id.fragment_product_add_to_wish_list, 1);
        MainActivity activity = BagTest.showTab(3);

        activity.findViewById(R.id.main_activity_tab_wishlist).findViewById(R.id.fragment_saved_product_email_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The email button starts a chooser, and the send intent checked below is the one wrapped
        // in its EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("My Wish List", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("1 Sparkle Tee - Pink"));
        assertEquals(1, email.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        activity.onBackPressed();
        // The test waits until the stub server has recorded a favorites-email event after back is
        // pressed.
        TestApp.await(() -> TestApp.startServer().trackedEvents().contains("favorites-email"));
    }
}
