/*
 * Runnable that removes dialog 3 from the given Radio84228 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev331365.app396518;

import android.widget.Toast;

final class Radio84228UnableToGetInfoRunnable implements Runnable
{
    final Radio84228 radio;

    Radio84228UnableToGetInfoRunnable(Radio84228 _radio)
    {
        super();
        radio = _radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // No track info fields change here.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
