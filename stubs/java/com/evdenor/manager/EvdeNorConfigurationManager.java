/*
 * Stand-in for the push service SDK's configuration manager, which can't be had here. The URL of
 * each request type comes from a system property; the message center's is
 * "evdenor.messagecenter.url" (empty when unset).
 */
package com.evdenor.manager;

import android.content.Context;

import com.evdenor.manager.utils.EvdeNorHttpRequestType;

public enum EvdeNorConfigurationManager {
    INSTANCE;

    public String getURLForRequestType(Context context, EvdeNorHttpRequestType type, EvdeNorConfig config) {
        return System.getProperty(type.urlProperty, "");
    }
}
