/*
 * Builds a detail page from the five values that newInstance packs into the argument Bundle.
 * onCreateView renders the body HTML in a WebView, using the item link as base URL. The title tap
 * handler and the refresh menu item both act on that same WebView, which is why it is kept in a
 * field.
 */
package com.mivorio.dev331365.app396518;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One feed item in the detail pager: its title, age and body. A tap on the title opens the item's
 * link, in the page itself when links open in the app (the menu's refresh then reloads it),
 * otherwise in the browser.
 */
public class RSSContentFragment extends Fragment implements View.OnClickListener {

    private WebView body;

    /**
     * Values go through setArguments rather than fields because Android recreates fragments with
     * the no-argument constructor and restores only their arguments.
     */
    public static RSSContentFragment newInstance(String title, String link, String body, String published,
            boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("body", body);
        args.putString("published", published);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The menu, and with it refresh, is offered only when links open in the page, since
        // refresh reloads what body holds.
        setHasOptionsMenu(args.getBoolean("openLinkInApp"));
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(args.getString("title"));
        title.setOnClickListener(this);
        ((TextView) view.findViewById(R.id.published)).setText(args.getString("published"));
        body = (WebView) view.findViewById(R.id.body);
        // With the link as base URL, relative links and images in the body resolve against the
        // item's page. The body is read as UTF-8 HTML.
        body.loadDataWithBaseURL(args.getString("link"), args.getString("body"), "text/html", "utf-8", null);
        return view;
    }

    @Override
    public void onClick(View v) {
        String link = getArguments().getString("link");
        // A null or empty link makes the tap do nothing.
        if (link == null || link.isEmpty()) {
            return;
        }
        if (getArguments().getBoolean("openLinkInApp")) {
            body.loadUrl(link);
            return;
        }
        // If no app can take the URL, ActivityNotFoundException is caught and a short error toast
        // replaces a crash.
        try {
            WebLinkOpener.openUrl(getActivity(), link);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            body.reload();
            return true;
        }
        // Returning true above marks refresh as handled, and other items fall through to the
        // default handling.
        return super.onOptionsItemSelected(item);
    }
}
