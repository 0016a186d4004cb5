/*
 * Displays one episode of a playlist (title, posted time, description, position and status) and
 * lets the user play, pause, stop, rewind, download or delete it. onStart fetches the playlist
 * from Podcast31758_PlaylistManager, picks the track from saved state or the intent's TRACK_INDEX,
 * binds AudioService and AudioCacheService and registers three broadcast receivers; onStop saves
 * the cache and undoes the bindings and registrations. Commands go to the services directly while
 * bound, or otherwise as intents through startService. The service callbacks and receivers keep
 * the play and pause buttons, seek bar, status text and download menu items in step with the
 * services, mostly by comparing broadcast files with getCurrentFile.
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
 * The shown track (trackIndex into playlist) may differ from the service's current track, so most
 * checks compare both the playlist (isSamePlaylist) and the index before touching playback state.
 */
public class Podcast31758_Episode extends MivorioActivity {
	
    /**
     * Shared by all instances; read only by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Gates the download items in the context menu and in onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled = true;

    /**
     * -1 means not looked up yet; onCreate fills it from AppUtils and it names the activity in
     * analytics.
     */
    int categoryId = -1;
    private AudioService audioService;
	private boolean audioServiceConnected;
	/**
	 * Set when bindService is issued and cleared only in onStop, so onStart does not bind a second
	 * time while the first connection is still on its way.
	 */
	private boolean audioServiceBindPending;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private Playlist playlist;
	/**
	 * Index of the shown track in playlist; -1 means none. It is saved under "Track" and restored
	 * in onCreate.
	 */
	private int trackIndex = -1;
	private MenuItem gotoCurrentTrackItem;
	private boolean shareEnabled = true;
	/**
	 * Default until onStart reads the preference through PodcastPreferences.getPlayMode;
	 * PlayClickListener and context item 15 play in this mode.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private ProgressBar downloadProgressBar;
	private final Handler uiHandler = new Handler();
	/**
	 * Tint for controls and texts; applyControlColor overwrites it.
	 */
	private int controlColor = 0xDFFFFFFF;
	private Podcast31758_Episode.PlayClickListener playClickListener = new PlayClickListener();
	private Podcast31758_Episode.PauseClickListener pauseClickListener = new PauseClickListener();
	private SeekBar seekBar;
	private int toolbarSwatchColor;
	private TextView statusText;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	/**
	 * Flipped by the blink runnable to alternate the elapsed-time text between visible and
	 * invisible.
	 */
	private boolean titleVisible;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Runs on bind and reconciles playlists. If the service has none, it takes ours; if it holds
	 * an equal playlist, the activity adopts the service's instance so indices and state are
	 * shared; if it holds another playlist that is not Preparing, Playing or Paused, ours replaces
	 * it; a busy foreign playlist is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Bound to local service...
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService != null) {
				audioServiceConnected = true;

				// Follows the assignment because updateSeekBar does nothing beyond the view lookup
				// while audioService is null.
				updateSeekBar();

				// Check if the current playlist is the same as the one in this
				// activity
				if (playlist != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						// The player type is set separately from the playlist; the no-playlist
						// branch below and the receivers compare against this same value 2.
						audioService.playerType = 2;
					} else {
						if (playlist.isSamePlaylist(currentPlaylist)) {
							// The service is playing our playlist; use its
							// instance
							Podcast31758_Episode.this.playlist = currentPlaylist;
						} else if (currentPlaylist.state != AudioService.PlaybackState.Preparing
								&& currentPlaylist.state != AudioService.PlaybackState.Playing
								&& currentPlaylist.state != AudioService.PlaybackState.Paused) {
							// The service has a different playlist and it
							// isn't playing. Set the service's playlist to be
							// ours.
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}

					// Rebuilds the options menu so onPrepareOptionsMenu recomputes the goto and
					// download items now that the service is known.
					supportInvalidateOptionsMenu();

					// When the service is paused on the shown track, stopBlinking runs; it calls
					// blinkTimer.start(), so the elapsed time alternates visibility while paused.
					if ((audioService != null)
							&& (playlist.getCurrentIndex() == trackIndex)
							&& (audioService.state == AudioService.PlaybackState.Paused)) {
						AudioItem nowPlaying = playlist.getCurrentItem();

						if ((nowPlaying != null)
								&& (nowPlaying
										.isSameAs(audioService.getCurrentItem()))) {
							stopBlinking();
						}
					}

				} else {
					// See what the current playlist is
					Playlist currentPlaylist = audioService.getPlaylist();
					// With no playlist of its own, the activity adopts the service's playlist only
					// if it is non-empty, the player type is 2, and the playlist names this class
					// either exactly through activityClassName or by an ownerTag contained in the
					// class name; the playlist's current track is then shown.
					if (currentPlaylist != null && currentPlaylist.size() > 0) {
						if (audioService.getPlayerType() == 2) {
							String myClassName = Podcast31758_Episode.this.getClass()
									.getName();
							if (myClassName
									.equals(currentPlaylist.activityClassName)
									|| myClassName
											.contains(currentPlaylist.ownerTag)) {
								Podcast31758_Episode.this.playlist = currentPlaylist;
								loadTrack(Podcast31758_Episode.this.playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		// Called by the system on an unexpected loss; onStop clears the same fields itself after
		// unbinding.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceConnected = false;
			audioService = null;
		}
	};
	private boolean audioCacheBound;
	private boolean audioCacheBindPending;
	private AudioCacheService audioCacheService;
	/**
	 * After bind, the cache service is pointed at this activity's cache file before any status or
	 * position is read; then status, saved position and download items are refreshed for the shown
	 * track.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Bound to local service...
			audioCacheService = (AudioCacheService) ((ServiceBinder) service)
					.serviceReference.get();
			// Set even when the reference is null, so onStop still unbinds.
			audioCacheBound = true;
			if (audioCacheService != null) {

				audioCacheService
						.switchCacheFile(Podcast31758_Episode.CACHE_FILENAME);
				
				// Update UI
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);

						// Skips restoring the saved position when the service is on this track,
						// because updateSeekBar shows the live position in that case.
						boolean isCurrentTrack = ((Podcast31758_Episode.this.audioService != null)
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex));

						if (!isCurrentTrack) {
							updateCacheProgress(item.uri);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// This is called when the connection is unexpectedly lost.
			audioCacheBound = false;
			audioCacheService = null;
		}
	};
	/**
	 * Each tick shows or hides timeCurrentText and flips the flag; e.g. with titleVisible true the
	 * text is shown and the flag becomes false, so the next tick hides it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(titleVisible ? View.VISIBLE
						: View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});
	/**
	 * Posted on the seek bar every 1000 ms while the service plays. Progress and elapsed text
	 * change only for the shown track, but rescheduling depends only on the service playing; once
	 * it pauses or stops, or the seek bar is gone, the chain ends until updateSeekBar posts it
	 * again.
	 */
	private Runnable positionUpdater = new Runnable() {
		public void run() {
			SeekBar seekBar = Podcast31758_Episode.this.seekBar;
			if ((seekBar != null) && (audioService != null)
					&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean isSamePlaylist = ((Podcast31758_Episode.this.playlist != null) && playlist
						.isSamePlaylist(audioService.getPlaylist()));
				boolean isCurrentTrack = isSamePlaylist
						&& (Podcast31758_Episode.this.audioService.currentTrackIndex == trackIndex);

				if (isCurrentTrack) {
					int seekPosition = Podcast31758_Episode.this.audioService.getPosition();
					// Positions of 0 or less are shown as 0:00.
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setElapsedTimeText(TimeFormatter
								.formatTime(seekPosition));
					} else {
						seekBar.setProgress(0);
						setElapsedTimeText("0:00");
					}
				}
				if ((audioService != null) && (audioService.isPlaying())) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Caches the view; onStop clears seekBar so the next call looks it up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = ((SeekBar) findViewById(R.id.seekbar));
		}
		return seekBar;
	}

	/**
	 * Prefers the cache service's status and falls back to the default when the service is unbound
	 * or reports NONE. E.g. DOWNLOADING with default PLAYING gives DOWNLOADING; NONE with default
	 * PLAYING gives PLAYING.
	 */
	private CacheStatus getCacheStatusOr(String item,
			CacheStatus defaultCacheStatus) {

		CacheStatus buildingStatus = audioCacheService != null ? audioCacheService.getStatus(item)
				: CacheStatus.NONE;
		CacheStatus cacheState = buildingStatus != CacheStatus.NONE ? buildingStatus
				: defaultCacheStatus;
		return cacheState;
	}

	/**
	 * The value 0xFFFFFFFF is taken as no colour given: the colour is then derived from the
	 * toolbar theme's text colour, and without a toolbar_theme attribute the previous controlColor
	 * stays. Any other value is used as is. The result tints the play and pause icons and colours
	 * the time, status, track and date texts; views absent from the layout are skipped.
	 */
	private void applyControlColor(int color) {
		if (color == 0xFFFFFFFF) {
			int fontThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (fontThemeId != 0) {
				int toolbarTextColor = ThemeUtils
						.getTextColor(this, fontThemeId);

				color = ThemeUtils.getControlColor(toolbarTextColor);
				controlColor = color;
			}
		} else {
			controlColor = color;
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(controlColor);

		TextView statusMessage = (TextView) findViewById(R.id.status_text);
		if (statusMessage != null)
			statusMessage.setTextColor(controlColor);

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(controlColor);

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(controlColor);

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(controlColor);
	}
	
	/**
	 * startService is sent first so the command is delivered whether or not a binding exists;
	 * binding follows only when not yet connected, otherwise the seek bar is refreshed at once
	 * since onServiceConnected will not run again.
	 */
	private void startAndBindAudioService(Intent serviceIntent) {
		startService(serviceIntent);
        
        // Bind the audio service if it isn't bound yet
        if (!audioServiceConnected) {
        	audioServiceBindPending = true;
        	bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
        	updateSeekBar();
        }
	}

	/**
	 * Adds an item only if its id is absent, so onCreateContextMenu can add the same id from
	 * several branches without duplicates.
	 */
	private static void addContextMenuItem(ContextMenu contextMenu, int id, int resourceId) {
		if (contextMenu.findItem(id) == null) {
			contextMenu.add(0, id, 0, resourceId);
		}
	}

	/**
	 * STOPPED and READY clear the text; every other status shows the label from getLabel.
	 */
	private void setStatusText(CacheStatus cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if ((cacheState != CacheStatus.STOPPED) && (cacheState != CacheStatus.READY)) {
				String statusDescription = cacheState.getLabel(this);
                statusText.setText(statusDescription);
			} else {
				statusText.setText("");
			}
		}
	}

	/**
	 * Shows exactly one of play or pause and routes taps on the whole button container to the
	 * matching listener; e.g. isPlaying true hides play, shows pause and makes a container tap
	 * pause.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener
					: playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Chooses how to start the shown track. Local files and assets play directly. Remote non-live
	 * items need the cache service: a cached file plays, STREAM mode plays from the network, and
	 * otherwise a download is queued unless the item is already queued, downloading, downloaded or
	 * playing. Live-stream items and others fall through without action. Each PLAY intent carries
	 * the track index, player type 2 and the seek bar position as SEEK_TO.
	 */
	private void playTrack(PlayMode playMode) {
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			// Initialize service starting if it needs to
			if (audioService != null) {
				Podcast31758_Episode.this.audioService.setPlaylist(Podcast31758_Episode.this.playlist);
				Podcast31758_Episode.this.audioService.playerType = 2;
				audioService.setUseCache(true);
			}

			AudioItem newItem = playlist.getItem(trackIndex);
			if (newItem != null) {
				if (newItem.isLocalFile() || newItem.isAsset()) {
					Intent serviceIntent = new Intent(
							"com.mivorio.dev295341.app794002.audio.action.PLAY", null,
							getApplicationContext(),
                            AudioService.class);
					serviceIntent.putExtra(
							"com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra(
							"com.mivorio.dev295341.app794002.extra.PLAYER_TYPE",
							2);
					// The seek bar position doubles as the resume point: e.g. a bar at 65000 is
					// sent as SEEK_TO 65000 and also stored with setSize for this uri.
					int seekTo = getSeekPosition();
					serviceIntent.putExtra(
							"com.mivorio.dev295341.app794002.extra.SEEK_TO",
							seekTo);
					
					if (audioCacheService != null) {
						audioCacheService.setSize(newItem.uri, seekTo);
					}

					setStatusText(CacheStatus.PLAYING);
					
					startAndBindAudioService(serviceIntent);
				} else if ((!newItem.type.isLiveStream()) && (newItem.isRemote())) {
					// Without the cache service the cached state cannot be checked, so the method
					// stops with a toast.
					if (audioCacheService == null) {
						Toast.makeText(
								this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
						return;
					} else if (audioCacheService.hasFile(newItem.uri)) {
						Intent serviceIntent = new Intent(
								"com.mivorio.dev295341.app794002.audio.action.PLAY", null,
								getApplicationContext(),
                                AudioService.class);
						serviceIntent.putExtra(
								"com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra(
								"com.mivorio.dev295341.app794002.extra.PLAYER_TYPE",
								2);

                        int seekTo = getSeekPosition();
						serviceIntent.putExtra(
								"com.mivorio.dev295341.app794002.extra.SEEK_TO",
								seekTo);
						audioCacheService.setSize(newItem.uri,
								seekTo);
						
						// Shows PLAYING for a cached file, unless the service is already on this
						// file and reports streaming, in which case STREAMING is shown.
						CacheStatus cacheState = CacheStatus.PLAYING;
						if ((audioService != null)
								&& isCurrentFile(audioService
										.getCurrentItem().uri)) {
							if (audioService.isStreaming()) {
								cacheState = CacheStatus.STREAMING;
							}
						}
						setStatusText(cacheState);
						
						startAndBindAudioService(serviceIntent);
					} else if (playMode == PlayMode.STREAM) {
						// Start service and play
						Intent serviceIntent = new Intent(
								"com.mivorio.dev295341.app794002.audio.action.PLAY", null,
								getApplicationContext(),
                                AudioService.class);
						serviceIntent.putExtra(
								"com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra(
								"com.mivorio.dev295341.app794002.extra.PLAYER_TYPE",
								2);
						int seekTo = getSeekPosition();
						serviceIntent.putExtra(
								"com.mivorio.dev295341.app794002.extra.SEEK_TO",
								seekTo);
						// audioCacheService is non-null here, since the null case returned above.
						audioCacheService.setSize(newItem.uri,
								seekTo);

						// The reverse of the cached branch: STREAMING by default, PLAYING if the
						// service is on this file and plays it locally.
						CacheStatus cacheState = CacheStatus.STREAMING;
						if ((audioService != null)&&isCurrentFile(audioService
										.getCurrentItem().uri)) {
							if (audioService.isPlayingLocalFile()) {
								cacheState = CacheStatus.PLAYING;
							}
						}
						setStatusText(cacheState);
						
						startAndBindAudioService(serviceIntent);
					} else if (isNotCachedOrQueued(newItem.uri)) {
						if (newItem.uri != null
								&& newItem.uri.length() > 0) {
							if (StorageUtils.isExternalStorageAvailable()) {
								audioCacheService.setSize(newItem.uri, getSeekPosition());
								
								// Same arguments as the download-and-play context item 11; a false
								// result means the download did not start.
								if (!audioCacheService.download(newItem.uri, false, true)) {
									Toast.makeText(
											this,
											R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(
										this,
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							}
						}
					}

				}
			}
		}
	}

	/**
	 * False when the cache service is unbound, which hides the download offers. True for any
	 * status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, e.g. NONE, STREAMING or
	 * PAUSED.
	 */
	private boolean isNotCachedOrQueued(String file) {
		if (audioCacheService == null) {
			return false;
		} else {
			CacheStatus status = audioCacheService.getStatus(file);
			return ((status != CacheStatus.QUEUED)
					&& (status != CacheStatus.DOWNLOADING)
					&& (status != CacheStatus.DOWNLOADED)
					&& (status != CacheStatus.PLAYING));
		}
	}

	/**
	 * Makes newIndex the shown track and fills the screen from it; an index with no item leaves
	 * everything unchanged. It sets texts, restores the cache status and saved position, sets the
	 * seek bar range, refreshes menu items, then matches buttons, blinking and status to the
	 * service state.
	 */
	private void loadTrack(int newIndex) {

		if (playlist != null) {
			AudioItem track = playlist.getItem(newIndex);
			if (track != null) {
				Podcast31758_Episode.this.trackIndex = newIndex;
				String displayName = track.title;
				String description = track.description;
				String postedTimeString = "";
				// A parseable date becomes a relative span against now with minute resolution and
				// abbreviated month; an unparseable date is shown raw, and an empty one hides the
				// date view.
				if (track.date != null&&track.date.length() > 0) {
					Date d = DateParser.parse(track.date);
					Date today = new Date();
					if (d != null) {
						long relativeTs = d.getTime();
						long todayTs = today
								.getTime();
						postedTimeString = DateUtils
								.getRelativeTimeSpanString(
										relativeTs, todayTs, DateUtils.MINUTE_IN_MILLIS,
										DateUtils.FORMAT_ABBREV_RELATIVE
												| DateUtils.FORMAT_ABBREV_MONTH)
										.toString();
					} else {
						postedTimeString = track.date;
					}
				}
				String artist = "";

				TextView title = (TextView) findViewById(R.id.title_text);
				if (title != null) {
					title.setText(displayName);
				}

				TextView trackText = (TextView) findViewById(R.id.track_text);
				// E.g. index 2 in a playlist of 10 passes 3 and 10 to the x_of_y string.
				if ((Podcast31758_Episode.this.trackIndex != -1) && (playlist != null)) {
					String trackLabel = getString(
							R.string.x_of_y, Podcast31758_Episode.this.trackIndex + 1,
							playlist.size());
					if (trackText != null) {
						trackText.setText(trackLabel);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
				
				TextView postedDateText = (TextView) findViewById(R.id.date_text);
				
				if ((postedTimeString != null) && (postedTimeString.length() > 0)) {
					if (postedDateText != null) {
						postedDateText.setText(postedTimeString);
						postedDateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (postedDateText != null) {
						postedDateText.setVisibility(View.GONE);
					}
				}

				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					if (description == null) {
						// A null description shows the no_description text; an empty one is shown
						// as is.
						description = getString(R.string.no_description);
					}
					descriptionText.setText(description);
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = (View) findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Status first, then the saved position; updateSeekBar below can replace that
				// position with the live one when the service plays this track.
				updateCacheStatus(track.uri);
				updateCacheProgress(track.uri);
				
				// With a duration of 0 or less the total time text and seek bar max keep their
				// previous values. E.g. duration 1800 gives max 1800000.
				if (track.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(track.duration));
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setMax(track.duration * 1000);
					}
				}

				updateGotoTrackItem();
				updateDownloadMenuItems();

				// Mirrors the STATE_CHANGED handling in AudioServiceReceiver, but without its
				// check that the service's current item is the shown track, and the buttons follow
				// isPlaying for whatever the service plays.
				if (audioService != null) {
					updatePlayButtons(audioService.isPlaying());
					AudioService.PlaybackState playState = audioService
							.getState();
					if (playState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
						// For Playing and Stopped a cache status other than NONE wins, e.g.
						// DOWNLOADING stays visible while playing.
						CacheStatus cacheState = getCacheStatusOr(getCurrentFile(), CacheStatus.PLAYING);
						setStatusText(cacheState);
					} else if (playState == PlaybackState.Paused) {
						stopBlinking();
						setStatusText(CacheStatus.PAUSED);
					} else if (playState == PlaybackState.Stopped) {
						resetPlaybackProgress();
						startBlinking();
						CacheStatus cacheState = getCacheStatusOr(getCurrentFile(), CacheStatus.STOPPED);
						setStatusText(cacheState);
					} else if (playState == PlaybackState.Preparing) {
						startBlinking();
						
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null) {
								// Buffering is shown only for remote items not already in the
								// cache.
								if (currentItem.isRemote()) {
									// Check to see if we are playing from disk cache
									boolean buffering = true;
									if ((audioCacheService != null) && (audioCacheService.hasFile(currentItem.uri))) {
										buffering = false;
									}
									if (buffering) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}

				// Log analytics event
				getActivityTitleForAnalytics();
				// The category includes the activity name resolved through categoryId.
				Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, categoryId) + ")",
						"Show Track", displayName);
			}
		}
	}

	/**
	 * True whenever the service holds a playlist equal to ours, whatever its track or state.
	 */
	private boolean isPlaylistPlaying() {
		if (audioService != null) {
			if ((playlist != null)
					&& (playlist.isSamePlaylist(audioService
							.getPlaylist()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Used for the cancel command; false when the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String file) {
		if (audioCacheService == null) {
			return false;
		} else {
			CacheStatus status = audioCacheService.getStatus(file);
			return ((status == CacheStatus.QUEUED)
					|| (status == CacheStatus.DOWNLOADING));
		}
	}
	
	/**
	 * True when the service's playlist equals ours and its current index is the shown track;
	 * callers check isPlaying or isPaused themselves where the state matters.
	 */
	private boolean isCurrentTrackPlaying() {
		if (audioService != null) {
			if ((playlist != null)
					&& (playlist.isSamePlaylist(audioService
							.getPlaylist()))
					&& (audioService.currentTrackIndex == trackIndex)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Null and empty names never match, so a broadcast without a file cannot match a track whose
	 * uri is empty.
	 */
	private boolean isCurrentFile(String file) {
		return ((file != null) && (file.length() > 0) && (file.equals(getCurrentFile())));
	}

	/**
	 * Acts only when the service is on the shown track; the cache entry is marked PAUSED before
	 * the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null) {
			if ((playlist != null)
					&& (playlist.isSamePlaylist(audioService
							.getPlaylist()))
					&& (audioService.currentTrackIndex == trackIndex)) {
				// It's playing, pause it
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
				}
				startService(new Intent("com.mivorio.dev295341.app794002.audio.action.PAUSE", null,
						getApplicationContext(),
                        AudioService.class));
			}
		}
	}

	/**
	 * Shows free text, bypassing the label mapping of setStatusText.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Returns 0 when the seek bar is not in the layout.
	 */
	private int getSeekPosition() {
		int position = 0;
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

	/**
	 * Leaves the text unchanged while the cache service is unbound.
	 */
	private void updateCacheStatus(String file) {

		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(file);
			setStatusText(status);
		}
	}
	
	/**
	 * Returns "" with no playlist, or when trackIndex names no item (e.g. -1 on a playlist adopted
	 * from the service with no current index).
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			return currentItem != null ? currentItem.uri : "";
		} else {
			return "";
		}
	}
	
	/**
	 * Reads the position stored with setSize; a value of 0 or less leaves the bar as it is.
	 */
	private void updateCacheProgress(String file) {

		if (audioCacheService != null) {
			int lastPlaybackPosition = audioCacheService.getSize(file);
			if (lastPlaybackPosition > 0) {
				SeekBar seekBar = getSeekBar();
				if (seekBar != null) {
					seekBar.setProgress(lastPlaybackPosition);
					setElapsedTimeText(TimeFormatter.formatTime(lastPlaybackPosition));
				}
			}
		}
	}
	
	/**
	 * Shows "go to current track" while the service plays our playlist but the playlist's current
	 * track differs from the shown one; the menu is invalidated only when visibility actually
	 * changes, so repeated calls do not rebuild it.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean showMenu = ((audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && ((playlist == null) || (playlist.getCurrentIndex() != trackIndex)));
			if (visible != showMenu) {
				gotoCurrentTrackItem.setVisible(showMenu);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(text);
		}
	}
	
	/**
	 * Download shows for a remote item not in the cache and not queued, downloading, downloaded or
	 * playing; cancel for a remote item not in the cache with status DOWNLOADING; delete for a
	 * remote item in the cache. Without the cache service or playlist all three are hidden. The
	 * menu is rebuilt once at the end, and only if any item changed.
	 */
	private void updateDownloadMenuItems() {
		boolean updateMenu = false;

		if ((audioCacheService != null) && (playlist != null)) {
			String currentFile = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean hasCurrentFile = ((currentItem != null)&&(currentItem.isRemote()) && (!audioCacheService
					.hasFile(currentFile)));
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean download = (hasCurrentFile && isNotCachedOrQueued(currentFile));
				if (visible != download) {
					downloadItem.setVisible(download);
					updateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean cancel = (hasCurrentFile &&
						((audioCacheService != null) && (audioCacheService.getStatus(currentFile)== CacheStatus.DOWNLOADING)));
				if (visible != cancel) {
					cancelDownloadItem.setVisible(cancel);
					updateMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean delete = ((currentItem != null)&&(currentItem.isRemote()) && (audioCacheService.hasFile(getCurrentFile())));
				if (visible != delete) {
					deleteItem.setVisible(delete);
					updateMenu = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					updateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					updateMenu = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					updateMenu = true;
				}
			}
		}
		
		if (updateMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Lazily finds the view; both live positions and saved positions are written through here.
	 */
	private void setElapsedTimeText(String elapsed) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(elapsed);
		}
	}

	/**
	 * Resets the displayed position to the start without touching the position saved in the cache.
	 */
	private void resetPlaybackProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
        if (seekBar != null) {
        	seekBar.setProgress(0);
        }
		setElapsedTimeText("0:00");
	}
	
	/**
	 * Always looks the seek bar up again and reinstalls its listener. If the service is prepared
	 * on the shown track, range, position and total time come from the service and, while playing,
	 * positionUpdater is started. Otherwise the saved cache position is shown, or 0. The buttons
	 * show the playing state only for the shown track.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			boolean isCurrentTrack = ((playlist != null) && (playlist
					.isSamePlaylist(audioService.getPlaylist())))
					&& (audioService.currentTrackIndex == trackIndex);
			if (audioService.isPrepared() && isCurrentTrack) {
				// Replaces the max that loadTrack derived from the item's metadata with the
				// duration the service reports.
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setElapsedTimeText(TimeFormatter.formatTime(seekPosition));
				} else {
					seekBar.setProgress(0);
					setElapsedTimeText("0:00");
				}

				int totalTrackTime = audioService.getDuration();
				String totalTime = "0:00";
				if (totalTrackTime > 0) {
					totalTime = TimeFormatter.formatTime(totalTrackTime);
				}
				setTotalTimeText(totalTime);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}
				if ((audioCacheService != null) && (currentItem != null)) {
					int cachedProgress = audioCacheService.getSize(currentItem.uri);
					if (cachedProgress > 0) {
						seekBar.setProgress(cachedProgress);
						setElapsedTimeText(TimeFormatter.formatTime(cachedProgress));
					} else {
						seekBar.setProgress(0);
						setElapsedTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// A user drag seeks the service only when it is on the shown track; otherwise the
			// value is just saved as the resume point that playTrack later reads from the bar.
			// Drags do nothing while the service is unbound.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
                            boolean isCurrentTrack = (Podcast31758_Episode.this.playlist != null)
                                    && (playlist.isSamePlaylist(audioService.getPlaylist()));
                            isCurrentTrack = isCurrentTrack
									&& (Podcast31758_Episode.this.audioService.currentTrackIndex == trackIndex);
                            if (isCurrentTrack) {
                            	Podcast31758_Episode.this.audioService.seekTo(progress);
                            }
                            setElapsedTimeText(TimeFormatter
									.formatTime(progress));
                            if (audioCacheService != null) {
                            	audioCacheService.setSize(getCurrentFile(), progress);
                            }
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayButtons(audioService.isPlaying()&&isCurrentTrack);
		}
	}

	/**
	 * Calls blinkTimer.start(), so the elapsed time starts toggling; used for the paused state.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Calls blinkTimer.stop() and forces the elapsed time visible; used while preparing, playing
	 * or stopped, and skipped until timeCurrentText has been found.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			if (timeCurrentText != null) {
				blinkTimer.stop();
				timeCurrentText.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Asks the shared ParentChecker with the key "material".
	 */
	@Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Loads the content ad again once the base class reports the delayed ad load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    }
	
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Podcast31758_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Podcast Episode";
    }

    /**
     * finish is called before the default back handling.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

	/**
	 * Handles context items 11 to 19 added by onCreateContextMenu. Download and delete go to the
	 * bound cache service or, if unbound, to AudioCacheService as intents; cancel has no intent
	 * fallback. Items 11, 14 and 15 break out of the switch and log a Play analytics event; the
	 * others return true at once.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Item 11 downloads with the autoplay flag set, so the DOWNLOADED handler can start
		// playback.
		case 11: {
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false, true);
			} else {
				Intent serviceIntent = new Intent(
						"com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(),
                        AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
				serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
				startService(serviceIntent);
			}
			break;
		}
		case 12: {
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false, false);
			} else {
				Intent serviceIntent = new Intent(
						"com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(),
                        AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
				serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}
			return true;
		}
		// Item 13 cancels only through the bound service; while unbound it does nothing.
		case 13: {
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		}
		case 14:
			playTrack(PlayMode.STREAM);
			break;
		// Item 15 plays in the preference mode, whereas item 14 forces streaming.
		case 15:
			playTrack(playerType);
			break;
		case 16: {
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
		}
		// Item 17 stops whenever the service holds our playlist, whatever track it is on.
		case 17: {
			if (isPlaylistPlaying()) {
				startService(new Intent(
						"com.mivorio.dev295341.app794002.audio.action.STOP", null,
						getApplicationContext(),
                        AudioService.class));
			}
			return true;
		}
		// Item 18 rewinds the service's current track and stores 0 as that item's resume point;
		// the seek bar is reset only when the service is on the shown track.
		case 18: {
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);

				if ((audioCacheService != null)&&(playlist!= null)) {
					// Save progress so we resume at the beginning
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setSize(currentItem.uri, 0);
					}
				}
				
				SeekBar seekBar = getSeekBar();
				if ((seekBar != null) && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setElapsedTimeText("0:00");
				}
			}
			return true;
		}
		// Item 19 deletes the cached file; the DELETED broadcast then updates the screen.
		case 19: {
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentFile());
			} else {
				Intent serviceIntent = new Intent(
						"com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null,
						getApplicationContext(),
                        AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
				startService(serviceIntent);
			}
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}

		// Log analytics event for play commands
		getActivityTitleForAnalytics();
		// Reached only by items 11, 14 and 15.
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast31758");
		return true;
	}

	/**
	 * Inflates the control stub, wires the play and pause buttons for taps and long-press context
	 * menus, resolves categoryId and loads the ad; onStart fetches the playlist, so tracks load
	 * here only when playlist is already set.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast31758_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own id, so views inside it stay findable by their
            // ids.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
            	controlsStub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(playClickListener);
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

        if (categoryId == -1)
        {
        	categoryId = AppUtils.getActivityIndex(this, "com.mivorio.dev295341.app794002.Podcast31758");
        }
        
		// Restores the shown track index; onStart then loads it because trackIndex is no longer
		// -1.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState
					.getInt("Track");
			if ((playlist != null) && (trackIndex != -1)) {
				loadTrack(trackIndex);
			}
		}

		// Acts only when a playlist is already set but no track; it re-reads the playlist from the
		// manager and loads the intent's track, where -1 loads nothing.
		if ((playlist != null) && (trackIndex == -1)) {
			// Load track index from intent
			Intent intent = getIntent();
			if (intent != null) {
				int trackNumber = intent.getIntExtra(
						"TRACK_INDEX", -1);
				playlist = Podcast31758_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackNumber);
			}
		}

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // 0xFFFFFFFF makes applyControlColor take the colour from the toolbar theme.
        applyControlColor(0xFFFFFFFF);
    }

	/**
	 * Builds items 11 to 19 for long presses on the play, pause and button views, and only when
	 * the cache service and playlist are available. A remote item not yet cached gets download,
	 * cancel, stream, pause and stop as its state allows; other items get play, pause and stop.
	 * Rewind needs a seek bar position above 0, and delete needs a cached file.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu m, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(m, v, menuInfo);

		if (m == null) {
			return;
		}

		m.setHeaderTitle(R.string.audio_context_menu_title);

		if ((audioCacheService != null) && (playlist != null)) {
			AudioItem curItem = playlist.getItem(trackIndex);

			if (curItem != null && curItem.isRemote() && (!audioCacheService.hasFile(getCurrentFile()))) {
				if (downloadsEnabled && (isNotCachedOrQueued(getCurrentFile()))) {
					addContextMenuItem(m, 11, R.string.audio_context_menu_download_and_play);
					addContextMenuItem(m, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addContextMenuItem(m, 13, R.string.audio_context_menu_cancel_download);
				}
				// Stream is hidden once the item is streaming, downloading, downloaded, playing or
				// paused.
				boolean showStreamCommand = true;
				
				CacheStatus status = getCacheStatusOr(getCurrentFile(), CacheStatus.NONE);
				if ((status == CacheStatus.STREAMING)
						||(status == CacheStatus.DOWNLOADING)
						||(status == CacheStatus.DOWNLOADED)
						||(status == CacheStatus.PLAYING)
						||(status == CacheStatus.PAUSED)) {
					showStreamCommand = false;
				}
				if (showStreamCommand) {
					addContextMenuItem(m, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addContextMenuItem(m, 16, R.string.audio_context_menu_pause);
				}
			       
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addContextMenuItem(m, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// Play only
				if (audioService == null) {
					// isCurrentTrackPlaying returns false without the service, so play is always
					// offered here.
					if (!(isCurrentTrackPlaying()
							&&audioService.isPlaying())) {
						addContextMenuItem(m, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!(isCurrentTrackPlaying()
							&&audioService.isPlaying())){
						addContextMenuItem(m, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying()&&audioService.isPlaying()) {
						addContextMenuItem(m, 16, R.string.audio_context_menu_pause);
					}
					       
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addContextMenuItem(m, 17, R.string.audio_context_menu_stop);
					}

				}
			}
			// Reads the seekBar field directly; while it is null no rewind is offered.
			if ((seekBar != null) && (seekBar.getProgress() > 0)) {
				addContextMenuItem(m, 18, R.string.audio_context_menu_rewind);
			}
			
			if (audioCacheService.hasFile(getCurrentFile())) {
				addContextMenuItem(m, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Keeps references to the goto, download, cancel and delete items so later updates can toggle
	 * them; share is removed when shareEnabled is false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(
				R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	protected void onDestroy() {
		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Adopts the manager's playlist only when it has one, then loads the new intent's track; a
	 * missing TRACK_INDEX keeps the shown track.
	 */
	protected void onNewIntent(Intent intent) {

		if (intent != null) {
			// get intent if not null
			setIntent(intent);
			Playlist currentList = Podcast31758_PlaylistManager.getCurrentPlaylist();
			if (currentList != null) {
				playlist = currentList;
			}
			int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrack != -1) {
				loadTrack(newTrack);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		// Jumps to the playlist's current index; -1 means the playlist has no current track.
		case R.id.goto_current_track: {
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					loadTrack(index);
				} else {
					Toast.makeText(this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			return true;

		}
		// The share text is "title (artist, album, date) url", with absent parts left out, e.g.
		// "Ep 5 (Host, Show) <url>". A date that cannot be parsed is dropped. Without a playlist or
		// a track, the activity title is shared instead.
		case R.id.share: {
			String title = "";
			String shareMessage = getTitle().toString();

			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					title = track.title;
					String artist = track.artist;
					String album = track.album;
					String releaseDate = track.date;
					boolean useArtist = ((artist != null) && (artist.length() > 0));
					boolean useAlbum = ((album != null) && (album.length() > 0));
					boolean useDate = ((releaseDate != null) && (releaseDate.length() > 0) && (DateParser.parse(releaseDate) != null));

					if (useArtist || useAlbum || useDate) {
						title += " (";
						if (useArtist) {
							title += artist;
							if (useAlbum) {
								title += ", " + album;
							}
							if (useDate) {
								Date d = DateParser.parse(releaseDate);
								if (d != null) {
									long relativeTs = d.getTime();
									String timeStamp = DateUtils
											.formatDateTime(this, relativeTs,
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
									title += ", " + timeStamp;
								}
							}
						} else if (useAlbum) {
							title += album;
							if (useDate) {
								Date d = DateParser.parse(releaseDate);
								if (d != null) {
									long relativeTs = d.getTime();
									String timeStamp = DateUtils
											.formatDateTime(this, relativeTs,
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
									title += ", " + timeStamp;
								}
							}
						} else if (useDate) {
							Date d = DateParser.parse(releaseDate);
							if (d != null) {
								long relativeTs = d.getTime();
								String timeStamp = DateUtils
										.formatDateTime(this, relativeTs,
												DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
								title += timeStamp;
							}
						}
						title += ")";
					}
					shareMessage = title + " " + track.uri;
				}
			}

			Intent i = new Intent(
					android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_TEXT, getString(
					R.string.listening_to, shareMessage));
			startActivity(i);
			return true;

		}
		// Same effect as context item 18.
		case R.id.rewind: {
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);

				if ((audioCacheService != null)&&(playlist!= null)) {
					// Save progress so we resume at the beginning
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setSize(currentItem.uri, 0);
					}
				}
				
				SeekBar seekBar = getSeekBar();
				if ((seekBar != null) && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setElapsedTimeText("0:00");
				}
			}
			return true;
		}
		// STOP is sent whenever the service holds our playlist, whatever track it plays.
		case R.id.stop: {
			if (isPlaylistPlaying()) {
				startService(new Intent(
						"com.mivorio.dev295341.app794002.audio.action.STOP", null,
						getApplicationContext(),
                        AudioService.class));
			}
			return true;
		}
		// Plain download without autoplay, as context item 12.
		case R.id.download: {
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false, false);
			} else {
				Intent serviceIntent = new Intent(
						"com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(),
                        AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
				serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}
			return true;
		}
		case R.id.cancel_download: {
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		}
		case R.id.delete: {
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentFile());
			} else {
				Intent serviceIntent = new Intent(
						"com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null,
						getApplicationContext(),
                        AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
				startService(serviceIntent);
			}
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Recomputes visibility on each menu rebuild. Goto shows when the service holds our playlist
	 * and its current index is set and differs from the shown track. The download items follow
	 * updateDownloadMenuItems, except that cancel also shows for QUEUED, and all three are hidden
	 * when downloadsEnabled is false.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
        	if ((playlist != null) && (audioService != null)) {
        		boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
        		int currentPlayingIndex = playlist.getCurrentIndex();
        		gotoCurrentTrackItem
        				.setVisible((isCurrentTrack)
        						&& (currentPlayingIndex != -1)
        						&& (currentPlayingIndex != trackIndex));
        	} else {
        		gotoCurrentTrackItem.setVisible(false);
        	}
        }

        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
			String currentFile = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean hasCurrentFile = ((currentItem != null)&&(currentItem.isRemote()) && (!audioCacheService
					.hasFile(currentFile)));
            if (downloadItem != null) {
            	downloadItem.setVisible(hasCurrentFile && (isNotCachedOrQueued(currentFile)));
            }
            if (cancelDownloadItem != null) {
            	cancelDownloadItem.setVisible(hasCurrentFile && (isQueuedOrDownloading(currentFile)));
            }
            if (deleteItem != null) {
            	deleteItem.setVisible((currentItem != null)&&(currentItem.isRemote()) && (audioCacheService.hasFile(getCurrentFile())));
            }
        } else {
        	if (downloadItem != null) {
        		downloadItem.setVisible(false);
        	}
        	if (cancelDownloadItem != null) {
        		cancelDownloadItem.setVisible(false);
        	}
        	if (deleteItem != null) {
        		deleteItem.setVisible(false);
        	}
        }
        
        return super.onPrepareOptionsMenu(menu);
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * -1 is saved as well and restored the same way in onCreate.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

    protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Loads the track first so its text shows at once, reads the play mode, binds each service
	 * unless bound or pending, registers any receiver not yet registered, then refreshes the seek
	 * bar; onStop undoes the bindings and registrations.
	 */
	protected void onStart() {

		super.onStart();

		if (playlist == null) {
			playlist = Podcast31758_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast31758_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				// Load track index from intent
				Intent intent = getIntent();
				if (intent != null) {
					int trackNumber = intent.getIntExtra(
							"TRACK_INDEX", -1);
					// A missing extra gives -1 and leaves no track shown until a service callback
					// or a new intent supplies one.
					if (trackNumber != -1) {
						loadTrack(trackNumber);
					}
				}
			}
		}
		
		Podcast31758_Episode.this.playerType = PodcastPreferences
				.getPlayMode(this);
		
		// Binds with the START action and player type 2; BIND_AUTO_CREATE creates the service if
		// needed, and the pending flag is cleared only in onStop.
		if (!audioServiceConnected && !audioServiceBindPending) {
			audioServiceBindPending = true;
			// Bind to the audio service
			Intent initIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.START",
					null, getApplicationContext(),
                    AudioService.class);
			initIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
			bindService(initIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		
		if (!audioCacheBound && !audioCacheBindPending) {
			audioCacheBindPending = true;
			
			Intent serviceIntent = new Intent(
					"com.mivorio.dev295341.app794002.AudioCache.action.START", null,
					getApplicationContext(),
                    AudioCacheService.class);
			bindService(serviceIntent, audioCacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		
		// Register for audio service updates
		if (audioReceiver == null) {
			// Setup intent filter to receive events from the audio service
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev295341.app794002.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Each receiver is registered once per start; onStop unregisters it and sets the field
			// to null so the next onStart registers again.
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		
		if (fileDownloaderReceiver == null) {
			// Setup intent filter to receive events from the file downloader service
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev295341.app794002.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		
		if (audioCacheReceiver == null) {
			// Setup intent filter to receive events from the audio cache service
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		
		// Without a bound service this only finds the seek bar; onServiceConnected refreshes it
		// again.
		updateSeekBar();
	}
	
	/**
	 * Saves the cache whether or not the service is bound; if unbound, this goes through an
	 * intent. Both services are unbound for completed or pending connections.
	 */
	protected void onStop() {
		super.onStop();
		
		if (audioCacheService != null) {
			audioCacheService.startSave(CACHE_FILENAME);
		} else {
			Intent serviceIntent = new Intent(
					"com.mivorio.dev295341.app794002.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(),
                    AudioCacheService.class);
            serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.FILENAME", CACHE_FILENAME);
            startService(serviceIntent);
		}

		// Unbind from the audio service
		if (audioServiceConnected || audioServiceBindPending) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceBindPending = false;
			audioService = null;
		}
		
		// Unbind from the audio cache service
		if (audioCacheBound || audioCacheBindPending) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBindPending = false;
			audioCacheService = null;
		}
           
		// Unregister for audio broadcasts
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister file downloader receiver
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Views cached in fields are dropped so lookups after a restart find the current layout.
		statusText = null;
		seekBar = null;
	}

	/**
	 * A swatch other than 0xFFFFFFFF colours the controls and header backgrounds; the contrasting
	 * colour is always passed on, where 0xFFFFFFFF again means take it from the theme.
	 */
	protected void onToolbarSwatchReady(int color, int contrastingColor) {
		if (color != 0xFFFFFFFF) {
	        toolbarSwatchColor = color;
	        LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
	        if (musicControls != null) {
	        	musicControls.setBackgroundColor(toolbarSwatchColor);
			}
	        LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
	        if (episodeHeader != null) {
	        	episodeHeader.setBackgroundColor(toolbarSwatchColor);
			}
		}
        applyControlColor(contrastingColor);
    }

    protected boolean getHandleCustomWindowColor() {
		return false;
	}
    
    /**
     * Follows AudioService broadcasts: playback state, position, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();
			if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED"
					.equals(intentAction)) {
				// Playback state changed
				String state = intent
						.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent
						.getParcelableExtra("com.mivorio.dev295341.app794002.extra.CURRENT_ITEM");
				// Handled only for player type 2 when the playlist's current index is the shown
				// track and the broadcast item matches that playlist item; any other state change
				// resets the position, shows play and calls startBlinking, which stops the blink
				// timer.
				if ((playerType == 2)
						&&(playlist != null)&&(currentItem != null)&& (playlist.getCurrentIndex() == trackIndex)
						&& (currentItem.isSameAs(playlist.getCurrentItem()))) {
					// Enum.valueOf throws if the state extra is null or not a PlaybackState name.
					AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
					updatePlayButtons(playState == PlaybackState.Playing);
					
					if (playState == PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
						CacheStatus cacheState = getCacheStatusOr(getCurrentFile(), CacheStatus.PLAYING);
						setStatusText(cacheState);
					} else if (playState == PlaybackState.Paused) {
						stopBlinking();
						setStatusText(CacheStatus.PAUSED);
					} else if (playState == PlaybackState.Stopped) {
						resetPlaybackProgress();
						startBlinking();
						CacheStatus cacheState = getCacheStatusOr(getCurrentFile(), CacheStatus.STOPPED);
						setStatusText(cacheState);
					} else if (playState == PlaybackState.Preparing) {
						startBlinking();
						
						if (playlist != null) {
							AudioItem currentItem2 = playlist.getItem(trackIndex);
							if (currentItem2 != null) {
								if (currentItem2.isRemote()) {
									// Check to see if we are playing from disk cache
									boolean buffering = true;
									if ((audioCacheService != null) && (audioCacheService.hasFile(currentItem2.uri))) {
										buffering = false;
									}
									if (buffering) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
					// The goto item is refreshed only when playback starts.
					if (AudioService.PlaybackState.valueOf(state) 
							== AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					resetPlaybackProgress();
					updatePlayButtons(false);
					startBlinking();
				}
				
			} else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED"
					.equals(intentAction)) {
				// Positions for the shown file update the bar and are saved as its resume point;
				// e.g. SEEK_POSITION 30000 sets progress 30000 and stores 30000. A missing extra
				// counts as 0.
				String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
				if (isCurrentFile(filename)) {
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setProgress(seekPosition);
						setElapsedTimeText(TimeFormatter
								.formatTime(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setSize(filename, seekPosition);
					}
				}
			} else if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(intentAction)) {

			} else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED"
					.equals(intentAction)) {
				// This local shadows the field, and comparing against the field avoids reloading
				// the shown track. A change in another playlist is ignored.
				int trackIndex = intent.getIntExtra(
						"com.mivorio.dev295341.app794002.extra.TRACK_INDEX", -1);
				if (isPlaylistPlaying() && trackIndex != Podcast31758_Episode.this.trackIndex) {
					loadTrack(trackIndex);
				}
			} else if ("com.mivorio.dev295341.app794002.broadcast.ERROR"
					.equals(intentAction)) {
				// ERROR is shown only while the service is bound.
				if (audioService != null) {
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}
    
    /**
     * Follows AudioCacheService broadcasts; all except LOADED act only on the shown file, matched
     * through FROM_URI or, for STATUS_CHANGE, the FILE extra.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();
			if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED"
					.equals(intentAction)) {
				// Cache loaded
				String cacheFilename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
				// Broadcasts for other cache files are ignored.
				if ((cacheFilename != null) && (cacheFilename.equals(CACHE_FILENAME))) {
					updateDownloadMenuItems();
				}

			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING"
					.equals(intentAction)) {
				// Download is starting soon
				String fromUri = intent
						.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				// DOWNLOADING only refreshes the menu items.
				if (fromUri!=null&&fromUri.length() > 0&&fromUri.equals(getCurrentFile())) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED"
					.equals(intentAction)
					|| "com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(intentAction)) {
				// Download complete - file is downloaded and/or is ready to
				// play
				String fromUri = intent
						.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				// The progress bar is hidden on completion, and also when the file was already in
				// the cache.
				if ((fromUri!=null)&&(fromUri.length() > 0)&&fromUri.equals(getCurrentFile())) {
					if (downloadProgressBar == null) {
						downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgressBar != null) {
						downloadProgressBar.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
					
					// Autoplay resumes from the saved position, which takes the service's position
					// when the service is on this track. Otherwise -1 marks "no position", and
					// only the status is stored.
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
					
					if (autoplay) {
						Intent serviceIntent = new Intent(
								"com.mivorio.dev295341.app794002.audio.action.PLAY", null,
								getApplicationContext(),
                                AudioService.class);
						setStatusText(CacheStatus.PLAYING);
						
						if ((fromUri != null) && (audioCacheService != null) && (playlist != null)) {
							// isCurrentTrackPlaying decides whether the service position is
							// current for this file.
							int seekPosition = -1;
							if (isCurrentTrackPlaying()) {
								seekPosition = audioService.getPosition();
							}
				            if (seekPosition != -1) {
				    			audioCacheService.setSizeAndStatus(fromUri,
				    					seekPosition,
				    					CacheStatus.PLAYING);
				            } else {
				    			audioCacheService.setStatus(fromUri,
				    					CacheStatus.PLAYING);
				            }
							// Whatever position is then stored for the file becomes SEEK_TO.
							serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO",
									audioCacheService.getSize(fromUri));
						}

						serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX",
								trackIndex);
						serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE",
								2);
						startAndBindAudioService(serviceIntent);
						
					} else {
					    						
						// Without autoplay the file is only marked DOWNLOADED, keeping the service
						// position when the service is on this track.
						setStatusText(CacheStatus.DOWNLOADED);
						
						if ((fromUri != null) && (audioCacheService != null) && (playlist != null)) {
							int seekPosition = -1;
							if (isCurrentTrackPlaying()) {
								seekPosition = audioService.getPosition();
							}
				            if (seekPosition != -1) {
				    			audioCacheService.setSizeAndStatus(fromUri,
				    					seekPosition,
				    					CacheStatus.DOWNLOADED);
				            } else {
				    			audioCacheService.setStatus(fromUri,
				    					CacheStatus.DOWNLOADED);
				            }
						}
					}
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED"
					.equals(intentAction)) {
				// Cached file deleted
				String fromUri = intent
						.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if ((fromUri!=null)&&(fromUri.length() > 0)&&fromUri.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					      
					// The deleted message stays for 4500 ms, then the status returns to the
					// service's playing or paused state or else to the cache status.
					if (uiHandler != null) {
						uiHandler.postDelayed(new Runnable() {
							public void run() {
								// Switch back to default status
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheStatus.PAUSED);
									} else {
										if (audioCacheService != null) {
											setStatusText(audioCacheService
													.getStatus(getCurrentFile()));
										}
									}
								} else {
									if (audioCacheService != null) {
										setStatusText(audioCacheService
												.getStatus(getCurrentFile()));
									}
								}
								
								updateDownloadMenuItems();
							}
						}, 4500);
					}
               
					Toast.makeText(Podcast31758_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED"
					.equals(intentAction)) {
				// Download cancelled
				String fromUri = intent
						.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				// CANCELLED shows its label and refreshes the menu items.
				if ((fromUri!=null)&&(fromUri.length() > 0)&&fromUri.equals(getCurrentFile())) {
					setStatusText(CacheStatus.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR"
					.equals(intentAction)) {
				// Download error
				String fromUri = intent
						.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				// A non-empty error message is shown inside the error_message text; otherwise the
				// ERROR label is used.
				if ((fromUri!=null)&&(fromUri.length() > 0)&&fromUri.equals(getCurrentFile())) {
					String message = intent
							.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length() > 0)) {
						setStatusMessage(context.getString(
								R.string.error_message, message));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE"
					.equals(intentAction)) {
				// Cache status changed
				String fromUri = intent
						.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
				if ((fromUri!=null)&&(fromUri.length() > 0)&&fromUri.equals(getCurrentFile())) {
					String statusString = intent
							.getStringExtra("com.mivorio.dev295341.app794002.extra.STATUS");
					if (statusString != null) {
						// valueOf throws on a name that is not a CacheStatus.
						CacheStatus currentStatus = CacheStatus.valueOf(statusString);
						setStatusText(currentStatus);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Follows FileDownloader broadcasts for the shown file: progress text and bar, cancellation
	 * and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();
			if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS"
					.equals(intentAction)) {
				// Download progress
				String fromUri = intent
						.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if ((fromUri!=null)&&(fromUri.length() > 0)&&fromUri.equals(getCurrentFile())) {
					long progressBytes = intent
							.getLongExtra(
									"com.mivorio.dev295341.app794002.extra.PROGRESS_BYTES",
									0);
					long totalBytes = intent
							.getLongExtra(
									"com.mivorio.dev295341.app794002.extra.TOTAL_BYTES",
									0);
					// With a known total the message shows both sizes and the bar is filled,
					// hiding once progress reaches max; with a total of 0 only the bytes so far
					// are shown and the bar is left as it is.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(
								context, progressBytes, totalBytes, context
										.getString(R.string.downloading_x_of_y_bytesize)));
						
						// Both byte counts pass through TimeFormatter.toProgressValue before
						// setting progress and max.
						int progress = TimeFormatter.toProgressValue(progressBytes);
						int max = TimeFormatter.toProgressValue(totalBytes);
						if (downloadProgressBar == null) {
							downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgressBar != null) {
							downloadProgressBar.setMax(max);
							downloadProgressBar.setProgress(progress);
							downloadProgressBar.setVisibility((progress < max) ? View.VISIBLE
									: View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatSize(context,
								progressBytes, context
										.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
				
			} else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED"
					.equals(intentAction)) {
				// Download cancelled
				String fromUri = intent
						.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if ((fromUri!=null)&&(fromUri.length() > 0)&&fromUri.equals(getCurrentFile())) {
					setStatusText(CacheStatus.CANCELLED);
					if (downloadProgressBar == null) {
						downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgressBar != null) {
						downloadProgressBar.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR"
					.equals(intentAction)) {
				// Download error
				String fromUri = intent
						.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if ((fromUri!=null) && (fromUri.length() > 0)&&fromUri.equals(getCurrentFile())) {
					String message = intent
							.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length() > 0)) {
						setStatusMessage(context.getString(
								R.string.error_message, message));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					if (downloadProgressBar == null) {
						downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgressBar != null) {
						downloadProgressBar.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}
			}
		}
	}

    /**
     * Name of this activity's cache file: passed to switchCacheFile on bind and to startSave or
     * SAVE_CACHE on stop, and matched against the LOADED broadcast.
     */
    private final static String CACHE_FILENAME = "Podcast31758_cache.dat";
    
	/**
	 * Handles taps on play, or on the button container while not playing; plays in the preference
	 * mode and logs a Play event.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			Podcast31758_Episode.this.playTrack(playerType);
			Podcast31758_Episode.this.getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast31758");
		}
	}

	/**
	 * Pauses only when the service is on the shown track.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			Podcast31758_Episode.this.pausePlayback();
		}
	}
}
