/*
 * Closes dialog 3 and shows a long toast, with the radio as its context, saying the track info
 * could not be fetched.
 */
package com.mivorio.dev331365.app396518;

import android.widget.Toast;

final class Radio84226UnableToGetInfoRunnable implements Runnable
{
  final Radio84226 radio;

  Radio84226UnableToGetInfoRunnable(Radio84226 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
