/*
 * Keeps one static playlist reference that both hooks replace. The field is volatile, so a
 * playlist set on one thread is seen on the others.
 */
package com.belvotor.laguiwanfalslengkap;

/**
 * The playback side's hooks for the playlist manager. The playback service itself is not part of
 * this app's code; these hooks keep the playlist that playback uses.
 */
final class AudioService {

	// The playlist that playback uses
	private static volatile Playlist playlist;

	/**
	 * No instances are made; only the static hooks are used.
	 */
	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * Called with the playlist from before expansion, which playback keeps until the next load.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
