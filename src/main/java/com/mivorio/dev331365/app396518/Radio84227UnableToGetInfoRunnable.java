/*
 * Closes dialog 3 on the Radio84227 screen and shows a long toast saying the track info could not
 * be got; no fields change and no info dialog opens.
 */
package com.mivorio.dev331365.app396518;

import android.widget.Toast;

final class Radio84227UnableToGetInfoRunnable
  implements Runnable
{
  final Radio84227 radio;

  Radio84227UnableToGetInfoRunnable(Radio84227 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
