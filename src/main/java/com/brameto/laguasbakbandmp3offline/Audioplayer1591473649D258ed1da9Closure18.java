package com.brameto.laguasbakbandmp3offline;

final class Audioplayer1591473649D258ed1da9Closure18 implements Runnable {

	final Audioplayer_1591473649_d258ed1da9 outer;
	
	final AudioItem item;
	
	Audioplayer1591473649D258ed1da9Closure18(Audioplayer_1591473649_d258ed1da9 outer, AudioItem item) {
		
		this.outer = outer;
		
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1591473649_d258ed1da9.access$5300(outer);
		Audioplayer_1591473649_d258ed1da9.access$5500(outer);
		outer.title = item.title;
		// no track info: leave the details empty
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.extra = "";
		outer.filePath = item.uri;
		Audioplayer_1591473649_d258ed1da9.access$5100(outer);
		outer.hasTrackInfo = true;
		outer.showDialog(2);
	}
}
