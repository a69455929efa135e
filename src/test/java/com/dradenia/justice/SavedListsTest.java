/*
 * Robolectric tests of how the data service keeps the bag and the wish list. They cover surviving
 * an application restart, merging by product ID, refusing updates of items that are not there, and
 * resetting stored lists that cannot be read. Each test takes the service from an application's
 * RoboGuice injector and builds its items with the item helper.
 */
package com.dradenia.justice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import com.dradenia.syndeca.model.BagItem;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.model.SavedProductItem;
import com.dradenia.syndeca.model.WishListItem;
import com.dradenia.syndeca.service.SyndecaDataService;
import com.dradenia.syndeca.util.ObjectSerializer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.UUID;

import roboguice.RoboGuice;

/**
 * The rules that the bag and the wish list rest on, in the app's data service.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedListsTest {

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    /**
     * Takes the service from the given application's injector, so the restarted application below
     * is asked for its own service.
     */
    private static SyndecaDataService dataService(Application app) {
        return RoboGuice.getInjector(app).getInstance(SyndecaDataService.class);
    }

    /**
     * Fills the item in place and returns it with its own type. Each call draws a fresh random
     * uniqueId, so two items for the same product ID still differ there; the price is always
     * 10.00.
     */
    private static <T extends SavedProductItem> T item(T item, String productId, int quantity) {
        item.uniqueId = UUID.randomUUID().toString();
        item.product = new ProductModel();
        item.product.ID = productId;
        item.product.price = "10.00";
        item.quantity = quantity;
        return item;
    }

    @Test
    public void theListsSurviveARestartOfTheApp() {
        SyndecaDataService data = dataService(RuntimeEnvironment.getApplication());
        data.addBagItem(item(new BagItem(), "2001", 2));
        data.addWishListItem(new CatalogModel(), null, item(new WishListItem(), "2002", 1));

        // A new application object is attached to the running app's base context through the
        // hidden Application.attach and then created, so it reads the shared storage that the
        // first one wrote.
        JusticeApplication restarted = new JusticeApplication();
        ReflectionHelpers.callInstanceMethod(Application.class, restarted, "attach",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        restarted.onCreate();
        SyndecaDataService restartedData = dataService(restarted);

        // Worked case: the bag comes back with one 2001 item still at quantity 2, and the wish
        // list with 2002.
        assertEquals(1, restartedData.getBagItems().size());
        assertEquals("2001", restartedData.getBagItems().get(0).product.ID);
        assertEquals(2, restartedData.getBagItems().get(0).quantity);
        assertEquals("2002", restartedData.getWishList().get(0).product.ID);
    }

    @Test
    public void itemsAreMergedByProductId() {
        SyndecaDataService data = dataService(RuntimeEnvironment.getApplication());
        // Worked case: 2001 is added with 2 and then 3, so the bag keeps a single 2001 line at 5
        // in first place, with 2002 after it at 1. The wish list folds 2003's 1 and 4 into 5, and
        // because the uniqueIds always differ, the merge goes by product ID.
        data.addBagItem(item(new BagItem(), "2001", 2));
        data.addBagItem(item(new BagItem(), "2001", 3));
        data.addBagItem(item(new BagItem(), "2002", 1));
        data.addWishListItem(new CatalogModel(), null, item(new WishListItem(), "2003", 1));
        data.addWishListItem(new CatalogModel(), null, item(new WishListItem(), "2003", 4));

        assertEquals(2, data.getBagItems().size());
        assertEquals(5, data.getBagItems().get(0).quantity);
        assertEquals(1, data.getBagItems().get(1).quantity);
        assertEquals(1, data.getWishList().size());
        assertEquals(5, data.getWishList().get(0).quantity);
    }

    @Test
    public void updatingAnItemThatIsNotThereChangesNothing() {
        SyndecaDataService data = dataService(RuntimeEnvironment.getApplication());
        data.addBagItem(item(new BagItem(), "2001", 2));

        // The update item shares product 2001 with the stored one but has a fresh uniqueId, and
        // the update is refused, so updates do not match on product ID alone. The wish list, which
        // was never filled, gains nothing either.
        assertFalse(data.updateBagItem(item(new BagItem(), "2001", 7)));
        assertFalse(data.updateWishListItem(item(new WishListItem(), "2001", 7)));
        assertEquals(2, data.getBagItems().get(0).quantity);
        assertEquals(0, data.getWishList().size());
    }

    @Test
    public void aStoredListThatCannotBeReadResetsToEmpty() throws Exception {
        // Both keys in the mk_settings preferences hold text that is not a serialized list before
        // the service is fetched.
        RuntimeEnvironment.getApplication().getSharedPreferences("mk_settings", Context.MODE_PRIVATE).edit()
                .putString("bag-key", "not a list").putString("wish-list-key", "").commit();
        SyndecaDataService data = dataService(RuntimeEnvironment.getApplication());

        assertEquals(0, data.getBagItems().size());
        assertEquals(0, data.getWishList().size());
        // The reset is written back: the bag key now holds a serialized empty ArrayList instead of
        // the text put there.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("mk_settings", Context.MODE_PRIVATE).getString("bag-key", null);
        assertEquals(new ArrayList<BagItem>(), ObjectSerializer.deserialize(stored));
    }
}
