/*
 * Robolectric tests for the web page screen that StartApp.open returns for "Page 59057". Each test
 * opens a fresh screen, then calls the WebView's client callbacks directly, in the order a real
 * WebView would. It checks the results through the shadows: the last URL loaded, started intents,
 * toasts and dialogs. The static helpers only reach into the opened screen and hold no state
 * between tests.
 */
package com.mivorio.dev331365.app396518;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPageScreenTest {

    /**
     * Both constants are compared with exact strings, so PAGE keeps its trailing slash to match
     * what opening the screen loads.
     */
    private static final String PAGE = "http://page59057.example.com/";
    private static final String NEXT = "http://page59057.example.com/next";

    private static Facebook59057 open() throws Exception {
        return (Facebook59057) StartApp.open(StartApp.launch(), "Page 59057");
    }

    private static ShadowWebView web(Facebook59057 page) {
        return shadowOf(page.webView);
    }

    private static WebViewClient client(Facebook59057 page) {
        return web(page).getWebViewClient();
    }

    /**
     * The refresh item is looked up on the toolbar's menu each time, so every call sees the item's
     * current action view.
     */
    private static MenuItem refreshItem(Facebook59057 page) {
        return ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void openingLoadsThePage() throws Exception {
        Facebook59057 page = open();
        assertEquals("Page 59057", page.getTitle());
        assertEquals(PAGE, web(page).getLastLoadedUrl());
    }

    @Test
    public void refreshLoadsTheCurrentPageAgain() throws Exception {
        Facebook59057 page = open();
        // A false return means the client leaves NEXT for the WebView to load itself rather than
        // sending it to another app.
        assertFalse(client(page).shouldOverrideUrlLoading(page.webView, NEXT));
        client(page).onPageStarted(page.webView, NEXT, null);
        // The action view is set while a load runs and cleared when it finishes.
        assertNotNull(MenuItemCompat.getActionView(refreshItem(page)));
        client(page).onPageFinished(page.webView, NEXT);
        assertNull(MenuItemCompat.getActionView(refreshItem(page)));

        // The shadow's last loaded URL is still PAGE here, so getting NEXT shows that refresh
        // reloads the URL reported through the client callbacks.
        page.onOptionsItemSelected(refreshItem(page));
        assertEquals(NEXT, web(page).getLastLoadedUrl());
    }

    @Test
    public void telMailtoAndGeoLinksGoToTheirApps() throws Exception {
        Facebook59057 page = open();
        assertTrue(client(page).shouldOverrideUrlLoading(page.webView, "tel:+1 555-0100"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number "+1 555-0100" arrives as "+15550100", so spaces and hyphens are removed
        // before the dial intent is built.
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());

        assertTrue(client(page).shouldOverrideUrlLoading(page.webView, "mailto:news@example.com"));
        Intent mail = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:news@example.com", mail.getDataString());

        assertTrue(client(page).shouldOverrideUrlLoading(page.webView, "geo:51.5,-0.1"));
        assertEquals("geo:51.5,-0.1", shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void linksWithNoAppToTakeThemShowAToast() throws Exception {
        Facebook59057 page = open();
        // With activity checking on, Robolectric throws ActivityNotFoundException when no activity
        // resolves an intent, which drives the screen into its toast fallback for each scheme.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client(page).shouldOverrideUrlLoading(page.webView, "tel:5550100");
        assertEquals(page.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        client(page).shouldOverrideUrlLoading(page.webView, "mailto:news@example.com");
        assertEquals(page.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        client(page).shouldOverrideUrlLoading(page.webView, "geo:51.5,-0.1");
        assertEquals(page.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainPageErrorOffersRetryWhichLoadsThePageAgain() throws Exception {
        Facebook59057 page = open();
        client(page).onPageStarted(page.webView, PAGE, null);
        // An error for a sub-resource of the page, here PAGE plus logo.png, must not raise the
        // retry dialog.
        client(page).onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", PAGE + "logo.png");
        assertNull(ShadowDialog.getLatestDialog());

        // Only an error for the URL whose start was reported blanks the view with about:blank and
        // shows the dialog.
        client(page).onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", PAGE);
        assertEquals("about:blank", web(page).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that work posted by the retry button runs before the reload
        // is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, web(page).getLastLoadedUrl());
    }

    @Test
    public void backGoesThroughThePageHistoryThenToTheRoot() throws Exception {
        Facebook59057 page = open();
        web(page).pushEntryToHistory(PAGE);
        web(page).pushEntryToHistory(NEXT);
        // Each press is sent as a key down followed by a key up, the way a real press arrives.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web(page).getGoBackInvocations());
        assertFalse(page.isFinishing());

        // After one goBack the shadow's history no longer allows going back, so this press
        // finishes the screen.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }
}
