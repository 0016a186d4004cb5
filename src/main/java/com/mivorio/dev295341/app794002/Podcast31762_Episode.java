/*
 * Shows one episode of a shared podcast playlist and controls its playback and offline caching
 * through two bound services, an audio player and an audio cache. onStart loads the playlist,
 * picks the track from saved state or the launching intent, binds both services and registers
 * three broadcast receivers. onStop saves the cache file, unbinds and unregisters everything, so
 * both service fields are non-null only between those two calls and after their connection
 * callbacks run. Service callbacks, receivers and user actions all end in showTrack,
 * updateSeekBar, showCacheStatus and updateMenuItems, which read playlist, trackIndex and the
 * service references to redraw the seek bar, status line, play and pause buttons and menu items.
 * Play requests are intents to the audio service that carry the track index, player type 2 and a
 * seek position, and that position is also stored per URI in the cache service.
 */
package com.mivorio.dev295341.app794002;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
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

import java.util.Date;

/**
 * Screen state lives in fields shared by the callbacks, receivers and menus below, so every redraw
 * helper reads trackIndex and playlist rather than taking them as arguments.
 */
public class Podcast31762_Episode extends MivorioActivity {
	/**
	 * Stays -1 until onCreate looks it up by activity name; it is only used to build the analytics
	 * label in showTrack.
	 */
	int categoryIndex = -1;
	/**
	 * Index into playlist of the episode on screen, -1 while none is shown. Only showTrack changes
	 * it, and only after the item at the new index exists. onSaveInstanceState stores it under
	 * "Track".
	 */
	private int trackIndex = -1;
	/**
	 * When true, onCreateOptionsMenu keeps the share item and forces it into the toolbar; when
	 * false the item is removed from the menu.
	 */
	private boolean showShareAction = true;

	/**
	 * Replaced in onStart from PodcastPreferences. In playTrack it decides whether a remote
	 * episode that is not yet cached streams at once or is downloaded first.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Used only to post the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * serviceBound is set by the connection callback, while serviceBindRequested is set as soon as
	 * bindService is called. onStart checks both so it does not bind a second time while a bind is
	 * still pending, and onStop unbinds if either one is set.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	/**
	 * Flipped on every blink tick; it decides whether the current-time label is shown or hidden on
	 * the next tick.
	 */
	private boolean blinkVisible;

	/**
	 * Same bound and requested pair as for the audio service, used by the cache connection,
	 * onStart and onStop.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	/**
	 * Static, so every instance of this screen shares it. It gates the download entries in the
	 * context menu and in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Either the list from Podcast31762_PlaylistManager or the audio service's own instance, which
	 * the connection callback adopts when both describe the same playlist.
	 */
	private Playlist playlist;

	/**
	 * Starting tint for the controls. applyToolbarColor replaces it with a theme-derived or swatch
	 * content color.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int swatchColor;

	/**
	 * Both are null outside the bound window. Every use below checks them, or relies on a helper
	 * such as isPlaylistPlaying that already returned false when they are null.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * View references are looked up lazily with findViewById on first use. onStop clears seekBar
	 * and statusView so they are looked up again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * The options menu items stay null until onCreateOptionsMenu runs, so the menu helpers skip
	 * them until then.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Single listener instances reused by updatePlayButtons when it swaps the click handler on the
	 * buttons container.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Runs when the audio service binds. It reconciles this screen's playlist with the service's
	 * and then refreshes the seek bar and menus.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder holds the service through a reference whose get can return null. In that
			// case the method leaves serviceBound false and does nothing else.
			audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
			
			if (audioService == null)
				return;
			
			serviceBound = true;
			
			updateSeekBar();
			
			// With a local playlist there are three cases. If the service holds the same playlist,
			// the service's instance is adopted so both share one current index and state. If the
			// service holds a different playlist, ours replaces it only when the service is not
			// preparing, playing or paused, so playback started elsewhere keeps running. If the
			// service holds none or an empty one, ours is handed over.
			if (playlist != null) {
				Playlist audioSvcPlaylist = audioService.getPlaylist();
				if ( (audioSvcPlaylist != null) && (audioSvcPlaylist.size() != 0))
				{
					if (playlist.isSamePlaylist(audioSvcPlaylist))
					{
						playlist = audioSvcPlaylist;
					} else
					{
						if ( (audioSvcPlaylist.state != AudioService.PlaybackState.Preparing) && (audioSvcPlaylist.state != AudioService.PlaybackState.Playing) && (audioSvcPlaylist.state != AudioService.PlaybackState.Paused))
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
				// Rebuilds the options menu so the go-to-current-track item reflects the playlist
				// now held.
				supportInvalidateOptionsMenu();
				
				if (audioService != null) {
					// Restarts the paused blink when the service is paused on exactly the episode
					// shown here. The blink was stopped in onStop.
					if ( (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							AudioItem serviceItem = audioService.getCurrentItem();
							if (currentItem.isSameAs(serviceItem)) {
								startBlink();
							}
						}
					}
				}
			} else {
				// Without a local playlist, the service's list is adopted only when it is
				// non-empty and was started with player type 2.
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( (servicePlaylist == null) || (servicePlaylist.size() <= 0) || (audioService.getPlayerType() != 2)) {
					return;
				}
				
				// adopt the service's playlist only if it was started from this podcast
				String className = Podcast31762_Episode.this.getClass().getName();
				// A playlist counts as started from this podcast when its activityClassName equals
				// this class name or its ownerTag occurs in it. The screen then shows whatever
				// track the service is on.
				if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerTag)) {
					playlist = servicePlaylist;
					showTrack(playlist.getCurrentIndex());
				}
			}
		}

		public final void onServiceDisconnected(ComponentName componentName) {
			// Clears the reference so later checks fall back to the not-bound paths.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Runs when the cache service binds. It selects this podcast's cache file and then restores
	 * status, saved position and menu state for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			
			// cacheBound is set before the null check, so a null reference still counts as bound
			// and onStop still unbinds.
			cacheBound = true;
			if (audioCacheService == null) {
				return;
			}
			
			// Switches the cache file before any status or size lookup, so the lookups below read
			// this podcast's entries.
			audioCacheService.switchCacheFile("Podcast31762_cache.dat");
			
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					refreshCacheStatus(currentItem.uri);
					
					// The saved position is restored only when the audio service is not on this
					// track. When it is, updateSeekBar and progressUpdater show the live position
					// instead.
					boolean isPlaying = false;
					if (audioService != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (audioService.currentTrackIndex == trackIndex) {
								isPlaying = true;
							}
						}
					}
					
					if (!isPlaying) {
						refreshProgress(currentItem.uri);
					}
				}
				
				// Download, cancel and delete visibility all depend on the cache service, which
				// has only just become available.
				updateMenuItems();
			}
		}

		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each tick toggles the current-time label, which makes the paused position blink. stopBlink
	 * ends it and forces the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(( blinkVisible ) ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar from the service once a second. It posts itself again on the seek bar
	 * only while the service is playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if ( (seekBar != null) && (audioService != null)) {
				if ( audioService.isPlaying() || audioService.isPaused() ) {
					
					boolean isPlayingContent = false;
					if ( (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) ) {
						if (audioService.currentTrackIndex == trackIndex) {
							isPlayingContent = true;
						}
					}
					
					// Only the shown track moves the bar. A position of 0 or below resets it to
					// 0:00.
					if ( isPlayingContent ) {
						int seekPosition = audioService.getPosition();
						if (seekPosition > 0) {
							seekBar.setProgress(seekPosition);
							setCurrentTime(TimeFormatter.formatTime(seekPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					// Paused still gets the one refresh above but no further post.
					if ( !audioService.isPlaying() ) {
						return;
					} else {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Plays in the mode read from preferences in onStart, then records a play event.
	 */
	private final class PlayClickListener implements android.view.View.OnClickListener {
		public final void onClick(android.view.View view) {
			playTrack(playMode);
			
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast31762");
		}
	}
	
	/**
	 * Pauses only if the audio service is on this exact track; see pausePlayback.
	 */
	private final class PauseClickListener implements android.view.View.OnClickListener {
		public final void onClick(android.view.View view) {
			pausePlayback();
		}
	}
	
	/**
	 * Receives audio service broadcasts and keeps the shown track's buttons, seek bar, blink and
	 * status in step with playback.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			AudioItem currentItem;
			String state;

			String action = intent.getAction();

			if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action)) {
				state = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);
				currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev295341.app794002.extra.CURRENT_ITEM");
				
				// A state broadcast applies to this screen only when it comes from player type 2,
				// the shown track is the playlist's current one, and the broadcast item is that
				// same item. Every other case falls through to the idle reset at the end of this
				// branch.
				if ( (playerType == 2) && (playlist != null) && (currentItem != null) ) {	
					if ( playlist.getCurrentIndex() == trackIndex ) {
						AudioItem listItem = playlist.getCurrentItem();
						if ( currentItem.isSameAs(listItem) ) {
							// The STATE extra must be exactly one of the PlaybackState names,
							// because Enum.valueOf throws for any other string and for null.
							AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
							updatePlayButtons( playbackState == AudioService.PlaybackState.Playing );
							if ( playbackState == AudioService.PlaybackState.Playing ) {
								updateSeekBar();
								stopBlink();
								
								String file = getCurrentFile();
								// Prefers the cache's own status and falls back to PLAYING when
								// the cache has none for this URI.
								CacheItem.CacheStatus cacheStatus = resolveCacheStatus(file, CacheItem.CacheStatus.PLAYING);
								showCacheStatus(cacheStatus);
							} else if ( playbackState == AudioService.PlaybackState.Paused ) {
								startBlink();
								showCacheStatus(CacheItem.CacheStatus.PAUSED);
							} else if ( playbackState == AudioService.PlaybackState.Preparing ) {
								stopBlink();
								
								if (playlist != null) {
									AudioItem statusItem = playlist.getItem(trackIndex);
									if (statusItem != null) {
										if (statusItem.isRemote()) {
											boolean isCached = false;
											if (audioCacheService != null)
											{
												isCached = audioCacheService.hasFile(statusItem.uri);
											}
											if ( !isCached) {
												setStatusMessage(getString(R.string.buffering));
											}
										}
									}
								}
							} else if ( playbackState == AudioService.PlaybackState.Stopped ) {
								resetProgress();
								stopBlink();
								
								String file = getCurrentFile();
								CacheItem.CacheStatus cacheStatus = resolveCacheStatus(file, CacheItem.CacheStatus.STOPPED);
								showCacheStatus(cacheStatus);
							}
							
							// The state is parsed again only to decide whether the
							// go-to-current-track item needs updating.
							playbackState = AudioService.PlaybackState.valueOf(state);
							if (playbackState == AudioService.PlaybackState.Playing) {
								updateGotoItem();
							}
							
							// Returning here skips the idle reset below, which is meant only for
							// broadcasts about some other track or player.
							return;
						}
					}
				}
				// A state change for another track or another player leaves this screen looking
				// idle: bar at 0:00, play button shown, no blink.
				resetProgress();
				updatePlayButtons(false);
				stopBlink();
			} else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
				if (isPlayingFile(file))
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setSize(file, seekPosition);
					}
				}
			} else if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update on this screen
			} else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action)) {
				// -1 when the extra is missing. That value differs from a valid trackIndex, so
				// showTrack is called, finds no item at -1 and returns without changes.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", -1);
				// Follows the service when it moves to another track of this playlist.
				if (isPlaylistPlaying() && (newTrackIndex != trackIndex)) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.ERROR;
					showCacheStatus(cacheStatus);
				}
			}
		}
	}

	/**
	 * Receives cache service broadcasts. Every branch except LOADED acts only when the broadcast
	 * URI equals getCurrentFile. That method returns an empty string when no item is shown, and
	 * empty URIs are rejected, so nothing matches then.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String file;

			String action = intent.getAction();

			if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action)) {
				file = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
				// LOADED is matched on the cache file name instead of an episode URI, because it
				// reports that this podcast's cache file has been read.
				if ( (file != null) && (file.equals("Podcast31762_cache.dat")) ) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if ( (fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(getCurrentFile())) ) {	
					updateMenuItems();
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if ( (fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(getCurrentFile())) ) {	
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					
					updateMenuItems();
					
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
					if (autoPlay)
					{
						// Autoplay after a finished download. The status is recorded as PLAYING
						// before the play intent goes out. A position of -1 means the audio service
						// is not on this track, and then only the status is stored.
						Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						showCacheStatus(CacheItem.CacheStatus.PLAYING);
						if ( (fileUri != null) && (audioCacheService != null) && (playlist != null) ) {
							int position = -1;
							if (isCurrentTrackPlaying()) {
								position = audioService.getPosition();
							}
							if (position != -1) {
								audioCacheService.setSizeAndStatus(fileUri, position, CacheItem.CacheStatus.PLAYING);
							} else {
								audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.PLAYING);
							}
							// SEEK_TO is whatever getSize returns for the URI after the update
							// above. That is either the live position just stored or the value
							// stored earlier, for example by playTrack before it started the
							// download.
							playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", audioCacheService.getSize(fileUri));
						}
						playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
						// Starts the service and binds only if not yet bound; when the bind
						// completes, the connection callback refreshes the seek bar.
						startAndBind(playIntent);
					} else
					{
						// Without autoplay the status shows DOWNLOADED, and the same
						// position-or-status update is written to the cache.
						showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
						if ( (fileUri != null) && (audioCacheService != null) && (playlist != null) ) {
							int position = -1;
							if (isCurrentTrackPlaying()) {
								position = audioService.getPosition();
							}
							if (position != -1) {
								audioCacheService.setSizeAndStatus(fileUri, position, CacheItem.CacheStatus.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action)) {
				// On deletion of the shown file, a deleted message appears, a toast is shown, and
				// the regular status returns after a delay.
				file = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if ( (file != null) && (file.length() > 0) && (file.equals(getCurrentFile())) ) {
					setStatusMessage(context.getString(R.string.status_deleted));
					
					if (handler != null) {
						// restore the regular status text after a short delay
						handler.postDelayed(new Runnable() {
							public void run()
							{
								if (audioService != null) {
									if (audioService.isPlaying()) {
										CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.PLAYING;
										showCacheStatus(cacheStatus);
									} else if (audioService.isPaused()) {
										CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.PAUSED;
										showCacheStatus(cacheStatus);
									} else if (audioCacheService != null) {
										CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentFile());
										showCacheStatus(cacheStatus);
									}
								} else if (audioCacheService != null) {
									CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentFile());
									showCacheStatus(cacheStatus);
								}
								
								updateMenuItems();
							}
						}, 4500);
					}
					
					Toast.makeText(Podcast31762_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if ( (fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(getCurrentFile())) ) {	
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					
					updateMenuItems();
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if ( (fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(getCurrentFile())) ) {	
					String errorMessageText = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
					if ( (errorMessageText != null) && (errorMessageText.length() > 0) ) {
						setStatusMessage(context.getString(R.string.error_message, errorMessageText));
					} else {
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}
					
					updateMenuItems();
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				file = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
				if ( (file != null) && (file.length() > 0) && (file.equals(getCurrentFile())) ) {	
					String statusText = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATUS");
					if (statusText != null) {
						CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(statusText);
						showCacheStatus(cacheStatus);
						
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Receives file download broadcasts for the shown file and drives the status text and the
	 * download progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if ( (fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(getCurrentFile())) ) {
					long currentPosition = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.PROGRESS_BYTES", 0L);
					long totalLength = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.TOTAL_BYTES", 0L);
					
					// With a known total the status reads "x of y" and both byte counts go through
					// the same toProgressValue conversion, so they share one scale. The bar hides
					// once progress reaches max, for example when both counts equal the full file
					// length. A missing or zero total shows only the bytes so far and leaves the
					// bar as it was.
					if (totalLength > 0L) {
						setStatusMessage(TimeFormatter.formatProgress(context, currentPosition, totalLength, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						int progress = TimeFormatter.toProgressValue(currentPosition);
						int max = TimeFormatter.toProgressValue(totalLength);
						
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							
							downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatSize(context, currentPosition, context.getString(R.string.downloading_x_bytesize)));
					}
					
					updateMenuItems();
				}
			} else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if ( (fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(getCurrentFile())) ) {	
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					
					updateMenuItems();
				}
			} else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if ( (fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(getCurrentFile())) ) {	
					String errorMessageText = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
					if ( (errorMessageText != null) && (errorMessageText.length() > 0) ) {
						setStatusMessage(context.getString(R.string.error_message, errorMessageText));
					} else {
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}
					
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					
					updateMenuItems();
				}
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31762_activity_title);
	}
	
	/**
	 * Asks the shared static checker, with the "material" argument, whether the parent screen can
	 * be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	/**
	 * Reads the allowed parent class names from the activity_000_classes resource array.
	 */
	public String[] getParentClassNamesArray()
	{
		return ( getResources() ).getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Looks up the seek bar on first use and after onStop has cleared it.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * Redraws every detail view for the item at index. A null playlist or an index with no item
	 * returns early and leaves trackIndex unchanged.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}
		
		AudioItem track = playlist.getItem(index);
		if (track == null) {
			return;
		}
		
		// Set before the helpers below run, because getCurrentFile, refreshCacheStatus and
		// updateMenuItems all read trackIndex.
		trackIndex = index;
		
		String titleText = track.title;
		String descriptionText = track.description;
		// no artist is shown for podcast episodes
		String artistText = "";
		
		String dateText = "";
		// A parsable date is shown relative to now. A date DateParser cannot read is shown as raw
		// text, and an empty one hides the date row.
		if ( (track.date != null) && (track.date.length() > 0) ) {
			Date date = DateParser.parse(track.date);
			Date currentDate = new Date();
			if (date != null) {
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), 60000L, 327680).toString();
			} else {
				dateText = track.date;
			}
		}
		
		TextView titleTextView;
		TextView trackTextView;
		TextView dateTextView;
		TextView descriptionTextView;
		
		titleTextView = (TextView)findViewById(R.id.title_text);
		if (titleTextView != null) {
			titleTextView.setText(titleText);
		}
		
		trackTextView = (TextView)findViewById(R.id.track_text);
		// The position label is 1-based, so index 0 of a 12-item playlist is passed as 1 and 12 to
		// the x_of_y format.
		if ( (trackIndex != -1) && (playlist != null) ) {
			String trackNumberText = getString(R.string.x_of_y, new Object[] { Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()) });
			if (trackTextView != null) {
				trackTextView.setText(trackNumberText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else if (trackTextView != null) {
			trackTextView.setVisibility(View.GONE);
		}
		
		dateTextView = (TextView)findViewById(R.id.date_text);
		if ( (dateText != null) && (dateText.length() > 0) ) {
			if (dateTextView != null) {
				dateTextView.setText(dateText);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else if (dateTextView != null) {
			dateTextView.setVisibility(View.GONE);
		}
		
		descriptionTextView = (TextView)findViewById(R.id.description_text);
		if (descriptionTextView != null) {
			String descriptionDisplayText = descriptionText;
			// Only null gets the placeholder text; an empty description is shown as an empty
			// string.
			if (descriptionText == null) {
				descriptionDisplayText = getString(R.string.no_description);
			}
			descriptionTextView.setText(descriptionDisplayText);
		}
		
		TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
		View artistDivider = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView)findViewById(R.id.artist_text);
		
		// artistText is empty here, so the else branch runs and hides the artist heading, divider
		// and text.
		if (artistText.length() > 0) {
			if (artistHeadingTextView != null) {
				artistHeadingTextView.setVisibility(View.VISIBLE);
			}
			if (artistDivider != null) {
				artistDivider.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null) {
				artistTextView.setText(artistText);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingTextView != null) {
				artistHeadingTextView.setVisibility(View.GONE);
			}
			if (artistDivider != null) {
				artistDivider.setVisibility(View.GONE);
			}
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}
		
		// The cached status and saved position are drawn first. The live player state below
		// overrides them when the service is bound.
		refreshCacheStatus(track.uri);
		refreshProgress(track.uri);
		
		// The bar's max is duration times 1000, so a duration of 90 gives 90000. updateSeekBar
		// replaces it with audioService.getDuration once the service has prepared this track. A
		// duration of 0 leaves the previous total and max.
		if (track.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(track.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(track.duration * 1000);
			}
		}
		
		updateGotoItem();

		updateMenuItems();
				
		// Repeats the state handling of the STATE_CHANGED broadcast, using the service's current
		// state. This way a screen that opens mid-playback starts in the right state.
		if (audioService != null) {
			updatePlayButtons(audioService.isPlaying());
			
			AudioService.PlaybackState playbackState = audioService.getState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlink();
				
				String file = getCurrentFile();
				CacheItem.CacheStatus cacheStatus = resolveCacheStatus(file, CacheItem.CacheStatus.PLAYING);
				showCacheStatus(cacheStatus);
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				startBlink();
				CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.PAUSED;
				showCacheStatus(cacheStatus);
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				stopBlink();
				
				if (playlist != null) {
					AudioItem statusItem = playlist.getItem(trackIndex);
					if (statusItem != null) {
						if (statusItem.isRemote()) {
							boolean isCached = false;
							if (audioCacheService != null) {
								isCached = audioCacheService.hasFile(statusItem.uri);
							}
							if ( !isCached) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlink();
				
				String file = getCurrentFile();
				CacheItem.CacheStatus cacheStatus = resolveCacheStatus(file, CacheItem.CacheStatus.STOPPED);
				showCacheStatus(cacheStatus);
			}
		}

		getActivityTitleForAnalytics();
		// The category label comes from categoryIndex, which stays -1 if onCreate found no
		// matching activity.
		Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, categoryIndex) + ")", "Show Track", titleText);
	}

	/**
	 * Always starts the service so it keeps running after this screen unbinds. It binds only when
	 * not yet bound, and otherwise refreshes the seek bar directly, because no connection callback
	 * will follow.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if ( !serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
			return;
		}
		updateSeekBar();
	}

	/**
	 * Returns the cache's status for file, or defaultCacheStatus when the cache service is absent
	 * or reports NONE.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus defaultCacheStatus) {
		CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getStatus(file);
		}
		if (cacheStatus == CacheItem.CacheStatus.NONE) {
			return defaultCacheStatus;
		}
		return cacheStatus;
	}

	/**
	 * Skips ids already in the menu, so an item added on two paths still appears once.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleId);
		}
	}

	/**
	 * False without a cache service; otherwise true only for the QUEUED and DOWNLOADING statuses.
	 */
	private boolean isQueuedOrDownloading(String file) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(file);
		return (cacheStatus == CacheItem.CacheStatus.QUEUED) || (cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * STOPPED and READY clear the status line; every other status shows its label.
	 */
	private void showCacheStatus(CacheItem.CacheStatus cacheStatus) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if ( (cacheStatus == CacheItem.CacheStatus.STOPPED) || (cacheStatus == CacheItem.CacheStatus.READY) ) {
				statusView.setText("");
			} else {
				statusView.setText(cacheStatus.getLabel(this));
			}
		}
	}

	/**
	 * Despite the name, this checks only that the service holds the same playlist and sits on the
	 * shown index. It is also true while that track is paused or stopped.
	 */
	private boolean isCurrentTrackPlaying() {
		if ( (audioService == null) || (playlist == null) || (!(playlist.isSamePlaylist(audioService.getPlaylist())))) {
			return false;
		}
		return audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * True whenever the service holds this playlist, whatever track it is on.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Empty or null names never match, so an empty getCurrentFile result cannot match an empty
	 * broadcast value.
	 */
	private boolean isPlayingFile(String file) {
		return (file != null) && (file.length() > 0) && (file.equals(getCurrentFile()));
	}

	/**
	 * Acts only when the service is on the shown track of this playlist. The cache status is set
	 * to PAUSED before the pause intent is sent.
	 */
	private void pausePlayback() {
		if ( (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex) ) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}
			Intent pauseIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Plays the shown track. Local files and assets play at once. Live streams and other
	 * non-remote items are ignored. Without the cache service a toast appears. A cached file plays
	 * from the cache, STREAM mode streams, and any other mode downloads first.
	 */
	private void playTrack(PlayMode myPlayMode)
	{
		if ( (playlist == null) || (!playlist.isValidIndex(trackIndex)) ) {
			return;
		}
		
		// The service receives this playlist, player type 2 and cache use before any intent
		// carrying TRACK_INDEX is sent.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			
			audioService.setUseCache(true);
		}
		
		AudioItem audioItem = playlist.getItem(trackIndex);
		if ( audioItem == null ) {
			return;
		}
		
		if ( (audioItem.isLocalFile()) || (audioItem.isAsset()) ) {
			Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
			// The start point is the seek bar position, stored in the cache as well. A drag made
			// before pressing play therefore becomes the start position.
			int seekPoint = getSeekPosition();
			playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekPoint);
			if (audioCacheService != null) {
				audioCacheService.setSize(audioItem.uri, seekPoint);
			}
			
			CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.PLAYING;
			showCacheStatus(cacheStatus);
			
			startAndBind(playIntent);
			return;
		}
		
		if ( audioItem.type.isLiveStream() || !audioItem.isRemote() ) {
			return;
		}
		
		if ( audioCacheService == null ) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			
			return;
		}
		
		if ( audioCacheService.hasFile( audioItem.uri ) ) {
			Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
			int seekPoint = getSeekPosition();
			playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekPoint);
			audioCacheService.setSize(audioItem.uri, seekPoint);
			
			// A cached file reports STREAMING only when the service is already streaming this same
			// file; otherwise it reports PLAYING.
			CacheItem.CacheStatus cacheStatus = (audioService != null) && (isPlayingFile(audioService.getCurrentItem().uri)) && (audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
			showCacheStatus(cacheStatus);
			
			startAndBind(playIntent);
			return;
		}
		
		if ( myPlayMode == PlayMode.STREAM ) {
			Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
			int seekPoint = getSeekPosition();
			playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekPoint);
			audioCacheService.setSize(audioItem.uri, seekPoint);
			
			// The reverse choice: PLAYING only when the service already plays this file from local
			// storage, otherwise STREAMING.
			CacheItem.CacheStatus cacheStatus = ( audioService != null ) && ( isPlayingFile( audioService.getCurrentItem().uri ) ) && ( audioService.isPlayingLocalFile() ) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
			showCacheStatus(cacheStatus);
			
			startAndBind(playIntent);
			return;
		}
		
		// download mode: fetch the file first, playback starts once it is cached
		if ( !isDownloadable( audioItem.uri ) ) {
			return;
		}
		String file = audioItem.uri;
		if ( (file == null) || (file.length() <= 0) ) {
			return;
		}
		if ( !StorageUtils.isExternalStorageAvailable() ) {
			Toast.makeText( this, R.string.error_external_storage_not_available, 1 ).show();
			return;
		}
		// The start position is stored before the download begins. The finished-download handler
		// reads it back with getSize into SEEK_TO when autoplay is set.
		audioCacheService.setSize( audioItem.uri, getSeekPosition() );
		// These are the same arguments as context item 11, whose fallback intent sets AUTOPLAY
		// true, so playback follows the download. A false result shows an error toast.
		if ( !audioCacheService.download( file, false, true ) ) {
			Toast.makeText( this, R.string.error_unable_to_start_download, 1 ).show();
			return;
		}
	}

	/**
	 * Writes free text to the status line, looking the view up again if onStop cleared it.
	 */
	private void setStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(message);
		}
	}

	/**
	 * Shows exactly one of play and pause, and makes a tap on the surrounding buttons area do the
	 * matching action.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener( (isPlaying ) ? pauseClickListener : playClickListener );
		}

		if (playButton != null) {
			playButton.setVisibility(( isPlaying ) ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(( isPlaying ) ? View.VISIBLE : View.GONE );
		}
	}

	/**
	 * False without a cache service, and false for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING.
	 * Any other status, including NONE, allows a download.
	 */
	private boolean isDownloadable(String file) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(file);
		return (cacheStatus != CacheItem.CacheStatus.QUEUED) && (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) && (cacheStatus != CacheItem.CacheStatus.DOWNLOADED) && (cacheStatus != CacheItem.CacheStatus.PLAYING);
	}

	/**
	 * URI of the shown item, or an empty string when there is no playlist or no item at
	 * trackIndex.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			return (audioItem != null) ? audioItem.uri : "";
		}
		return "";
	}

	/**
	 * Falls back to 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Does nothing until the cache service is bound.
	 */
	private void refreshCacheStatus(String file) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(file);
			showCacheStatus(cacheStatus);
		}
	}

	/**
	 * Brings the download, cancel and delete items in line with the cache state. It rebuilds the
	 * options menu only when at least one visibility actually changed.
	 */
	private void updateMenuItems() {
		boolean needsInvalidateOptionsMenu = false;

		if ( ( audioCacheService != null ) && ( playlist != null ) ) {
			String file = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Streamable means remote and not yet in the cache. The download and cancel
			// items are gated on it.
			boolean isStreamable = ( ( audioItem != null ) && ( audioItem.isRemote() ) && ( !audioCacheService.hasFile(file) ) );
			if ( downloadItem != null ) {
				boolean downloadItemVisible = downloadItem.isVisible();
				boolean shouldBeVisible = ( isStreamable ) && ( isDownloadable(file) );
				if ( downloadItemVisible != shouldBeVisible ) {
					downloadItem.setVisible( shouldBeVisible );
					needsInvalidateOptionsMenu = true;
				}
			}
			if ( cancelDownloadItem != null ) {
				boolean cancelDownloadItemVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = ( isStreamable ) && ( audioCacheService != null ) && ( audioCacheService.getStatus(file) == CacheItem.CacheStatus.DOWNLOADING );
				if ( cancelDownloadItemVisible != shouldBeVisible ) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					needsInvalidateOptionsMenu = true;
				}
			}
			if ( deleteItem != null ) {
				boolean deleteItemVisible = deleteItem.isVisible();
				boolean shouldBeVisible = ( audioItem != null ) && ( audioItem.isRemote() ) && ( audioCacheService.hasFile(getCurrentFile()) );
				if (deleteItemVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					needsInvalidateOptionsMenu = true;
				}
			}
		} else {
			// Without the cache service or a playlist, all three cache items are hidden.
			if ((downloadItem != null) && (downloadItem.isVisible())) {
				downloadItem.setVisible(false);
				needsInvalidateOptionsMenu = true;
			}
			if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
				cancelDownloadItem.setVisible(false);
				needsInvalidateOptionsMenu = true;
			}
			if ((deleteItem != null) && (deleteItem.isVisible())) {
				deleteItem.setVisible(false);
				needsInvalidateOptionsMenu = true;
			}
		}

		if (needsInvalidateOptionsMenu)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Restores the stored position only when it is positive, so a stored 0 leaves the bar where it
	 * is.
	 */
	private void refreshProgress(String file) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getSize(file);
			if ( (progress > 0) && (getSeekBar() != null) ) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * The go-to item is visible only while the service holds this playlist and the playlist's
	 * current track differs from the one on screen.
	 */
	private void updateGotoItem() {
		boolean shouldBeVisible;
		if (gotoCurrentTrackItem != null) {
			boolean itemVisible = gotoCurrentTrackItem.isVisible();

			if ( (audioService != null) && (trackIndex != -1) )
				shouldBeVisible = ( isPlaylistPlaying() ) && ( (playlist == null) || (playlist.getCurrentIndex() != trackIndex) );
			else
				shouldBeVisible = false;

			if (itemVisible != shouldBeVisible) {
				gotoCurrentTrackItem.setVisible(shouldBeVisible);

				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Moves the bar and label back to the start without touching the cache's stored position.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Re-reads the seek bar every call. When the service has prepared the shown track, the bar
	 * shows the live position and duration and progressUpdater starts; otherwise it shows the
	 * position stored in the cache, or 0.
	 */
	private void updateSeekBar() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if ( ( seekBar != null ) && ( audioService != null ) ) {
			boolean trackPlaying = ( ( playlist != null ) && ( playlist.isSamePlaylist( audioService.getPlaylist() ) ) );
			if ( ( audioService.currentTrackIndex != trackIndex ) || ( ! trackPlaying ) )
				trackPlaying = false;
			else
				trackPlaying = true;
			if ( (audioService.isPrepared()) && (trackPlaying) )
			{
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getPosition();
				String feedbackText = "0:00";
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					feedbackText = TimeFormatter.formatTime(seekPosition);
				} else
					seekBar.setProgress(0);

				setCurrentTime(feedbackText);

				int total = audioService.getDuration();
				setTotalTime(total > 0 ? TimeFormatter.formatTime(total) : "0:00");

				// The updater is posted only while playing; a paused track shows its frozen
				// position.
				if ( audioService.isPlaying() )
					seekBar.postDelayed(progressUpdater, 1000L);

			} else {
				AudioItem audioItem;

				if ( playlist != null )
					audioItem = playlist.getItem( trackIndex );
				else
					audioItem = null;

				if ( (audioCacheService != null) && (audioItem != null) )
				{
					int progress = audioCacheService.getSize(audioItem.uri);
					String feedbackText = "0:00";
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						feedbackText = TimeFormatter.formatTime(progress);
					} else {
						seekBar.setProgress(0);
					}

					setCurrentTime(feedbackText);

				} else {
					seekBar.setProgress(0);
				}
			}

			// The listener is installed on every call. User drags seek the service only when it is
			// on this track, but the position is always stored in the cache so a later play starts
			// there.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					if ( (fromUser) && (audioService != null) )
					{
						boolean trackPlaying = ( ( playlist != null ) && ( playlist.isSamePlaylist( audioService.getPlaylist() ) ) );
						if ( ( audioService.currentTrackIndex != trackIndex ) || ( ! trackPlaying ) )
							trackPlaying = false;
						else
							trackPlaying = true;

						if (trackPlaying) {
							audioService.seekTo(progress);
						}

						setCurrentTime( TimeFormatter.formatTime( progress ) );

						if (audioCacheService != null)
							audioCacheService.setSize( getCurrentFile(), progress );
					}
				}

				public final void onStartTrackingTouch(SeekBar bar)
				{
				}

				public final void onStopTrackingTouch(SeekBar bar)
				{
				}
			});

			// The pause button shows only when the service is playing this very track.
			updatePlayButtons( ( audioService.isPlaying() ) && ( trackPlaying ) );
		}
	}

	/**
	 * Does nothing until the current-time view has been looked up.
	 */
	private void stopBlink() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Ends the screen and then runs the default back handling.
	 */
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the long-press menu built in onCreateContextMenu. Ids 11, 14 and 15 break out to a
	 * play analytics event; all others return true at once.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent downloadIntent;

		switch (item.getItemId()) {

			// Download and play. Without a bound cache service, a DOWNLOAD intent with AUTOPLAY
			// true is sent instead.
			case 11:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false, true);
				} else {
					downloadIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
					startService(downloadIntent);
				}

				break;
			// Download only, with autoplay off on both paths.
			case 12:
				if (audioCacheService != null) {

					audioCacheService.download(getCurrentFile(), false, false);
				} else {
					downloadIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}

				return true;
			case 13:
				if (audioCacheService != null) {

					audioCacheService.cancelDownload(getCurrentFile());
				}

				return true;
			case 14:
				playTrack(PlayMode.STREAM);
				break;
			case 15:
				playTrack(playMode);
				break;
			case 16:
				if ( isCurrentTrackPlaying() ) {
					pausePlayback();
				}
				return true;
			case 17:
				if ( isPlaylistPlaying() ) {

					Intent stopIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			// Rewind seeks the service to 0 and stores 0 for the playlist's current item. The bar
			// resets only when that item is the one on screen.
			case 18:
				if ( isPlaylistPlaying() ) {
					audioService.seekTo(0);

					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setSize(audioItem.uri, 0);
						}
					}

					if ((getSeekBar() != null) && (isCurrentTrackPlaying())) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			// Deletes the cached copy, directly or through a DELETE intent when the cache service
			// is not bound.
			case 19:
				if (audioCacheService != null) {

					audioCacheService.deleteItem(getCurrentFile());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());

					startService(deleteIntent);
				}

				return true;
			default:
				return super.onContextItemSelected(item);
		}

		// download-and-play, stream and play are all reported as a play event
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast31762");
		return true;
	}

	/**
	 * Builds the controls and context menus and remembers the requested track. On a new instance
	 * playlist is still null here, so the track restored from "Track" is displayed by onStart.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast31762_activity_title);

		// Inflates the episode controls into the music_controls stub and hides the stub if
		// inflation returns nothing.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the buttons area opens the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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

		if (categoryIndex == -1) {
			categoryIndex = AppUtils.getActivityIndex( this, "com.mivorio.dev295341.app794002.Podcast31762" );
		}
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");

			if ( (playlist != null) && (trackIndex != -1) ) {
				showTrack(trackIndex);
			}
		}
		if ( (playlist != null) && (trackIndex == -1) ) {
			Intent intent = getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast31762_PlaylistManager.getPlaylist();
				showTrack(newTrackIndex);
			}
		}

		// Loads the ad into contentAdLayout; onDelayedAdLoad repeats this later.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		setVolumeControlStream(3);

		// -1 asks applyToolbarColor to derive the tint from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Builds the long-press menu for the shown track. For example, a remote, uncached episode with
	 * status NONE and nothing playing gets download-and-play, download and stream, plus rewind
	 * when the bar is past 0.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Only the header is set when the cache service or playlist is missing.
		if ( ( audioCacheService == null ) || ( playlist == null ) ) {
			return;
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		boolean isStreamable = ( ( audioItem != null ) && ( audioItem.isRemote() ) && ( ! audioCacheService.hasFile( getCurrentFile() ) ) );
		// Local or already cached items offer play, pause and stop. When audioService is null,
		// isCurrentTrackPlaying is false, so only play is added.
		if ( ! isStreamable ) {
			if ( audioService == null ) {
				if ( ( ! isCurrentTrackPlaying() ) || ( ! audioService.isPlaying() ) ) {
					addMenuItem( menu, 15, R.string.audio_context_menu_play );
				}
			} else {
				if ( ( ! isCurrentTrackPlaying() ) || ( ! audioService.isPlaying() ) ) {
					addMenuItem( menu, 15, R.string.audio_context_menu_play );
				}

				if ( ( isCurrentTrackPlaying() ) && ( audioService.isPlaying() ) ) {
					addMenuItem( menu, 16, R.string.audio_context_menu_pause );
				}

				if ( ( isCurrentTrackPlaying() ) && ( ( audioService.isPlaying() ) || ( audioService.isPaused() ) ) ) {
					addMenuItem( menu, 17, R.string.audio_context_menu_stop );
				}
			}
		} else {
			// Remote items that are not cached offer download, cancel and stream according to
			// their cache status, plus pause and stop for the live track.
			if ( downloadEnabled )
			{
				if ( isDownloadable(getCurrentFile()) ) {
					addMenuItem( menu, 11, R.string.audio_context_menu_download_and_play );
					addMenuItem( menu, 12, R.string.audio_context_menu_download );
				}
			}

			if ( isQueuedOrDownloading(getCurrentFile()) ) {
				addMenuItem( menu, 13, R.string.audio_context_menu_cancel_download );
			}

			String file = getCurrentFile();
			CacheItem.CacheStatus cacheStatus;
			// Stream is offered unless the file is already streaming, downloading, downloaded,
			// playing or paused.
			boolean canStream = (audioCacheService != null) && ((cacheStatus = audioCacheService.getStatus(file)) != CacheItem.CacheStatus.STREAMING && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING && cacheStatus != CacheItem.CacheStatus.PAUSED);
			if (canStream)
			{
				addMenuItem( menu, 14, R.string.audio_context_menu_stream );
			}

			if ( ( isCurrentTrackPlaying() ) && ( audioService.isPlaying() ) ) {
				addMenuItem( menu, 16, R.string.audio_context_menu_pause );
			}

			if ( ( isCurrentTrackPlaying() ) && ( ( audioService.isPlaying() ) || ( audioService.isPaused() ) ) ) {
				addMenuItem( menu, 17, R.string.audio_context_menu_stop );
			}
		}

		// Reads the seekBar field directly, so rewind is not offered after onStop has cleared the
		// field until the bar is looked up again.
		if ( ( seekBar != null ) && ( seekBar.getProgress() > 0 ) ) {
			addMenuItem( menu, 18, R.string.audio_context_menu_rewind );
		}

		if ( audioCacheService.hasFile( getCurrentFile() ) )
		{
			addMenuItem( menu, 19, R.string.audio_context_menu_delete );
		}
	}

	/**
	 * Inflates the options menu and keeps references to the items that updateGotoItem,
	 * updateMenuItems and onPrepareOptionsMenu toggle later.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( shareItem != null ) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Hands over to the base class variant that takes the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Takes the manager's playlist when it has one, and shows the new TRACK_INDEX only when the
	 * extra is present.
	 */
	protected void onNewIntent(Intent intent)
	{
		if (intent != null) {
			setIntent(intent);

			Playlist currentIntentPlaylist = Podcast31762_PlaylistManager.getPlaylist();
			if (currentIntentPlaylist != null) {
				playlist = currentIntentPlaylist;
			}

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		Intent downloadIntent;

		switch (item.getItemId()) {
			// Jumps to the playlist's current track, with a toast when there is no current track
			// or no playlist.
			case R.id.goto_current_track:
				if (playlist != null) {
					int newTrackIndex = playlist.getCurrentIndex();

					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					} else {

						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			// Download without autoplay, through the cache service or a DOWNLOAD intent.
			case R.id.download:

				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false, false);
				} else {
					downloadIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);

					startService(downloadIntent);
				}
				break;
			case R.id.cancel_download:
				if (audioCacheService != null) {

					audioCacheService.cancelDownload(getCurrentFile());
				}
				break;
			// Builds the text to share. Title "Ep 5", artist "Host", no album and a parsable date
			// give "Ep 5 (Host, <date>) <uri>". With no artist, no album and no parsable date it
			// becomes "Ep 5 <uri>". The result is wrapped in the listening_to string.
			case R.id.share:
				String shareText = "";
				String shareContent = getTitle().toString();
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( trackIndex );
					if (audioItem != null) {
						String titleString = audioItem.title;
						String artistString = audioItem.artist;
						String albumString = audioItem.album;
						String dateString = audioItem.date;
						if ( ( ( artistString == null ) || ( artistString.length() <= 0 ) ) && ( ( albumString == null ) || ( albumString.length() <= 0 ) ) && ( ( dateString == null ) || ( dateString.length() <= 0 ) || ( DateParser.parse(dateString) == null ) ) ) {
							titleString = titleString + " ";
						} else {
							titleString = titleString + " (";

							// With an artist present, an unparsable date is left out but the
							// parentheses remain.
							if ( ( artistString != null ) && ( artistString.length() > 0 ) ) {
								titleString = titleString + artistString;

								if ( ( albumString != null ) && ( albumString.length() > 0 ) ) {
									titleString = titleString + ", " + albumString;
								}

								if ( ( dateString != null ) && ( dateString.length() > 0 ) ) {
									Date date = DateParser.parse(dateString);
									if (date != null) {
										String dateTimeString = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);

										titleString = titleString + ", " + dateTimeString;
									}
								}
							} else if ( ( albumString != null ) && ( albumString.length() > 0 ) ) {
								titleString = titleString + albumString;
								if ( ( dateString != null ) && ( dateString.length() > 0 ) ) {
									Date date = DateParser.parse(dateString);
									if (date != null) {
										String dateTimeString = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);

										titleString = titleString + ", " + dateTimeString;
									}
								}
							} else if ( ( dateString != null ) && ( dateString.length() > 0 ) )
							{
								Date date = DateParser.parse(dateString);
								if (date != null) {
									String dateTimeString = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									titleString = titleString + dateTimeString;
								}
							}
							titleString = titleString + ") ";
						}

						titleString = titleString + audioItem.uri;
						shareText = titleString;
						shareContent = shareText;
					}
					// The activity title is shared when there is no playlist or no item at trackIndex.
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, new Object[] { shareContent }));

				startActivity(intent);
				break;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentFile());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());

					startService(deleteIntent);
				}
				break;
			// Stop is sent only when the service holds this playlist; the track it is on does not
			// matter.
			case R.id.stop:
				if ( isPlaylistPlaying() ) {
					Intent stopIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;
			case R.id.rewind:
				if ( isPlaylistPlaying() ) {
					audioService.seekTo(0);

					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setSize(audioItem.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
			// A changed play mode takes effect on the next onStart, which reads it again.
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);

				startActivity(intent);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Sets the final visibility each time the menu is drawn. Go-to needs the same playlist, a
	 * known current index and a different track. The cache items also require downloadEnabled.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean trackIsPlaying;

		if (gotoCurrentTrackItem != null) {
			if ( ( playlist == null ) || ( audioService == null ) ) {
				gotoCurrentTrackItem.setVisible(false);
			} else
			{
				trackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible((trackIsPlaying) && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
			}

		}

		if ((downloadEnabled) && (audioCacheService != null) && (playlist != null)) {
			String file = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isStreamable = (audioItem != null) && (audioItem.isRemote()) && (!audioCacheService.hasFile(file));
			if (downloadItem != null) {
				downloadItem.setVisible((isStreamable) && (isDownloadable(file)));
			}
			if (cancelDownloadItem != null) {
				// Here cancel is shown for queued as well as downloading files, while
				// updateMenuItems shows it only for downloading ones.
				cancelDownloadItem.setVisible((isStreamable) && (isQueuedOrDownloading(file)));
			}

			if (deleteItem != null) {
				deleteItem.setVisible((audioItem != null) && (audioItem.isRemote()) && (audioCacheService.hasFile(getCurrentFile())));
			}
		}  else {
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

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves trackIndex so onCreate can restore it after the screen is recreated.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the playlist, shows the remembered or requested track, then binds both services and
	 * registers the receivers. Each step is guarded, so repeated start and stop cycles do not bind
	 * or register twice.
	 */
	protected void onStart()
	{
		super.onStart();

		if (playlist == null) {
			playlist = Podcast31762_PlaylistManager.getPlaylist();
			playlist = Podcast31762_PlaylistManager.getPlaylist();
		}

		if (playlist != null) {
			// A trackIndex kept from before onStop or restored in onCreate wins over the intent's
			// TRACK_INDEX.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();

				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}
		playMode = PodcastPreferences.getPlayMode(this);

		if ((!serviceBound) && (!serviceBindRequested)) {
			serviceBindRequested = true;

			// Binding uses the START action with player type 2. Unlike startAndBind, it does not
			// start the service here.
			Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if ((!cacheBound) && (!cacheBindRequested)) {
			cacheBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE);
		}

		// Receivers are registered only while their fields are null; onStop unregisters them and
		// sets the fields back to null.
		if ((audioServiceReceiver == null)) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.ERROR");
			audioServiceIntentFilter.addCategory("android.intent.category.DEFAULT");

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		if ((fileDownloaderReceiver == null)) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app794002.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if ((audioCacheReceiver == null)) {
			IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING");
			cacheIntentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory("android.intent.category.DEFAULT");

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, cacheIntentFilter);
			}
		}

		// Right after a fresh bind request audioService is still null, so this only looks up the
		// seek bar. The connection callback runs it again once bound.
		updateSeekBar();
	}

	/**
	 * Saves this podcast's cache file, stops the blink, unbinds both services and unregisters all
	 * receivers, which clears every field onStart sets up.
	 */
	protected void onStop()
	{
		super.onStop();

		if (audioCacheService != null) {
			audioCacheService.startSave("Podcast31762_cache.dat");
		} else {
			// Without a bound cache service, the save goes out as a SAVE_CACHE intent naming the
			// same cache file.
			Intent saveCacheIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);

			saveCacheIntent.putExtra("com.mivorio.dev295341.app794002.extra.FILENAME", "Podcast31762_cache.dat");

			startService(saveCacheIntent);
		}

		// The blink timer is restarted by the service connection callback when playback is paused.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;

			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;

			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Cleared so the next start looks the views up again rather than keeping the old
		// references.
		statusView = null;
		seekBar = null;
	}

	/**
	 * A swatch of -1 keeps the existing backgrounds of the controls and header; the content color
	 * is passed on either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int contentColor)
	{
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;

			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.swatchColor);
			}

			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(this.swatchColor);
			}
		}

		applyToolbarColor(contentColor);
	}

	/**
	 * A contentColor of -1 derives the tint from the toolbar theme. If the theme attribute
	 * resolves to 0, tintColor keeps its earlier value. The tint then goes to the play and pause
	 * icons and to the time, status, track and date texts.
	 */
	private void applyToolbarColor(int contentColor) {
		if (contentColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				contentColor = ThemeUtils.getTextColor(this, toolbarTheme);
				contentColor = ThemeUtils.getControlColor(contentColor);
				tintColor = contentColor;
			}
		} else {
			tintColor = contentColor;
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(tintColor);
		}

		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(tintColor);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}
}
