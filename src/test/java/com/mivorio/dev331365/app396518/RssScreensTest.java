/*
 * Exercises the two feed lists and the item pager as a user would. Each test serves a feed at the
 * list's URL, opens the list from the root screen and waits until the recycler shows the expected
 * rows. Helpers read titles from the recycler's attached children, fire a pull through the swipe
 * layout's private listener, and open the pager from the intent a tapped row starts. News 60338
 * opens items in the browser; News 76048 opens them in RSSClassicContentActivity.
 */
package com.mivorio.dev331365.app396518;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RssScreensTest {

    private static final String FEED_60338 = "http://news60338.example.com/rss.xml";
    private static final String FEED_76048 = "http://news76048.example.com/rss.xml";

    private AudioHost host;

    @Before
    public void startHost() throws Exception {
        host = new AudioHost();
    }

    @After
    public void stopHost() {
        host.close();
    }

    /** An RSS document with one item per title, newest first, linking to .../<title> with thumbnail .../<title>.png. */
    static String feed(String... titles) {
        // Item i gets the day 0 followed by 9 - i, so with three titles the days are 09, 08 and 07
        // and each item is older than the one before. The description is escaped HTML, which the
        // list shows stripped as About followed by the title.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:media=\"m\"><channel>");
        for (int i = 0; i < titles.length; i++) {
            xml.append("<item><title>").append(titles[i]).append("</title><link>http://news.example.com/")
                    .append(titles[i]).append("</link><media:thumbnail url=\"http://news.example.com/")
                    .append(titles[i]).append(".png\"/><description>&lt;p&gt;About ")
                    .append(titles[i]).append("&lt;/p&gt;</description><pubDate>Mon, 0").append(9 - i)
                    .append(" Jan 2023 10:00:00 GMT</pubDate></item>");
        }
        return xml.append("</channel></rss>").toString();
    }

    /** Opens the list from the root screen and waits for the feed's items. */
    private Activity openList(String title, String url, String... items) throws Exception {
        // Served before launching because opening the list starts the fetch at once.
        host.serve(url, feed(items));
        Activity list = StartApp.open(StartApp.launch(), title);
        host.waitFor(() -> titles(list).size() == items.length);
        return list;
    }

    private static RecyclerView recycler(Activity list) {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    private static List<String> titles(Activity list) {
        RecyclerView recycler = recycler(list);
        List<String> titles = new ArrayList<>();
        // Only attached children are read, so the result lists the rows laid out on screen, which
        // covers every item of the short feeds used here.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static MenuItem menuItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The user's pull on the list: the layout shows its spinner and tells the listener. */
    private static void pull(Activity list) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.findViewById(R.id.swipe_container);
        // setRefreshing(true) alone shows the spinner without notifying the listener, so the
        // private mListener is read by reflection and called once the spinner is on, in the order
        // a real pull gives.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Taps item n of the list of Rss76048 and starts the pager it asks for. */
    private static FragmentActivity openPager(Activity list, int n) throws Exception {
        // The tap must start RSSClassicContentActivity; its intent is then started as a real
        // activity so the pager and its fragments exist.
        recycler(list).getChildAt(n).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), detail.getComponent().getClassName());
        return (FragmentActivity) StartApp.start(detail);
    }

    /** The title on the pager's current page. */
    private static String pageTitle(FragmentActivity pager) {
        for (Fragment page : pager.getSupportFragmentManager().getFragments()) {
            // Only the current page's fragment is menu-visible; a page whose view is not built yet
            // is skipped, and null comes back until one is.
            if (page.isMenuVisible() && page.getView() != null) {
                return ((TextView) page.getView().findViewById(R.id.title)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void listShowsTheFeedsItems() throws Exception {
        // Only Alpha's thumbnail is served, so Alpha's row shows the image and Beta's hides the
        // thumb view.
        host.serve("http://news.example.com/Alpha.png", "image");
        Activity list = openList("News 60338", FEED_60338, "Alpha", "Beta");
        assertEquals("News 60338", list.getTitle());
        assertEquals(List.of("Alpha", "Beta"), titles(list));
        View alpha = recycler(list).getChildAt(0);
        assertEquals("About Alpha", ((TextView) alpha.findViewById(R.id.summary)).getText().toString());
        assertEquals(View.VISIBLE, alpha.findViewById(R.id.thumb).getVisibility());
        assertEquals(View.GONE, recycler(list).getChildAt(1).findViewById(R.id.thumb).getVisibility());
    }

    @Test
    public void refreshFromMenuAndByPullingShowsNewItems() throws Exception {
        Activity list = openList("News 60338", FEED_60338, "Alpha");
        // Each refresh serves a longer feed with the new title first; the list must show it on
        // top, once after the menu item and once after a pull.
        host.serve(FEED_60338, feed("Beta", "Alpha"));
        list.onOptionsItemSelected(menuItem(list, R.id.refresh));
        host.waitFor(() -> titles(list).equals(List.of("Beta", "Alpha")));

        host.serve(FEED_60338, feed("Gamma", "Beta", "Alpha"));
        pull(list);
        host.waitFor(() -> titles(list).equals(List.of("Gamma", "Beta", "Alpha")));
    }

    @Test
    public void failedRefreshStopsTheSpinnerAndKeepsTheItems() throws Exception {
        Activity list = openList("News 60338", FEED_60338, "Alpha");
        // A null body makes the fetch fail: the spinner stays on until the services run, then both
        // the spinner and the refresh item's action view are cleared and the old row is kept.
        host.serve(FEED_60338, null);
        pull(list);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.findViewById(R.id.swipe_container);
        assertTrue(swipe.isRefreshing());
        host.runServices();
        assertFalse(swipe.isRefreshing());
        assertNull(MenuItemCompat.getActionView(menuItem(list, R.id.refresh)));
        assertEquals(List.of("Alpha"), titles(list));
    }

    @Test
    public void itemOfRss60338OpensInTheBrowser() throws Exception {
        Activity list = openList("News 60338", FEED_60338, "Alpha", "Beta");
        // In News 60338 a tap views the item's link, here Beta's from row 1.
        recycler(list).getChildAt(1).performClick();
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://news.example.com/Beta", view.getDataString());
    }

    @Test
    public void linklessItemsStayOneRowEachAndTheirTapToastsTheError() throws Exception {
        // Neither item has a link; after the first load, a menu refresh and a pull must not add
        // rows, so the provider still holds exactly two.
        host.serve(FEED_60338, "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<item><title>Notice</title></item><item><title>Update</title></item></channel></rss>");
        Activity list = StartApp.open(StartApp.launch(), "News 60338");
        host.waitFor(() -> titles(list).size() == 2);
        list.onOptionsItemSelected(menuItem(list, R.id.refresh));
        host.runServices();
        pull(list);
        host.runServices();
        try (Cursor items = list.getContentResolver().query(RssContract.Items.CONTENT_URI, null, null, null, null)) {
            assertEquals(2, items.getCount());
        }
        // With activity checking on, starting an intent that no activity resolves throws instead
        // of being recorded, so tapping a linkless row must end in the error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        recycler(list).getChildAt(0).performClick();
        assertEquals(list.getString(R.string.error_loading_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void itemOfRss76048OpensInThePagerWhichPagesOn() throws Exception {
        Activity list = openList("News 76048", FEED_76048, "Alpha", "Beta", "Gamma");
        // Row 1 opens the pager on Beta; moving it to position 2 shows Gamma, so the pager pages
        // through the whole list and not just the tapped item.
        FragmentActivity pager = openPager(list, 1);
        assertEquals("News 76048", pager.getTitle());
        host.waitFor(() -> "Beta".equals(pageTitle(pager)));
        ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(2);
        host.waitFor(() -> "Gamma".equals(pageTitle(pager)));
    }

    @Test
    public void shareFromTheListOffersTitleAndLink() throws Exception {
        Activity list = openList("News 60338", FEED_60338, "Alpha");
        // The row's share button wraps the send intent in a chooser, and the shared text is the
        // title, a colon, then the link.
        recycler(list).getChildAt(0).findViewById(R.id.item_share).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Alpha: http://news.example.com/Alpha", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareFromThePagerSendsTheCurrentItem() throws Exception {
        Activity list = openList("News 76048", FEED_76048, "Alpha", "Beta");
        FragmentActivity pager = openPager(list, 1);
        host.waitFor(() -> "Beta".equals(pageTitle(pager)));
        // The pager's share menu sends the current page's item directly, without a chooser.
        pager.onOptionsItemSelected(menuItem(pager, R.id.share));
        Intent send = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Beta: http://news.example.com/Beta", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upGoesFromThePagerToItsListAndFromTheListToTheRoot() throws Exception {
        Activity list = openList("News 76048", FEED_76048, "Alpha");
        FragmentActivity pager = openPager(list, 0);
        // With UP_INTENT the pager goes back to its list; a copy of the same intent without that
        // extra starts nothing on up.
        pager.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Rss76048.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
        Intent withoutUp = new Intent(pager.getIntent());
        withoutUp.removeExtra("UP_INTENT");
        FragmentActivity orphan = (FragmentActivity) StartApp.start(withoutUp);
        orphan.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertNull(shadowOf(orphan).getNextStartedActivity());

        // The list's up starts the root activity and finishes the list.
        list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Activity000.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }
}
