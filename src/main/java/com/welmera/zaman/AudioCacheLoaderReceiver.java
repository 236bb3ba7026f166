/*
 * Runs in AudioCacheService and applies loader replies to the service's shared fields. A reply
 * counts only when its file equals loadingFile. On LOADED, the map, the save target and the
 * pending load are updated before the flags are reset. Every counted branch ends by clearing
 * loading and loadingFile, which frees the service to start another load.
 */
package com.welmera.zaman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver 
{
	/**
	 * Package-visible so that CacheLoadListener can reach the service through this receiver.
	 */
	final AudioCacheService service;
	
	public AudioCacheLoaderReceiver(AudioCacheService service)
	{
		this.service = service;
	}

	/**
	 * Results for any file but loadingFile are dropped, so a stale load can't replace the cache.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ( "com.welmera.zaman.AudioCacheLoader.broadcast.LOADED".equals(action) )
		{
			String file = intent.getStringExtra("com.welmera.zaman.extra.FILENAME");
			// After a counted reply loadingFile is empty, so a second reply for the same file is
			// dropped.
			if ( file != null && file.equals(service.loadingFile) )
			{
				// The loaded file becomes the one swapCache and onDestroy save back to.
				service.pendingSaveFile = file;
				service.cache = intent.<AudioCacheMap>getParcelableExtra("com.welmera.zaman.extra.AUDIO_CACHE");

				// The pending load is cleared only when it names the file just loaded. A different
				// pending file stays for AudioCacheSaverReceiver to start.
				if ( file.equals(service.pendingLoadFile) )
				{
					service.pendingLoadFile = "";
				}
				// The listener has to go on the new instance, since the map it was set on has just
				// been replaced.
				service.cache.setListener(new CacheLoadListener(this));
				service.broadcastLoaded(file);
				service.loading = false;
				service.loadingFile = "";
			}
		}
		else if ( "com.welmera.zaman.AudioCacheLoader.broadcast.CANCELLED".equals(action) )
		{
			String file = intent.getStringExtra("com.welmera.zaman.extra.FILENAME");
			if ( file != null && file.equals(service.loadingFile) )
			{
				service.broadcastCancelled(file);
				service.loading = false;
				service.loadingFile = "";
			}
		}
		else if ( "com.welmera.zaman.AudioCacheLoader.broadcast.ERROR".equals(action) )
		{
			String file = intent.getStringExtra("com.welmera.zaman.extra.FILENAME");
			if ( file != null && file.equals(service.loadingFile) )
			{
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}
}
