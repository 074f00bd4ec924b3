package com.mivorio.dev331365.app396518;

import android.widget.Toast;

final class Radio84225$18 implements Runnable {
    final Radio84225 this$0;

    Radio84225$18(Radio84225 radio84225) {
        this.this$0 = radio84225;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
