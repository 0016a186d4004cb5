/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread, keeps the result in a static current playlist, and reports each outcome by broadcast.
 * Each status change goes both to a volatile field and to a private SharedPreferences file, so the
 * static isLoading, isSaving and isExpanding checks can read progress from any context. LOAD reads
 * a file through a PlaylistLoader and rejects it if it is older than a maximum age. EXPAND
 * rebuilds the current playlist from four string-array resources and can then save it, and SAVE
 * writes the current playlist out. CANCEL is acted on in onStartCommand on the main thread, where
 * it sets a flag and cancels the active loader or expander so that the request the worker is
 * handling ends as cancelled.
 */
package com.mivorio.dev295341.app794002;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31758_PlaylistManager extends IntentService {	
	/**
	 * Static, so the playlist lives beyond this service instance for as long as the process does;
	 * LOAD and EXPAND replace it on success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	public Podcast31758_PlaylistManager() {
		super("Podcast31758_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread; broadcastError copies this value into its
	 * STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced on each load and on each save, so a cancel or onDestroy always targets the most
	 * recent loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared here; LOAD tests it after loading, and EXPAND
	 * tests it before and after expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns a playlist only when the file loads and is fresh; otherwise it returns null, with
	 * status NOT_FOUND, STALE or ERROR_LOADING, or with the status unchanged when the loader was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// note the current time, so we can say whether the file is stale or fresh
				final long starttime = System.currentTimeMillis();
				loader.load(this, filename);
				// This returns null. A failure records ERROR_LOADING, and a cancel is recorded by the caller.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				final long lastModified = loader.timestamp;
				// the difference between now and the time the file was last modified is how old the file is
				// if the difference is too big, the file is stale
				long diff = starttime - lastModified;
				// With the one-day default of 86400000 and a file modified 90000000 ms before the
				// start, diff exceeds the limit and the file is stale; a negative diff (a
				// timestamp after the start) is also stale, and a max age of 0 or less never is.
				boolean stale = maxAgeInMilliSecs > 0 && (diff < 0 || diff > maxAgeInMilliSecs);
				if (stale) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					// the file is fresh, so read it
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Success sends PLAYLIST_SAVED and returns early; a null playlist, a null or empty filename,
	 * or an IOException all reach the tail, which records ERROR_SAVING and broadcasts an error
	 * carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// The save loader replaces the field, and onDestroy leaves it alone while the status
    		// is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null)
    			return;
    		try {
    			loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as this returns; the
	 * preferences name here must match the one in getStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Takes its STATUS extra from the field, so callers set the status first; FILENAME and
	 * PLAYLIST_ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * An EXPANDING status makes both isLoading and isSaving return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored; stored strings come only from name() in
	 * setStatus, so valueOf gets them back as the same constants.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// don't interrupt the loader if saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on one worker thread, one intent after another in the order
		// they arrived.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");
				// set max age to 0 to say never stale, default to one day
				final long maxAgeInMilliSecs = intent.getLongExtra(
						"com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				// A missing filename is reported as ERROR_LOADING without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
					// The cancel check comes first because a cancelled load also returns null, and
					// would otherwise be broadcast as PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// broadcast playlist not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This can be STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							// broadcast playlist loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast goes out, so
							// receivers that call getCurrentPlaylist get the new one.
							Podcast31758_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = Podcast31758_PlaylistManager.getCurrentPlaylist();
				String filename = null;
				boolean saveAfterExpanding = false;
				if (playlist != null) {
					playlistId = playlist.id;
					// All four resource extras are needed: a missing one defaults to 0, which
					// names no resource, and getStringArray then throws
					// Resources.NotFoundException.
					int playlistFilesResId = intent.getIntExtra(
							"com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID", 0);
					int playlistTitlesResId = intent.getIntExtra(
							"com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID", 0);
					int playlistDescriptionsResId = intent.getIntExtra(
							"com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int playlistTypesResId = intent.getIntExtra(
							"com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");
					// A null filename passes this test because "".equals(null) is false, so
					// saveAfterExpanding can be true with no filename; savePlaylist then ends in
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								"com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						playlist = null;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and title, and
							// takes its author, image URL, description and link, so the rebuilt
							// playlist keeps that metadata.
							expander = new Playlist.PlaylistExpander(
									playlist.id, 
									playlist.title);
							if (expander != null) {
								String[] pathNames = resources.getStringArray(playlistFilesResId);
								String[] titles = resources.getStringArray(playlistTitlesResId);
								String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
								String[] types = resources.getStringArray(playlistTypesResId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.link = playlist.link;
								// The four arrays are passed in the order files, titles,
								// descriptions, types; the result of build() becomes the new
								// playlist.
								playlist = expander.expand(pathNames, titles, descriptions, types).build();
							} else
								playlist = null;
						} else
							playlist = null;
					}
					// A cancel takes precedence over a null result.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// broadcast playlist expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with LOAD, the current playlist is replaced before the
							// PLAYLIST_EXPANDED broadcast.
							Podcast31758_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast on the same worker thread, so
						// the status then moves on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// Reached when there is no current playlist to expand; the error broadcast
					// carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; if none has been loaded or expanded, the
				// null leads to ERROR_SAVING.
				savePlaylist(Podcast31758_PlaylistManager.getCurrentPlaylist(), filename);
			} else if ("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}		
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel if required
		if (intent != null && "com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null)
				expander.cancel();
			// Asks the service to stop, which leads to onDestroy.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
