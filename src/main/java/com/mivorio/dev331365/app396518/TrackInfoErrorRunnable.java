/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched; it leaves every track field unchanged.
 */
package com.mivorio.dev331365.app396518;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable {
    final Radio84224 radio;

    TrackInfoErrorRunnable(final Radio84224 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
