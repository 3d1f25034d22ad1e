package com.belvotor.laguiwanfalslengkap;

import android.widget.Toast;

final class Audio481734$19 implements Runnable {
	final Audio481734 audio;

	Audio481734$19(Audio481734 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
