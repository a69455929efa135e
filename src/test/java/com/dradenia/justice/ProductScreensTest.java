/*
 * Robolectric tests of the product detail screen and of the product models and mapper behind it.
 * Before each test, TestApp.startServer is called and a detail screen is opened into the product
 * field. After each test the server is stopped, so every test starts with a fresh screen and
 * server. Tests read views by id, drive the options menu and swatch grid, recreate screens through
 * an ActivityController, and call the mapper and models directly. The share helper takes the
 * screen as a parameter, so it also serves screens that a test opens itself.
 */
package com.dradenia.justice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradenia.syndeca.R;
import com.dradenia.syndeca.activity.ProductActivity;
import com.dradenia.syndeca.fragment.ProductFragment;
import com.dradenia.syndeca.mapper.ProductModelMapper;
import com.dradenia.syndeca.model.BarCodeProductModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.service.SyndecaDataService;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class ProductScreensTest {

    ProductActivity product;

    @Before
    public void openSparkleTee() throws Exception {
        TestApp.startServer();
        product = TestApp.openProductDetail();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    @Test
    public void productActivityShowsTheProductsTitleAndPrice() {
        // The price view holds the label and the currency sign together with the number, so the
        // whole string is compared.
        assertEquals("Sparkle Tee - Pink", ((TextView) product.findViewById(R.id.fragment_product_title)).getText().toString());
        assertEquals("Price: $24.99", ((TextView) product.findViewById(R.id.fragment_product_original_price)).getText().toString());
    }

    @Test
    public void sharingAProductSendsItsNameAndLink() throws Exception {
        // share pops the intent it reads, so each call sees only what its own share click started.
        String text = share(product);
        assertTrue(text, text.startsWith("Sparkle Tee - Pink http://store.example/p/tee-sparkle?color=pink&synu="));

        // A second screen, opened with openProductDetail(1, false), is expected to share the bare
        // name and a link with no colour parameter, unlike the pink variant above.
        String withoutVariants = share(TestApp.openProductDetail(1, false));
        assertTrue(withoutVariants, withoutVariants.startsWith("Sparkle Tee http://store.example/p/tee-sparkle?"));
    }

    /**
     * Returns the text that the given screen shares. onCreatePanelMenu fills the RoboMenu from the
     * activity so that findItem can reach the share item. Selecting that item must start a chooser
     * wrapping an ACTION_SEND intent, and that intent's EXTRA_TEXT is returned.
     */
    static String share(ProductActivity product) {
        Menu menu = new RoboMenu(product);
        product.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        product.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.product_share));

        Intent chooser = shadowOf(product).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void switchingBetweenASaleAndARegularVariantShowsEachOnesPrices() throws Exception {
        ProductActivity dress = TestApp.openProductDetail(2, true);
        TextView price = (TextView) dress.findViewById(R.id.fragment_product_original_price);
        GridView swatches = (GridView) dress.findViewById(R.id.fragment_product_swatch_picker);
        assertEquals("Price: $29.99", price.getText().toString());

        // performItemClick with a null view picks swatch position 1. Masking the paint flags gives
        // 0 only when the original price is not struck through for that variant.
        swatches.performItemClick(null, 1, 1);
        assertEquals(0, price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        // Picking position 0 must show both the sale price and the promo message.
        swatches.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, dress.findViewById(R.id.fragment_product_sale_price).getVisibility());
        assertEquals(View.VISIBLE, dress.findViewById(R.id.fragment_product_promo_message).getVisibility());
    }

    @Test
    public void aProductWithoutANumericPriceTakesItsListPriceOrNone() throws Exception {
        // Gift Card has no numeric price field, a price_list of 25.00 and an entity priced 20. The
        // mapped price is the list price, so the entity's 20 does not win.
        ProductModelMapper mapper = RoboGuice.getInjector(product.getApplication()).getInstance(ProductModelMapper.class);
        assertEquals("25.00", mapper.mapResponse(new JSONObject(
                "{\"id\":9,\"name\":\"Gift Card\",\"price_list\":\"25.00\",\"entities\":[{\"id\":91,\"price\":20}]}")).price);
        // With neither price field, price is an empty string rather than null.
        assertEquals("", mapper.mapResponse(new JSONObject("{\"id\":7,\"name\":\"Gift Wrap\"}")).price);
    }

    @Test
    public void aProductWithoutAPriceShowsAnEmptyPrice() {
        // Models built with no data, the plain one and the barcode one, both give an empty display
        // price.
        assertEquals("", new ProductModel().getDisplayPrice());
        assertEquals("", new BarCodeProductModel().getDisplayPrice());
    }

    @Test
    public void aProductLinkKeepsEveryPathSegmentAfterItsAnchor() {
        ProductModel tee = new ProductModel();
        // Worked case: the segments after look in the anchor #look/pink/large, that is
        // /pink/large, are moved onto the path before the query starts, giving /p/tee/pink/large
        // followed by a question mark.
        tee.productURL = "http://store.example/p/tee#look/pink/large";
        assertTrue(tee.getProductURL("", "").startsWith("http://store.example/p/tee/pink/large?"));
        // With nothing after look/, the link is expected to end at #look, with the trailing slash
        // dropped and no segment moved.
        tee.productURL = "http://store.example/p/tee#look/";
        assertTrue(tee.getProductURL("", "").endsWith("#look"));
    }

    @Test
    public void aTurnedProductScreenKeepsOneProductAndTheSdksScreenIgnoresAnEmptyQuantityAndKeepsItsImage() throws Exception {
        // A second screen is built from the first one's intent; setup brings it to resumed, and
        // recreate rebuilds it as a rotation would. The back stack must still hold exactly one
        // entry after the rebuild.
        ActivityController<ProductActivity> turned = Robolectric.buildActivity(ProductActivity.class, product.getIntent()).setup();
        assertEquals(1, turned.recreate().get().getSupportFragmentManager().getBackStackEntryCount());

        // A plain ProductFragment from the injector takes over the holder with the arguments of
        // the fragment already there. commitNow attaches it at once, so getView works on the
        // following lines.
        ProductFragment plain = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(ProductFragment.class);
        plain.setArguments(turned.get().getSupportFragmentManager().findFragmentById(R.id.product_activity_holder).getArguments());
        turned.get().getSupportFragmentManager().beginTransaction().replace(R.id.product_activity_holder, plain).commitNow();
        ((EditText) plain.getView().findViewById(R.id.fragment_product_quantity)).setText("");
        // With the quantity field emptied, both add buttons must leave the bag and the wish list
        // empty.
        plain.getView().findViewById(R.id.fragment_product_add_to_bag).performClick();
        plain.getView().findViewById(R.id.fragment_product_add_to_wish_list).performClick();
        SyndecaDataService data = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(SyndecaDataService.class);
        assertTrue(data.getBagItems().isEmpty() && data.getWishList().isEmpty());

        // The plain fragment's image pager must have pages before the recreate. The recreated
        // screen must then build pages of its own, the first one holding a loaded drawable.
        TestApp.await(() -> ((ViewGroup) plain.getView().findViewById(R.id.activity_product_image_pager)).getChildCount() > 0);
        ProductActivity again = turned.recreate().get();
        ViewGroup images = (ViewGroup) again.findViewById(R.id.activity_product_image_pager);
        TestApp.await(() -> images.getChildCount() > 0);
        assertNotNull(((ImageView) images.getChildAt(0).findViewById(R.id.fragment_product_image)).getDrawable());
    }
}
