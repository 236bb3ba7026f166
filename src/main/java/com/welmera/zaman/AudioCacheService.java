/*
 * Runs an Android service that owns an in-memory AudioCacheMap and passes the AudioCacheStore
 * calls to it, returning empty defaults once the map has been dropped. Downloads, cache saves and
 * cache loads are handed to separate worker services through intents. The broadcasts those workers
 * send come back through three receivers that onCreate registers and onDestroy unregisters. The
 * service reports its own events as broadcasts under the AudioCache action prefix. The saving,
 * loading and pending fields track which cache file is being written or read, so a load requested
 * during a pending save waits for that save to start first.
 */
package com.welmera.zaman;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Manages audio files cached and indexed by their uri.
 */
public class AudioCacheService extends Service implements AudioCacheStore
{
	AudioCacheStore cache = new AudioCacheMap();
	AudioCacheListener listener;
	/**
	 * An empty string means no save is pending. startSave and swapCache treat null and "" alike.
	 */
	String pendingSaveFile = "";
	String pendingLoadFile = "";
	/**
	 * Holds the file of the last save started, so a repeat request for the same file is skipped.
	 * onCreate and onDestroy reset it to "".
	 */
	String savingFile;
	String loadingFile;
	boolean saving;
	boolean loading;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private final Handler handler = new Handler();

	/**
	 * On API 33 and above the receiver is registered with RECEIVER_NOT_EXPORTED, so it does not
	 * receive broadcasts sent by other apps. Older versions have no such flag and use the plain
	 * overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Requires a non-empty name that differs from savingFile. Asking again for the file already
	 * being saved starts no second AudioCacheSaver. The cache map itself travels in the intent, so
	 * the saver writes the state as it was at this call.
	 */
	private void startSave(String file)
	{
		if ( file != null && file.length() > 0 && cache != null && ! file.equals(savingFile) )
		{
			Intent service = new Intent(this, AudioCacheSaver.class);
			service.putExtra("com.welmera.zaman.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			service.putExtra("com.welmera.zaman.extra.FILENAME", file);
			saving = true;
			savingFile = file;
			startService(service);
		}
	}

	/**
	 * Uses the same duplicate guard as startSave, with loadingFile. Once the load starts, the
	 * matching pendingLoadFile is cleared so swapCache does not queue it again.
	 */
	final void startLoad(String file)
	{
		if ( file != null && file.length() > 0 && cache != null && ! file.equals(loadingFile) )
		{
			Intent service = new Intent(this, AudioCacheLoader.class);
			service.putExtra("com.welmera.zaman.extra.FILENAME", file);
			loading = true;
			loadingFile = file;
			startService(service);
			if ( file.equals(pendingLoadFile) )
			{
				pendingLoadFile = "";
			}
		}
	}

	@Override
	public final CacheItem getItem(final String file)
	{
		return (cache != null) ? cache.getItem(file) : CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirectory()
	{
		return (cache != null) ? cache.getCacheDirectory() : "";
	}
	
	@Override
	public final void setListener(AudioCacheListener listener) 
	{
		this.listener = listener;
	}

	@Override
	public final void setProgress(final String file, final int progress) 
	{
		if ( cache != null )
		{
			cache.setProgress(file, progress);
		}
	}
	
	@Override
	public final void setStatus(final String file, final int filesize, CacheStatus status) 
	{
		if ( cache != null )
		{
		    cache.setStatus(file, filesize, status);
		}
	}
	
	@Override
	public final void setStatus(final String file, CacheStatus status) 
	{
		if ( cache != null )
		{
		    cache.setStatus(file, status);
		}
	}

	@Override
	public final void setFilePath(final String file, final String filepath) 
	{
		if ( cache != null )
		{
			cache.setFilePath(file, filepath);
		}
	}

	/**
	 * Sent after FileDownloader reports completion. Receivers read the source uri from FROM_URI
	 * and the local path from TO_PATH.
	 */
	final void broadcastDownloaded(final String file, final String filepath, boolean autoplay)
	{
		Intent intent = new Intent();
		intent.setAction("com.welmera.zaman.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( "com.welmera.zaman.extra.FROM_URI", file);
		intent.putExtra( "com.welmera.zaman.extra.TO_PATH", filepath);
		intent.putExtra( "com.welmera.zaman.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);	
	}

	@Override
	public final void setCached(final String file, final boolean isCached) 
	{
		if ( cache != null )
		{
		    cache.setCached(file, isCached);
		}
	}

	/**
	 * Returns true when the item is already usable or a download was queued. Returns false for
	 * null or empty uris, a dropped cache, or no network. For example, with overwriteExisting
	 * false, a cached uri whose file still exists becomes READY and gets ALREADY_IN_CACHE without
	 * any network check. If that file is gone, the code falls through and downloads it again.
	 */
	public final boolean download(final String fileUri, boolean overwriteExisting, boolean autoplay)
	{
		if ( cache != null && fileUri != null && fileUri.length() > 0 )
		{
			if ( ! overwriteExisting && cache.isCached(fileUri) )
			{
				String filepath = cache.getFilePath(fileUri);
				if ( new File(filepath).exists() )
				{
					cache.setStatus(fileUri, CacheStatus.READY );

					Intent intent = new Intent();
					intent.setAction("com.welmera.zaman.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra( "com.welmera.zaman.extra.FROM_URI", fileUri);
					intent.putExtra( "com.welmera.zaman.extra.TO_PATH", filepath);
					intent.putExtra( "com.welmera.zaman.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return true;
				}
			}
			if ( NetworkUtil.isAvailable() )
			{
				// The item is marked QUEUED before the worker starts, so a status read in between
				// already sees it. cancelDownload acts only on DOWNLOADING, so an item in this
				// state is not cancelled by it.
				cache.setStatus(fileUri, CacheStatus.QUEUED );
				// mkdirs is needed because createFilePath only builds a path and the worker writes
				// into that directory.
				new File( cache.getCacheDirectory() ).mkdirs();
				String filepath = cache.createFilePath(fileUri);
				cache.setFilePath(fileUri, filepath);
				// Specific list of mime-types desired. 
				Intent intent = new Intent( this, FileDownloader.class );
				intent.putExtra( "com.welmera.zaman.extra.FROM_URI", fileUri );
				intent.putExtra( "com.welmera.zaman.extra.TO_PATH", cache.getFilePath(fileUri) );
				intent.putExtra( "com.welmera.zaman.extra.ACCEPT_HEADER", "audio/*" );
				intent.putExtra( "com.welmera.zaman.extra.AUTOPLAY", autoplay);
				// The worker always gets false here. overwriteExisting only decides whether an
				// existing cached copy is reused.
				intent.putExtra( "com.welmera.zaman.extra.OVERWRITE", false);
				// Responses typed text/html are listed as unacceptable, so an HTML page returned
				// by the server is not stored as audio.
				ArrayList<String> ignoreTypes = new ArrayList<String>();
				ignoreTypes.add("text/html");
				intent.putStringArrayListExtra( "com.welmera.zaman.extra.UNACCEPTABLE_MIME_TYPES", ignoreTypes );
				startService(intent);
				return true;
			}
		}
		return false;
	}

	final void broadcastSaved(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.welmera.zaman.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( "com.welmera.zaman.extra.FILENAME", file);
		sendBroadcast(intent);	
	}

	final void broadcastLoaded(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.welmera.zaman.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( "com.welmera.zaman.extra.FILENAME", file);
		sendBroadcast(intent);	
	}

	final void broadcastDownloading(final String file, final String filepath)
	{
		Intent intent = new Intent();
		intent.setAction("com.welmera.zaman.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( "com.welmera.zaman.extra.FROM_URI", file);
		intent.putExtra( "com.welmera.zaman.extra.TO_PATH", filepath);
		sendBroadcast(intent);	
	}

	final void broadcastCancelled(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.welmera.zaman.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( "com.welmera.zaman.extra.FILENAME", file);
		sendBroadcast(intent);	
	}

	/**
	 * This and the next two methods share the ERROR action and always set FILE. broadcastError
	 * sends an empty FILE when no file applies.
	 */
	final void broadcastFileError(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.welmera.zaman.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welmera.zaman.extra.FILE", file);
		sendBroadcast(intent);	
	}

	final void broadcastErrorWithMessage(final String file, final String errMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.welmera.zaman.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welmera.zaman.extra.ERROR_MESSAGE", errMessage);
		intent.putExtra("com.welmera.zaman.extra.FILE", file);
		sendBroadcast(intent);	
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.welmera.zaman.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welmera.zaman.extra.FILE", "");
		sendBroadcast(intent);	
	}

	/**
	 * The status goes out as its enum name, so receivers must compare it against CacheStatus
	 * names.
	 */
	final void broadcastStatusChange(final String file, CacheStatus status)
	{
		Intent intent = new Intent();
		intent.setAction("com.welmera.zaman.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welmera.zaman.extra.STATUS", status.name());
		intent.putExtra("com.welmera.zaman.extra.FILE", file);
		sendBroadcast(intent);	
	}

	final void broadcastDeleted(String file, String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.welmera.zaman.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welmera.zaman.extra.FROM_URI", file);
		intent.putExtra("com.welmera.zaman.extra.TO_PATH", filename);
		sendBroadcast(intent);	
	}

	@Override
	public final boolean isCached(String file)
	{
		return (cache != null) ? cache.isCached(file) : false;
	}

	@Override
	public final boolean hasItem(String file)
	{
		return (cache != null) ? cache.hasItem(file) : false;
	}

	@Override
	public final CacheStatus getStatus(String file)
	{
		return (cache != null) ? cache.getStatus(file) : CacheStatus.NONE;
	}

	@Override
	public final String getFilePath(String file)
	{
		return (cache != null) ? cache.getFilePath(file) : "";
	}

	@Override
	public final String getDisplayName(String file)
	{
		return (cache != null) ? cache.getDisplayName(file) : "";
	}

	@Override
	public final String createFilePath(String file)
	{
		return (cache != null) ? cache.createFilePath(file) : "";
	}

	/**
	 * Does nothing unless the item is DOWNLOADING. The CANCEL action is sent to FileDownloader,
	 * keyed by the same FROM_URI used to start the download.
	 */
	public final void cancelDownload(String file)
	{
		if ( cache != null && file != null && file.length() > 0 )
		{
			CacheStatus status = cache.getStatus(file);
			if ( status == CacheStatus.DOWNLOADING )
			{
				Intent cancel = new Intent("com.welmera.zaman.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancel.putExtra( "com.welmera.zaman.extra.FROM_URI", file);
				startService(cancel);
			}
		}
	}

	/**
	 * Returns true for any cached uri while the network is available, even when the stored path is
	 * empty and nothing is done. When the file exists, FileDeleteTask removes it in the background
	 * and DeleteCompletionListener handles the result. When the file is already gone, the entry is
	 * un-cached and set to READY at once.
	 */
	public final boolean deleteCachedFile(String file)
	{
		if ( cache != null && file != null && file.length() > 0 )
		{
			if ( NetworkUtil.isAvailable() )
			{
				if ( cache.isCached(file) )
				{
					String filename = cache.getFilePath(file);
					if ( filename != null && filename.length() > 0 )
					{
						if ( new File(filename).exists() )
						{
							new FileDeleteTask(new DeleteCompletionListener(this, file, filename)).execute(filename);
						}
						else
						{
							cache.setCached(file, false);
							cache.setStatus(file, CacheStatus.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onCreate() 
	{
		// AudioCacheMap.EMPTY is replaced like null, so the listener below is attached to a map
		// this service owns.
		if ( cache == null || cache == AudioCacheMap.EMPTY )
		{
			cache = new AudioCacheMap();
		}
		cache.setListener( new CacheEventListener(this) );
		
        // Each receiver is created and registered only while its field is null, so running this
        // again does not register it twice.
        if ( downloaderReceiver == null )
        {
	        final IntentFilter intentFilter = new IntentFilter("com.welmera.zaman.FileDownloader.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.welmera.zaman.FileDownloader.broadcast.DOWNLOADING");
	        intentFilter.addAction("com.welmera.zaman.FileDownloader.broadcast.CANCELLED");
	        intentFilter.addAction("com.welmera.zaman.FileDownloader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	downloaderReceiver = new FileDownloaderReceiver(this);
	    	if ( downloaderReceiver != null )
	    	{
	    		registerAppReceiver(downloaderReceiver, intentFilter);
	    	}
        }

        if ( saverReceiver == null )
        {
	        final IntentFilter intentFilter = new IntentFilter("com.welmera.zaman.AudioCacheSaver.broadcast.SAVED");
	        intentFilter.addAction("com.welmera.zaman.AudioCacheSaver.broadcast.CANCELLED");
	        intentFilter.addAction("com.welmera.zaman.AudioCacheSaver.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	saverReceiver = new AudioCacheSaverReceiver(this);
	    	if ( saverReceiver != null )
	    	{
	    		registerAppReceiver(saverReceiver, intentFilter);
				// The saving state is reset only when the saver receiver is registered here, so it
				// starts clear for the new receiver.
				saving = false;
				savingFile = "";
	    	}
        }
        if ( loaderReceiver == null )
        {
	        final IntentFilter intentFilter = new IntentFilter("com.welmera.zaman.AudioCacheLoader.broadcast.LOADED");
	        intentFilter.addAction("com.welmera.zaman.AudioCacheLoader.broadcast.CANCELLED");
	        intentFilter.addAction("com.welmera.zaman.AudioCacheLoader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	loaderReceiver = new AudioCacheLoaderReceiver(this);
	    	if ( loaderReceiver != null )
	    	{
	    		registerAppReceiver(loaderReceiver, intentFilter);
				loading = false;
				loadingFile = "";
	    	}
        }
	}
	
	@Override
	public void onDestroy() 
	{
		if ( downloaderReceiver != null )
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if ( saverReceiver != null )
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if ( loaderReceiver != null )
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// This runs after the receivers are unregistered, so no SAVED broadcast for it reaches
		// this service. When pendingSaveFile is empty, startSave does nothing.
		startSave(pendingSaveFile);
		if ( cache != null )
		{		
			cache.setListener(null);
		}
		// After this, the delegating getters return defaults such as NONE, "" and false, and the
		// setters do nothing.
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		final String action = intent.getAction();
		if ( action.equals("com.welmera.zaman.AudioCache.action.START") )
		{
			// Nothing to do.
		}
		else if ( action.equals("com.welmera.zaman.AudioCache.action.SAVE_CACHE") )
        {
    		String file = intent.getStringExtra("com.welmera.zaman.extra.FILENAME");
    		if ( file == null || file.length() == 0 )
    		{
    			// When no filename is given, SAVE_CACHE and LOAD_CACHE both use this default, so a
    			// save and a later load match without naming a file.
    			file = "com.welmera.zaman_cache.dat";
    		}
			startSave(file);
        }
		else if ( action.equals("com.welmera.zaman.AudioCache.action.LOAD_CACHE") )
        {
    		String file = intent.getStringExtra("com.welmera.zaman.extra.FILENAME");
    		if ( file == null || file.length() == 0 )
    		{
    			file = "com.welmera.zaman_cache.dat";
    		}
			startLoad(file);
        }
		else if ( action.equals("com.welmera.zaman.AudioCache.action.SET_ITEM") )
		{
			// Nothing to do.
		}
		else if ( action.equals("com.welmera.zaman.AudioCache.action.DOWNLOAD") )
		{
			download(
					intent.getStringExtra("com.welmera.zaman.extra.FROM_URI"),
					intent.getBooleanExtra("com.welmera.zaman.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.welmera.zaman.extra.AUTOPLAY", false)
					);
		}
		else if ( action.equals("com.welmera.zaman.AudioCache.action.DELETE") )
		{
			deleteCachedFile( intent.getStringExtra("com.welmera.zaman.extra.FROM_URI") );
		}
		return START_NOT_STICKY; // Process won't restart if it is terminated.
	}

	/**
	 * With no pending save, the load starts at once. With a pending save to another file, for
	 * example pending "a.dat" and a request for "b.dat", "b.dat" is stored as pendingLoadFile and
	 * the save of "a.dat" starts. Asking for the pending save file itself only clears any queued
	 * load.
	 */
	public final void swapCache(String file)
	{
		if ( file != null && file.length() > 0 )
		{
			if ( pendingSaveFile == null || pendingSaveFile.length() == 0 )
			{
				startLoad(file);
			}
			else if ( ! file.equals(pendingSaveFile) )
			{
				pendingLoadFile = file;
				startSave(pendingSaveFile);
			}
			else
			{
				pendingLoadFile = "";
			}
		}
	}
	
	@Override
	public boolean onUnbind(Intent intent) 
	{
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Each bind returns a new ServiceBinder around this service.
		return new ServiceBinder(this);
	}
}
