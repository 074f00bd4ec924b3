package com.mivorio.dev331365.app396518;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mivorio.dev331365.app396518.RssContract.Channels;
import com.mivorio.dev331365.app396518.RssContract.Items;
import com.mivorio.dev331365.app396518.RssItemAdapter.ItemClickListener;
import com.mivorio.dev331365.app396518.RssItemAdapter.ItemShareListener;

import java.util.Calendar;
import java.util.Date;

/**
 * Base for feed list screens. It finds the channel row for the feed URL, starts RssService when
 * the stored refresh time is stale, and shows that channel's items through loader 1.
 */
public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		ItemClickListener, ItemShareListener {

	/**
	 * These are the values getOpenMode may return. They start at 1 because onItemClick subtracts 1
	 * to index OpenModeMap.
	 */
	public static final class OpenMode {
		public final static int
			OPEN_DETAIL			= 1,
			OPEN_DETAIL_IN_APP	= 2,
			OPEN_BROWSER		= 3;

		private final static int[] modes = new int[] {
			OPEN_DETAIL,
			OPEN_DETAIL_IN_APP,
			OPEN_BROWSER
		};

		/**
		 * Returns a copy, so callers cannot alter the shared array.
		 */
		public final static int[] values() { return modes.clone(); }

		protected OpenMode() {
		}
	}

	int  feedListTitleRes = -1;

	/**
	 * Set in onCreate for this instance. The receivers match broadcasts against this activity's
	 * own URL.
	 */
	private        String  feedUrl;
	/**
	 * Stays -1 until loadFeed gets a channel row back. The loader and the detail intent use
	 * whatever value it holds at that moment.
	 */
	private        long    channelId = -1;
	private	   MenuItem    refreshMenuItem;
	/**
	 * Records a refresh that started before the menu existed, so onCreateOptionsMenu can start the
	 * animation later.
	 */
	private 	   boolean     refreshPending;
	private RSSResponseReceiver   responseReceiver;
	private RSSStartReceiver      startReceiver;

	abstract protected Class<?> getDetailActivityClass();
	abstract protected Intent getUpIntent();
	abstract protected boolean getMediaSupport();
	abstract protected String getFeedUrl();
	abstract protected String getActivityTitle();
	abstract protected String getActivityType();
	abstract protected int getOpenMode();
	abstract protected int getThemeResourceId();
	abstract protected void resetRefreshing();
	abstract protected void showProgress();

	@Override
	protected String getActivityTypeForAnalytics() {
		return getActivityType();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getActivityTitle();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Determine feed url
		feedUrl = getFeedUrl();

		// Make sure feedListTitleRes is set
		if (feedListTitleRes == -1)
			feedListTitleRes = FeedHelper.getFeedListTitleRes(this);

        // onPause unregisters this receiver and onResume registers it again. The null check in
        // registerStartReceiver keeps it to one registration.
        registerStartReceiver();

		// Display items
		loadFeed(false);
		// Runs after loadFeed, so channelId is already set when onCreateLoader builds its
		// selection.
		if (feedUrl != null && !feedUrl.equals(""))
			getSupportLoaderManager().initLoader(1, null, this);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader2.loadAd(this, layout);
    }
	
	/** Load the feed if needed */
    public final void loadFeed(boolean force) {
    	// Check to see if we already have a receiver registered, otherwise all is well to load the feed.
  	    if (responseReceiver == null) {
  	    	// Make sure we have a Url
	     	if (feedUrl != null && !feedUrl.equals("")) {

	     		// A non-null responseReceiver means a refresh is still running, and then this
	     		// method does nothing. force only skips the five-minute age check.
	     		ContentResolver resolver = getContentResolver();

	     		// Need to get the channel id from the database
				ContentValues values = new ContentValues();
				values.put("title", feedUrl);
				values.put("link", feedUrl);

				// Insert (or perform the actual query if a channel already exists)
				Uri contentUri = resolver.insert(Channels.CONTENT_URI, values);

				// Get the current date/time
				String currentDateTime = DateParser.now();

				// Prepare boolean to determine if we refresh the feed
				boolean loadFeed = true;

				// Query the database to retrieve expected values
				Cursor cursor = resolver.query(contentUri, null, null, null, null);
				try {
				// If no channel row comes back, channelId keeps its previous value and no refresh
				// starts.
				if (cursor != null && cursor.moveToFirst()) {
					// Save the channel id
					channelId = ContentUris.parseId(contentUri);

					// If we are forcing, we always reload, otherwise do some checks
					if (!force) {

						// An empty last_update means a refresh was started and never completed, so
						// it always reloads.
						String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
						if (lastUpdate == null || lastUpdate.equals("")) {
							// Always need refresh if there is no last update value
							loadFeed = true;
						} else {
							// If we aren't forcing, and we have a recent update, don't bother refreshing
							Date lastUpdateDate = DateParser.parse(lastUpdate);
							// If the stored date does not parse, loadFeed stays true and the feed
							// reloads.
							if (lastUpdateDate != null) {
								Calendar cal = Calendar.getInstance();
								cal.setTime(lastUpdateDate);
								// Example: last_update 10:00 gives 10:05. A call at 10:04 skips
								// the refresh and one at 10:05:01 reloads. At exactly 10:05 the
								// comparison is 0, so it skips.
								cal.add(Calendar.MINUTE, 5);	// Assume a 5 minute duration
								Date futureDate = cal.getTime();
								Date now = DateParser.parse(currentDateTime);
								// If either date fails to parse, the comparison defaults to -1 and
								// forces a reload.
								int comparison = futureDate != null && now != null ? futureDate.compareTo(now) : -1;
								loadFeed = comparison < 0;	// If the future date is less than now, then update the feed
							}
						}
					}
				} else {
					loadFeed = false;
				}
				} finally {
					if (cursor != null)
						cursor.close();
				}

				// Load the feed
				if (loadFeed) {

					// Toggle the progress display - but only if not forcing
					if (!force)
						showProgress();

					// Set up our filter
					IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app396518.intent.action.FEED_PROCESSED");
					// An intent matches a filter only if every category it carries is in the
					// filter.
					filter.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the service starts. While it is non-null, loadFeed ignores
					// further calls until the finish broadcast or onPause clears it.
					responseReceiver = new RSSResponseReceiver();
					registerReceiver(responseReceiver, filter);

					// Clear the last update value to ensure it is forced
					ContentValues cvUdt = new ContentValues();
					// Emptying last_update first means an interrupted refresh is retried on the
					// next loadFeed.
					cvUdt.put("last_update", "");
					resolver.update(Channels.CONTENT_URI, cvUdt, "_id=?", new String [] {""+channelId});

					// Start the service to get the content, and populate the database accordingly
					Intent service = new Intent(this, RssService.class);
					service.putExtra("URL", feedUrl);
					service.putExtra("CHANNEL_ID", channelId);
					service.putExtra("MEDIA_SUPPORT", getMediaSupport());
					service.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

					// Start the service
					startService(service);
				} else {
					unregisterResponseReceiver();						
				}
			}
		}
    }

    /** Broadcast receiver which is aware of when the rss feed service has completed */
	public class RSSResponseReceiver extends BroadcastReceiver {

		/**
		 * For broadcasts about feedUrl with STARTING false, this stops the animation, drops the
		 * receiver and stamps last_update. That stamp starts the five-minute window that loadFeed
		 * checks.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			// Get the URL
			String url = intent.getStringExtra("URL");
			
			// Get the status
			boolean starting = intent.getBooleanExtra("STARTING", false);

			// If we're starting, just start the refresh animation
			if (intent.getAction().equals("com.mivorio.dev331365.app396518.intent.action.FEED_STARTING")) {
				startRefreshAnimation();
				
			// We're finishing
			} else {
				// See if this is the one we care about
				if (url != null && url.equals(feedUrl)) {
					
					// If we're not starting, then we're finishing
					if (!starting) {
						// Stop refresh animation
						stopRefreshAnimation();
						
						// Unregister receiver now that we're done
						unregisterResponseReceiver();
						
						// Set the last updated date/time
						String currentDateTime = DateParser.now();
						ContentResolver resolver = getContentResolver();
						ContentValues values = new ContentValues();
						values.put("last_update", currentDateTime);
						resolver.update(Channels.CONTENT_URI, values, "_id=?", new String [] {""+channelId});
					} else {
						startRefreshAnimation();
					}
				}
			}
		}
	}
	
	/** Broadcast receiver which is aware of when the rss feed service has started */
	public class RSSStartReceiver extends BroadcastReceiver {

		/**
		 * Shows the refresh animation only for FEED_STARTING broadcasts about this activity's
		 * feedUrl.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			// Get the URL
			String url = intent.getStringExtra("URL");
			
			// See if this is the one we care about
			if (url != null && url.equals(feedUrl)) {
				// Start refresh animation
				startRefreshAnimation();				
			}
		}
	}
	
	/** Unregister the response receiver */
	protected final void unregisterResponseReceiver() {
		// The null check makes repeated calls do nothing. unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}

	/**
	 * Before onCreateOptionsMenu runs there is no item to animate, so the request is kept in
	 * refreshPending and replayed there.
	 */
	protected final void startRefreshAnimation() {
		// Determine if we have received the menu item yet
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/** Stop refresh animation */
	protected final void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
		}
		// Runs whether or not the menu item exists yet.
		resetRefreshing();
		refreshPending = false;
	}

	/** Display items from the database */
	@Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Columns the item adapter reads. onItemClick takes link, and onItemShare title and link, from this cursor.
		String[] projection = new String[] {
				"_id", "title", "summary", "description", "content", "link", "media_link",
				"pubdate", "_data", "thumb"
		};
		
		// Bind to our data
		String selection      = "channel_id = ?";
		String selectionValue = Long.toString(channelId);
		String selectionValues[] = new String[] {
			  selectionValue
			, };

		return new android.support.v4.content.CursorLoader(this, Items.CONTENT_URI, projection, selection, selectionValues, null);
    }

	/** When the cursor from the content provider is ready, assign it to the adapter */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
    	final int loaderId = loader.getId(); 
		switch (loaderId) {
		// Only loader 1 is started, in onCreate.
		case 1:
			// Set the adapter
			swapCursor(data);
    		break;
		}
    }

	/** Sets the adapter to null because the cursor in our adapter is no longer valid */
    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		swapCursor(null);
    }    

	/** Create items in the options menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Save the item for later use by the refresh animation
		refreshMenuItem = menu.findItem(R.id.refresh);
		
		// If we have a refresh pending, then start it
		if (refreshPending) {
			startRefreshAnimation();
		}
					
		return super.onCreateOptionsMenu(menu);
	}

	/** Handle events when an item in the options menu is tapped */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
				
		switch (item.getItemId()) {

		case R.id.refresh:
			// A refresh that is already running still blocks this call.
			loadFeed(true);
			return true;
		}
		
		// If we get here, then something default should occur
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	private void registerStartReceiver() {
		if (startReceiver == null) {
	        // Set up our filter
	        IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app396518.intent.action.FEED_STARTING");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new RSSStartReceiver();
	        registerReceiver(startReceiver, filter);
		}
	}

	@Override
	public final void onItemClick(Cursor cursor, int position) {
		if (position >= 0) {
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			Intent intent = null;
			int openMode = getOpenMode();
			// getOpenMode must return 1 to 3. Any other value indexes outside OpenModeMap and
			// throws ArrayIndexOutOfBoundsException.
			switch (OpenModeMap.openModeOrdinals[openMode-1]) {
			case OpenMode.OPEN_DETAIL:
				intent = new Intent(this, getDetailActivityClass());
				// If the detail activity is already on the back stack, CLEAR_TOP removes the
				// activities above it instead of adding another instance.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("OPEN_LINK_IN_APP", false);
				break;
			case OpenMode.OPEN_DETAIL_IN_APP:
				intent = new Intent(this, getDetailActivityClass());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("OPEN_LINK_IN_APP", true);
				break;
			case OpenMode.OPEN_BROWSER:
				try {
					// The link is opened directly and intent stays null, so none of the detail
					// extras below are sent.
					WebLinkOpener.openUrl(this, link);
				} catch (android.content.ActivityNotFoundException ex) {
				    Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}

			if (intent != null) {
				// The detail screen runs the same channel_id query and pages to this index, so
				// both queries must return rows in the same order.
				intent.putExtra("POSITION", position);
				intent.putExtra("CHANNELID", channelId);
				intent.putExtra("FEED_LIST_ACTIVITY_TITLE", FeedHelper.getFeedListTitle(this, feedListTitleRes));
				intent.putExtra("SUPPRESS_ADMOB", false);
				intent.putExtra("SUPPRESS_ADS", false);
				intent.putExtra("UP_INTENT", getUpIntent());
				intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
				intent.putExtra("ThemeResourceId", getThemeResourceId());
				// If the detail activity cannot be found, nothing happens.
				try {
					ActivityLauncher.launch(this, intent);
				} catch (ActivityNotFoundException ex) {
				}
			}
		}
	}

	@Override
	public final void onItemShare(Cursor cursor, int position) {
		if (position >= 0) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			
			// Update the text
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String text = title == null || title.equals("") ? link : title + ": " + link;
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader2.loadAd(this, layout);
	}

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    	
        // Stop receiving updated feed items
        if (startReceiver != null) {
    		// Both receivers are removed while paused, so broadcasts during that time are missed.
    		unregisterReceiver(startReceiver);
    		startReceiver = null;
    	}
        unregisterResponseReceiver();
		stopRefreshAnimation();
    	
		// Stop service updating database
        Intent service = new Intent(this, RssService.class);
        // Stopping a refresh partway leaves last_update empty, so the loadFeed in onResume
        // reloads.
        stopService(service);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Reload the feed and trigger any broadcasts
        registerStartReceiver();
		// After onCreate this call is skipped if the refresh started in onCreate still holds
		// responseReceiver.
		loadFeed(false);
    }
}
