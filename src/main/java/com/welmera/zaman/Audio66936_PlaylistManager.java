package com.welmera.zaman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service to manage playlist loading, saving, and expanding.
 * Expanding a playlist builds a new playlist from the current one and the
 * string array resources named by the resource id extras.<br>
 * You can start this service to 
 * - load a playlist<br>
 * - expand the current playlist<br>
 * - save the current playlist<br>
 * The resulting status can be checked by a static method or via a broadcast 
 * receiver:<br>
 * <ul>
 * <li>readStatus/isExpanding: Check SharedPreferences for the last status
 * stored by {@link #setStatus(PlaylistStatus)}.</li>
 * <li>Load: Send an intent with action ACTION_LOAD and a 
 * filename string extra with key EXTRA_FILENAME. The result is broadcast
 * with action BROADCAST_ACTION_LOADED or BROADCAST_ACTION_NOT_LOADED.</li>
 * <li>Expand: Send an intent with action ACTION_EXPAND and the string array
 * resource ids in the EXTRA_RESOURCE_ID_* extras. The result is broadcast
 * with action BROADCAST_ACTION_EXPANDED. With EXTRA_SAVE_AFTER_EXPANDING and
 * EXTRA_FILENAME the expanded playlist is saved as well.</li>
 * <li>Cancel: Send an intent with action ACTION_CANCEL. The current running
 * task will be stopped gracefully, if possible.</li>
 * <li>Save: Send an intent with action ACTION_SAVE and a 
 * filename string extra with key EXTRA_FILENAME. The result is broadcast
 * with action BROADCAST_ACTION_SAVED.</li>
 * </ul>
 * Failures are broadcast with action BROADCAST_ACTION_ERROR and the status in
 * EXTRA_STATUS. All broadcasts use the category Intent.CATEGORY_DEFAULT.
 */
public class Audio66936_PlaylistManager extends IntentService {
    // Service identifier string to be used in intents dispatched to this 
    // service
    private final static String SERVICE_ID = 
            "Audio66936";

    // Prefix of the incoming actions of this service
    private final static String ACTION_PREFIX =
            "com.welmera.zaman." + SERVICE_ID + ".PlaylistManager";
    // Prefix of the actions broadcast by this service
    private final static String BROADCAST_ACTION_PREFIX = ACTION_PREFIX;
    // Prefix of the intent extras
    private final static String EXTRA_PREFIX = "com.welmera.zaman.PlaylistManager";
    // Name of the shared preferences file holding the status
    private final static String PREFS_FILE_NAME =
            "com.welmera.zaman." + SERVICE_ID + ".PlaylistManager";
    
    // Notification action strings referring to the type of notification
    // to be broadcast when an operation (e.g. loading a saved playlist) is 
    // completed.
    // 
    // broadcast: The playlist was loaded successfully
    private final static String BROADCAST_ACTION_LOADED = 
            BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    // broadcast: The playlist was not loaded -- e.g. not found, or an error
    private final static String BROADCAST_ACTION_NOT_LOADED = 
            BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    // broadcast: The playlist was saved successfully
    private final static String BROADCAST_ACTION_SAVED = 
            BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    // broadcast: An error happened
    private final static String BROADCAST_ACTION_ERROR = 
            BROADCAST_ACTION_PREFIX + ".broadcast.ERROR";
    // broadcast: The playlist was expanded
    private final static String BROADCAST_ACTION_EXPANDED = 
            BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
            
    // Incoming intent Actions for this service
    // Instruct this service to expand the current playlist
    private final static String ACTION_EXPAND =
            ACTION_PREFIX + ".action.EXPAND";
    // Instruct this service to load a playlist from a file
    private final static String ACTION_LOAD =
            ACTION_PREFIX + ".action.LOAD";
    // Instruct this service to cancel any ongoing operation gracefully
    // E.g. loading, saving, or expanding a playlist.
    private final static String ACTION_CANCEL =
            ACTION_PREFIX + ".action.CANCEL";
    // Instruct this service to save the current playlist to a file
    private final static String ACTION_SAVE =
            ACTION_PREFIX + ".action.SAVE";
            
    // Incoming intent extras for this service
    // The filename of a playlist file to be loaded or saved
    private final static String EXTRA_FILENAME = 
            EXTRA_PREFIX + ".extra.FILENAME";
    
    // Resource ids of the string arrays used when expanding a playlist
    private final static String EXTRA_RESOURCE_ID_FILES =
            EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private final static String EXTRA_RESOURCE_ID_TITLES =
            EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private final static String EXTRA_RESOURCE_ID_DESCRIPTIONS =
            EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_RESOURCE_ID_TRACK_TYPES =
            EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    // Specify a max age (in milliseconds) for a loaded playlist.
    private final static String EXTRA_MAX_AGE_MILLISECS = 
            EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    
    // Id of the playlist that a broadcast refers to
    private final static String EXTRA_PLAYLIST_ID = 
            EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    
    // The status (PlaylistStatus) of a requested operation such as
    // loading, saving, expanding.
    private final static String EXTRA_STATUS = 
            EXTRA_PREFIX + ".extra.STATUS";
    
    // Boolean flag for incoming intents indicating whether the playlist to be 
    // expanded should also be saved after expanding it.
    private final static String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    
    
    // Shared preferences settings
    private static final String PREFS_STATUS = "STATUS";
    
    /**
     * setStatus writes this on the worker thread, and onDestroy reads it on the main thread, hence
     * volatile. broadcastError copies this field, so call setStatus before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Every load and save replaces this. onStartCommand and onDestroy reach it from the main
     * thread while onHandleIntent uses it on the worker thread.
     */
    private volatile PlaylistFile store;
    /**
     * Only an expand request sets this, and it keeps the last expander afterwards. A later load
     * request therefore still checks its isCancelled() result.
     */
    private volatile PlaylistExpander expander;
    
    // Flag indicating whether the service has been asked to cancel the current
    // ongoing operation
    private volatile boolean cancelled;
    /**
     * This is static, so the playlist outlives this service instance and getPlaylist() works while
     * the service is stopped. Each manager class holds its own copy.
     */
    private static Playlist currentPlaylist;
    
    /**
     * The name passed to super names the IntentService worker thread that runs onHandleIntent.
     */
    public Audio66936_PlaylistManager() {
        super("Audio66936_PlaylistManager");
    }

    // This is for other components to get an already loaded playlist
    // without loading it again -- convenience method
    static Playlist getPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Only a readable file within maxAge yields a playlist and the FRESH status. A stale, missing
     * or unreadable file returns null. A cancelled or failed read returns before any setStatus, so
     * status keeps its prior value.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        store = new PlaylistFile();
        if (store != null) {
            try {
                // The time is taken before the read, so age counts from when the request started,
                // not from after the file I/O.
                long now = System.currentTimeMillis();
                store.load(this, fileName);
                if (store.isCancelled() || store.hasFailed()) {
                    return playlist;
                }
                // For example, a timestamp 1000 ms before now with maxAge 86400000 gives an age of
                // 1000, which is fresh. A timestamp later than now gives a negative age, which is
                // stale.
                long age = now - store.timestamp;
                // A maxAge of zero or below turns off the age check, so any readable file loads.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // Negative or above the max age: consider the playlist stale
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Success -- playlist is not too old
                    playlist = store.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } 
        }
        return playlist;
    }
    
    /**
     * This returns UNKNOWN if the key has never been written. It needs no running service, only a
     * context. A stored string that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = 
            contextWrapper.getSharedPreferences(PREFS_FILE_NAME, 
            Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, 
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * This service also calls it after a successful load or expand, which replaces the playlist
     * that later expand and save requests use.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * A null playlist, or a null or empty fileName, skips the write and ends in ERROR_SAVING with
     * an error broadcast carrying fileName. An IOException from save falls through to the same
     * path.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistFile(playlist);
            if (store == null) 
                return;
            try {
                store.save(this, fileName);
                // Success
                setStatus(PlaylistStatus.SAVED);
                // Send a broadcast with the result of saving the playlist
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_ACTION_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    // Set the status field and store it in a shared preference variable so
    // it can be checked statically (without creating a Service instance).
    private void setStatus(PlaylistStatus stat) {
        // This in-memory copy serves broadcastError and onDestroy; the persisted copy serves
        // readStatus.
        status = stat;
        SharedPreferences settings = 
                getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            Editor editor = settings.edit();
            if (editor != null) {
                // Store process status as string
                editor.putString(PREFS_STATUS, stat.name());
                
                // commit() writes synchronously, so the new status is stored before the caller
                // broadcasts, and a receiver calling readStatus sees it.
                editor.commit();
            }
        }
    }
    
    /**
     * This sends the current status field as EXTRA_STATUS, so set the status first. A null
     * filename or playlistId leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(errorIntent);
    }
    
    // Statically check if this service is in the process of expanding a 
    // playlist
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // This reflects the last persisted status, which outlives the service, not whether a
        // service is running.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Both checks use the persisted status, as in isExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                    status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                    status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override 
    public void onDestroy() {
        // If saving, don't try to cancel the operation
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = TaskState.CANCELLED;
            }
        }
        // The expander is cancelled even while a save is in progress.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * @param intent Intent specifying the action to be executed.
     */
     @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename check, so it is briefly visible even for a
                // request that is rejected.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age: one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAge);
                // This check runs after the load, so a cancel that arrives mid-read overrides its
                // result. Because of the expander check, an earlier cancelled expand also marks
                // this load cancelled.
                if (cancelled 
                        || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist != null) {
                    // Success
                    // setStatus was set in loadPlaylist()
                    
                    // Send a broadcast with the resulting playlist
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_ACTION_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast so that receivers calling
                        // getPlaylist() get the new one.
                        setPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadedIntent);
                    }
                    return;
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or the earlier LOADING when the read failed without an
                    // exception.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // This snapshots the static field, so a setPlaylist call during the expand does
                // not change the source.
                final Playlist playlistToBeExpanded = currentPlaylist;
                if (playlistToBeExpanded == null) {
                    // Error playlist is null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // We cannot look for the playlist ID because in this case
                    // the playlist itself was null and we could not access it.
                    // So pass null as the playlist ID.
                    broadcastError(null, null);
                    return;
                }
                // Keep the playlist id for the error broadcasts below.
                final String playlistId = playlistToBeExpanded.getId();
                // A missing extra leaves the id at 0, which getStringArray rejects with
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra
                        (EXTRA_RESOURCE_ID_FILES, 0);
                final int titlesResId = intent.getIntExtra
                        (EXTRA_RESOURCE_ID_TITLES, 0);
                final int descriptionsResId = intent.getIntExtra
                        (EXTRA_RESOURCE_ID_DESCRIPTIONS, 0);
                final int trackTypesResId = intent.getIntExtra
                        (EXTRA_RESOURCE_ID_TRACK_TYPES, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces false. A null filename does not, and savePlaylist then
                // reports ERROR_SAVING.
                final boolean saveAfterExpanding = 
                    ("".equals(filename) ?
                    false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToBeExpanded.getId());
                    // A cancellation has been requested -- abort
                    playlist = null;
                    return;
                } else if (playlistToBeExpanded != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new playlist keeps the source playlist's id and name.
                        expander = new PlaylistExpander(
                                playlistToBeExpanded.getId(),
                                playlistToBeExpanded.getName());
                        if (expander != null) {
                            try {
                                // Get the playlist to be expanded
                                String[] files = 
                                        resources.getStringArray(filesResId);
                                String[] titles = 
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypesStr =
                                        resources.getStringArray
                                                (trackTypesResId);
                                playlist = expander
                                        .withResources(files, titles, descriptions, 
                                        trackTypesStr)
                                        .build();
                            } catch (Resources.NotFoundException e) {
                                // A missing or unknown resource id leaves no playlist: ERROR_EXPANDING below.
                            }
                        }
                    }
                }
                // This check runs after build, so a cancel from onStartCommand during the expand
                // discards the built playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // Success
                    setStatus(PlaylistStatus.EXPANDED);
                    // Send a broadcast with the resulting playlist
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_ACTION_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast so that receivers calling
                        // getPlaylist() get the expanded one.
                        setPlaylist(playlist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                playlist.getId());
                        sendBroadcast(expandedIntent);
                    }
                    // EXPANDED is broadcast before the save, so receivers hear of the expansion
                    // even if the save then fails.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and handles a null currentPlaylist or filename.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do: cancelling is handled in onStartCommand
                
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null)
                // Set store status to cancelled so methods checking for 
                // cancellations will skip / abort their operation
                store.state = TaskState.CANCELLED;
            if (expander != null)
                // Set expander status to cancelled so methods checking for 
                // cancellations will skip / abort their operation
                expander.cancel();
            // stopSelf() without a start id stops the service even if other requests are queued.
            // onDestroy then cancels anything still pending or running.
            stopSelf();
        }
        // Every intent, CANCEL included, is queued for onHandleIntent
        return super.onStartCommand(intent, flags, startId);
    }
}
