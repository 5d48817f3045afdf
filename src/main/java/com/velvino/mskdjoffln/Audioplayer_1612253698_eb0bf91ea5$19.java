package com.velvino.mskdjoffln;

import android.widget.Toast;

/**
 * Runnable that reports that the track info could not be retrieved.
 */
final class Audioplayer_1612253698_eb0bf91ea5$19 implements Runnable {

	final AudioplayerActivity outer;

	Audioplayer_1612253698_eb0bf91ea5$19(AudioplayerActivity activity) {
		outer = activity;
	}

	@Override
	public final void run()
	{
		// Only removes the dialog and shows a message. The info fields keep their previous values.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
