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

/**
 * IntentService that handles the LOAD, EXPAND, SAVE and CANCEL actions for this class's own action
 * strings. Each step's status is stored in shared preferences so that the static query methods can
 * read it without a running instance.
 */
public class Audio66954_PlaylistManager extends IntentService {
	

	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander expander;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so it is
	 * volatile. Once set it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so every instance shares it. Successful LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status;
	
	/**
	 * A constructor is required, and must call the super <code>IntentService(String)</code>
	 * constructor with a name for the worker thread.
	 */
	public Audio66954_PlaylistManager() {
		super(Audio66954_PlaylistManager.class.getSimpleName());
		status = PlaylistStatus.UNKNOWN;
	}
	
    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    
    
    /**
     * Returns null when the read is cancelled or fails, or when the file is stale, missing or
     * unreadable. On cancel or failure the status stays at whatever the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the read, so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				// Read the playlist file
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// Operation has been cancelled or has failed
					return null;
				}
				
				// Age in ms. With the default maxAge of 86400000 (24 h), a file stamped 25 h ago
				// gives 90000000 and is STALE. A timestamp in the future gives a negative age and
				// is also STALE. A maxAge of 0 or less turns the age check off.
				long age = now - playlistFile.timestamp;
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					// Playlist is stale
					setStatus(PlaylistStatus.STALE);

				} else {
					p = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException eio) {
				eio.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;

	}	
    
    
	/**
	 * @return the status
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Must be the same preferences name that setStatus writes to.
		SharedPreferences sp = c.getSharedPreferences("com.welmera.zaman.Audio66954.PlaylistManager", Context.MODE_PRIVATE);
		if ((sp != null) && (sp.contains("STATUS"))) {
			// The stored value must be a PlaylistStatus constant name, because valueOf throws
			// IllegalArgumentException for any other string.
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}    	
    
    
	/**
	 * @param p the playlist to set as current
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	
	private void savePlaylist(Playlist p, String filename) {

		// A null playlist, a null filename or an empty filename falls through to ERROR_SAVING and
		// an error broadcast.
		if ((p != null) && (filename != null) && (!"".equals(filename))) {

			setStatus(PlaylistStatus.SAVING);

			playlistFile = new PlaylistFile(p);
			if (playlistFile != null) {
				try {
					// Save playlist to local file
					playlistFile.save(this, filename);
										
					// Status is set before the broadcast, so a receiver calling getStatus already
					// sees SAVED.
					setStatus(PlaylistStatus.SAVED);
					
					// Notify receivers that the playlist has been saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.welmera.zaman.Audio66954.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					
					return;
				} catch (IOException eio) {
					eio.printStackTrace();
				}
			}

		}

		// There was an error saving the playlist
		setStatus(PlaylistStatus.ERROR_SAVING);

		// Notify receivers that there was an error saving
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sp = getSharedPreferences("com.welmera.zaman.Audio66954.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before this method
				// returns.
				e.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.welmera.zaman.Audio66954.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers set the error status before calling this.
		broadcastIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) broadcastIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcastIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Checks if this or any other instance of PlaylistManager is currently 
	 * expanding the playlist.
	 * 
	 * @param c The context
	 * @return true if the status of any PlaylistManager 
	 * is <code>PlaylistStatus.EXPANDING</code>
	 */
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if any instance of PlaylistManager is currently loading or 
	 * expanding the playlist.
	 * 
	 * @param c The context
	 * @return true if the status of any PlaylistManager 
	 * is <code>PlaylistStatus.LOADING</code> or 
	 * <code>PlaylistStatus.EXPANDING</code>
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Checks if any instance of PlaylistManager is currently saving or 
	 * expanding the playlist.
	 * 
	 * @param c The context
	 * @return true if the status of any PlaylistManager 
	 * is <code>PlaylistStatus.SAVING</code> or 
	 * <code>PlaylistStatus.EXPANDING</code>
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
    }
	
    @Override
    public void onDestroy() {
        // The file task is not cancelled while SAVING, so a write that is already under way is not
        // interrupted.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
            	&& (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = TaskState.CANCELLED;
       }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
       }
       super.onDestroy();
    }
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if ("com.welmera.zaman.Audio66954.PlaylistManager.action.LOAD".equals(action)) {
				Playlist p = null;

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours.
				long maxAge = intent.getLongExtra("com.welmera.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && (!"".equals(filename))) {
					p = loadPlaylist(filename, maxAge);
					// Cancellation takes priority over a loaded playlist. The expander check also
					// catches a cancel left over from an earlier EXPAND in this instance.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					} else if (p != null) {
						if (p != null)  {
							// Notify receivers that the playlist has been loaded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.welmera.zaman.Audio66954.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so a receiver calling getCurrentPlaylist gets
							// the new playlist.
							currentPlaylist = p;
							broadcastIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}  else {
						// Notify receivers that the playlist was not loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.welmera.zaman.Audio66954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// Notify receivers that the intent does not contain a filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.welmera.zaman.Audio66954.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist p = null;
				Playlist unexpandedPlaylist = currentPlaylist;

				if (unexpandedPlaylist != null) {
					String playlistId = unexpandedPlaylist.getId();
					// All four IDs must name string-array resources. The default of 0 is not a
					// valid resource ID.
					int filesResId = intent.getIntExtra("com.welmera.zaman.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.welmera.zaman.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.welmera.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.welmera.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME");
					boolean savePlaylist = true;
					// A null filename is not equal to "", so the SAVE_AFTER_EXPANDING extra still
					// decides. savePlaylist then rejects the null filename with ERROR_SAVING.
					if ("".equals(filename)) {
						savePlaylist = false;
					} else {
						savePlaylist = intent.getBooleanExtra("com.welmera.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if (cancelled) {
						p = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.getId());						
						return;
					} else if (unexpandedPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new PlaylistExpander(unexpandedPlaylist.getId(), unexpandedPlaylist.getName());
							if (expander != null)  {
								try {
									String files[] = r.getStringArray(filesResId);
									String titles[] = r.getStringArray(titlesResId);
									String descriptions[] = r.getStringArray(descriptionsResId);
									String trackTypes[] = r.getStringArray(trackTypesResId);
									p = expander
											.withTracks(unexpandedPlaylist.getTracks())
											.withResources(files, titles, descriptions, trackTypes)
											.build();						
								} catch (Resources.NotFoundException e) {
									// A missing or unknown resource id leaves no playlist: ERROR_EXPANDING below.
								}
							} else {
								p = null;
							}
						}
					}
					// A cancel that arrives while build() runs throws away whatever build()
					// returned.
					if ((expander != null) && (expander.isCancelled())) {
						// Operation has been cancelled
						p = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					} else if (p != null)  {
							setStatus(PlaylistStatus.EXPANDED);
							
							// Notify receivers that the playlist has been expanded
							if (p != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.welmera.zaman.Audio66954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = p;
								broadcastIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.PLAYLIST_ID", p.getId());
								sendBroadcast(broadcastIntent);
							}
							
							// Save the expanded playlist 
							if (savePlaylist) {
								// Saving replaces the EXPANDED status with SAVING, then with SAVED
								// or ERROR_SAVING.
								savePlaylist(p, filename);
							}
					} else {
							// There was an error expanding the playlist
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							// Notify receivers that there was an error expanding
							broadcastError(null, playlistId);
					}
				} else {
					// There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Notify receivers that there was an error expanding
					broadcastError(null, null);
				}

			} else if ("com.welmera.zaman.Audio66954.PlaylistManager.action.SAVE".equals(action)) {
				
				// Saves the shared current playlist. If that is null, the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final Playlist p = currentPlaylist;
				final String filename = intent.getStringExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME");

				savePlaylist(p, filename);

			} else if ("com.welmera.zaman.Audio66954.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand

			}

		}

	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null) {
        	final String action = intent.getAction();

        	// Handled here on the main thread because onHandleIntent processes one intent at a
        	// time. A queued CANCEL would run only after the current work had finished.
        	if ("com.welmera.zaman.Audio66954.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
            	if (playlistFile != null) {
                    playlistFile.state = TaskState.CANCELLED;
            	}
        		if (expander != null) {
        			expander.cancel();
        		}

        		stopSelf();

            }
        }
        
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }	

	
}
