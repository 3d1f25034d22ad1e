/*
 * Passed from AudioDownloader to its listener on success; path comes from the TO_PATH extra and is
 * null if the broadcast lacked it.
 */
package com.belvotor.laguiwanfalslengkap;

/**
 * A finished download: the url and the path of the downloaded file.
 */
final class AudioDownload {
	final String url;
	final String path;

	AudioDownload(String url, String path) {
		this.url = url;
		this.path = path;
	}
}
