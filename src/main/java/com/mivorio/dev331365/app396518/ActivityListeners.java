package com.mivorio.dev331365.app396518;

/**
 * The item adapter of a list screen: it binds rows with the screen's ItemBindingUtils and hands
 * taps to the screen's listeners.
 */
public class ActivityListeners extends RssItemAdapter {

    public ActivityListeners(MivorioRecyclerActivity activity, ItemClickListener clickListener,
            ItemShareListener shareListener, boolean showThumbnails, String aspectRatio) {
        super(activity.getItemBindingUtils(), clickListener, shareListener, showThumbnails, aspectRatio);
    }
}
