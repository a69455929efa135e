package com.dradenia.justice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.Window;
import android.widget.TextView;

import com.dradenia.syndeca.R;
import com.dradenia.syndeca.activity.ProductActivity;
import com.dradenia.syndeca.model.BarCodeProductModel;
import com.dradenia.syndeca.model.ProductModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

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
        assertEquals("Sparkle Tee - Pink", ((TextView) product.findViewById(R.id.fragment_product_title)).getText().toString());
        assertEquals("Price: $24.99", ((TextView) product.findViewById(R.id.fragment_product_original_price)).getText().toString());
    }

    @Test
    public void sharingAProductSendsItsNameAndLink() {
        Menu menu = new RoboMenu(product);
        product.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        product.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.product_share));

        Intent chooser = shadowOf(product).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Sparkle Tee - Pink http://store.example/p/tee-sparkle?color=pink&synu="));
    }

    @Test
    public void aProductWithoutAPriceShowsAnEmptyPrice() {
        assertEquals("", new ProductModel().getDisplayPrice());
        assertEquals("", new BarCodeProductModel().getDisplayPrice());
    }

    @Test
    public void aProductLinkKeepsEveryPathSegmentAfterItsAnchor() {
        ProductModel tee = new ProductModel();
        tee.productURL = "http://store.example/p/tee#look/pink/large";
        assertTrue(tee.getProductURL("", "").startsWith("http://store.example/p/tee/pink/large?"));
        tee.productURL = "http://store.example/p/tee#look/";
        assertTrue(tee.getProductURL("", "").endsWith("#look"));
    }
}
