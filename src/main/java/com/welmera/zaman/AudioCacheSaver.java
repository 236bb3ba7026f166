/*
 * IntentService counterpart of AudioCacheLoader. It takes the parceled map and the target name
 * from the intent and writes them with AudioCacheMap.writeTo on its worker thread. The name goes
 * back in the reply so AudioCacheSaverReceiver can match it against savingFile.
 */
package com.welmera.zaman;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map it is handed to the app's private file of the given name, then
 * replies SAVED or ERROR by broadcast.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String file = intent.getStringExtra("com.welmera.zaman.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.welmera.zaman.extra.AUDIO_CACHE");
		// Starts as ERROR, so an IOException from opening, writing or closing leads to an ERROR
		// reply.
		String action = "com.welmera.zaman.AudioCacheSaver.broadcast.ERROR";
		try
		{
			// MODE_PRIVATE replaces any existing file of that name, so the file ends up holding
			// only this map.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(file, MODE_PRIVATE)));
			try
			{
				map.writeTo(out);
			}
			finally
			{
				out.close();
			}
			// Set only once the file is closed, so a failed close reports ERROR.
			action = "com.welmera.zaman.AudioCacheSaver.broadcast.SAVED";
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.welmera.zaman.extra.FILENAME", file);
		sendBroadcast(reply);
	}
}
