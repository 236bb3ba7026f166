/*
 * IntentService worker that turns a saved cache file back into an AudioCacheMap off the main
 * thread. The reply goes to AudioCacheLoaderReceiver in AudioCacheService, which matches it by the
 * FILENAME extra sent back.
 */
package com.welmera.zaman;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an audio cache map back from the app's private file of the given name, then replies
 * LOADED with a new map, or ERROR when the file is missing or unreadable, by broadcast.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String file = intent.getStringExtra("com.welmera.zaman.extra.FILENAME");
		AudioCacheMap map = null;
		try
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(file)));
			try
			{
				map = AudioCacheMap.readFrom(in);
			}
			finally
			{
				// Closed in finally so the stream is released even when readFrom throws partway,
				// for example with an EOFException on a truncated file.
				in.close();
			}
		}
		catch (IOException | IllegalArgumentException e)
		{
			// A missing file (FileNotFoundException) or unreadable content.
			map = null;
		}
		Intent reply = new Intent();
		if ( map != null )
		{
			reply.setAction("com.welmera.zaman.AudioCacheLoader.broadcast.LOADED");
			reply.putExtra("com.welmera.zaman.extra.AUDIO_CACHE", map);
		}
		else
		{
			reply.setAction("com.welmera.zaman.AudioCacheLoader.broadcast.ERROR");
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// The name goes back with every reply so the receiver can drop replies for a load it no
		// longer waits for.
		reply.putExtra("com.welmera.zaman.extra.FILENAME", file);
		sendBroadcast(reply);
	}
}
