/*
 * Immutable holder of three tag strings, passed whole to TrackMetadataListener once a track's tags
 * are read.
 */
package com.belvotor.laguiwanfalslengkap;

/**
 * The tags of a track that the track info shows.
 */
final class TrackMetadata {
	final String artist;
	final String album;
	final String genre;

	TrackMetadata(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
