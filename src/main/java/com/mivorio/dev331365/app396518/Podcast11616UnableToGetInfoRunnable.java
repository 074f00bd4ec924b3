/*
 * Reports a failed track-info fetch on the Podcast11616 activity by removing dialog 3 and showing
 * a long toast.
 */
package com.mivorio.dev331365.app396518;

import android.widget.Toast;

final class Podcast11616UnableToGetInfoRunnable implements Runnable {
	final Podcast11616 podcast;
	

	Podcast11616UnableToGetInfoRunnable(Podcast11616 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		// Dismiss Progress dialog
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
