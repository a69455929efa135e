/*
 * Drives the bag against the server that TestApp starts. Items are added on the product detail
 * screen, then the Bag tab at position 2 is checked: its rows, line and footer totals, the count
 * in its tab label, quantity edits, deletion, the cart link its button opens and its offline
 * toast. One test reads LocalBroadcastManager internals to count bag-update receivers. Each test
 * gets a fresh server from setUp and stops it in tearDown.
 */
package com.dradenia.justice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dradenia.justice.fragment.JusticeBagFragment;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.activity.MainActivity;
import com.dradenia.syndeca.activity.ProductActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BagTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    /**
     * Opens product 2001 in ProductActivity and taps its add button times times.
     */
    static void addFromProductDetail(int buttonId, int times) throws Exception {
        ProductActivity detail = TestApp.openProductDetail();
        for (int i = 0; i < times; i++) {
            detail.findViewById(buttonId).performClick();
        }
    }

    /**
     * Opens catalog 1001 in the app and selects the tab at position.
     */
    static MainActivity showTab(int position) throws Exception {
        // Issue 0 is opened before the tab is selected because, at start, the tab bar holds only
        // the Home tab.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.openIssue(activity, 0);
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(position));
        TestApp.await(() -> true);
        return activity;
    }

    /**
     * Reads the label in the tab's custom view. Tests compare it with "Bag", "Bag (n)" or "Wish
     * List (n)" to check the counts.
     */
    static String tabText(MainActivity activity, int position) {
        return ((TextView) activity.getActionBar().getTabAt(position).getCustomView().findViewById(R.id.view_action_tab_text)).getText().toString();
    }

    private ListView bagList(MainActivity activity) {
        // The list is found through the fragment tagged "bag", so the lookup stays inside the
        // bag's own view.
        JusticeBagFragment bag = (JusticeBagFragment) activity.getSupportFragmentManager().findFragmentByTag("bag");
        return (ListView) bag.getView().findViewById(R.id.fragment_saved_product_items);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void addingFromTheProductDetailListsItInTheBagTabWithItsTotalAndCount() throws Exception {
        addFromProductDetail(R.id.fragment_product_add_to_bag, 2);

        MainActivity activity = showTab(2);
        ListView list = bagList(activity);
        // The adapter count includes the list's header and footer views, so subtracting both
        // leaves only the item rows. There is one row here because both taps added the same
        // product.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // Position 1 is the first item row, right after the header.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Sparkle Tee - Pink", text(row, R.id.listview_saved_product_item_name));
        assertEquals("2", text(row, R.id.listview_saved_product_item_quantity));
        // Two at $24.99 each gives the $49.98 line amount. With a single row, the footer total is
        // the same.
        assertEquals("$49.98", text(row, R.id.listview_saved_product_item_amount));
        // The footer is a child of the list, so findViewById on the list reaches it.
        assertEquals("$49.98", text(list, R.id.listview_saved_product_footer_amount));
        // The tab counts units, not rows: one row with quantity 2 reads "Bag (2)".
        assertEquals("Bag (2)", tabText(activity, 2));
    }

    @Test
    public void aBagItemsQuantityChangesWithGoAndItIsDeletedAfterItsConfirm() throws Exception {
        addFromProductDetail(R.id.fragment_product_add_to_bag, 1);
        MainActivity activity = showTab(2);
        ListView list = bagList(activity);

        EditText quantity = (EditText) list.getAdapter().getView(1, null, list).findViewById(R.id.listview_saved_product_item_quantity);
        quantity.setText("3");
        // The typed quantity is applied through the GO editor action, as a keyboard submit would
        // do.
        quantity.onEditorAction(EditorInfo.IME_ACTION_GO);
        TestApp.await(() -> true);
        // Three at $24.99 makes $74.97, and the tab label follows the new quantity.
        assertEquals("$74.97", text(list, R.id.listview_saved_product_footer_amount));
        assertEquals("Bag (3)", tabText(activity, 2));

        // getView builds a fresh row view for the same item. Delete first asks through a confirm
        // dialog, whose positive button is pressed next.
        list.getAdapter().getView(1, null, list).findViewById(R.id.listview_saved_product_item_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.await(() -> true);
        assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // With no items left, the label drops its count.
        assertEquals("Bag", tabText(activity, 2));
    }

    @Test
    public void theBagsViewRebuiltListensForListUpdatesOnce() throws Exception {
        MainActivity activity = showTab(2);
        Fragment bag = activity.getSupportFragmentManager().findFragmentByTag("bag");
        int listening = bagUpdateListeners(activity);
        // Detaching and re-attaching with commitNow destroys and rebuilds the fragment's view
        // synchronously. The receiver count must match the one taken before, which shows the
        // rebuilt view did not register a second listener.
        activity.getSupportFragmentManager().beginTransaction().detach(bag).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(bag).commitNow();
        assertEquals(listening, bagUpdateListeners(activity));
    }

    private static int bagUpdateListeners(Context context) {
        // Reads LocalBroadcastManager's private mActions map, which maps an action name to its
        // registered receiver records. The reflection ties this test to that internal field name.
        Map<String, List<?>> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(context), "mActions");
        return actions.get("com.dradenia.syndeca.bag-update").size();
    }

    @Test
    public void theBagTabsButtonOpensTheCartWithItsItemsOrSaysItIsOffline() throws Exception {
        ProductActivity detail = TestApp.openProductDetail();
        View addToBag = detail.findViewById(R.id.fragment_product_add_to_bag);
        addToBag.performClick();
        ((ViewPager) detail.findViewById(R.id.fragment_product_image_pager)).setCurrentItem(1);
        addToBag.performClick();
        addToBag.performClick();
        MainActivity activity = showTab(2);
        View cartButton = activity.findViewById(R.id.main_activity_tab_bag).findViewById(R.id.fragment_saved_product_email_button);

        cartButton.performClick();
        Intent cart = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, cart.getAction());
        // The cart URL repeats productId and quantity pairs in the order the items were added.
        assertEquals("http://store.example/cart?productId=3001&quantity=1&productId=3002&quantity=2", cart.getData().toString());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the app sees no connection. The same button then starts
        // nothing and shows the offline toast instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        cartButton.performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.global_offlineError), ShadowToast.getTextOfLatestToast());
    }
}
