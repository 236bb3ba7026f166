/*
 * Runs playlist work that arrives as intents on the IntentService worker thread. A LOAD action
 * reads a file through PlaylistFile and keeps it only if it is recent enough. An EXPAND action
 * feeds the current playlist's tracks and four string-array resources into a PlaylistExpander. A
 * SAVE action writes the current playlist back through PlaylistFile. The loaded or expanded
 * playlist is held in a static field, so later intents and other classes in the process share it.
 * Every status change is written both to a field and to private shared preferences, which the
 * static status queries read. Each LOAD, EXPAND and SAVE sends at least one broadcast. A CANCEL
 * intent is caught in onStartCommand on the main thread, before it is queued, so it can mark work
 * that is already running.
 */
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
 * An {@link IntentService} subclass that loads, expands and saves the audio
 * playlist on its handler thread and reports the results through broadcasts.
 */
public class Audio66860_PlaylistManager extends IntentService {
	/*
		----------------------------------------
		Fields
		----------------------------------------
	 */
	/**
	 * The Playlist most recently loaded or expanded.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Loads and saves the Playlist from and to a file.
	 */
	private volatile PlaylistFile storage = null;
	
	/**
	 * Expands the current Playlist with string-array resources.
	 */
	private volatile PlaylistExpander expander = null; 

	/**
	 * Goes true once a cancel action has been received.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * The current status, also stored in the shared preferences so that other
	 * components can read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

/*
	----------------------------------------
	Constructor
	----------------------------------------
 */
	public Audio66860_PlaylistManager() {
		// The name passed to super labels the worker thread that runs onHandleIntent.
		super("Audio66860_PlaylistManager");
	}

/*
	----------------------------------------
	Other Methods & Functions
	----------------------------------------
 */
	static Playlist getCurrentPlaylist(){
		// The field is static, so the playlist outlives this service instance and is shared by
		// every caller in the process. It stays null until a LOAD or EXPAND succeeds or
		// setCurrentPlaylist is called.
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file loads without cancel or failure and passes the age
	 * check. Every other outcome returns null and leaves the reason in status: STALE, NOT_FOUND or
	 * ERROR_LOADING, or LOADING if PlaylistFile reported cancel or failure. The new PlaylistFile
	 * is kept in the storage field so that onStartCommand and onDestroy can mark it cancelled
	 * while load runs.
	 */
	private Playlist loadPlaylist(final String INPUT_FILE_NAME, final long MAX_AGE){
		Playlist result = null;
		
		storage = new PlaylistFile();

		if(storage != null){
			try {
				// Taken before load so that time spent reading the file does not count toward the
				// file's age.
				final long CURRENT_TIME = System.currentTimeMillis();

				storage.load(this, INPUT_FILE_NAME);
				if(storage.isCancelled() || storage.hasFailed()){
					// Nothing more to do if loading was cancelled or failed.
				} else {
					// With the default MAX_AGE of 86,400,000 ms, a file stamped 2 hours ago gives
					// an age of 7,200,000 and is FRESH. One stamped 25 hours ago gives 90,000,000
					// and is STALE. A timestamp later than CURRENT_TIME makes the age negative,
					// which a positive MAX_AGE also rejects.
					long age = (CURRENT_TIME - storage.timestamp); 
					// A positive MAX_AGE rejects files older than it.
					if((MAX_AGE <= 0) || ((age >= 0) && (age <= MAX_AGE))){
						result = storage.toPlaylist(this);
						onPlaylistFresh();				
					} else{
				        onPlaylistStale();
					}
				}	
			} catch (FileNotFoundException e){
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
				// can tell the two apart through the STATUS extra.
				onPlaylistNotFound();
			} catch (IOException e) {
				e.printStackTrace();
				onErrorLoading();
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the persisted value rather than the status field, so any component with a context can
	 * call it, with or without a running instance. Returns UNKNOWN if nothing was ever stored. A
	 * stored string that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = null;

		// The preferences name and the STATUS key must match those in setStatus, or writer and
		// reader stop seeing each other's values.
		statusPrefs = context.getSharedPreferences("com.example.audioapp.Audio66860.PlaylistManager", MODE_PRIVATE);
		if((statusPrefs != null) && (statusPrefs.contains("STATUS"))){
			result = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist){
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * On success, status moves from SAVING to SAVED and a PLAYLIST_SAVED broadcast is sent. A null
	 * source, a null or empty name, or an IOException falls through to onOutputErrorSaving, which
	 * sets ERROR_SAVING and broadcasts ERROR with the file name.
	 */
	private void savePlaylist(Playlist source, String outputFileName){
		if((source != null) && (outputFileName != null) && ! "".equals(outputFileName)){
			onStartSavingPlaylist(outputFileName);
			// Replacing storage here means that only onDestroy's SAVING check keeps this write
			// from being marked cancelled.
			storage = new PlaylistFile(source);
			
			if(storage == null){
				return;
			}
			try {
				storage.save(this, outputFileName);
				onPlaylistSaved();
				
				Intent broadcastPlaylistSaved = new Intent();
				broadcastPlaylistSaved.setAction("com.example.audioapp.Audio66860.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastPlaylistSaved.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", outputFileName);
				sendBroadcast(broadcastPlaylistSaved);
				// Returns early so the success path does not reach the error report below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		onOutputErrorSaving(outputFileName, null);
	}

	/**
	 * Writes the field first, so broadcastError can read it, and then commits. Once this returns,
	 * readStatus in any component sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus){
		SharedPreferences statusPrefs = null;
		SharedPreferences.Editor editor = null;
		
		status = newStatus;

		// Also store the status in the shared preferences, where readStatus()
		// reads it.
		statusPrefs = getSharedPreferences("com.example.audioapp.Audio66860.PlaylistManager", MODE_PRIVATE);
		if(statusPrefs != null){
			editor = statusPrefs.edit();
			if(editor != null){
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously; the callers here run on the worker thread while
				// handling an intent.
				editor.commit();
			}
		}
	}

/*
	----------------------------------------
	Status Helpers
	----------------------------------------
 */
	private void onPlaylistFresh(){
		setStatus(PlaylistStatus.FRESH);
	}

	private void onPlaylistNotFound(){
		setStatus(PlaylistStatus.NOT_FOUND);
	}

	private void onPlaylistStale(){
		setStatus(PlaylistStatus.STALE);
	}

	private void onErrorLoading(){
		setStatus(PlaylistStatus.ERROR_LOADING);
	}

	private void onStartSavingPlaylist(String outputFileName){
		setStatus(PlaylistStatus.SAVING);
	}

	private void onPlaylistSaved(){
		setStatus(PlaylistStatus.SAVED);
	}

	/**
	 * The status is set before broadcasting because broadcastError copies the current status into
	 * its STATUS extra.
	 */
	private void onOutputErrorSaving(String outputFileName, String playlistId){
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(outputFileName, playlistId);
	}
	
/*
	----------------------------------------
	Generic Broadcast
	----------------------------------------
*/
	private void broadcastError(String inputOutputFileName, String playlistId){
		// The STATUS extra comes from the status field, so callers must set the status first.
		// FILENAME and PLAYLIST_ID are added only when non-null, so receivers must treat them as
		// optional.
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.audioapp.Audio66860.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
		if(inputOutputFileName != null){
			broadcast.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", inputOutputFileName);
		}
		if(playlistId != null){
			broadcast.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

/*
	----------------------------------------
	Conditions Regarding Status
	----------------------------------------
 */
	static boolean isExpanding(ContextWrapper context){
		// Like the other queries below, this reads the persisted status, which keeps its value
		// until the next setStatus, even after the service stops.
		return (PlaylistStatus.EXPANDING == readStatus(context));
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context){
		final PlaylistStatus CURRENT_STATUS = readStatus(context);
		return ((PlaylistStatus.LOADING == CURRENT_STATUS) 
				|| (PlaylistStatus.EXPANDING == CURRENT_STATUS));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		final PlaylistStatus CURRENT_STATUS = readStatus(context);
		return ((PlaylistStatus.SAVING == CURRENT_STATUS) || (PlaylistStatus.EXPANDING == CURRENT_STATUS));
	}
	
/*
	----------------------------------------
	Lifecycle
	----------------------------------------
 */
	@Override
	public void onCreate(){
		super.onCreate();
	}
	
	/**
	 * Cancels unfinished loading (unless saving) and expanding work.
	 */
	@Override
	public void onDestroy(){
		// A pending or running load is marked cancelled, except while status is SAVING, so that a
		// save in progress is left to finish. The expander is cancelled whatever the status.
		if((status != PlaylistStatus.SAVING) && (
				(storage != null)
				&& ((storage.isPending()) 
						|| (storage.isRunning())))){
			storage.state = TaskState.CANCELLED;
		}
		if((expander != null) && (
				(expander.isPending())
				|| (expander.isRunning()))){
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Runs on the worker thread, one intent at a time, so LOAD, EXPAND and SAVE never overlap
		// within this service. Any other action is ignored.
		if(workIntent != null){
			final String ACTION = workIntent.getAction();
			if ("com.example.audioapp.Audio66860.PlaylistManager.action.LOAD".equals(ACTION)){
				// LOADING is stored before any check so that status queries report it while the
				// file is read.
				setStatus(PlaylistStatus.LOADING);

				final String INPUT_FILE_NAME = workIntent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				final long MAX_AGE = workIntent.getLongExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				Playlist loadedPlaylist = null;
				// A null or empty file name skips loading and reports ERROR_LOADING with an ERROR
				// broadcast.
				if((INPUT_FILE_NAME != null) && ! "".equals(INPUT_FILE_NAME)){
					loadedPlaylist = loadPlaylist(INPUT_FILE_NAME, MAX_AGE);

					// Cancellation takes precedence over a result: even a loaded playlist is
					// dropped once the cancel flag is set. An expander left cancelled by an
					// earlier EXPAND in this instance also counts.
					if(cancelled
							||
							((storage != null) && (storage.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))
							){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(INPUT_FILE_NAME, null);
					} else if(loadedPlaylist != null){
						Intent broadcastPlaylistLoaded = new Intent();
						broadcastPlaylistLoaded.setAction("com.example.audioapp.Audio66860.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast so that receivers calling getCurrentPlaylist
						// find the new playlist.
						setCurrentPlaylist(loadedPlaylist);

						broadcastPlaylistLoaded.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", INPUT_FILE_NAME); 
						sendBroadcast(broadcastPlaylistLoaded);
					} else {
						Intent broadcastPlaylistNotLoaded = new Intent();
						broadcastPlaylistNotLoaded.setAction("com.example.audioapp.Audio66860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
					    // ERROR_LOADING, or LOADING if the load failed.
					    broadcastPlaylistNotLoaded.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
						broadcastPlaylistNotLoaded.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", INPUT_FILE_NAME); 
						sendBroadcast(broadcastPlaylistNotLoaded);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(INPUT_FILE_NAME, null);
				}
			} else if ("com.example.audioapp.Audio66860.PlaylistManager.action.EXPAND".equals(ACTION)){
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// Expands whichever playlist is current in the process. Without one, the branch
				// reports ERROR_EXPANDING with neither file name nor id.
				final Playlist CURRENT_PLAYLIST = getCurrentPlaylist(); 
				if(CURRENT_PLAYLIST != null){
					final String CURRENT_PLAYLIST_ID = CURRENT_PLAYLIST.getId();
					// Each id defaults to 0 when its extra is absent. Because 0 matches no
					// resource, getStringArray throws NotFoundException and the expansion ends in
					// ERROR_EXPANDING.
					final int FILES_RES_ID = workIntent.getIntExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", 0);
					final int TITLES_RES_ID = workIntent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int DESCRIPTIONS_RES_ID = workIntent.getIntExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int TRACK_TYPES_RES_ID = workIntent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String INPUT_OR_OUTPUT_FILE_NAME = workIntent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
					// A null FILENAME still passes the empty-string test. With the save flag set,
					// savePlaylist is then called and reports ERROR_SAVING.
					final boolean SAVE_PLAYLIST_AFTER_EXPANDING = (! "".equals(INPUT_OR_OUTPUT_FILE_NAME))
							&& (workIntent.getBooleanExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// A cancel that arrived before this intent was handled stops here, before any
					// resources are read.
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, CURRENT_PLAYLIST.getId());
						return;
					} else if (CURRENT_PLAYLIST != null){
						Resources resources = getResources();

						if(resources != null){
							// Kept in the field so that a CANCEL handled in onStartCommand can
							// reach the expander while build runs.
							expander = new PlaylistExpander(CURRENT_PLAYLIST.getId(), CURRENT_PLAYLIST.getName());
							if(expander != null){
								try {
									final String[] FILES = resources.getStringArray(FILES_RES_ID);
									final String[] TITLES = resources.getStringArray(TITLES_RES_ID);
									final String[] DESCRIPTIONS = resources.getStringArray(DESCRIPTIONS_RES_ID);
									final String[] TRACK_TYPES = resources.getStringArray(TRACK_TYPES_RES_ID);

									expandedPlaylist = expander
										.withTracks(CURRENT_PLAYLIST.getTracks())
										.withResources(FILES, TITLES, DESCRIPTIONS, TRACK_TYPES)
										.build()
										  ;
								} catch (Resources.NotFoundException e) {
									// A missing or unknown resource id leaves no playlist: ERROR_EXPANDING below.
								}
							}
						}
					}
					// Checked after build, so a cancel that marked the expander during expansion
					// takes precedence over any result.
					if(
							((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, CURRENT_PLAYLIST_ID);
					} else if(expandedPlaylist != null){
						setStatus(PlaylistStatus.EXPANDED);

						if(expandedPlaylist != null){
							Intent broadcastPlaylistExpanded = new Intent();
							broadcastPlaylistExpanded.setAction("com.example.audioapp.Audio66860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist becomes the current one.
							setCurrentPlaylist(expandedPlaylist);

							broadcastPlaylistExpanded.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId()); 
							sendBroadcast(broadcastPlaylistExpanded);
						}
						
						// Saving happens after the EXPANDED broadcast and moves status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if(SAVE_PLAYLIST_AFTER_EXPANDING){
							savePlaylist(expandedPlaylist, INPUT_OR_OUTPUT_FILE_NAME);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, CURRENT_PLAYLIST_ID);
					}
				} else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if ("com.example.audioapp.Audio66860.PlaylistManager.action.SAVE".equals(ACTION)){
				// SAVING is set here and again inside savePlaylist. If the playlist or file name
				// is missing, savePlaylist moves straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final Playlist CURRENT_PLAYLIST = getCurrentPlaylist(); 
				final String OUTPUT_FILE_NAME = workIntent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");

				savePlaylist(CURRENT_PLAYLIST, OUTPUT_FILE_NAME);
			} else if ("com.example.audioapp.Audio66860.PlaylistManager.action.CANCEL".equals(ACTION)){
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Runs on the main thread when the service is started, before the intent joins the queue,
		// so a CANCEL takes effect while an earlier intent is still being handled. The cancelled
		// flag is never cleared in this instance, so later LOAD and EXPAND intents queued to it
		// also end as cancelled.
		if((intent != null) && "com.example.audioapp.Audio66860.PlaylistManager.action.CANCEL".equals(intent.getAction())){
			cancelled = true;
			if(storage != null){
				storage.state = TaskState.CANCELLED;
			}
			if(expander != null){
				expander.cancel();
			}

			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
