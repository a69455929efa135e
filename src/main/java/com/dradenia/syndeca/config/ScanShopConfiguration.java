/*
 * Holds process-wide scan settings in one static instance that init creates and getInstance
 * returns, which is null before init and after destroy. The three-argument constructor first runs
 * the defaults chain, giving an empty guide map, debug on, CDN assets on and dev servers off. It
 * then stores the scan credentials and records the guide key under DEFAULT_KEY. getGuideKey picks
 * a guide for the device locale, and createRequest builds API URLs from the base path, that guide
 * key and a path, adding a debug flag. Static fields carry scan timing, the interstitial texts and
 * their sizes, and an overlay view.
 */
package com.dradenia.syndeca.config;

import android.widget.RelativeLayout;

import com.dradenia.syndeca.util.Logger;

import java.util.HashMap;
import java.util.Locale;

public class ScanShopConfiguration {

    public static  RelativeLayout overlayView;

    public static String DEFAULT_KEY = "DEFAULT_GUIDE_KEY";
    private static volatile ScanShopConfiguration smScanShopConfiguration;
    protected HashMap<String,String> guideKeys;
    public String basePath;
    public String version;
    public Boolean isDebug;
    public Boolean connectsToDevServers;
    public Boolean usesAssetsFromCDN;

    public static long scanRate = 1000;
    public static long timeToInterstitial = 5000;
    public static String interstitialDescription1 = "We haven't recognized anything yet.\n\nHow about we snap a picture instead?";
    public static String interstitialDescription2 = "";
    public static int interstitialTextSize1 = 14;
    public static int interstitialTextSize2 = 14;

    public String scanKey;
    public String scanSecret;

    private ScanShopConfiguration(String basePath, HashMap<String, String> guideKeys, String version, boolean isDebug, boolean connectsToDevServers, boolean usesAssetsFromCDN){
        this.basePath = basePath;
        this.guideKeys = guideKeys;
        this.version = version;
        this.isDebug = isDebug;
        this.connectsToDevServers = connectsToDevServers;
        this.usesAssetsFromCDN = usesAssetsFromCDN;
    }

    private ScanShopConfiguration(String guideKey, String scanKey, String scanSecret) {
        // The defaults constructor must run first so that guideKeys is a real map before
        // initializeGuides writes into it.
        this();
        // The secret is masked in the log, while the guide and scan keys are written in full.
        Logger.d(this.getClass().getSimpleName(), "constructor(" + guideKey + ", " + scanKey + ", ***)");
        this.scanKey = scanKey;
        this.scanSecret = scanSecret;
        initializeGuides(guideKey);
    }

    private ScanShopConfiguration(){
        this("http://cdn-api.catalog.example/v1/rest/", new HashMap<String,String>(),"",true, false, true);
    }

    public static void init(String guideKey, String scanKey, String scanSecret) {
        Logger.d(ScanShopConfiguration.class.getSimpleName(), "init(" + guideKey + ", " + scanKey + ", ***)");
        // Only the first call builds the instance, and later calls with other keys are ignored
        // until destroy clears it.
        if(smScanShopConfiguration == null){
            smScanShopConfiguration = new ScanShopConfiguration(guideKey, scanKey, scanSecret);
        }
    }

    public static ScanShopConfiguration getInstance() {
        return smScanShopConfiguration;
    }

    public void initializeGuides(String guideKey){
        // Overwrites any earlier default, so calling this again changes which guide every
        // unmatched locale uses.
        this.guideKeys.put(DEFAULT_KEY,guideKey);
    }

    public String getGuideKey() {
        Locale loca = Locale.getDefault();
        // Locale.toString gives forms like "en_US", lowercased to "en_us", so any locale entries
        // in guideKeys must use that lowercase language_country form to match.
        String localeKey = loca.toString().toLowerCase();
        Logger.d(this.getClass().getSimpleName(), "Locale:" + localeKey);

        if (this.guideKeys.containsKey(localeKey)) {
            return this.guideKeys.get(localeKey);
        }
        else{
            // Falling back is silent for en_us and logged for every other unmatched locale.
            if(!localeKey.equals("en_us")){
                Logger.d(this.getClass().getSimpleName(),"Could not find guide for locale, using default instead:"+localeKey);
            }
            return this.guideKeys.get(DEFAULT_KEY);
        }
    }

    public String getBaseUrl() {
        return "http://foo/bar/baz";
    }

    public boolean isHomeUrl(String url) {
        String baseUrl = this.getBaseUrl();
        return url.contains(baseUrl);
    }

    public String createRequest(String path) {
        StringBuilder url = new StringBuilder();
        url.append(this.basePath);
        url.append("guide/");
        url.append(this.getGuideKey());
        url.append("/");
        url.append(path);
        if (this.isDebug) {
            // For path "items?x=1", "?" is at index 5, so "&debug=1" is appended. For "items", the
            // code appends "?&debug=1", giving base + "guide/" + key + "/items?&debug=1". A path
            // starting with "?" has index 0 and also takes this second branch.
            if (path.indexOf("?") > 0) {
                url.append("&debug=1");
            } else {
                url.append("?&debug=1");
            }
        }
        Logger.d(this.getClass().getSimpleName(), "createRequest(" + path + ")\nUrl: " + url.toString());
        return url.toString();
    }

    public String getScanKey() {
        return scanKey;
    }

    public String getScanSecret() {
        return scanSecret;
    }

    /**
     * Clears the shared instance rather than this object, so getInstance returns null until init
     * builds a new one.
     */
    public void destroy() {
        smScanShopConfiguration = null;
    }
}
