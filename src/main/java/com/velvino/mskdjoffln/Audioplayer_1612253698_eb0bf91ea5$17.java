package com.velvino.mskdjoffln;

/**
 * Listener that fills the info fields from the retrieved track info and
 * shows dialog 2.
 */
final class Audioplayer_1612253698_eb0bf91ea5$17 implements TrackInfoListener 
{

	final AudioplayerActivity outer;

	Audioplayer_1612253698_eb0bf91ea5$17(AudioplayerActivity activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		AudioplayerActivity.clearTrackInfo(outer);
		// The title and path always come from the item, whatever the track info holds.
		outer.trackTitle = item.title;

		if (trackinfo != null) {
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackYear = trackinfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}

		// The description is always cleared and is never taken from the track info.
		outer.trackDescription = "";
		outer.trackPath = item.path;
		AudioplayerActivity.applyTrackInfo(outer);
		outer.trackInfoShown = true;
		AudioplayerActivity.resetPlayback(outer);
		outer.showDialog(2);
	}

	final AudioItem item;
}
