/*
 * Base for classes that turn one item of type T into a View, holding the Context given at
 * construction for subclasses.
 */
package com.dradenia.syndeca.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class AbstractViewAdapter<T> {
    protected Context context;

    public AbstractViewAdapter(Context context) {
        super();
        this.context = context;
    }

    public abstract View adaptView(View convertView, ViewGroup viewGroup, T item);
}
