package com.welmera.zaman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// intent service that performs playlist-related tasks (load, expand, save)
public class Audio66846_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread assigns it and onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistFile fileStore;

	private volatile PlaylistExpander expander;

	// current playlist
	private static Playlist currentPlaylist;

	// cancel requested?
	private volatile boolean cancelRequested;

	// status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio66846_PlaylistManager() {
		super("Audio66846_PlaylistManager");
	}


	/**
	 * currentPlaylist is static, so it outlives any one service instance while the process lives;
	 * EXPAND and SAVE use whatever the last successful LOAD or EXPAND stored.
	 */
	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}


	// loads specified playlist file
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		// open from file
		fileStore = new PlaylistFile();
		if (fileStore != null) {

			try {

				// Taken before load so the time spent reading does not add to the file's age.
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);

				// nothing to deliver if cancelled or failed
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {

					// With the default max age of 86400000 ms (24 hours), a file 25 hours old, or
					// one whose timestamp is later than now (negative age), is STALE and gives no
					// playlist; a max age of zero or less turns the check off.
					long age = (now - fileStore.timestamp);

					// if max age defined (greater than 0) and age was negative or exceeded max age
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {

						setStatus(PlaylistStatus.STALE);
					}

					else {

						playlist = fileStore.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
				}

				// File not found exception
			} catch (FileNotFoundException ex) {

				// FileNotFoundException extends IOException, so it must be caught first to keep
				// NOT_FOUND apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}

			// IO Exception
			catch (IOException ex) {

				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null unless the file loaded without cancel or failure and was fresh; status tells
		// callers which case applied.
		return playlist;
	}


	// read status from saved preferences
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus statusVal = PlaylistStatus.UNKNOWN;

		// open shared preferences file
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.welmera.zaman.Audio66846.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {

			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			statusVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return statusVal;
	}


	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}


	private void savePlaylist(Playlist playlist, String filename) {

		// validate args
		if (playlist != null && filename != null && !("".equals(filename))) {

			// Set again here because the EXPAND path calls this without passing through the SAVE
			// branch.
			setStatus(PlaylistStatus.SAVING);

			fileStore = new PlaylistFile(playlist);
			if (fileStore != null) {

				try {

					// save to file
					fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// notify listeners!
					final Intent notificationIntent = new Intent();
					notificationIntent.setAction("com.welmera.zaman.Audio66846.PlaylistManager.broadcast.PLAYLIST_SAVED");
					notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notificationIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(notificationIntent);

					// Skips the error broadcast below; an IOException falls through to
					// ERROR_SAVING instead.
					return;
				}

				// IO Exception
				catch (IOException ex) {

					ex.printStackTrace();
				}
			}

			else {

				return;
			}
		}

		// Reached on a null playlist, a null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	// set status and persist it to shared preferences
	private void setStatus(PlaylistStatus statusVal) {

		// set value
		status = statusVal;

		// save to shared preferences file
		final SharedPreferences prefs = getSharedPreferences("com.welmera.zaman.Audio66846.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {

			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {

				// store status name
				prefsEditor.putString("STATUS", statusVal.name());

				// commit writes synchronously, so the static isLoading, isSaving and isExpanding
				// checks from other components see the new status once this returns. Each manager
				// class uses its own preferences file name, so their statuses stay apart.
				prefsEditor.commit();
			}
		}
	}


	// broadcasts error message
	private void broadcastError(String filename, String id) {

		// broadcast message
		final Intent notificationIntent = new Intent();
		// Listeners receive the current status, so every caller sets it before calling this.
		notificationIntent.setAction("com.welmera.zaman.Audio66846.PlaylistManager.broadcast.ERROR");
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// add status
		notificationIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.STATUS", status.name());

		// filename?
		if (filename != null) {

			notificationIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME", filename);
		}

		// playlist id?
		if (id != null) {

			notificationIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.PLAYLIST_ID", id);
		}

		// send broadcast message
		sendBroadcast(notificationIntent);
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {

		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);

	}


	static boolean isLoading(ContextWrapper contextWrapper) {

		PlaylistStatus statusVal = readStatus(contextWrapper);

		// EXPANDING counts as loading here and also as saving in isSaving.
		return (statusVal == PlaylistStatus.LOADING
				|| statusVal == PlaylistStatus.EXPANDING);
	}


	static boolean isSaving(ContextWrapper contextWrapper) {

		PlaylistStatus statusVal = readStatus(contextWrapper);

		return (statusVal == PlaylistStatus.SAVING
				|| statusVal == PlaylistStatus.EXPANDING);
	}


	@Override public void onCreate() {

		super.onCreate();
	}


	@Override public void onDestroy() {

		// cancel loading/saving?
		if (status != PlaylistStatus.SAVING
			&& fileStore != null
			&& (fileStore.isPending() || fileStore.isRunning())) {

            // Reached only when status is not SAVING, so a save in progress is not cancelled when
            // the service is destroyed.
            fileStore.state = TaskState.CANCELLED;
		}

		// cancel expansion?
		if (expander != null
			&& (expander.isPending() || expander.isRunning())) {

			expander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * Intents run one at a time on IntentService's worker thread, so CANCEL is acted on in
	 * onStartCommand on the main thread; handled here, it would only run after the work it is
	 * meant to stop.
	 */
	@Override protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			// LOAD
			if ("com.welmera.zaman.Audio66846.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours, when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra("com.welmera.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// validate args
				if (filename != null && !("".equals(filename))) {

					// load file
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// cancel loading?
					if (cancelRequested
						|| (fileStore != null && fileStore.isCancelled())
						|| (expander != null && expander.isCancelled())) {

						// Cancellation takes precedence over the load result, even when a playlist
						// was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

					// we have a good playlist loaded?
					else if (playlist != null) {

						if (playlist != null) {

							// notify listeners of success!
							final Intent notificationIntent = new Intent();
							notificationIntent.setAction("com.welmera.zaman.Audio66846.PlaylistManager.broadcast.PLAYLIST_LOADED");
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// set current playlist
							setCurrentPlaylist(playlist);

							// put loaded filename
							notificationIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME", filename);

							// send broadcast message
							sendBroadcast(notificationIntent);
						}
					}

					// failed to load playlist file
					else {

						// notify listeners of failure!
						final Intent notificationIntent = new Intent();
						// status carries the loadPlaylist outcome: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the file reported failure without
						// throwing.
						notificationIntent.setAction("com.welmera.zaman.Audio66846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// add status
						notificationIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.STATUS", status.name());

						// put loaded filename
						notificationIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME", filename);

						// send broadcast message
						sendBroadcast(notificationIntent);
					}
				}

				// failed to specify a valid filename
				else {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			// EXPAND
			else if ("com.welmera.zaman.Audio66846.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// get current playlist loaded
				final Playlist unexpandedPlaylist = getCurrentPlaylist();

				if (unexpandedPlaylist != null) {

					final String unexpandedPlaylistId = unexpandedPlaylist.getId();

					// grab playlist resource IDs from extras
					final int filesId = intent.getIntExtra("com.welmera.zaman.PlaylistManager.extra.FILES_RES_ID", 0);
					// Any missing resource extra leaves 0, and getStringArray throws
					// Resources.NotFoundException for that ID.
					final int titlesId = intent.getIntExtra("com.welmera.zaman.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.welmera.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.welmera.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// expand and prep output file after expanding?
					final String outputFilename = intent.getStringExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so with SAVE_AFTER_EXPANDING true and no FILENAME
					// extra a save is still attempted and savePlaylist reports ERROR_SAVING.
					final boolean saveExpandedPlaylist = !("".equals(outputFilename)) && intent.getBooleanExtra("com.welmera.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// expand playlist
					Playlist expandedPlaylist = null;

					// cancelled?
					if (cancelRequested) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.getId());
						return;
					}

					// continue
					else if (unexpandedPlaylist != null) {

						final Resources resources = getResources();
						if (resources != null) {

							// save expander so we can cancel it if required!
							expander = new PlaylistExpander(unexpandedPlaylist.getId(), unexpandedPlaylist.getName());
							if (expander != null) {
								try {

									// read the string arrays from resources
									final String filesArr[] = resources.getStringArray(filesId);
									final String titlesArr[] = resources.getStringArray(titlesId);
									final String descriptionsArr[] = resources.getStringArray(descriptionsId);
									final String trackTypesArr[] = resources.getStringArray(trackTypesId);

									// perform expansion
									expandedPlaylist = expander.withTracks(unexpandedPlaylist.getTracks())
											.withResources(filesArr, titlesArr, descriptionsArr, trackTypesArr)
											.build();
								} catch (Resources.NotFoundException e) {
									// A missing or unknown resource id leaves no playlist: ERROR_EXPANDING below.
								}
							}
						}
					}

					// cancel expansion?
					if ((expander != null && expander.isCancelled())) {

						// The expander is kept in a field so onStartCommand can cancel it during
						// build(); this check catches that case.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}

					// warn on error
					else if (expandedPlaylist == null) {

						// expandedPlaylist stays null when getResources returned null or build
						// returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}

					// playlist was expanded successfully, nice!
					else {

						// set status
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {

							// notify listeners of success!
							final Intent notificationIntent = new Intent();
							// The save below runs only after this broadcast and after the expanded
							// playlist has replaced the current one.
							notificationIntent.setAction("com.welmera.zaman.Audio66846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// set current playlist
							setCurrentPlaylist(expandedPlaylist);

							// for future identification, place expanded playlist ID value
							notificationIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());

							// send broadcast message
							sendBroadcast(notificationIntent);
						}

						// now also persist playlist to file?
						if (saveExpandedPlaylist) {

							// save!
							savePlaylist(expandedPlaylist, outputFilename);
						}
					}
					
				} // else: we have no current playlist to expand (error!)
				
				else {

					// No playlist has been loaded or expanded yet, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			// SAVE (CURRENT PLAYLIST)
			else if ("com.welmera.zaman.Audio66846.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = getCurrentPlaylist();
				// savePlaylist validates the playlist and filename and broadcasts either success
				// or failure.
				final String filename = intent.getStringExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME");

				// save to file
				// note: this sends a notification of either success or failure
				savePlaylist(playlist, filename);
			}

			// CANCEL (handled in onStartCommand)
			else if ("com.welmera.zaman.Audio66846.PlaylistManager.action.CANCEL".equals(action)) {

				// nothing here. we check the cancel condition if loading or expanding
			}
		}
	}	


	// called when service is started through startService()
	@Override public int onStartCommand(Intent intent, int flags, int startId) {

		// CANCEL
		if (intent != null && "com.welmera.zaman.Audio66846.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

			// request cancellation, and go cancel (will stopSelf)
			cancelRequested = true;

			// request stop here?
			if (fileStore != null) {

                // This marks the running file task as cancelled, and the LOAD branch then takes
                // its cancelled path through isCancelled(). The cancelRequested flag set just
                // above is never cleared on this instance, so any LOAD or EXPAND handled
                // afterwards also reports cancelled.
                fileStore.state = TaskState.CANCELLED;
			}

			// request stop expander?
			if (expander != null) {

				expander.cancel();
			}

			// stop this service
			stopSelf();
		}

		// The super call also queues this intent; onHandleIntent treats CANCEL as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
