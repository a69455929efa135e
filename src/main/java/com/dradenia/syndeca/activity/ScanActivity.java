/*
 * Runs a scan flow for a caller, which passes a ResultReceiver under "listener" in the launching
 * intent. onCreate starts the image-recognition SDK and sets its cloud collection from the
 * configured scan key. On the very first launch, tracked in shared preferences, it shows the
 * injected ScanFragment; on later launches it goes straight to the camera. The camera activity's
 * result comes back to onActivityResult, which, by result type, shows a selection fragment or a
 * product fragment, or forwards a QR URL. The ScanEventListener callbacks send the user's choice
 * or an error through the receiver and close the activity.
 */
package com.dradenia.syndeca.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.craftar.CraftARCloudRecognition;
import com.craftar.CraftARError;
import com.craftar.CraftARSDK;
import com.craftar.ImageRecognition;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.SyndecaApplication;
import com.dradenia.syndeca.SyndecaScanShop;
import com.dradenia.syndeca.config.ScanShopConfiguration;
import com.dradenia.syndeca.fragment.ScanFragment;
import com.dradenia.syndeca.fragment.ScanSelectionFragment;
import com.dradenia.syndeca.fragment.ScanShopProductFragment;
import com.dradenia.syndeca.interfaces.ScanEventListener;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.ElementModel;
import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.model.SyndecaModel;
import com.dradenia.syndeca.scanner.ScannerResult;
import com.dradenia.syndeca.tracking.TrackingService;
import com.dradenia.syndeca.util.DeviceDisplay;
import com.dradenia.syndeca.util.Logger;

import roboguice.RoboGuice;

public class ScanActivity extends BaseActivityWithFragment implements
        ScanEventListener, ImageRecognition.SetCollectionListener {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int PERMISSION_REQUEST_CAMERA = 1;

    /**
     * Serves three purposes: the request code for the camera activity, the result code tested in
     * onActivityResult, and the code sent to the caller's receiver on success.
     */
    public static final int RESULT_SUCCESS = 1;

    public static final int RESULT_ERROR = -1;


    @Inject
    protected Injector injector;

    @Inject
    protected ScanFragment scanFragment;

    @Inject
    protected TrackingService trackingService;

    public static final boolean hasShownGoButton = true;

    /**
     * Static, so every instance shares it. It is overwritten with the configured scan key on each
     * onCreate.
     */
    public static String COLLECTION_TOKEN;

    /**
     * Cloud recognition singleton. onCreate hands it the collection token, with this activity as
     * the listener for the outcome.
     */
    CraftARCloudRecognition mCloudIR;

    int mCatalogID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // The editor is created on every launch, but it is committed only on the first one.
        SharedPreferences preferences = SyndecaApplication.getContext().getSharedPreferences("MyPreferences", MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        // Defaults to false when the key is unset, so a fresh install shows the scan fragment
        // once.
        boolean hasShownInterstitial = preferences.getBoolean("has_shown_interstitial", false);


        COLLECTION_TOKEN = ScanShopConfiguration.getInstance().getScanKey();


        Logger.d(this.getClass().getSimpleName(), "onCreate");

        setContentView(R.layout.activity_scan);


        // The SDK is initialised before the cloud recognition instance is fetched and given the
        // collection. The outcome arrives later in collectionReady or setCollectionFailed.
        CraftARSDK.Instance().init(getApplicationContext());

        mCloudIR = CraftARCloudRecognition.Instance();

        mCloudIR.setCollection(COLLECTION_TOKEN, this);

        // Fallback for when field injection has not run. It fetches the injector from the
        // application context and resolves the two other injected fields from it.
        if (injector == null) {
            injector = RoboGuice.getInjector(SyndecaApplication.getContext());

            trackingService = injector.getInstance(TrackingService.class);

            scanFragment = injector.getInstance(ScanFragment.class);
        }

        // Phones are locked to portrait; other devices keep their default orientation.
        if (DeviceDisplay.isPhone(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Runs only on a fresh start. After recreation, the fragment manager restores the shown
        // fragment and the camera is not launched again.
        if (savedInstanceState == null) {

            if (!hasShownInterstitial) {


                // The flag is stored before the fragment is shown, so later launches skip straight
                // to the camera even if this one is interrupted. commit() writes synchronously.
                editor.putBoolean("has_shown_interstitial", true);

                editor.commit();


                showFragment(R.id.scan_fragment_container, scanFragment);
            } else {

                // Returning users go through the permission check straight to the camera.
                onScanButtonClicked();
            }
            
        }
    }

    @Override
    public void collectionReady() {

        Log.e("collectionReady","Collection token was set");
    }

    @Override
    public void setCollectionFailed(CraftARError error) {
        // Two toasts appear: one with the SDK's error code and message, then a generic one.
        Toast.makeText(getApplicationContext(), "setCollection failed! (" + error.getErrorCode() + "):" + error.getErrorMessage(), Toast.LENGTH_SHORT).show();
        Log.e("setCollectionFailed","SetCollectionFailed");

        Toast error_loading = Toast.makeText(getApplicationContext(), "Error loading", Toast.LENGTH_SHORT);

        error_loading.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {



        Logger.d(this.getClass().getSimpleName(), "onActivityResult(" + requestCode + ", " + resultCode + ")");

        // A success code with null data does nothing, and the activity stays as it is.
        if (resultCode == RESULT_SUCCESS) {
            if (data != null) {

                // Parcelable extra under "result", supplied by CameraImageRecognitionActivity.
                ScannerResult scannerResult = data.getParcelableExtra("result");

                if (scannerResult == null) {

                    // A success result without a parcelable "result" restarts the camera.
                    onScanButtonClicked();

                } else if (scannerResult.mType == Integer.MIN_VALUE) {
                    // An mType of Integer.MIN_VALUE selects the selection fragment. Its "auto"
                    // flag comes from the launching intent and defaults to true when that extra is
                    // absent.
                    Intent intent = getIntent();

                    if (intent != null) {
                        showFragment(R.id.scan_fragment_container, ScanSelectionFragment.newInstance(scannerResult, intent.getBooleanExtra("auto", true)));
                    }
                    else {
                        showFragment(R.id.scan_fragment_container, ScanSelectionFragment.newInstance(scannerResult, true));
                    }

                } else if (scannerResult.mType == 4) {

                    // Type 4 with a URL reports TYPE_QR and the URL to the receiver, then
                    // finishes. Type 4 without a URL shows nothing and leaves the activity open.
                    if(scannerResult.mUrl != null) {

                        Intent intent = getIntent();
                        Log.d("Scan Activity", "QR Code URL");
                        if (intent != null) {

                            ResultReceiver receiver = intent.getParcelableExtra("listener");

                            Bundle bundle = new Bundle();

                            // The type is stored boxed here, while onBackPressed uses putInt for
                            // the same key. Either form reads back with getInt.
                            bundle.putSerializable("type", SyndecaScanShop.ScanShopListener.TYPE_QR);

                            bundle.putSerializable("url",scannerResult.mUrl );

                            receiver.send(RESULT_SUCCESS, bundle);

                            Log.d("DID SEND URL", scannerResult.mUrl);
                        }

                        finish();
                        
                    }

                } else {
                    // Any other type is shown as a product for the scanned result.
                    showFragment(R.id.scan_fragment_container, ScanShopProductFragment.newInstance(scannerResult));
                }

            }
        } else if (resultCode == RESULT_ERROR) {
            // The error string from the result data is forwarded with RESULT_ERROR. Unlike
            // onError, this branch leaves the activity open.
            Intent intent = getIntent();

            if (intent != null) {
                ResultReceiver receiver = intent.getParcelableExtra("listener");

                String error = data.getStringExtra("error");

                Bundle bundle = new Bundle();
                bundle.putString("error", error);

                receiver.send(RESULT_ERROR, bundle);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled camera closes the scan flow without notifying the receiver.
            finish();
        } else {
            // Any other result code relaunches the camera through the permission check.
            onScanButtonClicked();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {

        Logger.d(this.getClass().getSimpleName(), "onBackPressed");

        // Tracking is flushed before it is stopped. The caller is then told TYPE_NONE with the
        // success code, before the default handling finishes the activity.
        trackingService.fireTrackingManually();

        trackingService.stopTracking();

        Intent intent = getIntent();

        if (intent != null) {
            ResultReceiver receiver = intent.getParcelableExtra("listener");

            Bundle bundle = new Bundle();
            bundle.putInt("type", SyndecaScanShop.ScanShopListener.TYPE_NONE);

            receiver.send(RESULT_SUCCESS, bundle);
        }

        super.onBackPressed();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false here and in onCreateOptionsMenu keeps the inflated scan menu from ever
        // being displayed.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scan, menu);
        return false;
    }

    @Override
    public void onScanButtonClicked() {

        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
            Intent sendingIntent = new Intent(ScanActivity.this,
                    CameraImageRecognitionActivity.class);

            // The camera's outcome comes back to onActivityResult with this request code, 1. That
            // is the same number as the permission request code, but the two travel through
            // separate callbacks.
            startActivityForResult(sendingIntent, RESULT_SUCCESS);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            // An empty array, as after a cancelled request, or a denial leaves the screen
            // unchanged and sends nothing to the receiver.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent sendingIntent = new Intent(ScanActivity.this,
                        CameraImageRecognitionActivity.class);

                startActivityForResult(sendingIntent, RESULT_SUCCESS);
            }
        }
    }

    @Override
    public void onLinksSelected(int syndecaModelType, ElementModel model) {

        // model must be non-null, since its ID is logged before the URL is checked.
        Log.d("SA Did select link", model.ID);

        // Only TYPE_LINK with a URL opens an ACTION_VIEW intent; any other selection is ignored
        // and the activity stays open.
        if(syndecaModelType == SyndecaScanShop.ScanShopListener.TYPE_LINK && model.url != null) {
            Log.d("Link", model.url);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.url));
            startActivity(browserIntent);
        }

    }

    /**
     * Reports the selection with its type, without a catalog, then closes.
     */
    @Override
    public void onItemsSelected(int syndecaModelType, SyndecaModel model) {


        Intent intent = getIntent();
        if (intent != null) {
            ResultReceiver receiver = intent.getParcelableExtra("listener");

            Bundle bundle = new Bundle();

            bundle.putSerializable("result", model);
            bundle.putInt("type", syndecaModelType);

            receiver.send(RESULT_SUCCESS, bundle);
        }

        finish();
    }

    /**
     * Same as the two-argument overload, but it also puts the catalog in the bundle under
     * "catalog".
     */
    @Override
    public void onItemsSelected(int syndecaModelType, SyndecaModel model, CatalogModel catalogModel) {

        Intent intent = getIntent();
        if (intent != null) {
            ResultReceiver receiver = intent.getParcelableExtra("listener");

            Bundle bundle = new Bundle();

            bundle.putSerializable("result", model);
            bundle.putSerializable("catalog", catalogModel);
            bundle.putInt("type", syndecaModelType);

            receiver.send(RESULT_SUCCESS, bundle);
        }

        finish();
    }

    @Override
    public void onTitleSelected(int syndecaModelType, SyndecaModel model) {

        // Only logs; the activity stays open.
        Logger.d("onTitleSelected", "didClickTheTitle");
    }

    @Override
    public void onPageSelected(PageModel pageModel, CatalogModel catalogModel) {

        Intent intent = getIntent();

        Log.d("Scan Activity", "On Page Selected");

        // catalogModel must be non-null here, as its ID is read before the intent is checked.
        Log.d("Catalog", catalogModel.ID);

        if (intent != null) {
            ResultReceiver receiver = intent.getParcelableExtra("listener");

            Bundle bundle = new Bundle();

            // Unlike item selections, this bundle has no "type" entry; it carries "page" and
            // "catalog".
            bundle.putSerializable("page", pageModel);
            bundle.putSerializable("catalog", catalogModel);

            receiver.send(RESULT_SUCCESS, bundle);

            Log.d("DID SEND CATALOG", catalogModel.ID);
        }

        finish();
    }

    @Override
    public void onError(String errorMsg) {
        Intent intent = getIntent();

        if (intent != null) {
            ResultReceiver receiver = intent.getParcelableExtra("listener");

            Bundle bundle = new Bundle();
            bundle.putString("error", errorMsg);

            // Sends RESULT_ERROR and then closes. The error branch of onActivityResult, by
            // contrast, keeps the activity open.
            receiver.send(RESULT_ERROR, bundle);
        }

        finish();
    }
}
