/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. onHandleIntent switches on the intent action. LOAD reads a
 * file through PlaylistFile and keeps the result only if it is recent enough. EXPAND builds a new
 * playlist from the current one plus four string-array resources through PlaylistExpander. SAVE
 * writes the current playlist, and the loaded or expanded playlist lives in a static field shared
 * with other code through the static accessors. Status changes go through setStatus, which also
 * persists them to private SharedPreferences for the static query helpers, while CANCEL is caught
 * in onStartCommand so it can flag work already running.
 */
package com.welmera.zaman;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66822_PlaylistManager extends IntentService
{
	/**
	 * Static, so one playlist is shared by every instance and by callers of getCurrentPlaylist and
	 * setCurrentPlaylist; LOAD and EXPAND replace it only on success.
	 */
	private static Playlist				currentPlaylist;

	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it, so the status must be set before they run.
	 */
	private volatile PlaylistStatus		status;
	private volatile PlaylistFile		fileStore;
	private volatile PlaylistExpander	expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand on the main thread and read by the worker
	 * thread in onHandleIntent, hence volatile.
	 */
	private volatile boolean			cancelled;

	public Audio66822_PlaylistManager()
	{
		super("Audio66822_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * Returns a playlist only when the file loads without cancellation or failure and is within
	 * maxAgeMilliSecs; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		fileStore = new PlaylistFile();
		if (fileStore != null)
		{
			try
			{
				long millisNow = System.currentTimeMillis();
				fileStore.load(this, filename);
				if (!fileStore.isCancelled() && !fileStore.hasFailed())
				{
					long fileAgeMillis = millisNow - fileStore.timestamp;
					// A max age of zero or less turns the check off, and a timestamp in the future
					// counts as stale. With the default 86,400,000 ms, a file written 25 hours ago
					// is 90,000,000 ms old and is marked STALE.
					if ((maxAgeMilliSecs > 0) && ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMilliSecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = fileStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught before IOException because it is a subclass and
				// needs its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Lets other components check progress without a service instance; the result is UNKNOWN when
	 * nothing has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.welmera.zaman.Audio66822.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio66822_PlaylistManager.currentPlaylist = playlist;
	}


	/**
	 * Rejects a null playlist and a null or empty filename up front, sending them to the
	 * ERROR_SAVING path at the end of the method.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			fileStore = new PlaylistFile(playlist);
			if (fileStore == null)
			{
				return;
			}
			try
			{
				// On success the method returns right after the PLAYLIST_SAVED broadcast, so only
				// the rejection and IOException paths reach the error lines below.
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.welmera.zaman.Audio66822.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Status is set before broadcastError because that broadcast copies the current status
		// into its STATUS extra.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Updates the volatile field and the persisted copy together, so readStatus in other
	 * components agrees with this instance.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.welmera.zaman.Audio66822.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is on disk before the caller
				// broadcasts anything.
				prefsEditor.commit();
			}
		}
	}


	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.welmera.zaman.Audio66822.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Always carries the status; FILENAME and PLAYLIST_ID are added only when non-null, so
		// receivers must treat both as optional.
		broadcastIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}


	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}


	/**
	 * Like the neighbouring helpers, this only compares the last persisted status and does not
	 * check whether the service is alive.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
	}


	@Override
	public void onDestroy()
	{
		// While a save is under way its file store is left alone; otherwise a pending or running
		// load is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (fileStore != null)
			{
				if (fileStore.isPending() || fileStore.isRunning())
				{
					fileStore.state = TaskState.CANCELLED;
				}
			}
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}


	/**
	 * Runs on the worker thread, one intent at a time, so LOAD, EXPAND and SAVE requests never
	 * overlap within this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.welmera.zaman.Audio66822.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME");
				// The default max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long maxAgeMillis = intent.getLongExtra("com.welmera.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000L);
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns, so a CANCEL that arrives
					// mid-load yields CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.welmera.zaman.Audio66822.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast goes out,
								// so receivers calling getCurrentPlaylist see the new one.
								Audio66822_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.welmera.zaman.Audio66822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is the one left by loadPlaylist, such as STALE,
							// NOT_FOUND or ERROR_LOADING, or LOADING when the file store failed
							// without throwing.
							broadcastIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else
			if ("com.welmera.zaman.Audio66822.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// playlistId is captured before playlist may be reassigned or nulled, so error
				// broadcasts below still carry the id.
				Playlist playlist = Audio66822_PlaylistManager.currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.getId();
					// Missing extras default to 0, which getStringArray rejects with
					// NotFoundException.
					int sourceFilesResourceId = intent.getIntExtra("com.welmera.zaman.PlaylistManager.extra.FILES_RES_ID", 0);
					int trackTitlesResourceId = intent.getIntExtra("com.welmera.zaman.PlaylistManager.extra.TITLES_RES_ID", 0);
					int trackDescsResourceId = intent.getIntExtra("com.welmera.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.welmera.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs both a non-empty filename and the
					// SAVE_AFTER_EXPANDING extra set to true.
					boolean saveAfterExpanding = (
							(!"".equals(filename)) &&
							(intent.getBooleanExtra("com.welmera.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
					);

					String[] sourceFiles = null;
					String[] trackTitles = null;
					String[] trackDescs = null;
					String[] trackTypes = null;
					Resources resources;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						playlist = null;
						return;
					}
					else
					if (playlist != null)
					{
						resources = getResources();
						if (resources != null)
						{
							// The expander is kept in a field so onStartCommand and onDestroy can
							// cancel it while build runs.
							expander = new PlaylistExpander(playlist.getId(), playlist.getName());
							if (expander != null)
							{
								try
								{
									sourceFiles	= resources.getStringArray(sourceFilesResourceId);
									trackTitles	= resources.getStringArray(trackTitlesResourceId);
									trackDescs	= resources.getStringArray(trackDescsResourceId);
									trackTypes	= resources.getStringArray(trackTypesResourceId);

									// build produces a new playlist from the existing tracks plus
									// the four resource arrays; the result replaces the local
									// playlist only when no exception is thrown.
									playlist = expander.withTracks(playlist.getTracks())
											.withResources(sourceFiles, trackTitles, trackDescs, trackTypes).build();
								}
								catch (Resources.NotFoundException e)
								{
									// A missing or unknown resource id leaves no playlist: ERROR_EXPANDING below.
									playlist = null;
								}
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}

					// A cancelled expander wins over a successful build, so a late CANCEL discards
					// the result and the static playlist keeps its old value.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.welmera.zaman.Audio66822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio66822_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
								sendBroadcast(broadcastIntent);
							}
						}
						// The save runs after PLAYLIST_EXPANDED is sent, so receivers get that
						// broadcast first, then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else
			if ("com.welmera.zaman.Audio66822.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves the static playlist as it is at this moment; with nothing loaded or
				// expanded, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						Audio66822_PlaylistManager.currentPlaylist,
						intent.getStringExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME"));
			}
			else
			if ("com.welmera.zaman.Audio66822.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL can act on
		// work the worker thread is already doing.
		if ((intent != null) && "com.welmera.zaman.Audio66822.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (fileStore != null)
			{
				fileStore.state = TaskState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// After flagging the file store and expander, the service stops itself, and onDestroy
			// cancels whatever is still pending or running.
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
