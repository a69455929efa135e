/*
 * Stand-in for the push service SDK's request types, which can't be had here; each names the
 * system property that holds its URL.
 */
package com.evdenor.manager.utils;

public enum EvdeNorHttpRequestType {
    TYPE_MESSAGE_CENTER("evdenor.messagecenter.url");

    public final String urlProperty;

    EvdeNorHttpRequestType(String urlProperty) {
        this.urlProperty = urlProperty;
    }
}
