/*
 * An IntentService that loads, expands and saves playlists on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL actions, and reports each outcome as a broadcast. The last loaded or
 * expanded playlist is held in a static field that other code reads and writes through
 * getLoadedPlaylist and setLoadedPlaylist. EXPAND and SAVE act on that field, so a LOAD or a
 * setLoadedPlaylist call has to come first. Status is written both to a volatile field and to
 * SharedPreferences, so static helpers such as isLoading can read it from any Context without a
 * service instance. CANCEL is handled in onStartCommand on the main thread, where it flags the
 * running loader or expander and stops the service.
 */
package com.mivorio.dev295341.app794002;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31763_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; replaced after a successful load or expand, or
	 * through setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy and
     * onStartCommand read it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save; onDestroy and onStartCommand mark its state CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns the current playlist
	 */
	static Playlist getLoadedPlaylist () {
		return loadedPlaylist;
	}
	
	/**
	 * Load an existing playlist from the file system
	 * @param maxAgeMillisecs - maximum age of a playlist before we regard it as 'stale'
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null on cancel, load failure, staleness or a missing file; each of these except
		// cancel sets its own status, which the caller puts in the not-loaded broadcast.
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before loading, so time spent reading the file is not counted in the
				// playlist's age.
				long now = System.currentTimeMillis();
		    	playlistStore.load(this, filename);
		    	// A cancel returns null without changing status; the caller reports it as cancelled.
		    	if (playlistStore.isCancelled()) return null;
		    	if (playlistStore.hasFailed()) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		return null;
		    	}
		    	// With maxAgeMillisecs 86400000 (24 h) and a timestamp saved 25 h ago, the age is
		    	// 90000000, above the limit, so the result is STALE; a negative age (timestamp in
		    	// the future) is also stale, and a limit of zero or less skips the check.
		    	long playlistAge = now - playlistStore.timestamp;
		    	if (maxAgeMillisecs > 0) {
		    		if ((playlistAge < 0L) || (playlistAge > maxAgeMillisecs)) {
		    			setStatus(PlaylistStatus.STALE);
		    			return null; // not an error as such
		    		}
		    	}
		    	playlist = playlistStore.createPlaylist(this);
		    	// FRESH is set only once the playlist object has been built.
		    	setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				// no saved file
	    		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// error loading - very bad!
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    /**
     * Sets the current playlist to the one specified
     */
	static void setLoadedPlaylist (Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist with the specified filename
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		// A null or empty filename or a null playlist fails before anything is written; the error
		// broadcast then carries no filename extra when the filename is null.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set first so that onDestroy leaves this loader running instead of marking it
		// cancelled.
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}
		try {
			playlistStore.save(this, filename);
			// The saved broadcast is sent only after save returns without an IOException.
			setStatus(PlaylistStatus.SAVED);
			Intent savedBroadcastIntent = new Intent();
			savedBroadcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.broadcast.PLAYLIST_SAVED");
			savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedBroadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(savedBroadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}
	
	/**
	 * Sets the service status.
	 * We keep a copy of the current status in a SharedPreference so it can be read through getStatus
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so a getStatus call made right after this returns reads the
		// new value.
		this.status = status;
		SharedPreferences statusSharedPreferences = this.getSharedPreferences("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager", Context.MODE_PRIVATE);
    	if (statusSharedPreferences != null) {
    		SharedPreferences.Editor editor = statusSharedPreferences.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
		}
	}
	
	/**
	 * Broadcast an error to any interested receivers
	 * @param filename	(optional)
	 * @param playlistId (optional)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.broadcast.ERROR");
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra uses the current status field, so each caller sets the error status before
		// calling this, as every call here does.
		errorBroadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorBroadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorBroadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorBroadcastIntent);
	}
	
    /**
     * Is the service currently expanding a playlist?
     * @param context
     * @return true if the service is currently expanding a playlist, otherwise false.
     */
	static boolean isExpanding (ContextWrapper context) {
    	PlaylistStatus currentStatus = getStatus(context);
    	// Reads the shared-preference copy, so it works from any ContextWrapper in the app.
    	return ((currentStatus == PlaylistStatus.EXPANDING));
	}
	
    /**
     * Is the service currently loading or expanding a playlist?
     * @param context
     * @return true if the service is currently loading or expanding a playlist, otherwise false.
     */
	static boolean isLoading (ContextWrapper context) {
    	PlaylistStatus currentStatus = getStatus(context);
    	// EXPANDING also counts as loading here, and isSaving below counts it as saving too.
    	return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
	}
	
    /**
     * Is the service currently saving or expanding a playlist?
     * @param context
     * @return true if the service is currently saving or expanding a playlist, otherwise false.
     */
	static boolean isSaving (ContextWrapper context) {
    	PlaylistStatus currentStatus = getStatus(context);
    	return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Gets the current service status, as stored by setStatus.
	 * 
	 * @param context
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusSharedPreferences = context.getSharedPreferences("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager", Context.MODE_PRIVATE);
		if (statusSharedPreferences != null) {
			if (statusSharedPreferences.contains("STATUS")) {
				// valueOf expects a name written by setStatus, which stores only
				// PlaylistStatus.name(); UNKNOWN is returned when no status was ever stored.
				status = PlaylistStatus.valueOf(statusSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public Podcast31763_PlaylistManager() {
		// The string names the IntentService worker thread.
		super("Podcast31763_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the write can finish; otherwise a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// An unfinished expansion is cancelled whatever the status.
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time in the order they were started.
		if (intent != null) {
	        final String action = intent.getAction();
	        if ("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.action.LOAD".equals(action)) {
	        	// Load requested
	        	setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");
	        	// Without the extra the limit is 86400000 ms, 24 hours; passing 0 or less turns
	        	// off the staleness check in loadPlaylist.
	        	long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // if not specified then default to 24 hrs
	        	if ((filename == null) || ("".equals(filename))) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	        	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	        	// A CANCEL that arrived during the load overrides whatever status loadPlaylist
	        	// set, so a cancelled load reports CANCELLED_LOADING and not STALE or NOT_FOUND.
	        	if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
	        		// if we have been cancelled then stop right now
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	        	if (playlist != null) {
	        		// loaded playlist
	        		if (playlist != null) {
	        			Intent loadedBroadcastIntent = new Intent();
	        			loadedBroadcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        			loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// Stored before the broadcast so receivers calling getLoadedPlaylist see
	        			// the new playlist.
	        			Podcast31763_PlaylistManager.loadedPlaylist = playlist;
	        			loadedBroadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
	        			sendBroadcast(loadedBroadcastIntent);
	        		}
	        	} else if (playlist == null) {
	        		// couldn't load playlist, broadcast reason
    				Intent notLoadedBroadcastIntent = new Intent();
    				notLoadedBroadcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    				notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
    				notLoadedBroadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS", status.name());
    				notLoadedBroadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
    				sendBroadcast(notLoadedBroadcastIntent);
	        	}
	        } else if ("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.action.EXPAND".equals(action)) {
	        	// Expand playlist requested
	        	setStatus(PlaylistStatus.EXPANDING);
		        // Expansion works on the static playlist, not on anything in the intent.
		        Playlist playlist = loadedPlaylist;
		        if (playlist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
		        }
		        String playlistId = playlist.id;
	        	// Each id defaults to 0, so callers need to supply all four string-array resource
	        	// ids; getStringArray throws Resources.NotFoundException for an id that does not
	        	// exist.
	        	int filesResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID", 0);
	        	int titlesResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID", 0);
	        	int descriptionsResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        	int trackTypesResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        	String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");
	        	// Saving happens only when the flag is set and the filename is not empty;
	        	// savePlaylist rejects a null filename with ERROR_SAVING.
	        	boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        	Playlist expandedPlaylist = null;
	        	if (cancelled) {
	        		// if we have been cancelled then report it
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlist.id);
	        		return;
	        	} else if (playlist != null) {
	        		Resources resources = getResources();
	        		if (resources != null) {
			        	// expand playlist using data specified in requested arrays
			        	playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			        	if (playlistExpander != null) {
			        		String[] fileNames = resources.getStringArray(filesResId);
			        		String[] titles = resources.getStringArray(titlesResId);
			        		String[] descriptions = resources.getStringArray(descriptionsResId);
			        		String[] trackTypes = resources.getStringArray(trackTypesResId);
			        		playlistExpander.imageUrl = playlist.imageUrl;
			        		playlistExpander.author = playlist.author;
			        		playlistExpander.description = playlist.description;
			        		playlistExpander.link = playlist.link;
			        		// The four arrays come from resources in the same order they are
			        		// passed to expand.
			        		expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
			        	}
	        		}
	        	}
	        	// A cancel during expansion takes priority over any result, so no expanded
	        	// broadcast or save follows it.
	        	if (playlistExpander != null && playlistExpander.isCancelled()) {
	        		// may have been cancelled while expanding
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
	        		return;
	        	} else if (expandedPlaylist != null) {
	        		// broadcast the expanded playlist
	        		setStatus(PlaylistStatus.EXPANDED);
	        		if (expandedPlaylist != null) {
	        			Intent expandedBroadcastIntent = new Intent();
	        			expandedBroadcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        			expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// Replaces the static playlist before broadcasting, so later EXPAND or
	        			// SAVE intents act on the expanded one.
	        			Podcast31763_PlaylistManager.loadedPlaylist = expandedPlaylist;
	        			expandedBroadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	        			sendBroadcast(expandedBroadcastIntent);
	        		}
	        		// Runs after the expanded broadcast; savePlaylist broadcasts its own success
	        		// or error.
	        		if (saveAfterExpanding) {
		        		// now save the playlist, will broadcast any error or success
		        		savePlaylist(expandedPlaylist, filename);
	        		}
	        	} else {
	        		// Reached when expand produced no playlist or resources were unavailable.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	        		return;
	        	}
	        } else if ("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.action.SAVE".equals(action)) {
	        	// Saves the static playlist under the filename from the intent.
	        	setStatus(PlaylistStatus.SAVING);
	        	savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME"));
	        } else if ("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.action.CANCEL".equals(action)) {
	        	// cancellation is handled in onStartCommand
	        }
    	}
	}

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect while the worker is
     * still busy with an earlier intent; the CANCEL intent is still queued through super and
     * ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	if ("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
	    		cancelled  = true;
	    		// stop any work in progress
	    		if (playlistStore != null) {
	    			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    		}
	    		if (playlistExpander != null) {
	    			playlistExpander.cancel();
	    		}
	    		// Stopping the service leads to onDestroy, which cancels any unfinished expansion.
	    		stopSelf();
	    	}
    	}
        return super.onStartCommand(intent, flags, startId);
    }
	
}
