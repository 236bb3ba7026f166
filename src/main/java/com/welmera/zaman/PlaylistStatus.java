/*
 * Names the load, expand and save stages and their outcomes, from UNKNOWN before anything is known
 * to each step's done, error or cancelled state.
 */
package com.welmera.zaman;

/**
 * Where a PlaylistManager service stands with its playlist. The services store the constant's
 * name in SharedPreferences, so the names must not change.
 */
public enum PlaylistStatus
{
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
