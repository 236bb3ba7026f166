package com.welmera.zaman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Playlist Manager Service saves, loads, and expands playlists using an
 * IntentService worker thread. Communication with an Activity is through
 * Intents and notifications through Broadcasts. The basic data unit is a
 * Playlist object, and this implementation saves a playlist by extracting its
 * content as a PlaylistFile object. This class carefully names shared preference and
 * public actions, categories, extras etc. to prevent collisions.
 * 
 */
public class Audio66850_PlaylistManager extends IntentService {
	
	/* **************************************** Constants ******************************************* */
	
	/* Commands Intent Actions */
	
	/** Intent Action for loading a playlist file */
	public static final String ACTION_LOAD =
			"com.welmera.zaman.Audio66850.PlaylistManager.action.LOAD";
	/** Intent Action for expanding a playlist's content */
	public static final String ACTION_EXPAND =
			"com.welmera.zaman.Audio66850.PlaylistManager.action.EXPAND";
	/** Intent Action for saving a playlist's content */
	public static final String ACTION_SAVE =
			"com.welmera.zaman.Audio66850.PlaylistManager.action.SAVE";
	/** Intent Action for cancelling playlist tasks */
	public static final String ACTION_CANCEL =
			"com.welmera.zaman.Audio66850.PlaylistManager.action.CANCEL";
	
	/* Broadcast Action for sending status */
	
	/** Broadcast action when a playlist is loaded */
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.welmera.zaman.Audio66850.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast action when a playlist could not be loaded */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.welmera.zaman.Audio66850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast action when a playlist is expanded */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.welmera.zaman.Audio66850.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast action when a playlist is saved */
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.welmera.zaman.Audio66850.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast action when some error occurs */
	public static final String BROADCAST_ERROR =
			"com.welmera.zaman.Audio66850.PlaylistManager.broadcast.ERROR";
	
	/* Keys for intent extra */
	
	/** Key for filename */
	public static final String EXTRA_FILENAME =
			"com.welmera.zaman.PlaylistManager.extra.FILENAME";
	/** Key for max_age_millisecs */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.welmera.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Key for status */
	public static final String EXTRA_STATUS =
			"com.welmera.zaman.PlaylistManager.extra.STATUS";
	/** Key for playlist_id */
	public static final String EXTRA_PLAYLIST_ID =
			"com.welmera.zaman.PlaylistManager.extra.PLAYLIST_ID";
	/** Key for files arrays res_id */
	public static final String EXTRA_FILES_RES_ID =
			"com.welmera.zaman.PlaylistManager.extra.FILES_RES_ID";
	/** Key for titles arrays res_id */
	public static final String EXTRA_TITLES_RES_ID =
			"com.welmera.zaman.PlaylistManager.extra.TITLES_RES_ID";
	/** Key for descriptions arrays res_id */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.welmera.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Key for track types arrays res_id */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.welmera.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Key for the flag to save after expanding */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.welmera.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/* *************************************** Data Members ***************************************** */
	
	/** The playlist loaded/expanded*/
	private static Playlist currentPlaylist;
	/** The playlist file to be used for saving/loading */
	private volatile PlaylistFile playlistFile;
	/** The playlist expander to be use for expanding */
	private volatile PlaylistExpander expander;
	/** Cancellation flag */
	private volatile boolean cancelled;
	
	/** The playlist manager's status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** SharedPreferences name */
	private static final String SHARED_PREF_NAME =
			"com.welmera.zaman.Audio66850.PlaylistManager";
	/** SharedPreferences key for status */
	private static final String SHARED_PREF_STATUS = "STATUS";
	
	/* ************************************ Service Methods ********************************************* */
	
	/** Constructor */
	public Audio66850_PlaylistManager() {
		// The name is given to the IntentService worker thread. Every command runs on that single
		// thread, one at a time, in arrival order.
		super("Audio66850_PlaylistManager");
	}
	
	/** Return the playlist that was most recently loaded/expanded as static.
	 * If null, then it was never loaded/expanded
	 * @return The playlist that was most recently loaded/expanded.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the value outlives each service instance and is shared with any caller in the
		// same process.
		return currentPlaylist;
	}
	
	/**
	 * Loads and returns the playlist in filename, or null when the file is missing, stale, failed,
	 * cancelled or unreadable. Status becomes NOT_FOUND, STALE, FRESH or ERROR_LOADING; on cancel
	 * or failure it is left unchanged for the caller to judge.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// instantiate the playlist file, check for nulls (null-base, defensive programming)
		playlistFile = new PlaylistFile();
		if (playlistFile == null) {
			return playlist;
		}
		// catching exceptions
		try {
			// get current time
			long currentTimeMillisecs = System.currentTimeMillis();
			// load the playlist file as object
			playlistFile.load(this, filename);
			// check whether cancelled or failed
			if (playlistFile != null && (playlistFile.isCancelled() || playlistFile.hasFailed())) {
				// Status is not touched here, so the caller's cancellation check decides between
				// CANCELLED_LOADING and a NOT_LOADED broadcast.
				return playlist;
			}
			// check the file's age, but only if max_age > 0.
			// if the age inconsistent (< 0) or exceeds max age then return null
			long ageMillis = currentTimeMillisecs - playlistFile.timestamp;
			// Age is checked only for a positive limit. A timestamp ahead of the clock gives a
			// negative age and counts as stale. With the default limit of 86,400,000 ms, a file
			// written 25 hours ago has age 90,000,000 ms and is stale.
			if (maxAgeMillisecs > 0
					&& (ageMillis < 0 || ageMillis > maxAgeMillisecs))
			{
				// A stale file is not converted, so playlist stays null and the caller broadcasts
				// NOT_LOADED with status STALE.
				setStatus(PlaylistStatus.STALE);
			} else {
				// extract the playlist from the object file
				playlist = playlistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		// no such file
		} catch (FileNotFoundException e) {
			// FileNotFoundException must be caught before IOException; as its subclass, the
			// reverse order would not compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		// io exception
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so callers can query it without a running service.
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref =
				context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(SHARED_PREF_STATUS)) {
			String s = sharedPref.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored text must be the name of a PlaylistStatus constant; valueOf throws
			// IllegalArgumentException otherwise.
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}
	
	/** Set the current playlist - can be used to import a playlist into the manager.
	 * @param playlist The playlist to be used as current
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio66850_PlaylistManager.currentPlaylist = playlist;
	}
	
	/** Save the playlist to file, after converting to a serializable object.
	 * @param playlist The playlist to be saved.
	 * @param filename The name of file to be used for saving.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// instantiate the playlist file, check for nulls (null-base, defensive programming)
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			// catching exceptions
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast the save is done
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				// Returning here keeps the error report below for failures only.
				return;
			// IO exception - report the saving error below
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for invalid arguments and after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/** Write the service's status into the preferences.
	 * @param status The status to be set.
	 */
	private void setStatus(PlaylistStatus status) {
		// set the local status
		this.status = status;
		// write it to shared preferences
		SharedPreferences sharedPref =
				getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	/** Broadcast a error message with three extras: STATUS, FILENAME, and PLAYLIST_ID.
	 * The FILENAME and PLAYLIST_ID can each be null and will then not included in the intent.
	 * The STATUS is given by the member variable status as set immediately before
	 * an error such as cancellation, error, etc occurs.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus first, since the reported status is whatever the field holds
		// at this moment.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}
	
	/** Check if the manager's status is EXPANDING
	 * @return True if EXPANDING, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted value, not the instance field, so it answers even when no service
		// instance exists.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/** Check if the manager's status is LOADING or EXPANDING.
	 * @return True if LOADING or EXPANDING, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/** Check if the manager's status is SAVING or EXPANDING.
	 * @return True if SAVING or EXPANDING, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/** Create the service. */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/** Stop any task currently running. The playlist file task is only cancelled
	 * if the service is not still saving a file, as saving usually cannot be cancelled.
	 * Finally, finish running the onDestroy. */
	@Override
	public void onDestroy() {
		// check whether you can cancel any loading (never do this during saving)
		if (status != PlaylistStatus.SAVING) {
			// cancel the loading
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				// Only the loading task is stopped here; while SAVING, the file task is left to
				// finish.
				playlistFile.state = TaskState.CANCELLED;
			}
		}
		// cancel the expanding
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		// finish and destroy the service
		super.onDestroy();
	}

	/** Called in response to startService calls. Handles the service method on the
	 * worker thread. Note that this signature does not have a return value: for that matter use the
	 * onStartCommand instead. Service methods include loading, expanding, and saving. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// load
			if (ACTION_LOAD.equals(action)) {
				// Set first, so isLoadingOrExpanding reports true for the whole load, including
				// the filename check.
				setStatus(PlaylistStatus.LOADING);
				// get extras
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A MAX_AGE of 0 or less means the file is never stale.
				// The default MAX_AGE is 24 hours.
				long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L);
				// check filename
				if (filename == null || "".equals(filename)) {
					// A null or empty filename is rejected before any file task is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// load the playlist and broadcast if successful
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a cancel wins even if the load
				// finished with a playlist.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						// broadcast the load
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before broadcasting, so receivers
						// calling getCurrentPlaylist get the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// broadcast not loaded
					Intent errorIntent = new Intent();
					errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
					// the file task failed without throwing.
					errorIntent.putExtra(EXTRA_STATUS, status.name());
					errorIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(errorIntent);
				}
			// expanding
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// expand the current playlist
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String baseId = basePlaylist.getId();
					// get extras
					int filesArrayRes_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayRes_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsArrayRes_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesArrayRes_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename. A null filename passes this
					// check, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// check for cancellation
					if (cancelled) { 
						// broadcast error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.getId());
						return;
					// try to expand
					} else if (basePlaylist != null) {
						// get resources
						Resources resources = getResources();
						if (resources != null) {
							// A fresh expander is made per command and held in a field, so
							// onStartCommand and onDestroy can cancel it from another thread.
							expander = new PlaylistExpander(basePlaylist.getId(), basePlaylist.getName());
							if (expander != null) {
								try {
									String[] files = resources.getStringArray(filesArrayRes_id);
									String[] titles = resources.getStringArray(titlesArrayRes_id);
									String[] descriptions = resources.getStringArray(descsArrayRes_id);
									String[] types = resources.getStringArray(typesArrayRes_id);
									// expand with the resource arrays
									expandedPlaylist =
											expander
												.withTracks(basePlaylist.getTracks())
												.withResources(files, titles, descriptions, types)
												.build();
								} catch (Resources.NotFoundException e) {
									// A missing or unknown resource id leaves no playlist: ERROR_EXPANDING below.
								}
							}
						}
					}
					// check whether cancelled
					if (expander != null && expander.isCancelled()) {
						// Checked before the result, so a playlist built after a cancel is neither
						// broadcast nor saved.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					// broadcast the expanded
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// broadcast the expanded list
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers reading
							// getCurrentPlaylist see the expanded list.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						// save after expanding
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so status moves on to SAVING and
							// then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
					}
				} else {
					// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist was loaded or set, so there is nothing to expand; neither
					// filename nor id is sent.
					broadcastError(null, null);
				}
			// saving
			} else if (ACTION_SAVE.equals(action)) {
				// Set before the checks in savePlaylist, so isSavingOrExpanding reports true from
				// the start of the command.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			// cancel - handled in onStartCommand
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	/** Process a start command. A cancel command is handled at once, before it is
	 * queued: it sets the cancellation flag, cancels the running tasks and stops
	 * the service. All commands are then passed on to the IntentService.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread before the intent is queued, so the volatile
			// flag reaches a command already running on the worker thread.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping ends the worker's queue, so commands still waiting behind the current one
			// are dropped.
			stopSelf();
		}
    	// The cancel intent is still queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
	}
}
