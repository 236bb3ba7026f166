package com.welmera.zaman;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading and/or saving {@link Playlist} object from or to
 * a local file, and/or expanding partial local {@link Playlist} object by adding tracks
 * taken from resource arrays, in a helper thread. 
 */
public class Audio66957_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread. Broadcasts report this copy; the static queries read the persisted one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept as a field rather than a local so onStartCommand and onDestroy can mark the running
	 * file operation cancelled from the main thread.
	 */
	private volatile PlaylistFile playlistFile;
	
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * Set by CANCEL and never cleared, so every LOAD or EXPAND still queued in this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/* playlist in memory */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
		
	public Audio66957_PlaylistManager() {
		super("Audio66957_PlaylistManager");
	}
	
	/* Use shared preferences to persist the status between creations
	   and destructions of the service */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs 
			= getSharedPreferences("com.example.app.Audio66957.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
            SharedPreferences.Editor editor 
            	= sharedPrefs.edit();
            if (editor != null) {
            	editor.putString("STATUS", status.name());
    			// commit writes synchronously, so readStatus in another component already returns
    			// this value when the following broadcast arrives.
    			editor.commit();
            }
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs 
			= context.getSharedPreferences("com.example.app.Audio66957.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			// Enum.valueOf throws IllegalArgumentException for text matching no constant. An
			// absent key leaves UNKNOWN.
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Reads only the persisted status, so it works without a running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		/* cancel any ongoing local playlist loading if service destroyed */
		if (status != PlaylistStatus.SAVING && playlistFile != null
			&& (playlistFile.isPending() || playlistFile.isRunning())) {
			// Skipped while SAVING so destroying the service never interrupts a write. Only
			// loading is abandoned.
			playlistFile.state = TaskState.CANCELLED;
		}
		/* cancel any ongoing local playlist expanding if service destroyed */
		if (playlistExpander != null
			&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			String action = intent.getAction();
			
			/* Load playlist from secondary storage */
			if ("com.example.app.Audio66957.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.example.app.PlaylistManager.extra.FILENAME");
				
				/* Passing negative or zero value means file age check is ignored and file 
				   loaded regardless of how old it is */
				long max_age_msecs = intent.getLongExtra(
					"com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				// The default age limit of 86400000 ms is 24 hours. A null or empty filename skips
				// loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					// The service-wide flag also covers a cancel that arrived before this load's
					// file object existed.
					playlist = loadPlaylist(filename, max_age_msecs);
					/* playlist loading could have been interrupted by service being destroyed 
					   or upon user's request */
					if (cancelled 
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null /* playlist id */);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loaded_intent = 
								new Intent();
							loaded_intent.setAction("com.example.app.Audio66957.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers calling getCurrentPlaylist
							// get the loaded playlist.
							setCurrentPlaylist(playlist);
							loaded_intent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loaded_intent);
						}
					} else {
						Intent not_loaded_intent = new Intent();
						not_loaded_intent.setAction("com.example.app.Audio66957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
						// still LOADING when the file reported failure.
						not_loaded_intent.putExtra("com.example.app.PlaylistManager.extra.STATUS", status.name());
						not_loaded_intent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(not_loaded_intent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null /* playlist id */);
				}
			} 
			/* Expand the current in memory playlist */
			else if ("com.example.app.Audio66957.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Captured up front so cancel and error broadcasts can name the playlist even when
				// expanding produced nothing.
				String playlist_id = null;
				Playlist current_playlist = Audio66957_PlaylistManager.getCurrentPlaylist();
				if (current_playlist != null) {
					playlist_id = current_playlist.getId();
					// All four resource ids default to 0, so every one must be supplied for
					// getStringArray to find an array.
					int files_array_res_id
						= intent.getIntExtra("com.example.app.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_array_res_id
						= intent.getIntExtra("com.example.app.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_array_res_id
						= intent.getIntExtra("com.example.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_array_res_id
						= intent.getIntExtra("com.example.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename
						= intent.getStringExtra("com.example.app.PlaylistManager.extra.FILENAME");
					// Only an empty filename forces this off. A null filename with the flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean save_after_expanding =
						("".equals(filename)) 
							? false : intent.getBooleanExtra(
									"com.example.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
									false /* default value */);
				
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null /* filename */, current_playlist.getId()); 
						// playlist id
						return;
					} else if (current_playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field before building so a cancel from the main
							// thread reaches this expander while build runs.
							playlistExpander = new PlaylistExpander(current_playlist.getId(), current_playlist.getName());
							if (playlistExpander != null) {
								try {
									String[] files_array 
										= resources.getStringArray(files_array_res_id);
									String[] titles_array
										= resources.getStringArray(titles_array_res_id);
									String[] descriptions_array
										= resources.getStringArray(descriptions_array_res_id);
									String[] track_types_array
										= resources.getStringArray(track_types_array_res_id);
							
									playlist = 
										playlistExpander
											.withTracks(current_playlist.getTracks())
												.withResources(files_array, 
													titles_array, 
													descriptions_array, 
													track_types_array)
											.build();
								} catch (Resources.NotFoundException e) {
									// A missing or unknown resource id leaves no playlist: ERROR_EXPANDING below.
								}
							}
						}
					}
				
					/* playlist expanding could have been interrupted by service being destroyed 
					   or upon user's request */
					if (playlistExpander != null
						&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null /* filename */, playlist_id); // playlist id
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent expanded_intent 
								= new Intent();
							expanded_intent.setAction("com.example.app.Audio66957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							expanded_intent.putExtra("com.example.app.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(expanded_intent);
						}
						if (save_after_expanding) {
							// The playlist is already current, so a failed save only broadcasts
							// ERROR_SAVING and leaves the expansion in place.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null /* filename */, playlist_id); // playlist id
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null /* filename */, playlist_id); // playlist id
				}
			} 
			/* Save in memory playlist to secondary storage */
			else if ("com.example.app.Audio66957.PlaylistManager.action.SAVE".equals(action)) {
				// Set before savePlaylist so onDestroy will not cancel the write. savePlaylist
				// sets it again because EXPAND also calls it.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.example.app.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
			} 
			else if ("com.example.app.Audio66957.PlaylistManager.action.CANCEL".equals(action)) {
				/* cancelling is handled in onStartCommand */
			}
		}
	}
	
	/**
	 * Loads a playlist from file if available and not older than
	 * {@code max_age_msecs} (no age limit if zero or negative)
	 * 
	 * @param filename name of the playlist file
	 * @param max_age_msecs maximum accepted age of the file in milliseconds
	 * @return the loaded playlist, or null if none was loaded
	 */
	private Playlist loadPlaylist(String filename, long max_age_msecs) {
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				/* attempt to load the playlist file */
				long now = System.currentTimeMillis();
				// The clock is read before load, so time spent reading the file does not count
				// toward its age.
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled()    /* IS there an interruption flagged 
                      because service has been destroyed/cancelled */
                    && !playlistFile.hasFailed()) { /* IS there an abnormal file system access condition */
					/* use the file only if it is fresh i.e. not too old */
					long age = now - playlistFile.timestamp;
					// A future timestamp gives a negative age and counts as stale. With the
					// default limit, a file written 90,000,000 ms (25 hours) ago is STALE and
					// never read.
					if (max_age_msecs > 0 &&
						(age < 0 || age > max_age_msecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so this catch must stay ahead of the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Saves {@code playlist} to persistent memory in file {@code filename}
	 * 
	 * @param playlist playlist to save
	 * @param filename name of the file to write
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Every failed precondition or write falls through to ERROR_SAVING, so each call sends
		// exactly one broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent saved_intent 
						= new Intent();
					saved_intent.setAction("com.example.app.Audio66957.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
					saved_intent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(saved_intent);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null /* playlist id */);
	}
	
	/**
	 * STATUS comes from the field, so callers set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent error_intent 
			= new Intent();
		error_intent.setAction("com.example.app.Audio66957.PlaylistManager.broadcast.ERROR");
		error_intent.addCategory(Intent.CATEGORY_DEFAULT);
		error_intent.putExtra("com.example.app.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error_intent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlist_id != null) {
			error_intent.putExtra("com.example.app.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		sendBroadcast(error_intent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// a cancel request stops any running loading or expanding and the service
		if (intent != null && "com.example.app.Audio66957.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			// Runs on the main thread while onHandleIntent may be busy on the worker thread, so
			// these flags reach an operation in progress.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = TaskState.CANCELLED;
			}
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}

		// The CANCEL intent is still queued through super and later reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
