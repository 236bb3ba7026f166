/*
 * Runs in AudioCacheService and applies saver replies. A reply counts only when its file equals
 * savingFile. Each counted reply informs clients, frees the save slot and then starts any load
 * that swapCache queued in pendingLoadFile.
 */
package com.welmera.zaman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver 
{
	final AudioCacheService service;
	
	public AudioCacheSaverReceiver(AudioCacheService service)
	{
		this.service = service;
	}

	/**
	 * Whatever the outcome, the save slot is freed and any load queued by swapCache starts, so a
	 * failed or cancelled save never leaves a swap waiting.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ( "com.welmera.zaman.AudioCacheSaver.broadcast.SAVED".equals(action) )
		{
			String file = intent.getStringExtra("com.welmera.zaman.extra.FILENAME");
			// After the first counted reply savingFile is empty, so a repeated reply for the same
			// file is dropped.
			if ( file != null && file.equals(service.savingFile) )
			{
				service.broadcastSaved(file);
				service.saving = false;
				service.savingFile = "";
				// Both null and "" mean that no load is queued.
				if ( service.pendingLoadFile != null && service.pendingLoadFile.length() > 0 )
				{
					service.startLoad(service.pendingLoadFile);
					// Cleared again because startLoad keeps pendingLoadFile when it refuses the
					// load, e.g. for a file already loading.
					service.pendingLoadFile = "";
				}
			}
		}
		else if ( "com.welmera.zaman.AudioCacheSaver.broadcast.CANCELLED".equals(action) )
		{
			String file = intent.getStringExtra("com.welmera.zaman.extra.FILENAME");
			if ( file != null && file.equals(service.savingFile) )
			{
				// The same steps as SAVED, except that clients are informed through
				// broadcastCancelled.
				service.broadcastCancelled(file);
				service.saving = false;
				service.savingFile = "";
				if ( service.pendingLoadFile != null && service.pendingLoadFile.length() > 0 )
				{
					service.startLoad(service.pendingLoadFile);
					service.pendingLoadFile = "";
				}
			}
		}
		else if ( "com.welmera.zaman.AudioCacheSaver.broadcast.ERROR".equals(action) )
		{
			String file = intent.getStringExtra("com.welmera.zaman.extra.FILENAME");
			if ( file != null && file.equals(service.savingFile) )
			{
				// Unlike broadcastSaved, broadcastError is given no file name here.
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				if ( service.pendingLoadFile != null && service.pendingLoadFile.length() > 0 )
				{
					service.startLoad(service.pendingLoadFile);
					service.pendingLoadFile = "";
				}
			}
		}
	}
}
