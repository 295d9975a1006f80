package com.brameto.laguasbakbandmp3offline;

final class Audioplayer1591473649D258ed1da9Closure17 implements ResponseListener {

	final Audioplayer_1591473649_d258ed1da9 outer;
	
	final AudioItem item;
	
	Audioplayer1591473649D258ed1da9Closure17(Audioplayer_1591473649_d258ed1da9 outer, AudioItem item) {
		
		this.outer = outer;
		
		this.item = item;
	}

	@Override
	public final void onResponse(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1591473649_d258ed1da9.access$5300(outer);
		outer.title = item.title;
		if(trackInfo != null) {
			outer.artist = trackInfo.artist;
			outer.album = trackInfo.album;
			outer.genre = trackInfo.genre;
		} else { // no track info: leave the details empty
			outer.artist = "";
			outer.album = "";
			outer.genre = "";
		}
		outer.extra = "";
		outer.filePath = item.uri;
		Audioplayer_1591473649_d258ed1da9.access$5100(outer);
		outer.hasTrackInfo = true;
		Audioplayer_1591473649_d258ed1da9.access$5500(outer);
		outer.showDialog(2);
	}
}
