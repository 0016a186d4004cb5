/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome by broadcast. A LOAD reads a file and makes the result the process-wide current
 * playlist only when it is fresh enough. An EXPAND builds a new playlist from that current one
 * plus four string-array resources, and can go straight on to a save. A SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, which the static isLoading, isExpanding and isSaving queries read, while CANCEL is
 * caught in onStartCommand on the main thread so it can flag work the worker is already doing.
 */
package com.mivorio.dev295341.app794002;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31771_PlaylistManager extends IntentService {
    static final String ACTION_CANCEL = "com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager.action.CANCEL";
    static final String ACTION_LOAD = "com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager.action.SAVE";
    
    /**
     * Every broadcast below carries CATEGORY_DEFAULT. ERROR and PLAYLIST_NOT_LOADED put the status
     * name in EXTRA_STATUS, and the others identify their subject by EXTRA_FILENAME or
     * EXTRA_PLAYLIST_ID depending on the operation.
     */
    static final String BROADCAST_ERROR = "com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String EXTRA_STATUS = "com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS";
    /**
     * Milliseconds; a value of zero or less turns off the age check in loadPlaylist, and a missing
     * extra means one day (86,400,000 ms).
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = "com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME";
    /**
     * The four *_RES_ID extras must each name a string-array resource; they are read with a
     * default of 0 and passed straight to getStringArray.
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not empty.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A private preferences file holding only the STATUS key, so the status survives a process
     * restart and can be read by static methods that have no service instance.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent uses them on the worker thread; loader is replaced by each load and by each
     * save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
     * expanding.
     */
    private volatile boolean cancelled;

    /**
     * Shared by the whole process and replaced only after a successful load or expand; EXPAND uses
     * it as its base and SAVE writes it.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService hands each start intent to onHandleIntent on one worker thread named here, so
     * a second request waits until the first has finished.
     */
    public Podcast31771_PlaylistManager() {
        super(Podcast31771_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file loaded and is fresh; otherwise returns null. Status
     * becomes STALE, NOT_FOUND or ERROR_LOADING, or is left unchanged when the loader is
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        PlaylistStatus newStatus = null;
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled loader sets no status here, which leaves LOADING in place for
                // onHandleIntent to turn into CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = now - loader.timestamp;
                    // Example with the default limit of 86,400,000 ms: a file stamped 90,000,000
                    // ms ago is STALE, while one stamped 3,600,000 ms ago is used. A timestamp
                    // ahead of now gives a negative age and is also STALE, and a limit of 0
                    // accepts any age.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // The exception paths only record the status here; the single setStatus after the
                // try writes it for both.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        if (newStatus != null) {
            setStatus(newStatus);
        }
        return newPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist pl, String filename) {
        boolean saved = false;

        // A null or empty filename skips the save and falls through to the ERROR_SAVING report
        // below.
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds this saving loader, which onDestroy leaves alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that queries the status sees
                // the final value.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and for an IOException from save; the error broadcast
        // carries the filename, which may be null.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds broadcastError and onDestroy within this instance, and the preferences
        // copy feeds the static queries.
        status = newStatus;

        // Store the new status to shared prefs *immediately*...
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, newStatus.name());
                // commit() writes synchronously, unlike apply(), so the status is stored before
                // the next step or broadcast happens.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus first; each caller in this class
     * does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * An expand counts as loading here and as saving in isSaving, so a caller checking either one
     * sees an expand in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Always get the status from shared prefs because
        // the status will be remembered even if the process is restarted
        SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);

        if (sp != null && sp.contains(STATUS_PREF)) {
            String s = sp.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            // valueOf needs an exact PlaylistStatus constant name and throws
            // IllegalArgumentException otherwise; setStatus only ever stores name() values.
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Do not cancel the loader while a playlist is being saved
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The expander is cancelled whatever the status, including during an expand that is set to
        // save afterwards.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename = null;
            Playlist newPlaylist = null;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a bad request passes
                // through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, files older than one day count as stale.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Report cancellation instead of a result if loading has been cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Any of the three cancel signals outranks a loaded result, and the
                        // playlist is then discarded rather than made current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        // Only broadcast the playlist loaded event if we actually
                        // managed to load the playlist
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers can fetch it through getCurrentPlaylist.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The base is read once, so a setCurrentPlaylist call during the expand does not
                // change what gets expanded.
                final Playlist basePlaylist = currentPlaylist;
                String playlistId = null;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still passes this check,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the base playlist's id and title and copies
                            // its author, description and image URL; expand is then given the four
                            // arrays, and build produces the new playlist.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                // getStringArray throws Resources.NotFoundException for an id that
                                // names no array, so all four extras must be set.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = basePlaylist.title;
                                expander.author = basePlaylist.author;
                                expander.description = basePlaylist.description;
                                expander.imageUrl = basePlaylist.imageUrl;
                                newPlaylist = expander.expand(files, titles, descs, trackTypes).build();
                            }
                        }
                    }
                    // Report cancellation instead of a result if expanding has been cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Only broadcast the playlist expanded event if we actually
                        // managed to expand the playlist
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist before broadcasting lets receivers
                            // read it at once; the broadcast names it by id.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving comes after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and ends as SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored even before the arguments are checked; savePlaylist then sets
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the 'CANCEL' action has been received, cancel
        // any current operations
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, before IntentService
            // queues it, so a CANCEL takes effect while an earlier request is still being handled.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which also triggers the cancel checks in onDestroy.
                stopSelf();
            }
        }
        // Passing every intent to super keeps IntentService queuing it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
