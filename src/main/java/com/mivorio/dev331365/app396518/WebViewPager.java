package com.mivorio.dev331365.app396518;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The item screen's pager of web pages (R.id.pager). ViewPager itself lets a page's WebView scroll
 * sideways as far as it can before the page turns.
 */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
