/*
 * Shows the app's top-level screens as a list of titles and starts the screen behind the tapped
 * row. Titles and class names come from two parallel string-array resources, so a row position
 * indexes both. The screen reports that it has a toolbar, has no parent to navigate Up to, and has
 * "Home" as its analytics type.
 */
package com.mivorio.dev331365.app396518;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The root screen: lists the top-level screens by title and starts the one chosen. It is the
 * parent every top-level screen navigates Up to.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {

    /**
     * Holds the class names in the same order as activity_000_titles. onItemClick indexes this
     * array with the row position, so the two arrays must match in length and order.
     */
    private String[] screenClassNames;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        screenClassNames = getResources().getStringArray(R.array.activity_000_screens);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, screenClassNames[position]));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Empty, to match isParentReachable returning false.
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }
}
