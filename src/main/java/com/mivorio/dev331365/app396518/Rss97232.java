/*
 * Configures one RSS feed list screen by giving RSSActivityBase fixed answers. The feed address
 * and title come from this class's string resources, rss_main is the layout, and opened items go
 * to RSSClassicContentActivity. onCreate connects the layout's swipe container to loadFeed(true),
 * and showProgress and resetRefreshing drive that same spinner. Every grid, decoration and
 * navigation answer is a constant.
 */
package com.mivorio.dev331365.app396518;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss97232 extends RSSActivityBase
{
    /**
     * Shared by all instances of this class; it is built on the first getItemBindingUtils call and
     * kept for the life of the process.
     */
    private static ItemBindingUtilsImpl itemBindingUtils;
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Never reassigned here and read by both getMediaSupport and createAdapter, so media support
     * and card mode always match.
     */
    private boolean cardLayoutEnabled = true;
    /**
     * Null until onCreate looks it up, and it stays null if the layout has no swipe_container
     * view.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Returned by getOpenMode; it is package-private, so classes in this package can change it.
     */
    int feedType = RSSActivityBase.OpenMode.OPEN_DETAIL;

    @Override
    protected final int getOpenMode() {
        return feedType;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss97232_rss_feed_url);
    }

    @Override
    protected final boolean getMediaSupport() {
        return cardLayoutEnabled;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Passes this activity three times, plus the card flag and a fixed 16:9 aspect string.
        return new ActivityListeners(this, this, this, cardLayoutEnabled, "16:9");
    }

    @Override
    protected final String getActivityType()
    {
        return "RSS";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Rss97232_activity_title);
    }

    @Override
    protected final void resetRefreshing() {
        // The null check makes this a no-op before onCreate has run or when the layout lacks the
        // swipe container; showProgress keeps the same guard.
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected final void showProgress() {
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    protected float getDecorationSize() {
        return 4.0F;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new ItemBindingUtilsImpl();
        }
        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        // The grid values are constants: 4 columns, at least 4 spans, and at most 4 spans in
        // portrait and 5 in landscape.
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0F;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180.0F;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final Class<?> getDetailActivityClass()
    {
        return com.mivorio.dev331365.app396518.RSSClassicContentActivity.class;
    }

    @Override
    protected final Intent getUpIntent()
    {
        return FeedHelper.createIntent(this, Rss97232.class);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the fixed key "material" with the shared static checker.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected final int getThemeResourceId()
    {
        return R.style.ActivityTheme_Rss97232;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss97232_activity_title);
        // Lookup the swipe container view
	    swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        // Setup refresh listener which triggers new data loading
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh()
                {
                    // A pull gesture reloads the feed; resetRefreshing turns the spinner off when
                    // it is called.
                    loadFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.rss_list_options_menu, menu);
        // Menu items are added before the base class result decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This override and the two after it only call super and add nothing.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that must hold the swipe_container view looked up in onCreate.
        setContentView(R.layout.rss_main);
    }

}
