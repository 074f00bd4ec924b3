/*
 * Ends a failed track-info request on the Radio84225 screen by removing dialog 3 and showing a
 * long toast; no trackInfo field changes and no info dialog opens.
 */
package com.mivorio.dev331365.app396518;

import android.widget.Toast;

final class Radio84225UnableToGetInfoRunnable implements Runnable {
    final Radio84225 radio;

    Radio84225UnableToGetInfoRunnable(Radio84225 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
