package com.evdenor.manager.messagecenter;

import java.util.List;

/**
 * Receives the messages of a message center, or why they could not be had.
 */
public interface PIOMCMessageListener {

    void onSuccess(String messageCenterName, List<PIOMCMessage> messages);

    void onFailure(String messageCenterName, PIOMCMessageError error);
}
