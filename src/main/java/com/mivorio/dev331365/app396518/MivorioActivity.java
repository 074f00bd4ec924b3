package com.mivorio.dev331365.app396518;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the layout, the toolbar and Up to the parent screen named in
 * getParentClassNamesArray(), reports the screen to analytics and asks for its banner again once
 * the screen is up.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    /** Sets the screen's layout; called by onCreate, so views can be looked up after super. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The toolbar's colours once known; -1 where there is none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called once after onCreate, when the screen is up; screens load their banner again. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int themeResId = getIntent().getIntExtra("ThemeResourceId", 0);
        if (themeResId != 0) {
            setTheme(themeResId);
        }
        super.onCreate(savedInstanceState);
        AnalyticsManager.initialize(this);
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int backgroundColor = -1;
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        if (background instanceof ColorDrawable) {
            backgroundColor = ((ColorDrawable) background).getColor();
        }
        onToolbarSwatchReady(backgroundColor, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.activityStarted(this, getActivityTitleForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdLoader2.activityStopped(this);
        AnalyticsManager.activityStopped(this);
    }

    protected void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    protected void setToolbarTitle(CharSequence title) {
        setTitle(title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /** The screen has inflated its menu with the inflater; result is what onCreateOptionsMenu returns. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean result) {
        super.onCreateOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            for (String className : getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(this, className);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (getPackageManager().resolveActivity(intent, 0) != null) {
                    startActivity(intent);
                    finish();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides once per screen class whether a parent named by the screen can be started, and so
     * whether the screen shows and handles Up. The style names the Up look ("material").
     */
    public static class ParentChecker {

        private Boolean reachable;

        public boolean isReachable(Activity activity, String style) {
            if (reachable == null) {
                boolean found = false;
                if (activity instanceof MivorioActivity) {
                    for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                        Intent intent = new Intent().setClassName(activity, className);
                        if (!className.equals(activity.getClass().getName())
                                && activity.getPackageManager().resolveActivity(intent, 0) != null) {
                            found = true;
                        }
                    }
                }
                reachable = found;
            }
            return reachable;
        }
    }
}
