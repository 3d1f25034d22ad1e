package com.belvotor.laguiwanfalslengkap;

/**
 * Forwards a finished download for this item to the activity.
 */
final class Audio481734$16 implements AudioDownloader.Listener {
	final AudioItem item;
	final Audio481734 audio;

	Audio481734$16(Audio481734 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onComplete(AudioDownload download) {
		this.audio.onAudioDownloaded(this.item, download);
	}

	@Override
	public final void onProgress(String url, int percentDone) {
		// Only the codes -3 and -1 record the url in errorUrl. Other progress values are ignored.
		if ((percentDone == -3) || (percentDone == -1)) {
			this.audio.errorUrl = url;
		}
	}
}
