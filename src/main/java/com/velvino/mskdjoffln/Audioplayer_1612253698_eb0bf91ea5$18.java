package com.velvino.mskdjoffln;

/**
 * Runnable that shows dialog 2 for the item with empty track info fields.
 */
final class Audioplayer_1612253698_eb0bf91ea5$18 implements Runnable
{

	final Audioplayer_1612253698_eb0bf91ea5 outer;

	Audioplayer_1612253698_eb0bf91ea5$18(Audioplayer_1612253698_eb0bf91ea5 this$0, AudioItem audioitem)
	{
		outer = this$0;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1612253698_eb0bf91ea5.access$5300(outer);
		// Here access$5500 runs before the fields are set, while the listener calls it after
		// setting infoDialogShown.
		Audioplayer_1612253698_eb0bf91ea5.access$5500(outer);
		outer.infoTitle = item.title;
		// All track fields are blank because this path never has track info.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1612253698_eb0bf91ea5.access$5100(outer);
		outer.infoDialogShown = true;
		outer.showDialog(2);
	}

	final AudioItem item;
}
