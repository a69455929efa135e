package com.dradenia.syndeca.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off, e.g. while a page is zoomed. The two notifications
 * are local broadcast actions that ask the pager's owner to turn paging off or on.
 */
public class DisableViewPager extends ViewPager {

    public static final String VIEW_PAGER_DISABLE_NOTIFICATION = "com.dradenia.syndeca.VIEW_PAGER_DISABLE";
    public static final String VIEW_PAGER_ENABLE_NOTIFICATION = "com.dradenia.syndeca.VIEW_PAGER_ENABLE";

    private boolean pagingEnabled = true;

    public DisableViewPager(Context context) {
        super(context);
    }

    public DisableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    public boolean getPagingEnabled() {
        return pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
