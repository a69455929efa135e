package com.dradenia.syndeca.util;

/**
 * Interface which is used as a basis for various listeners
 */
public interface TaskListener<V> {
    /**
     * Each method runs on whichever thread called the matching notify method.
     */
    public void onCompletion(V result);
    public void onError(Throwable error);
    public void onProgress(float progress);
}
