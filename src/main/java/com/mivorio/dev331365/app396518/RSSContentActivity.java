/*
 * Base for detail screens that page through the items of one feed channel. onCreate reads the
 * extras sent by the list screen, builds the pager and adapter through the subclass hooks, and
 * only then starts loader 1. The loader callbacks use that pager and adapter: the finished cursor
 * is swapped into the adapter, and the pager jumps once to the requested start position. The
 * options menu combines a subclass menu resource with a share item built in code. Home launches
 * the passed-in up intent when there is one.
 */
package com.mivorio.dev331365.app396518;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev331365.app396518.RssContract.Items;

public abstract class RSSContentActivity extends MivorioActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener {

	String activityTitle = "";

	/**
	 * Returns the first non-empty value of content, description and summary, in that order, and
	 * never null: content "" with description "text" gives "text", and all three null gives "".
	 */
	protected static String getItemBody(Cursor cursor) {
        // Determine what to use as the body (can only use one)
		String body = cursor.getString(cursor.getColumnIndexOrThrow("content"));
		// If there is no content, just use the description
		if (body == null || body.equals(""))
			body = cursor.getString(cursor.getColumnIndexOrThrow("description"));
		// If there is no description, just use the summary
		if (body == null || body.equals("")) {
			body = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
			if (body == null)
				body = "";
		}
		return body;
	}

	protected abstract ViewPager createPager();
	protected abstract CursorPagerAdapter createPagerAdapter();
	protected abstract int getOptionsMenuResId();
	
	boolean openLinkInApp = false;

	/**
	 * Not read or written elsewhere in this class.
	 */
	int currentIndex = -1;

	private long channelId = 0;
	private int position = -1;

	private Intent upIntent;
	private boolean suppressAdMob;
	private boolean suppressAds;
	private boolean onlyShowFeedItems = false;

	
	protected ViewPager pager;
	protected CursorPagerAdapter pagerAdapter;

	@Override
	protected String getActivityTitleForAnalytics() {
		return activityTitle;
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
    }
	
	public void onClick(View v) {}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// With extras the start position defaults to 0; with no extras it stays -1, and
			// onLoadFinished then makes no jump.
			position = extras.getInt("POSITION", 0);
			// -1 when the key is missing, so the query selects items for channel_id "-1".
			channelId = extras.getLong("CHANNELID", -1);
      		activityTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
      		openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
      		suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
      		suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
      		upIntent = extras.getParcelable("UP_INTENT");
      		onlyShowFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
      	}
		
		// getString yields null when the key is absent, and the toolbar title and analytics title
		// need a string.
		if (activityTitle == null)
			activityTitle = "";
		
		setToolbarTitle(activityTitle);

		// Initialize the pager
		pager = createPager();
		// Keeps two pages on each side of the current one alive, so nearby items don't reload
		// while swiping.
		pager.setOffscreenPageLimit(2);
		pagerAdapter = createPagerAdapter();
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		// The pager and adapter must be assigned before this call, because onLoadFinished uses
		// both; id 1 matches the case handled there.
		getSupportLoaderManager().initLoader(1, null, this);
		
		if (!suppressAds) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
	        AdLoader2.loadAd(this, layout, AdSettings.AdPlacement.CONTENT, suppressAdMob);
		}
	}

	/** 
	 * When creating, retrieve feed from database cursor.
	 */
	@Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
      	String []   projection       = new String [] {
  			"_id",
  			"title",
  			"summary", 
  			"description",
  			"content",
  			"link", 
  			"media_link",
  			"pubdate",
  			"_data",
  			"thumb"
  			};
		String   channelValue     = Long.toString(channelId);
		String   selection        = "channel_id = ?";
      	String[] selectionValues  = new String[] {
      		channelValue
      		, };

      	// Limit to items from the last refresh if requested
		if (onlyShowFeedItems) {
			// The last refresh value is stored under the channel id as key. When one exists, the
			// query gains a second bound argument, last_update >= that value, so only items from
			// that refresh are shown.
			SharedPreferences prefs = getSharedPreferences("com.mivorio.dev331365.app396518.RssRefreshDates", Context.MODE_PRIVATE);
			String lastRefresh = null;
			if (prefs != null)
				lastRefresh = prefs.getString(channelValue, null);
			if (lastRefresh != null) {
		 		selection = selection + " AND last_update >= ?"; 
		 		selectionValues = new String[] { channelValue, lastRefresh, };				
			}
		}
      	  
		return new android.support.v4.content.CursorLoader(this, Items.CONTENT_URI, projection, selection, selectionValues, null);
    }

	/** Sets the adapter to null because the cursor in our adapter is no longer valid */
    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		pagerAdapter.swapCursor(null);    	
    }    

	/** Create items in the options menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate menu from options menu resource file
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(getOptionsMenuResId(), menu);
		// Added after inflation so share appears whichever menu resource the subclass returns.
		MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
		if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final void onPageSelected(int position) {
	}

	@Override
	public final void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		if (!suppressAds) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
	        AdLoader2.loadAd(this, layout, AdSettings.AdPlacement.CONTENT, suppressAdMob);
		}
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
    }

	/** Display the cursor for our content once it has been loaded */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
    	final int loaderId = loader.getId(); 
		switch (loaderId) {
		case 1:
			// Set the adapter
    		if (pagerAdapter != null)
    			pagerAdapter.swapCursor(data);
   			// position is cleared after the first jump, so later cursor reloads don't pull the
   			// user back to the start item.
   			if (pager != null && position >= 0) {
    			pager.setCurrentItem(position, false);
    			position = -1;
    		}
    		break;
		}
    }
	
	/** Handle events when an item in the options menu is tapped */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
				
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			// With no up intent the case breaks out and the superclass handles home.
			if (upIntent != null) {
	            ActivityLauncher.launch(this, upIntent);
	            return true;
	        }
	        break;

		case R.id.share:
		{
			Intent intent = null;
			
			// Get current item
			int position = pager.getCurrentItem();

			// Get stuff from database
			Cursor cursor = pagerAdapter.getCursor();
			// Needs a non-empty cursor; the pager's current page index selects the row to share.
			if (position >=0 && cursor != null && cursor.getCount() > 0) {
	            cursor.moveToPosition(position);
	            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
	            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
	
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				
				// Update the text
				String titleText = String.valueOf(title);
				String text = titleText.equals("") ? titleText : titleText + ": ";
				text = text + link;
				intent.putExtra(Intent.EXTRA_TEXT, text);
			}
			// The send intent is started directly, without a chooser, and only when a row was
			// found.
			if (intent != null)
				startActivity(intent);
	        return true;
		}
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
        
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
    public  void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
        super.onStop();
    }

}
