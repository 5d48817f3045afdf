package com.velvino.mskdjoffln;

import android.widget.Toast;

final class Audioplayer_1612254257_3a7876d3d1$19 implements Runnable {
    final AudioplayerActivity this$0;

    Audioplayer_1612254257_3a7876d3d1$19(final AudioplayerActivity _this$0) {
        this$0 = _this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is closed before the message shows.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
