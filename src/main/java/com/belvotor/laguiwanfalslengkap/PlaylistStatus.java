/*
 * Names each step and outcome of loading, expanding and saving, as getStatus reports them.
 */
package com.belvotor.laguiwanfalslengkap;

/**
 * Status of the playlist manager's last request, kept by Audio481734_PlaylistManager.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
