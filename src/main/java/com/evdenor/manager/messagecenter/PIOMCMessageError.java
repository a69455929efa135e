package com.evdenor.manager.messagecenter;

/**
 * Why fetching a message center's messages failed; ERROR_INVALID_RESPONSE_STATUS carries the
 * server's status text as its description.
 */
public enum PIOMCMessageError {
    ERROR_INVALID_URL,
    ERROR_EMPTY_RESPONSE,
    ERROR_INVALID_PAYLOAD,
    ERROR_MAX_RETRY_COUNT_REACHED,
    ERROR_INVALID_RESPONSE_STATUS;

    private String errorDescription;

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}
