/*
 * Applies FileDownloader broadcasts to AudioCacheService's current map and passes them on to
 * clients. DOWNLOADING and DOWNLOADED update the entry and send the service's own broadcast. ERROR
 * updates the status and sends an error broadcast with or without the message. Every branch drops
 * a null or empty uri and any uri the map lacks.
 */
package com.welmera.zaman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver 
{
	/**
	 * service.cache is read anew for each broadcast, so the receiver always works on the map in
	 * place at that moment.
	 */
	final AudioCacheService service;
	
	public FileDownloaderReceiver(AudioCacheService service)
	{
		this.service = service;
	}
	
	/**
	 * Only uris with an entry in the current map are updated, so after a swap, results for entries
	 * the new map lacks are dropped. service.cache is used without a null check. onDestroy
	 * unregisters this receiver before clearing cache.
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if ( "com.welmera.zaman.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
		{
			String file = intent.getStringExtra("com.welmera.zaman.extra.FROM_URI");
			if ( file != null && file.length() > 0 && service.cache.hasItem(file) )
			{
				String savedTo = intent.getStringExtra("com.welmera.zaman.extra.TO_PATH");
				service.cache.setStatus(file, CacheStatus.DOWNLOADING );
				service.broadcastDownloading(file, savedTo);
			}
		}
		// A single action can match only one branch, so this plain if behaves like the rest of the
		// else-if chain.
		if ( "com.welmera.zaman.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
		{
			String file = intent.getStringExtra("com.welmera.zaman.extra.FROM_URI");
			if ( file != null && file.length() > 0 && service.cache.hasItem(file) )
			{
				String savedTo = intent.getStringExtra("com.welmera.zaman.extra.TO_PATH");

				// Cached is set before the status, so a listener told of DOWNLOADED by setStatus
				// already sees the entry as cached.
				service.cache.setCached(file, true);
				service.cache.setStatus(file, CacheStatus.DOWNLOADED );
				boolean autoplay = intent.getBooleanExtra("com.welmera.zaman.extra.AUTOPLAY", false);
				service.broadcastDownloaded(file, savedTo, autoplay);
			}
		}
		else if ( "com.welmera.zaman.FileDownloader.broadcast.CANCELLED".equals( action ) )
		{
			String file = intent.getStringExtra("com.welmera.zaman.extra.FROM_URI");
			if ( file != null && file.length() > 0 && service.cache.hasItem(file) )
			{
				// A cancellation only updates status. This receiver sends no broadcast for it.
				service.cache.setStatus(file, CacheStatus.CANCELLED );
			}
		}
		else if ( "com.welmera.zaman.FileDownloader.broadcast.ERROR".equals( action ) )
		{
			String file = intent.getStringExtra("com.welmera.zaman.extra.FROM_URI");
			if ( file != null && file.length() > 0 && service.cache.hasItem(file) )
			{
				service.cache.setStatus(file, CacheStatus.ERROR);

				String errorMessage = intent.getStringExtra("com.welmera.zaman.extra.ERROR_MESSAGE");
				// A missing or empty message falls back to broadcastError, which is given no uri.
				if ( errorMessage != null && errorMessage.length() > 0 )
				{
					service.broadcastErrorWithMessage(file, errorMessage);
				}
				else
				{
					service.broadcastError();
				}
			}
		}
	}
}
