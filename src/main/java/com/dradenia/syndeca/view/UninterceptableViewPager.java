package com.dradenia.syndeca.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that, once it has claimed a drag and has more than one page, asks its parents not to
 * intercept the rest of that gesture. With a single page, the parents can still take the drag.
 */
public class UninterceptableViewPager extends ViewPager {

    public UninterceptableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs an adapter to be set, because getAdapter() is dereferenced directly.
     */
    public boolean hasMultipleItems() {
        return getAdapter().getCount() > 1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret =  super.onInterceptTouchEvent(ev);
        // Only when the pager itself took the event, so parents are not blocked while it is
        // ignoring the drag.
        if (ret && hasMultipleItems()) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = super.onTouchEvent(ev);
        if (ret && hasMultipleItems()) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return ret;
    }
}
