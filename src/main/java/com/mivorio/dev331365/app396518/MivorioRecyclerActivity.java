package com.mivorio.dev331365.app396518;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A screen whose content is a grid of items (the layout's recycler). The screen sets how many
 * spans fit and the spacing; the adapter it creates gets the items' cursor through swapCursor.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

    private RecyclerView.Adapter adapter;

    protected abstract RecyclerView.Adapter createAdapter();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract int getLayoutStyle();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    /** Narrowest span in dp. */
    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    /** Whether the span count follows the screen width rather than getLayoutColumns(). */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    public abstract ItemBindingUtils getItemBindingUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
        if (getDecorationType() != 0) {
            final int space = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    /** As many spans as the width holds at the narrowest span size, within the screen's span limits. */
    int getSpanCount() {
        Configuration config = getResources().getConfiguration();
        int spans = getLayoutColumns();
        if (getLayoutMatchNaturalSpanSize()) {
            spans = (int) (config.screenWidthDp / getLayoutMinSpanSize());
        }
        int max = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        return Math.max(getLayoutMinSpans(), Math.min(max, spans));
    }

    /** Shows the items of this cursor. */
    public void swapCursor(Cursor cursor) {
        ((RssItemAdapter) adapter).swapCursor(cursor);
    }
}
