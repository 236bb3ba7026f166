/*
 * Every method takes the entry's uri as its file argument. Of the two setStatus forms, the longer
 * one also stores the file size before the status change is reported, as AudioCacheMap does.
 */
package com.welmera.zaman;

/**
 * The per-uri entry API of the audio cache, shared by AudioCacheMap and AudioCacheService.
 */
public interface AudioCacheStore
{
	CacheItem getItem(String file);

	String getCacheDirectory();

	void setListener(AudioCacheListener listener);

	void setProgress(String file, int progress);

	void setStatus(String file, int filesize, CacheStatus status);

	void setStatus(String file, CacheStatus status);

	void setFilePath(String file, String filepath);

	void setCached(String file, boolean isCached);

	boolean isCached(String file);

	boolean hasItem(String file);

	CacheStatus getStatus(String file);

	String getFilePath(String file);

	String getDisplayName(String file);

	String createFilePath(String file);
}
