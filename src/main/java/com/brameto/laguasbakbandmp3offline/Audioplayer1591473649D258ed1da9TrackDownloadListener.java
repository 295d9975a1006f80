/*
 * Connects a Downloader to the activity for one track: the download's result goes to
 * onTrackDownloaded, and its failure message is kept for the toast.
 */
package com.brameto.laguasbakbandmp3offline;

final class Audioplayer1591473649D258ed1da9TrackDownloadListener implements Downloader.ResultListener {

	final Audioplayer_1591473649_d258ed1da9 outer;
	
	final AudioItem item;
	
	Audioplayer1591473649D258ed1da9TrackDownloadListener(Audioplayer_1591473649_d258ed1da9 outer, AudioItem item) {
		
		this.outer = outer;
		
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		Audioplayer_1591473649_d258ed1da9.onTrackDownloaded(outer, item, result);
	}

	@Override
	public final void onStatus(String message, int status) {
		// This runs on the download's background thread before onResult, so the message is already
		// stored when the failure toast reads it.
		if(status == -3 || status == -1) {
			outer.errorMessage = message;
		}
	}
}
