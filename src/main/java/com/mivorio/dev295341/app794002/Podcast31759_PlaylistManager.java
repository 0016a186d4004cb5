/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, picked by the
 * intent action, and reports each outcome with a broadcast. A successful load or expand replaces
 * the static current playlist. Expand uses that playlist as its base, and save writes it out. Each
 * step records a PlaylistStatus both in the status field and in private SharedPreferences, so the
 * static isLoading, isExpanding and isSaving checks can read it through any ContextWrapper. A
 * CANCEL intent is caught in onStartCommand on the main thread, so it can flag and stop a loader
 * or expander that the worker thread is still running.
 */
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

public class Podcast31759_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance of the service in the process. In this class it is
	 * written only after a successful LOAD or EXPAND, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, so the status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save. onDestroy and a CANCEL in onStartCommand read it on the
	 * main thread, and volatile makes the worker thread's latest write visible there.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by CANCEL in onStartCommand and not reset in this class. Once it is true, every later
	 * LOAD or EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Podcast31759_PlaylistManager() {
		super("Podcast31759_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
	 * Otherwise the status moves from SAVING to SAVED and PLAYLIST_SAVED is sent with the
	 * filename, or it moves to ERROR_SAVING if the write throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load-mode loader. While the status is SAVING, onDestroy leaves this
			// loader running instead of marking it cancelled.
			loader = new PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is stored before the broadcast goes out, so a receiver that calls
					// isSaving already gets false.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(
						"com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.broadcast.PLAYLIST_SAVED"
					);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
						"com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME",
						filename
					);
					sendBroadcast(intent);
				} catch(IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Returns null unless the file loads and is fresh. A max age of 0 or less turns off the age
	 * check. With the default 86,400,000 ms, a file modified 25 hours ago is 90,000,000 ms old and
	 * so STALE. A modified time in the future also counts as stale. A loader failure gives
	 * ERROR_LOADING; a cancelled load sets no status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before the load, so the age is measured from the moment the load started
				// rather than when it finished.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader changes no status here and leaves LOADING, which
				// onHandleIntent then turns into CANCELLED_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					if(maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} 
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * commit writes synchronously, so the stored value is already in place when this returns and
	 * the next step runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
			"com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager", MODE_PRIVATE
		);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like isLoading, this also counts EXPANDING, so both checks report true for the whole of an
	 * expand.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Falls back to UNKNOWN when no status has been stored yet. valueOf accepts only a
	 * PlaylistStatus name, and setStatus always stores name(), so any value it wrote parses back.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus readValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			"com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager", MODE_PRIVATE
		);
		if(prefs != null && prefs.contains("STATUS")) {
			readValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return readValue;
	}
	
	/**
	 * Sends the ERROR broadcast with the current status name. The filename and playlist id extras
	 * are added only when they are non-null, so a receiver must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(
			"com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.broadcast.ERROR"
		);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS",
			status.name()
		);
		if(filename != null) {
			intent.putExtra(
				"com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME",
				filename
			);
		}
		if(playlistId != null) {
			intent.putExtra(
				"com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID",
				playlistId
			);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Skipped while the status is SAVING, so a shutdown does not mark the save loader
		// cancelled. Otherwise only a loader that is still running or pending is cancelled.
		if(status != PlaylistStatus.SAVING && loader != null 
			&& (loader.isRunning() || loader.isPending())) {
			loader.state = LoadState.CANCELLED;
		}

		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, one intent at a time, so LOAD, EXPAND and SAVE requests
	 * never overlap on this instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so isLoading reports true for
				// the whole request, even one that is rejected.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(
					"com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME"
				);
				final long maxAgeInMilliseconds = intent.getLongExtra(
					"com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS",
					24 * 60 * 60 * 1000L
				);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
					// A cancelled loader is reported as a cancelled load, not as "not loaded".
					if(cancelled || (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						if(playlist != null) {
							Intent load = new Intent();
							load.setAction(
								"com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.broadcast.PLAYLIST_LOADED"
							);
							load.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before PLAYLIST_LOADED is sent, so a
							// receiver that calls getCurrentPlaylist gets the new one.
							currentPlaylist = playlist;
							load.putExtra(
								"com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME",
								filename
							);
							sendBroadcast(load);
						}
					} else {
						// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						Intent noload = new Intent();
						noload.setAction(
							"com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						);
						noload.addCategory(Intent.CATEGORY_DEFAULT);
						noload.putExtra(
							"com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS",
							status.name()
						);
						noload.putExtra(
							"com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME",
							filename
						);
						sendBroadcast(noload);
					}
				}
			} else if("com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.action.EXPAND".equals(action)) {
				// Needs a current playlist from an earlier LOAD or from setCurrentPlaylist.
				// getStringArray is called on all four resource ids, so each must name a
				// string-array resource.
				setStatus(PlaylistStatus.EXPANDING);

				final int filesResId = intent.getIntExtra(
					"com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID", 
					0
				);
				final int titlesResId = intent.getIntExtra(
					"com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID", 
					0
				);
				final int descriptionsResId = intent.getIntExtra(
					"com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
					0
				);
				final int trackTypesResId = intent.getIntExtra(
					"com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
					0
				);
				final String path = intent.getStringExtra(
					"com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME"
				);
				// A save needs the flag set and a path that is not empty. Example: path "" with
				// the flag true gives save false, so nothing is written. A missing path passes
				// this test, and savePlaylist then ends it with ERROR_SAVING.
				final boolean save = !"".equals(path) && intent.getBooleanExtra(
					"com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					false
				);
				
				Playlist expandedPlaylist = null;
				// Read once into a local, so the base stays fixed for this expand even if
				// currentPlaylist is replaced meanwhile.
				final Playlist basePlaylist = currentPlaylist;
				if(basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so the cancel and error broadcasts below carry the base playlist's id, not
				// the expanded one.
				final String sourceAlias = basePlaylist.id;
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if(basePlaylist != null) {
					Resources res = getResources();
					if(res != null) {
						expander = new PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if(expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expanded playlist keeps the base playlist's author, image, description
							// and link.
							expander.author = basePlaylist.author;
							expander.imageUrl = basePlaylist.imageUrl;
							expander.description = basePlaylist.description;
							expander.link = basePlaylist.link;
							expandedPlaylist = expander.expand(
									files, titles, descriptions, trackTypes
								).build();
						}
					}
				}
				
				// Checked after build because CANCEL can set cancelled or call expander.cancel()
				// from the main thread while build runs.
				if(cancelled || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceAlias);
					return;
				}
				
				if(expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourceAlias);
					return;
				}
				
				// EXPANDED is stored and broadcast with the new playlist's id before any save
				// starts. A later save failure does not undo the expand; it only moves the status
				// on to ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				if(expandedPlaylist != null) {
					Intent expanded = new Intent();
					expanded.setAction(
						"com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					);
					expanded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expanded.putExtra(
						"com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID",
						expandedPlaylist.id
					);
					sendBroadcast(expanded);
				}
				
				if(save) {
					savePlaylist(expandedPlaylist, path);
				}
			} else if("com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.action.SAVE".equals(action)) {
				// Uses whatever playlist is current when this intent reaches the worker. If there
				// is none, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(
					"com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME"
				);
				savePlaylist(currentPlaylist, filename);
			} else if("com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here!
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the superclass queues it. This lets a
	 * CANCEL act while an earlier request is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag is set first, then a loader is marked CANCELLED and any expander is
				// told to cancel. onHandleIntent checks all three once its work returns.
				cancelled = true;
				if(loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Ends the service; onDestroy then cancels any loader or expander that is still
				// running, except a loader used for saving.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed to the superclass, and onHandleIntent has no work for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
