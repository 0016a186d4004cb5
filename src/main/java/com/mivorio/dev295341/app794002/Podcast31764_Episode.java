/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, share or delete it. On start it binds an AudioService for playback and an
 * AudioCacheService for cached copies, and registers three broadcast receivers. Their broadcasts
 * keep the status text, seek bar, play/pause buttons, download bar and menu items in step, and
 * onStop undoes all of it. showTrack draws the item at a playlist index and stores that index in
 * trackIndex; most other methods act on the shown item through getCurrentFile. Playback requests
 * reach the audio service as intents, while saved seek positions and download states live in the
 * cache service, keyed by the item's uri.
 */
package com.mivorio.dev295341.app794002;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev295341.app794002.AudioService.PlaybackState;
import com.mivorio.dev295341.app794002.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Detail screen for this podcast's episodes. Its fields are filled in layers: the bound services
 * in the two connection callbacks, most views lazily on first use, and the state-dependent menu
 * items in onCreateOptionsMenu.
 */
public class Podcast31764_Episode extends MivorioActivity {

	/**
	 * Shared by every instance. When false, onPrepareOptionsMenu hides the download, cancel and
	 * delete items and onCreateContextMenu offers no download entries; refreshCacheMenu does not
	 * read it.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * One checker serves all instances; isParentReachable hands it this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * The activity category Id used for Analytics reporting
	 */
	int analyticsId = -1;
	
	/**
	 * The class names of the parent Activities
 	 * @return	The parent class names
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	/**
	 * Check if the parent Activity is currently reachable
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Return the Activity title to use for analytics reports.
	 * @return	The Activity title to use for analytics reports
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31764_activity_title);
	}
	
	/**
	 * Return the Activity 'type' to use for analytics reports.
	 * @return	The Activity type to use for analytics reports
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	/**
	 * The swatch color used by the toolbar. Set once the swatch is ready.
	 */
	private int swatchColor;
	
	@SuppressWarnings("MagicNumber")
	private int iconColor = 0xdfffffff;

	/**
	 * Playlist whose items this screen shows. When the audio service already holds an equal
	 * playlist, this field is replaced by the service's own instance, so the current index and
	 * state are read from the copy that is actually playing.
	 */
	private Playlist playlist;
	/**
	 * audioBinding is set as soon as bindService is called and stays set until onStop, so onStart
	 * never binds twice while a connection is pending. audioBound is set only once the binder's
	 * service reference resolves to a live service.
	 */
	private boolean audioBound;
	private boolean audioBinding;
	/**
	 * Same pair for the cache service, except that cacheBound is set on connect even when the
	 * service reference turns out to be null, so no rebind happens until onStop clears it.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;

	private boolean shareEnabled = true;
	/**
	 * Playlist index of the shown item, -1 until showTrack accepts an index. It is written to the
	 * instance state under "Track" and read back in onCreate.
	 */
	private int trackIndex = -1;
	
	/**
	 * Menu items that are shown or hidden based on the playback and cache state
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	
	private TextView statusText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private View buttonsView;
	
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Default until onStart reads the user's preference. The play button and the Play context item
	 * use it, while the Stream context item always forces STREAM.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * Recolors the player controls and labels. With -1 the color comes from the toolbar theme's
	 * text color passed through getControlColor; if that theme attribute is missing, the previous
	 * iconColor stays. Any other value is used as given. Views absent from the layout are skipped
	 * one by one, so a partial layout still works.
	 */
	private void applyColors(final int color) {
		if (color == -1) {
			final int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				iconColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, attr));
			}
		} else {
			iconColor = color;
		}
		
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		
	}

	/**
	 * Runs the delayed status restore after a cache deletion, posted from the cache receiver.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * On connect, reconciles this screen's playlist with the one the audio service holds, then
	 * updates the menu and blink state to match.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder carries only a reference to the service. If that reference has already
			// been cleared, the connection is ignored and audioBound stays false.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioBound = true;
			// The seek bar is refreshed first, from the live service position or the cached one,
			// before the two playlists are reconciled.
			updateSeekBar();
			if (playlist != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// Same playlist: adopt the service's instance, so the current index and
					// playback state match what is really playing.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else {
						// A different playlist replaces the service's only when that one is not
						// preparing, playing or paused, so playback already under way is not
						// replaced just by opening this screen.
						if ((servicePlaylist.state != PlaybackState.Preparing) &&
							(servicePlaylist.state != PlaybackState.Playing) &&
							(servicePlaylist.state != PlaybackState.Paused)) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					// An empty service takes this playlist, together with the player type 2 that
					// this screen uses in all its play intents and broadcast checks.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The menu is invalidated so the Go to and cache items reflect the service state
				// that is now available.
				supportInvalidateOptionsMenu();
				if (audioService != null) {
					// When the service is paused on the shown track and holds the same item, the
					// blinking time display is stopped.
					if ((playlist.getCurrentIndex() == trackIndex) &&
						(audioService.state == PlaybackState.Paused)) {
						final AudioItem item = playlist.getCurrentItem();
						if ((item != null) && (item.isSameAs(audioService.getCurrentItem()))) {
							stopBlink();
						}
					}
				}
			} else {
				// Without a playlist of its own, the screen adopts the service's playlist only if
				// it is non-empty and of player type 2, and only if it was started from this
				// class: either the exact class name matches or the class name contains the owner
				// tag. It then shows that playlist's current track.
				final Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
					final String className = getClass().getName();
					if (className.equals(servicePlaylist.activityClassName) ||
						className.contains(servicePlaylist.ownerTag)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
				
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
            // Called by the system when the service connection is lost; onStop clears the same
            // fields itself on a normal unbind.
            audioBound = false;
            audioService = null;
        }
    };
    
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			if (cacheService != null) {
				// Points the shared cache service at this podcast's own cache file before any
				// status or position is read from it; the LOADED broadcast for the same file name
				// refreshes the menu.
				cacheService.switchCacheFile("Podcast31764" + "_cache.dat");
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFromCache(item.uri);
						
						// The saved position is applied only when the audio service is not on this
						// exact track, so a live playback position is not overwritten by the
						// stored one.
						if ((audioService == null) ||
							(!playlist.isSamePlaylist(audioService.getPlaylist())) ||
							(audioService.currentTrackIndex != trackIndex)) {
							updateProgressFromCache(item.uri);
						}
					}
					refreshCacheMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };
    
	/**
	 * Show or hide the download, cancel and delete menu items based on the
	 * cache state of the current track.
	 */
	private void refreshCacheMenu() {
		// Records whether any visibility flipped, so the options menu is invalidated only on a
		// real change and not on every broadcast that calls this method.
		boolean changed = false;
		if ((cacheService != null) && (playlist != null)) {
			final String currentFile = getCurrentFile();
			final AudioItem item = playlist.getItem(trackIndex);
			// An item counts as downloadable when it is remote and has no cached copy yet.
			final boolean downloadable = (item != null) && item.isRemote() && !cacheService.hasFile(currentFile);
			
			if (downloadMenuItem != null) {
				final boolean visible = downloadable && canDownload(currentFile);
				if (downloadMenuItem.isVisible() != visible) {
					downloadMenuItem.setVisible(visible);
					changed = true;
				}
			}
			
			if (cancelDownloadMenuItem != null) {
				// Cancel is offered here only while the cache reports DOWNLOADING. A QUEUED file
				// is excluded from download by canDownload and from cancel by this test.
				final boolean visible = downloadable && (cacheService.getStatus(currentFile) == CacheStatus.DOWNLOADING);
				if (cancelDownloadMenuItem.isVisible() != visible) {
					cancelDownloadMenuItem.setVisible(visible);
					changed = true;
				}
			}
			
			if (deleteMenuItem != null) {
				// Delete needs a remote item that already has a cached copy.
				final boolean visible = (item != null) && item.isRemote() && cacheService.hasFile(getCurrentFile());
				if (deleteMenuItem.isVisible() != visible) {
					deleteMenuItem.setVisible(visible);
					changed = true;
				}
			}
		} else {
			// Without a cache service or a playlist, every cache item is hidden.
			if ((downloadMenuItem != null) && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);
				changed = true;
			}
			if ((cancelDownloadMenuItem != null) && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);
				changed = true;
			}
			if ((deleteMenuItem != null) && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);
				changed = true;
			}
		}
		
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}
	
    @SuppressWarnings("SwitchWithTooFewBranches")
    private void updatePlayPauseButtons(final boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);}
		if (playButton != null) {playButton.setVisibility(playing ? View.GONE : View.VISIBLE);}
		if (pauseButton != null) {pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);}
    }

    /**
     * A download may start for any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so
     * NONE, CANCELLED, ERROR or PAUSED allow one. Without a cache service the answer is false.
     */
    private boolean canDownload(final String currentFile) {
    	if (cacheService == null) {
    		return false;
    	}
    	final CacheStatus status = cacheService.getStatus(currentFile);
    	return (status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING)
    			&& (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING);
    }
    
	@SuppressWarnings({"FeatureEnvy", "MagicMethod"})
	private void showTrack(final int index) {
        if (playlist == null) {
        	return;
        }
        
        final AudioItem item = playlist.getItem(index);
       	if (item == null) {
       		return;
       	}

		// Set before anything else, because getCurrentFile, refreshCacheMenu, updateGotoItem and
		// the status checks below all read trackIndex.
		trackIndex = index;

		final String title = item.title;
		final String description = item.description;
		final String artist = "";
		String dateText = "";
		// A date that DateParser understands becomes a span relative to now at minute resolution,
		// with abbreviated units and month; one it cannot parse is shown as the raw string. An
		// empty date hides the date label further down.
		if ((item.date != null) && (item.date.length() > 0)) {

			final Date d = DateParser.parse(item.date);
			final Date now = new Date();
			if (d != null) {
	            final CharSequence relativeFormat = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				dateText = relativeFormat.toString();
			} else {
				dateText = item.date;
			}
		}
		TextView view = (TextView) findViewById(R.id.title_text);
		if (view != null) {
			view.setText(title);
		}
		
		view = (TextView) findViewById(R.id.track_text);
		if ((trackIndex != -1) &&
			(playlist != null)) {
			// The position text is one-based: index 0 of a 5-item playlist passes 1 and 5 to the
			// x_of_y string.
			final String position = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
			if (view != null) {
				view.setText(position);
				view.setVisibility(View.VISIBLE);
			}
		} else {
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}

		view = (TextView) findViewById(R.id.date_text);
		if ((dateText == null) || (dateText.length() <= 0)) {
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		} else {
			if (view != null) {
				view.setText(dateText);
				view.setVisibility(View.VISIBLE);
			}
		}
		
		view = (TextView) findViewById(R.id.description_text);
		if (view != null) {
			// A null description falls back to the no_description placeholder.
			view.setText((description != null) ? description : getString(R.string.no_description));
		}
		
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
		TextView artistView = (TextView) findViewById(R.id.artist_text);
		// A null or empty artist hides heading, divider and text together, so no blank row is
		// left; otherwise all three are shown.
		if ((artist == null) || (artist.length() <= 0)) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
	        if (artistLine != null) {
	            artistLine.setVisibility(View.GONE);
	        }
			if (artistView != null) {
				artistView.setVisibility(View.GONE);
			}
		} else {
	        if (artistHeading != null) {
	            artistHeading.setVisibility(View.VISIBLE);
	        }
	        if (artistLine != null) {
	            artistLine.setVisibility(View.VISIBLE);
	        }
	        if (artistView != null) {
	            artistView.setText(artist);
	            artistView.setVisibility(View.VISIBLE);
	        }
		}
		
        // Cache status and saved position are applied first; the live service state further down
        // then overrides the status text when the service is bound.
        updateStatusFromCache(item.uri);
   		updateProgressFromCache(item.uri);

        // The duration goes to formatSeconds for the label and is multiplied by 1000 for the seek
        // bar maximum, so a duration of 90 gives a maximum of 90000. With no positive duration,
        // the previous label and maximum remain.
        if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		} 
		
		// Update the "Go to currently playing track" menu item
		updateGotoItem();
		
		// Update the download menu items
		refreshCacheMenu();
		
		// The same state handling as the STATE_CHANGED broadcast, applied right away when the
		// service is already bound, so the screen does not wait for the next broadcast.
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			final PlaybackState state = audioService.getState();
        	if (state == PlaybackState.Playing) {
    			updateSeekBar();
    			startBlink();
    			setStatusText(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
        	} else if (state == PlaybackState.Paused) {
    			stopBlink();
    			setStatusText(CacheStatus.PAUSED);
        	} else if (state == PlaybackState.Stopped) {
    			resetSeekBar();
    			startBlink();
    			setStatusText(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
        	} else if (state == PlaybackState.Preparing) {
    			startBlink();
    			if (playlist != null) {
			    	final AudioItem currentItem = playlist.getItem(trackIndex);
			    	if (currentItem != null) {
				    	if (currentItem.isRemote()) {
				    		// Buffering is shown only for remote items that have no cached copy; a
				    		// cached file starts without that message.
				    		if ((cacheService == null) || !cacheService.hasFile(currentItem.uri)) {
								setStatusMessage(getString(R.string.buffering));
				    		}
				    	}
			    	}
    			}
        	}
		}
		
		getActivityTitleForAnalytics();
		// The event category includes the activity name looked up through analyticsId, and the
		// label is the item title.
		Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")", "Show Track", title);
	}
	
	/**
	 * Prefers the cache's status for the file and falls back to the state the service reported
	 * only when the cache knows nothing, meaning NONE or no cache service. For example, service
	 * PLAYING with cache DOWNLOADING yields DOWNLOADING; with cache NONE it yields PLAYING.
	 */
	private CacheStatus resolveStatus(final String currentFile, final CacheStatus serviceReportedStatus) {
    	final CacheStatus cacheStatus = (cacheService != null) ? cacheService.getStatus(currentFile) : CacheStatus.NONE;
		return (cacheStatus != CacheStatus.NONE) ? cacheStatus : serviceReportedStatus;
	}
	
	/**
	 * Null or empty names never match, so a broadcast without a file cannot match the empty name
	 * getCurrentFile returns when nothing is shown.
	 */
	private boolean isCurrentFile(final String fileName) {
		return (fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile());
	}
	
	/**
	 * True only when the service holds this same playlist and its current index is the shown
	 * track; playback of another track of the playlist does not count.
	 */
	private boolean isPlayingThisTrack() {
		return (audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				(audioService.currentTrackIndex == trackIndex);
	}
	
	/**
	 * Returns true if the current playlist is the one loaded in the AudioService
	 * @return
	 */
	private boolean isPlayingThisPlaylist() {
		// Unlike isPlayingThisTrack, any index of this playlist counts; stop and rewind use this
		// wider test.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Without a cache service this is false, so cancel entries stay hidden until the service
	 * connects.
	 */
	private boolean isQueuedOrDownloading(final String file) {
		if (cacheService == null) {
			return false;
		}
		
    	final CacheStatus currentStatus = cacheService.getStatus(file);
		return (currentStatus == CacheStatus.QUEUED) || (currentStatus == CacheStatus.DOWNLOADING);
	}

	@SuppressWarnings("MagicMethod")
	private void pausePlayback() {
		if ((audioService != null) &&
			(playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			(audioService.currentTrackIndex == trackIndex)
			) {
				
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			}
		
			final Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private final class PlayClickListener implements View.OnClickListener {
        @Override
		public void onClick(final View button) {
            // Plays with the preferred mode, then logs a Play event for this podcast.
            playTrack(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast31764");
        }
    } 

    private final class PauseClickListener implements View.OnClickListener {
        @Override
		public void onClick(final View button) {
            pausePlayback();
        }
    }

    /**
     * Single instances, so updatePlayPauseButtons can swap them onto the buttons view without
     * creating new listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Get the file name of the currently showing track.
	 * @return
	 */
	private String getCurrentFile() {
		// The shown item's uri is the key for cache status, saved position and matching of
		// broadcasts. Without a playlist or item an empty string is returned, which isCurrentFile
		// and the receivers' checks never match.
		String streamFile = "";
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			streamFile = (item != null) ? item.uri : "";
		}
		return streamFile;
	}
	
	private void playTrack(final PlayMode mode) {
		// Starts the shown item by the first matching route: a local file or asset plays directly;
		// a live stream or non-remote item is ignored; a remote item plays from the cache if
		// present, streams in STREAM mode, or else is downloaded and played when done. Every play
		// route sends the seek bar position as the start point and saves it to the cache.
		if ((playlist == null) ||
	        !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// The service receives this playlist before the route is chosen, so the TRACK_INDEX extra
		// sent below refers to this playlist; caching is switched on as well.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
		}
		
		final AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		
		final String fileName = item.uri;
		
		if (item.isLocalFile() || item.isAsset()) {
			// Play the local or offline copy
			final Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
	        intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
	        
	        final int seekPosition = getSeekPosition();
	        intent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekPosition);
	        // The start point is also stored as the item's cached position, so a restart of this
	        // screen shows it.
	        if (cacheService != null) {
	        	cacheService.setSize(item.uri, seekPosition);
	        }
	        
	        setStatusText(CacheStatus.PLAYING);
	        startAudio(intent);
	        return;
		}

		// Only downloadable items without a separate stream are handled here
		if (item.type.isLiveStream() || !item.isRemote()) {
			return;
		}

		// Every route below uses the cache service, so without it the user sees an error and
		// nothing plays.
		if (cacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		// If the file is already in the cache then play it from the cache
		if (cacheService.hasFile(item.uri)) {
			final Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
	        intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
	        
	        final int seekPosition = getSeekPosition();
	        intent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekPosition);
	        cacheService.setSize(item.uri, seekPosition);
	        
	        // The status reads STREAMING if the service is already streaming this very file,
	        // otherwise PLAYING.
	        final boolean streaming = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
	        setStatusText(streaming ? CacheStatus.STREAMING : CacheStatus.PLAYING);
	        startAudio(intent);
			return;
		}

		if (mode == PlayMode.STREAM) {
	        final Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	        intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
	        intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
	        
	        final int seekPosition = getSeekPosition();
	        intent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekPosition);
	        cacheService.setSize(item.uri, seekPosition);
	        
	        // If the service is already playing this file from a local copy the status reads
	        // PLAYING, otherwise STREAMING.
	        final boolean cachePlaying = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile();
	        setStatusText(cachePlaying ? CacheStatus.PLAYING : CacheStatus.STREAMING);
	        startAudio(intent);
	        return;
		}

		// Remaining case: not cached and not in STREAM mode, so the file is queued for download
		// with autoplay. If a download is already queued, running or finished, nothing happens.
		if (canDownload(item.uri)) {
			// Start downloading the file and play it when it's done.
			if ((fileName == null) || (fileName.length() <= 0)) {
				return;
			}
	
			if (!StorageUtils.isExternalStorageAvailable()) {
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				return;
			}
	
			// Store the current playback position so playback can resume there once the download is complete
			cacheService.setSize(item.uri, getSeekPosition());
			
			// The third argument asks for autoplay, matching the AUTOPLAY true extra that the
			// Download and play fallback sends; false means the cache service refused the request.
			final boolean queued = cacheService.download(fileName, false, true);
			if (!queued) {
				Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private int getSeekPosition() {
		// Zero when the seek bar is absent, so playback then starts from the beginning.
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	private void startAudio(final Intent intent) {
        // startService delivers the action and keeps the service running beyond any unbind. The
        // bind happens only when not yet bound; otherwise the seek bar is refreshed at once from
        // the live service.
        startService(intent);
        
        if (!audioBound) {
        	audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

	private void updateStatusFromCache(final String currentFile) {
        // Shows the cache's stored status for the file; nothing changes while the cache service is
        // not connected.
        if (cacheService != null) {
        	setStatusText(cacheService.getStatus(currentFile));
        }
	}
	
	private void updateProgressFromCache(final String currentFile) {
        if (cacheService != null) {
			// The cache's stored size for a file holds the last seek position this screen saved.
			// Only a positive value moves the seek bar and time, so zero or -1 leave them as they
			// are.
			final int seekTo = cacheService.getSize(currentFile);
			if ((seekTo > 0) &&
				(getSeekBar() != null)) {
				seekBar.setProgress(seekTo);
				setCurrentTime(TimeFormatter.formatTime(seekTo));
			}
        }
	}

	private void resetSeekBar() {
		// Returns the seek bar and time label to the start; the seek bar maximum is kept.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
	        totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}   

	private SeekBar getSeekBar() {
		// Lazy lookup. onStop clears seekBar, so the view is looked up again after a restart.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	private void setCurrentTime(final String time) {
		if (currentTimeView == null) {
	        currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}   

	/**
	 * Update the SeekBar position and status based on the current position of
	 * the AudioService, or on the position saved in the cache.
	 */
	private void updateSeekBar() {
		// Looks the view up on every call instead of reusing the field. Without the view or a
		// bound service nothing changes; onServiceConnected calls this again once the service
		// arrives.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar == null) ||
			(audioService == null)) {
			return;
		}

		// The live player is used only when it is prepared and on the shown track of this same
		// playlist; otherwise the cached position is shown.
		final boolean streamingSamePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
		final boolean ready = audioService.isPrepared() && streamingSamePlaylist;
		
		if (ready) {
			seekBar.setMax(audioService.getDuration());
			int pos = audioService.getPosition();
			if (pos > 0) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.formatTime(pos));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			
			int duration = audioService.getDuration();
			setTotalTime((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00"); 
			
			// Starts the progress loop, which runs again every 1000 ms while the service keeps
			// playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}

		} else {
    		// Not live: shows the position saved in the cache, or zero when there is none or no
    		// cache service.
    		AudioItem item = null;
    		if (playlist != null) {
    			item = playlist.getItem(trackIndex);
    		}
        	if ((cacheService != null) && (item != null)) {
        		int pos = cacheService.getSize(item.uri);
        		if (pos > 0) {
        			seekBar.setProgress(pos);
	        		setCurrentTime(TimeFormatter.formatTime(pos));
        		} else {
        			seekBar.setProgress(0);
	        		setCurrentTime("0:00");
        		}
        	} else {
        		seekBar.setProgress(0);
        	}
		}
		
		// setOnSeekBarChangeListener replaces any earlier listener, so repeated calls leave a
		// single one attached.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				// Only drags by the user act. They seek the player only when it is on this track,
				// but the time label is always updated and the position saved to the cache, so a
				// later play of this track starts there.
				if (fromUser && (audioService != null)) {
					boolean streamingSamePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
					if (streamingSamePlaylist) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatTime(progress));
					if (cacheService != null) {
						cacheService.setSize(getCurrentFile(), progress);
					}
				}
			}
		});
		
		// Pause shows only when the service is playing this track; playing some other track shows
		// play here.
		updatePlayPauseButtons(audioService.isPlaying() && streamingSamePlaylist);
	}

	private Runnable progressUpdater = new Runnable() {
		// Copies the service position to the seek bar every 1000 ms. Once playback pauses, the
		// loop ends at its next tick; if the service has moved to another track, the bar is left
		// alone but the loop goes on while the service plays.
		@Override
		public void run() {
			if ((seekBar == null) ||
				(audioService == null) ||
				(!audioService.isPlaying() && !audioService.isPaused())) {
				return;
			}
			final boolean streamingSamePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
			if (streamingSamePlaylist) {
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
		    		setCurrentTime(TimeFormatter.formatTime(pos));
				} else {
					seekBar.setProgress(0);
	        		setCurrentTime("0:00");
				}
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

    /**
     * Each tick flips the current time label between visible and invisible; blinkOn holds the
     * visibility the next tick applies. Nothing happens until the label has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
	        if (currentTimeView != null) {
	        	currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
	        	blinkOn = !blinkOn;
	        }
		}
    });
    
    private boolean blinkOn;

	/**
	 * Needs the time label, which setCurrentTime looks up; before that, no blinking starts.
	 * Starting also makes the label visible at once.
	 */
	private void startBlink() {
    	if ((blinkTimer != null) && (currentTimeView != null)) {
		    blinkTimer.start();
		    currentTimeView.setVisibility(View.VISIBLE);
    	}
	}

	private void stopBlink() {
    	if (blinkTimer != null) {
    		blinkTimer.stop();
    	}
	}

	/**
	 * STOPPED and READY clear the text; every other status shows its own label.
	 */
	private void setStatusText(final CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
				statusText.setText(status.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}
	
	private void setStatusMessage(final String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}
	
	/**
	 * A broadcast receiver for state changes (from the AudioService)
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @SuppressWarnings("ObjectAllocationInLoop")
		@Override
	    public void onReceive(final Context context, final Intent intent) {
	        // Dispatches on the action; the five handled actions are the ones registered for this
	        // receiver in onStart.
	        final String action = intent.getAction();
	        
	        if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action)) {
	        	final String stateName = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
	        	
        		// A missing player type reads as 0, which fails the filter below just as any type
        		// other than 2 does.
        		final int playerType = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);

        		// The broadcasted item
	        	final AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev295341.app794002.extra.CURRENT_ITEM");
	        	// Only update the controls if the change applies to the track shown here
	        	if ((playerType != 2) ||
	        		(playlist == null) ||
	        		(item == null) ||
	        		(playlist.getCurrentIndex() != trackIndex) ||
	        		!item.isSameAs(playlist.getCurrentItem())) {
	        		// A change for another player, playlist, item or track puts the controls in
	        		// their idle look: seek bar at zero, play button shown, time label blinking.
	        		resetSeekBar();
	        		updatePlayPauseButtons(false);
	        		startBlink();
					return;
				}	        	
	        	
        		// The STATE extra must be the exact name of a PlaybackState constant, since
        		// valueOf accepts nothing else.
        		final PlaybackState state = PlaybackState.valueOf(stateName);
	        	
	        	updatePlayPauseButtons(state == PlaybackState.Playing);
	        	
	        	if (state == PlaybackState.Playing) {
	        		updateSeekBar();
	    			startBlink();
	    			setStatusText(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
	        	} else if (state == PlaybackState.Paused) {
	    			stopBlink();
	    			setStatusText(CacheStatus.PAUSED);
	        	} else if (state == PlaybackState.Stopped) {
	    			resetSeekBar();
	    			startBlink();
	    			setStatusText(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
	        	} else if (state == PlaybackState.Preparing) {
	    			startBlink();
	    			if (playlist != null) {
				    	final AudioItem currentItem = playlist.getItem(trackIndex);
				    	if (currentItem != null) {
					    	if (currentItem.isRemote()) {
					    		if ((cacheService == null) || !cacheService.hasFile(currentItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
					    		}
					    	}
				    	}
	    			}
	        	}
	        	
	        	// Only a change to Playing re-evaluates the Go to current track item.
	        	if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
	        		updateGotoItem();
	        	}
	        } else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action)) {
	        	final String fileName = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
	        	// Position updates for other files are ignored. A matching one moves the seek bar
	        	// and is saved to the cache, so the position survives when this screen is
	        	// reopened.
	        	if (isCurrentFile(fileName)) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					
					if (cacheService != null) {
						cacheService.setSize(fileName, seekPosition);
					}
	        	}
	        } else if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	// Not shown on this screen
	        } else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action)) {
	        	final int index = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", -1);
	        	// Only a change of index in this playlist rebuilds the screen.
	        	if (isPlayingThisPlaylist() && (index != trackIndex)) {
	        		showTrack(index);
	        	}        	
        	} else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action)) {
        		// Errors are shown only while the service is bound.
        		if (audioService != null) {
        			setStatusText(CacheStatus.ERROR);
        		}
        	}
	    }
	}
	
	/**
	 * This class receives messages from the AudioCacheService
	 * @see AudioCacheService
	 */
	@SuppressWarnings("MagicMethod")
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @SuppressWarnings("ObjectAllocationInLoop")
		@Override
	    public void onReceive(final Context context, final Intent intent) {
	    	final String action = intent.getAction();
	        // Download start for the shown file only refreshes the menu; progress text comes from
	        // FileDownloaderReceiver.
	        if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	        	final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
	        	if ((fromUri == null) || (fromUri.length() <= 0)) {
	        		return;
	        	}
	        	if (fromUri.equals(getCurrentFile())) {
	        		refreshCacheMenu();
	        	}
	        } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action)) {
	        	final String fileName = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
	        	// LOADED concerns this screen only when the loaded cache file is this podcast's,
	        	// the one chosen in cacheConnection.
	        	if ((fileName != null) && fileName.equals("Podcast31764" + "_cache.dat")) {
	        		refreshCacheMenu();
	        	}
	        } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action) ||
	        		"com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	        	final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
	        	if ((fromUri == null) || (fromUri.length() <= 0)) {
	        		return;
	        	}
	        	if (!fromUri.equals(getCurrentFile())) {
	        		return;
	        	}
	        	
	        	// Hide the ProgressBar
	        	if (downloadProgress == null) {
		            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	        	}
	        	if (downloadProgress != null) {
	        		// The download bar is hidden as soon as the file is complete or already
	        		// cached.
	        		downloadProgress.setVisibility(View.GONE);
	        	}
	        	refreshCacheMenu();

	        	// With AUTOPLAY the finished file is played at once from the saved position. Without
	        	// it the item is marked DOWNLOADED, and the service position is stored with the
	        	// status when the service is on this track (pos != -1).
	        	final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
				if (autoPlay) {
			        final Intent audioIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			        setStatusText(CacheStatus.PLAYING);
			        if ((cacheService != null) && (fromUri != null) && (playlist != null)) {
			        	// A stored position of -1 means there is none, so no seek extra is added
			        	// and only the status becomes PLAYING.
			        	final int pos = cacheService.getSize(fromUri);
			        	if (pos != -1) {
							audioIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", pos);
							cacheService.setSizeAndStatus(fromUri, pos, CacheStatus.PLAYING);
						} else {
							cacheService.setStatus(fromUri, CacheStatus.PLAYING);
						}
			        }
			        // The shown track is played; the check against getCurrentFile above ensures it
			        // is the downloaded file.
			        audioIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
			        audioIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
			        startAudio(audioIntent);
				} else {
					setStatusText(CacheStatus.DOWNLOADED);
			        if ((cacheService != null) && (fromUri != null) && (playlist != null)) {
			        	final int pos = isPlayingThisTrack() ? audioService.getPosition() : -1;
			        	if (pos != -1) {
		        			cacheService.setSizeAndStatus(fromUri, pos, CacheStatus.DOWNLOADED);
			        	} else {
		        			cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
			        	}
			        }
				}

	        } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action)) {
	        	final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
	        	if ((fromUri == null) || (fromUri.length() <= 0)) {
	        		return;
	        	}
	      
	        	if (!fromUri.equals(getCurrentFile())) {
	        		return;
	        	}
	            
	        	// The deleted message stays for 4500 ms. Then the status is recomputed, from the
	        	// service when it is playing or paused and from the cache otherwise, and the menu
	        	// is refreshed.
	        	setStatusMessage(context.getString(R.string.status_deleted));
	        	if (handler != null) {
		        	handler.postDelayed(new Runnable() {
		        		@Override
		        		public void run() {
		        			if (audioService != null) {
					        	if (audioService.isPlaying()) {
					        		setStatusText(CacheStatus.PLAYING);  
					        	} else if (audioService.isPaused()) {
					        		setStatusText(CacheStatus.PAUSED);  
					        	} else {
					        		if (cacheService != null) {
					        			setStatusText(cacheService.getStatus(getCurrentFile()));
					        		}
					        	}
		        			} else {
			        			if (cacheService != null) {
			        				setStatusText(cacheService.getStatus(getCurrentFile()));
			        			}
		        			}
					 		refreshCacheMenu();
		        		}
		        	}, 4500L);
	        	}
	      		Toast.makeText(Podcast31764_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	        } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action)) {
	        	final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
	        	if ((fromUri == null) || (fromUri.length() <= 0)) {
	        		return;
	        	}
	      
	        	if (!fromUri.equals(getCurrentFile())) {
	        		return;
	        	}

	        	// Cancels concern only the shown file; the menu is refreshed so download is
	        	// offered again.
	        	setStatusText(CacheStatus.CANCELLED);
	        	refreshCacheMenu();
	        } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action)) {
	        	final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
	        	if ((fromUri == null) || (fromUri.length() <= 0)) {
	        		return;
	        	}
	      
	        	if (!fromUri.equals(getCurrentFile())) {
	        		return;
	        	}
	            
	      		final String message = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
	      		if ((message != null) && (message.length() > 0)) {
	      			// A message from the cache service is shown inside the error_message string;
	      			// without one the generic ERROR label is used.
	      			setStatusMessage(context.getString(R.string.error_message, message));
	      		} else {
	      			setStatusText(CacheStatus.ERROR);
	      		}
	      		refreshCacheMenu();
	        } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	        	final String fromFile = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
	        	if ((fromFile == null) || (fromFile.length() <= 0)) {
	        		return;
	        	}
	      
	        	if (!fromFile.equals(getCurrentFile())) {
	        		return;
	        	}

	        	final String statusName = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATUS");
	        	if (statusName == null) {
	        		return;
	        	}

            	// The STATUS extra must name a CacheStatus constant exactly; a missing extra was
            	// skipped above.
            	final CacheStatus status = CacheStatus.valueOf(statusName);
        		setStatusText(status);
            	refreshCacheMenu();
	        }
	    }
	}

	/**
	 * A BroadcastReceiver for file download progress
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
	    @SuppressWarnings("ObjectAllocationInLoop")
		@Override
	    public void onReceive(final Context context, final Intent intent) {
	    	final String action = intent.getAction();
	        // Only progress for the shown file is shown; empty or foreign uris return early.
	        if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS".equals(action)) {
	        	final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
	        	if ((fromUri == null) || (fromUri.length() <= 0)) {
	        		return;
	        	}
	      
	        	if (!fromUri.equals(getCurrentFile())) {
	        		return;
	        	}
	            
	      		final long progressBytes = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.PROGRESS_BYTES", 0);
	      		final long totalBytes = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.TOTAL_BYTES", 0);
	      		
	      		// With a known total, the text shows progress of total and the bar fills. A total
	      		// of 0, meaning unknown, shows only the bytes so far and leaves the bar untouched.
	      		if (totalBytes > 0) {
	          		setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
	
	          		// Both byte counts go through toProgressValue, so the ProgressBar gets int
	          		// values on one scale; the bar hides once progress reaches total.
	          		final int progress = TimeFormatter.toProgressValue(progressBytes);
	          		final int total = TimeFormatter.toProgressValue(totalBytes);

	          		if (downloadProgress == null) {
			            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	          		}
	          		if (downloadProgress != null) {
	          			downloadProgress.setMax(total);
	          			downloadProgress.setProgress(progress);
	          			downloadProgress.setVisibility(((progress < total) ? View.VISIBLE : View.GONE));
	          		}
	      		} else {
	          		setStatusMessage(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
	      		}
	      		refreshCacheMenu();
	        } else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        	final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
	        	if ((fromUri == null) || (fromUri.length() <= 0)) {
	        		return;
	        	}
	      
	        	if (!fromUri.equals(getCurrentFile())) {
	        		return;
	        	}
	            
	      		// The cancel shows in the status text and the download bar is hidden.
	      		setStatusText(CacheStatus.CANCELLED);
	      		
	        	// Hide the ProgressBar
	        	if (downloadProgress == null) {
		            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	        	}
	        	if (downloadProgress != null) {
	        		downloadProgress.setVisibility(View.GONE);
	        	}
	      		refreshCacheMenu();
	        } else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR".equals(action)) {
	        	final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
	        	if ((fromUri == null) || (fromUri.length() <= 0)) {
	        		return;
	        	}
	      
	        	if (!fromUri.equals(getCurrentFile())) {
	        		return;
	        	}
	            
	      		final String message = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
	      		if ((message != null) && (message.length() > 0)) {
	      			setStatusMessage(context.getString(R.string.error_message, message));
	      		} else {
	      			// A message from the downloader is shown inside the error_message string;
	      			// without one the generic ERROR label is used, and the bar is hidden either
	      			// way.
	      			setStatusText(CacheStatus.ERROR);
	      		}

	      		// Hide the ProgressBar
	        	if (downloadProgress == null) {
		            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	        	}
	        	if (downloadProgress != null) {
	        		downloadProgress.setVisibility(View.GONE);
	        	}
	      		refreshCacheMenu();
	        }
	    }
	}

    /**
     * Shows the Go to currently playing track item when the service plays this playlist at an
     * index other than the shown one. The menu is invalidated only when the visibility flips.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
        	final boolean wasVisible = gotoTrackItem.isVisible();
        	// Update the "Go to currently playing track" menu item state
        	final boolean needsVisible = (audioService != null) 
        			&& (trackIndex != -1) 
        			&& isPlayingThisPlaylist()
        			&& (playlist != null) 
        			&& (playlist.getCurrentIndex() != trackIndex);
    		if (wasVisible != needsVisible) {
    			gotoTrackItem.setVisible(needsVisible);
    			supportInvalidateOptionsMenu();
    		}
        }
	}
    
	/**
	 * Inflates the menu and keeps the four state-dependent items for refreshCacheMenu,
	 * updateGotoItem and onPrepareOptionsMenu. With sharing on, share is pinned as an action with
	 * its icon; otherwise it is removed.
	 */
	@Override public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);
        
        if (shareEnabled) {
	        MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
	        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (item != null) {
	            	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	item.setIcon(R.drawable.ic_share_black_24dp);
	            }
	        }
        } else {
        	menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @SuppressWarnings("MagicMethod")
	@Override public boolean onPrepareOptionsMenu(final Menu menu) {
        if (gotoTrackItem != null) {
        	if ((playlist != null) && (audioService != null)) {
            	final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            	final int index = playlist.getCurrentIndex();
        		
            	// Hide the "Go to currently playing track" item if the currently showing track is playing
            	gotoTrackItem.setVisible(samePlaylist && (index != -1) && (index != trackIndex));
        	} else {
        		gotoTrackItem.setVisible(false);
        	}
        }
        
        // Download items need the flag, a cache service and a playlist; otherwise all three are
        // hidden.
        if ((downloadEnabled) && (cacheService != null) && (playlist != null)) {
        	final String currentFile = getCurrentFile();
        	
        	final AudioItem currentItem = playlist.getItem(trackIndex);
        	
        	final boolean downloadable = (currentItem != null) && currentItem.isRemote() && !cacheService.hasFile(currentFile);
        	
	        if (downloadMenuItem != null) {
	    		downloadMenuItem.setVisible(downloadable && canDownload(currentFile));
	        }
	        
	        if (cancelDownloadMenuItem != null) {
	        	cancelDownloadMenuItem.setVisible(downloadable && isQueuedOrDownloading(currentFile));
	        }
	
	        if (deleteMenuItem != null) {
	        	deleteMenuItem.setVisible((currentItem != null) && currentItem.isRemote() && cacheService.hasFile(getCurrentFile()));
	        }
        } else {
	        if (downloadMenuItem != null) {
	        	downloadMenuItem.setVisible(false);
	        }
	        
	        if (cancelDownloadMenuItem != null) {
	        	cancelDownloadMenuItem.setVisible(false);
	        }
	
	        if (deleteMenuItem != null) {
	        	deleteMenuItem.setVisible(false);
	        }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
	@Override 
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every handled case returns true. Download and delete use the bound cache service when
        // there is one and otherwise send the same request as an intent to AudioCacheService;
        // cancel does nothing without the service.
        switch (item.getItemId()) {
	        case R.id.download: {
	    		if (cacheService != null) {
		        	cacheService.download(getCurrentFile(), false, false);
	    		} else {
	    			final Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
					startService(intent);
	    		}
	            return true;
	        }
	        
	        case R.id.cancel_download: {
	    		if (cacheService != null) {
	        		cacheService.cancelDownload(getCurrentFile());
	    		}
	            return true;
	        }
	        
	        case R.id.delete: {
	    		if (cacheService != null) {
	    			cacheService.deleteItem(getCurrentFile());
	    		} else {
	    			final Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
					startService(intent);
	    		}
	            return true;
	        }
	        
	        case R.id.stop: {
	        	// Stop applies whenever the service holds this playlist, whichever track it is on.
	        	if (isPlayingThisPlaylist()) {
			        final Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	                startService(intent);
	        	}
	            return true;
	        }
	        
	        case R.id.rewind: {
	        	// Rewind seeks the service to 0 and zeroes the saved position of the playlist's
	        	// current item; the seek bar is reset only when that item is the shown track.
	        	if (isPlayingThisPlaylist()) {
	        		audioService.seekTo(0);
			        if (cacheService != null && (playlist != null)) {
			        	final AudioItem currentItem = playlist.getCurrentItem();
			        	if (currentItem != null) {
	        				cacheService.setSize(currentItem.uri, 0);
			        	}
			        }
	            
			        if (getSeekBar() != null) {
			        	if (isPlayingThisTrack()) {
	        				seekBar.setProgress(0);
							setCurrentTime("0:00");
			        	}
			        }
	        	}

	            return true;
	        }
	        
	        case R.id.goto_current_track: {
	        	if (playlist != null) {
	        		final int index = playlist.getCurrentIndex();
	        		if (index != -1) {
	        			showTrack(index);
	        		} else {
	        			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        		}
	        	} else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	            return true;
	        }
	        
	        // The body is the title, then artist, album and date in parentheses when present, then
	        // the file. For example "Title (Artist, Album) file" or "Title file". A date that
	        // cannot be parsed is dropped. Without a playlist or item the screen title is shared.
	        case R.id.share: {
		        final String title = getTitle().toString();
	        	String body = title;
	        	if (playlist != null) {
		        	final AudioItem shareItem = playlist.getItem(trackIndex);
		        	if (shareItem != null) {
			        	final String itemTitle = shareItem.title;
			        	final String artist = shareItem.artist;
			        	final String album = shareItem.album;
			        	final String dateText = shareItem.date;
			        	final boolean hasArtist = (artist != null) && (artist.length() > 0);
			        	final boolean hasAlbum = (album != null) && (album.length() > 0);
			        	// A date counts only if it parses, and it is printed as a short date with
			        	// abbreviated fields.
			        	final boolean hasDate = (dateText != null) && (dateText.length() > 0) && (DateParser.parse(dateText) != null);
			        	String content = itemTitle;
			        	if (hasArtist || hasAlbum || hasDate) {
			        		content += " (";
			        		if (hasArtist) {
			        			content += artist;
			        			if (hasAlbum) {
			        				content += ", " + album;
			        			}
			        			if (hasDate) {
				        			final Date d = DateParser.parse(dateText);
				        			if (d != null) {
				        				content += ", " + DateUtils.formatDateTime(this, d.getTime(), 
				        							DateUtils.FORMAT_SHOW_DATE 
				        							| DateUtils.FORMAT_ABBREV_ALL);
				        			}
			        			}
			        		} else if (hasAlbum) {
			        			content += album;
			        			if (hasDate) {
				        			final Date d = DateParser.parse(dateText);
				        			if (d != null) {
				        				content += ", " + DateUtils.formatDateTime(this, d.getTime(), 
				        							DateUtils.FORMAT_SHOW_DATE 
				        							| DateUtils.FORMAT_ABBREV_ALL);
				        			}
			        			}
			        		} else if (hasDate) {
			        			final Date d = DateParser.parse(dateText);
			        			if (d != null) {
			        				content += DateUtils.formatDateTime(this, d.getTime(), 
			        							DateUtils.FORMAT_SHOW_DATE 
			        							| DateUtils.FORMAT_ABBREV_ALL);
			        			}
			        		}
			        		content += ")";
			        	}
		        		content += " ";
		        		content += shareItem.uri;
			        	body = content;	
		        	}
	        	}
	        	
		        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The body is wrapped in the listening_to string and offered as plain text to any
                // app that handles ACTION_SEND.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, body));
                startActivity(shareIntent);
	            return true;
	        }
	
	        case R.id.preferences: {
                // Opens the podcast preferences; the play mode chosen there applies at the next
                // onStart.
                Intent preferencesActivity = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesActivity);
                return true;
	        }

	        default:
	        	return super.onOptionsItemSelected(item);
	    }
    }
    
	@SuppressWarnings("FeatureEnvy")
	private static void addMenuItemIfMissing(final ContextMenu menu, final int itemId, final int title) {
    	// Adds the item only when its id is not present yet, so repeated calls do not duplicate an
    	// entry.
    	if (menu.findItem(itemId) == null) {
    		menu.add(0, itemId, 0, title);
    	}
    }
    
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
    	// Builds the context menu for the play, pause and buttons views from the current state;
    	// the ids 11 to 19 are those handled in onContextItemSelected. Nothing is added without a
    	// cache service and a playlist.
    	super.onCreateContextMenu(menu, view, menuInfo);
    	
    	if (menu == null) {
    		return;
    	}
    	
    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	
    	if (cacheService != null) {
    		if (playlist != null) {
	    		final AudioItem item = playlist.getItem(trackIndex);
	    		
	        	final boolean downloadable = (item != null) && item.isRemote() && !cacheService.hasFile(getCurrentFile());
	    		
	    		// Remote, uncached items get download, cancel, stream, pause and stop entries;
	    		// every other item gets play, pause and stop.
	    		if (downloadable) {
			        if ((downloadEnabled) && canDownload(getCurrentFile())) {
			    		addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
			    		addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
			        }
			    		
			        if (isQueuedOrDownloading(getCurrentFile())) {
			    		addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
			        }
			    		
		    		final CacheStatus cacheStatus = (cacheService != null) ? cacheService.getStatus(getCurrentFile()) : null;
		    		// Stream is offered unless the file is already streaming, downloading,
		    		// downloaded, playing or paused.
		    		final boolean showStream = (cacheService != null) && (cacheStatus != CacheStatus.STREAMING) && (cacheStatus != CacheStatus.DOWNLOADING) && (cacheStatus != CacheStatus.DOWNLOADED) && (cacheStatus != CacheStatus.PLAYING) && (cacheStatus != CacheStatus.PAUSED);
		        	if (showStream) {
		        		addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
		        	}
	    		
					// Pause
	    			if (isPlayingThisTrack() && audioService.isPlaying()) {
		    			addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
	    			}
	    			
					// Stop
					if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
	    	    		addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
	    		} else {
	    			if (audioService == null) {
						if (!isPlayingThisTrack() || !audioService.isPlaying()) {
		    	    		addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
						}
	    				
	    			} else {
	    				if (!isPlayingThisTrack() || !audioService.isPlaying()) {
		    	    		addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
	    				}
		    			
			    		// Pause
			    		if (isPlayingThisTrack() && audioService.isPlaying()) {
			    			addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
			    		}
			    		
			    		// Stop
						if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
		    	    		addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
						}
	    			}
	    		}

	            // Rewind
				if ((seekBar != null) && (seekBar.getProgress() > 0)) {
					addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
				}
	    		
	    		// Deletable
				if (cacheService.hasFile(getCurrentFile())) {
    	    		addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
				}
    		}
    	}
    }


	@SuppressWarnings({"MagicMethod"})
    @Override 
    public boolean onContextItemSelected(final MenuItem item) {
    	// Download and play, Stream and Play break out of the switch and log a Play event before
    	// returning true; the other cases return at once.
    	switch (item.getItemId()) {
	        case 11: { // Download and play
	    		if (cacheService != null) {
	        		cacheService.download(getCurrentFile(), false, true);
	    		} else {
	    			final Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
					startService(intent);
	    		}
	    		break;
	        }
	        
	        case 12: { // Download in the background
	    		if (cacheService != null) {
		        	cacheService.download(getCurrentFile(), false, false);
	    		} else {
	    			final Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
					startService(intent);
	    		}
	            return true;
	        }
	        
	        case 13: { // Cancel download
	    		if (cacheService != null) {
	        		cacheService.cancelDownload(getCurrentFile());
	    		}
	            return true;
	        }
	        
	        case 14: // Stream
	        	playTrack(PlayMode.STREAM);
	        	break;
	        
	        case 15: // Play
	    		playTrack(playMode);
	    		break;

	        case 16: { // Pause
	    		if (isPlayingThisTrack()) {
	    			pausePlayback();
	    		}
	    		return true;
	    	}

	        case 17: { // Stop
	    		if (isPlayingThisPlaylist()) {
	        		final Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	        		startService(intent);
	    		}
	    		return true;
	    	}
	        
	        case 18: { // Rewind
	        	if (isPlayingThisPlaylist()) {
	        		audioService.seekTo(0);
			        if (cacheService != null && (playlist != null)) {
			        	final AudioItem currentItem = playlist.getCurrentItem();
			        	if (currentItem != null) {
	        				cacheService.setSize(currentItem.uri, 0);
			        	}
			        }
	            
			        if (getSeekBar() != null) {
			        	if (isPlayingThisTrack()) {
	        				seekBar.setProgress(0);
							setCurrentTime("0:00");
			        	}
			        }
	        	}

	            return true;
	        }
	        
	        case 19: { // Delete
	    		if (cacheService != null) {
	    			cacheService.deleteItem(getCurrentFile());
	    		} else {
	    			final Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
					startService(intent);
	    		}
	            return true;
	        }

	        default:
	        	return super.onContextItemSelected(item);
        }
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast31764");
		return true;
    }
    
	/**
	 * Callback to apply Swatch colors once the swatch is ready
	 */
	@Override 
	@SuppressWarnings({"FeatureEnvy", "MagicNumber"})
	protected void onToolbarSwatchReady(final int swatch, final int textColor) {
		// A swatch of -1 leaves the control and header backgrounds unchanged. The text color
		// always goes to applyColors, where -1 selects the theme color.
		if (swatch != -1) {
			swatchColor = swatch;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
			
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		
		applyColors(textColor);
	}
	
    @Override 
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    	// Loads the content ad into the same layout that onCreate uses.
    	AdLoader.loadAd(this, contentAdLayout);
    }
    
    @Override 
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// Sets the toolbar title
        setToolbarTitle(R.string.Podcast31764_activity_title);

    	final ViewStub stub = (ViewStub) findViewById(R.id.music_controls); // get the reference of ViewStub
		if (stub != null) {
	    	stub.setLayoutResource(R.layout.episode_controls); // set the layout
	    	// With NO_ID the inflated controls keep the id from their own layout instead of taking
	    	// the stub's.
	    	stub.setInflatedId(View.NO_ID);
		
			final View inflatedView = stub.inflate(); // inflate the layout of ViewStub
	
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
        
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the buttons view opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
            registerForContextMenu(buttonsView);
		}

        if (analyticsId == -1) {
        	// Resolved once per instance; -1 means not yet looked up.
        	analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev295341.app794002.Podcast31764");
        }

		if (savedInstanceState != null) {
			// Restores the shown track. It is drawn here only if a playlist already exists;
			// otherwise onStart draws it after loading one.
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) &&
				(trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}
		
		if ((playlist != null) && (trackIndex == -1)) {
			final Intent intent = getIntent();
        	if (intent != null) {
        		int track = intent.getIntExtra("TRACK_INDEX", -1);
           		playlist = Podcast31764_PlaylistManager.getCurrentPlaylist();
   	            showTrack(track);
			}
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 selects the toolbar theme colors until a swatch arrives through onToolbarSwatchReady.
        applyColors(-1);
    }

	@Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
  
    	// Read back in onCreate, so the same episode shows after the activity is recreated.
    	savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
    	// A new intent keeps the current playlist unless the manager supplies one, and switches
    	// the shown track only when TRACK_INDEX is present.
    	if (intent != null) {
    		// Stored, so later getIntent calls, such as in onStart, read this intent.
    		setIntent(intent);
    		
    		final Playlist newPlaylist = Podcast31764_PlaylistManager.getCurrentPlaylist();
    		if (newPlaylist != null) {
    			playlist = newPlaylist;
    		}
    		
    		int track = intent.getIntExtra("TRACK_INDEX", -1);
    		
    		if (track != -1) {
    			showTrack(track);
    		}
    	}
    }

    @Override 
    protected void onStart() {
        super.onStart();
        
        // The playlist comes from Podcast31764_PlaylistManager when none is held. A saved
        // trackIndex takes precedence over the intent's TRACK_INDEX.
        if (playlist == null) {
        	playlist = Podcast31764_PlaylistManager.getCurrentPlaylist();
    		playlist = Podcast31764_PlaylistManager.getCurrentPlaylist();
        }
        
        if (playlist != null) {
        	if (trackIndex != -1) {
				showTrack(trackIndex);
        	} else {
				final Intent intent = getIntent();
	        	if (intent != null) {
	        		int track = intent.getIntExtra("TRACK_INDEX", -1);
	        		if (track != -1) {
			            showTrack(track);
	        		}
				}
        	}
        }
	    
        // Read again on every start, so a change made in PodcastPreferences applies on return.
        playMode = PodcastPreferences.getPlayMode(this);
        
        // Each bind is skipped while one is pending or done; the START action and player type
        // travel in the bind intent.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
    		final Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheBound && !cacheBinding) {
        	cacheBinding = true;
    		final Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    		bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Receivers are registered here and unregistered in onStop, so the screen follows
        // broadcasts only while it is started.
        if (audioReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev295341.app794002.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
	        	registerReceiver(audioReceiver, filter);
	        }
        }

        if (downloaderReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app794002.FileDownloader.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS");
	        intentFilter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED");
	        intentFilter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null) {
	        	registerReceiver(downloaderReceiver, intentFilter);
	        }
        }
        
        if (cacheReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
	        intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
	        intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING");
	        intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
	        intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
	        intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
	        intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        cacheReceiver = new AudioCacheServiceReceiver();
	        if (cacheReceiver != null) {
	        	registerReceiver(cacheReceiver, intentFilter);
	        }
        }

        // Update the seek bar and current time for the current track
        updateSeekBar();
	}
    
    @Override protected void onResume() {
        super.onResume();
    }
    
    @Override protected void onPause() {
        super.onPause();
    }
    
    @Override protected void onDestroy() {
        stopBlink();
        super.onDestroy();
    }
    
    @Override protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override protected void onStop() {
        super.onStop();

        // The cache state is saved to this podcast's file, through the bound service or, when
        // there is none, through a SAVE_CACHE intent.
        if (cacheService != null) {
    		cacheService.startSave("Podcast31764" + "_cache.dat");
        } else {
			final Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev295341.app794002.extra.FILENAME", "Podcast31764" + "_cache.dat");
            startService(intent);
        }
        
        // A pending bind is unbound too, and every flag and reference is cleared, so the next
        // onStart binds afresh.
        if (audioBound || audioBinding) {
        	unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        
        if (cacheBound || cacheBinding) {
        	unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        
        if (audioReceiver != null) {
	        unregisterReceiver(audioReceiver);
	        audioReceiver = null;
        }

        if (downloaderReceiver != null) {
	        unregisterReceiver(downloaderReceiver);
	        downloaderReceiver = null;
        }
        
        if (cacheReceiver != null) {
	        unregisterReceiver(cacheReceiver);
	        cacheReceiver = null;
        }
        
        // The cached views are dropped and looked up again on next use.
        statusText = null;
        
        seekBar = null;
    }

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
}
