package com.mivorio.dev331365.app396518;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands links to other apps.
 */
public final class WebLinkOpener {

    private WebLinkOpener() {
    }

    /** Opens the link in the browser; throws ActivityNotFoundException when there is none. */
    public static void open(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
