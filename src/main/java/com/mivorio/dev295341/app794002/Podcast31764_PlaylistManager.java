package com.mivorio.dev295341.app794002;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast31764_PlaylistManager extends IntentService {
	// An IntentService must always have a constructor that calls the super
	// constructor. The string supplied to the super constructor is used to
	// give a name to the IntentService's background thread.
	public Podcast31764_PlaylistManager() {
	    super("Podcast31764_PlaylistManager");
	}
	
	// * Lifecycle Methods
	//////////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
	    super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress keeps its loader state here. Only a load is marked cancelled, so a
		// write is never flagged cancelled when the service stops.
		if (status != PlaylistStatus.SAVING) {
			// Cancel any loader that is in-progress
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		// Cancel any expander that is in-progress
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.action.LOAD".equals(action)) {
			    // ** Load the Playlist
				saveStatus(PlaylistStatus.LOADING);
				
			    final String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");
			    // Default maximum age of a Playlist is 24 hours
			    final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			    
			    if ((filename != null) && (!("".equals(filename)))) {
			    	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			    	// The cancel flags are set on the main thread in onStartCommand while this
			    	// runs on the worker thread. All three are checked because a cancel can land
			    	// on the flag, the loader or the expander.
			    	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			    		// Cancelled loading the Playlist
			    		saveStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
			    		return;
			    	}
			    	
			    	if (playlist == null) {
						Intent loaded = new Intent();
						loaded.setAction("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						loaded.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS", status.name());			    		
						loaded.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);			    		
						sendBroadcast(loaded);
			    		return;
			    	}
			    	
			    	if (playlist != null) {
			    	    Intent loaded = new Intent();
			    	    loaded.setAction("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    	    loaded.addCategory(Intent.CATEGORY_DEFAULT);
			    	    // currentPlaylist is static and is replaced only on a successful load, so
			    	    // a failed load keeps the previous playlist.
			    	    currentPlaylist = playlist;
				    	loaded.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
			    	    sendBroadcast(loaded);
			    	}
			    } else {
			    	// Error loading the Playlist (filename not specified)
			    	saveStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
			    }
			} else if ("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.action.EXPAND".equals(action)) {
			    // ** Expand the Playlist
				saveStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
				    // Each resource id defaults to 0, which is never a valid resource id.
				    // getStringArray then throws Resources.NotFoundException, so callers must
				    // supply all four extras.
				    final int filesResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID", 0);
				    final int titlesResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID", 0);
				    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveNeeded = (!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					
					// The cancelled flag is read only once, before building. A cancel during
					// addTracks/build is seen through the expander's own state.
					if (cancelled) {
			    		// Cancelled the Expand
			    		saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlist.id);
			    		return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copy the current Playlist's properties to the expander
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								
								// Expand the Playlist
								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// expander.cancel() may have run from onStartCommand or onDestroy while the
					// tracks were being added.
					if (expander != null && expander.isCancelled()) {
			    		// Cancelled expanding the Playlist
			    		saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
						return;
					}

			    	// expandedPlaylist stays null when resources are unavailable or the builder
			    	// returned null. Both cases report ERROR_EXPANDING.
			    	if (expandedPlaylist != null) {
				    	saveStatus(PlaylistStatus.EXPANDED);
			    	    Intent loaded = new Intent();
			    	    loaded.setAction("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    	    loaded.addCategory(Intent.CATEGORY_DEFAULT);
			    	    currentPlaylist = expandedPlaylist;
				    	loaded.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			    	    sendBroadcast(loaded);

			    	    // The expanded playlist is broadcast and made current before the save, so
			    	    // listeners see it even if the save fails.
			    	    if (saveNeeded) {
					    	// ** Save the Playlist
			    	    	savePlaylist(expandedPlaylist, filename);
			    	    }
			    	} else {
				    	saveStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);
			    	}
				} else {
				    // No current Playlist to expand
			    	saveStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
				}
			} else if ("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.action.SAVE".equals(action)) {
			    // ** Save the Playlist
				saveStatus(PlaylistStatus.SAVING);
				
			    final String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");
			    savePlaylist(getCurrentPlaylist(), filename);
			} else if ("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.action.CANCEL".equals(action)) {
			    // ** Cancelling is handled in onStartCommand
			}
		}
	}
	/**
	 * Called by the system every time a client explicitly starts the service by calling
	 * {@link android.content.Context#startService}, providing the arguments it supplied and a
	 * unique integer token representing the start request.  Do not call this method directly.
	 * @param intent
	 * @param flags
	 * @param startId
	 * @return
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
		    // CANCEL is handled here because onStartCommand runs at once on the main thread, while
		    // onHandleIntent queues intents behind the running one. Once set, cancelled stays true
		    // for this instance, so any LOAD queued behind it reports cancelled.
		    if ("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.action.CANCEL".equals(action)) {
		    	// ** Cancel any running service
		    	cancelled = true;
				
				// Cancel any loader that is in-progress
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				// Cancel any expander that is in-progress
				if (expander != null) {
					expander.cancel();
				}						
			    
			    stopSelf();
		    }
		}
	    
	    // super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
	    // nothing.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist; 
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// * Loading the Playlist
	//////////////////////////////////////////////////////////////////

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
	    loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Load the Playlist from internal storage
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// If the read was cancelled or failed, playlist stays null. A failed read sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check if the Playlist is stale
					long ageMillisecs = currentTime - loader.timestamp;
					// A maxAge of 0 or less disables the staleness check. A negative age, with the
					// saved time ahead of the clock, counts as stale. Example: max 86400000 (24h),
					// saved 25h ago gives age 90000000 > max, so STALE.
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
						saveStatus(PlaylistStatus.STALE);
						return null;
					}
					
					playlist = loader.createPlaylist(this);

					saveStatus(PlaylistStatus.FRESH);
				} else if (loader.hasFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// The Playlist file was not found
				saveStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				// Error loading the Playlist
				saveStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		
		return playlist;
	}

	// * Saving the Playlist
	//////////////////////////////////////////////////////////////////

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
		if ((playlist != null) && (filename != null) && (!("".equals(filename)))) {
			saveStatus(PlaylistStatus.SAVING);
		    
	    	// The loader is replaced by a writer. Because status is SAVING, onDestroy will not
	    	// mark this one cancelled.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null) {
	    		return;
	    	}
			try {
				// Save the Playlist to internal storage
				loader.save(this, filename);
				
				saveStatus(PlaylistStatus.SAVED);
				
				// Broadcast a message that the Playlist has been saved
				Intent update = new Intent();
				update.setAction("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.broadcast.PLAYLIST_SAVED");
				update.addCategory(Intent.CATEGORY_DEFAULT);
				update.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(update);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	// Problem saving the Playlist (bad filename or write error)
		saveStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}

	// * Status and Broadcasts
	//////////////////////////////////////////////////////////////////
	
	private void saveStatus(PlaylistStatus status) {
		// The field is set first so broadcastError reports the same status that is persisted.
		this.status  = status;
		
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent update = new Intent();
		update.setAction("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.broadcast.ERROR");
		update.addCategory(Intent.CATEGORY_DEFAULT);

		update.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			update.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			update.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(update);
	}

	static boolean isExpanding(ContextWrapper context) {
		if (readStatus(context) == PlaylistStatus.EXPANDING) {
			return true;
		};

		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		};

		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		};

		return false;
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a name that is not a constant. Renaming
			// a PlaylistStatus constant breaks reading values already stored.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	
	// * Class Fields
	//////////////////////////////////////////////////////////////////

	private volatile Playlist.PlaylistLoader loader;
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * This field is static, so the playlist outlives each service instance and is shared with
	 * getCurrentPlaylist callers in the process.
	 */
	private static Playlist currentPlaylist;
	
}
