package com.mivorio.dev331365.app396518;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Makes the links of a web page fit to hand to another app.
 */
public final class UriSanitizer {

    private UriSanitizer() {
    }

    /**
     * The link with surrounding white space dropped and its scheme in lower case. The mode names
     * the kind of app the link goes to (callers pass 5432, 5418 or 5383); all take the same rule.
     */
    public static Uri sanitize(Uri uri, int mode) {
        return Uri.parse(uri.toString().trim()).normalizeScheme();
    }

    /** The link another app is given: an intent: link becomes the link it carries. */
    public static Uri toExternal(Uri uri) throws URISyntaxException {
        if ("intent".equals(uri.getScheme())) {
            Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
            if (data == null) {
                throw new URISyntaxException(uri.toString(), "no link in intent");
            }
            return data;
        }
        return sanitize(uri, 0);
    }
}
