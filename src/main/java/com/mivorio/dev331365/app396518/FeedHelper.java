package com.mivorio.dev331365.app396518;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * What the screens know of their feed.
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
}
