/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job from the intent action. Each outcome is reported as a broadcast and as a status
 * name committed to a private SharedPreferences file. A load keeps a PlaylistFile only if its
 * timestamp is within a maximum age. An expand rebuilds the current playlist from four
 * string-array resources and may save it, and a save writes the current playlist out. The result
 * sits in a static field shown by the static getters, and a CANCEL action handled in
 * onStartCommand flags the worker objects.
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

////////////////////////////////////////////////////////////////////////////////

public class Audio66964_PlaylistManager extends IntentService
{

////////////////////////////////////////////////////////////////////////////////
// Worker objects
////////////////////////////////////////////////////////////////////////////////

    // Volatile because they may be read from another threads
    private volatile PlaylistFile     playlistFile;
    /**
     * Set on the worker thread by EXPAND and read on the main thread by onStartCommand and
     * onDestroy; it keeps its last value after a request ends, so the LOAD cancellation check also
     * sees the most recent expander.
     */
    private volatile PlaylistExpander expander;
    
    // Global client/shared data
    private static Playlist currentPlaylist;
    
    // Service data
    private volatile PlaylistStatus status    = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset, so once true every later LOAD in this instance
     * ends as CANCELLED_LOADING, as does every later EXPAND that finds a current playlist.
     */
    private volatile boolean        cancelled = false;

////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////

    public Audio66964_PlaylistManager() {
        // The name labels the worker thread IntentService creates to run onHandleIntent.
        super("Audio66964_PlaylistManager");
    }

////////////////////////////////////////////////////////////////////////////////
// Getters, setters, readers
////////////////////////////////////////////////////////////////////////////////

    static Playlist getCurrentPlaylist() {
        // Static, so it returns whatever the last successful LOAD or EXPAND, or
        // setCurrentPlaylist, stored, shared by every instance in the process; null until one of
        // them sets it.
        return currentPlaylist;
    }
    
    /////
    
    static void setCurrentPlaylist(Playlist playlist) {
        // SAVE and EXPAND both read this field, so setting it decides what the next SAVE writes
        // and what the next EXPAND rebuilds.
        currentPlaylist = playlist;
    }
    
    /////
    
    static PlaylistStatus readStatus(final ContextWrapper context) {
        
        // UNKNOWN is returned when no preferences file exists or no status has been written yet.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Must use the same file name and STATUS key as setStatus; reading storage rather than the
        // instance field lets callers check progress without a reference to the running service.
        SharedPreferences preferences = context.getSharedPreferences("com.welmera.zaman.Audio66964.PlaylistManager", MODE_PRIVATE);
        
        if (preferences != null)
            if (preferences.contains("STATUS"))
                playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        
        return playlistStatus;
    }

////////////////////////////////////////////////////////////////////////////////
// Service helper methods
////////////////////////////////////////////////////////////////////////////////
    
    private Playlist loadPlaylist(final String filename,
                final long   maxAgeMillis)
    {
        // Stays null unless the file loads, is neither cancelled nor failed, and passes the age
        // test, so every other outcome returns null with the reason left in status.
        Playlist playlist = null;
        // A new PlaylistFile per load is stored in the field so onStartCommand and onDestroy can
        // mark this particular load cancelled.
        playlistFile               = new PlaylistFile();

        if (playlistFile != null)
        {
            try
            {
                // The clock is read before load runs, so the time spent reading the file does not
                // count toward the playlist's age.
                long curTimeMS = System.currentTimeMillis();
                // load can return normally yet leave the file cancelled or failed, so those states
                // are checked afterwards; in that case status is not changed here.
                playlistFile.load(this, filename);
                
                if (!playlistFile.isCancelled() &&
                    !playlistFile.hasFailed()   )
                {
                    // Example: with the default limit of 86,400,000 ms and a timestamp 90,000,000
                    // ms before curTimeMS, ageMS exceeds the limit and gives STALE; a timestamp
                    // 1,000 ms ahead of the clock gives ageMS -1,000, also STALE.
                    long ageMS = curTimeMS - playlistFile.timestamp;
                    
                    // A zero or negative maxAgeMillis turns the age test off, so any successfully
                    // loaded file counts as fresh.
                    if (maxAgeMillis > 0  &&
                        (ageMS < 0        ||
                         ageMS > maxAgeMillis))
                    {
                        // Stale playlist
                        setStatus(PlaylistStatus.STALE);
                    }
                    else    // Fresh playlist if non-positive max age or positive age within max age
                    {
                        // A fresh playlist is loaded
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (final FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (final IOException           e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        }

        return playlist;
    }
    
    /////
    
    private void savePlaylist(final Playlist    playlist,
                              final String filename) {
        // A null playlist, as when SAVE finds no current playlist, or a null or empty filename
        // skips straight to ERROR_SAVING and an error broadcast.
        if (playlist != null &&
            filename != null && !"".equals(filename)) {
            
            // Setting SAVING here also covers the save-after-expand path, and it is what makes
            // onDestroy leave a running save alone instead of cancelling it.
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced so onStartCommand can still reach and flag the saving file if
            // CANCEL arrives.
            playlistFile               = new PlaylistFile(playlist);
            if (playlistFile == null)
                return;
            try
            {
                // Only an IOException escaping save leads to ERROR_SAVING; a normal return is
                // reported as SAVED.
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                // Broadcast event
                Intent intent = new Intent(); 
                intent.setAction("com.welmera.zaman.Audio66964.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The filename extra lets receivers tell which file was written.
                intent.putExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here skips the shared error path below, which is reached both from the
                // rejected-input check and after a caught IOException.
                return;
            }
            catch (final IOException e) { e.printStackTrace(); }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        // No playlist id is sent; receivers get the ERROR action, the ERROR_SAVING status and the
        // filename when one was given.
        broadcastError(filename, null);
    }
    
    /////

    private void setStatus(final PlaylistStatus playlistStatus)
    {
        // The field feeds broadcastError and onDestroy within this instance, while the preference
        // copy serves readStatus callers elsewhere.
        status = playlistStatus;
        
        // Write to preferences for other actors to notify them
        SharedPreferences preferences = getSharedPreferences("com.welmera.zaman.Audio66964.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                // commit writes synchronously on the calling thread, so the stored status already
                // matches by the time the following broadcast is sent.
                editor.commit();
            }
        }
    }

    /////
    
    private void broadcastError(final String filename,
                                final String playlistId)
    {
        // Broadcast event
        Intent intent = new Intent(); 
        intent.setAction("com.welmera.zaman.Audio66964.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before broadcastError
        // for the extra to name the right failure.
        intent.putExtra("com.welmera.zaman.PlaylistManager.extra.STATUS", status.name());
        // A null filename or playlist id is left out rather than sent as an extra.
        if (filename != null)
            intent.putExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.welmera.zaman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }
    
////////////////////////////////////////////////////////////////////////////////
// Methods to facilitate multi-threaded and inter-process communication with other actors
////////////////////////////////////////////////////////////////////////////////

    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, so after a run finishes it reports the final outcome rather
        // than EXPANDING.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /////
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        // True during a LOAD request until loadPlaylist sets another status, or for as long as a
        // cancelled or failed load leaves LOADING in place.
        return (playlistStatus == PlaylistStatus.LOADING  ||
                playlistStatus == PlaylistStatus.EXPANDING  );
    }
    
    /////
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        // SAVING is written by both SAVE and the save step of EXPAND, so either makes this true.
        return (playlistStatus == PlaylistStatus.SAVING   ||
                playlistStatus == PlaylistStatus.EXPANDING  );
    }
    
////////////////////////////////////////////////////////////////////////////////
// Service overriding methods
////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /////
    
    @Override
    public void onDestroy()
    {
        // Ask load/save to cancel when destroyed
        if (status         != PlaylistStatus.SAVING &&
            playlistFile != null                   &&
            (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = TaskState.CANCELLED;
        
        // Expander cancellation is requested whether or not a save is in progress, unlike the
        // PlaylistFile check just above.
        if (expander != null                       &&
            (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        super.onDestroy();
    }

////////////////////////////////////////////////////////////////////////////////
// Service main logic
////////////////////////////////////////////////////////////////////////////////
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            // An intent whose action matches none of the three handled actions, such as CANCEL,
            // does nothing here.
            if ("com.welmera.zaman.Audio66964.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is committed first so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename     = intent.getStringExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to one day, 86,400,000 ms; passing 0 or a negative
                // value disables the staleness check.
                final long   maxAgeMillis = intent.getLongExtra("com.welmera.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A null or empty filename is rejected without creating a PlaylistFile.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // Cancellation is tested before the result, so a CANCEL that lands during
                    // loading wins even if a playlist came back.
                    if (cancelled || (playlistFile  != null && playlistFile.isCancelled()) ||
                                     (expander      != null && expander.isCancelled()    ))
                    {
                        // currentPlaylist keeps its previous value; receivers get only the ERROR
                        // action, status and filename.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist    != null)
                    {
                        if (playlist != null)
                        {
                            // Broadcast event
                            Intent broadcastIntent = new Intent(); 
                            broadcastIntent.setAction("com.welmera.zaman.Audio66964.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast is sent so a receiver calling
                            // getCurrentPlaylist sees the new playlist; the stored status stays
                            // FRESH.
                            currentPlaylist        = playlist;
                            broadcastIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Broadcast event
                        Intent broadcastIntent = new Intent(); 
                        broadcastIntent.setAction("com.welmera.zaman.Audio66964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                        // LOADING, or FRESH when toPlaylist returned null.
                        broadcastIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // filename may be null here, in which case broadcastError omits it.
                    broadcastError(filename, null);
                }
            }
            else if ("com.welmera.zaman.Audio66964.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPANDING makes both isLoadingOrExpanding and isSavingOrExpanding true while
                // resources are read and the playlist is built.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Currently loaded playlist is expanded
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null)
                {
                    // The id is captured up front so error broadcasts name the playlist that was
                    // being expanded.
                    String  playlistId = unexpandedPlaylist.getId();
                    // Each of the four resource ids defaults to 0 when its extra is absent.
                    int     fileNamesResId   = intent.getIntExtra("com.welmera.zaman.PlaylistManager.extra.FILES_RES_ID", 0);
                    int     trackTitlesResId = intent.getIntExtra("com.welmera.zaman.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int     trackDescrsResId = intent.getIntExtra("com.welmera.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int     trackTypesResId  = intent.getIntExtra("com.welmera.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String  filename         = intent.getStringExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so save may be true without a filename;
                    // savePlaylist then reports ERROR_SAVING after the EXPANDED broadcast.
                    boolean save             = !"".equals(filename)
                                               && intent.getBooleanExtra("com.welmera.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL received before this point ends the request with no new expander
                    // built.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.getId());
                        return;
                    }
                    else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander replaces the field before the arrays are read, so a
                            // CANCEL arriving during the build reaches it.
                            expander = new PlaylistExpander(unexpandedPlaylist.getId(), unexpandedPlaylist.getName());
                            if (expander != null) {
                                try {
                                    String[] fileNames   = resources.getStringArray(fileNamesResId);
                                    String[] trackTitles = resources.getStringArray(trackTitlesResId);
                                    String[] trackDescrs = resources.getStringArray(trackDescrsResId);
                                    String[] trackTypes  = resources.getStringArray(trackTypesResId);
                                    playlist = expander
                                                    .withResources(fileNames, trackTitles, trackDescrs, trackTypes)
                                                    .build();
                                } catch (Resources.NotFoundException e) {
                                    // A missing or unknown resource id leaves no playlist: ERROR_EXPANDING below.
                                }
                            }
                        }
                    }

                    // Tested before the result, so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander   != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // EXPANDED is committed before the broadcast and before any save, which
                        // then moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null)
                        {
                            // Broadcast event
                            Intent broadcastIntent = new Intent(); 
                            broadcastIntent.setAction("com.welmera.zaman.Audio66964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the unexpanded one before receivers
                            // are told, so a later SAVE writes the expanded version.
                            currentPlaylist        = playlist;
                            // The id sent comes from the expanded playlist, not the playlistId
                            // captured at the start.
                            broadcastIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // receivers may get PLAYLIST_EXPANDED before the file is written.
                        if (save)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so a LOAD or
                    // setCurrentPlaylist must come first; the error carries neither filename nor
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.welmera.zaman.Audio66964.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is written before the inputs are checked, so even a rejected request
                // passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME");

                // Saves whatever the static field holds, so a LOAD or EXPAND must have set it
                // first; otherwise the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }
    
    /////
    
    @Override
    public int onStartCommand(final Intent intent,
                              final int    flags,
                              final int    startId)
    {
        // Ask load/save/expander to cancel if cancelled from elsewhere
        if (intent != null                    &&
            "com.welmera.zaman.Audio66964.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // This runs on the main thread while onHandleIntent may be busy on the worker thread,
            // which is why these fields are volatile; LOAD tests the flag after loading and EXPAND
            // before building.
            cancelled = true;
            // Marks the most recent PlaylistFile as cancelled, even if it has already finished;
            // LOAD reads that state through isCancelled.
            if (playlistFile != null)
                playlistFile.state = TaskState.CANCELLED;
            if (expander != null)
                expander.cancel();
            
            stopSelf();
        }
        
        // Every intent, CANCEL included, is still passed to IntentService, whose return value sets
        // the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////

}

////////////////////////////////////////////////////////////////////////////////
