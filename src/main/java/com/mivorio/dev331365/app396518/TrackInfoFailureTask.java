/*
 * Runnable that closes dialog 3 on the radio screen and shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev331365.app396518;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
    final Radio84223 radio;

    TrackInfoFailureTask(Radio84223 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
