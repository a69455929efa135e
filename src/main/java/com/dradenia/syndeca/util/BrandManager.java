package com.dradenia.syndeca.util;

import android.content.Context;

/**
 * This is a singleton class to make a mark whether the brand is MK or not.
 */
public class BrandManager {
    public Context context;

    private static BrandManager manager;

    public static BrandManager getManager() {
        // The instance is created on first call and the same one is returned afterwards.
        if (manager == null)
            manager = new BrandManager();

        return manager;
    }


    private boolean isMK = false;

    public void setMK(boolean is) {
        isMK = is;
    }

    public boolean getMK() {
        return isMK;
    }

}
