package com.mivorio.dev295341.app794002;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev295341.app794002.Playlist.PlaylistExpander;
import com.mivorio.dev295341.app794002.Playlist.PlaylistLoader;
import com.mivorio.dev295341.app794002.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Each step's
 * status is written to shared preferences so that other components can poll it through the static
 * is* methods.
 */
public class Podcast31765_PlaylistManager extends IntentService {

	public Podcast31765_PlaylistManager() {
		super("Podcast31765_PlaylistManager");
	}
	
	// Loaded playlist
	private static Playlist loadedPlaylist;
	
	/**
	 * This is static, so it outlives each service instance. It is replaced only after a successful
	 * load or expand, so a failure leaves the previous playlist in place.
	 */
	static Playlist getPlaylist() {
		return loadedPlaylist;
	}
	
	static void setPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	// Playlist I/O objects
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	
	// Current status and cancellation flag
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/*
	 * Load the playlist serialised at 'filename'.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	    //
	    // Instantiate playlist loader
	    //
		Playlist playlist = null;
		this.playlistLoader = new PlaylistLoader();
		if (this.playlistLoader == null) {
			return playlist;
		}
		// Initialise playlist loader and read playlist
		try {
			// The time is taken before the header is read, so a slow read does not count against
			// the playlist's age.
			long now = System.currentTimeMillis();
			this.playlistLoader.load(this, filename);
			// If cancelled or failed, don't load
			if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
				// This returns null. A failed load sets ERROR_LOADING; a cancelled one leaves the
				// status as the caller set it.
				if (!this.playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// Check if the loaded playlist is stale, i.e. older than maxAgeMillisecs
			long millisecs = now - this.playlistLoader.timestamp;
			// A maxAge of 0 or less turns the check off. A header timestamp in the future
			// (negative age) also counts as stale. With the 24 h default, a file written 25 h ago
			// gives 90000000 > 86400000, so the status is STALE.
			if (maxAgeMillisecs > 0 && (millisecs < 0 || millisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			// Read in playlist detail
			playlist = this.playlistLoader.createPlaylist(this);
			// Set status to fresh
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException fnfe) {
			// This catch must come before IOException because FileNotFoundException is a subclass
			// of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ie) {
			ie.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Done
		return playlist;
	}

	/*
	 * Save the playlist to 'filename'.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Every path that does not finish writePlaylist ends in ERROR_SAVING plus an error
		// broadcast. That covers a null playlist, a null or empty filename, and an IOException.
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Instantiate playlist loader
			this.playlistLoader = new PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			// Initialise playlist loader and save playlist
			try {
				this.playlistLoader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				// Broadcast saved message
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/*
	 * Update the status, persisting the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because the broadcast methods read this.status. commit() writes
		// synchronously, so the static readers see the new value at once.
		this.status = status;
		// Persist status to state file
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/*
	 * Broadcast an error message with the current status, the filename and the playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before broadcasting.
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
		sendBroadcast(intent);
	}
	
	/*
	 * Broadcast playlist saved message, specifying the filename.
	 */
	private void broadcastPlaylistSaved(String filename) {
        //
        // Broadcast the filename for the saved playlist
        //
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	/*
	 * Get whether a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper mainActivity) {
		// This reads the persisted value rather than the field, because callers have no service
		// instance.
		PlaylistStatus status = readStatus(mainActivity);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Get whether a playlist is being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper mainActivity) {
		PlaylistStatus status = readStatus(mainActivity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Get whether a playlist is being saved or expanded.
	 */
	static boolean isSaving(ContextWrapper mainActivity) {
		PlaylistStatus status = readStatus(mainActivity);
		// EXPANDING counts as saving here as well as in isLoading.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Get the persisted status.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/*
	 * Create.
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/*
	 * Destroy - cancel loading playlist.
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cancel loading playlist (unless we're saving)
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
			// A save in progress is left to finish. Only a load that has started or is running is
			// marked cancelled.
			this.playlistLoader.state = LoadState.CANCELLED;
		}
		// Cancel expanding playlist
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/*
	 * Handle an intent.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Actions arrive here queued and run in order. CANCEL is acted on earlier, in
			// onStartCommand, so it can reach work that is already running.
			if ("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.action.LOAD".equals(action)) { // LOAD
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");
				// If the extra is absent, the maximum age defaults to 86400000 ms, which is 24
				// hours.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	            Playlist playlist = null;
				// Load will fail if filename is null or empty
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// If the user has cancelled the playlist load, or the loader has been
					// set to cancelled state, then broadcast cancellation message and exit
					if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
							(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						// Cancellation is checked before the result, so a cancelled load always
						// reports CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
	    				return;
					}

		            //
		            // Broadcast success/failure to load playlist
		            //
					if (playlist != null) {

			            if (playlist != null) {

			        		// Broadcast a playlist loaded event
							Intent localIntent = new Intent();
							localIntent.setAction("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	    setPlaylist(playlist);
							localIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(localIntent);
							
			            }
		            } else {
		            	
		        		// Broadcast a playlist not loaded event
						Intent localIntent = new Intent();
						localIntent.setAction("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left, for example STALE or
						// NOT_FOUND.
						localIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(localIntent);
		            	
		            }
				}
			} else if ("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.action.EXPAND".equals(action)) { // EXPAND
				// Set status to expanding
				setStatus(PlaylistStatus.EXPANDING);
	            Playlist playlist = null;
				// Get loaded playlist
				Playlist loadedPlaylist = getPlaylist();
				String playlistId = null;
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
					// Unpack parameters to expand playlist
					int filesResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpandingPlaylist = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// If the user has cancelled the playlist expansion, then broadcast
					// cancellation message
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						// Instantiate resources object which permits us to expand playlist
						Resources resources = getResources();
						if (resources != null) {
							// Instantiate playlist expander
							this.playlistExpander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (this.playlistExpander != null) {
								// Retrieve resource information
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy playlist details to the expander
								PlaylistExpander expander = this.playlistExpander;
								expander.description = loadedPlaylist.description;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.author = loadedPlaylist.author;
								expander.link = loadedPlaylist.link;
								// Expand and retrieve the newly expanded playlist
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// If the user has cancelled the playlist expansion, then broadcast
					// cancellation message and exit
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						// The expander can be cancelled from the main thread by CANCEL or
						// onDestroy while expand() runs.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// If the new playlist was expanded, then broadcast it
					if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
			            if (playlist != null) {
			        		// Broadcast a playlist expanded event
							Intent localIntent = new Intent();
							localIntent.setAction("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	    // The expanded playlist replaces the shared one before saving, so
				    	    // later SAVE actions write the expanded version.
				    	    setPlaylist(playlist);
							localIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(localIntent);
						}
						// The save happens after the EXPANDED broadcast. savePlaylist then moves
						// the status on to SAVING and SAVED, or to ERROR_SAVING.
						if (saveAfterExpandingPlaylist) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// EXPAND needs a playlist from an earlier successful LOAD.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.action.SAVE".equals(action)) { // SAVE
				setStatus(PlaylistStatus.SAVING);
				// This saves the shared playlist from the last load or expand.
				savePlaylist(getPlaylist(), intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.action.CANCEL".equals(action)) { // CANCEL
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is passed straight to the superclass.
		if (intent == null) {
        	return super.onStartCommand(intent, flags, startId);
		}
		// CANCEL is intercepted here, before queuing, so it takes effect while onHandleIntent is
		// still busy. The volatile fields make the flags visible to the worker thread.
		if ("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Cancel loading playlist
			this.cancelled = true;
			// Perform cancel action
            if (this.playlistLoader != null) {
                this.playlistLoader.state = LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
            	this.playlistExpander.cancel();
            }
            // Stop the service
            stopSelf();
        	// The CANCEL intent is still queued, and onHandleIntent ignores it.
        	return super.onStartCommand(intent, flags, startId);
        }
		return super.onStartCommand(intent, flags, startId);
	}
	
}
