package com.mivorio.dev295341.app794002;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev295341.app794002.Playlist.PlaylistExpander;
import com.mivorio.dev295341.app794002.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for loading, expanding and saving a <code>Playlist</code>. A loaded playlist is expanded
 * into its tracks in a separate step. Loading can take some time, so the work is done on a separate
 * thread using an {@link IntentService}, and progress is reported through <code>broadcast</code> Intents
 * and a status kept in SharedPreferences.
 * The loaded or expanded <code>Playlist</code> is kept in a static field and can be fetched with
 * {@link #getLoadedPlaylist()} after receiving the broadcast.
 */
public class Podcast31766_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives this service instance; receivers fetch it through
	 * getLoadedPlaylist after the broadcast.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Default constructor.
	 */
	public Podcast31766_PlaylistManager()
	{
		super("Podcast31766_PlaylistManager");
	}

	/**
	 * Get the currently loaded/expanded playlist.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Set the currently loaded/expanded playlist.
	 */
	static void setLoadedPlaylist(Playlist list)
	{
		loadedPlaylist = list;
	}

	/**
	 * @return True if expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper app)
	{
		return getStatus(app) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return True if loading or expanding a playlist.
	 */
	static boolean isLoading(ContextWrapper app)
	{
		PlaylistStatus status = getStatus(app);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return True if saving or expanding a playlist.
	 */
	static boolean isSaving(ContextWrapper app)
	{
		PlaylistStatus status = getStatus(app);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get the status of the playlist manager. The service keeps its status in SharedPreferences
	 * so that it can be read app-wide, whether or not the service is running.
	 */
	private static PlaylistStatus getStatus(ContextWrapper app)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name and the "STATUS" key must match the ones written in setStatus.
		SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager", Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains("STATUS"))
		{
			// The stored value must be a PlaylistStatus constant name, because valueOf throws on
			// any other string.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Loading may be cancelled, saving is left to finish.
		if ((status != PlaylistStatus.SAVING) && loader != null)
		{
			if ((loader.isPending() || loader.isRunning()))
			{
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action, filename, id;

		if (intent != null)
		{
			action = intent.getAction();

			if ("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.action.LOAD".equals(action))
			{
				// Set before any work so that isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");
				// Default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				Playlist list = null;

				if ((filename != null) && !"".equals(filename))
				{
					list = loadPlaylist(filename, maxAge);

					// If cancelled or loader or expander cancelled during processing then we did not load it.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

						return;
					}

					if (list != null)
					{
						// Broadcast the loaded playlist.
						if (list != null)
						{
							Intent bcastIntent = new Intent();

							bcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can read it at once.
							loadedPlaylist = list;
							bcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bcastIntent);
						}

						return;
					}
					else
					{
						// Broadcast that file not loaded.
						Intent bcastintent = new Intent();

						bcastintent.setAction("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcastintent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set by loadPlaylist, such as STALE or NOT_FOUND.
						bcastintent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS", status.name());
						bcastintent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bcastintent);

						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever a previous LOAD or setLoadedPlaylist left in the static field.
				Playlist listEx, list = loadedPlaylist;

				if (list != null)
				{
					id = list.id;

					// A resource id left at 0 makes getStringArray throw, so callers must supply
					// all four ids.
					int filesId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test; savePlaylist then reports
					// ERROR_SAVING.
					boolean saveFlag = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						listEx = null;

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, list.id);

						return;
					}
					else if (list != null)
					{
						Resources r = getResources();

						if (r != null)
						{
							expander = new PlaylistExpander(list.id, list.title);

							if (expander != null)
							{
								String[] files = r.getStringArray(filesId);
								String[] titles = r.getStringArray(titlesId);
								String[] descs = r.getStringArray(descId);
								String[] types = r.getStringArray(typesId);

								// Copy the playlist's details to the expander.
								expander.author = list.author;
								expander.description = list.description;
								expander.link = list.link;
								expander.imageUrl = list.imageUrl;

								listEx = expander.expand(files, titles, descs, types).build();
							}
							else
							{
								listEx = null;
							}
						}
						else
						{
							listEx = null;
						}
					}
					else
					{
						listEx = null;
					}

					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if a list was built.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);

						return;
					}

					if (listEx != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Broadcast the expanded playlist.
						if (listEx != null)
						{
							Intent bcastIntent = new Intent();

							bcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded list replaces the loaded one before receivers are told.
							loadedPlaylist = listEx;
							bcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID", listEx.id);
							sendBroadcast(bcastIntent);
						}

						if (saveFlag)
						{
							// Runs after the broadcast, so the status moves on from EXPANDED to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(listEx, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null loaded playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Load the specified playlist. If the stored version is stale,
	 * a null value is returned. A loader is used here to allow a cancel command to
	 * be received while loading.
	 *
	 * @param filename
	 * @param maxAgeMillisecs The maximum age of the existing version of the file before it is deemed to be stale.
	 *
	 * @return null may be returned due to the file being stale or not found.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist list = null;

		loader = new PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time spent loading does not count towards the age.
				long lNow = System.currentTimeMillis();

				loader.load(this, filename);

				// Stop here if the loader was cancelled or failed.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}

					return list;
				}

				// Example: a timestamp 90,000,000 ms old with the default 86,400,000 ms limit is
				// stale.
				long lAge = lNow - loader.timestamp;

				// The age is only checked when maxAgeMillisecs > 0.
				if ((maxAgeMillisecs > 0) && ((lAge < 0) || (lAge > maxAgeMillisecs)))
				{
					setStatus(PlaylistStatus.STALE);

					return null;
				}

				list = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException fnfe)
			{
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return list;
	}

	private void savePlaylist(Playlist list, String filename)
	{
		if ((list == null) || (filename == null) || "".equals(filename))
		{
			// Abort the save.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Save the playlist.
		loader = new PlaylistLoader(list);

		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast that the playlist was saved.
			Intent bcastIntent = new Intent();

			bcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(bcastIntent);

			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Update the status to reflect what the service is doing.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// Update in SharedPreferences for persistent state.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus sees the new value before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast the current error.
	 *
	 * @param filename Can be null.
	 * @param id       Can be null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent bcastIntent = new Intent();

		bcastIntent.setAction("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status at the time of the call, which gives the reason for the error.
		bcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS", status.name());

		// May be null.
		if (filename != null)
		{
			bcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
		}

		if (id != null)
		{
			bcastIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID", id);
		}

		sendBroadcast(bcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.action.CANCEL".equals(action))
			{
				// onStartCommand runs on the main thread before the intent is queued, so this
				// reaches work already running in onHandleIntent.
				cancelled = true;

				if (loader != null)
				{
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// Stopping leads to onDestroy, which cancels the loader and expander again.
				this.stopSelf();
			}
		}

		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
