package com.belvotor.laguiwanfalslengkap;

/**
 * Shows track info once metadata arrives, blanking artist, album and genre when the metadata is
 * null.
 */
final class Audio481734$17 implements TrackMetadataListener {
	final AudioItem item;
	final Audio481734 audio;

	Audio481734$17(Audio481734 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata mediaMetadata) {
		audio.removeDialog(3);
		audio.cancelTrackInfoTimeout();
		// Title and description always come from the item, not from the metadata.
		audio.trackTitle = item.title;
		if (mediaMetadata != null) {
			audio.trackArtist = mediaMetadata.artist;
			audio.trackAlbum = mediaMetadata.album;
			audio.trackGenre = mediaMetadata.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.releaseMetadataRetriever();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
