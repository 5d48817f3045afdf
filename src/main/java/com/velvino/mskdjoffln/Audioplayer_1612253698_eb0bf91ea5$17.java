package com.velvino.mskdjoffln;

/**
 * Listener that fills the info fields from the retrieved track info and
 * shows dialog 2.
 */
final class Audioplayer_1612253698_eb0bf91ea5$17 implements TrackInfoListener 
{

	final Audioplayer_1612253698_eb0bf91ea5 outer;

	Audioplayer_1612253698_eb0bf91ea5$17(Audioplayer_1612253698_eb0bf91ea5 this$0, AudioItem audioitem)
	{
		outer = this$0;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Audioplayer_1612253698_eb0bf91ea5.access$5300(outer);
		// The title and description always come from the item, whatever the track info holds.
		outer.infoTitle = item.title;

		if (trackinfo != null) {
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoYear = trackinfo.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}

		// The comment is always cleared and is never taken from the track info.
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1612253698_eb0bf91ea5.access$5100(outer);
		outer.infoDialogShown = true;
		Audioplayer_1612253698_eb0bf91ea5.access$5500(outer);
		outer.showDialog(2);
	}

	final AudioItem item;
}
