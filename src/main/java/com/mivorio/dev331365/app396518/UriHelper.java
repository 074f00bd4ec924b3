package com.mivorio.dev331365.app396518;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * What the web page screen needs to know of a link.
 */
public final class UriHelper {

    private static final int DISPLAY_LENGTH = 40;

    private UriHelper() {
    }

    /** A link into this app (mivorio:). */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** A link the WebView loads itself. */
    public static boolean isWebViewUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
                || "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
    }

    /** The link as a reader knows it: host and path of a web link, else what follows the scheme. */
    public static String getDisplayUrl(Uri uri) {
        if (uri.isHierarchical() && uri.getHost() != null) {
            return uri.getHost() + (uri.getPath() == null ? "" : uri.getPath());
        }
        return uri.getSchemeSpecificPart();
    }

    /** The text cut to fit a toast, ending in an ellipsis where cut. */
    public static String shortenForDisplay(String text) {
        return text.length() <= DISPLAY_LENGTH ? text : text.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** The tel: link with only the number's dialable characters. */
    public static Uri getDialUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
