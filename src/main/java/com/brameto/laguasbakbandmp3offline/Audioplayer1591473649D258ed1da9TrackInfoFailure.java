/*
 * Runs on the main thread when a track's tags can't be read; it closes the wait dialog (id 3) and
 * shows a long error toast.
 */
package com.brameto.laguasbakbandmp3offline;

import android.widget.Toast;

final class Audioplayer1591473649D258ed1da9TrackInfoFailure implements Runnable {

	final Audioplayer_1591473649_d258ed1da9 outer;
	
	Audioplayer1591473649D258ed1da9TrackInfoFailure(Audioplayer_1591473649_d258ed1da9 outer) {
		
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
