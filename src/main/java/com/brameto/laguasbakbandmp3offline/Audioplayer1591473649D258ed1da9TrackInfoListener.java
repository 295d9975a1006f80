/*
 * Shows the tags read for one track. It closes the wait dialog, copies the title, artist, album
 * and genre into the activity's fields (empty when no info came), fills the info view and opens
 * the info dialog (id 2).
 */
package com.brameto.laguasbakbandmp3offline;

final class Audioplayer1591473649D258ed1da9TrackInfoListener implements ResponseListener {

	final Audioplayer_1591473649_d258ed1da9 outer;
	
	final AudioItem item;
	
	Audioplayer1591473649D258ed1da9TrackInfoListener(Audioplayer_1591473649_d258ed1da9 outer, AudioItem item) {
		
		this.outer = outer;
		
		this.item = item;
	}

	@Override
	public final void onResponse(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1591473649_d258ed1da9.clearDownloader(outer);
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
		Audioplayer_1591473649_d258ed1da9.fillTrackInfoView(outer);
		outer.hasTrackInfo = true;
		// This comes after the tags were read; for a downloaded track they came from this cache
		// file.
		Audioplayer_1591473649_d258ed1da9.deleteDownloadedFile(outer);
		outer.showDialog(2);
	}
}
