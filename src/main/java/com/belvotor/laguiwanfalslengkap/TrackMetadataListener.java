/*
 * A single-method callback, so a lambda can serve as the listener.
 */
package com.belvotor.laguiwanfalslengkap;

/**
 * Receives a track's metadata on the main thread, or null when the track has none.
 */
interface TrackMetadataListener {
	void onMetadataLoaded(TrackMetadata metadata);
}
