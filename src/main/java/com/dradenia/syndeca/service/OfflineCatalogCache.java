/*
 * Stores catalogs on external storage for offline reading and reads them back as models.
 * downloadCatalog saves the issue JSON, then requests the catalog. It then chains one products
 * request per page through fetchCatalogPage. The last page hands every collected image URL to
 * DownloadImagesTask, which fills the image loader's disk cache and completes the future. Each
 * catalog lives in its own directory from getCatalogDirectoryPath, holding issue_model.json,
 * catalog_api_response.json and pages/N.json, with pages counted from 1. getOfflineIssues,
 * getCatalog and getProducts read those files back, and imagesToDownload is state shared by the
 * download callbacks.
 */
package com.dradenia.syndeca.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dradenia.syndeca.config.SyndecaConfiguration;
import com.dradenia.syndeca.mapper.CatalogModelMapper;
import com.dradenia.syndeca.mapper.IssueModelMapper;
import com.dradenia.syndeca.mapper.ProductModelMapper;
import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.IssueModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.util.ListenableFutureTask;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineCatalogCache implements CatalogCache{

    /**
     * Shared by all instances and asynchronous: its handlers run later, so downloadCatalog and
     * fetchCatalogPage return before any file from the network is written.
     */
    static AsyncHttpClient client = new AsyncHttpClient();
    public static String TAG = "OfflineCatalogCache";

    public static final String CATALOG_API_RESPONSE_JSON = "catalog_api_response.json";
    public static final String ISSUE_MODEL_JSON = "issue_model.json";

    public static final String PRODUCTS_API_RESPONSE_JSON = "products_api_response.json";

    @Inject
    Context context;

    @Inject Injector injector;

    /**
     * Used only for the offline image prefetch: images go to the disk cache and not to memory, and
     * RGB_565 takes two bytes per pixel instead of four for ARGB_8888, halving each decoded
     * bitmap.
     */
    DisplayImageOptions opts = new DisplayImageOptions.Builder()
            .cacheOnDisk(true).cacheInMemory(false)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.EXACTLY)
            .build();

    /**
     * Set to the loader singleton on each downloadCatalog call; DownloadImagesTask calls
     * ImageLoader.getInstance() itself rather than reading this field.
     */
    ImageLoader imageLoader;

    @Inject
    SyndecaConfiguration configuration;

    /**
     * Collects page image URLs, thumbnail URLs and each product's offline image URLs as responses
     * arrive, across every download made by this instance; the last page's handler copies it into
     * an array for DownloadImagesTask.
     */
    List<String> imagesToDownload = new ArrayList<String>();

    /**
     * Prefixes the configured base path. In debug mode a path holding '?' past its first character
     * gets '&debug=1' and any other path gets '?&debug=1', so '/a?coord_units=percent' ends in
     * '?coord_units=percent&debug=1' and '/x' becomes '/x?&debug=1'.
     */
    protected String createRequest(String path) {
        StringBuilder sb = new StringBuilder();
        sb.append(configuration.basePath);
        sb.append(path);
        if(configuration.isDebug){
            if(path.indexOf("?") > 0){
                sb.append("&debug=1");
            }
            else{
                sb.append("?&debug=1");
            }
        }
        return sb.toString();
    }


    @Override
    public List<IssueModel> getOfflineIssues(String guideKey) {

        // Builds one offline issue per catalog directory whose path contains guideKey; a missing
        // catalogs directory gives an empty list.
        ArrayList<IssueModel> retVal = new ArrayList<IssueModel>();

        File allCatalogsDir = new File(getCatalogsDirectory());
        if(allCatalogsDir.exists()){
            for(File catalogDir : allCatalogsDir.listFiles()){
                // This is a substring test on the full path, so the key matches wherever it
                // appears, not only in the guide part before '--'.
                if(catalogDir.getPath().contains(guideKey)){
                    File[] matchingFiles = catalogDir.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.equalsIgnoreCase(ISSUE_MODEL_JSON);
                        }
                    });
                    // A matching directory without exactly one issue file (the name is compared
                    // case-insensitively) throws and ends the whole listing.
                    if(matchingFiles.length != 1){
                        throw new AssertionError("Error in cache: could not find the issue model json");
                    }

                    try {
                        File issueJSON = matchingFiles[0];
                        IssueModelMapper modelMapper = new IssueModelMapper();
                        String issueString = FileUtils.readFileToString(issueJSON, "UTF-8");
                        IssueModel model = modelMapper.mapResponse(new JSONObject(issueString));
                        // Flags the model as read from disk rather than from the network.
                        model.isOffline = true;
                        retVal.add(model);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        return retVal;
    }

    @Override
    public boolean isCatalogAvailable(String guideKey, String catalogKey) {
        String dirPath = getCatalogDirectoryPath(guideKey, catalogKey);
        File catalogDir = new File(dirPath);
        // Checks for the saved catalog response, which getCatalog reads. downloadCatalog creates the
        // directory and the issue file first, so those alone don't count as available.
        return (new File(catalogDir, CATALOG_API_RESPONSE_JSON).exists());
    }

    @Override
    public CatalogModel getCatalog(String guideKey, IssueModel issue) {

        // Returns null when the catalog directory is missing or the saved response can't be read
        // or parsed; an existing directory without the response file throws instead.
        File catalogDir = new File(getCatalogDirectoryPath(guideKey, issue.ID));
        if(catalogDir.exists()){
            File[] matchingFiles = catalogDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.equalsIgnoreCase(CATALOG_API_RESPONSE_JSON);
                }
            });
            if(matchingFiles.length != 1){
                throw new AssertionError("Error in cache: could not find the catalog api json");
            }

            try {
                File catalogAPIFile = matchingFiles[0];
                CatalogModelMapper modelMapper = injector.getInstance(CatalogModelMapper.class);
                String catalogAPI = FileUtils.readFileToString(catalogAPIFile, "UTF-8");
                CatalogModel model = modelMapper.mapResponse(new JSONObject(catalogAPI));
                model.isOffline = true;
                return model;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public List<ProductModel> getProducts(String guideKey, String catalogId, int pageStart, int pageEnd) {
        ArrayList<ProductModel> retVal = new ArrayList<ProductModel>();
        Log.d(TAG,"Retrieving cached products for pages:" + pageStart + "-" + pageEnd);
        // Page files are named by page number, as fetchCatalogPage writes them.
        File pagesDir = new File(getCatalogDirectoryPath(guideKey, catalogId) + File.separator + "pages");
        ProductModelMapper mapper = injector.getInstance(ProductModelMapper.class);

        // The range is inclusive and products are appended in page order: pages 2 to 3 read 2.json
        // then 3.json, and a pageStart above pageEnd returns an empty list.
        for(int i=pageStart;i<=pageEnd;i++){
           final int k = i;
           File[] matchingFiles = pagesDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.equalsIgnoreCase(Integer.toString(k) + ".json");
                }
            });

            // A missing page file throws rather than returning the products gathered so far.
            if(matchingFiles.length != 1){
                throw new AssertionError("Error in cache: could not find the products on page:" + Integer.toString(i));
            }
            try {
                File pageJSON = matchingFiles[0];
                String productsString = FileUtils.readFileToString(pageJSON, "UTF-8");
                JSONArray productsArray = new JSONArray(productsString);
                for(int j=0;j<productsArray.length();j++){
                    JSONObject prod = productsArray.getJSONObject(j);
                    retVal.add(mapper.mapResponse(prod));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return retVal;
    }

    @Override
    public void downloadCatalog(final String guideKey, final IssueModel issue, final ListenableFutureTask future) {
        imageLoader = ImageLoader.getInstance();

        String dirPath = getCatalogDirectoryPath(guideKey, issue.ID);
        File catalogDir = new File(dirPath);

        // Creates the catalog directory before any file is written into it; the pages subdirectory
        // is made later, in the catalog response handler.
        if(!catalogDir.exists()){
            catalogDir.mkdirs();
        }

        try {
            // getOfflineIssues lists catalogs by this file. If writing it fails, an error goes to
            // the future, but the catalog request below is still sent.
            FileWriter fw = new FileWriter(getCatalogIssueJSONPath(guideKey, issue.ID));
            fw.write(issue.jsonValuesString);
            fw.flush();
            fw.close();
            Log.d(TAG,"SUCCESS - saving issue model to disk");
        } catch (IOException e) {
            Log.e(TAG,"Error saving the Issue Model to disk");
            e.printStackTrace();
            future.error(e);
        }

        // Example: guide 'g', issue ID '5' and build 3 give
        // '/guide/g/catalog/5/build/3?coord_units=percent' before createRequest adds the base
        // path.
        String catalogRequest = createRequest("/guide/" + guideKey + "/catalog/" + issue.ID + "/build/" + issue.buildNum+ "?coord_units=percent");
        Log.d(TAG,"Catalog Request:" + catalogRequest);
        client.get(catalogRequest, new JsonHttpResponseHandler(){

            public void onSuccess(int statusCode, Header[] headers, JSONObject response){
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.d(TAG, "SUCCESS - received response for Catalog Request");
                    String responsePath = getCatalogApiResultPath(guideKey, issue.ID);
                    Log.d(TAG,"save path catalog:" + responsePath);
                    // Once this file exists, isCatalogAvailable reports true, even while pages and
                    // images are still downloading.
                    FileWriter fileWriter = new FileWriter(responsePath);
                    fileWriter.write(response.toString());
                    fileWriter.flush();
                    fileWriter.close();
                    Log.d(TAG,"SUCCESS - Saved response for Catalog Request");

                    JSONArray pages = response.getJSONArray("pages");
                    File pagesDir = new File(getCatalogDirectoryPath(guideKey, issue.ID) + File.separator + "pages");
                    if(!pagesDir.exists()){
                        pagesDir.mkdir();
                    }
                    Log.d(TAG,"SUCCESS - Started writing catalog page images");
                    // Only URLs are gathered here; nothing is downloaded until the last products
                    // page has been saved.
                    for(int i=0;i<pages.length();i++){
                        JSONObject page = pages.getJSONObject(i);
                        String imageURL = page.getString("image_url");
                        String thumbURL = page.getString("thumb_url");
                        imagesToDownload.add(imageURL);
                        imagesToDownload.add(thumbURL);
                    }
                    Log.d(TAG,"SUCCESS - Finished writing catalog page images");

                    // Each page's products are saved next, and the last page starts the images.
                    fetchCatalogPage(guideKey, issue, 1, pages.length(), future);

                } catch (IOException e) {
                    e.printStackTrace();
                    future.error(e);
                } catch (JSONException jsonE){
                    jsonE.printStackTrace();
                    future.error(jsonE);
                }
            }

            // An HTTP or network failure of the catalog request ends the download with an error,
            // and no page requests are made.
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                future.error(e);
            }
        });



        // Logged right after the request is queued, before any response arrives.
        Log.d(TAG,"Beginning download of Guide/Catalog: " + guideKey + " / " + issue.ID);
    }

    /**
     * Requests a single page each time (page_num=N-N) and recurses from its own success handler,
     * so pages are fetched one at a time in order. A failure on any page reports an error and
     * stops the chain, leaving the earlier page files on disk.
     */
    public void fetchCatalogPage(final String guideKey, final IssueModel issue, final int startPage, final int endPage, final ListenableFutureTask future){

        String productsRequest = createRequest("/guide/" + guideKey + "/catalog/" + issue.ID + "/build/" + issue.buildNum + "/product/query?page_num="+startPage+"-"+startPage);
        Log.d(TAG,"Product Query Request:" + productsRequest);
        final ProductModelMapper mapper = injector.getInstance(ProductModelMapper.class);

        client.get(productsRequest, new JsonHttpResponseHandler(){
            public void onSuccess(int statusCode, Header[] headers, JSONArray response){
                String responseBody = response.toString();
                try {
                    // Saved as pages/N.json, the file getProducts reads for page N.
                    String responsePath = getPageProductsApiResultPath(guideKey,issue.ID,startPage);

                    Log.d(TAG, "save path products:" + responsePath);
                    Log.d(TAG, "response length:" + responseBody.length());
                    FileWriter fileWriter = new FileWriter(responsePath);
                    fileWriter.write(responseBody);
                    fileWriter.flush();
                    fileWriter.close();
                    // Each product is mapped only to gather its offline image URLs; the mapped
                    // models are not kept.
                    JSONArray products = new JSONArray(responseBody);
                    for(int i=0;i<products.length();i++){
                        JSONObject prod = products.getJSONObject(i);
                        ProductModel pm = mapper.mapResponse(prod);
                        List<String> urls = pm.getOfflineImagesList();
                        for(String url : urls){
                            imagesToDownload.add(url);
                        }
                    }

                    // Pages fill the first half of the progress range: page 3 of 10 reports 3 / 10
                    // / 2 = 0.15, and the last page reports 0.5.
                    future.progress(((float)startPage) / endPage / 2.0f);

                    // Before the last page the next request is chained; on the last page the
                    // collected URLs are copied to an array and the image task starts.
                    if(startPage != endPage){
                        fetchCatalogPage(guideKey,issue,startPage+1,endPage,future);
                    }
                    else{
                        DownloadImagesTask downloadImagesTask = new DownloadImagesTask();
                        downloadImagesTask.future = future;
                        downloadImagesTask.execute(imagesToDownload.toArray(new String[imagesToDownload.size()]));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    future.error(e);
                } catch (IOException e) {
                    e.printStackTrace();
                    future.error(e);
                }
            }

            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                e.printStackTrace();
                future.error(e);
            }
        });
    }

    /**
     * Loads each URL synchronously on a background thread, then reports progress and completion
     * through the future on the UI thread.
     */
    public class DownloadImagesTask extends AsyncTask<String,Float,Object> {

        /**
         * Has to be set before execute, since both UI callbacks use it.
         */
        ListenableFutureTask future;

        @Override
        protected Object doInBackground(String... urls) {

            Log.d(TAG, "Starting to download images, total count:" + urls.length);
            for(int i =0;i<urls.length;i++){
                // With the shared options the image ends up in the disk cache; the returned bitmap
                // is discarded.
                ImageLoader.getInstance().loadImageSync(urls[i], opts);
                Log.d(TAG, "Downloaded image:" + i + ", " + urls[i]);
                // Reports i / count after image i loads, so 4 URLs give 0, 0.25, 0.5 and 0.75;
                // completion comes from onPostExecute.
                publishProgress((float)i / urls.length);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
            future.progress(values[0]);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Completes with no result once every URL has been attempted.
            future.completed(null);
        }
    }


    @Override
    public void removeCatalog(String guideKey, IssueModel issue, final ListenableFutureTask future) {
        Log.d(TAG,"Removing Guide/Catalog: " + guideKey + " / " + issue.ID);
        String dirPath = getCatalogDirectoryPath(guideKey, issue.ID);
        File catalogDir = new File(dirPath);
        deleteDirectory(catalogDir);
        future.completed(null);
    }

    //deletes recursively and deletes the catalog directory
    protected void deleteDirectory(File directory){
        // listFiles returns null for a plain file, which ends the recursion. Children are removed
        // first because File.delete fails on a non-empty directory.
        File[] children = directory.listFiles();
        if(children != null){
            for(File child : children){
                deleteDirectory(child);
            }
        }
        directory.delete();
    }

    /**
     * The catalogs root under the app's external files directory, on which every path below is
     * built.
     */
    protected String getCatalogsDirectory(){
        return context.getExternalFilesDir(null) + File.separator + "catalogs";
    }

    /**
     * Example: guide 'abc' and catalog '42' give '<external files>/catalogs/abc--42';
     * getOfflineIssues finds a guide's catalogs by its key appearing in this name.
     */
    protected String getCatalogDirectoryPath(String guideKey, String catalogKey){
        return getCatalogsDirectory() + File.separator + guideKey + "--" + catalogKey ;
    }

    protected String getCatalogImageCachePath(String guideKey, String catalogKey){
        return getCatalogDirectoryPath(guideKey,catalogKey) +  File.separator + "images" ;
    }

    protected String getCatalogIssueJSONPath(String guideKey, String catalogKey){
        return getCatalogDirectoryPath(guideKey,catalogKey) +  File.separator + ISSUE_MODEL_JSON ;
    }

    protected String getCatalogApiResultPath(String guideKey, String catalogKey){
        return getCatalogDirectoryPath(guideKey,catalogKey) +  File.separator + CATALOG_API_RESPONSE_JSON;
    }

    protected String getPageProductsApiResultPath(String guideKey, String catalogKey, int pageNum){
        return getCatalogDirectoryPath(guideKey, catalogKey) + File.separator + "pages" + File.separator + Integer.toString(pageNum) + ".json";
    }
}
