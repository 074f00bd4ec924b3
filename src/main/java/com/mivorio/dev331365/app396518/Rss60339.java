/*
 * Configures RSSActivityBase for one feed: the base class calls these hooks for the feed URL and
 * title from string resources, grid layout numbers, theme, detail screen and up navigation. The
 * activity adds pull-to-refresh, whose listener asks the base class to reload, and maps the base
 * class's showProgress and resetRefreshing onto that spinner. Item binding utils and the parent
 * checker are static and shared by every instance of this class.
 */
package com.mivorio.dev331365.app396518;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss60339 extends RSSActivityBase {
    /**
     * Created lazily by the first getItemBindingUtils call and then reused by all instances.
     */
    private static DefaultItemBindingUtils itemBindingUtils;
    private static MivorioActivity.ParentChecker parentChecker =  new MivorioActivity.ParentChecker();

    ////////////////////////////////////////////////////////////////
    // Utilities
    //
    private SwipeRefreshLayout swipeRefresh;
    //
    ////////////////////////////////////////////////////////////////

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_main);
    }

    @Override
    protected final int getOpenMode() { return viewStyle; }
    /**
     * Returned by getOpenMode; every instance starts with OPEN_BROWSER.
     */
    int viewStyle = OpenMode.OPEN_BROWSER;

    @Override
    protected final String getFeedUrl() { return getString(R.string.Rss60339_rss_feed_url); }

    @Override
    protected final boolean getMediaSupport() { return showThumbnails; }
    /**
     * Feeds both getMediaSupport and the adapter, keeping the two in step.
     */
    private boolean showThumbnails = true;

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new ActivityListeners(this, this, this, showThumbnails, "16:9");
    }

    @Override
    protected final String getActivityType() { return "RSS"; }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Rss60339_activity_title); }

    @Override
    protected final void resetRefreshing() {
        // swipeRefresh stays null when the layout has no swipe_container, and then these progress
        // hooks do nothing.
        if(swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    protected final void showProgress() {
        if(swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
    }

    @Override
    protected float getDecorationSize() { return 4; }

    @Override
    protected int getDecorationType() { return 1; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected int getLayoutStyle() { return 0; }

    @Override
    protected int getLayoutColumns() { return 4; }

    @Override
    protected int getLayoutMinSpans() { return 4; }

    @Override
    protected int getLayoutMaxSpansPortrait() { return 4; }

    @Override
    protected int getLayoutMaxSpansLandscape() { return 5; }

    @Override
    protected float getLayoutMinSpanSize() { return 180.0F; }

    @Override
    protected float getLayoutMaxSpanSize() { return 0.0F; }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() { return true; }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if(itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }

        return itemBindingUtils;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parents come from the shared array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final Class<?> getDetailActivityClass() { return RSSClassicContentActivity.class; }

    /**
     * Up navigation builds an intent for this same class through FeedHelper.
     */
    @Override
    protected final Intent getUpIntent() { return FeedHelper.createIntent(this, Rss60339.class); }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material");  }

    @Override
    protected final int getThemeResourceId() { return R.style.ActivityTheme_Rss60339; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Rss60339_activity_title);

        ////////////////////////////////////////////////////////////////
        // Utilities
        //
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner started by the swipe is stopped when the base class calls
                    // resetRefreshing.
                    loadFeed(true);
                }
            });
        }
        //
        ////////////////////////////////////////////////////////////////
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
}
