/*
 * Shows one episode of a podcast playlist with play and pause buttons, a seek bar, a status line
 * and download actions, and keeps them in step with two bound services: an audio player service
 * and an audio cache service. onStart fetches the shared playlist, shows the track, binds both
 * services and registers three broadcast receivers. onStop saves the cache file, unbinds and
 * unregisters, so either service reference can be null at any moment and most helpers check for
 * that first. User actions call a bound service directly or, when it is not bound, send the same
 * request to it as a started-service intent. Broadcasts from the player, the downloader and the
 * cache are matched against the shown episode's URI, and they drive the status text, the seek bar,
 * the download progress bar and which menu entries are visible.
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

/**
 * The shown episode is always the pair playlist plus trackIndex. Nearly every helper reads both,
 * and getCurrentUri turns them into the key used for every cache lookup and broadcast match.
 */
public class Podcast31760_Episode extends MivorioActivity {
	private ProgressBar downloadProgress;
	private TextView statusText, currentTimeText, totalTimeText;
	private SeekBar seekBar = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private View buttonsView;
	private int toolbarColor;
	/**
	 * Tint for the play and pause buttons and the time, status, track and date labels.
	 * applyAccentColor replaces it from the toolbar theme or from the swatch colour, and this
	 * starting value stays only when the theme attribute lookup returns 0.
	 */
	private int accentColor = 0xDFFFFFFF;
	private boolean blinkOn;
	/**
	 * Each time the blinker runs this runnable, the current-time label flips between visible and
	 * invisible. It does nothing while currentTimeText is still null, because that field is only
	 * filled lazily by setCurrentTime.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Playlist shared with the playlist manager or taken from the audio service. It is null until
	 * onStart, onNewIntent or the audio connection supplies one, and on connect it may be swapped
	 * for the service's own instance of the same playlist.
	 */
	private Playlist playlist;
	private PlayClickListener playClick = new PlayClickListener();
	private PauseClickListener pauseClick = new PauseClickListener();
	private MenuItem downloadItem, cancelDownloadItem, deleteItem;
	private MenuItem gotoCurrentItem;
	/**
	 * Used only to post the delayed status restore that follows a DELETED broadcast from the
	 * cache.
	 */
	private final Handler handler = new Handler();
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioService audioService;
	/**
	 * The Bound flags turn true in onServiceConnected. The BindRequested flags are set just before
	 * bindService, so a repeated onStart or startAudioService does not bind again while a
	 * connection is still pending. onStop unbinds when either flag is set and then clears both.
	 */
	private boolean audioBound, audioBindRequested;
	private AudioCacheService cacheService;
	private boolean cacheBound, cacheBindRequested;
	/**
	 * -1 means not looked up yet. onCreate fills it from the activity index, and it is used only
	 * to name the podcast in showTrack's analytics event.
	 */
	int sourceId = -1;
	/**
	 * Index of the shown item in playlist, or -1 when nothing is shown. Only showTrack assigns it
	 * from an index, and only after getItem returned an item. It is saved under "Track" across
	 * recreation.
	 */
	private int trackIndex = -1;
	private boolean showShare = true;
	/**
	 * Static, so it applies to every instance. When false, the download, cancel and delete entries
	 * stay hidden in the options menu, and the download entries are left out of the context menu.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Decides what Play does for an uncached remote episode: stream it, or download it first and
	 * then play. onStart re-reads it from PodcastPreferences, so a changed preference applies the
	 * next time the screen starts.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * A single checker shared by all instances, used by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	public Podcast31760_Episode() {

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31760_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// finish is called before the base handling, so the activity closes even if the base class
		// would do something else on back.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		// Ids 11 to 19 are the ones addMenuItem assigns in onCreateContextMenu. Cases that return
		// true skip the analytics at the end. Only download-and-play (11), play (15) and stream
		// (14) break out of the switch and record a Play event.
		switch (item.getItemId()) {
		case 17: // stop
			// Stop is sent only while the player holds this playlist. It goes to the service as an
			// action intent rather than as a method call.
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case 18: // rewind
			if (isPlaylistActive()) {
				// isPlaylistActive guarantees audioService is non-null here. The cache's saved
				// position for the playlist's current item is zeroed so a later restore or play
				// starts from the beginning. The seek bar is reset only when the shown track is
				// the one the player has.
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem song = playlist.getCurrentItem();
					if (song != null) {
						cacheService.setSize(song.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case 12: // download
			// A bound cache is called directly. Otherwise an intent carrying the URI and AUTOPLAY
			// false starts the cache service to do the same. The third download argument matches
			// that AUTOPLAY flag, and case 11 passes true.
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false, false);
			} else {
				intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 11: // download and play
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false, true);
			} else {
				intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
				startService(intent);
			}
			break;
		case 19: // delete
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentUri());
			} else {
				intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		// Cancel works only through a bound cache. No intent is sent when it is unbound.
		case 13: // cancel download
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			return true;
		case 15: // play
			// Play uses the preferred mode, which may download before playing. Stream forces
			// PlayMode.STREAM whatever the preference.
			playWithMode(playMode);
			break;
		case 14: // stream
			playWithMode(PlayMode.STREAM);
			break;
		case 16: // pause
			// Pause is ignored unless the player is on the shown track, but the item still counts
			// as handled.
			if (isCurrentTrackActive()) {
				pausePlayback();
				return true;
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast31760");
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Podcast31760_activity_title);

		// The controls layout is inflated into the stub. NO_ID leaves the inflated root with the
		// id its own layout gives it instead of assigning one. If inflation yields nothing, the
		// stub is hidden.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.episode_controls);
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null) {
				// failed for some reason, hide ViewStub
				controls.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up once and cached. updateControlButtons later swaps which listener
		// buttonsView uses and which button is visible. All three views are registered for the
		// long-press context menu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClick);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClick);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		if (sourceId == -1) {
			sourceId = AppUtils.getActivityIndex(this, "com.mivorio.dev295341.app794002.Podcast31760");
		}

		// Restores the index saved in onSaveInstanceState. When it cannot be shown yet, onStart
		// applies it, because onStart prefers trackIndex over the intent's TRACK_INDEX once it has
		// fetched the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = this.getIntent();
			if (intent != null) {
				int i = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast31760_PlaylistManager.getCurrentPlaylist();
				showTrack(i);
			}
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyAccentColor to take the colour from the toolbar theme. onToolbarSwatchReady
		// can override it later.
		applyAccentColor(-1);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Rebuilt on every long press from the current cache and player state. Without a bound
		// cache or a playlist only the header title is set.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService == null || playlist == null) {
			return;
		}
		AudioItem song = playlist.getItem(trackIndex);
		// This branch covers a remote episode with no local copy. It offers download, cancel,
		// stream, pause and stop as the cache status and player state allow. Local or cached
		// episodes use the play, pause and stop branch below.
		if (song != null && song.isRemote() && !cacheService.hasFile(getCurrentUri())) {
			// MediaStream - not in local cache
			if (downloadsEnabled && canDownload(getCurrentUri())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentUri())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			if (canStream(getCurrentUri())) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}

			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else {
			// When the player is unbound, isCurrentTrackActive is false, so the condition
			// short-circuits and Play is always offered without touching audioService.
			if (audioService == null) {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind appears only when the seek bar shows some position, either the player's live
		// position or the saved position restored from the cache.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		// Delete is offered whenever the cache holds a file for the shown URI, whether the episode
		// is local or remote.
		if (cacheService.hasFile(getCurrentUri())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();

		mi.inflate(R.menu.podcast_episode_options_menu, menu);

		// These items are kept so updateMenuItems and updateGotoItem can toggle their visibility
		// later without inflating the menu again.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// With showShare set, the share action is pinned to the toolbar with a share icon.
		// Otherwise it is removed from the menu.
		if (showShare) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		boolean r = super.onCreateOptionsMenu(mi, menu, true);
		return r;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Stops the blinker so its runnable stops toggling the time label once the activity is
		// gone.
		stopBlinking();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		// On a reused instance, the new intent replaces getIntent(), so onStart reads its
		// TRACK_INDEX later. A null playlist from the manager keeps the current playlist instead
		// of clearing it. A missing index (-1) leaves the shown track unchanged.
		if (intent == null) {
			return;
		}

		this.setIntent(intent);
		Playlist pl = Podcast31760_PlaylistManager.getCurrentPlaylist();
		if (pl != null) {
			playlist = pl;
		}

		int i = intent.getIntExtra("TRACK_INDEX", -1);
		if (i != -1) {
			showTrack(i);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent intent;
		// Only preferences and share break out of the switch, to startActivity at the end. Every
		// other case returns on its own.
		switch (item.getItemId()) {
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		case R.id.goto_current_track:
			int message;
			if (playlist != null) {
				// Jumps to the playlist's current track. If there is none, or no playlist, a toast
				// says which.
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					showTrack(currentTrack);
					return true;
				}
				message = R.string.no_current_track;
			} else {
				message = R.string.error_no_playlist;
			}

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return true;
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem song = playlist.getCurrentItem();
					if (song != null) {
						cacheService.setSize(song.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false, false);
			} else {
				intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentUri());
			} else {
				intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			return true;
		case R.id.share:
			// Builds the shared text as the title with the present parts in brackets, then a space
			// and the URI. For example, title "Ep 5", an artist, no album and a parsable date give
			// "Ep 5 (artist, short date) uri". A date counts only if DateParser accepts it. With
			// no playlist or song, the activity title is shared instead.
			String url = "";
			String title = getTitle().toString();

			if (playlist != null) {
				AudioItem song = playlist.getItem(trackIndex);
				if (song != null) {
					String songTitle = song.title;
					String songArtist = song.artist;
					String songAlbum = song.album;
					String songDate = song.date;
					boolean haveSongArtist = songArtist != null && songArtist.length() > 0;
					boolean haveSongAlbum = songAlbum != null && songAlbum.length() > 0;
					boolean haveSongDate = songDate != null && songDate.length() > 0 && DateParser.parse(songDate) != null;
					if (haveSongArtist || haveSongAlbum || haveSongDate) {
						songTitle = songTitle + " (";
						if (haveSongArtist) {
							songTitle = songTitle + songArtist;
							if (haveSongAlbum) {
								songTitle = songTitle + ", " + songAlbum;
							}
							if (haveSongDate) {
								Date date = DateParser.parse(songDate);
								if (date != null) {
									songTitle = songTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (haveSongAlbum) {
							songTitle = songTitle + songAlbum;
							if (haveSongDate) {
								Date date = DateParser.parse(songDate);
								if (date != null) {
									songTitle = songTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (haveSongDate) {
							Date date = DateParser.parse(songDate);
							if (date != null) {
								songTitle = songTitle + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						songTitle = songTitle + ")";
					}
					url = songTitle + " ";
					url += song.uri;
					title = url;
				}
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The chosen text is wrapped in the listening_to string and sent as plain text to any
			// app that handles ACTION_SEND.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			break;
		case R.id.stop:
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current is visible only when the player holds this playlist, the playlist has a
		// current index and that index is not the shown track.
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(playlistActive && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		if (downloadsEnabled && cacheService != null && playlist != null) {
			String fromUri = getCurrentUri();
			AudioItem song = playlist.getItem(trackIndex);
			// streamOnly means a remote episode with no cached file. Download and cancel only make
			// sense then. Delete needs the opposite, a cached remote file.
			boolean streamOnly = song != null && song.isRemote() && !cacheService.hasFile(fromUri);

			if (downloadItem != null) {
				downloadItem.setVisible(streamOnly && canDownload(fromUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(streamOnly && isQueuedOrDownloading(fromUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(song != null && song.isRemote() && cacheService.hasFile(getCurrentUri()));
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onSaveInstanceState(final Bundle state) {
		super.onSaveInstanceState(state);
		// Read back in onCreate under the same key.
		state.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (playlist==null)
		{
			playlist = Podcast31760_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast31760_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist!=null)
		{
			// The index comes from trackIndex when it is already set (restored or shown earlier).
			// Otherwise it comes from the intent's TRACK_INDEX. -1 from both means nothing is
			// shown.
			int i = trackIndex!=-1?trackIndex: getIntent()!=null?getIntent().getIntExtra("TRACK_INDEX", -1):-1;
			if (i!=-1)
				showTrack(i);
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// Binds with player type 2, the value this screen uses everywhere. The state receiver
		// checks it, and the connection sets it on the service.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so start and stop pairs never register twice.
		if (audioReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED");
			iFilter.addAction("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.mivorio.dev295341.app794002.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, iFilter);
			}
		}

		if (downloadReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev295341.app794002.FileDownloader.broadcast.DOWNLOADED");
			iFilter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS");
			iFilter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED");
			iFilter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				registerReceiver(downloadReceiver, iFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
			iFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
			iFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
			iFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
			iFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
			iFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
			iFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
			iFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, iFilter);
			}
		}

		// Returns early while the player is not yet bound. The audio connection calls it again
		// once the service arrives.
		syncSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// save cache:
		if (cacheService != null) {
			// The cache is saved to the same file name that the cache connection switches to and
			// that the LOADED broadcast is matched against.
			cacheService.startSave("Podcast31760_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev295341.app794002.extra.FILENAME", "Podcast31760_cache.dat");
			startService(intent);
		}

		// Checking the requested flag as well unbinds a connection that was asked for but has not
		// yet connected. Service references are cleared because the connection callbacks will not
		// report after unbinding.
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

		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// These two views are cleared so the next start finds them again. syncSeekBar and
		// setStatusText look them up when they are null.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyTextColor) {

		// -1 means the swatch has no title colour, so the backgrounds keep their colours. The
		// accent is applied either way, and a bodyTextColor of -1 falls back to the theme colour.
		if (titleColor != -1) {

			toolbarColor = titleColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null)
				header.setBackgroundColor(toolbarColor);
		}
		applyAccentColor(bodyTextColor);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Lazily finds the seek bar and caches it. It returns null when the layout has none, and every
	 * caller checks for that.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * With -1 the tint comes from the toolbar theme's text colour converted to a control colour.
	 * If the theme attribute is missing (0), the previous accentColor stays. The tint is then
	 * pushed to both buttons and five labels, skipping any view that is absent.
	 */
	private void applyAccentColor(int accentColor) {
		if (accentColor == -1) {
			int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				int actionForegroundColor = ThemeUtils
						.getControlColor(ThemeUtils.getTextColor(this, themeResId));
				this.accentColor = actionForegroundColor;
			}
		} else {
			this.accentColor = accentColor;
		}
		ImageView controlButton = (ImageView) findViewById(R.id.play);
		if (controlButton != null) {
			controlButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		controlButton = (ImageView) findViewById(R.id.pause);
		if (controlButton != null) {
			controlButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
	}

	/**
	 * False without a bound cache. Otherwise true for any status except queued, downloading,
	 * downloaded or playing, so NONE, CANCELLED or ERROR allow a new download.
	 */
	private boolean canDownload(String fromUri) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
		return status != CacheItem.CacheStatus.QUEUED &&
				status != CacheItem.CacheStatus.DOWNLOADING &&
				status != CacheItem.CacheStatus.DOWNLOADED &&
				status != CacheItem.CacheStatus.PLAYING;
	}

	/**
	 * Like canDownload, but it blocks streaming, paused and downloading states, and it allows
	 * QUEUED.
	 */
	private boolean canStream(String fromUri) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
		return status != CacheItem.CacheStatus.STREAMING &&
				status != CacheItem.CacheStatus.DOWNLOADING &&
				status != CacheItem.CacheStatus.DOWNLOADED &&
				status != CacheItem.CacheStatus.PLAYING &&
				status != CacheItem.CacheStatus.PAUSED;
	}

	/**
	 * An id already in the menu is not added a second time, so each entry appears at most once.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, stringId);
		}
	}

	/**
	 * The central refresh for one episode. It returns without any change when the index has no
	 * item, so trackIndex only ever holds a valid index or -1. It fills the header texts, status,
	 * saved position, duration and menus, then mirrors the player's state if the player is bound.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}

		AudioItem song = playlist.getItem(index);
		if (song == null) {
			return;
		}

		trackIndex = index;
		String titleText = song.title;
		String descriptionText = song.description;
		String dateText = "";
		// Parsable dates are shown as an abbreviated span relative to now with minute resolution.
		// Unparsable dates are shown as stored, and a null or empty date hides the date view.
		if (song.date != null && song.date.length() > 0) {
			Date date = DateParser.parse(song.date);
			Date now = new Date();
			if (date != null) {
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
						.toString();
			} else {
				dateText = song.date;
			}
		}

		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(titleText);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Shows a 1-based position. For example, trackIndex 0 in a 12-item playlist passes 1
			// and 12 to x_of_y.
			String track = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(track);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) findViewById(R.id.date_text);

		if (dateText != null && dateText.length() > 0) {
			if (textView != null) {
				textView.setText(dateText);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			// Only a null description gets the placeholder. An empty one is shown as it is.
			if (descriptionText == null) {
				textView.setText(getString(R.string.no_description));
			} else {
				textView.setText(descriptionText);
			}
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = (View) findViewById(R.id.artist_line);

		TextView artistText = (TextView) findViewById(R.id.artist_text);
		if ("".length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText("");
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

		// The status comes from the cache first. The saved position is then applied only when it
		// is greater than 0.
		refreshStatus(song.uri);
		restoreProgress(song.uri);

		// Duration is in seconds while the seek bar works in milliseconds. For example, 1800 s
		// gives a max of 1,800,000. A duration of 0 leaves the total time and max unchanged.
		if (song.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(song.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(song.duration * 1000);
			}
		}

		updateGotoItem();
		updateMenuItems();

		// Repeats the state handling of the STATE_CHANGED broadcast, so a freshly shown track
		// reflects a player that is already running. For Playing and Stopped a cache status other
		// than NONE (for example STREAMING) wins over the default label.
		if (audioService != null) {
			updateControlButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			String fromUri = getCurrentUri();
			CacheItem.CacheStatus resolvedStatus;
			if (state == AudioService.PlaybackState.Playing) {
				syncSeekBar();
				startBlinking();
				resolvedStatus = CacheItem.CacheStatus.PLAYING;
				resolvedStatus = resolveStatus(fromUri, resolvedStatus);
				setStatusText(resolvedStatus);
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlinking();
				resolvedStatus = CacheItem.CacheStatus.PAUSED;
				setStatusText(resolvedStatus);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				resolvedStatus = CacheItem.CacheStatus.STOPPED;
				resolvedStatus = resolveStatus(fromUri, resolvedStatus);
				setStatusText(resolvedStatus);
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() &&
							(cacheService == null || !cacheService.hasFile(item.uri))) {
						String status = getString(R.string.buffering);
						setStatusMessage(status);
					}
				}
			}
		}

		getActivityTitleForAnalytics();
		// Records which podcast and which episode title was shown.
		Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")", "Show Track", titleText);
	}

	/**
	 * Returns the cache's status for the URI unless the cache is unbound or reports NONE, in which
	 * case the caller's default is kept. For example, a default of PLAYING with a cache status of
	 * STREAMING yields STREAMING.
	 */
	private CacheItem.CacheStatus resolveStatus(String fromUri, CacheItem.CacheStatus resolvedStatus) {
		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
			if (status != CacheItem.CacheStatus.NONE) {
				resolvedStatus = status;
			}
		}
		return resolvedStatus;
	}

	/**
	 * Computes the wanted visibility of the three download items and changes only those that
	 * differ. It asks for a menu refresh only when something changed. Unlike onPrepareOptionsMenu,
	 * cancel here is shown for DOWNLOADING only, not QUEUED.
	 */
	private void updateMenuItems() {
		boolean needsRefresh = false;
		if (cacheService != null && playlist != null) {
			String fromUri = getCurrentUri();
			AudioItem song = playlist.getItem(trackIndex);
			boolean streamOnly = song != null && song.isRemote() && !cacheService.hasFile(fromUri);

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean wantVisible = streamOnly && canDownload(fromUri);
				if (visible != wantVisible) {
					downloadItem.setVisible(wantVisible);
					needsRefresh = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean wantVisible = streamOnly && cacheService != null
						&& cacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING;
				if (visible != wantVisible) {
					cancelDownloadItem.setVisible(wantVisible);
					needsRefresh = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean wantVisible = song != null && song.isRemote() && cacheService.hasFile(getCurrentUri());
				if (visible != wantVisible) {
					deleteItem.setVisible(wantVisible);
					needsRefresh = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsRefresh = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsRefresh = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsRefresh = true;
			}
		}
		if (needsRefresh) {
			supportInvalidateOptionsMenu();
		}
	}

	private boolean isQueuedOrDownloading(String fromUri) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	private void updateGotoItem() {
		if (gotoCurrentItem != null) {
			boolean visible = gotoCurrentItem.isVisible();
			// Needs a bound player holding this playlist, a shown track, and a current index
			// different from the shown one.
			boolean wantVisible = audioService!=null
					&& trackIndex!=-1
					&& isPlaylistActive()
					&& (playlist == null || playlist.getCurrentIndex() != trackIndex);
			if (visible != wantVisible) {
				gotoCurrentItem.setVisible(wantVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String totalTimeStr) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(totalTimeStr);
		}
	}

	private void setCurrentTime(String currentTimeStr) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(currentTimeStr);
		}
	}

	/**
	 * Zeroes the seek bar and shows "0:00", for a stopped player or a track that is not playing.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		String zeroTime = "0:00";
		setCurrentTime(zeroTime);
	}

	private void syncSeekBar() {
		// Always looks the bar up again, because onStop nulls it. Nothing happens until the player
		// is bound.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		// True only when the player holds this playlist and its current track index equals the
		// shown trackIndex.
		boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&audioService.currentTrackIndex == trackIndex;
		// When the player has this track prepared, the bar's max and position come from the player
		// in milliseconds and the total time is refreshed. Otherwise the bar shows the cache's
		// saved position for the episode, or 0.
		if (audioService.isPrepared() && isCurrentTrack) {
			seekBar.setMax(audioService.getDuration());
			String position;
			int now = audioService.getPosition();
			if (now > 0) {
				seekBar.setProgress(now);
				position = TimeFormatter.formatTime(now);
			} else {
				seekBar.setProgress(0);
				position = "0:00";
			}
			setCurrentTime(position);

			int total = audioService.getDuration();
			String length =  total > 0 ?
					TimeFormatter.formatTime(total) : "0:00";
			setTotalTime(length);

			// Starts the once-a-second seekUpdater loop. It only runs while the player is playing.
			if (audioService.isPlaying()) {
				// Start updating the progress bar
				seekBar.postDelayed(seekUpdater, 1000);
			}
		} else {
			AudioItem song = playlist != null ? playlist.getItem(trackIndex) : null;
			if (cacheService == null || song == null) {
				seekBar.setProgress(0);
			} else {
				int progress = cacheService.getSize(song.uri);
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
		}

		// The listener is installed again on each sync. Only user drags act. The player seeks only
		// when it is on this track, but the label and the cache's saved position always follow, so
		// a later play starts there through SEEK_TO.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							&&audioService.currentTrackIndex == trackIndex) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatTime(progress));

					if (cacheService != null) {
						String fromUri = getCurrentUri();
						cacheService.setSize(fromUri, progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// audioService is non-null here because of the early return above. The pause button shows
		// only while the player is playing this track.
		updateControlButtons(audioService.isPlaying() && isCurrentTrack);
	}

	// Update the progress bar
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {

			// Updates the bar once a second and posts itself again only while playing. A pause,
			// stop or unbind therefore ends the loop, and syncSeekBar starts it again.
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
						&&audioService.currentTrackIndex == trackIndex;
				if (isCurrentTrack) {
					int now = audioService.getPosition();
					String currentTimeStr;

					if (now > 0) {
						seekBar.setProgress(now);
						currentTimeStr = TimeFormatter.formatTime(now);
					} else {
						seekBar.setProgress(0);
						currentTimeStr = "0:00";
					}
					setCurrentTime(currentTimeStr);
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Applies the cache's saved position in milliseconds. A position of 0, or an unbound cache,
	 * leaves the bar and label as they are.
	 */
	private void restoreProgress(String fromUri) {
		if (cacheService != null) {
			int progressMillis = cacheService.getSize(fromUri);
			if (progressMillis > 0 && getSeekBar() != null) {
				seekBar.setProgress(progressMillis);
				String currentTimeStr = TimeFormatter.formatTime(progressMillis);
				setCurrentTime(currentTimeStr);
			}
		}
	}

	/**
	 * With an unbound cache the status line is left as it is.
	 */
	private void refreshStatus(String fromUri) {
		CacheItem.CacheStatus status;
		if (cacheService != null) {
			status = cacheService.getStatus(fromUri);
			setStatusText(status);
		}
	}

	private void startBlinking() {
		// Runs only after setCurrentTime has found the time label. The label is made visible at
		// the start so blinking begins from a shown state.
		if (blinker != null && currentTimeText != null) {
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}

	}

	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * Exactly one of play and pause is visible. The buttons area's click listener matches that,
	 * pausing while playing and playing otherwise.
	 */
	private void updateControlButtons(boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseClick : playClick);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isPlaylistActive() {
		// our playlist is same instance as audioService.getPlaylist()
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * isPlaylistActive needs only the shared playlist. This check also needs the player's current
	 * index to equal trackIndex.
	 */
	private boolean isCurrentTrackActive() {
		// our playlist is same instance as audioService.getPlaylist()
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&&audioService.currentTrackIndex == trackIndex;
	}

	private String getCurrentUri() {
		// With no playlist or no item at trackIndex an empty string is returned, which no
		// broadcast URI check treats as a match.
		return playlist != null && playlist.getItem(trackIndex) != null ? playlist.getItem(trackIndex).uri : "";
	}

	private boolean isCurrentFile(String fromUri) {
		if (fromUri != null && fromUri.length() > 0) {
			return fromUri.equals(getCurrentUri());
		}
		return false;
	}

	/**
	 * Position in milliseconds, or 0 when there is no seek bar. It is used as SEEK_TO when
	 * playback starts.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void pausePlayback() {
		// The cache status is set to PAUSED before the pause intent is sent. Nothing happens
		// unless the player is on the shown track.
		if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) &&audioService.currentTrackIndex == trackIndex)) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Returns early for an invalid index. The player gets this playlist with type 2 and the cache
	 * turned on. Local files and assets play at once. For remote non-live items, a cached copy
	 * plays, STREAM mode plays straight from the network, and otherwise a download with autoplay
	 * is started, with playback coming later from the cache broadcast. Live streams start nothing
	 * here.
	 */
	private void playWithMode(PlayMode mode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
		}
		AudioItem song = playlist.getItem(trackIndex);
		if (song == null) {
			return;
		}

		if (song.isLocalFile() || song.isAsset()) {
			// local item: play it directly
			Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
			// The start position is also stored in the cache, so restoreProgress shows it again if
			// the screen is rebuilt.
			int position = getSeekPosition();
			intent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", position);
			if (cacheService != null) {
				cacheService.setSize(song.uri, position);
			}
			setStatusText(CacheItem.CacheStatus.PLAYING);
			startAudioService(intent);
		} else if (!song.type.isLiveStream() && song.isRemote()) {
			if (cacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
			if (cacheService.hasFile(song.uri)) {
				Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
				int position = getSeekPosition();
				intent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", position);
				cacheService.setSize(song.uri, position);
				// Shows STREAMING when the player is already streaming this very file, and PLAYING
				// otherwise.
				setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
						? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
				startAudioService(intent);
				return;
			}
			if (mode == PlayMode.STREAM) {
				Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
				int position = getSeekPosition();
				intent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", position);
				cacheService.setSize(song.uri, position);
				setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
						? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
				startAudioService(intent);
				return;
			}
			// Download-then-play path. The current position is saved first, because the DOWNLOADED
			// or ALREADY_IN_CACHE handler later reads it back as SEEK_TO. Nothing happens when
			// canDownload refuses, for example while a download is already queued.
			if (canDownload(song.uri)) {
				String fromUri = song.uri;
				if (fromUri != null && fromUri.length() > 0) {
					if (StorageUtils.isExternalStorageAvailable()) {
						cacheService.setSize(song.uri, getSeekPosition());
						if (!cacheService.download(fromUri, false, true)) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
						return;
					}
					// Shown when the URI is usable but external storage is not available, so no
					// download starts.
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY blank the line. Every other status shows its own label.
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				String statusMessage = status.getLabel(this);
				statusText.setText(statusMessage);
			}
		}
	}

	private void startAudioService(Intent intent) {
		// The service is started so it keeps playing after unbinding, then bound if needed. The
		// new connection calls syncSeekBar itself. Otherwise the bar is synced now.
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncSeekBar();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);
				AudioItem nowPlaying = intent.getParcelableExtra("com.mivorio.dev295341.app794002.extra.CURRENT_ITEM");
				// The state is applied only when it comes from player type 2, the playlist's
				// current index is the shown track and the broadcast item is that same item. Any
				// other state resets this screen to idle. The STATE extra must hold a
				// PlaybackState constant name.
				if (playerType == 2 && playlist != null && nowPlaying != null &&
						playlist.getCurrentIndex() == trackIndex && nowPlaying.isSameAs(playlist.getCurrentItem())) {
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					updateControlButtons(playbackState == AudioService.PlaybackState.Playing);
					CacheItem.CacheStatus resolvedStatus;
					if (playbackState == AudioService.PlaybackState.Playing) {
						syncSeekBar();
						startBlinking();
						String fromUri = getCurrentUri();
						resolvedStatus = CacheItem.CacheStatus.PLAYING;
						resolvedStatus = resolveStatus(fromUri, resolvedStatus);
						setStatusText(resolvedStatus);
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						stopBlinking();
						resolvedStatus = CacheItem.CacheStatus.PAUSED;
						setStatusText(resolvedStatus);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						String fromUri = getCurrentUri();
						resolvedStatus = CacheItem.CacheStatus.STOPPED;
						resolvedStatus = resolveStatus(fromUri, resolvedStatus);
						setStatusText(resolvedStatus);
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote() &&
									(cacheService == null || !cacheService.hasFile(item.uri))) {
								String status = getString(R.string.buffering);
								setStatusMessage(status);
							}
						}
					}
					// Once playback really starts, the go-to-current item may need to appear or
					// vanish.
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					// The player is busy with something else, so the shown track goes back to 0:00
					// with the play button and a blinking time.
					resetProgress();
					updateControlButtons(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts for the shown file move the bar and label and keep the
				// cache's saved position current, so the position survives leaving the screen.
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
				if (isCurrentFile(fromUri)) {
					int position = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						String positionString = TimeFormatter.formatTime(position);
						setCurrentTime(positionString);
					}

					if (cacheService != null) {
						cacheService.setSize(fromUri, position);
					}
				}
			} else if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// ignored on this screen
			} else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the player to its new track only when it is playing this playlist and
				// the index differs. showTrack ignores an index with no item.
				int newIndex = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", -1);
				if (isPlaylistActive() && newIndex != trackIndex) {
					showTrack(newIndex);
				}
			} else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the player is bound.
				if (audioService != null) {
					CacheItem.CacheStatus resolvedStatus = CacheItem.CacheStatus.ERROR;
					setStatusText(resolvedStatus);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
				// Only the LOADED broadcast for this screen's cache file refreshes the menus.
				if (filename != null && filename.equals("Podcast31760_cache.dat")) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						updateMenuItems();

						// AUTOPLAY echoes the flag given to download, which is true for
						// download-and-play. The play intent's SEEK_TO is the cache's saved
						// position after the update. For example, 90000 ms saved by playWithMode
						// resumes 90 seconds in.
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
						if (autoplay) {
							Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
							setStatusText(status);
							if (fromUri != null && cacheService != null && playlist != null) {
								// -1 marks an audio service that is unbound or on another track. In
								// that case only the status is stored and the saved position is kept.
								int progress = -1;
								if (isCurrentTrackActive()) {
									progress = audioService.getPosition();
								}
								if (progress != -1) {
									cacheService.setSizeAndStatus(fromUri, progress, status);
								} else {
									cacheService.setStatus(fromUri, status);
								}
								playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", cacheService.getSize(fromUri));
							}
							playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
							startAudioService(playIntent);
						} else {
							// Without autoplay, the episode is marked DOWNLOADED, and the live
							// position is recorded when the player is on this track.
							CacheItem.CacheStatus status = CacheItem.CacheStatus.DOWNLOADED;
							setStatusText(status);
							if (fromUri != null && cacheService != null && playlist != null) {
								int progress = -1;
								if (isCurrentTrackActive()) {
									progress = audioService.getPosition();
								}
								if (progress != -1) {
									cacheService.setSizeAndStatus(fromUri, progress, status);
								} else {
									cacheService.setStatus(fromUri, status);
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Handled exactly like DOWNLOADED: a cached copy that already existed still hides
				// the bar, refreshes the menus and may start playing.
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						updateMenuItems();

						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
						if (autoplay) {
							Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
							setStatusText(status);
							if (fromUri != null && cacheService != null && playlist != null) {
								int progress = -1;
								if (isCurrentTrackActive()) {
									progress = audioService.getPosition();
								}
								if (progress != -1) {
									cacheService.setSizeAndStatus(fromUri, progress, status);
								} else {
									cacheService.setStatus(fromUri, status);
								}
								playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", cacheService.getSize(fromUri));
							}
							playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
							startAudioService(playIntent);
						} else {
							CacheItem.CacheStatus status = CacheItem.CacheStatus.DOWNLOADED;
							setStatusText(status);
							if (fromUri != null && cacheService != null && playlist != null) {
								int progress = -1;
								if (isCurrentTrackActive()) {
									progress = audioService.getPosition();
								}
								if (progress != -1) {
									cacheService.setSizeAndStatus(fromUri, progress, status);
								} else {
									cacheService.setStatus(fromUri, status);
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// The deleted message stays for 4.5 seconds. Then the status is worked out
						// again from the player's playing or paused state, or else from the cache,
						// and the menus are refreshed.
						String message = context.getString(R.string.status_deleted);
						setStatusMessage(message);
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									CacheItem.CacheStatus status;
									if (audioService != null) {
										if (audioService.isPlaying()) {
											status = CacheItem.CacheStatus.PLAYING;
											setStatusText(status);
										} else if (audioService.isPaused()) {
											status = CacheItem.CacheStatus.PAUSED;
											setStatusText(status);
										} else if (cacheService != null) {
											final CacheItem.CacheStatus newStatus = cacheService.getStatus(getCurrentUri());
											setStatusText(newStatus);
										}
									} else if (cacheService != null) {
										final CacheItem.CacheStatus newStatus = cacheService.getStatus(getCurrentUri());
										setStatusText(newStatus);
									}

									updateMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast31760_Episode.this,
								context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// A cancelled download shows CANCELLED, and the menus can offer download
						// again.
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// A non-empty error text from the cache is shown inside error_message.
						// Otherwise the generic ERROR label is shown.
						String error = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							String message = context.getString(R.string.error_message, error);
							setStatusMessage(message);
						} else {
							CacheItem.CacheStatus resolvedStatus = CacheItem.CacheStatus.ERROR;
							setStatusText(resolvedStatus);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast names the file in the FILE extra rather than FROM_URI. The STATUS
				// extra must be a CacheStatus constant name.
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						String statusStr = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATUS");
						if (statusStr != null) {
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
							setStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}

	}

	/**
	 * Monitors the state of the connection to the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				// Service was destroyed after the call to get()
				return;
			}

			// The bound flag is set only once a live service reference exists. The seek bar is
			// synced at once.
			audioBound = true;
			syncSeekBar();

			// The playlist is reconciled: an empty service gets ours, the same playlist is adopted
			// as the service's instance, and a different one is replaced only when the service's
			// playlist is not preparing, playing or paused.
			if (playlist != null) {
				Playlist sp = audioService.getPlaylist();
				if (sp == null || sp.size() == 0) {
					// service has no playlist: give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(sp)) {
					// service still has the right playlist, attach UI to it:
					playlist = sp;
				} else {
					// different playlist, only replace it if not active:
					if (sp.state==AudioService.PlaybackState.Preparing||
						sp.state==AudioService.PlaybackState.Playing ||
						sp.state==AudioService.PlaybackState.Paused) {
							// don't touch the active playlist
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				supportInvalidateOptionsMenu();
				// When the player is paused on the shown track, blinking stops, as in the Paused
				// branch of the state broadcast.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
			} else {
				Playlist sp = audioService.getPlaylist();
				// Without its own playlist, the screen adopts the player's playlist when it uses
				// type 2 and names this class, or a tag contained in this class name, as its
				// owner. It then shows the playlist's current track.
				if (sp != null && sp.size() > 0 && audioService.getPlayerType() == 2) {
					String className = getClass().getName();
					if (className.equals(sp.activityClassName) || className.contains(sp.ownerTag)) {
						playlist = sp;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Monitors the state of the connection to the service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (cacheService != null) {
				// The cache is switched to this screen's file before any lookup, so statuses and
				// saved positions come from it. The saved position is restored only when the
				// player is not on this track, because syncSeekBar shows the live position then.
				cacheService.switchCacheFile("Podcast31760_cache.dat");
				if (playlist != null) {
					AudioItem songFile = playlist.getItem(trackIndex);
					if (songFile != null) {
						refreshStatus(songFile.uri);
						boolean appServicePlayingTrack =
								audioService != null
										&& playlist.isSamePlaylist(audioService.getPlaylist())
										&&audioService.currentTrackIndex == trackIndex;
						if (!appServicePlayingTrack) {
							restoreProgress(songFile.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// The reference is cleared so later calls fall back to the intent paths.
			cacheBound = false;
			cacheService = null;
		}
	};

	/** On click listener for play button to start playback. */
	private final class PlayClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			playWithMode(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast31760");
		}
	}
	
	/** On click listener for pause to pause playback. */
	private final class PauseClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Byte counts are long while ProgressBar takes int, so both counts pass through
	 * toProgressValue. The bar hides once progress reaches the total.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						long progress = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.TOTAL_BYTES", 0);
						// Without a known total only the byte count is shown and the bar is left
						// as it is. With a total the bar gets scaled values and hides once
						// progress reaches the total.
						if (totalBytes > 0) {
							String dlSizeMessage = TimeFormatter.formatProgress(context,
									progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(dlSizeMessage);

							int progressValue = TimeFormatter.toProgressValue(progress);
							int totalValue = TimeFormatter.toProgressValue(totalBytes);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalValue);
								downloadProgress.setProgress(progressValue);
								downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
							}
						} else {
							String dlSizeMessage = TimeFormatter.formatSize(context,
									progress, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(dlSizeMessage);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// A cancelled transfer shows CANCELLED, hides the bar and refreshes the
						// menus.
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// A non-empty error text is shown inside error_message, and otherwise the
						// ERROR label. Either way the bar hides and the menus refresh.
						String error = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							String dlErrorMessage = context.getString(R.string.error_message, error);
							setStatusMessage(dlErrorMessage);
						} else {
							setStatusText(CacheItem.CacheStatus.ERROR);
						}
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						updateMenuItems();
					}
				}
			}
		}
	}

}
