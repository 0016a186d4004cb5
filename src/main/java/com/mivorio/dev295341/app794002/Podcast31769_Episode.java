/*
 * Shows one podcast episode from a shared current playlist and lets the user play, pause, stream,
 * download, cancel, delete or rewind it. onStart loads the playlist, shows the track, binds an
 * audio playback service and an audio cache service, and registers three broadcast receivers;
 * onStop saves the cache, unbinds both services and unregisters the receivers. The receivers and
 * service connections feed one set of view helpers (seek bar, time labels, status line, play/pause
 * buttons, options-menu visibility). The shown episode is the pair playlist plus trackIndex, and
 * most helpers reach its URI through getCurrentFile. Play requests go to the audio service as
 * intents with player type 2, while cache actions use the bound cache service directly or fall
 * back to intents when it is not bound.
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

import java.util.Date;

public class Podcast31769_Episode extends MivorioActivity {

	@Override
	protected String getActivityTitleForAnalytics() {
		// The analytics title is the same localized string resource that onCreate puts in the
		// toolbar.
		return getString(R.string.Podcast31769_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	private final Handler handler = new Handler();

	/**
	 * Static, so one checker instance is shared by every instance of this screen.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * -1 means the activity index has not been looked up yet; onCreate resolves it once and
	 * showTrack uses it to name the analytics category.
	 */
	int groupId = -1;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only trackIndex is saved, under "Track"; the playlist itself is fetched again from
		// Podcast31769_PlaylistManager in onStart.
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Nothing extra is restored here because onCreate already reads "Track" from the same
		// bundle.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoItem != null) {
			// Goto is shown only when the service holds this playlist, has a current track, and
			// that track differs from the shown one. Example: service on index 3, screen on 5
			// gives visible; screen on 3 gives hidden.
			if ((playlist != null) && (audioService != null)) {
				boolean inPlayback = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoItem.setVisible(inPlayback && (currentIndex != -1) && (currentIndex != trackIndex));
			}
			else
				gotoItem.setVisible(false);
		}
		// Download, cancel and delete all need downloads enabled, a bound cache service and a
		// playlist; otherwise all three are hidden.
		if (downloadEnabled && cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Download-related items apply only to a remote item that the cache does not hold yet.
			boolean showDownloadItems = item != null && item.isRemote() && !cacheService.hasFile(currentFile);
			if (downloadItem != null) {
				// canDownload rejects QUEUED and DOWNLOADING while isQueuedOrDownloading accepts
				// only those, so download and cancel are never visible together.
				downloadItem.setVisible(showDownloadItems && canDownload(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(showDownloadItems && isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				// Delete is the opposite case: a remote item whose file is already in the cache.
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.hasFile(getCurrentFile()));
			}
		}
		else {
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

	private MenuItem gotoItem;

	private MenuItem downloadItem;

	private MenuItem cancelDownloadItem;

	private MenuItem deleteItem;

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	private boolean showShareItem = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// With showShareItem true the share action is pinned to the toolbar with the share icon;
		// with false it is removed from the menu.
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;

		switch (item.getItemId()) {
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;

		case R.id.goto_current_track:
			// Jumps the screen to the track the playlist marks as current, with a toast when there
			// is none or when no playlist is loaded.
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					showTrack(currentIndex);
					return true;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return true;

		case R.id.share: {
			String itemText = "";
			// The activity title is the fallback shared text when there is no playlist or no item
			// at trackIndex.
			String sharedText = getTitle().toString();
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(trackIndex);
				if (item1 != null) {
					String title = item1.title;
					String artist = item1.artist;
					String album = item1.album;
					String date = item1.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;
					// Builds "title (artist, album, date)" from whichever parts are non-empty,
					// then appends a space and the URI. Example: title "Ep 1", artist "A", no
					// album, parseable date gives "Ep 1 (A, <abbreviated date>) <uri>". The date
					// part is left out when DateParser returns null.
					if (hasArtist || hasAlbum || hasDate) {
						Date parsedDate;
						String format = title + " (";
						if (hasArtist) {
							format += artist;
							if (hasAlbum) {
								format += ", " + album;
							}
							if (hasDate) {
								parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									format += ", "
									        + DateUtils.formatDateTime(this, parsedDate.getTime(),
									            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasAlbum) {
							format += album;
							if (hasDate) {
								parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									format += ", "
									        + DateUtils.formatDateTime(this, parsedDate.getTime(),
									            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasDate) {
							Date d = DateParser.parse(date);
							if (d != null) {
								format += DateUtils.formatDateTime(this, d.getTime(),
								        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}

						title = format + ")";
					}
					itemText = title + " " + item1.uri;
				}
				if (item1 != null) {
					sharedText = itemText;
				}
			}

			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The final text is wrapped in the listening_to format string and sent as plain text
			// through ACTION_SEND.
			intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, sharedText));
		}
			break;

		case R.id.rewind:
			// Rewind acts on the service's current item of this playlist: it seeks to 0 and stores
			// 0 as that item's cached position. The seek bar and time label are reset only when
			// that item is also the shown track.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem item1 = playlist.getCurrentItem();
					if (item1 != null) {
						cacheService.setSize(item1.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case R.id.stop:
			// Stop is sent as an intent to the audio service rather than a direct call.
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case R.id.download:
			// With the cache service bound the download starts directly; otherwise the same
			// request goes out as a DOWNLOAD intent with AUTOPLAY false.
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, false);
				return true;
			}
			intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
			        AudioCacheService.class);
			intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
			intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
			startService(intent);
			return true;

		case R.id.cancel_download:
			// Cancel has no intent fallback, so nothing happens while the cache service is not
			// bound.
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
				return true;
			}
			return true;

		case R.id.delete:
			// Deletes the cached copy of the shown episode, directly or through a DELETE intent
			// when unbound.
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentFile());
				return true;
			}
			intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(),
			        AudioCacheService.class);
			intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
			startService(intent);
			return true;
		default:
			break;
		}

		if (intent != null) {
			startActivity(intent);
			return true;
		}

		// Ids not handled above, including the home/up item, are left to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast31769_activity_title);
		// The episode controls layout is inflated into the music_controls stub; the stub is hidden
		// if inflation produced no view.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of receiving
			// one from the stub.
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
			// Registering the buttons for a context menu makes a long press open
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
		// The index is looked up only once, even if onCreate runs again on this instance.
		if (groupId == -1) {
			groupId = AppUtils.getActivityIndex(this, "com.mivorio.dev295341.app794002.Podcast31769");
		}
		if (savedInstanceState != null) {
			// The restored index stays in trackIndex, so onStart shows that track once it has
			// loaded the playlist, taking it ahead of the intent extra.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast31769_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyColor to derive the tint from the toolbar theme; onToolbarSwatchReady may
		// later override it.
		applyColor(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Static switch that gates the download entries in both the options menu and the context menu.
	 */
	private static boolean downloadEnabled = true;

	private int toolbarColor;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int windowColor, int textColor) {
		// Color for title (and icons, see applyColor())
		applyColor(textColor);
		// Background color
		if (windowColor != -1) {
			toolbarColor = windowColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}

			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast31769_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Stops the blink timer so its runnable does not keep toggling the time label after the
		// screen is gone.
		stopBlink();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * -1 means no episode shown yet; showTrack sets it only after finding an item at the requested
	 * index.
	 */
	private int trackIndex = -1;

	@Override
	protected void onStart() {
		super.onStart();

		// The playlist is loaded only when the field is empty, so a playlist adopted from the
		// audio service survives a stop and start.
		if (playlist == null) {
			playlist = Podcast31769_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast31769_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			int trackIndex;
			// An index already on this instance (shown earlier or restored) wins over the intent's
			// TRACK_INDEX, so returning to the screen keeps the same episode.
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			}
			else {
				Intent i = getIntent();
				if (i != null) {
					trackIndex = i.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}
		// The play mode preference decides whether a remote episode that is not cached streams or
		// is downloaded first in playWithMode.
		playMode = PodcastPreferences.getPlayMode(this);

		if (!audioBound) {
			// audioBindRequested blocks a second bindService while a bind is pending; onStop
			// clears both flags so the next start binds again.
			if (!audioBindRequested) {
				audioBindRequested = true;
				Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.START", null, getApplicationContext(),
				        AudioService.class);
				// Player type 2 is the value this class sends with each play intent and expects
				// back in STATE_CHANGED broadcasts.
				intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (!cacheBound) {
			if (!cacheBindRequested) {
				cacheBindRequested = true;
				Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null,
				        getApplicationContext(), AudioCacheService.class);
				bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// all three, so each start registers them exactly once.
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
		if (fileDownloaderReceiver == null) {
			{
				IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.FileDownloader.broadcast.DOWNLOADED");
				filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS");
				filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED");
				filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);

				fileDownloaderReceiver = new FileDownloaderReceiver();
				if (fileDownloaderReceiver != null) {
					registerReceiver(fileDownloaderReceiver, filter);
				}
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}

		// Looks the seek bar up again, since onStop cleared it; with the audio service not yet
		// connected nothing else happens until onServiceConnected calls updateProgress.
		updateProgress();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (cacheService != null) {
			cacheService.startSave("Podcast31769_cache.dat");
		}
		else {
			Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.SAVE_CACHE", null,
			        getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev295341.app794002.extra.FILENAME", "Podcast31769_cache.dat");
			startService(intent);
		}

		// A bind that is still pending is unbound as well; the flags are reset here because
		// onServiceDisconnected is not called for an ordinary unbindService.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing seekBar makes a pending progressUpdater run return early, ending the
		// once-a-second refresh chain.
		statusView = null;
		seekBar = null;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// A remote episode missing from the cache gets download, cancel and stream choices; a
			// cached or local one gets play, pause and stop.
			boolean showDownloadItems = item != null && item.isRemote() && !cacheService.hasFile(getCurrentFile());
			if (showDownloadItems) {
				if (downloadEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				String currentFile = getCurrentFile();
				boolean canStream = false;
				if (cacheService != null) {
					CacheItem.CacheStatus status = cacheService.getStatus(currentFile);
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused.
					canStream = (status != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING)
					        && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING)
					        && (status != CacheItem.CacheStatus.PAUSED);
				}
				if (canStream) {
					addMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
				}
				// isCurrentTrackActive is true only with a bound audio service, so the isPlaying
				// and isPaused calls after it have a service to call.
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
				}
			}
			else {
				if (audioService != null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
					}
				}
				else {
					// With no audio service isCurrentTrackActive is false, so the first operand
					// already holds and Play is added.
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
					}
				}
			}
			if (seekBar != null) {
				// Rewind is offered only when the seek bar is past position 0.
				if (seekBar.getProgress() > 0) {
					addMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
				}
			}
			// Delete depends only on the cache holding the file, whichever branch above ran.
			if (cacheService.hasFile(getCurrentFile())) {
				addMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		// Skips an id that is already in the menu, so calling it twice never duplicates an entry;
		// all items use group 0 and order 0.
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, stringId);
		}
	}

	/**
	 * Returns the cache's status for file, or fallback when the cache is unbound or reports NONE.
	 * Example: cache says NONE while the service is playing, so PLAYING is shown.
	 */
	private CacheItem.CacheStatus resolveStatus(String file, CacheItem.CacheStatus fallback) {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(file);
		}
		if (status == CacheItem.CacheStatus.NONE) {
			status = fallback;
		}
		return status;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_PLAY:
			// Play follows the preference-based playMode, while the stream entry forces STREAM
			// even when the preference would download first.
			playWithMode(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast31769");
			return true;

		case MENU_ITEM_STREAM:
			playWithMode(PlayMode.STREAM);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast31769");
			return true;

		case MENU_ITEM_DOWNLOAD_AND_PLAY:
			// Requests a download with autoplay; when the cache reports DOWNLOADED or
			// ALREADY_IN_CACHE with AUTOPLAY set, AudioCacheServiceReceiver starts playback.
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, true);
			}
			else {
				Intent downloadIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null,
				        getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
				startService(downloadIntent);
			}
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast31769");
			return true;

		case MENU_ITEM_DOWNLOAD:
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, false);
				return true;
			}
			Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null,
			        getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
			intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
			startService(intent);
			return true;

		case MENU_ITEM_CANCEL_DOWNLOAD:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
				return true;
			}
			return true;

		case MENU_ITEM_PAUSE:
			// Pause has effect only when the service is on this playlist and this track.
			if (isCurrentTrackActive()) {
				pausePlayback();
				return true;
			}
			return true;

		case MENU_ITEM_STOP:
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null, getApplicationContext(),
				        AudioService.class);
				startService(intent);
				return true;
			}
			return true;

		case MENU_ITEM_REWIND:
			// Same rewind steps as the options-menu rewind: seek the service to 0, store 0 for its
			// current item, and reset the bar only for the shown track.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem cacheItem = playlist.getCurrentItem();
					if (cacheItem != null) {
						cacheService.setSize(cacheItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case MENU_ITEM_DELETE:
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentFile());
				return true;
			}
			intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(),
			        AudioCacheService.class);
			intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
			startService(intent);
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * STREAM until onStart reads the saved play mode from PodcastPreferences.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Does nothing unless trackIndex is valid in the playlist. Local files and assets play at
	 * once; remote non-live items play from cache when present, stream in STREAM mode, or
	 * otherwise start a download with autoplay when canDownload allows. Other item types reach no
	 * branch.
	 */
	private void playWithMode(PlayMode mode) {
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The bound service receives this playlist and cache use before the PLAY intent,
				// so the intent's TRACK_INDEX refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(),
					        AudioService.class);
					intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
					// Playback resumes from the seek bar's position in milliseconds, and the same
					// value is written as the item's cached position.
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekTo);
					if (cacheService != null) cacheService.setSize(item.uri, seekTo);
					setStatus(CacheItem.CacheStatus.PLAYING);
					startAudio(intent);
				}
				else if (!item.type.isLiveStream() && item.isRemote()) {
					if (cacheService != null) {
						if (cacheService.hasFile(item.uri)) {
							Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
							        getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							intent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekTo);
							cacheService.setSize(item.uri, seekTo);
							// The label reads STREAMING only when the service is already on this
							// URI and streaming; otherwise PLAYING.
							setStatus((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
							        && audioService.isStreaming()
							        ? CacheItem.CacheStatus.STREAMING
							        : CacheItem.CacheStatus.PLAYING);
							startAudio(intent);
						}
						else if (mode == PlayMode.STREAM) {
							Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
							        getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							intent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekTo);
							cacheService.setSize(item.uri, seekTo);
							// Mirror of the cached case: PLAYING when the service is on this URI
							// and playing a local file, else STREAMING.
							setStatus((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
							        && audioService.isPlayingLocalFile()
							        ? CacheItem.CacheStatus.PLAYING
							        : CacheItem.CacheStatus.STREAMING);
							startAudio(intent);
						}
						else if (canDownload(item.uri)) {
							String fromFile = item.uri;
							if (fromFile != null && fromFile.length() > 0) {
								// The current seek position is stored first so autoplay after the
								// download starts from it; a false return from download gives a
								// toast.
								if (StorageUtils.isExternalStorageAvailable()) {
									cacheService.setSize(item.uri, getSeekPosition());
									if (!cacheService.download(fromFile, false, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * seekBar is looked up lazily by getSeekBar, resetSeekBar and updateProgress, and set to null
	 * in onStop.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView statusView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private View buttonsView;

	/**
	 * Looks the view up only while the field is null, so later calls reuse the cached reference.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void setStatus(CacheItem.CacheStatus status) {
		// STOPPED and READY clear the status line; every other status shows its own label.
		if (statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY)) {
				statusView.setText("");
			}
			else {
				statusView.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Flipped on each blink tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible;

	/**
	 * Refreshes the bar once a second while the service plays the shown track; it reschedules
	 * itself only while isPlaying holds, and stops early when seekBar is null.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (seekBar == null)
				return;

			if ((audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
				// The position is written only when the service is on this playlist and this
				// track; a paused service gets one update and no reschedule.
				boolean isSameAudioTrack = (((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
				        && (audioService.currentTrackIndex == trackIndex));
				if (isSameAudioTrack) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	private final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Same path as the context-menu Play entry, including the analytics event.
			playWithMode(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast31769");
		}
	}

	private final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Fallback tint, replaced when the theme lookup succeeds or a swatch color arrives.
	 */
	private int tintColor = 0xDFFFFFFF;

	/**
	 * -1 derives the tint from the toolbar theme's text color and keeps the old value if the theme
	 * id is 0. The result tints the play and pause icons with SRC_IN and colors five text views.
	 */
	private void applyColor(int tintColor) {
		if (tintColor == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				tintColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, theme));
				this.tintColor = tintColor;
			}
		}
		else {
			this.tintColor = tintColor;
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(this.tintColor);

		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null)
			status.setTextColor(this.tintColor);

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(this.tintColor);

		TextView t = (TextView) findViewById(R.id.track_text);
		if (t != null)
			t.setTextColor(this.tintColor);

		TextView d = (TextView) findViewById(R.id.date_text);
		if (d != null)
			d.setTextColor(this.tintColor);
	}

	private PlayClickListener playClickListener = new PlayClickListener();

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Context menu ids, local to this class and checked in onContextItemSelected.
	 */
	private static final int MENU_ITEM_PAUSE = 16;

	private static final int MENU_ITEM_STOP = 17;

	private static final int MENU_ITEM_PLAY = 15;

	private static final int MENU_ITEM_DOWNLOAD = 12;

	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;

	private static final int MENU_ITEM_DELETE = 19;

	private static final int MENU_ITEM_REWIND = 18;

	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;

	private static final int MENU_ITEM_STREAM = 14;

	/**
	 * Starts the service with the play intent, then binds with the same intent if not bound so
	 * onServiceConnected refreshes the views; when already bound the progress is refreshed
	 * directly.
	 */
	private void startAudio(Intent intent) {
		startService(intent);
		if (!audioBound) {
			{
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		else {
			updateProgress();
		}
	}

	/**
	 * Turns audio service broadcasts into view updates; registered in onStart and removed in
	 * onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev295341.app794002.extra.CURRENT_ITEM");
				// State changes apply only when they come from player type 2 and concern the shown
				// track of this playlist; anything else resets the bar and shows the play button.
				if (playerType == 2 && playlist != null && currentItem != null
				        && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					// stateStr must be the name of a PlaybackState constant; Enum.valueOf throws
					// on null or unknown text.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					boolean playing = state == AudioService.PlaybackState.Playing;
					setPlaying(playing);

					String file;
					CacheItem.CacheStatus status;
					// The time label blinks while playing, stopped or preparing, and is held
					// steady when paused.
					if (state == AudioService.PlaybackState.Playing) {
						updateProgress();
						startBlink();
						file = getCurrentFile();
						status = resolveStatus(file, CacheItem.CacheStatus.PLAYING);
						setStatus(status);
					}
					else if (state == AudioService.PlaybackState.Paused) {
						stopBlink();
						setStatus(CacheItem.CacheStatus.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlink();
						file = getCurrentFile();
						status = resolveStatus(file, CacheItem.CacheStatus.STOPPED);
						setStatus(status);
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							// Buffering text is shown only for a remote item the cache does not
							// hold, since a cached file needs no buffering.
							if ((item != null) && item.isRemote()
							        && ((cacheService == null) || !cacheService.hasFile(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					// Once playback is on a track, the goto menu item may need to change
					// visibility.
					if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				}
				else {
					resetSeekBar();
					setPlaying(false);
					startBlink();
				}
			}
			else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates for any other file are dropped.
				String file = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
				if (!isCurrentFile(file))
					return;
				int position = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
				// The reported position is also stored as the file's cached position, which
				// restoreProgress and autoplay read back.
				if (cacheService != null) {
					cacheService.setSize(file, position);
				}
			}
			else if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", -1);
				// Follow the service when it moves to another track of this playlist, so this screen
				// shows what is playing.
				if (isPlaylistActive() && trackIndex != Podcast31769_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			}
			else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (audioService != null) {
					setStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Turns cache service broadcasts into status text and menu updates; each branch ignores URIs
	 * other than the shown episode's, and LOADED ignores cache files other than
	 * Podcast31769_cache.dat.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
				if (filename != null && filename.equals("Podcast31769_cache.dat")) {
					updateDownloadMenu();
				}
				return;
			}
			else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					updateDownloadMenu();
				}
				return;
			}
			else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action)
			        || "com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE share one path: hide the download bar, refresh
				// the menu, then either autoplay or mark the file DOWNLOADED.
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenu();
					// With AUTOPLAY the cached file is marked PLAYING and a PLAY intent is sent
					// for the shown track.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
					if (autoPlay) {
						Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
						        getApplicationContext(), AudioService.class);
						setStatus(CacheItem.CacheStatus.PLAYING);
						if (fromUri != null && cacheService != null && playlist != null) {
							// A position of -1 means the audio service is not on this track. Only
							// the status is then written, and any stored position is kept.
							int position = -1;
							if (isCurrentTrackActive()) {
								position = audioService.getPosition();
							}
							if (position != -1) {
								cacheService.setSizeAndStatus(fromUri, position, CacheItem.CacheStatus.PLAYING);
							}
							else {
								cacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
							}
							// SEEK_TO is read after the write above, so it is either the service's
							// live position or the position stored earlier, for example by
							// playWithMode.
							playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", cacheService.getSize(fromUri));
						}
						playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
						startAudio(playIntent);
					}
					else {
						setStatus(CacheItem.CacheStatus.DOWNLOADED);
						if (fromUri != null && cacheService != null && playlist != null) {
							int position = -1;
							if (isCurrentTrackActive()) {
								position = audioService.getPosition();
							}
							if (position != -1) {
								cacheService.setSizeAndStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
							}
							else {
								cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
				return;
			}
			else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action)) {
				// Shows a deleted message, then after 4500 ms replaces it with the service's
				// playing or paused state, or else the cache status, and refreshes the download
				// items.
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatus(CacheItem.CacheStatus.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatus(CacheItem.CacheStatus.PAUSED);
									}
									else if (cacheService != null) {
										setStatus(cacheService.getStatus(getCurrentFile()));
									}
								}
								else if (cacheService != null) {
									setStatus(cacheService.getStatus(getCurrentFile()));
								}
								updateDownloadMenu();
							}
						}, 4500);
					}
					Toast.makeText(Podcast31769_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
					        .show();
				}
				return;
			}
			else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				// A cancelled cache download shows CANCELLED and re-enables the download item
				// through updateDownloadMenu.
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					setStatus(CacheItem.CacheStatus.CANCELLED);
					updateDownloadMenu();
				}
				return;
			}
			else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				// A non-empty error text from the cache is shown through the error_message format;
				// otherwise the plain ERROR label is used.
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, message));
					}
					else {
						setStatus(CacheItem.CacheStatus.ERROR);
					}
					updateDownloadMenu();
				}
				return;
			}
			else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
					String statusStr = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATUS");
					if (statusStr != null) {
						// STATUS must name a CacheStatus constant; Enum.valueOf throws on unknown
						// text, and a null STATUS is ignored.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
						setStatus(status);
						updateDownloadMenu();
					}
				}
				return;
			}
		}
	}

	/**
	 * Empty names never match, so broadcasts with an empty file cannot match while no episode is
	 * shown and getCurrentFile returns "".
	 */
	private boolean isCurrentFile(String file) {
		return (file != null) && (file.length() > 0) && file.equals(getCurrentFile());
	}

	/**
	 * Looked up lazily by both receivers; hidden once a download finishes, is cancelled or fails.
	 */
	private ProgressBar downloadProgress;

	/**
	 * Tracks byte progress of the shown episode's download and hides the progress bar when it is
	 * cancelled or fails.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.TOTAL_BYTES", 0L);
					// With a known total the status reads "x of y" and the bar is set; both
					// numbers go through TimeFormatter.toProgressValue so max and progress share
					// units. The bar hides once progress reaches the total.
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context
						        .getString(R.string.downloading_x_of_y_bytesize)));
						int progressUnits = TimeFormatter.toProgressValue(progress);
						int totalUnits = TimeFormatter.toProgressValue(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalUnits);
							downloadProgress.setProgress(progressUnits);
							downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
						}
					}
					else {
						// Without a total only the downloaded byte count is shown and the bar is
						// left as it is.
						setStatusMessage(TimeFormatter.formatSize(context, progress,
						        context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenu();
				}
				return;
			}
			else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
					setStatus(CacheItem.CacheStatus.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenu();
				}
				return;
			}
			else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, message));
					}
					else {
						setStatus(CacheItem.CacheStatus.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenu();
					return;
				}
				return;
			}
		}
	}

	/**
	 * True only when the service holds this playlist and sits on the shown track; isPlaylistActive
	 * below drops the track check.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
	}

	private boolean isPlaylistActive() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * False whenever the cache service is not bound.
	 */
	private boolean isQueuedOrDownloading(String file) {
		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getStatus(file);
			return (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);
		}
		return false;
	}

	/**
	 * False when unbound; otherwise true unless the file is queued, downloading, downloaded or
	 * playing, so PAUSED, NONE or ERROR allow a new download.
	 */
	private boolean canDownload(String file) {
		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getStatus(file);
			return (status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING)
			        && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING);
		}
		return false;
	}

	/**
	 * Returns "" rather than null when there is no playlist or no item at trackIndex, so callers
	 * can call equals on the result.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			return (item != null) ? item.uri : "";
		}
		return "";
	}

	/**
	 * Comes from Podcast31769_PlaylistManager, and onServiceConnected may swap it for the
	 * service's own instance of the same playlist.
	 */
	private Playlist playlist;

	private AudioService audioService;

	private AudioServiceReceiver audioReceiver;

	private FileDownloaderReceiver fileDownloaderReceiver;

	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * audioBound is set in onServiceConnected; audioBindRequested is set when bindService is
	 * called and covers the wait in between.
	 */
	private boolean audioBound;

	private boolean audioBindRequested;

	private AudioCacheService cacheService;

	/**
	 * Same pair of flags as for the audio service, used for the cache service binding.
	 */
	private boolean cacheBound;

	private boolean cacheBindRequested;

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// When the binder's reference yields null the connection is ignored and audioBound
			// stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioBound = true;

			updateProgress();

			if (playlist != null) {
				// Protect the current playlist from being replaced by a different one if something is playing. If there is
				// no playlist yet, or there is one,
				// but nothing is playing, just replace it with the one we were given.
				Playlist compareTo = audioService.getPlaylist();
				// An empty service playlist is replaced by this one at once.
				if ((compareTo == null) || (compareTo.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(compareTo)) {
					// For the same playlist the service's instance is adopted, so current index
					// and state come from the service.
					playlist = compareTo;
				}
				else {
					// A different playlist is replaced only when the service is not preparing,
					// playing or paused, so active playback of another playlist is left running.
					if ((compareTo.state != AudioService.PlaybackState.Preparing)
					        && (compareTo.state != AudioService.PlaybackState.Playing)
					        && (compareTo.state != AudioService.PlaybackState.Paused)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// Rebuilds the options menu so the goto item reflects the new binding.
				supportInvalidateOptionsMenu();
				// A paused service on the shown track stops the time label from blinking.
				if ((audioService != null) && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null) {
						AudioItem current = audioService.getCurrentItem();
						if (item.isSameAs(current)) {
							stopBlink();
						}
					}
				}
			}
			else {
				// See if we have a playlist to use
				Playlist compareTo = audioService.getPlaylist();
				// Without a playlist of its own, the screen adopts the service's playlist when it
				// is non-empty, uses player type 2 and names this activity class or owner tag,
				// then shows its current track.
				if (compareTo != null && compareTo.size() > 0 && audioService.getPlayerType() == 2) {
					String activityName = Podcast31769_Episode.this.getClass().getName();
					if (activityName.equals(compareTo.activityClassName) || activityName.contains(compareTo.ownerTag)) {
						playlist = compareTo;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// After switching to this screen's cache file, the shown item's status is displayed
			// and its saved position restored.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (cacheService != null) {
				cacheService.switchCacheFile("Podcast31769_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatus(item.uri);

						// The saved cache position is used only when the service is not on this
						// track; otherwise updateProgress shows the live position.
						boolean sameAsAudioService = audioService != null
						        && ((playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
						if (!sameAsAudioService) {
							restoreProgress(item.uri);
						}
					}
					updateDownloadMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Does nothing while the cache service is unbound.
	 */
	private void updateStatus(String file) {
		if (cacheService != null) {
			setStatus(cacheService.getStatus(file));
		}
	}

	/**
	 * The cache's size field holds the playback position in milliseconds here; a position of 0 or
	 * less leaves the bar untouched.
	 */
	private void restoreProgress(String file) {
		if (cacheService != null) {
			int position = cacheService.getSize(file);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			}
		}
	}

	/**
	 * Returns 0 when the seek bar view is missing, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Same rule as onPrepareOptionsMenu; the menu is invalidated only when visibility actually
	 * changes. Example: service on index 2, screen on 4 gives visible.
	 */
	private void updateGotoMenuItem() {
		if (gotoItem != null) {
			boolean showGotoItem = gotoItem.isVisible();
			if (audioService != null) {
				showGotoItem = (trackIndex != -1) && isPlaylistActive()
				        && !((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
			}
			else {
				showGotoItem = false;
			}
			if (showGotoItem != gotoItem.isVisible()) {
				gotoItem.setVisible(showGotoItem);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String duration) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(duration);
		}
	}

	private void setStatusMessage(String message) {
		if (statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setText(message);
		}
	}

	/**
	 * Applies the onPrepareOptionsMenu rules, except that cancel shows only for DOWNLOADING, not
	 * QUEUED; the menu is invalidated only when an item changed.
	 */
	private void updateDownloadMenu() {
		if (cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean show = item != null && item.isRemote() && !cacheService.hasFile(currentFile);
			boolean refresh = false;
			if (downloadItem != null) {
				boolean showDownloadItem = downloadItem.isVisible();
				showDownloadItem = show && canDownload(currentFile);
				if (showDownloadItem != downloadItem.isVisible()) {
					downloadItem.setVisible(showDownloadItem);
					refresh = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean showCancelDownloadItem = cancelDownloadItem.isVisible();
				showCancelDownloadItem = show && (cacheService != null && cacheService.getStatus(currentFile) == CacheItem.CacheStatus.DOWNLOADING);
				if (showCancelDownloadItem != cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(showCancelDownloadItem);
					refresh = true;
				}
			}
			if (deleteItem != null) {
				boolean showDeleteItem = deleteItem.isVisible();
				showDeleteItem = item != null && item.isRemote() && cacheService.hasFile(getCurrentFile());
				if (showDeleteItem != deleteItem.isVisible()) {
					deleteItem.setVisible(showDeleteItem);
					refresh = true;
				}
			}
			if (refresh) {
				supportInvalidateOptionsMenu();
			}
		}
		else {
			boolean refresh = false;
			if ((downloadItem != null) && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				refresh = true;
			}
			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				refresh = true;
			}
			if ((deleteItem != null) && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				refresh = true;
			}
			if (refresh) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Looks the bar up if needed, sets it to 0 and writes "0:00" even when no bar exists.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Does nothing beyond the seek bar lookup when the audio service is unbound. With the service
	 * prepared on the shown track it uses the service's duration and position; otherwise it shows
	 * the cached position, then installs the seek listener and sets the play/pause buttons.
	 */
	private void updateProgress() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null) {
			boolean isSameAudioTrack = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
			        && (audioService.currentTrackIndex == trackIndex);
			if (audioService.isPrepared() && isSameAudioTrack) {
				// The seek bar range is in milliseconds from the service. showTrack uses the same
				// unit (duration * 1000), so positions from either source fit one scale.
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
				if (audioService.isPlaying()) {
					// Starts the once-a-second progressUpdater chain only while playing.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if ((cacheService != null) && (item != null)) {
					// The position stored in the cache, in milliseconds, stands in for a live
					// position while the service is elsewhere.
					int position = cacheService.getSize(item.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act: the service seeks only when on this track, but the
					// position is stored in the cache either way, so the next play starts from it
					// through getSeekPosition.
					if (fromUser && audioService != null) {
						boolean same = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						        && audioService.currentTrackIndex == trackIndex;
						if (same) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (cacheService != null) {
							cacheService.setSize(getCurrentFile(), progress);
						}
					}
				}
			});
			// The pause button shows only when the service is playing the shown track.
			setPlaying((audioService.isPlaying()) && isSameAudioTrack);
		}
	}

	/**
	 * Swaps the play and pause buttons and points the buttons container's click at the matching
	 * action, so a tap on it pauses while playing and plays otherwise.
	 */
	private void setPlaying(boolean playing) {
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
			if (playing)
				buttonsView.setOnClickListener(pauseClickListener);
			else
				buttonsView.setOnClickListener(playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Each tick flips the current-time label's visibility; it does nothing until currentTimeView
	 * has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView == null)
				return;
			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	private void startBlink() {
		// Needs currentTimeView, which setCurrentTime looks up, and makes the label visible as
		// blinking starts.
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns without changes when no item exists at trackIndex; otherwise it records the index,
	 * fills title, position label, date and description, shows the cached status and position,
	 * sets the duration, refreshes the menus, mirrors the service's state and logs analytics.
	 */
	private void showTrack(int trackIndex) {

		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		this.trackIndex = trackIndex;

		String title = item.title;
		String content = item.description;
		String date = "";

		// A parsable date becomes a relative span to now with minute resolution; an unparsable one
		// is shown as its raw text.
		if ((item.date != null) && (item.date.length() > 0)) {
			Date parsedDate = DateParser.parse(item.date);
			Date now = new Date();
			if (parsedDate != null) {
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
				    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				date = item.date;
			}
		}

		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(title);
		}

		TextView trackView = (TextView) findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null) {
			// The label is 1-based: index 0 in a 12-item playlist becomes x_of_y with 1 and 12.
			String trackLabel = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (trackView != null) {
				trackView.setText(trackLabel);
				trackView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (trackView != null) {
				trackView.setVisibility(View.GONE);
			}
		}
		TextView dateView = (TextView) findViewById(R.id.date_text);
		if ((date != null) && (date.length() > 0)) {
			if (dateView != null) {
				dateView.setText(date);
				dateView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateView != null) {
				dateView.setVisibility(View.GONE);
			}
		}
		TextView textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			// A null description is replaced with the no_description string.
			textView.setText(content != null ? content : getString(R.string.no_description));
		}
		String size = "";
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistView = (TextView) findViewById(R.id.artist_text);
		if (size.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistView != null) {
				artistView.setText(size);
				artistView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistView != null)
				artistView.setVisibility(View.GONE);
		}

		// Show the last known cache status of this item (even if it was an error)
		updateStatus(item.uri);

		restoreProgress(item.uri);
		// item.duration is in seconds while the bar uses milliseconds: 95 seconds gives a max of
		// 95000.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}

		updateGotoMenuItem();
		updateDownloadMenu();

		// Status, blinking and buffering text follow the service's current state, as in the
		// STATE_CHANGED branch of AudioServiceReceiver.
		if (audioService != null) {
			setPlaying(audioService.isPlaying());

			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				updateProgress();
				startBlink();

				String file = getCurrentFile();
				CacheItem.CacheStatus status = resolveStatus(file, CacheItem.CacheStatus.PLAYING);
				setStatus(status);
			}
			else if (state == AudioService.PlaybackState.Paused) {
				stopBlink();
				setStatus(CacheItem.CacheStatus.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				startBlink();

				String file = getCurrentFile();
				CacheItem.CacheStatus status = resolveStatus(file, CacheItem.CacheStatus.STOPPED);
				setStatus(status);
			}
			else if (state == AudioService.PlaybackState.Preparing) {
				startBlink();
				if (playlist != null) {
					item = playlist.getItem(this.trackIndex);
					if ((item != null) && item.isRemote() && ((cacheService == null) || !cacheService.hasFile(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}

		getActivityTitleForAnalytics();
		// The analytics category names the activity for groupId, and the label is the episode
		// title.
		Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, groupId) + ")", "Show Track", title);
	}

	private void pausePlayback() {
		// Pauses only the shown track: the cache is marked PAUSED first, then a PAUSE intent goes
		// to the audio service.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}
			startService(new Intent("com.mivorio.dev295341.app794002.audio.action.PAUSE", null, getApplicationContext(),
			        AudioService.class));
		}
	}

}
