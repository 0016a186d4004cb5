/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to other components through broadcasts. onHandleIntent dispatches on
 * the action. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND builds a
 * larger playlist from string-array resources with a PlaylistExpander. SAVE writes the held
 * playlist back out. The current playlist sits in a static field that activities read, and every
 * status change is also written to shared preferences so the static is* helpers can read it
 * without a service instance. A CANCEL intent is handled at once in onStartCommand, on the main
 * thread, by flagging the loader or expander currently in use.
 */
package com.mivorio.dev295341.app794002;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31770_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance in the process: a playlist from one service run
	 * stays readable by activities, and by later EXPAND or SAVE intents, after this service is
	 * destroyed.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED intent both send this value's name, so callers
	 * must set the status before sending either.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are shared between the main thread (onStartCommand, onDestroy) and the worker
	 * thread (onHandleIntent), so volatile makes a write on one thread visible on the other
	 * without locking.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * IntentService uses this string as the name of its worker thread.
	 */
	public Podcast31770_PlaylistManager() {
		super("Podcast31770_PlaylistManager");
	}

	// returns the loaded playlist, if any
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	// loads a playlist from the specified filename
	private Playlist loadPlaylist(String filename, long reloadIfOlderThan) {
		// create new loader
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		// load playlist
		Playlist playlist = null;
		
		// The loader is kept in the field so onStartCommand can mark it cancelled while load runs.
		// A cancelled load returns null without setting a status, which leaves onHandleIntent to
		// record CANCELLED_LOADING.
		try {
			// startTime is taken before loading, so the playlist's age is measured from when the
			// request began.
			long startTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled()) {
				return null;
			}
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Age is the request start minus the loader's timestamp. With the default limit of
			// 86,400,000 ms, data stamped 90,000,000 ms earlier gives a diff of 90,000,000, which
			// is over the limit, so the result is STALE. A timestamp later than startTime gives a
			// negative diff and also counts as stale. A limit of zero or less skips the check.
			long diff = startTime - loader.timestamp;
			if (reloadIfOlderThan > 0 && (diff < 0 || diff > reloadIfOlderThan)) {
				setStatus(PlaylistStatus.STALE);    				
				return null;
			}
			// FRESH is set only after createPlaylist returns without throwing.
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			return playlist;
			
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so its handler must come first
			// for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		// Reached only after an exception, so playlist is still null here.
		return playlist;
	}

	// marks the loadedPlaylist static member variable
	// so it can be retrieved by other components (e.g. activities) that
	// need it
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	// saves a playlist
	private void savePlaylist(Playlist playlist, String filenameToSaveTo) {
		// ERROR_SAVING is set before broadcastError so the broadcast carries it.
		if (playlist == null || filenameToSaveTo == null || "".equals(filenameToSaveTo)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSaveTo, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// SAVING is set before the loader is stored, and onDestroy leaves the loader alone while
		// the status is SAVING, so a save in progress is not cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filenameToSaveTo);
			// SAVED is set before the broadcast, so a receiver that calls isSaving already sees
			// the finished state.
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filenameToSaveTo);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSaveTo, null);
		}
		
	}

	// stores the status in both the internal status variable,
	// and in shared preferences (so that it can be read back by
	// static methods)
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name()); 
				// commit writes synchronously on the worker thread, so the stored value is in
				// place before any broadcast that follows.
				prefsEditor.commit();
			}
		}
	}

	// broadcasts an error
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the last status set, which each caller sets to an ERROR_ or CANCELLED_ value
		// just before calling.
		intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	// convenience static methods
	static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = Podcast31770_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Both this and isSaving also return true while the status is EXPANDING.
	 */
	static boolean isLoading(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = Podcast31770_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = Podcast31770_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	// reads the the status from shared preferences
	private static PlaylistStatus getStatus(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager", MODE_PRIVATE);			
		// Without a STATUS key, UNKNOWN is returned. Stored strings come only from setStatus as
		// status.name(), so valueOf receives a constant's name.
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	// <-- lifecycle methods
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * On destroy, a pending or running load is marked CANCELLED and a pending or running expansion
	 * is cancelled. A loader in use while the status is SAVING is left to finish.
	 */
	@Override
	public void onDestroy() {
		// cancel outstanding operations
		if (status != PlaylistStatus.SAVING && 
				loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && 
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if ("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			// get the extras
			final String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");
			// Without this extra, data older than 86,400,000 ms (24 hours) is treated as stale.
			final long reloadIfOlderThan = intent.getLongExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
			
			if (filename == null || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
				return;
			}
			
			// start loading
			Playlist playlist = loadPlaylist(filename, reloadIfOlderThan);
			
			// Checked after the load returns, because a CANCEL intent can arrive through
			// onStartCommand while loading. An expander that this instance holds in a cancelled
			// state from an earlier request also counts.
			if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// broadcast intent to let activities know playlist has been loaded
			if (playlist != null) {
				if (playlist != null) {
					// generate the intent to broadcast
					Intent broadcastIntent = new Intent();
					// The playlist is published through setLoadedPlaylist before sendBroadcast, so
					// receivers of PLAYLIST_LOADED can fetch it with getLoadedPlaylist.
					broadcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// save loaded playlist
					Podcast31770_PlaylistManager.setLoadedPlaylist(playlist);
					
					// add extras
					broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
					
					// broadcast intent
					sendBroadcast(broadcastIntent);
				}
			} else {
				// generate the intent to broadcast
				Intent broadcastIntent = new Intent();
				// The STATUS extra carries whatever loadPlaylist set, such as NOT_FOUND, STALE or
				// ERROR_LOADING.
				broadcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// add extras
				broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
				
				// broadcast intent
				sendBroadcast(broadcastIntent);
			}
		} else if ("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on whatever playlist the static field holds, left there by an
			// earlier LOAD or EXPAND.
			final Playlist playlist = getLoadedPlaylist();
			
			// nothing to expand without a loaded playlist
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// get the extras
			final int dbFilesResourceId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID", 0);
			final int dbTitlesResourceId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int dbDescriptionsResourceId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int dbTrackTypesResourceId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filenameToSaveTo = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");
			// A missing FILENAME extra (null) still passes the empty-string test. If the flag is
			// set, saving is then attempted and savePlaylist reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filenameToSaveTo) &&
						intent.getBooleanExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			String playlistId = (playlist != null ? playlist.id : null);
			
			Playlist expanded = null;
			
			// expand playlist, if possible
			if (cancelled) {
				// A CANCEL received before this point skips the expansion entirely.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist != null ? playlist.id : null);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander is kept in the field so onStartCommand or onDestroy can cancel
					// it during expand.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						
						String[] files = 		res.getStringArray(dbFilesResourceId);
						String[] titles = 		res.getStringArray(dbTitlesResourceId);
						String[] descriptions =	res.getStringArray(dbDescriptionsResourceId);
						String[] trackTypes = 	res.getStringArray(dbTrackTypesResourceId);
			
						// initialize the expander before expanding and then return the expanded playlist
						expander.author = playlist.author;
						expander.link = playlist.link;
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;
						// Author, link, description and image URL are copied from the source
						// first, so the playlist produced by build keeps them alongside the tracks
						// added from the four arrays.
						Playlist.PlaylistExpander expanderWithNewTracks = expander.expand(files, titles, descriptions, trackTypes);
						expanded = expanderWithNewTracks.build();
					}
				}
			}
			
			// A cancel during expand discards the result and leaves the static playlist unchanged.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// broadcast intent to let activities know playlist has been expanded
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (expanded != null) {
					// generate the intent to broadcast
					Intent broadcastIntent = new Intent();
					// The expanded playlist replaces the static one before the broadcast, so
					// receivers and any later SAVE see the new version.
					broadcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// save loaded playlist
					Podcast31770_PlaylistManager.setLoadedPlaylist(expanded);
					
					// add extras
					broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					
					// broadcast intent
					sendBroadcast(broadcastIntent);
				}
				
				// save playlist before finishing, if specified
				if (saveAfterExpanding) {
					// The save runs on the same worker thread after PLAYLIST_EXPANDED is sent, so
					// the status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(expanded, filenameToSaveTo);
				}
				
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
		} else if ("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// SAVE writes the static playlist. If none is held, savePlaylist sets ERROR_SAVING and
			// broadcasts an error.
			Playlist playlist = getLoadedPlaylist();
			
			// get the extras
			String filenameToSaveTo = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");
			
			savePlaylist(playlist, filenameToSaveTo);
		} else if ("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches work already running
	 * instead of waiting behind it. The cancelled flag stays set for the rest of this instance's
	 * life.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// super still queues the intent for onHandleIntent, which does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
