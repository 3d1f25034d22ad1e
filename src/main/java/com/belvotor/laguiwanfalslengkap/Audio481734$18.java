package com.belvotor.laguiwanfalslengkap;

/**
 * Fallback when the metadata cannot be read: shows track info with only the item's title and
 * description.
 */
final class Audio481734$18 implements Runnable {
	final AudioItem item;
	final Audio481734 audio;

	Audio481734$18(Audio481734 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.cancelTrackInfoTimeout();
		audio.releaseMetadataRetriever();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
