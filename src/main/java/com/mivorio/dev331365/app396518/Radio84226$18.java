package com.mivorio.dev331365.app396518;

import android.widget.Toast;

final class Radio84226$18 implements Runnable
{
  final Radio84226 this$0;

  Radio84226$18(Radio84226 paramRadio84226)
  {
    this.this$0 = paramRadio84226;
  }

  @Override
  public final void run()
  {
    // Removes dialog 3 and shows a long toast in place of the track info.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
