/*
 * Runs playlist work on a background worker in response to LOAD, EXPAND and SAVE intents, and
 * reports each outcome as a broadcast. onStartCommand handles CANCEL on the calling thread
 * straight away. It flags the loader, the expander and a shared cancelled flag, and the worker
 * thread checks these once its current step returns. The worker keeps the last loaded or expanded
 * playlist in a static field that EXPAND and SAVE later read, so the usual order is LOAD, then
 * EXPAND, then SAVE. Each step records its progress through setStatus in a private preferences
 * file, which readStatus and the is* helpers read from other components.
 */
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
 * Loads a playlist from a file, expands it with the tracks given as
 * string array resources and saves it, in the background, reporting
 * the outcome through broadcasts.
 */
public class Audio66929_PlaylistManager extends IntentService {

    /**
     * Shared by every instance in the process and kept after the service is destroyed, but held
     * only in memory. LOAD and EXPAND replace it, EXPAND and SAVE read it, and setCurrentPlaylist
     * lets other code set it directly.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile. It holds the loader during LOAD and the saver during SAVE.
     */
    private volatile PlaylistFile playlistFile = null;
    /**
     * Assigned only by EXPAND, before the build starts, so CANCEL or onDestroy can stop a build in
     * progress. Nothing resets it, so it stays set for later intents of the same instance.
     */
    private volatile PlaylistExpander expander = null;
    /**
     * Set by CANCEL and never cleared within this instance. After that, every later LOAD with a
     * filename reports CANCELLED_LOADING, and every later EXPAND with a current playlist reports
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and
     * PLAYLIST_NOT_LOADED read it, and onDestroy reads it to tell whether a save is running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio66929_PlaylistManager() {
        super("Audio66929_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so the file task is flagged only when the status
        // is not SAVING. A pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = TaskState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it reaches a LOAD or EXPAND
            // the worker is already handling instead of waiting behind it.
            if ("com.welmera.zaman.Audio66929.PlaylistManager.action.CANCEL".equals(action)) {
                // Instruct whatever is loading and/or expanding to stop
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
        // The super call queues every intent for onHandleIntent, CANCEL included, which is why
        // onHandleIntent has an empty CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.welmera.zaman.Audio66929.PlaylistManager.action.LOAD".equals(action)) {
                // Load the playlist from the file
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(
                                "com.welmera.zaman.PlaylistManager.extra.FILENAME");
                // Defaults to one day, 86,400,000 ms. A value of 0 or less turns off the staleness
                // check in loadPlaylist.
                final long maxAgeOfStaleContent =
                        intent.getLongExtra(
                                "com.welmera.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                // A null or empty name reports ERROR_LOADING without touching any file. With a
                // null name the error broadcast carries no FILENAME extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename,
                            maxAgeOfStaleContent);
                    // Any one of the three cancel signals discards the loaded result, so
                    // currentPlaylist stays as it was and CANCELLED_LOADING is reported instead.
                    if (!cancelled &&
                            (playlistFile == null ||
                                    !playlistFile.isCancelled()) &&
                            (expander == null ||
                                    !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.welmera.zaman.Audio66929.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before sendBroadcast, so a
                                // receiver that calls getCurrentPlaylist sees the new one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "com.welmera.zaman.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null result without cancellation means loadPlaylist left a status
                            // such as STALE, NOT_FOUND or ERROR_LOADING, and that name goes out in
                            // the STATUS extra. The current playlist is kept.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.welmera.zaman.Audio66929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcastIntent.putExtra("com.welmera.zaman.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.welmera.zaman.Audio66929.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand the playlist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once so the whole expansion works on one playlist, even if
                // setCurrentPlaylist runs in the meantime.
                final Playlist playlistToBeExpanded = currentPlaylist;
                String playlistToBeExpandedID = "";
                if (playlistToBeExpanded != null) {
                    playlistToBeExpandedID = playlistToBeExpanded.getId();
                    // All four array IDs default to 0, which is not a valid resource.
                    // getStringArray then throws Resources.NotFoundException, which is caught
                    // below and reported as ERROR_EXPANDING.
                    final int filesArrayResID =
                            intent.getIntExtra("com.welmera.zaman.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    final int trackTitlesArrayResID =
                            intent.getIntExtra("com.welmera.zaman.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    final int trackDescriptionsArrayResID =
                            intent.getIntExtra("com.welmera.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int trackTypesArrayResID =
                            intent.getIntExtra("com.welmera.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    final String filename =
                            intent.getStringExtra(
                                    "com.welmera.zaman.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING set to true. A null filename passes this
                    // test and is then rejected by savePlaylist with ERROR_SAVING.
                    final boolean save =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra(
                                            "com.welmera.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false));
                    // A CANCEL seen earlier in this instance stops EXPAND before any resource is
                    // read or an expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToBeExpanded.getId());
                        return;
                    } else if (playlistToBeExpanded != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before the arrays are read, so CANCEL or
                            // onDestroy can cancel the build while it runs.
                            expander =
                                    new PlaylistExpander(
                                            playlistToBeExpanded.getId(),
                                            playlistToBeExpanded.getName());
                            if (expander != null) {
                                try {
                                    String[] filenamesArray =
                                            res.getStringArray(filesArrayResID);
                                    String[] titlesArray =
                                            res.getStringArray(trackTitlesArrayResID);
                                    String[] descriptionsArray =
                                            res.getStringArray(trackDescriptionsArrayResID);
                                    String[] typesArray =
                                            res.getStringArray(trackTypesArrayResID);
                                    // The result keeps the original ID, name and tracks, and adds
                                    // tracks from the four resource arrays.
                                    playlist =
                                            expander.
                                                    withTracks(
                                                            playlistToBeExpanded.getTracks()).
                                                    withResources(
                                                            filenamesArray,
                                                            titlesArray,
                                                            descriptionsArray,
                                                            typesArray).
                                                    build();
                                } catch (Resources.NotFoundException e) {
                                    // A missing or unknown resource id leaves no playlist: ERROR_EXPANDING below.
                                }
                            }
                        }
                    }
                    // A cancelled expander overrides any built result. Otherwise a null playlist,
                    // caused by a missing resource or by getResources returning null, becomes
                    // ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.welmera.zaman.Audio66929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before sending, as after LOAD, so receivers of
                                // PLAYLIST_EXPANDED read the expanded playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "com.welmera.zaman.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.getId());
                                sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast. Receivers therefore get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR, while the
                            // status moves EXPANDED, SAVING, SAVED.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistToBeExpandedID);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToBeExpandedID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.welmera.zaman.Audio66929.PlaylistManager.action.SAVE".equals(action)) {
                // Save the current playlist to a file
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        "com.welmera.zaman.PlaylistManager.extra.FILENAME");
                // Uses whatever LOAD, EXPAND or setCurrentPlaylist stored last. A null value
                // yields ERROR_SAVING from savePlaylist.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if ("com.welmera.zaman.Audio66929.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh. Otherwise it returns null with the
     * status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the file task
     * reports cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeOfStaleContent) {
        Playlist playlist = null;
        // Published to the field before loading so CANCEL or onDestroy can flag it mid-load.
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // Age is measured from the moment loading starts, so time spent reading the file
                // does not count towards it.
                long fromTimeMillis =
                        System.currentTimeMillis();
                playlistFile.load(
                        this,
                        filename);
                if (!playlistFile.isCancelled() &&
                        !playlistFile.hasFailed()) {
                    long ageOfStaleContent =
                            fromTimeMillis - playlistFile.timestamp;
                    // With the one-day default, a file stamped 25 hours before loading has an age
                    // of 90,000,000 ms, above 86,400,000, so it is STALE and no playlist is
                    // returned. A timestamp in the future gives a negative age and is also stale.
                    if (maxAgeOfStaleContent > 0 &&
                            (ageOfStaleContent < 0 ||
                                    ageOfStaleContent > maxAgeOfStaleContent)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException fnfex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static so other components can check progress without binding to the service. Returns
     * UNKNOWN until some status has been written. valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status =
                PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.
                        getSharedPreferences(
                                "com.welmera.zaman.Audio66929.PlaylistManager",
                                Context.MODE_PRIVATE);
        if (prefs != null &&
                prefs.contains("STATUS")) {
            status =
                    PlaylistStatus.valueOf(
                            prefs.getString(
                                    "STATUS",
                                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets both the field, used by this instance's broadcasts, and the preference that readStatus
     * opens under the same file name.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(
                        "com.welmera.zaman.Audio66929.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.
                        putString("STATUS",
                                status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Rejects a null playlist and a null or empty name with ERROR_SAVING. Otherwise it replaces
     * playlistFile with a saver built from the playlist, then sends PLAYLIST_SAVED, or ERROR on
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again here because the EXPAND path arrives with EXPANDED, and onDestroy leaves
            // the file task alone only while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.welmera.zaman.Audio66929.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.welmera.zaman.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(broadcastIntent);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every failure and cancellation goes out under one ERROR action. The STATUS extra is taken
     * from the status field, so callers set the status first. FILENAME and PLAYLIST_ID are added
     * only when not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.welmera.zaman.Audio66929.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.welmera.zaman.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra(
                    "com.welmera.zaman.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(
                    "com.welmera.zaman.PlaylistManager.extra.PLAYLIST_ID",
                    playlistID);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the stored status, not the field, so it reflects the last value written by any
     * instance of this class.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true during EXPANDING, so a caller checking isLoading gets true for the whole
     * expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Also true while EXPANDING, so isSaving and isLoading both return true during an expansion.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
}
