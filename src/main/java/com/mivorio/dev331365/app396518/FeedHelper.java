package com.mivorio.dev331365.app396518;

import android.content.Context;

/**
 * Finds the name of the station or podcast a screen plays, which sharing falls back to. The name
 * is resolved once to a string resource id (-1 while unresolved), then read.
 */
public final class FeedHelper {

    private FeedHelper() {
    }

    /** The string resource id of the app's own station name. */
    public static int getAccentColor(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string resource id of the title of the screen className belongs to (an _Episode screen to its podcast). */
    public static int getPodcastId(Context context, String className) {
        String screen = className.substring(className.lastIndexOf('.') + 1).replace("_Episode", "");
        int id = context.getResources().getIdentifier(screen + "_activity_title", "string", context.getPackageName());
        return id != 0 ? id : getAccentColor(context);
    }

    /** The name with that resource id; the app's name when id is unresolved. */
    public static String getSourceName(Context context, int id) {
        return context.getString(id > 0 ? id : getAccentColor(context));
    }
}
