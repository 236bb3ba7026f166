/*
 * AudioCacheMap stores these names, so renaming a constant breaks the reading of caches saved
 * earlier.
 */
package com.welmera.zaman;

/**
 * The state of one entry of the audio cache. Its names go into the STATUS extra of the
 * AudioCache STATUS_CHANGE broadcast.
 */
public enum CacheStatus
{
	NONE,
	READY,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR
}
