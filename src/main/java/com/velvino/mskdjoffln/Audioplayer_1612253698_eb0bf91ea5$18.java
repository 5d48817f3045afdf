package com.velvino.mskdjoffln;

/**
 * Runnable that shows dialog 2 for the item with empty track info fields.
 */
final class Audioplayer_1612253698_eb0bf91ea5$18 implements Runnable
{

	final AudioplayerActivity outer;

	Audioplayer_1612253698_eb0bf91ea5$18(AudioplayerActivity activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		AudioplayerActivity.clearTrackInfo(outer);
		// Here resetPlayback runs before the fields are set, while the listener calls it after
		// setting trackInfoShown.
		AudioplayerActivity.resetPlayback(outer);
		outer.trackTitle = item.title;
		// All track fields are blank because this path never has track info.
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackDescription = "";
		outer.trackPath = item.path;
		AudioplayerActivity.applyTrackInfo(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}

	final AudioItem item;
}
