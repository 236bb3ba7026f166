/*
 * Gives the same forwarding as CacheEventListener, taking the service from the receiver's service
 * field.
 */
package com.welmera.zaman;

/**
 * The CacheEventListener of a freshly loaded map, reaching the service through the loader receiver.
 */
public class CacheLoadListener extends CacheEventListener
{
	public CacheLoadListener(AudioCacheLoaderReceiver receiver)
	{
		super(receiver.service);
	}
}
