/*
 * Carries the base path, a locale-to-guide-key map, version and feature flags, and colours for the
 * vertical products holder, and is annotated as a Guice singleton. getGuideKey uses the same
 * lowercase locale lookup as ScanShopConfiguration and falls back to DEFAULT_KEY. The no-argument
 * constructor supplies an empty map with debug off and CDN assets on.
 */
package com.dradenia.syndeca.config;

import android.util.Log;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Locale;

@Singleton
public class SyndecaConfiguration {

    public static String DEFAULT_KEY = "DEFAULT_GUIDE_KEY";
    protected HashMap<String,String> guideKeys;
    public String basePath;
    public String version;
    public Boolean isDebug;
    public Boolean connectsToDevServers;
    public Boolean usesAssetsFromCDN;

    /**
     * Off unless a caller sets it after construction, since no constructor takes it.
     */
    public Boolean shouldShowWebPDP = false;

    // text color in the vertical products holder
    public int verticalProductsHolderTextViewColor = 0xFF000000;

    // background color of the vertical products holder
    public int verticalProductsHolderBackgroundColor = 0xFFFFFFFF;

    /**
     * Unlike the six-argument form, this one always turns debug off.
     */
    public SyndecaConfiguration(String basePath, HashMap<String,String> guideKeys, String version, boolean connectsToDevServers, boolean usesAssetsFromCDN){
        this.basePath = basePath;
        this.guideKeys = guideKeys;
        this.version = version;
        this.isDebug = false;
        this.connectsToDevServers = connectsToDevServers;
        this.usesAssetsFromCDN = usesAssetsFromCDN;
    }

    public SyndecaConfiguration(String basePath, HashMap<String,String> guideKeys, String version, boolean isDebug, boolean connectsToDevServers, boolean usesAssetsFromCDN){
        this.basePath = basePath;
        this.guideKeys = guideKeys;
        this.version = version;
        this.isDebug = isDebug;
        this.connectsToDevServers = connectsToDevServers;
        this.usesAssetsFromCDN = usesAssetsFromCDN;
    }

    public SyndecaConfiguration(){
        // The map starts empty, so getGuideKey returns null until a caller puts a DEFAULT_KEY or
        // locale entry into guideKeys.
        this("http://cdn-api.catalog.example/api/v1/rest", new HashMap<String,String>(),"",false, false, true);
    }

    public String getGuideKey() {
        Locale loca = Locale.getDefault();
        String localeKey = loca.toString().toLowerCase();
        Log.d(this.getClass().getSimpleName(), "Locale:" + localeKey);

        // Lookup uses the lowercased Locale.toString, for example "fr_fr" for France French.
        if (this.guideKeys.containsKey(localeKey)) {
            Log.d(this.getClass().getSimpleName(),this.guideKeys.get(localeKey));
            return this.guideKeys.get(localeKey);
        }
        else{
            // String.valueOf logs the text "null" when no default guide has been stored.
            Log.d(this.getClass().getSimpleName(),String.valueOf(this.guideKeys.get(DEFAULT_KEY)));
            if(!localeKey.equals("en_us")){
                Log.e(this.getClass().getSimpleName(),"Could not find guide for locale, using default instead:"+localeKey);

            }
            return this.guideKeys.get(DEFAULT_KEY);
        }
    }

    public String getBaseUrl() {
        return "http://foo/bar/baz";
    }

    /**
     * Plain substring test, so any URL that contains the base URL anywhere counts as home,
     * including with extra prefix or suffix.
     */
    public boolean isHomeUrl(String url) {
        String baseUrl = this.getBaseUrl();
        return url.contains(baseUrl);
    }
}
