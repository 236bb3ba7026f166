/*
 * Holds the uri and path of one deletion. FileDeleteTask calls onDeleteComplete on the main
 * thread, where the service entry is updated and the result is broadcast.
 */
package com.welmera.zaman;

/**
 * Reports the outcome of a FileDeleteTask for a cached file back to AudioCacheService.
 */
public class DeleteCompletionListener
{
	private final AudioCacheService service;
	private final String uri;
	private final String path;

	public DeleteCompletionListener(AudioCacheService service, String uri, String path)
	{
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	/**
	 * A deleted file leaves its entry not cached and READY, as a missing file does.
	 */
	void onDeleteComplete(boolean deleted)
	{
		if ( deleted )
		{
			service.setCached(uri, false);
			service.setStatus(uri, CacheStatus.READY);
			service.broadcastDeleted(uri, path);
		}
		else
		{
			// A failed delete leaves the entry's status and cached flag as they were.
			service.broadcastFileError(uri);
		}
	}
}
