/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a saved
 * playlist file and keeps it only if it is fresh enough. EXPAND rebuilds the held playlist with
 * items from string-array resources, SAVE writes the held playlist to a file, and CANCEL stops a
 * running load or expansion. Whatever LOAD or EXPAND produces is kept in a static field read
 * through getPlaylist, so EXPAND and SAVE act on the last playlist produced. Each status change is
 * committed to shared preferences for the static isLoading, isExpanding and isSaving, and outcomes
 * go out as default-category broadcasts.
 */
package com.mivorio.dev295341.app794002;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31757_PlaylistManager extends IntentService
{
	// intent actions, extras and broadcasts
	
    public static final String ACTION_LOAD = "com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager.action.CANCEL";
	
	/**
	 * Extras read from incoming intents and written onto outgoing broadcasts; each resource-id
	 * extra names a string array that EXPAND reads, and EXTRA_STATUS carries a PlaylistStatus
	 * name().
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app794002.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * LOADED and SAVED carry EXTRA_FILENAME and EXPANDED carries EXTRA_PLAYLIST_ID; NOT_LOADED and
	 * ERROR add EXTRA_STATUS, so a receiver can tell a stale, missing or unreadable file apart.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager.broadcast.ERROR";

	// preferences keys
	
	public static final String PREFS_NAME_PLAYLIST_MANAGER = "com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager";
	/**
	 * Holds the latest status name() in the preferences file named above; getStatus parses it back
	 * with valueOf.
	 */
	public static final String PREFS_KEY_STATUS = "STATUS";
	
    /**
     * Static, so it outlives each service instance and is shared by every caller of getPlaylist
     * and setPlaylist in the process; null until a LOAD or EXPAND succeeds.
     */
    private static Playlist currentPlaylist;
    
    /**
     * These fields are written by onStartCommand on the main thread and read by onHandleIntent on
     * the worker thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand; checked after a load and before and after an
     * expansion.
     */
    private volatile boolean cancelled;
    
	// constructor and accessor

	public Podcast31757_PlaylistManager()
	{
		super("Podcast31757_PlaylistManager");
	}

    static Playlist getPlaylist()
    {
    	return currentPlaylist;
    }
    
    // helpers
    
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
    	// Stays null for every outcome but FRESH, so the caller reads null as not loaded and finds
    	// the reason in status.
    	Playlist playlist = null;
    	
    	// Kept in the field, not a local, so onStartCommand and onDestroy can mark it cancelled
    	// while load runs.
    	loader = new Playlist.PlaylistLoader();
    	
    	if (null != loader)
    	{
    		try
    		{
    			// choose now as the reference point for the largest age (oldest) playlist we are willing to use
    			final long nowMillisecs = System.currentTimeMillis();
    			
    			// load the playlist from file
    			loader.load(this, filename);
    			
    			// A load that was cancelled without failing sets no status here; the caller spots
    			// it through loader.isCancelled.
    			if (!loader.isCancelled() && !loader.hasFailed())
    			{
    				// check the playlist "freshness"
    				final long playlistAge = nowMillisecs - loader.timestamp;
    				
    				// if we are checking the maximum allowed age, and the playlist is either
    				// impossibly young or sufficiently old...
    				if (maxAgeMillisecs > 0 &&
    				    (playlistAge < 0 ||
        				 playlistAge > maxAgeMillisecs))
    				{
    					// With the default maximum of 86,400,000 ms, a file stamped 25 hours ago
    					// has age 90,000,000 ms and is STALE, as is one stamped in the future
    					// (negative age); a maximum of 0 or less skips the check, so any file read
    					// without failure counts as FRESH.
    					setStatus(PlaylistStatus.STALE);
    				}
    				else
    				{
    					// Only a fresh file is turned into a playlist; a stale one is read but
    					// yields null.
    					playlist = loader.createPlaylist(this);
    					
    					setStatus(PlaylistStatus.FRESH);
    				}
    			}
    			else if (loader.hasFailed())
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		}
    		catch (FileNotFoundException e)
    		{
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// for a missing file to report NOT_FOUND rather than ERROR_LOADING.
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
    
    static void setPlaylist(final Playlist playlist)
    {
        // Replaces the shared playlist for every reader in the process.
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename)
    {
    	// No playlist, or a null or empty filename, fails at once with ERROR_SAVING; the error
    	// broadcast omits the filename when it is null.
    	if (null == playlist || null == filename || "".equals(filename))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		
    		broadcastError(filename,
    				       null);
    	}
    	else
    	{
    		setStatus(PlaylistStatus.SAVING);
    		
    		// Replaces the loader field, so after this a CANCEL or onDestroy acts on this saving
    		// loader rather than the last load's.
    		loader = new Playlist.PlaylistLoader(playlist);
    		
    		if (null != loader)
    		{
    			try
    			{
        			loader.save(this, filename);
        			
					// Status is set before the broadcast, so isSaving already returns false when a
					// receiver gets BROADCAST_PLAYLIST_SAVED.
					setStatus(PlaylistStatus.SAVED);
					
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					intentBroadcast.putExtra(EXTRA_FILENAME,
							                 filename);
					
					sendBroadcast(intentBroadcast);
					
					return;
    			}
    			catch (IOException e)
    			{
    				e.printStackTrace();
    			}
    		}
    		else
    		{
    			return;
    		}
    		
			// Reached only when save threw an IOException, since success returns above.
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename,
						   null);
    	}
    }

    private void setStatus(final PlaylistStatus status)
    {
    	// The field feeds broadcastError's EXTRA_STATUS; the preference copy feeds the static
    	// queries, which need no service instance.
    	this.status = status;
    	
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME_PLAYLIST_MANAGER,
                                                                MODE_PRIVATE);
        
        // 'commit' the status to shared preferences
        if (null != settings)
        {
		    final SharedPreferences.Editor settingsEditor = settings.edit();
		    
		    if (null != settingsEditor)
		    {
		    	settingsEditor.putString(PREFS_KEY_STATUS,
		    			                 status.name());
		    	
		  	    // commit writes synchronously, so a static query made after this returns sees the
		  	    // new status.
		  	    settingsEditor.commit();
		    }
        } 
    }

    private void broadcastError(final String filename,
    		                    final String playlistId)
    {
		// let anybody listening know there was an error
		
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// EXTRA_STATUS is taken from the status field, so every caller sets the failing status
		// before calling this.
		intentBroadcast.putExtra(EXTRA_STATUS,
                                 status.name());
		
		if (null != filename)
		{
			intentBroadcast.putExtra(EXTRA_FILENAME,
					                 filename);
		}
		
		if (null != playlistId)
		{
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID,
					                 playlistId);
		}
		
		sendBroadcast(intentBroadcast);
    }
    
    // static methods
    
    static boolean isExpanding(final ContextWrapper cw)
    {
    	final PlaylistStatus managerStatus = getStatus(cw);
    	
    	return (PlaylistStatus.EXPANDING == managerStatus);
    }
    
    static boolean isLoading(final ContextWrapper cw)
    {
    	final PlaylistStatus managerStatus = getStatus(cw);

    	// isLoading and isSaving both count EXPANDING, so an expansion in progress reads as
    	// loading and as saving; isExpanding is true for EXPANDING alone.
    	return (PlaylistStatus.LOADING == managerStatus ||
                PlaylistStatus.EXPANDING == managerStatus);
    }
    
    static boolean isSaving(final ContextWrapper cw)
    {
    	final PlaylistStatus managerStatus = getStatus(cw);

    	return (PlaylistStatus.SAVING == managerStatus ||
                PlaylistStatus.EXPANDING == managerStatus);
    }

    private static PlaylistStatus getStatus(final ContextWrapper cw)
    {
    	PlaylistStatus managerStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME_PLAYLIST_MANAGER,
                                                                   MODE_PRIVATE);
        
        // read the status from shared preferences
        if (null != settings &&
            settings.contains(PREFS_KEY_STATUS))
        {
			// Gives UNKNOWN when nothing is stored yet; setStatus writes only name() values, which
			// valueOf parses back, while any other string under the key would make valueOf throw
			// IllegalArgumentException.
			managerStatus = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS,
                                                                      PlaylistStatus.UNKNOWN.name()));
        } 
        
        return managerStatus;
    }

    // inherited methods
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    }
    
    /**
     * While a save is in progress the loader is left to finish; otherwise a running or pending
     * load is marked cancelled, and a running or pending expansion is cancelled in either case.
     */
    @Override
    public void onDestroy()
    {
    	// cancel, cleanup
    	
    	if (PlaylistStatus.SAVING != status)
    	{
			if (null != loader &&
				(loader.isRunning() ||
				 loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
    	}

		if (null != expander &&
			(expander.isRunning() ||
			 expander.isPending()))
		{
			expander.cancel();
		}
			    	
    	super.onDestroy();
    }

    @Override
	protected void onHandleIntent(final Intent intent) 
	{
    	// Runs on the worker thread, one intent at a time in arrival order, so a LOAD queued
    	// before an EXPAND finishes first and the EXPAND then sees its playlist.
    	if (null != intent)
    	{
    		final String action = intent.getAction();
    		
    		if (ACTION_LOAD.equals(action))
    		{
    			// extract the filename
    			
        		setStatus(PlaylistStatus.LOADING);
        		
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			
    			// The default is 1000·60·60·24 = 86,400,000 ms, one day; an explicit value of 0 or
    			// less turns the freshness check off.
    			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
    					                                         1000 * 60 * 60 * 24); // default to 24 hours
    			
    			final Playlist playlist;
    			
    			if (null == filename ||
    				"".equals(filename))
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				
        			broadcastError(filename,
        					       null);
        			
        			return;
    			}
    			else 
    			{
    				playlist = loadPlaylist(filename,
    						                maxAgeMillisecs);
    				
    				// check for cancellation or other error handlers
    				
    				if (cancelled ||
    				   (null != loader &&
    				    loader.isCancelled()) ||
    				   (null != expander &&
    				    expander.isCancelled()))
    				{
					    // Cancellation wins over any load result, even a FRESH playlist, which is
					    // then neither kept nor broadcast as loaded.
					    setStatus(PlaylistStatus.CANCELLED_LOADING);
					    
					    broadcastError(filename,
							           null);
					    
    				    return;
    			    }
    			}
    			
    			// Only a fresh playlist gets here; it becomes the shared playlist before LOADED
    			// goes out, so a receiver calling getPlaylist gets it.
    			if (null != playlist)
    			{
					// let anybody listening know the playlist is loaded
					
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					if (null != playlist)
					{
						setPlaylist(playlist);
						
						intentBroadcast.putExtra(EXTRA_FILENAME,
								                 filename);
						
						sendBroadcast(intentBroadcast);
					}
    			}
    			else
    			{
					// let anybody listening know there was an error loading the playlist
					
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					intentBroadcast.putExtra(EXTRA_STATUS,
                                             status.name());
					
					intentBroadcast.putExtra(EXTRA_FILENAME,
							                 filename);
					
					sendBroadcast(intentBroadcast);
					
    			}
    		}
    		else if (ACTION_EXPAND.equals(action))
    		{
        		setStatus(PlaylistStatus.EXPANDING);
        		
        		// Expansion starts from the shared playlist, so a LOAD or earlier EXPAND must have
        		// succeeded first; without one the job ends with ERROR_EXPANDING and a broadcast
        		// with neither filename nor id.
        		final Playlist playlistOriginal = getPlaylist();
        		
    			if (null != playlistOriginal)
    			{
    				final String playlistId = playlistOriginal.id;
    				
    				// Each resource-id extra defaults to 0; the ids must name string-array
    				// resources, since getStringArray throws Resources.NotFoundException for an id
    				// that names none.
    				final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID,
    						                                  0);
    				
    				final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID,
    						                                   0);
    				
    				final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
    						                                         0);
    				
    				final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							                                       0);
    				
    				final String filename = intent.getStringExtra(EXTRA_FILENAME);
    				
    				// Only an empty string is excluded here; a missing filename still lets the
    				// flag through, and savePlaylist then rejects it with ERROR_SAVING.
    				final boolean saveAfterExpanding = (!"".equals(filename) &&
    						                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
    						                                                   false));
    				
    				final Playlist playlistExpanded;
    				
	    			// A CANCEL that arrived before this job started ends it here without building
	    			// anything.
	    			if (cancelled)
	    			{
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    
					    broadcastError(null,
							           playlistOriginal.id);
					    
					    return;
	    			}
	    			else if (null != playlistOriginal)
    				{
	    				// expand the playlist, add hard-coded items where possible
	    				
	    				final Resources resources = getResources();
	    				
	    				if (null == resources)
	    				{
		    				playlistExpanded = null;
	    				}
	    				else
	    				{
		    				// Held in the field so a CANCEL or onDestroy during expand can call
		    				// cancel on it.
		    				expander = new Playlist.PlaylistExpander(playlistOriginal.id,
	                                                                 playlistOriginal.title);
	
		    				if (null == expander)
		    				{
				    			playlistExpanded = null;
		    				}
		    				else
		    				{
				    			final String[] files = resources.getStringArray(resIdFiles);
				    			final String[] titles = resources.getStringArray(resIdTitles);
				    			final String[] descriptions = resources.getStringArray(resIdDescriptions);
				    			final String[] types = resources.getStringArray(resIdTrackTypes);
				    			
				    			// The expander gets only id and title from its constructor, so the
				    			// original's other header fields are copied across before
				    			// expanding.
				    			expander.description = playlistOriginal.description;
				    			expander.imageUrl = playlistOriginal.imageUrl;
				    			expander.author = playlistOriginal.author;
				    			expander.link = playlistOriginal.link;
				    			
		    					playlistExpanded = expander.expand(files,
         		                                                     titles,
            		                                                 descriptions,
            		                                                 types)
            		                                                 .build();
		    				}
	    				}
    				}
    				else
    				{
			    		playlistExpanded = null;
    				}
    				
    				// check for cancellation or other error handlers
    				
    				if (cancelled ||
    					(null != expander &&
    					 expander.isCancelled()))
    				{
					    // A cancellation seen after expanding discards the result; the shared
					    // playlist stays the original.
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    
					    broadcastError(null,
							           playlistId);
					    
    				    return;
    			    }
    				else if (null != playlistExpanded)
    				{
        	    		setStatus(PlaylistStatus.EXPANDED);
        	    		
    					// let anybody listening know the playlist is expanded
    					
    					Intent intentBroadcast = new Intent();
    					intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    					
    					if (null != playlistExpanded)
    					{
    						// The expanded playlist replaces the original for every getPlaylist
    						// caller, so a later SAVE writes this version.
    						setPlaylist(playlistExpanded);
    						
    						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID,
    								                 playlistExpanded.id);
    						
    						sendBroadcast(intentBroadcast);
    					}
    					
    					if (saveAfterExpanding)
    					{
    						// Runs within the same job, moving the status on from EXPANDED to
    						// SAVING and then SAVED or ERROR_SAVING, each with its own broadcast.
    						savePlaylist(playlistExpanded,
    								     filename);
    					}
    				}
    				else
    				{
        	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
        	    		
    					broadcastError(null,
    							       playlistId);
    				}
    			}
    			else
    			{
    	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
    	    		
					broadcastError(null,
							       null);
    			}
    		}
    		else if (ACTION_SAVE.equals(action))
    		{
        		// Marks the job as saving before savePlaylist checks its arguments, so isSaving is
        		// already true during those checks.
        		setStatus(PlaylistStatus.SAVING);
        		
				savePlaylist(getPlaylist(),
						     intent.getStringExtra(EXTRA_FILENAME));
    		}
    		else if (ACTION_CANCEL.equals(action))
    		{
    			// cancellation is handled in onStartCommand
    		}
		}
	}
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches a
     * load or expansion already running on the worker thread instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent,
    		                  int flags,
    		                  int startId)
    {
    	if (null != intent)
    	{
    		final String action = intent.getAction();
    		
    		if (ACTION_CANCEL.equals(action))
    		{
	    		cancelled = true;
	    		
				if (null != loader)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (null != expander)
				{
					expander.cancel();
				}

				stopSelf();
    		}
    	}
    	
    	// The CANCEL intent is still passed on and queued; onHandleIntent does nothing for it.
    	return super.onStartCommand(intent, flags, startId);
    }

}
