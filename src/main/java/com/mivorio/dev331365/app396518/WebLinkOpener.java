package com.mivorio.dev331365.app396518;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands links to other apps.
 */
public final class WebLinkOpener {

    private WebLinkOpener() {
    }

    /** Opens a link into this app; false when no screen of the app takes it. */
    public static boolean tryOpen(Activity activity, Uri appLink) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, appLink).setPackage(activity.getPackageName()));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens the link in the app that views it; throws ActivityNotFoundException when there is none. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The intent that writes a message to an sms: or smsto: link. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
