/*
 * Shows one channel's feed items as swipeable pages, filled from the cursor that the parent
 * activity loads. The nested adapter turns each cursor row into a fragment holding the title,
 * link, body text and how long ago the item was published. The options menu is picked from the
 * page currently shown: the fuller menu appears only when links open inside the app and that page
 * has a non-empty link.
 */
package com.mivorio.dev331365.app396518;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {
	
	public final class ContentPagerAdapter extends CursorPagerAdapter {

		public ContentPagerAdapter(Context context, FragmentManager fm) {
			super(context, fm);
		}

		@Override
		public final Fragment createFragment(Cursor cursor) {
			// Reads the row the adapter has positioned the cursor on; the body falls back from
			// content to description to summary through getItemBody.
			String title     = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String link      = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			String body      = getItemBody(cursor);
			String published = "";

		    // Format the publication date if we have one
			String date = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
			// A missing or empty pubdate, or one DateParser cannot parse, leaves published as ""
			// instead of failing the page.
			if (date != null && !date.equals("")) {
				Date publication = DateParser.parse(date);
				Date now = new Date();
				if (publication != null) {
					// Elapsed time is measured against the moment the fragment is built, so a page
					// built earlier keeps the text it had then.
					published = DateParser.formatElapsed(publication, now);
				}
			}

			return RSSContentFragment.newInstance(title, link, body, published, openLinkInApp);
		}
	}


	@Override
	protected final CursorPagerAdapter createPagerAdapter() {
		return new ContentPagerAdapter(this, getSupportFragmentManager());
	}
	
	@Override
	protected final ViewPager createPager() {
		return (WebViewPager) findViewById(R.id.pager);
	}

	@Override
	protected final int getOptionsMenuResId() {
		String link = "";

		// Determine if we should display the view in browser item
		Cursor cursor = pagerAdapter.getCursor();
		if (cursor != null && pager != null) {
			// moveToPosition returns false when the pager index is past the cursor's rows, so link
			// stays "" and the no-refresh menu is chosen.
			if (cursor.moveToPosition(pager.getCurrentItem())) {
				link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			}
		}

		// For example, openLinkInApp true with link "" still yields
		// rss_content_options_menu_no_refresh; both conditions must hold for the full menu.
		if (openLinkInApp && !link.equals("")) {
			return R.menu.rss_content_options_menu;
		} else {
			return R.menu.rss_content_options_menu_no_refresh;
		}
	}

    @Override
	protected String getActivityTypeForAnalytics() {
		return "RSS Content";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return true;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_details_main);
	}

}
