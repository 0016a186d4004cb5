/*
 * Shows one episode of a podcast playlist (title, date, description, saved position and play/pause
 * controls) and drives playback and caching through two bound services. onStart binds AudioService
 * and AudioCacheService and registers three broadcast receivers; onStop saves the cache, unbinds
 * and unregisters them, so the service fields are null whenever the screen is stopped. The shown
 * episode is trackIndex into playlist, and getCurrentFile turns it into the URI that every
 * receiver compares against incoming broadcasts. Receivers update the status text, seek bar,
 * blinking time and options menu, while clicks and menus start playback or downloads by intents or
 * direct service calls.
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
import android.text.TextUtils;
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

import com.mivorio.dev295341.app794002.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Activity for a single episode; every piece of screen state is derived from playlist plus
 * trackIndex, and the service fields are only valid between onServiceConnected and onStop.
 */
public class Podcast31763_Episode extends MivorioActivity
{
	// Context menu item ids
	private static final int DownloadCurrentAndPlay = 11;
	/**
	 * These ids live only in this activity's context menu: addMenuItem checks them to avoid
	 * duplicates and onContextItemSelected switches on them, passing any other id to the
	 * superclass.
	 */
	private static final int DownloadCurrentWithFeedback = 12;
	private static final int CancelDownloadCurrent = 13;
	private static final int StreamCurrentWithFeedback = 14;
	private static final int PlayCurrentWithFeedback = 15;
	private static final int PauseCurrent = 16;
	private static final int StopCurrent = 17;
	private static final int RewindCurrent = 18;
	private static final int DeleteCurrent = 19;

	/**
	 * Static, so it is shared by every instance; it gates the download entries in both the context
	 * menu and onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared checker used by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getActivityIndex, and showTrack
	 * uses it to name the analytics event.
	 */
	int themeColor = -1;
	/**
	 * Set from the vibrant swatch in onToolbarSwatchReady and used as the background of the
	 * controls and header.
	 */
	private int toolbarColor;

	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, so every toggle of these
	 * items checks for null first.
	 */
	private MenuItem gotoItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * View references are looked up lazily; onStop clears statusText and seekBar so they are found
	 * again after a restart.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
	 * null field means not registered.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioCacheService cacheService;
	/**
	 * cacheBound is set in onServiceConnected; cacheBindPending is set before bindService so
	 * onStart does not bind twice while the connection is still on its way.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;

	/**
	 * Listens for the file downloader's progress, cancel and error broadcasts.
	 */
	private FileDownloaderReceiver downloaderReceiver;

	private AudioServiceReceiver audioReceiver;
	private AudioService audioService;
	/**
	 * Same bound/pending pair as the cache service, for the audio service connection.
	 */
	private boolean serviceBound;
	private boolean serviceBindPending;

	/**
	 * -1 means no episode is shown; showTrack assigns it only once the playlist has an item at the
	 * index, and it is saved under "Track" across restarts.
	 */
	private int trackIndex = -1;
	/**
	 * Comes from Podcast31763_PlaylistManager, and may be replaced by the service's own instance
	 * in onServiceConnected.
	 */
	private Playlist playlist;

	/**
	 * Decides in onCreateOptionsMenu whether the share item is shown as an icon or removed.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Default mode; onStart overwrites it from PodcastPreferences each time the screen becomes
	 * visible.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Bound to the thread that constructs the activity, so the delayed status restore after a
	 * delete runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Fallback tint for the controls, replaced by applyThemeColor.
	 */
	private int tintColor = 0xdfffffff;

	/**
	 * Toggled on each blinker run to alternate the current time text between visible and
	 * invisible.
	 */
	private boolean blinkOn;

	/**
	 * Inflates the controls, wires click and long-press on the play, pause and container views,
	 * and restores the saved track index; onStart then loads the playlist and calls showTrack with
	 * that index.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast31763_activity_title);

		// Inflate the playback controls
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is replaced by the episode_controls layout; if inflation yields nothing the
		// stub is hidden so it takes no space.
		if ((viewStub != null))
		{
			viewStub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated view keeps the id declared in its own layout and
			// the findViewById lookups below can reach it.
			viewStub.setInflatedId(-1);

			View viewNull = viewStub.inflate();

			if (viewNull == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Set up the play button
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		// registerForContextMenu makes a long press on the button open onCreateContextMenu with
		// the play options.
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		// Set up the pause button
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		// Set up the buttons
		if (buttonsView == null)
		{
			buttonsView = (View)findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// Resolved only once per instance; the -1 sentinel keeps a later value from being
		// overwritten.
		if (themeColor == -1)
		{
			themeColor = AppUtils.getActivityIndex(this, "com.mivorio.dev295341.app794002.Podcast31763");
		} //if (themeColor == -1)

		// Restore the saved track
		if (savedInstanceState != null)
		{
			// Read back from the key written in onSaveInstanceState; without a saved value getInt
			// returns 0.
			trackIndex = savedInstanceState.getInt("Track");

			if ((playlist != null) && (trackIndex != -1))
			{
				showTrack(trackIndex);
			}
		} //if (savedInstanceState != null)

		// The intent's TRACK_INDEX is used only when no saved index was restored.
		if ((playlist != null) && (trackIndex == -1))
		{
			Intent intent = this.getIntent();

			if (intent != null)
			{
				// This local shadows the trackIndex field; showTrack writes the field only if the
				// index has an item.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast31763_PlaylistManager.getLoadedPlaylist();
				showTrack(trackIndex);
			}
		}

		// Ads go into the content ad layout; onDelayedAdLoad repeats this into the same layout.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		// Volume keys adjust the music stream while this screen is in front, even when nothing
		// plays.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyThemeColor to derive the tint from the toolbar theme attribute.
		applyThemeColor(-1);
	}

	/**
	 * Called by the base class for a later ad load; it reuses the same container as onCreate.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// The blink timer runs while paused; it is stopped so it does not outlive the screen.
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		} //if (blinkTimer != null)
		super.onDestroy();
	}

	/**
	 * The key "Track" pairs with the getInt in onCreate; trackIndex may be -1 if nothing was
	 * shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		// Save the current activity's properties in case of shutdown
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Lazy lookup; returns null if the layout has no seekbar, and callers check that before using
	 * the field directly.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	} //getSeekBar

	/**
	 * The cache service's status wins unless it is NONE or the service is unbound. Example: while
	 * playing, a cached file reporting DOWNLOADED shows DOWNLOADED; a file reporting NONE shows
	 * the PLAYING fallback.
	 */
	private CacheStatus getCacheStatus(String file, CacheStatus fallback)
	{
		CacheStatus cacheStatus = CacheStatus.NONE;

		if (cacheService != null)
		{
			cacheStatus = cacheService.getStatus(file);
		} //if (cacheService != null)

		// NONE is treated as "no information", never as a status to display.
		if (cacheStatus != CacheStatus.NONE)
		{
			return cacheStatus;
		} //if (cacheStatus != CacheStatus.NONE)

		return fallback;
	} //getCacheStatus

	/**
	 * Tints the play and pause icons and the five text views with one color, looking each view up
	 * by id on every call.
	 */
	private void applyThemeColor(int color)
	{
		// With -1 the color comes from the toolbar theme; if the theme attribute is missing
		// (resource id 0) tintColor keeps its previous value.
		if (color == -1)
		{
			int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (themeRes != 0)
			{
				color = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, themeRes));
				tintColor = color;
			} //if (themeRes != 0)
		} //if (color == -1)
		else
		{
			tintColor = color;
		}

		ImageView buttonView = (ImageView)findViewById(R.id.play);

		if (buttonView != null)
		{
			// SRC_IN keeps the icon's shape and replaces its pixels with the tint color.
			buttonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		buttonView = (ImageView)findViewById(R.id.pause);

		if (buttonView != null)
		{
			buttonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		textView = (TextView)findViewById(R.id.status_text);

		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		textView = (TextView)findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		textView = (TextView)findViewById(R.id.track_text);

		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		textView = (TextView)findViewById(R.id.date_text);

		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
	}

	/**
	 * Callback with colors picked from the toolbar image; -1 in either argument means no swatch of
	 * that kind.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantSwatchId, int mutedSwatchId)
	{
		// Without a vibrant swatch the backgrounds are left unchanged.
		if (vibrantSwatchId != -1)
		{
			toolbarColor = vibrantSwatchId;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}

			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		} //if (vibrantSwatchId != -1)

		// A -1 muted swatch falls back to the theme-derived tint inside applyThemeColor.
		applyThemeColor(mutedSwatchId);
	} //onToolbarSwatchReady

	/**
	 * Sends the command and makes sure the activity is bound to AudioService.
	 */
	private void startAndBind(Intent intent)
	{
		// startService keeps the service running after onStop unbinds it, so playback outlives the
		// screen.
		this.startService(intent);

		// When not yet bound, onServiceConnected will refresh the seek bar once the binding
		// arrives.
		if (!serviceBound)
		{
			serviceBindPending = true;
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		} //if (!serviceBound)
		else
		{
			// Already bound, so no connection callback follows; the seek bar is refreshed here
			// instead.
			refreshSeekBar();
		}
	}

	/**
	 * Turns AudioService broadcasts into updates of this screen; inner class, so it reads the
	 * activity's fields at the time each broadcast arrives.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// A state change is applied only when the player type is 2, the service's current item
			// is this playlist's current item, and that index equals the shown trackIndex.
			if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action))
			{
				String extra = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev295341.app794002.extra.CURRENT_ITEM");

				// Example: the service plays index 3 of this playlist while index 5 is shown; the
				// index check fails and the else branch resets this screen's controls.
				if ((playerType == 2) && (playlist != null) && (currentItem != null)
					 && (playlist.getCurrentIndex() == trackIndex) && (currentItem.isSameAs(playlist.getCurrentItem())))
				{
					// PlaybackState.valueOf throws if the STATE extra is missing or is not a
					// constant name.
					onPlaybackStateChanged(AudioService.PlaybackState.valueOf(extra));

					if (AudioService.PlaybackState.valueOf(extra) == AudioService.PlaybackState.Playing)
					{
						updateGotoItem();
					} //if (AudioService.PlaybackState.valueOf(extra) == AudioService.PlaybackState.Playing)
				} //if ((playerType == 2) && (playlist != null) && (currentItem != null)
				else
				{
					// Broadcasts for another track or player leave this episode idle: position
					// zero, play button shown, time text made visible.
					resetSeekBar();
					setPlaybackControlsHidden();
					startBlink();
				} //else
			} //if STATE_CHANGED
			else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action))
			{
				// Positions of other files are ignored by comparing the FILE extra with the shown
				// track's URI.
				String file = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");

				if (isCurrentTrack(file))
				{
					int position = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}

					// The position is also written into the cache entry's size slot, which
					// restoreDownloadProgress and refreshSeekBar read back as the saved position.
					if (cacheService != null)
					{
						cacheService.setSize(file, position);
					}
				} //if (isCurrentTrack(file))
			} //else if POSITION_CHANGED
			else if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Nothing to update
			} //else if NOW_PLAYING_TEXT_CHANGED
			else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action))
				{
					// The local shadows the field, hence the qualified
					// Podcast31763_Episode.this.trackIndex in the check below.
					int trackIndex = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", -1);

					// An unchanged index, or one from another playlist, is ignored. showTrack
					// rebuilds the whole screen and logs a "Show Track" event on every call.
					if (isPlaylistPlaying() && (trackIndex != Podcast31763_Episode.this.trackIndex))
					{
						showTrack(trackIndex);
					}
				} //else if TRACK_CHANGED
			else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action))
				{
					// Any audio error shows the ERROR label while the service is bound, without
					// checking which track failed.
					AudioService audioService = Podcast31763_Episode.this.audioService;
					if (audioService != null)
					{
						setCacheStatusText(CacheStatus.ERROR);
					}
				} //else if ERROR
		} //public void onReceive(Context context, Intent intent)
	} //AudioServiceReceiver

	/**
	 * Maps a service state onto the controls: pause button and live seek bar while Playing,
	 * blinking time while Paused, reset on Stopped, buffering text while Preparing.
	 */
	private void onPlaybackStateChanged(AudioService.PlaybackState playbackState)
	{
		// Only Playing shows the pause button; every other state, including ones not handled
		// below, shows play.
		setPlaybackControlsVisible(playbackState == AudioService.PlaybackState.Playing);

		if (playbackState == AudioService.PlaybackState.Playing)
		{
			refreshSeekBar();
			startBlink();
			CacheStatus cacheStatus = getCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
			setCacheStatusText(cacheStatus);
		} //if (playbackState == AudioService.PlaybackState.Playing)
		else if (playbackState == AudioService.PlaybackState.Paused)
			{
				// stopBlink starts the blink timer, so the elapsed time flashes while paused.
				stopBlink();
				setCacheStatusText(CacheStatus.PAUSED);
			}
			else if (playbackState == AudioService.PlaybackState.Stopped)
				{
					// Stopped clears the position on screen and shows the cache status, or
					// nothing, since setCacheStatusText blanks STOPPED.
					resetSeekBar();
					startBlink();
					CacheStatus cacheStatus = getCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
					setCacheStatusText(cacheStatus);
				}
				else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						// Buffering is shown only for remote items that the cache does not hold;
						// cached or local files prepare without that text.
						startBlink();

						if ((playlist != null) && (playlist.getItem(trackIndex) != null)
							 && (playlist.getItem(trackIndex).isRemote()))
						{
							if ((cacheService == null) || (!cacheService.hasFile(playlist.getItem(trackIndex).uri)))
							{
								setStatusText(getString(R.string.buffering));
							}
						}
					}
	} //onPlaybackStateChanged

	/**
	 * Turns AudioCacheService broadcasts into status text, progress and menu changes; each branch
	 * acts only on the shown episode's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");

				// LOADED concerns a whole cache file, so only this activity's own cache file name
				// triggers a menu refresh.
				if ((cacheFile != null) && (cacheFile.equals("Podcast31763_cache.dat")))
				{
					updateCacheMenuItems();
				}
			} //if LOADED
			else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING".equals(action))
				{
					String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");

					// An empty or missing FROM_URI is rejected first; then only the shown
					// episode's downloads update this screen.
					if ((fromUri != null) && (fromUri.length() > 0))
					{
						if (fromUri.equals(getCurrentFile()))
						{
							updateCacheMenuItems();
						}
					}
				} //else if DOWNLOADING
			else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action) || ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
				{
					String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");

					if ((fromUri != null) && (fromUri.length() > 0))
					{
						if (fromUri.equals(getCurrentFile()))
						{
							hideDownloadProgress();
							updateCacheMenuItems();

							// AUTOPLAY comes from the download-and-play path. Playback starts for
							// the shown track, which matched fromUri above, from its saved position.
							if (intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false))
							{
								// PLAY command for the shown track, built the same way as in
								// startPlayback.
								Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

								setCacheStatusText(CacheStatus.PLAYING);
								// Persists PLAYING, together with the live position when the
								// service is already on this track.
								saveCacheStatus(fromUri, CacheStatus.PLAYING);

								// Set up the intent extras to be passed to the service
								playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
								// The SEEK_TO value is the position saved in the cache, which
								// startPlayback stored with setSize before starting a
								// download-and-play; without the cache service the extra is left
								// out.
								if (cacheService != null) playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", cacheService.getSize(fromUri));

								// Start the service
								startAndBind(playIntent);
							} //if AUTOPLAY
							else
							{
								// A plain download ends with the DOWNLOADED label, stored in the
								// cache as well.
								setCacheStatusText(CacheStatus.DOWNLOADED);
								saveCacheStatus(fromUri, CacheStatus.DOWNLOADED);
							}
						} //if (fromUri.equals(getCurrentFile()))
					}
				} //else if DOWNLOADED || ALREADY_IN_CACHE
			else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action))
				{
					final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");

					if ((fromUri != null) && (fromUri.length() > 0))
					{
						if (fromUri.equals(getCurrentFile()))
						{
							// The deleted message stays for 4500 ms; the runnable then recomputes
							// the label from the live state.
							setStatusText(context.getString(R.string.status_deleted));

							if (handler != null)
							{
								// The runnable reads the service fields when it runs, so if onStop
								// has nulled both services in the meantime it only refreshes the
								// menu items, which then hides them.
								handler.postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										// Playing and paused states take priority over the cache's
										// own status for the deleted file.
										if (audioService != null)
										{
											if (audioService.isPlaying())
											{
												setCacheStatusText(CacheStatus.PLAYING);
											} //if (audioService.isPlaying())
											else if (audioService.isPaused())
											{
												setCacheStatusText(CacheStatus.PAUSED);
											} //else if (audioService.isPaused())
											else if (cacheService != null)
											{
												setCacheStatusText(cacheService.getStatus(getCurrentFile()));
											}
										} //if (audioService != null)
										else if (cacheService != null)
										{
											setCacheStatusText(cacheService.getStatus(getCurrentFile()));
										} //else if (cacheService != null)

										updateCacheMenuItems();
									}
								}, 4500);
							} //if (handler != null)

							// The toast gives the deletion a second, longer-lived notice besides
							// the status text.
							String msg = context.getString(R.string.downloaded_file_deleted);
							Toast.makeText(Podcast31763_Episode.this, msg, Toast.LENGTH_LONG).show();
						}
					}
				} //else if DELETED
			else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action))
				{
					// A cancelled cache download shows CANCELLED and re-enables the download menu
					// entry through updateCacheMenuItems.
					String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");

					if ((fromUri != null) && (fromUri.length() > 0))
					{
						if (fromUri.equals(getCurrentFile()))
						{
							setCacheStatusText(CacheStatus.CANCELLED);
							updateCacheMenuItems();
						}
					}
				} //else if CANCELLED
			else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action))
				{
					String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");

					if ((fromUri != null) && (fromUri.length() > 0))
					{
						if (fromUri.equals(getCurrentFile()))
						{
							// A non-empty error message is shown through the error_message format;
							// otherwise the generic ERROR label is used.
							String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
							if ((errorMessage != null) && (errorMessage.length() > 0))
							{
								setStatusText(context.getString(R.string.error_message, errorMessage));
							} //if ((errorMessage != null) && (errorMessage.length() > 0))
							else
							{
								setCacheStatusText(CacheStatus.ERROR);
							}

							updateCacheMenuItems();
						} //if (fromUri.equals(getCurrentFile()))
					}
				} //else if ERROR
			else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action))
				{
					String statusCacheFile = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");

					if ((statusCacheFile != null) && (statusCacheFile.length() > 0))
					{
						if (statusCacheFile.equals(getCurrentFile()))
						{
							String status = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATUS");

							if (status != null)
							{
								// CacheStatus.valueOf throws if the STATUS extra is not one of the
								// enum's names.
								CacheStatus statusId = CacheStatus.valueOf(status);
								setCacheStatusText(statusId);
								updateCacheMenuItems();
							}
						}
					}
				} //else if STATUS_CHANGE
		} //public void onReceive(Context context, Intent intent)
	} //class AudioCacheServiceReceiver

	/**
	 * Handles the file downloader's progress, cancel and error broadcasts for the shown episode.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFile()))
					{
						// Both counts default to 0 when the extras are absent.
						long progressBytes = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.TOTAL_BYTES", 0);

						// A total of 0 means the size is unknown, so only the bytes so far are
						// shown and the progress bar is not updated.
						if (totalBytes > 0)
						{
							setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							// Both byte counts go through toProgressValue into the ints the
							// ProgressBar takes; updateDownloadProgress hides the bar once
							// progress reaches the maximum.
							updateDownloadProgress(TimeFormatter.toProgressValue(progressBytes), TimeFormatter.toProgressValue(totalBytes));
						} // if (totalBytes > 0)
						else
						{
							setStatusText(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						} //else

						// Progress means a download is running, so the menu switches from download
						// to cancel where applicable.
						updateCacheMenuItems();
					} //if (fromUri.equals(getCurrentFile()))
				} //if ((fromUri != null) && (fromUri.length() > 0))
			} //if PROGRESS
			else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED".equals(action))
				{
					String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");

					if ((fromUri != null) && (fromUri.length() > 0))
					{
						if (fromUri.equals(getCurrentFile()))
						{
							setCacheStatusText(CacheStatus.CANCELLED);
							hideDownloadProgress();
							updateCacheMenuItems();
						}
					}
				} //else if CANCELLED
			else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR".equals(action))
				{
					String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");

					if ((fromUri != null) && (fromUri.length() > 0))
					{
						if (fromUri.equals(getCurrentFile()))
						{
							String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
							if ((errorMessage != null) && (errorMessage.length() > 0))
							{
								setStatusText(context.getString(R.string.error_message, errorMessage));
							} //if ((errorMessage != null) && (errorMessage.length() > 0))
							else
							{
								setCacheStatusText(CacheStatus.ERROR);
							}

							hideDownloadProgress();
							updateCacheMenuItems();
						} //if (fromUri.equals(getCurrentFile()))
					}
				} //else if ERROR
		} //public void onReceive(Context context, Intent intent)
	} //FileDownloaderReceiver

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The layout must contain the ids this class looks up; missing views are skipped by the null
	 * checks.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Several branches of onCreateContextMenu can add the same id (Play, Pause, Stop); findItem
	 * keeps each entry to one copy.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId)
	{
		// Group 0 and order 0 for every item, so entries appear in the order they are added.
		if (menu.findItem(itemId) == null)
		{
			menu.add(0, itemId, 0, titleId);
		} //(menu.findItem(itemId) == null)
	}

	/**
	 * Builds the long-press menu from the cache and playback state of the shown episode; only the
	 * header title appears while the cache service or playlist is missing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
		{
			return;
		} //if (menu == null)

		// The title is set before the early returns, so even an empty menu has its header.
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService == null)
		{
			return;
		} //if (cacheService == null)

		if (playlist == null)
		{
			return;
		} //if (playlist == null)

		AudioItem item = playlist.getItem(trackIndex);

		// Playback choices apply when there is no item, the item is not remote, or the cache
		// already holds the file; remote files not yet cached get download and stream choices
		// instead.
		if ((item == null) || (!item.isRemote()) || (cacheService.hasFile(getCurrentFile())))
		{
			// With no audio service isCurrentTrackActive returns false, so the condition below
			// short-circuits before audioService is touched and Play is added.
			if (audioService == null)
			{
				if (!isCurrentTrackActive() || !audioService.isPlaying())
				{
					addMenuItem(menu, PlayCurrentWithFeedback, R.string.audio_context_menu_play);
				}
			} //if (audioService == null)
			else
			{
				// Add the "Play" option
				if (!isCurrentTrackActive() || !audioService.isPlaying())
				{
					// Play is offered unless this track is the service's active one and currently
					// playing.
					addMenuItem(menu, PlayCurrentWithFeedback, R.string.audio_context_menu_play);
				} //if (!isCurrentTrackActive() || !audioService.isPlaying())

				// Pause needs this track to be active and playing; Stop also accepts paused.
				if (isCurrentTrackActive() && audioService.isPlaying())
				{
					addMenuItem(menu, PauseCurrent, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackActive()
						&& (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, StopCurrent, R.string.audio_context_menu_stop);
				}
			} //else
		} //if ((item == null) || (!item.isRemote()) || (cacheService.isCached(getCurrentFile())))
		else
		{
			// Add the "Download" option(s) where applicable
			if (this.downloadEnabled && isDownloadable(getCurrentFile()))
			{
				addMenuItem(menu, DownloadCurrentAndPlay, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, DownloadCurrentWithFeedback, R.string.audio_context_menu_download);
			} //if (this.downloadEnabled && isDownloadable(getCurrentFile()))

			// Add the "Cancel Download" option, if applicable
			if (isQueued(getCurrentFile()))
			{
				// Cancel is offered while the file is QUEUED or DOWNLOADING.
				addMenuItem(menu, CancelDownloadCurrent, R.string.audio_context_menu_cancel_download);
			} //if (isQueued(getCurrentFile()))

			// Add the "Stream" option, unless the track is already streaming, downloading, downloaded or playing
			CacheStatus cacheStatus = cacheService != null ? cacheService.getStatus(getCurrentFile()) : CacheStatus.NONE;
			// Stream is hidden for STREAMING, DOWNLOADING, DOWNLOADED, PLAYING and PAUSED; any
			// other status, such as NONE or ERROR, offers it.
			boolean showStream = ((cacheStatus != CacheStatus.STREAMING) && (cacheStatus != CacheStatus.DOWNLOADING) &&
					(cacheStatus != CacheStatus.DOWNLOADED) && (cacheStatus != CacheStatus.PLAYING) && (cacheStatus != CacheStatus.PAUSED));
			if (showStream)
			{
				addMenuItem(menu, StreamCurrentWithFeedback, R.string.audio_context_menu_stream);
			} //if (showStream)

			// Add the "Pause" and "Stop" options, where applicable
			if (isCurrentTrackActive()
				&& audioService.isPlaying())
			{
				// isCurrentTrackActive is checked first, so audioService is only dereferenced when
				// it is bound.
				addMenuItem(menu, PauseCurrent, R.string.audio_context_menu_pause);
			}

			if (isCurrentTrackActive()
				&& (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItem(menu, StopCurrent, R.string.audio_context_menu_stop);
			}
		} //else

		// Add the "Rewind" option, if applicable
		if ((seekBar != null) && (seekBar.getProgress() > 0))
		{
			// Rewind needs a cached seekBar with a position above zero; after onStop the field is
			// null until looked up again.
			addMenuItem(menu, RewindCurrent, R.string.audio_context_menu_rewind);
		} //if ((seekBar != null) && (seekBar.getProgress() > 0))

		// Add the "Delete" option, if applicable
		if ((cacheService.hasFile(getCurrentFile())))
		{
			// Delete is offered whenever the cache holds the file, in either branch above.
			addMenuItem(menu, DeleteCurrent, R.string.audio_context_menu_delete);
		} //if ((cacheService.isCached(getCurrentFile())))
	} //onCreateContextMenu

	/**
	 * Runs the long-press choice; every handled id returns true and unknown ids go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case PlayCurrentWithFeedback:
				// Play uses the preference mode from onStart, while Stream below forces STREAM
				// whatever the preference says.
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast31763");
				break;

			case PauseCurrent:
				// Pause acts only if the service is on the shown track; pausePlayback checks this
				// again.
				if (isCurrentTrackActive())
				{
					pausePlayback();
				}
				break;

			case StopCurrent:
				// Stop goes through a STOP intent to the service and only when the service holds
				// this playlist.
				if (isPlaylistPlaying())
				{
					Intent stopIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null, getApplicationContext(),
							AudioService.class);
					startService(stopIntent);
				}
				break;

			case RewindCurrent:
				if (isPlaylistPlaying())
				{
					// Rewind seeks the service to 0 and clears the saved position of the
					// playlist's current item, which may be a different episode from the one
					// shown.
					audioService.seekTo(0);

					if ((cacheService != null) && (playlist != null))
					{
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null)
						{
							cacheService.setSize(currentItem.uri, 0);
						} //if (currentItem != null)
					}

					// The seek bar is reset only when the shown track is the one playing, so
					// another episode's saved position stays on screen.
					if ((getSeekBar() != null) && (isCurrentTrackActive()))
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;

			case StreamCurrentWithFeedback:
				// Same analytics event as Play, so both paths are counted as a play.
				startPlayback(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast31763");
				break;

			case DownloadCurrentAndPlay:
				// Bound: download with the third argument true, which pairs with the AUTOPLAY
				// extra used when unbound; the DOWNLOADED broadcast with AUTOPLAY then starts
				// playback.
				if (cacheService != null)
				{
					// Download and play when the download is complete
					cacheService.download(getCurrentFile(), false, true);
				} //if (cacheService != null)
				else
				{
					// Ask the cache service to download, then play
					Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
					// AUTOPLAY true is what makes the cache receiver send the PLAY command once
					// the file is downloaded.
					intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
					startService(intent);
				} //else
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast31763");
				break;

			case DownloadCurrentWithFeedback:
				if (cacheService != null)
				{
					cacheService.download(getCurrentFile(), false, false);
				} //if (cacheService != null)
				else
				{
					// Ask the cache service to download
					Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
					startService(intent);
				} //else
				break;

			// Cancel needs the bound cache service; no fallback intent is sent when it is unbound.
			case CancelDownloadCurrent:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				} //if (cacheService != null)
				break;

			// Delete runs directly or through a DELETE intent; the DELETED broadcast then updates
			// the screen.
			case DeleteCurrent:
				if (cacheService != null)
				{
					cacheService.deleteItem(getCurrentFile());
				} //if (cacheService != null)
				else
				{
					// Ask the cache service to delete the file
					Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null,
							this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
					startService(intent);
				} //else
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	} //onContextItemSelected

	/**
	 * Shows play instead of pause and makes a container click start playback.
	 */
	private void setPlaybackControlsHidden()
	{
		setPlaybackControlsVisible(false);
	} //setPlaybackControlsHidden

	/**
	 * Inflates the options menu and keeps the download, cancel, delete and goto items so they can
	 * be toggled later without a new menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is enabled the share item is forced into the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled)
		{
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null)
			{
				// 2 is the value of MenuItem.SHOW_AS_ACTION_ALWAYS.
				shareMenu.setShowAsAction(2);

				if (shareMenu != null)
				{
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			} //if (shareMenu != null)
		} //if (shareMenuEnabled)
		else
		{
			menu.removeItem(R.id.share);
		} //else

		// The base class's three-argument variant finishes the menu setup.
		return super.onCreateOptionsMenu(inflater, menu, true);
	} //onCreateOptionsMenu

	/**
	 * Up navigation availability is decided by the shared ParentChecker with the "material"
	 * argument.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	} //isParentReachable

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	} //getParentClassNamesArray

	/**
	 * finish() runs before the default back handling, so the activity ends even if the superclass
	 * would not finish it.
	 */
	@Override
	public void onBackPressed()
	{
		this.finish();

		super.onBackPressed();
	}

	/**
	 * Handles the toolbar menu; every case returns true, except unknown items, which go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Jumps to the playlist's current index, the track the service moves through when it
			// shares this playlist.
			case R.id.goto_current_track:
				int msgId;

				if (playlist != null)
				{
					// -1 means the playlist has no current track, which leads to the
					// no_current_track toast.
					int playListCurrentTrackIndex = playlist.getCurrentIndex();

					if (playListCurrentTrackIndex != -1)
					{
						showTrack(playListCurrentTrackIndex);
						return true;
					} //if (playListCurrentTrackIndex != -1)
					else
					{
						msgId = R.string.no_current_track;
					}
				} //if (playlist != null)
				else
				{
					msgId = R.string.error_no_playlist;
				}

				// msgId is set on every path that reaches here, as Java's definite assignment
				// requires.
				Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
				return true;

			case R.id.preferences:
				// Returning from preferences runs onStart again, which re-reads the play mode.
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			case R.id.rewind:
				if (isPlaylistPlaying())
				{
					// Same rewind steps as the context menu version.
					audioService.seekTo(0);

					if ((cacheService != null) && (playlist != null))
					{
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null)
						{
							cacheService.setSize(currentItem.uri, 0);
						} //if (currentItem != null)
					}

					if ((getSeekBar() != null) && (isCurrentTrackActive()))
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case R.id.stop:
				if (isPlaylistPlaying())
				{
					Intent stopIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(stopIntent);
					return true;
				}
				return true;

			// The intent variable reused here was declared in the preferences case, since switch
			// cases share one scope.
			case R.id.download:
				if (this.cacheService != null)
				{
					cacheService.download(getCurrentFile(), false, false);
				} //if (cacheService != null)
				else
				{
					// Ask the cache service to download
					intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					// AUTOPLAY false makes the DOWNLOADED broadcast end with the DOWNLOADED label
					// rather than playback.
					intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
					startService(intent);
				} //else
				return true;

			case R.id.cancel_download:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				} //if (cacheService != null)
				return true;

			case R.id.delete:
				if (cacheService != null)
				{
					cacheService.deleteItem(getCurrentFile());
				} //if (cacheService != null)
				else
				{
					// Ask the cache service to delete the file
					intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null,
							this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
					startService(intent);
				} //else
				return true;

			// Builds "title (author, category, date) uri" with absent parts dropped, e.g. only a
			// category gives "title (category) uri", then wraps it with the listening_to string.
			case R.id.share:
				String shareText = "";
				String artistTitle = this.getTitle().toString();

				if (playlist != null)
				{
					AudioItem currentTrack = playlist.getItem(trackIndex);
					if (currentTrack != null)
					{
						String title = currentTrack.title;
						String author = currentTrack.artist;
						String category = currentTrack.album;
						String dateSTring = currentTrack.date;
						String file = currentTrack.uri;

						// TextUtils.isEmpty treats both null and empty as missing.
						boolean hasAuthor = (!TextUtils.isEmpty(author));
						boolean hasCategory = (!TextUtils.isEmpty(category));
						// A date string that DateParser cannot parse counts as absent, so it does
						// not add a comma or parentheses.
						boolean hasDate = (!TextUtils.isEmpty(dateSTring)) && (DateParser.parse(dateSTring) != null);

						shareText = title;

						// Parentheses are added only when at least one of author, category or a
						// parseable date is present.
						if (hasAuthor || hasCategory || hasDate)
						{
							shareText += " (";

							if (hasAuthor)
							{
								shareText += author;

								if (hasCategory)
								{
									shareText += ", " + category;
								} //if (hasCategory)

								if (hasDate)
								{
									Date date = DateParser.parse(dateSTring);
									if (date != null)
									{
										// Dates are formatted by the platform's locale rules,
										// abbreviated, with no time of day.
										shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									} //if (date != null)
								}
							} //if (hasAuthor)
							else if (hasCategory)
								{
									shareText += category;

									if (hasDate)
									{
										Date date = DateParser.parse(dateSTring);
										if (date != null)
										{
											shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										} //if (date != null)
									}
								} //else if (hasCategory)
							else if (hasDate)
							{
								Date date = DateParser.parse(dateSTring);
								if (date != null)
								{
									shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								} //if (date != null)
							}

							// Exactly one of the three branches above ran, so the parentheses
							// always hold something.
							shareText += ")";
						} //if (hasAuthor || hasCategory || hasDate)

						// The URI follows after a space; a null title or uri becomes the text
						// "null" in the string.
						shareText += " ";
						shareText += file;

						// Without an item at trackIndex, the screen title is shared.
						artistTitle = shareText;
					}
				}

				// Create the text message for sending to the recipient
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				// Plain text ACTION_SEND lets the system offer any app that accepts shared text.
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, artistTitle));
				startActivity(sendIntent);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		} //switch (item.getItemId())
	} //onOptionsItemSelected

	/**
	 * Recomputes item visibility each time the menu is prepared; the goto item shows only when the
	 * service plays this playlist on another valid track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoItem != null)
		{
			// Reads the current visibility so setVisible is called only when the value changes.
			boolean hasMenuItem = (gotoItem != null) && (gotoItem.isVisible());
			boolean showMenuItem;

			if (playlist != null && audioService != null)
			{
				boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistCurrentTrackIndex = playlist.getCurrentIndex();
				// Example: the service plays index 4 of this playlist while index 2 is shown, so
				// the goto item appears; with the current index at -1 or at 2 it is hidden.
				showMenuItem = isCurrentPlaylistPlaying && (playlistCurrentTrackIndex != -1) && (playlistCurrentTrackIndex != trackIndex);
			} //if (playlist != null && audioService != null)
			else
			{
				showMenuItem = false;
			}

			if (hasMenuItem != showMenuItem)
			{
				gotoItem.setVisible(showMenuItem);
			} //if (hasMenuItem != showMenuItem)
		} //if (gotoItem != null)

		// Download entries need downloads enabled, a bound cache service and a playlist; otherwise
		// all three are hidden.
		if ((this.downloadEnabled) && (cacheService != null) && (playlist != null))
		{
			String fileName = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Ready to download means a remote item whose file is not yet in the cache.
			boolean readyToDownload = (item != null) && (item.isRemote()) && (!cacheService.hasFile(fileName));

			if (downloadItem != null)
			{
				downloadItem.setVisible(readyToDownload && (isDownloadable(fileName)));
			}

			if (cancelDownloadItem != null)
			{
				// Here cancel uses isQueued, which covers QUEUED and DOWNLOADING, whereas
				// updateCacheMenuItems checks DOWNLOADING only.
				cancelDownloadItem.setVisible(readyToDownload && (isQueued(fileName)));
			}

			if (deleteItem != null)
			{
				// Delete applies only to remote items held in the cache.
				deleteItem.setVisible((item != null) && (item.isRemote()) && (cacheService.hasFile(getCurrentFile())));
			}
		} //if ((downloadEnabled) && (cacheService != null) && (playlist != null))
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		} //else

		return super.onPrepareOptionsMenu(menu);
	} //onPrepareOptionsMenu

	/**
	 * True only when the service is bound, holds the same playlist and its current index is the
	 * shown track.
	 */
	private boolean isCurrentTrackActive()
	{
		return ((audioService != null) && (playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist())) &&
				(audioService.currentTrackIndex == trackIndex));
	} //isCurrentTrackActive

	/**
	 * A new launch while the activity exists; it adopts the manager's loaded playlist if there is
	 * one and shows the requested track.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// setIntent makes later getIntent calls, such as the one in onStart, see the new
			// extras.
			this.setIntent(intent);
			Playlist tmpPlaylist = Podcast31763_PlaylistManager.getLoadedPlaylist();
			if (tmpPlaylist != null)
			{
				playlist = tmpPlaylist;
			} //if (tmpPlaylist != null)
			// -1 means the intent names no track, so the shown episode stays as it is.
			int tmpTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (tmpTrackIndex != -1)
			{
				showTrack(tmpTrackIndex);
			}
		}
	} //onNewIntent

	/**
	 * Loads the playlist, shows the track, then binds both services and registers the receivers
	 * that onStop releases.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read the extras from the intent
		if (playlist == null)
		{
			playlist = Podcast31763_PlaylistManager.getLoadedPlaylist();
			playlist = Podcast31763_PlaylistManager.getLoadedPlaylist();
		}

		// A restored or already shown index takes precedence over the launching intent's
		// TRACK_INDEX.
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				int idx = trackIndex;
				showTrack(idx);
			} //if (trackIndex != -1)
			else
			{
				Intent intent = this.getIntent();
				if (intent != null)
				{
					int idx = intent.getIntExtra("TRACK_INDEX", -1);

					if (idx != -1)
					{
						showTrack(idx);
					}
				} //if (intent != null)
			} //else
		} //if (playlist != null)

		// Reread on each start so changes made in PodcastPreferences apply on return.
		this.playMode = PodcastPreferences.getPlayMode(this);

		// Skipped while bound or while a bind is pending, so repeated starts do not bind twice.
		if (!serviceBound && !serviceBindPending)
		{
			serviceBindPending = true;
			// Bound with the START action and player type 2; BIND_AUTO_CREATE creates the service
			// if it is not running.
			Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} //if (!serviceBound && !serviceBindPending)

		// The cache service binding follows the same pending-flag rule.
		if (!cacheBound && !cacheBindPending)
		{
			cacheBindPending = true;
			Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		} //if (!cacheBound && !cacheBindPending)

		// Register a receiver for audio service broadcasts
		if (audioReceiver == null)
		{
			// Each receiver is created once per start; onStop nulls it, so the next onStart
			// registers a fresh one.
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev295341.app794002.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to each filter; a broadcast must only carry categories
			// that the filter lists.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		} //if (audioReceiver == null)

		// Register a receiver for file downloader broadcasts
		if (downloaderReceiver == null)
		{
			// The downloader filter also lists DOWNLOADED, which FileDownloaderReceiver passes
			// over without any branch.
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerReceiver(downloaderReceiver, filter);
		} //if (downloaderReceiver == null)

		// Register a receiver for audio cache broadcasts
		if (cacheReceiver == null)
		{
			// The cache receiver hears the eight cache actions handled in
			// AudioCacheServiceReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				registerReceiver(cacheReceiver, filter);
		} //if (cacheReceiver == null)

		// After a stop audioService is null here, so this call does nothing until
		// onServiceConnected calls refreshSeekBar again.
		refreshSeekBar();
	} //onStart

	/**
	 * Saves the cache, then releases both services and all three receivers so nothing updates a
	 * screen that is not visible.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the cache state
		if (cacheService != null)
		{
			// The save goes to this activity's own cache file, directly when bound or through a
			// SAVE_CACHE intent otherwise.
			cacheService.startSave("Podcast31763_cache.dat");
		}
		else
		{
			Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev295341.app794002.extra.FILENAME", "Podcast31763_cache.dat");
			startService(intent);
		}

		// A pending bind is unbound too, since bindService already registered the connection.
		if (serviceBound || serviceBindPending)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindPending = false;
			// unbindService does not trigger onServiceDisconnected, so the references and flags
			// are cleared here.
			audioService = null;
		}

		// Same release for the cache service connection.
		if (cacheBound || cacheBindPending)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

		// Receivers registered in onStart must be unregistered here, once each.
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so that the next start looks the views up again.
		statusText = null;
		seekBar = null;
	} //onStop

	/**
	 * Receives the cache service through ServiceBinder, selects this activity's cache file and
	 * shows the shown episode's cache status and saved position.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder)service;

			// The binder hands out a reference whose get() may return null, which the check below
			// covers.
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			if (cacheService != null)
			{
				// Switches to this activity's cache file before any status or position is read.
				cacheService.switchCacheFile("Podcast31763_cache.dat");

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						refreshCacheStatus(currentItem.uri);

						// When the audio service is already playing this exact track,
						// refreshSeekBar supplies the live position instead.
						boolean servicePlaylistIsCurrent = false;
						if ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
								(audioService.currentTrackIndex == trackIndex))
						{
							servicePlaylistIsCurrent = true;
						} //if ((audioService != null) && ...

						// Restore the saved position unless this track is the one being played
						if (!servicePlaylistIsCurrent)
						{
							// Otherwise the position saved in the cache is shown, so a stopped
							// episode resumes where it was left.
							restoreDownloadProgress(currentItem.uri);
						} //if (!servicePlaylistIsCurrent)
					}

					// Menu items depend on the cache, so they are recomputed once it is available.
					updateCacheMenuItems();
				} //if (playlist != null)
			} //if (cacheService != null)
		}

		// Called when the service process is lost, not on unbind; the fields are cleared so calls
		// stop using a dead service.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Shows the cache's label for the given file; without the service the text is left unchanged.
	 */
	private void refreshCacheStatus(String file)
	{
		if (cacheService != null)
		{
			setCacheStatusText(cacheService.getStatus(file));
		} //if (cacheService != null)
	} // refreshCacheStatus

	/**
	 * Labels come from CacheStatus.getLabel; STOPPED and READY show an empty line instead.
	 */
	private void setCacheStatusText(CacheStatus status)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			// Example: DOWNLOADED shows its label, while STOPPED blanks the line.
			if ((status != CacheStatus.STOPPED) && (status != CacheStatus.READY))
			{
				statusText.setText(status.getLabel(this));
			}
			else
			{
				statusText.setText("");
			}
		}
	} // setCacheStatusText

	/**
	 * False without the cache service; otherwise false only for QUEUED, DOWNLOADING, DOWNLOADED
	 * and PLAYING, so an ERROR or CANCELLED file can be downloaded again.
	 */
	private boolean isDownloadable(String fileName)
	{
		if (cacheService == null)
		{
			return false;
		}

		// No download is possible for the following statuses
		CacheStatus cacheStatus = cacheService.getStatus(fileName);
		return cacheStatus != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING
				&& cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING;
	} // isDownloadable

	/**
	 * True only for QUEUED or DOWNLOADING, the states where a download can still be cancelled.
	 */
	private boolean isQueued(String fileName)
	{
		if (cacheService == null)
		{
			return false;
		}

		// The following statuses are okay to cancel
		CacheStatus cacheStatus = cacheService.getStatus(fileName);
		return cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING;
	} // isQueued

	/**
	 * Receives AudioService, shares the playlist with it without interrupting other playback, and
	 * syncs the seek bar and menu.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder)service;

			// If the reference has nothing, serviceBound stays false while serviceBindPending
			// remains set, so onStart does not bind again until onStop clears both.
			audioService = (AudioService)binder.serviceReference.get();
			if (audioService == null)
			{
				return;
			} //if (audioService == null)

			serviceBound = true;

			// The seek bar is refreshed as soon as the service is known, before the playlist is
			// compared.
			refreshSeekBar();

			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one takes this playlist and player type 2
				// at once.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					// Nothing is currently playing, so simply play the given playlist:
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} //if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				else
				{
					// Same playlist: this activity adopts the service's instance, so current index
					// and state are shared.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Use the playlist already loaded in the service
						playlist = servicePlaylist;
					} //if (playlist.isSameAs(servicePlaylist))
					else
					{
						// The play list is different from the one in the service; check if it's playing:
						if (!((servicePlaylist.state == AudioService.PlaybackState.Preparing) ||
								(servicePlaylist.state == AudioService.PlaybackState.Playing) ||
								(servicePlaylist.state == AudioService.PlaybackState.Paused)))
						{
							// The service isn't currently playing. So simply play the desired playlist:
							audioService.setPlaylist(playlist);
							// A different playlist replaces the service's only when that one is
							// not Preparing, Playing or Paused, so other playback is left running.
							audioService.playerType = 2;
						} //if (!(Preparing || Playing || Paused))
					} //else
				} //else

				// Re-runs onPrepareOptionsMenu so the goto item reflects the service's playlist.
				supportInvalidateOptionsMenu();

				if (audioService != null)
				{
					// Paused on the shown track: stopBlink starts the blink timer, matching
					// onPlaybackStateChanged for Paused.
					if ((playlist.getCurrentIndex() == trackIndex)
						&& (audioService.state == AudioService.PlaybackState.Paused))
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if ((currentItem != null) && (currentItem.isSameAs(audioService.getCurrentItem())))
						{
							stopBlink();
						} //if ((currentItem != null) && ...
					}
				} //if (audioService != null)
			} //if (playlist != null)
			else
			{
				// Check whether the service is playing this activity's playlist
				Playlist servicePlaylist = audioService.getPlaylist();

				// With no playlist of its own, the activity adopts the service's non-empty type-2
				// playlist if it belongs to this class.
				if ((servicePlaylist != null) &&
						(servicePlaylist.size() > 0) &&
						(audioService.getPlayerType() == 2))
				{
					// Ownership matches when the playlist's activity class name equals this class
					// name or this class name contains the playlist's owner tag.
					String songAlbumActivityTag = getClass().getName();
					if ((songAlbumActivityTag.equals(servicePlaylist.activityClassName)) ||
							(songAlbumActivityTag.contains(servicePlaylist.ownerTag)))
					{
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					} //if (songAlbumActivityTag matches)
				} //if ((servicePlaylist != null) && (servicePlaylist.size() > 0)...
			} //else
		} //onServiceConnected

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Starts the shown track according to its kind and the play mode; an invalid index or missing
	 * playlist does nothing.
	 */
	private void startPlayback(PlayMode playMode)
	{
		if ((playlist != null) && (this.playlist.isValidIndex(this.trackIndex)))
		{
			Intent playIntent;

			// When bound, the playlist goes to the service directly with caching on, before the
			// PLAY intent arrives.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType =  2;
				audioService.setUseCache(true);
			}

			// Set up the intent to be sent to the service:
			AudioItem item = playlist.getItem(this.trackIndex);

			if (item != null)
			{
				// Local files and assets are both played by a PLAY intent seeking to the seek
				// bar's position.
				if (item.isLocalFile())
				{
					playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
							this.getApplicationContext(), AudioService.class);

					playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", this.trackIndex);
					playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);

					// The seek bar's value, in milliseconds, is also saved as the cache position,
					// so it survives a restart.
					int seekPosition = getSeekPosition();

					playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekPosition);
					if (cacheService != null) cacheService.setSize(item.uri, seekPosition);

					setCacheStatusText(CacheStatus.PLAYING);
					startAndBind(playIntent);
				} //if (item.isLocalFile())
				else if (item.isAsset())
				{
					// Same PLAY command for an asset.
					playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
										this.getApplicationContext(), AudioService.class);

					playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", this.trackIndex);
					playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);

					int seekPosition = getSeekPosition();

					playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekPosition);
					if (cacheService != null) cacheService.setSize(item.uri, seekPosition);

					setCacheStatusText(CacheStatus.PLAYING);
					startAndBind(playIntent);
				} //else if (item.isCachedFile())
				else if (item.type.isLiveStream())
					{
						// Nothing to play
					} // else if (item.isUnavailable())
				else if (item.isRemote())
					{
						// Remote items need the cache service, both to test for a cached copy and
						// to download.
						if (cacheService != null)
						{
							// Already in the cache: play it from there
							if (cacheService.hasFile(item.uri))
							{
								// A cached copy plays from the cache, with no network wait.
								playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
										this.getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", this.trackIndex);
								playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);

								int seekPosition = getSeekPosition();

								playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekPosition);
								cacheService.setSize(item.uri, seekPosition);

								// The label reads STREAMING if the service is still streaming this
								// track, otherwise PLAYING.
								setCacheStatusText(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
										CacheStatus.STREAMING : CacheStatus.PLAYING);
								startAndBind(playIntent);
							} //if (cacheService.isCached(item.uri))
							else
							{
								// STREAM mode plays the remote file at once without waiting for a
								// download.
								if (playMode == PlayMode.STREAM)
								{
									// Playing in streaming mode
									playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
											this.getApplicationContext(), AudioService.class);
									playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", this.trackIndex);
									playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);

									int seekPosition = getSeekPosition();

									playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekPosition);
									cacheService.setSize(item.uri, seekPosition);

									// Shows PLAYING if the service is already playing this track
									// from a local file, else STREAMING.
									setCacheStatusText(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ?
											CacheStatus.PLAYING : CacheStatus.STREAMING);
									startAndBind(playIntent);
								} //if (playMode == PlayMode.STREAM)
								else
								{
									// Playing in download mode
									if (isDownloadable(item.uri))
									{
										// Initiate download and autoplay when complete
										String file = item.uri;

										// Download mode starts a download with autoplay; the
										// DOWNLOADED broadcast later sends PLAY.
										if ((file != null) && (file.length() > 0))
										{
											// Downloads need external storage; without it only a
											// toast appears.
											if (StorageUtils.isExternalStorageAvailable())
											{
												// The seek position saved here is what the cache
												// receiver passes as SEEK_TO once the download
												// finishes.
												cacheService.setSize(item.uri, this.getSeekPosition());

												// A false result from download means the request did
												// not start, which is reported by toast.
												if (!cacheService.download(file, false, true))
												{
													Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
												}
											} //if (StorageUtils.isExternalStorageAvailable())
											else
											{
												Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
											} //else
										} //if ((file != null) && (file.length() > 0))
									} //if (isDownloadable(item.uri))
								} //else
							} //else
						} //if (cacheService != null)
						else
						{
							// Remote playback without a bound cache service is refused with a
							// toast.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						} //else
					} //if (item.isRemote())
			} //if (item != null)
		} //if (this.playlist.isValidIndex(this.trackIndex))
	} //startPlayback

	/**
	 * save cache status and current playing position (if getting playing position is possible)
	 */
	private void saveCacheStatus(String fromUri, CacheStatus status)
	{
		int currentPlayingPosition;

		// A position of -1 means the service is not on this track, so only the status is stored.
		if ((fromUri != null) && (cacheService != null) &&(playlist != null))
		{
			// The live position is saved only when the service is on this track.
			if (isCurrentTrackActive())
			{
				currentPlayingPosition = audioService.getPosition();
			}
			else
			{
				currentPlayingPosition = -1;
			}

			// -1 marks no position, so only the status is written and the stored position is kept.
			if (currentPlayingPosition != -1)
			{
				cacheService.setSizeAndStatus(fromUri, currentPlayingPosition, status);
			}
			else
			{
				cacheService.setStatus(fromUri, status);
			}
		}
	} // saveCacheStatus

	/**
	 * Pauses only when the service plays the shown track, marking the cache entry PAUSED before
	 * the PAUSE intent.
	 */
	private void pausePlayback()
	{
		if (audioService != null)
		{
			boolean isCurrentPlaylistPlaying = ((playlist != null) &&
					(playlist.isSamePlaylist(audioService.getPlaylist())) &&
					(audioService.currentTrackIndex == trackIndex));

			if (isCurrentPlaylistPlaying)
			{
				// The PAUSED status is stored before the intent is sent, so it is already set when
				// the service reacts.
				if (cacheService != null)
				{
					cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
				}

				Intent pauseIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PAUSE", null,
												this.getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		} //if (audioService != null)
	} // pausePlayback

	/**
	 * True when the service holds this playlist, whatever track or state it is in.
	 */
	private boolean isPlaylistPlaying()
	{
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Position in milliseconds from the seek bar, or 0 when the layout has no seek bar.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}

		return 0;
	} // getSeekPosition

	/**
	 * Show or hide the "go to current track" menu item.
	 */
	private void updateGotoItem()
	{
		// Unlike onPrepareOptionsMenu, the menu is invalidated here only when the visibility
		// actually changes.
		if (gotoItem != null)
		{
			boolean hasMenuItem = gotoItem.isVisible();
			// Shown while the service plays this playlist and its current index differs from the
			// shown track.
			boolean showMenuItem = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying()
					&& !((playlist != null) && (playlist.getCurrentIndex() == trackIndex));

			if (hasMenuItem != showMenuItem)
			{
				gotoItem.setVisible(showMenuItem);
				supportInvalidateOptionsMenu();
			} //if (hasMenuItem != showMenuItem)
		} //if (gotoItem != null)
	} // updateGotoItem

	/**
	 * Show the details of the given track and update the controls for it.
	 */
	private void showTrack(int trackIndex)
	{
		// An index with no item is ignored and leaves trackIndex and the screen unchanged.
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
			{
				// The field is set first, because every helper below reads trackIndex rather than
				// the argument.
				this.trackIndex = trackIndex;

				String title = item.title;
				String text = item.description;
				String date = "";

				// Dates become a relative span such as minutes or days ago, measured from now in
				// whole minutes.
				if ((item.date != null) && (item.date.length() > 0))
				{
					Date d = DateParser.parse(item.date);
					Date now = new Date();

					if (d != null)
					{
						date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} //if (d != null)
					else
					{
						// An unparseable date is shown as its raw text.
						date = item.date;
					}
				} //if ((item.date != null) && (item.date.length() > 0))

				TextView titleView = (TextView)findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(title);
				} //if (titleView != null)

				TextView trackView = (TextView)findViewById(R.id.track_text);
				if ((this.trackIndex != -1) && (playlist != null))
				{
					// The x_of_y string gets a 1-based position and the playlist size, e.g. index
					// 0 of 12 gives 1 and 12.
					String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

					if (trackView != null)
					{
						trackView.setText(trackText);
						trackView.setVisibility(View.VISIBLE);
					} //if (trackView != null)
				} //if ((this.trackIndex != -1) && (playlist != null))
				else
				{
					if (trackView != null)
					{
						trackView.setVisibility(View.GONE);
					}
				}

				TextView dateView = (TextView)findViewById(R.id.date_text);
				if ((date != null) && (date.length() > 0))
				{
					if (dateView != null)
					{
						dateView.setText(date);
						dateView.setVisibility(View.VISIBLE);
					} //if (dateView != null)
				} //if ((date != null) && (date.length() > 0))
				else
				{
					if (dateView != null)
					{
						dateView.setVisibility(View.GONE);
					}
				}

				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				if (descriptionView != null)
				{
					// A null description is replaced by the no_description string.
					CharSequence descriptionText = (text != null) ? text : (CharSequence)getString(R.string.no_description);
					descriptionView.setText(descriptionText);
				}

				TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistView = (TextView)findViewById(R.id.artist_text);

				boolean hasArtistInfo = "".length() > 0;

				if (hasArtistInfo)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}

					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}

					if (artistView != null)
					{
						artistView.setText("");
						artistView.setVisibility(View.VISIBLE);
					}
				} //if (hasArtistInfo)
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}

					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}

					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				} //else

				// Set up status text
				refreshCacheStatus(item.uri);

				// Restore the saved position
				restoreDownloadProgress(item.uri);

				// Set up totalTimeText and the seek bar range
				if (item.duration > 0)
				{
					// Durations are in seconds; the seek bar range is in milliseconds, e.g. 90 s
					// gives a max of 90000.
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

					if (getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);
					}
				} //if (item.duration > 0)

				// Menu items and the goto item depend on the new track, so both are recomputed.
				updateGotoItem();
				updateCacheMenuItems();

				if (audioService != null)
				{
					// When bound, the controls and status follow the service's state as in
					// onPlaybackStateChanged, but without checking that the service is on this
					// track.
					setPlaybackControlsVisible(audioService.isPlaying());
					AudioService.PlaybackState playbackState = audioService.getState();

					if (playbackState == AudioService.PlaybackState.Playing)
					{
						refreshSeekBar();
						startBlink();
						CacheStatus cacheStatus = getCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
						setCacheStatusText(cacheStatus);
					} //if (playbackState == AudioService.PlaybackState.Playing)
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						stopBlink();
						CacheStatus cacheStatus = CacheStatus.PAUSED;
						setCacheStatusText(cacheStatus);
					} //else if (playbackState == AudioService.PlaybackState.Paused)
					else if (playbackState == AudioService.PlaybackState.Stopped)
						{
							resetSeekBar();
							startBlink();
							CacheStatus cacheStatus = getCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
							setCacheStatusText(cacheStatus);
						}
					else if (playbackState == AudioService.PlaybackState.Preparing)
						{
							startBlink();

							if ((playlist != null) && (playlist.getItem(trackIndex) != null)
									&& (playlist.getItem(trackIndex).isRemote()))
							{
								if ((cacheService == null) || (!cacheService.hasFile(playlist.getItem(trackIndex).uri)))
								{
									setStatusText(getString(R.string.buffering));
								}
							}
						}
				} //if (audioService != null)

				// Each showTrack call logs one "Show Track" event, under a name built from
				// themeColor.
				getActivityTitleForAnalytics();
				// The event category includes the activity name for themeColor and the label is
				// the episode title.
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, themeColor) + ")", "Show Track", title);
			} //if (item != null)
		} //if (playlist != null)
	} //showTrack

	/**
	 * Set a message in the Status TextView.
	 */
	private void setStatusText(String message)
	{
		// Lazy lookup; the field is nulled in onStop and found again here.
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(message);
		}
	} // setStatusText

	/**
	 * Update the currentTimeText element.
	 */
	private void setCurrentTimeText(String message)
	{
		// Cached lookup of the current time view, which the blinker also uses.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(message);
		}
	} // setCurrentTimeText

	/**
	 * Update the totalTimeText element.
	 */
	private void setTotalTimeText(String message)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(message);
		}
	} // setTotalTimeText

	/**
	 * Update the download progress bar with the given state.
	 */
	private void updateDownloadProgress(int progress, int max)
	{
		// The progress bar is found once and then reused.
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			// The bar stays visible while progress is below max and hides itself once the download
			// is complete.
			downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
		} //if (downloadProgress != null)
	} // updateDownloadProgress

	/**
	 * Hides the bar on completion, cancel or error, whatever its last progress value.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		} //if (downloadProgress != null)
	} // hideDownloadProgress

	/**
	 * The cache's size value is the saved playback position in milliseconds; zero or less leaves
	 * the seek bar untouched.
	 */
	private void restoreDownloadProgress(String cacheFile)
	{
		if (this.cacheService != null)
		{
			// Read for the given file, which may differ from the one currently playing.
			int progress = cacheService.getSize(cacheFile);

			// Get the position saved in the cache
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));
				}
			} // if (progress > 0)
		} // if (cacheService != null)
	}

	/**
	 * Set up and start the continuous update of the seekbar, if the service is bound
	 * and playing.
	 */
	private void refreshSeekBar()
	{
		// Looked up every time, so a seek bar nulled in onStop is found again.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		// Without a bound service this does nothing; onServiceConnected calls it again later.
		if ((seekBar != null) && (audioService != null))
		{
			boolean isCurrentPlaylistPlaying = ((playlist != null) &&
					(playlist.isSamePlaylist(audioService.getPlaylist())) &&
					(audioService.currentTrackIndex == trackIndex));

			// Live values are used only when the service is prepared and on the shown track.
			if (audioService.isPrepared() && isCurrentPlaylistPlaying)
			{
				// The service's duration replaces the range that showTrack derived from the item's
				// duration.
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getPosition();
				String timeMessage;

				if (seekPosition > 0)
				{
					seekBar.setProgress(seekPosition);
					timeMessage = TimeFormatter.formatTime(seekPosition);
				} //if (seekPosition > 0)
				else
				{
					seekBar.setProgress(0);
					timeMessage = "0:00";
				}

				setCurrentTimeText(timeMessage);

				int maxTime = audioService.getDuration();

				timeMessage = (maxTime > 0) ? TimeFormatter.formatTime(maxTime) : "0:00";

				setTotalTimeText(timeMessage);

				// Starts the one-second progressUpdater loop, which reposts itself while playing.
				if (audioService.isPlaying())
				{
					// Keep updating the seek bar while playing
					seekBar.postDelayed(this.progressUpdater, 1000);
				} //if (audioService.isPlaying())
			} //if (audioService.isPrepared() && isCurrentPlaylistPlaying)
			else
			{
				// Not the active track: show the position saved in the cache, or 0.
				AudioItem item;

				if (playlist != null)
				{
					item = playlist.getItem(trackIndex);
				}
				else
				{
					item = null;
				}

				// Otherwise restore the position saved in the cache
				if ((cacheService != null) && (item != null))
				{
					// The item's URI is the cache key for its saved position.
					String cacheFile = item.uri;
					int progress = cacheService.getSize(cacheFile);

					String timeMessage;

					if (progress > 0)
					{
						seekBar.setProgress(progress);
						timeMessage = TimeFormatter.formatTime(progress);
					} // if (progress > 0)
					else
					{
						seekBar.setProgress(0);
						timeMessage = "0:00";
					}

					setCurrentTimeText(timeMessage);
				} //if ((cacheService != null) && (item != null))
				else
				{
					// Without cache data the bar starts at 0 and the time text is left as it was.
					seekBar.setProgress(0);
				}
			} //else

			// The listener is installed on each refresh, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
							// Do nothing
						} // onStartTrackingTouch

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Only user drags act; programmatic setProgress calls arrive with
							// fromUser false.
							if (fromUser && (audioService != null))
							{
								boolean isCurrentPlaylistPlaying = ((playlist != null) &&
										(playlist.isSamePlaylist(audioService.getPlaylist())) &&
										(audioService.currentTrackIndex == trackIndex));

								// Seeks the service only when it plays the shown track; otherwise
								// the drag only moves the saved start point.
								if (isCurrentPlaylistPlaying)
								{
									audioService.seekTo(progress);
								}

								// The time text and saved position update on every drag step, so
								// the next startPlayback begins from the dragged position.
								setCurrentTimeText(TimeFormatter.formatTime(progress));

								if (cacheService != null)
								{
									cacheService.setSize(getCurrentFile(), progress);
								}
							}
						} // onProgressChanged

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
							// Do nothing
						} // onStopTrackingTouch
					});

			// The pause button appears only if the service is playing the shown track.
			setPlaybackControlsVisible(audioService != null && audioService.isPlaying() && isCurrentPlaylistPlaying);
		} //if ((seekBar != null) && (audioService != null))
	} // refreshSeekBar

	/**
	 * Reset the seek bar and the current time TextView.
	 */
	private void resetSeekBar()
	{
		// Lazy lookup, then position 0 and a "0:00" time.
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		} // if (seekBar != null)

		this.setCurrentTimeText("0:00");
	} // resetSeekBar

	/**
	 * While the player is playing or paused, update the seekbar to reflect the current position.
	 * If the player is still playing after the update, repeat the update shortly.
	 * <p/>
	 * No update is done for the player's Preparing and Stopped states.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs only while bound and playing or paused; nulling seekBar in onStop therefore
			// ends the loop.
			if ((seekBar != null) && (audioService != null) &&
					((audioService.isPlaying()) ||
							(audioService.isPaused())))
			{
				boolean isCurrentPlaylistPlaying = ((playlist != null) &&
						(playlist.isSamePlaylist(audioService.getPlaylist())) &&
						(audioService.currentTrackIndex == trackIndex));

				// Positions of another track are not shown, but the loop continues while the
				// service plays.
				if (isCurrentPlaylistPlaying)
				{
					int seekPosition = audioService.getPosition();

					if (seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					} //if (seekPosition > 0)
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					} //else
				} //if (isCurrentPlaylistPlaying)

				// Reposts itself every 1000 ms while playing; pausing stops the chain until
				// refreshSeekBar starts it again.
				if (audioService.isPlaying())
				{
					// Keep updating the seek bar while playing
					seekBar.postDelayed(progressUpdater, 1000);
				} //if (audioService.isPlaying())
			} //if ((seekBar != null) && (audioService != null) ...
		} //run
	};

	/**
	 * True only for a non-empty name equal to the shown episode's URI.
	 */
	private boolean isCurrentTrack(String fileName)
	{
		return (fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFile()));
	}

	/**
	 * URI of the shown episode, or an empty string without a playlist or item.
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			// getItem is called twice; the second call returns the uri of the item found by the
			// first.
			return (playlist.getItem(trackIndex) != null) ? playlist.getItem(trackIndex).uri : "";
		} //if (playlist != null)

		return "";
	}

	/**
	 * Each run flips the current time text between visible and invisible.
	 */
	private Runnable blinker = new Runnable()
	{
		@Override
		public void run()
		{
			// Nothing happens until setCurrentTimeText has looked up the view.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			} //if (currentTimeView != null)
		} //run()
	}; //blinker

	/**
	 * Created at construction with blinker as its task; startBlink stops it and stopBlink starts
	 * it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(blinker);

	/**
	 * Stops the blink timer and leaves the time text visible; with no time view looked up yet, the
	 * timer is left running.
	 */
	private void startBlink()
	{
		// Forcing VISIBLE after stopping keeps the text from ending up hidden mid-blink.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		} //if ((blinkTimer != null) && (currentTimeView != null))
	} //startBlink

	/**
	 * Starts the blink timer; it is called for the Paused state so the elapsed time flashes.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		} //if (blinkTimer != null)
	} //stopBlink

	/**
	 * true means playing: pause shown, play hidden, and a container click pauses; false does the
	 * reverse.
	 */
	private void setPlaybackControlsVisible(boolean visible)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = (View)findViewById(R.id.buttons);
		}

		// Click action on the view itself will switch between play and pause
		if (buttonsView != null)
		{
			// The container's click follows the visible button, so tapping anywhere on it toggles
			// playback.
			buttonsView.setOnClickListener(visible ? pauseClickListener : playClickListener);
		} //if (buttonsView != null)

		if (playButton != null)
		{
			// Exactly one of the two buttons is visible at a time.
			playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		} //if (playButton != null)

		if (pauseButton != null)
		{
			pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		} //if (pauseButton != null)
	} //setPlaybackControlsVisible

	/**
	 * Created with this activity at construction, so both listeners act on this screen.
	 */
	private ClickListener playClickListener = new ClickListener(this);
	private PauseClickListener pauseClickListener = new PauseClickListener(this);

	// Handling a click on either play button or the container
	private final class ClickListener implements View.OnClickListener
	{
		/**
		 * Kept to call startPlayback on the owning screen; playMode in onClick is the current
		 * field value.
		 */
		private Podcast31763_Episode activity;

		ClickListener(Podcast31763_Episode activity)
		{
			this.activity = activity;
		}

		/**
		 * Starts the shown track with the preference play mode and logs a play event.
		 */
		@Override
		public void onClick(View v)
		{
			// playMode is the preference value read in onStart.
			activity.startPlayback(playMode);
			activity.getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast31763");
		}
	}

	// Handling a click on either pause button or the container
	private final class PauseClickListener implements View.OnClickListener
	{
		/**
		 * Kept to call pausePlayback on the owning screen.
		 */
		private Podcast31763_Episode activity;

		PauseClickListener(Podcast31763_Episode activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClick(View v)
		{
			// Pausing is a no-op unless the service plays the shown track.
			activity.pausePlayback();
		}
	}

/**
 * Activity title from resources, used when analytics are reported.
 */
@Override
protected String getActivityTitleForAnalytics()
{
	return getString(R.string.Podcast31763_activity_title);
}

/**
 * Constant type label used for analytics.
 */
@Override
protected String getActivityTypeForAnalytics()
{
	return "Podcast Episode";
}

/**
 * Syncs the download, cancel and delete items with the cache state and invalidates the menu only
 * if one of them changed.
 */
private void updateCacheMenuItems()
{
	// Without the cache service or a playlist, every visible cache item is hidden.
	if ((cacheService == null) || (playlist == null))
	{
		boolean change = false;

		if (downloadItem != null)
		{
			if (downloadItem.isVisible())
			{
				change = true;
				downloadItem.setVisible(false);
			} //if (downloadItem.isVisible())
		} //if (downloadItem != null)

		if (cancelDownloadItem != null)
		{
			if (cancelDownloadItem.isVisible())
			{
				change = true;
				cancelDownloadItem.setVisible(false);
			} //if (cancelDownloadItem.isVisible())
		} //if (cancelDownloadItem != null)

		if (deleteItem != null)
		{
			if (deleteItem.isVisible())
			{
				change = true;
				deleteItem.setVisible(false);
			} //if (deleteItem.isVisible())
		} //if (deleteItem != null)

		if (change)
		{
			this.supportInvalidateOptionsMenu();
		}
	} //if ((cacheService == null) || (playlist == null))
	else
	{
		// The cache state is read once here and reused for all three items.
		boolean change = false;
		String url = getCurrentFile();
		boolean urlInCache = cacheService.hasFile(url);
		AudioItem item = playlist.getItem(trackIndex);
		// Ready to download means a remote item not yet in the cache, as in onPrepareOptionsMenu.
		boolean readyToDownload = (item != null) && (item.isRemote()) && (!urlInCache);

		if (downloadItem != null)
		{
			boolean hasMenuItem = downloadItem.isVisible();
			boolean showMenuItem = (readyToDownload && (isDownloadable(url)));

			if (hasMenuItem != showMenuItem)
			{
				downloadItem.setVisible(showMenuItem);
				change = true;
			} //if (hasMenuItem != showMenuItem)
		} //if (downloadItem != null)

		if (cancelDownloadItem != null)
		{
			boolean hasMenuItem = cancelDownloadItem.isVisible();
			// Here cancel requires DOWNLOADING; a QUEUED file does not show it from this method.
			boolean showMenuItem = (readyToDownload && ((cacheService != null) && ((cacheService.getStatus(url)) == CacheStatus.DOWNLOADING)));

			if (hasMenuItem != showMenuItem)
			{
				cancelDownloadItem.setVisible(showMenuItem);
				change = true;
			} //if (hasMenuItem != showMenuItem)
		} //if (cancelDownloadItem != null)

		if (deleteItem != null)
		{
			boolean hasMenuItem = deleteItem.isVisible();
			// Delete applies only to remote items whose file the cache holds.
			boolean showMenuItem = (item != null) && (item.isRemote()) && (cacheService != null && (cacheService.hasFile(getCurrentFile())));

			if (hasMenuItem != showMenuItem)
			{
				deleteItem.setVisible(showMenuItem);
				change = true;
			} //if (hasMenuItem != showMenuItem)
		} //if (deleteItem != null)

		// Invalidation makes the system call onPrepareOptionsMenu, which recomputes the same items
		// from the cache state.
		if (change)
		{
			this.supportInvalidateOptionsMenu();
		}
	} //else
} //updateCacheMenuItems
} //class Podcast31763_Episode
