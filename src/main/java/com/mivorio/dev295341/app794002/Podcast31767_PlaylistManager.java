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
 * Loads a playlist from local storage, expands the current playlist, or saves
 * the current playlist to local storage.
 **/
public class Podcast31767_PlaylistManager extends IntentService {

	/**
	 * Broadcast action to notify receivers that an error has occurred
	 * loading, expanding or saving a playlist.
	 */
	public static final String ACTION_ERROR = "com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager.broadcast.ERROR";

	/**
	 * Broadcast action to notify receivers that a playlist has been loaded.
	 **/
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action to notify receivers that a playlist has been expanded
	 * and set as the current playlist.
	 **/
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action to notify receivers that a playlist has been saved to
	 * local storage.
	 **/
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Cancel a playlist loading or expanding operation currently in progress,
	 * and stop this service.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager.action.CANCEL";

	/**
	 * Load a playlist. The Intent must provide the path of the playlist to
	 * load, <i>EXTRA_FILENAME</i>. Results in a broadcast of
	 * <i>ACTION_PLAYLIST_LOADED</i>, <i>ACTION_PLAYLIST_NOT_LOADED</i> or
	 * <i>ACTION_ERROR</i>.
	 **/
	public static final String ACTION_LOAD = "com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager.action.LOAD";

	/**
	 * Expand the current playlist using the string array resources given by
	 * <i>EXTRA_FILES_RES_ID</i>, <i>EXTRA_TITLES_RES_ID</i>,
	 * <i>EXTRA_DESCRIPTIONS_RES_ID</i> and <i>EXTRA_TRACK_TYPES_RES_ID</i>.
	 * Results in a broadcast of <i>ACTION_PLAYLIST_EXPANDED</i> or
	 * <i>ACTION_ERROR</i>.
	 * <p/>
	 * To cancel the operation in progress, send an Intent for this service
	 * with action <i>ACTION_CANCEL</i>.
	 **/
	public static final String ACTION_EXPAND = "com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager.action.EXPAND";

	/**
	 * Save the current playlist to local storage. The Intent must provide the
	 * file path to save to, <i>EXTRA_FILENAME</i>. Results in a broadcast of
	 * <i>ACTION_PLAYLIST_SAVED</i> or <i>ACTION_ERROR</i>.
	 **/
	public static final String ACTION_SAVE = "com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager.action.SAVE";

	/**
	 * Optional intent <i>Boolean</i> extra to specify that the expanded
	 * playlist should be saved to <i>EXTRA_FILENAME</i>. Default value is
	 * <i>false</i>.
	 **/
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Optional <i>Long</i> extra for ACTION_LOAD: the maximum age in
	 * milliseconds of the stored playlist. An older playlist, or one dated in
	 * the future, is not loaded and the status becomes
	 * {@link PlaylistStatus#STALE}. The default is 24 hours (i.e.
	 * 24x60x60x1000 = 86,400,000 milliseconds).
	 **/
	public static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra <i>String</i> intent parameter containing the path of a playlist
	 * to load from or save to local storage.
	 * */
	public static final String EXTRA_FILENAME = "com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME";

	/**
	 * Extra <i>String</i> intent parameter containing the ID of a playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra <i>int</i> intent parameter containing the app <i>R.*</i>
	 * resource ID of a string array of files, used when expanding a playlist.
	 **/
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra <i>int</i> intent parameter containing the app <i>R.*</i>
	 * resource ID of a string array of titles, used when expanding a playlist.
	 **/
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra <i>int</i> intent parameter containing the app <i>R.*</i>
	 * resource ID of a string array of descriptions, used when expanding a
	 * playlist.
	 **/
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra <i>int</i> intent parameter containing the app <i>R.*</i>
	 * resource ID of a string array of track types, used when expanding a
	 * playlist.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra containing the status of the playlist manager, as a String. This is a string representation of one of the values
	 * of {@link PlaylistStatus}.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS";

	/**
	 * Playlist that is currently being managed by the app.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Static, so it is shared by every instance of this service and outlives it; only a successful
	 * load or expand replaces it.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread; every change goes through setStatus so the stored copy matches.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* cancellation */
	private volatile boolean cancelled;
	/**
	 * Set on the worker thread and read by onStartCommand and onDestroy on the main thread, so a
	 * cancel reaches the instance currently running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Also reassigned by savePlaylist, so during a save this field holds the saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;

	public Podcast31767_PlaylistManager() {
		super("Podcast31767_PlaylistManager");
	}

	/**
	 * Load a playlist from local storage and set the status accordingly. No
	 * playlist is returned if the number of milliseconds requested for
	 * 'maximum age' is greater than zero and the stored playlist is older than
	 * that, or dated in the future.
	 *
	 * @param path
	 *            relative path to the playlist
	 * @param maxAge
	 *            maximum age in milliseconds of the stored playlist; zero or a
	 *            negative value disables the check.
	 * @return the loaded playlist if successful, otherwise null.
	 **/
	private Playlist loadPlaylist(String path, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the time spent reading the file does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, path);
				// A cancelled load returns null with the status still LOADING, and the caller
				// tells it apart through loader.isCancelled. A failed load sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// reject the playlist if it is older than the specified time
					// or dated in the future (sanity check for date / clock alteration)
					long msSinceLastLoad = now - loader.timestamp;
					// With maxAge 86,400,000, a playlist stored 25 hours earlier gives 90,000,000
					// and is STALE; a negative difference means a stored time later than now.
					if (maxAge > 0 && (msSinceLastLoad < 0 || msSinceLastLoad > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						Playlist playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						return playlist;
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// A missing file is reported as NOT_FOUND through ACTION_PLAYLIST_NOT_LOADED, not
				// as an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String path) {
		// A null playlist or a null or empty path yields ERROR_SAVING; with a null path the error
		// broadcast has no filename extra.
		if (playlist == null || path == null || "".equals(path)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		} else {
			// While the status is SAVING, onDestroy leaves the loader running so the write is not
			// cut short.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, path);
				setStatus(PlaylistStatus.SAVED);
				// broadcast provided path so listeners can check if they are playing the correct playlist
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, path);
				sendBroadcast(intent);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(path, null);
			}
		}
	}

	/**
	 * Stored in memory first so a broadcastError that follows reports it. commit writes
	 * synchronously, so readStatus sees the value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		// persisted so that the status can be queried through readStatus
		SharedPreferences p = getSharedPreferences("com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor; if (p != null && (editor = p.edit()) != null) {
			editor.putString("STATUS", value.name());
			editor.commit();
		}
	}

	/**
	 * Carries the current status name; filename and playlist ID extras are left out when null, so
	 * receivers must handle their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Podcast31767_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(Podcast31767_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(Podcast31767_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN only when nothing was ever stored. The value persists across restarts, so a
	 * status written before the process ended is still returned.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences("com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager", Context.MODE_PRIVATE);
		return p != null && p.contains("STATUS")
				? PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
				: status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels a pending or running load or expand, but never a save in progress.
	 */
	@Override
	public void onDestroy() {
		// stop processing
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// load a playlist from local storage and broadcast the result
				String path = intent.getStringExtra(EXTRA_FILENAME);
				// 24 x 60 x 60 x 1000 = 86,400,000; a caller passing zero or less turns the age
				// check off.
				long maxAge = intent.getLongExtra(Podcast31767_PlaylistManager.EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hour default
				if (path == null || "".equals(path)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				} else {
					Playlist playlist = loadPlaylist(path, maxAge);
					// Checked before the result, so a cancelled load reports CANCELLED_LOADING
					// through ACTION_ERROR even when a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers that read the current playlist
							// get the new one.
							setCurrentPlaylist(playlist);
							i.putExtra(EXTRA_FILENAME, path);
							sendBroadcast(i);
						}

					} else {
						// The status extra is STALE, NOT_FOUND or ERROR_LOADING.
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, path);
						sendBroadcast(i);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// expand the current playlist, make the result the current playlist
				// and optionally save it
				Playlist playlist = null, basePlaylist = getCurrentPlaylist();
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Kept so the error broadcasts below report the base playlist's ID.
					String basePlaylistId = basePlaylist.id;
					String path;
					int filesResId, titlesResId, descriptionsResId, trackTypesResId;
					boolean saveAfterExpanding;

					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					path = intent.getStringExtra(EXTRA_FILENAME);
					// A null path passes this test, so saving is attempted and ends in
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(path) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Set by an ACTION_CANCEL that arrived earlier; the expansion is then skipped
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						Resources resources;
						if ((resources = getResources()) != null) {
							// Stored in the field before expand runs so onStartCommand can cancel
							// it midway.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Playlist metadata comes from the base playlist; the tracks come
								// only from the four resource arrays.
								expander.author = basePlaylist.author;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.description = basePlaylist.description;
								expander.link = basePlaylist.link;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled expand reports CANCELLED_EXPANDING even if expand returned a
					// playlist.
					if (expander != null && (cancelled || expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(i);
						}

						// Runs after the EXPANDED broadcast, so receivers then get
						// ACTION_PLAYLIST_SAVED or ACTION_ERROR as well, and the status moves on
						// to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, path);
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when the input is rejected.
				setStatus(PlaylistStatus.SAVING);
				// save the current playlist to local storage
				Playlist playlist = getCurrentPlaylist();
				String path = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, path);

			} else {
				// ACTION_CANCEL is queued here like any other intent and has no effect by the time
				// it is handled.
				if (ACTION_CANCEL.equals(action)) {
					// handled in onStartCommand
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent waits on the worker, so a cancel can stop
		// the running job instead of queuing behind it.
		boolean cancelling = intent != null && Podcast31767_PlaylistManager.ACTION_CANCEL.equals(intent.getAction());
		if (cancelling) {
			// stop the current loading or expanding task and this service
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Leads to onDestroy, which cancels any loader or expander still pending or running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Broadcast action to notify receivers that a playlist could not be loaded.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
}
