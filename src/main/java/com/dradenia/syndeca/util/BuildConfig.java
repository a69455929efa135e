package com.dradenia.syndeca.util;

/**
 * Holds the debug flag.
 */
public class BuildConfig {
    public static boolean SYNDECA_DEBUG = true;
}
