/*
 * Plain holder whose package-visible fields AudioCacheMap fills and reads. A new entry starts with
 * an empty path, NONE status, zero size and progress, and not cached.
 */
package com.welmera.zaman;

/**
 * One entry of the audio cache: the uri, the file it is downloaded to, its status, file size,
 * progress and whether the file is cached.
 */
public class CacheItem
{
	String uri;
	String filePath = "";
	CacheStatus status = CacheStatus.NONE;
	int fileSize;
	int progress;
	boolean cached;

	CacheItem(String uri)
	{
		this.uri = uri;
	}

	/**
	 * The entry given for a uri the cache does not hold.
	 */
	public static CacheItem empty()
	{
		return new CacheItem("");
	}
}
