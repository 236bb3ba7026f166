/*
 * Keeps the service it was built with and returns that same instance, so a client in the same
 * process calls the service's methods directly.
 */
package com.welmera.zaman;

import android.os.Binder;

/**
 * The binder AudioCacheService hands to bound clients, through which they reach the service.
 */
public class ServiceBinder extends Binder
{
	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService service)
	{
		this.service = service;
	}

	public AudioCacheService getService()
	{
		return service;
	}
}
