package com.evdenor.manager.messagecenter;

import android.content.Context;

import com.evdenor.manager.EvdeNorConfig;

/**
 * Fetches the messages of a message center; the listener gets them, or why they could not be had.
 */
public final class PIOMessageCenter {

    private PIOMessageCenter() {
    }

    public static void fetchMessages(Context context, String messageCenterName, PIOMCMessageListener listener) {
        new PIOMCMessageHandlerTask(context, new EvdeNorConfig(), messageCenterName, listener).execute();
    }
}
