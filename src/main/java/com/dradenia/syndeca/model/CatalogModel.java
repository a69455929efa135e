package com.dradenia.syndeca.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Catalog entity class
 */
public class CatalogModel extends SyndecaModel {
	public String buildNum;
	public String title;
	public List<PageModel> pages;
    public boolean isVertical;
    public String guideKey;
    public String trackingVars;
    public int pageWidth, pageHeight;
    public List<WidgetModel> widgets;
    /**
     * Transient, so it is left out when the catalog is serialized.
     */
    public transient boolean isOffline;
    public boolean isSharingEnabled;
    public String trackLinksAppend;
    public String key;
    public boolean forceSinglePage;
    
    /**
     * Both lists start empty, never null.
     */
    public CatalogModel() {
        this.pages = new ArrayList<PageModel>();
        this.widgets = new ArrayList<WidgetModel>();
    }

    /**
     * Appends the catalog's trackLinksAppend query, with the tracking vars filled in,
     * to the query of the given url. Returns the url unchanged if there is nothing to append.
     */
    public String createTrackingUrl(String prevUrl) {
        Uri u = Uri.parse(prevUrl);

        String existingQuery = u.getEncodedQuery();

        // Returns the given string as is, not a rebuilt Uri.
        if (trackLinksAppend == null || trackLinksAppend.isEmpty()) return prevUrl;

        // With trackLinksAppend "src={{catalog_var}}" and trackingVars "abc", this gives
        // "src=abc". An existing query "p=1" becomes "p=1&src=abc".
        String trackingQuery = trackLinksAppend.replace("{{catalog_var}}", trackingVars);

        Uri.Builder builder = u.buildUpon();

        if (existingQuery == null) {
            builder.encodedQuery(trackingQuery);
        } else {
            builder.encodedQuery(existingQuery + "&" + trackingQuery);
        }

        return builder.build().toString();
    }
}
