/*
 * Handles two intents. A download intent carries a uri, a target path, unacceptable MIME types, an
 * Accept header and overwrite and autoplay flags. Each download ends in one broadcast among
 * DOWNLOADED, CANCELLED and ERROR, and each of these carries the uri so FileDownloaderReceiver can
 * find the entry. A CANCEL works through shared volatile state: onStartCommand raises cancelled,
 * and the copy loop checks it between reads.
 */
package com.welmera.zaman;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads a uri over HTTP into a file, one start intent at a time on its worker thread, and
 * reports DOWNLOADING, DOWNLOADED, CANCELLED or ERROR by broadcast. A cancelled or failed download
 * leaves no partial file.
 */
public class FileDownloader extends IntentService
{
	/**
	 * The uri on the worker now, and whether a CANCEL for it came. Volatile because onStartCommand
	 * sets them on the main thread while onHandleIntent reads them on the worker.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * CANCEL is handled here, on the main thread, because onHandleIntent runs queued intents one at
	 * a time and would reach the cancel only after the download finished. It stops the download
	 * of its uri at the next read; a CANCEL for any other uri is ignored. The intent still goes to
	 * super, so it is also queued, where its branch does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ( intent != null && "com.welmera.zaman.FileDownloader.action.CANCEL".equals(intent.getAction()) )
		{
			String uri = intent.getStringExtra("com.welmera.zaman.extra.FROM_URI");
			if ( uri != null && uri.equals(currentUri) )
			{
				cancelled = true;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( "com.welmera.zaman.FileDownloader.action.CANCEL".equals(intent.getAction()) )
		{
			return;
		}
		String uri = intent.getStringExtra("com.welmera.zaman.extra.FROM_URI");
		String path = intent.getStringExtra("com.welmera.zaman.extra.TO_PATH");
		ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.welmera.zaman.extra.UNACCEPTABLE_MIME_TYPES");
		File target = new File(path);
		// Without OVERWRITE, an existing target yields ERROR at once, before any DOWNLOADING
		// broadcast or network request.
		if ( ! intent.getBooleanExtra("com.welmera.zaman.extra.OVERWRITE", false) && target.exists() )
		{
			broadcastError(uri, "File already exists: " + path);
			return;
		}

		// Reset before currentUri is set, so a cancel left over from the previous download doesn't
		// stop this one. A CANCEL for this uri counts only once currentUri holds it.
		cancelled = false;
		currentUri = uri;
		Intent downloading = new Intent("com.welmera.zaman.FileDownloader.broadcast.DOWNLOADING");
		downloading.addCategory(Intent.CATEGORY_DEFAULT);
		downloading.putExtra("com.welmera.zaman.extra.FROM_URI", uri);
		downloading.putExtra("com.welmera.zaman.extra.TO_PATH", path);
		sendBroadcast(downloading);

		String error = null;
		boolean downloaded = false;
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.welmera.zaman.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			if ( code != HttpURLConnection.HTTP_OK )
			{
				error = "HTTP " + code + " " + connection.getResponseMessage();
			}
			else if ( type != null && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)) )
			{
				error = "Unacceptable content type: " + type;
			}
			else if ( ! cancelled )
			{
				downloaded = copy(connection.getInputStream(), target);
			}
		}
		catch (IOException e)
		{
			error = e.toString();
		}
		finally
		{
			if ( connection != null )
			{
				connection.disconnect();
			}
			// Cleared here, so a CANCEL that arrives after this point matches no uri and is
			// ignored.
			currentUri = null;
		}

		// A completed copy reports DOWNLOADED even when a cancel arrived afterwards. Otherwise
		// cancelled takes precedence over any error message, and only then is ERROR sent.
		if ( downloaded )
		{
			Intent done = new Intent("com.welmera.zaman.FileDownloader.broadcast.DOWNLOADED");
			done.addCategory(Intent.CATEGORY_DEFAULT);
			done.putExtra("com.welmera.zaman.extra.FROM_URI", uri);
			done.putExtra("com.welmera.zaman.extra.TO_PATH", path);
			done.putExtra("com.welmera.zaman.extra.AUTOPLAY", intent.getBooleanExtra("com.welmera.zaman.extra.AUTOPLAY", false));
			sendBroadcast(done);
		}
		else if ( cancelled )
		{
			Intent cancel = new Intent("com.welmera.zaman.FileDownloader.broadcast.CANCELLED");
			cancel.addCategory(Intent.CATEGORY_DEFAULT);
			cancel.putExtra("com.welmera.zaman.extra.FROM_URI", uri);
			sendBroadcast(cancel);
		}
		else
		{
			broadcastError(uri, error);
		}
	}

	/**
	 * Returns true when the whole body is in the file. On a cancel or a failure the file is deleted.
	 */
	private boolean copy(InputStream in, File target) throws IOException
	{
		boolean complete = false;
		OutputStream out = new FileOutputStream(target);
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			// The flag is checked before each read, so a cancel stops the copy at the next buffer
			// of up to 8192 bytes, though a read that is already blocked still waits.
			while ( ! cancelled && (count = in.read(buffer)) != -1 )
			{
				out.write(buffer, 0, count);
			}
			out.close();
			complete = ! cancelled;
		}
		finally
		{
			if ( ! complete )
			{
				// Runs on a cancel and on any exception from reading or writing. The exception
				// still reaches the catch in onHandleIntent and becomes ERROR.
				target.delete();
				out.close();
			}
		}
		return complete;
	}

	private void broadcastError(String uri, String message)
	{
		Intent intent = new Intent("com.welmera.zaman.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welmera.zaman.extra.FROM_URI", uri);
		intent.putExtra("com.welmera.zaman.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
}
