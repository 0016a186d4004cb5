/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome by broadcast. The handled playlist is held in a static field. LOAD reads a file into
 * that field, and EXPAND builds a fuller playlist from it using string-array resources, then
 * optionally saves it. SAVE writes the field to a file. Every status change is also written to
 * private SharedPreferences, so the static status checks can read it from any component. CANCEL
 * acts at once in onStartCommand on the main thread by setting flags that the worker checks after
 * each step.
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

public class Podcast31761_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances. LOAD and EXPAND replace it, and EXPAND and SAVE read it, so EXPAND
	 * and SAVE depend on an earlier successful LOAD.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
	 * while onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The in-memory copy of the persisted status. broadcastError and the not-loaded broadcast read
	 * it to tell receivers which failure happened.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	public Podcast31761_PlaylistManager() {
		super("Podcast31761_PlaylistManager");
	}

	/* package */ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	/**
	 * Returns null when the loader reports cancelled or failed, or when the file is too old,
	 * missing or unreadable. Status then becomes STALE, NOT_FOUND or ERROR_LOADING (also on a
	 * reported failure), and is left unchanged on cancel. A maxAgeMilliSecs of zero or less skips
	 * the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist p = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is taken before loading and then compared with
				// loader.timestamp. With the one-day default of 86400000 and a timestamp 25 hours
				// old, the gap is 90000000, which is over the limit, so the result is STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				// do we need to see how old the file is?
				if (maxAgeMilliSecs > 0) {
					// A negative value means the timestamp is later than now. The check below
					// treats that as stale too.
					long modifiedDate = now - loader.timestamp;
					
					// is the file too old (or somehow in the future)?
					if (modifiedDate < 0 || modifiedDate > maxAgeMilliSecs) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				// A playlist is built only after the failure, cancel and age checks have all
				// passed, and only then does the status become FRESH.
				p = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}

	/**
	 * Sets the loaded playlist
	 */
	/* package */ static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	
	// save playlist to phone file
	private void savePlaylist(Playlist playlist, String filename) {
		// Holds a caught IOException so that the single failure path at the end can log it.
		IOException ex = null;
		
		if (playlist != null) {
			// A null playlist or a null or empty filename skips the save and falls through to
			// ERROR_SAVING with no exception to log.
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				
				// save file
				try {
					// Replaces any loading loader with one that wraps the playlist. While status
					// is SAVING, onDestroy leaves this loader alone.
					loader = new Playlist.PlaylistLoader(playlist);
					if (loader != null) {
						loader.save(this, filename);
						// SAVED is stored before the broadcast goes out, so a receiver that
						// queries the status already sees it.
						setStatus(PlaylistStatus.SAVED);
						
					    Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.broadcast.PLAYLIST_SAVED");
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
					    sendBroadcast(broadcastIntent);
						
						return;
					} else {
						return;
					}
				} catch (IOException e) {
					ex = e;
				}
			}
		}
		
		if (ex != null) {
			ex.printStackTrace();
		}
		
		// Reached on a null playlist, an empty filename or a failed write. The error broadcast
		// carries the filename but no playlist id.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus s) {
		status = s;
		
		// commit() writes synchronously, so the static getStatus sees the new value as soon as
		// this returns.
		SharedPreferences p = getSharedPreferences("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager", Context.MODE_PRIVATE);
		// failed to open shared prefs => return
		if (p == null) return;
		
		SharedPreferences.Editor e = p.edit();
		// failed to get editor => return
		if (e == null) return;
		
		e.putString("STATUS", s.name());
		e.commit();
	}	
	
	private void broadcastError(String filename, String playlistId) {
	    // Sends the current status name, plus the filename or playlist id when given, so receivers
	    // can tell which step failed.
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.broadcast.ERROR");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null) {
	    	broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (playlistId != null) {
	    	broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }
	    sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Is the playlist currently being expanded?
	 */
	/* package */ static boolean isExpanding(ContextWrapper cw) {
		// Reads the persisted status instead of any instance field, so it works from an Activity
		// without a reference to the service.
		PlaylistStatus status = getStatus(cw);

		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is the playlist currently being loaded or expanded?
	 */
	/* package */ static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is the playlist currently being saved or expanded?
	 */
	/* package */ static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the playlist status
	 */
	private static PlaylistStatus getStatus(ContextWrapper cw) {
		// Stays UNKNOWN when the preferences are unavailable or setStatus has never run. Otherwise
		// the stored enum name is converted back to an enum value.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences p = cw.getSharedPreferences("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null) {
			if (p.contains("STATUS")) {
				status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader is left untouched while a save is in progress. Any pending or running
		// expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				Playlist p = null;
				final String filename = intent
						.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliSecs = intent.getLongExtra(
						"com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					p = loadPlaylist(filename, maxAgeMilliSecs);
				}
				// loadPlaylist returns null on cancel without setting a status, so
				// CANCELLED_LOADING is set here instead. This check comes before the loaded and
				// not-loaded broadcasts.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// broadcast
			    if (p != null) {
				    Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.broadcast.PLAYLIST_LOADED");
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    // The static playlist is replaced before the broadcast, so a receiver that
				    // calls getCurrentPlaylist gets the new one.
				    currentPlaylist = p;
				    broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
				    sendBroadcast(broadcastIntent);
			    } else {
				    Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS", status.name());				    
				    broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
				    sendBroadcast(broadcastIntent);
				}
			} else if ("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist loaded = currentPlaylist;
				String loadedPlaylistId = null;
				Playlist p = null;
				
				// EXPAND needs a playlist already in memory. Without one it fails at once with
				// ERROR_EXPANDING and sends no ids.
				if (loaded != null) {
					loadedPlaylistId = loaded.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// get resourceIds
				int filesResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descsResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				// filename
				String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");
				boolean doSave = false;
				// A null filename also passes this test. If the save extra is set, savePlaylist
				// then ends with ERROR_SAVING.
				if (!"".equals(filename)) {
					doSave = intent.getBooleanExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				} else if (loaded != null) {
					Resources res = getResources();
					if (res != null) {
						// The id and title go to the constructor, and the remaining metadata is
						// copied from the loaded playlist before expand runs.
						expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.author = loaded.author;
							expander.imageUrl = loaded.imageUrl;
							expander.description = loaded.description;
							expander.link = loaded.link;
							p = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Catches a cancel that arrived during expansion, whether it came from CANCEL in
				// onStartCommand or from onDestroy calling expander.cancel().
				if (expander != null && (cancelled || expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				}
				
				if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// broadcast
				    if (p != null) {
					    Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // The expanded playlist replaces the loaded one before the broadcast, so
					    // any later SAVE writes the expanded version.
					    currentPlaylist = p;
					    broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID", p.id);
					    sendBroadcast(broadcastIntent);
				    }

					// Saving runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and ends at SAVED or ERROR_SAVING.
					if (doSave) {
						// save expanded file
						savePlaylist(p, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}
			} else if ("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is stored even when no playlist is in memory. In that case savePlaylist
				// switches it to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
				
			} else if ("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect
		// without waiting behind queued work. The call to super still queues the intent, which is
		// why onHandleIntent has an empty CANCEL branch.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.action.CANCEL".equals(action)) {
				// note: we are in the UI thread, so this code must be thread safe!
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				// onDestroy will now be called
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
