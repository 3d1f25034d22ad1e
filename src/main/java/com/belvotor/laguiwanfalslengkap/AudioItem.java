/*
 * Holds one track as shown in the list. Audio481734 downloads the track when trackType equals
 * TYPE_URL and treats any other value as an asset path.
 */
package com.belvotor.laguiwanfalslengkap;

/**
 * One track of a playlist: an asset file (track type "asset") or a url (track type "url").
 */
public class AudioItem {
	static final String TYPE_URL = "url";

	final String file;
	final String title;
	final String description;
	final String trackType;

	AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
