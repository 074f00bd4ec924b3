package com.mivorio.dev331365.app396518;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * What the screens know of their feed, station or podcast: a list's title and Up intent, and the
 * name sharing falls back to. That name is resolved once to a string resource id (-1 while
 * unresolved), then read.
 */
public final class FeedHelper {

    private FeedHelper() {
    }

    /** The string resource naming a list screen: its label in the manifest, else the app's. */
    public static int getFeedListTitleRes(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            return info.labelRes != 0 ? info.labelRes : info.applicationInfo.labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().labelRes;
        }
    }

    public static String getFeedListTitle(Context context, int titleRes) {
        return titleRes > 0 ? context.getString(titleRes) : "";
    }

    /** Goes back to a list screen, reusing the one on the back stack. */
    public static Intent createIntent(Context context, Class<?> listClass) {
        return new Intent(context, listClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /** The banner slot of a screen's ads: every screen shows the content placement. */
    public static int getAdBannerId(Activity activity) {
        return AdSettings.AdPlacement.CONTENT.ordinal();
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
