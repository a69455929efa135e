/*
 * Keeps a list of TaskListener objects and passes each completion, error or progress report to
 * every registered listener, in the order they were added. It runs no task itself, so its owner
 * must call completed, error and progress.
 */
package com.dradenia.syndeca.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class which notifies listeners about task progress
 */
public class ListenableFutureTask<V> {
    private List<TaskListener> listeners = new ArrayList<TaskListener>();

    public void addListener(TaskListener toAdd) {
        listeners.add(toAdd);
    }

    public void removeListener(TaskListener toRemove){ listeners.remove(toRemove); }

    public void completed(V result){
        for (TaskListener listener : listeners){
            listener.onCompletion(result);
        }
    }

    public void error(Throwable e){
        for (TaskListener listener : listeners){
            listener.onError(e);
        }
    }


    public void progress(float progress){
        for (TaskListener listener : listeners){
            listener.onProgress(progress);
        }
    }


}
