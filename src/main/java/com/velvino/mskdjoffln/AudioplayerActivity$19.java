/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.velvino.mskdjoffln;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {

    final AudioplayerActivity outer;

    AudioplayerActivity$19(AudioplayerActivity activity) {
        this.outer = activity;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
