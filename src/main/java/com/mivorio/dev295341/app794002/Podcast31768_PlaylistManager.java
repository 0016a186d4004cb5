/*
 * Runs playlist work for clients on the IntentService worker thread. LOAD reads a persisted
 * playlist and rejects it when it is older than a max age. EXPAND builds a fuller playlist from
 * the current one plus four string-array resources, and SAVE writes the current playlist to a
 * file. Results go back as broadcasts, and the playlist itself is handed over through a static
 * field that is set just before each success broadcast. Each status change is kept both in a field
 * and in SharedPreferences, so the static is* checks can read it from any context. A CANCEL intent
 * is acted on at once in onStartCommand on the main thread by flagging the loader and expander,
 * which the worker checks after its step returns.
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

public class Podcast31768_PlaylistManager extends IntentService
{	
	/**
	 * The name passed to super becomes the name of the IntentService worker thread.
	 */
	public Podcast31768_PlaylistManager()	{		super("Podcast31768_PlaylistManager");	}
	
	@Override public void onCreate()	{		super.onCreate();	}
	
	/*
	 * destroy the service, cancelling any asynchronous tasks that remain that we're not currently saving
	 */
	@Override public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if(loader.isPending() || loader.isRunning())
			{
				// The loader is cancelled by setting its state field directly, while the expander
				// has its own cancel method.
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(expander != null)
		{
			if(expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/*
	 * static members
	 */
	static Playlist getCurrentPlaylist()
	{		return Podcast31768_PlaylistManager.currentPlaylist;	}
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{		Podcast31768_PlaylistManager.currentPlaylist = currentPlaylist;	}
	
	private static Playlist currentPlaylist = null;		// internal static variable used to move the current playlist between the service (e.g. in onHandleIntent()) and its clients
	
	/*
	 * callbacks
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev295341.app794002.Podcast31768.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");
				// The default max age is 86,400,000 ms, i.e. 24 hours; a value of 0 or less turns
				// off the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename is an error; broadcastError leaves out the FILENAME
				// extra when it is null.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// early out if we were interrupted while loading
					if(cancelled ||  (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())  )
					{
						// Checks both the flag set by onStartCommand and the workers' own
						// cancelled states, because a cancel can land while load() runs; the
						// expander checked here may be left over from an earlier EXPAND.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist != null)
					{
						if(playlist != null)
						{
							// prepare an analogous intent to the result and actually broadcast it back to caller
							
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev295341.app794002.Podcast31768.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist must be set before sendBroadcast, so a receiver
							// calling getCurrentPlaylist gets the new one; the broadcast itself
							// carries only the filename.
							Podcast31768_PlaylistManager.setCurrentPlaylist(playlist);
							resultIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(resultIntent);
						}
					}
					else
					{
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.mivorio.dev295341.app794002.Podcast31768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
						resultIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS", status.name());
						resultIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(resultIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else if ("com.mivorio.dev295341.app794002.Podcast31768.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever playlist is current, normally one published by an
				// earlier LOAD; without one it reports ERROR_EXPANDING with no extra but STATUS.
				Playlist current = currentPlaylist;
				if(current != null)
				{
					// The id is captured before expansion so that error broadcasts can still name
					// the playlist.
					String playlistId = current.id;
					// Each of the four ids must name a string-array resource; they reach expand()
					// in the order files, titles, descriptions, track types.
					int filesResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off whatever the SAVE_AFTER_EXPANDING extra
					// says, and that extra itself defaults to false.
					boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					Playlist playlist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander starts from the current id and title, and the author,
							// link, description and image URL are copied so the expanded playlist
							// keeps them.
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null)
							{
								String[] files =  resources.getStringArray(filesResId);
								String[] titles =  resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = current.author;
								expander.link = current.link;
								expander.description = current.description;
								expander.imageUrl = current.imageUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel from onStartCommand can arrive during expand(), so the expander is
					// checked again after build().
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if(playlist != null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev295341.app794002.Podcast31768.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with LOAD, the static playlist is replaced before the broadcast,
							// which here carries PLAYLIST_ID instead of a filename.
							Podcast31768_PlaylistManager.setCurrentPlaylist(playlist);
							resultIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(resultIntent);
						}
						// The save runs after the broadcast, so clients get PLAYLIST_EXPANDED
						// first and then PLAYLIST_SAVED or an ERROR with ERROR_SAVING.
						if(saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else if ("com.mivorio.dev295341.app794002.Podcast31768.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again itself and rejects a null current playlist or a
				// missing filename with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev295341.app794002.Podcast31768.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, before it is queued for onHandleIntent, so
	 * a cancel reaches a load or expansion that is already running. The CANCEL intent is still
	 * passed to super and queued, and onHandleIntent then ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
			if("com.mivorio.dev295341.app794002.Podcast31768.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
				if(expander != null)
					expander.cancel(); 	
				stopSelf();
			}
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Playlist operations
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		loader = new Playlist.PlaylistLoader();							// a fresh loader, so no state is carried over from earlier loads
		Playlist playlist = null;
		if (loader != null)
		{
				try
				{
					// The time is taken before load(), so age is measured from when loading began;
					// for example, a timestamp 25 hours old gives an age of 90,000,000 ms, which
					// is above the 86,400,000 default, so the result is STALE.
					long now = System.currentTimeMillis();
					loader.load(this, filename);
					// On cancel this returns null and leaves the status unchanged. A failure sets
					// ERROR_LOADING.
					if(loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					if(loader.isCancelled() || loader.hasFailed())
						return playlist;
					long age = now - loader.timestamp;
					// A negative age, meaning a timestamp later than now, is also treated as
					// stale.
					if(maxAge > 0 && (age < 0 || age > maxAge)) 
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				catch (FileNotFoundException e)
				{
					// FileNotFoundException must be caught before its superclass IOException, and
					// it maps to NOT_FOUND instead of ERROR_LOADING.
					setStatus(PlaylistStatus.NOT_FOUND);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the field, so onDestroy sees status SAVING and leaves it
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent resultIntent = new Intent();
				resultIntent.setAction("com.mivorio.dev295341.app794002.Podcast31768.PlaylistManager.broadcast.PLAYLIST_SAVED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(resultIntent);
				// Returning here skips the error tail below, which runs for rejected input and for
				// an IOException.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/*
	 * Status
	 */	
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is set first because broadcastError reads it, and the same name is committed
		// synchronously to SharedPreferences for readStatus.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app794002.Podcast31768.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		// The STATUS extra is the current status, so callers must call setStatus before this.
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.mivorio.dev295341.app794002.Podcast31768.PlaylistManager.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			resultIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			resultIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(resultIntent);
	}

	/*
	 * read status
	 */	
	static boolean isExpanding(final ContextWrapper contextWrapper)	{		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);					}
	/**
	 * isLoading and isSaving both also return true while the status is EXPANDING.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper)		{		PlaylistStatus status = readStatus(contextWrapper);		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);	}
	static boolean isSaving(final ContextWrapper contextWrapper)		{		PlaylistStatus status = readStatus(contextWrapper);		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);		}
	
	private static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev295341.app794002.Podcast31768.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return readStatus;
	}
	
	/*
	 * fields
	 */
	/**
	 * Loads the playlist from, or saves it to, its persisted form on disk.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * expander and cancelled are written by onStartCommand and onDestroy on the main thread and
	 * read by the worker thread, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	
	/**
	 * The status from loading / saving the playlist
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
