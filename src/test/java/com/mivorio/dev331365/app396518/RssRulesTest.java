/*
 * Tests the feed rules: date parsing and formatting, the channel provider's handling of a repeated
 * link, reading items out of RSS XML, and when opening a list starts a new fetch.
 */
package com.mivorio.dev331365.app396518;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.mivorio.dev331365.app396518.RssContract.Channels;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RssRulesTest {

    @Test
    public void dateParserReadsFeedAndStoreFormsAndSortsAsText() {
        // All three forms name the same instant: 11:00 at +0100 is 10:00 GMT, and Z is UTC.
        // Formatting gives the stored year-month-day text, which parses back to the same date.
        Date rfc = DateParser.parse("Mon, 09 Jan 2023 10:00:00 GMT");
        assertEquals(rfc, DateParser.parse("Mon, 9 Jan 2023 11:00:00 +0100"));
        assertEquals(rfc, DateParser.parse("2023-01-09T10:00:00Z"));
        assertEquals("2023-01-09 10:00:00", DateParser.format(rfc));
        assertEquals(rfc, DateParser.parse(DateParser.format(rfc)));
        assertNull(DateParser.parse("yesterday"));
        assertNull(DateParser.parse(""));
        // Stored dates sort as text in time order, so a 2023 date compares below now; 5 * 60_000
        // ms later reads as 5 minutes ago.
        assertTrue(DateParser.format(rfc).compareTo(DateParser.now()) < 0);
        assertEquals("5 minutes ago", DateParser.formatElapsed(rfc, new Date(rfc.getTime() + 5 * 60_000)));
    }

    @Test
    public void providerGetsTheChannelOfAKnownLinkInsteadOfAddingOne() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", "http://a.example.com/");
        values.put("link", "http://a.example.com/");
        // Inserting the same link again returns the first row's URI instead of adding a row; only
        // a different link gets a new id.
        Uri first = resolver.insert(Channels.CONTENT_URI, values);
        assertEquals(first, resolver.insert(Channels.CONTENT_URI, values));
        values.put("link", "http://b.example.com/");
        Uri other = resolver.insert(Channels.CONTENT_URI, values);
        assertTrue(ContentUris.parseId(other) != ContentUris.parseId(first));
    }

    @Test
    public void serviceReadsItemBodiesDatesAndMedia() throws Exception {
        // The first item covers title trimming, content:encoded, dc:date, an enclosure and a media
        // thumbnail; the second has an unreadable pubDate, which must leave pubdate null without
        // dropping the item.
        String xml = "<rss xmlns:content=\"c\" xmlns:media=\"m\" xmlns:dc=\"d\"><channel><title>T</title><item>"
                + "<title> One </title><link>http://x.example.com/1</link><description>d</description>"
                + "<content:encoded><![CDATA[<b>c</b>]]></content:encoded><dc:date>2023-01-09T10:00:00Z</dc:date>"
                + "<enclosure url=\"http://x.example.com/1.mp3\" type=\"audio/mpeg\"/>"
                + "<media:thumbnail url=\"http://x.example.com/1.png\"/></item>"
                + "<item><title>Two</title><pubDate>not a date</pubDate></item></channel></rss>";
        List<ContentValues> items = RssService.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, items.size());
        ContentValues one = items.get(0);
        assertEquals("One", one.getAsString("title"));
        assertEquals("<b>c</b>", one.getAsString("content"));
        assertEquals("d", one.getAsString("description"));
        // The ISO dc:date is stored in the same text form that DateParser.format gives.
        assertEquals("2023-01-09 10:00:00", one.getAsString("pubdate"));
        assertEquals("http://x.example.com/1.mp3", one.getAsString("media_link"));
        assertEquals("http://x.example.com/1.png", one.getAsString("thumb"));
        assertNull(items.get(1).getAsString("pubdate"));
    }

    @Test
    public void listFetchesAgainOnlyOnceItsLastRefreshIsFiveMinutesOld() throws Exception {
        try (AudioHost host = new AudioHost()) {
            host.serve("http://news60339.example.com/rss.xml", RssScreensTest.feed("Alpha"));
            Activity root = StartApp.launch();
            StartApp.open(root, "News 60339");
            host.runServices();

            StartApp.open(root, "News 60339");
            // The second open comes right after a fetch, so no service is started.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

            ContentValues old = new ContentValues();
            // Setting every channel's last_update to six minutes ago, past the five-minute limit,
            // makes the next open start the fetch service.
            old.put("last_update", DateParser.format(new Date(System.currentTimeMillis() - 6 * 60_000)));
            RuntimeEnvironment.getApplication().getContentResolver().update(Channels.CONTENT_URI, old, null, null);
            StartApp.open(root, "News 60339");
            assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        }
    }
}
