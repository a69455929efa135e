/*
 * Shows a single product screen. On first creation it reads a product and a catalog from the
 * launching intent's extras and hands them to an injected product fragment as arguments. It then
 * places that fragment in the holder view, with slide animations, on the back stack. The lifecycle
 * overrides set a flag that is true only from onPostResume until the next pause.
 */
package com.dradenia.syndeca.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.fragment.BaseProductFragment;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.util.Logger;

public class ProductActivity extends SyndecaRoboFragmentActivity {
    @Inject
    Injector injector;

    /**
     * Trace of a normal start: onCreate sets true, onStart and onResume set false, onPostResume
     * sets true again. onPause, onStop and onDestroy each set it back to false.
     */
    private Boolean isSafeToCommit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be in place before the transaction, because replace targets
        // product_activity_holder inside it.
        setContentView(R.layout.activity_product_scan);

        isSafeToCommit = true;

        Bundle extras = getIntent().getExtras();


        // Without extras the holder stays empty and no fragment is added; a recreated activity gets
        // its fragment back from the saved state.
        if (extras != null && savedInstanceState == null) {

            // A missing key yields null, which is passed on to the fragment as is. An extra of
            // another type fails this cast with ClassCastException.
            ProductModel pm = (ProductModel) extras.getSerializable("product");

            CatalogModel cm = (CatalogModel) extras.getSerializable("catalog");

            ProductModel serializable = (ProductModel) extras.getSerializable("product");

            // The injector picks the concrete class bound to BaseProductFragment, so the subclass
            // shown depends on the Guice bindings.
            BaseProductFragment productFragment = injector.getInstance(BaseProductFragment.class);

            Bundle dataBundle = new Bundle();

            // The argument keys differ from the intent's "product" and "catalog" keys. Anything
            // reading these arguments must use the two keys written here.
            dataBundle.putSerializable("PRODUCT_MODEL_KEY", pm);

            dataBundle.putSerializable("CATALOG_MODEL_KEY", cm);

            productFragment.setArguments(dataBundle);

            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

            // The first pair animates this replace; the second pair runs when the back stack entry
            // is popped.
            trans.setCustomAnimations (R.anim.slide_in_left, R.anim.slide_out_left,
                                       R.anim.slide_in_right, R.anim.slide_out_right);


            trans.replace (R.id.product_activity_holder, productFragment);

            // Because of the back stack entry, the first back press pops the fragment and leaves
            // the holder empty. A second press finishes the activity.
            trans.addToBackStack (null);

            trans.commit();
        }


    }

    @Override
    public void onBackPressed() {

        Logger.d (getClass().getSimpleName(), "onBackPressed");

        // The default handling pops the fragment back stack before it finishes the activity.
        super.onBackPressed();
    }

    @Override
    protected void onStop() {

        isSafeToCommit = false;

        super.onStop();
    }

    @Override
    protected void onStart() {

        super.onStart();

        isSafeToCommit = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {

        isSafeToCommit = false;

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        isSafeToCommit = false;

        super.onPause();
    }

    @Override
    protected void onResume() {

        isSafeToCommit = false;

        super.onResume();
    }

    @Override
    protected void onPostResume() {

        isSafeToCommit = true;

        super.onPostResume();
    }
}
