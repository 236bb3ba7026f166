/*
 * Each change goes out as a broadcast first and then to the client listener. That listener is read
 * from the service on every call, so one set later is still used.
 */
package com.welmera.zaman;

/**
 * Passes each status change of the service's cache on as a STATUS_CHANGE broadcast and to the
 * listener a bound client set with setListener.
 */
public class CacheEventListener implements AudioCacheListener
{
	private final AudioCacheService service;

	public CacheEventListener(AudioCacheService service)
	{
		this.service = service;
	}

	@Override
	public void onStatusChanged(String file, CacheStatus status)
	{
		service.broadcastStatusChange(file, status);
		if ( service.listener != null )
		{
			service.listener.onStatusChanged(file, status);
		}
	}
}
