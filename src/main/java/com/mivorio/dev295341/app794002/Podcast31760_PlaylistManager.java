/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The intent action picks the work, and a broadcast reports each outcome. The loaded or expanded
 * playlist is kept in a static field that other components reach through the static accessors.
 * EXPAND and SAVE read that field, so a successful LOAD or a setCurrentPlaylist call must come
 * first. Each step writes a PlaylistStatus both to a volatile field and to shared preferences,
 * where the static isLoading/isSaving/isExpanding checks read it from any context. A CANCEL intent
 * is acted on in onStartCommand by flagging the running loader or expander, and the worker checks
 * those flags after each stage.
 */
package com.mivorio.dev295341.app794002;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for loading, expanding and saving playlist files.
 */
public class Podcast31760_PlaylistManager extends IntentService {

    /**
     * Last status set by this instance; broadcasts copy its name into the STATUS extra, while the
     * static checks read the preferences copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent in onStartCommand and read by onHandleIntent on the worker thread,
     * which is why it is volatile.
     */
    private volatile boolean cancelled = false;

    // The current loader or saver, kept so that it can be cancelled from onStartCommand.
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander used by the latest EXPAND, kept so onStartCommand and onDestroy can cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Playlist shared across the process; written after a successful load or expand and by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;


    /**
     * Names the worker thread the IntentService uses to run onHandleIntent.
     */
    public Podcast31760_PlaylistManager() {
        super("Podcast31760_PlaylistManager");
    }


    //
    // Utility methods for getting or setting the current playlist.
    //

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }


    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expand all
     * three checks return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }


    //
    // Methods accessing underlying stored status of the playlist manager.
    //
    // The status is also stored in shared preferences so that other components can read it.
    //

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, so the broadcasts that follow carry the new status even when
        // no preferences or editor are returned.
        status = newStatus;

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev295341.app794002.Podcast31760.PlaylistManager", MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (settings != null) {
            editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }


    /**
     * Reads the status a service instance last stored, or UNKNOWN when none has been stored yet,
     * so callers need no running service.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev295341.app794002.Podcast31760.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    //
    // Implementation of Service class.
    //

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a save in progress is not marked cancelled
        // when the service is destroyed; a running load is cancelled by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()) ) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so it is ignored without touching the status.
        if (intent == null) {
            return;
        }

        Playlist p = null;
        String action = intent.getAction();

        if ("com.mivorio.dev295341.app794002.Podcast31760.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");
            // Defaults to one day.
            long maxAge = intent.getLongExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // An empty or missing name fails before any loader is created; when the name is null,
            // the ERROR broadcast has no FILENAME extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, or leaves LOADING
            // after a cancelled read.
            p = loadPlaylist(filename, maxAge);

            // Cancellation wins over any result: even a playlist that loaded is dropped, and the
            // current playlist is left unchanged.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()) ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (p != null) {

                if (p != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31760.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast goes out, so receivers
                    // that call getCurrentPlaylist see the new one.
                    setCurrentPlaylist(p);
                    broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }

                return;
            }

            // Reached when loading returned null without a cancel; the STATUS extra tells
            // receivers why, e.g. STALE for a file older than maxAge.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);

        } else if ("com.mivorio.dev295341.app794002.Podcast31760.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            p = currentPlaylist;

            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The id is taken from the playlist before expansion, so error broadcasts can name it
            // even if expansion yields null.
            String playlistId = p.id;

            // Each id names a string array resource; the four arrays are passed to expand in this
            // order.
            int filesResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");
            // Saving needs the SAVE_AFTER_EXPANDING flag and a name that is not empty; a null name
            // passes this test, but savePlaylist then rejects it and broadcasts ERROR_SAVING.
            boolean save = (!"".equals(filename)
                    && intent.getBooleanExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            // Catches a CANCEL that arrived before the arrays are read, so the expansion work is
            // skipped.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            Resources res = getResources();
            if (res != null) {
                expander = new Playlist.PlaylistExpander(p.id, p.title);
                if (expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);

                    expander.author = p.author;
                    expander.description = p.description;
                    expander.title = p.title;
                    expander.imageUrl = p.imageUrl;

                    // The built playlist replaces p; the author, description, title and image
                    // copied above carry over from the current playlist.
                    p = expander.expand(files, titles, descriptions, trackTypes).build();
                } else {
                    p = null;
                }
            } else {
                p = null;
            }

            // A cancel during expansion discards its result, and the shared playlist keeps its
            // pre-expansion value.
            if (expander != null && (cancelled || expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (p != null) {
                setStatus(PlaylistStatus.EXPANDED);

                if (p != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31760.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(p);
                    broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID", p.id);
                    sendBroadcast(broadcastIntent);
                }

                // Saving runs after the EXPANDED broadcast, so receivers get EXPANDED first and
                // then either PLAYLIST_SAVED or an ERROR broadcast.
                if (save) {
                    savePlaylist(p, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if ("com.mivorio.dev295341.app794002.Podcast31760.PlaylistManager.action.SAVE".equals(action)) {
            // A null current playlist or an empty filename makes savePlaylist report ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            p = currentPlaylist;

            String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");

            savePlaylist(p, filename);

        } else if ("com.mivorio.dev295341.app794002.Podcast31760.PlaylistManager.action.CANCEL".equals(action)) {
            // Do nothing here - cancellation is handled in onStartCommand.
        }
    }


    // Handle the cancel action immediately.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // reaches the running loader or expander without waiting behind queued work.
            if ("com.mivorio.dev295341.app794002.Podcast31760.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels again any loader or
                // expander still pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Sends one ERROR broadcast carrying the current status name; FILENAME and PLAYLIST_ID are
     * added only when non-null, so receivers must handle either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31760.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) { broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename); }
        if (playlistId != null) { broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
        sendBroadcast(broadcastIntent);
    }


    /**
     * Returns null on a cancelled or failed header read, a stale file, a missing file or an I/O
     * error. After a cancelled header read, the status stays LOADING. A failed header read sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return p;
                }

                long age = currentTime - loader.timestamp;
                // A maxAge of 0 or less turns the check off, and a timestamp in the future counts
                // as stale. Example: with maxAge 86400000 and a file written 90000000 ms earlier,
                // age is 90000000, over the limit, so the status is STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return p;
                }

                p = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it is caught first to
                // report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }


    /**
     * Writes p through a loader that wraps it. Success broadcasts PLAYLIST_SAVED; every other
     * path, including a null playlist or empty name, falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the loader field so onStartCommand can flag it during a save.
            loader = new Playlist.PlaylistLoader(p);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev295341.app794002.Podcast31760.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here skips the shared error tail below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
