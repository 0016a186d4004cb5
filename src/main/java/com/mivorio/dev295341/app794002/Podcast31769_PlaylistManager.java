/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast carrying the filename, the status name or the playlist
 * ID. The playlist is held in a static field that all actions share: LOAD fills it, EXPAND
 * replaces it with an expanded copy built from string-array resources, and SAVE writes it to a
 * file. Each step records its status in a field and in private shared preferences, so the static
 * isLoading, isSaving and isExpanding can read it from any ContextWrapper. A CANCEL intent is
 * caught in onStartCommand, before it is queued, so it can flag and cancel the running task and
 * stop the service.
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

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast31769_PlaylistManager extends IntentService {
	/**
	 * Request actions callers put in the Intent given to startService; onHandleIntent dispatches
	 * on them.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev295341.app794002.Podcast31769.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev295341.app794002.Podcast31769.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev295341.app794002.Podcast31769.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev295341.app794002.Podcast31769.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions, each sent with CATEGORY_DEFAULT; every failure, whichever action caused
	 * it, uses the single ERROR action, and EXTRA_STATUS tells which step failed or was cancelled.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev295341.app794002.Podcast31769.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev295341.app794002.Podcast31769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev295341.app794002.Podcast31769.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev295341.app794002.Podcast31769.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev295341.app794002.Podcast31769.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by incoming requests and outgoing broadcasts.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Age limit in milliseconds for LOAD; it defaults to one day when absent, and a value of zero
	 * or less turns the age check off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * String-array resource IDs read by EXPAND; each defaults to 0 when the extra is absent.
	 */
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private preference file holding the last status, written by setStatus and read
	 * by the static readStatus.
	 */
	private static final String FILE_NAME = "com.mivorio.dev295341.app794002.Podcast31769.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	// default maximum age of loaded playlist data: one day
	private static final long DAYS_to_MILLISECS = 86400000L;

	/**
	 * Loader for the current load or save; volatile because onStartCommand on the main thread may
	 * mark it cancelled while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Static, so the playlist outlives one run of the service and stays reachable through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared within this instance.
	 */
	private volatile boolean cancelled;

	public Podcast31769_PlaylistManager() {
		super("Podcast31769_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only if the data is fresh enough, with age measured from when loading
	 * began. Example: limit 86400000 and data stamped 90000000 ms before start gives dataAge
	 * 90000000, which is over the limit, so the status becomes STALE and the result is null. A
	 * timestamp after start gives a negative age and is also stale unless the limit is zero or
	 * less. A cancelled load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				long start = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					long dataAge = start - fileTask.timestamp;
					if (maxAgeMillisecs <= 0 || (dataAge >= 0 && dataAge <= maxAgeMillisecs)) {
						result = fileTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else setStatus(PlaylistStatus.STALE);
				} else if (!fileTask.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// Only the status is set here; the caller's NOT_LOADED broadcast carries it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist and a null or empty filename with ERROR_SAVING; otherwise writes
	 * through a loader wrapping the playlist and broadcasts SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask != null) {
				try {
					fileTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// send (public) broadcast that we have saved the playlist data
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Commits synchronously, so a readStatus from another component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = this.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so receivers can tell a cancellation from a failure; null
	 * filename or ID extras are left out.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(broadcast);
	}

	/**
	 * EXPANDING counts as true for all three checks below, as well as for isLoading and isSaving.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; the stored string is mapped back with
	 * valueOf.
	 */
	private static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A loader is marked cancelled only when no save is in progress, so a running save is left to
	 * finish its write.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isRunning() || fileTask.isPending()))
			fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) expandTask.cancel();
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validating, so isLoading is true from the start of the request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAYS_to_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxage);
					// report a cancelled load instead of its result
					if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Only an uncancelled, successful load replaces the shared playlist.
						currentPlaylist = playlist;
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					} else {
						// The status set in loadPlaylist, such as NOT_FOUND, STALE or
						// ERROR_LOADING, tells receivers why nothing was loaded.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding needs a playlist that is already current; otherwise the request fails
				// at the end of this branch.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				if (currentPlaylist != null) {
					// Kept so that error broadcasts name the source playlist.
					final String sourcePlaylistID = currentPlaylist.id;
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracktypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test and is then rejected inside savePlaylist.
					final boolean saveafterexpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// do not expand if a cancel has already been requested
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources r = this.getResources();
						if (r != null) {
							// The expander copies the source's metadata, then combines the four
							// arrays into a new playlist.
							expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expandTask != null) {
								expandTask.description = currentPlaylist.description;
								expandTask.imageUrl = currentPlaylist.imageUrl;
								expandTask.link = currentPlaylist.link;
								expandTask.author = currentPlaylist.author;
								playlist = expandTask.expand(r.getStringArray(filesResID),
										r.getStringArray(titlesResID),
										r.getStringArray(descriptionsResID),
										r.getStringArray(tracktypesResID)).build();
							}
						}
					}
					// Checked after expanding, because a CANCEL can arrive while expand runs.
					if ((expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							currentPlaylist = playlist;
							// broadcast the ID of the expanded playlist
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so receivers get EXPANDED
						// before SAVED.
						if (saveafterexpanding) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistID);
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever playlist is current; when none is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// use this action as a no-op to simply trigger onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent i, int n, int m) {
		// This runs on the main thread before queueing, so the cancel reaches a task already
		// running on the worker thread; the intent is still queued and then does nothing in
		// onHandleIntent.
		if (i != null && ACTION_CANCEL.equals(i.getAction())) {
			cancelled = true;
			if (fileTask != null) fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expandTask != null) expandTask.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(i, n, m);
	}
}
