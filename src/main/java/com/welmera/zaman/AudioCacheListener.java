/*
 * AudioCacheMap.setStatus calls this with the uri and the new status.
 */
package com.welmera.zaman;

/**
 * Told of each status change of an entry of the audio cache.
 */
public interface AudioCacheListener
{
	void onStatusChanged(String file, CacheStatus status);
}
