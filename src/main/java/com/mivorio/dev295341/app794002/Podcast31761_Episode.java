/*
 * Shows one episode of a podcast playlist and controls its playback and offline caching through
 * two bound services. The audio service plays the playlist. The cache service downloads files and
 * keeps a saved position and a status for each file uri. onStart fetches the shared playlist,
 * shows the track, binds both services and registers three broadcast receivers. onStop saves the
 * cache, unbinds the services and unregisters the receivers, so both service references are null
 * outside that window. Most checks compare this activity's playlist and trackIndex with the
 * service's playlist and current index to decide whether the shown episode is the one playing.
 * User actions go out as direct service calls, or as intents when a service is not bound, and the
 * service broadcasts bring the controls back in line.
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

import java.util.Date;

/**
 * Episode
 */
public class Podcast31761_Episode extends MivorioActivity // MivorioActivity is a custom implementation of Activity
{
	// Checks whether the parent activity can be reached
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	/* App Configuration Settings */
	private static boolean allowDownloads = true;

	/**
	 * -1 until onCreate looks up this activity's index. The index then names the podcast in the
	 * Show Track analytics event.
	 */
	int podcastId = -1;
	/**
	 * Index in the playlist of the episode on screen, or -1 for none. It is saved as "Track"
	 * across recreation and compared with the service's currentTrackIndex to tell whether this
	 * episode is the one playing. It also selects the file uri used for every cache lookup and
	 * broadcast match.
	 */
	private int  trackIndex           = -1;
	private int     swatchColor;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean showShareItem     = true;
	/**
	 * Mode used by Play; onStart replaces it from the preferences. For remote files not in the
	 * cache, STREAM plays them directly, while any other mode downloads them first with autoplay.
	 */
	private PlayMode playMode 			= PlayMode.STREAM;

	/* Constants */
	private final Handler handler 				= new Handler();
	/**
	 * Menu.NONE is passed by addMenuItem as both the group and the order, so context items keep
	 * the order in which they are added.
	 */
	private static final int MENU_GROUP_ID		= Menu.NONE;
	/**
	 * Ids for context menu items only; onContextItemSelected switches on them. The options menu
	 * uses resource ids instead.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY	= 11;
	private static final int MENU_DOWNLOAD		= 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM	= 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE	= 16;
	private static final int MENU_STOP	= 17;
	private static final int MENU_REWIND	= 18;
	private static final int MENU_DELETE = 19;


    /* Workspace */
	// Default icon color until the toolbar theme provides one
	private int    iconColor             = -536870913;
	/**
	 * Options menu items captured in onCreateOptionsMenu. They stay null until the menu exists,
	 * and every helper that changes their visibility checks for that.
	 */
	private MenuItem gotoTrackItem;
	private Playlist playlist;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Views looked up lazily by the setters and helpers. onStop clears statusText and seekBar so
	 * that both are looked up again after a restart.
	 */
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private SeekBar  seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Visibility that the next blink tick applies to the current time text; it is flipped on every
	 * tick.
	 */
	private boolean  blinkVisible = false;
    /**
     * Single listener instances, so updatePlayPauseButtons can switch the button bar's click
     * between them.
     */
    private PlayClickListener  playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Non-null only while the audio service is bound. It is null before binding, after
     * onServiceDisconnected and after onStop.
     */
    private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * audioBound turns true once the connection delivers a service. audioBindRequested stays true
	 * from bindService until onStop, so a connection that is still pending, or one that was
	 * ignored, is still unbound there.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	/**
	 * Reconciles playlists when the audio service connects. A service with no items takes this
	 * activity's playlist, and one holding the same playlist replaces this activity's copy. A
	 * different playlist that is preparing, playing or paused is left alone; a different idle one
	 * is replaced. With no playlist of its own, the activity may adopt the service's playlist
	 * instead.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(
				ComponentName componentName,
				IBinder binder)
		{
			// If the binder's reference yields null, the connection is ignored. audioBound then
			// stays false, and onStop unbinds it through audioBindRequested.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null)
				return;

			audioBound = true;
			// Runs before the reconciliation below, so the seek bar is configured against the
			// playlist this activity held when the connection arrived.
			bindSeekBarProgress();
			if (playlist != null)
			{
				Playlist curPlaylist = audioService.getPlaylist();
				// If the service's playlist is the same as this activity's, use the service's object.
				// Otherwise hand this activity's playlist to the service, unless the service's
				// playlist is still busy.
				if (curPlaylist == null || curPlaylist.size() == 0)
				{
					// If Service has no playlist, try to set the new one
					audioService.setPlaylist(playlist);
					// 2 is the player type this activity also puts in its PLAY and START intents
					// and requires in STATE_CHANGED broadcasts.
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(curPlaylist))
				{
					// If the playlist stored in the Service is the same, use it
					playlist = curPlaylist;
				}
				else if (curPlaylist.state == PlaybackState.Preparing ||
						 curPlaylist.state == PlaybackState.Playing ||
						 curPlaylist.state == PlaybackState.Paused)
				{
					// The service's playlist is still active... do not switch it
				}
				else
				{
					// The service already has a playlist, but it's not the same. Set the activity's one
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The go-to-track item depends on the service's playlist, so the options menu is
				// rebuilt after the reconciliation.
				supportInvalidateOptionsMenu();

				if (audioService != null)
				{
					// If this activity's current track is the paused current track of the playlist, fix the icon.
					if (playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						// Matching the index alone is not enough: the playlist's current item must
						// also be the service's current item before blinking stops.
						if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
						{
							stopBlinking();
						}
					}
				}
			}
			else
			{
				// get playlist (if any) from service
				Playlist curPlaylist = audioService.getPlaylist();
				// The service's playlist is adopted only if it has items, was set for player type
				// 2 and belongs to this class, either by its exact class name or by an owner tag
				// that the class name contains.
				if (curPlaylist != null && curPlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					if (getClass().getName().equals(curPlaylist.activityClassName) ||
						getClass().getName().contains(curPlaylist.ownerTag))
					{
						// The service's playlist belongs to this Activity
						playlist = curPlaylist;
						// Shows the service's current track, so reopening the screen lands on the
						// episode being played.
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(
				ComponentName componentName)
		{
			// Only the references are cleared. audioBindRequested stays true, so onStop still
			// unbinds the connection.
			audioBound = false;
			audioService = null;
		}
	};

	private boolean          cacheBound;
	private boolean          cacheBindRequested;
	/**
	 * Receives the cache service and refreshes the status text, saved position and menu items for
	 * the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(
				ComponentName componentName,
				IBinder binder)
		{
			// cacheBound becomes true even when the reference yields null; every use below still
			// checks cacheService.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			if (cacheService != null)
			{
				// Points the cache service at this podcast's own cache file. onStop saves under
				// the same name, and the LOADED broadcast is matched against it.
				cacheService.switchCacheFile("Podcast31761" + "_cache.dat");
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);
						// The saved position is not applied while the service is playing this
						// track, so it cannot overwrite the live position that bindSeekBarProgress
						// set.
						boolean isPlaying = (audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex);
						if (!isPlaying)
						{
							updateDownloadProgress(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(
				ComponentName componentName)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Each tick shows or hides the current time text in turn. Blinking starts for the playing,
	 * stopped and preparing states, and stops on pause and in onDestroy.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Toggle the visibility of the current time text
			if (Podcast31761_Episode.this.currentTimeText != null) {
				Podcast31761_Episode.this.currentTimeText.setVisibility(Podcast31761_Episode.this.blinkVisible
						? View.VISIBLE : View.INVISIBLE);
				Podcast31761_Episode.this.blinkVisible = !Podcast31761_Episode.this.blinkVisible;
			}
		}
	});
	//=====================================================================
	// Code
	//=====================================================================

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31761_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// returns true if this Activity's parent can be reached
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast31761_activity_title);

        // Set up music controls from a View Stub
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id instead of being
			// given a new one.
			stub.setInflatedId(-1);
			View v = stub.inflate();
			if (v == null)
			{
				// Stub could not be inflated, hide it
				stub.setVisibility(View.GONE);
			}
		}

		// Get any existing View references before attaching handler
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			// A click on play or pause runs the same action as the matching context item. A long
			// press on either button, or on the button bar, opens that context menu.
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1)
		{
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev295341.app794002.Podcast31761");
		}

		// Restores the index written by onSaveInstanceState under "Track"; onStart shows that
		// index once a playlist is available.
		if (savedInstanceState != null)
		{
			//restore state
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			// recover the current track
			Intent intent = getIntent();
			if (intent != null) {
				int savedIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast31761_PlaylistManager.getCurrentPlaylist();
				showTrack(savedIndex);
			}
		}

		// Load ads, if this activity wants them
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Adjust audio device such that the MUSIC stream is used for Media buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyToolbarColor to take the icon color from the toolbar theme, if the theme
		// defines one.
		applyToolbarColor(-1);
	}

	/**
	 * Builds the context menu from the cache status and playback state of the shown episode.
	 * Without a bound cache service or a playlist, only the header title is set. A remote file not
	 * yet in the cache gets download, cancel, stream, pause and stop choices; any other item gets
	 * play, pause and stop. Rewind and delete are appended in both cases, and the delete check
	 * relies on cacheService being non-null after the early return.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService == null || playlist == null)
			return;

		AudioItem item = playlist.getItem(trackIndex);
		// Choices come from the cache status of the shown file. For example, a remote episode in
		// status QUEUED gets Cancel but neither download item, because canDownload rejects QUEUED.
		if (item != null && item.isRemote() && !cacheService.hasFile(getCurrentFile()))
		{
			// Offer downloads for items that are not cached yet
			if (allowDownloads && canDownload(getCurrentFile()))
			{
				addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
			}

			// Offer cancel while queued or downloading
			if (isQueued(getCurrentFile()))
				addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

			// Add option to Play using Streaming
			boolean canStream = false;
			String curFile = getCurrentFile();
			if (cacheService != null)
			{
				CacheItem.CacheStatus status = cacheService.getStatus(curFile);
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused. A file in status NONE or STOPPED, for example,
				// gets the Stream item.
				canStream = status != CacheItem.CacheStatus.STREAMING &&
						status != CacheItem.CacheStatus.DOWNLOADING &&
						status != CacheItem.CacheStatus.DOWNLOADED &&
						status != CacheItem.CacheStatus.PLAYING &&
						status != CacheItem.CacheStatus.PAUSED;
			}
			if (canStream)
				addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);

			// Add Pause option if content is currently playing
			if (isCurrentTrackActive() && audioService.isPlaying())
				addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);

			// Add Stop option if content is currently active
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
		}
		else
		{
			// isCurrentTrackActive is false whenever audioService is null, so the condition below
			// is true before isPlaying is reached, and Play is offered.
			if (audioService == null)
			{
				if (!isCurrentTrackActive() || !audioService.isPlaying())
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
			}
			else
			{
				// Not downloadable or already cached. No options to download or stream.
				// If not playing, show Play option
				if (!isCurrentTrackActive() || !audioService.isPlaying())
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);

				// Add Pause option if content is currently playing
				if (isCurrentTrackActive() && audioService.isPlaying())
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);

				// Add Stop option if content is currently active
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
			}
		}

		// Add Rewind option if seekbar is available and position is beyond start
		if (seekBar != null && seekBar.getProgress() > 0)
			addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);

		// Add Delete option
		if (cacheService.hasFile(getCurrentFile()))
			addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
	}

	// Adds a MenuItem to the context menu, if it is not already added
	private static void addMenuItem(ContextMenu menu, int menuId, int resourceId) {
		if (menu.findItem(menuId) == null)
			menu.add(MENU_GROUP_ID, menuId, MENU_GROUP_ID, resourceId);
	}

	/**
	 * Runs the chosen context action. Only the cases that break instead of return reach the
	 * analytics event at the end: download-and-play, play and stream.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case MENU_DOWNLOAD_AND_PLAY:
				if (cacheService != null) {
					// The third argument matches the AUTOPLAY extra of the intent path below. It
					// is true here, so the DOWNLOADED handler in AudioCacheServiceReceiver starts
					// playback when the file arrives.
					cacheService.download(getCurrentFile(), false, true);
					break;
				}
				// Service not bound: send the request as an intent
				intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
				startService(intent);
				break;

			case MENU_PLAY:
				// Play uses the playMode taken from the preferences; Stream forces STREAM whatever
				// the preference is.
				startPlayback(playMode);
				break;

			case MENU_STREAM:
				startPlayback(PlayMode.STREAM);
				break;

			case MENU_DOWNLOAD:
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false, false);
					return true;
				}
				// Service not bound: send the request as an intent
				intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
				startService(intent);
				return true;

			case MENU_CANCEL_DOWNLOAD:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
					return true;
				}
				// Cancel has no intent path, so when the cache service is not bound nothing is
				// sent.
				return true;

			case MENU_PAUSE:
				// Pause applies only while the shown track is the service's current one;
				// pausePlayback checks this again.
				if (!isCurrentTrackActive())
					return true;
				pausePlayback();
				return true;

			case MENU_STOP:
				// Stop is sent only while the service holds this activity's playlist, so playback
				// started from another screen is not stopped from here.
				if (!isPlaylistActive())
					return true;
				intent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
				return true;

			case MENU_REWIND:
				if (!isPlaylistActive())
					return true;

				// audioService is non-null here because isPlaylistActive requires it. The cleared
				// saved position belongs to the playlist's current item, which can differ from the
				// shown track, and the seek bar is reset only when the shown track is the active
				// one.
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						cacheService.setSize(audioItem.uri, 0);
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				return true;

			case MENU_DELETE:
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentFile());
					return true;
				}

				// Service not bound: send the request as an intent
				intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
				startService(intent);
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		// Reached only by the cases that break out of the switch.
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode","Play","Podcast31761");
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load ads, if this activity uses them
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
		// -1 means no swatch color. The control bar and header then keep their backgrounds, and
		// only the icon color is applied.
		if (toolbarColor != -1) {
			swatchColor = toolbarColor;

			LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
			if (buttons != null) {
				buttons.setBackgroundColor(swatchColor);
			}
			LinearLayout heading = (LinearLayout) findViewById(R.id.episode_header);
			if (heading != null) {
				heading.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColor(iconColor);
	}

	/**
	 * Chooses the icon color and tints the play and pause images and the time, status, track and
	 * date texts with it. With -1, the toolbar theme's text color is turned into a control color.
	 * If the theme has no toolbar theme, the field keeps its previous value, which starts as the
	 * default set where it is declared.
	 */
	private void applyToolbarColor(int iconColor) {
		if (iconColor == -1) {
			// See if theme specifies a special color
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, toolbarTheme));
				this.iconColor = iconColor;
			}
		} else {
			this.iconColor = iconColor;
		}

		// Views are looked up directly here instead of through the cached fields, so the tint is
		// applied even before those fields are filled.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(this.iconColor);
		}

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(this.iconColor);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(this.iconColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(this.iconColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.iconColor);
		}
	}

	/**
	 * Sends the intent as a started command first, then binds with the same intent if the service
	 * is not yet bound; onServiceConnected then configures the seek bar. If it is already bound,
	 * the seek bar is synced again right away.
	 */
	private void startAndBindAudio(Intent intent) {
		startService(intent);

		if (!audioBound) {
			// Set before bindService, so onStop unbinds even if the connection never completes.
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			bindSeekBarProgress();
		}
	}

	/**
	 * STOPPED and READY clear the status line. Any other status shows the label that the status
	 * supplies for this context.
	 */
	private void setStatusText(CacheItem.CacheStatus cacheStatus) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (cacheStatus == CacheItem.CacheStatus.STOPPED || cacheStatus == CacheItem.CacheStatus.READY) {
				// clear text
				statusText.setText("");
				return;
			}
			statusText.setText(cacheStatus.getLabel(this));
		}
	}

	/**
	 * A file can be queued for download unless it is already queued, downloading, downloaded or
	 * playing. Without a cache service the answer is false, so no download is offered.
	 */
	private boolean canDownload(String filePath) {
		if (cacheService == null)
			return false;

		CacheItem.CacheStatus cacheStatus = cacheService.getStatus(filePath);
		return (cacheStatus != CacheItem.CacheStatus.QUEUED &&
				cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
				cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
				cacheStatus != CacheItem.CacheStatus.PLAYING);
	}

	/**
	 * True while the download is pending or running. This controls the Cancel items in the context
	 * menu and in onPrepareOptionsMenu.
	 */
	private boolean isQueued(String filePath) {
		if (cacheService == null)
			return false;

		CacheItem.CacheStatus cacheStatus = cacheService.getStatus(filePath);
		return (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
	}

	// returns true if current track in this activity is the active track in the playlist
	private boolean isCurrentTrackActive()
	{
		// All four conditions must hold. For example, if the service plays index 3 of the same
		// playlist while trackIndex is 2, the result is false.
		boolean isCurrentTrackActive = (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex);
		return isCurrentTrackActive;
	}

	// returns true if this activity's playlist is the current playlist of the active audio service
	private boolean isPlaylistActive()
	{
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// Displays the playlist's items at the specified index
	private void showTrack(int index) {
		// Nothing changes when there is no playlist or the index has no item, so trackIndex only
		// takes indexes that hold an item.
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;

		// Set before the lookups below, because getCurrentFile and the cache updates read
		// trackIndex.
		trackIndex = index;

		String title = item.title;
		String description = item.description;
		String date = null;
		if (item.date != null && item.date.length() > 0) {

			// A date that DateParser can read is shown relative to now at minute resolution, with
			// abbreviated units and month names. A date it cannot read is shown as the raw string.
			Date podcastDate = DateParser.parse(item.date);
			Date currentDate = new Date();
			if (podcastDate != null) {
				date = DateUtils.getRelativeTimeSpanString(podcastDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = item.date;
			}
		}

		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null)
			titleView.setText(title);

		TextView artistText = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// trackIndex is zero-based and the label is one-based: trackIndex 2 in a 10-item
			// playlist passes 3 and 10 to the x_of_y string.
			String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (artistText != null) {
				artistText.setText(trackInfo);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null)
				dateText.setVisibility(View.GONE);
		}

		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		// A null description shows the no_description text instead of an empty field.
		if (descriptionText != null)
			descriptionText.setText(description == null ? getString(R.string.no_description) : description);

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistLabel = (TextView) findViewById(R.id.artist_text);
		String captionText = "";
		if (captionText.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);

			if (artistLabel != null) {
				artistLabel.setText(captionText);
				artistLabel.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistLabel != null)
				artistLabel.setVisibility(View.GONE);
		}

		// Update cache status and saved position
		updateCacheStatus(item.uri);
		// updateDownloadProgress moves the seek bar to the file's saved position when that
		// position is above 0.
		updateDownloadProgress(item.uri);

		// duration is in seconds. It is formatted with formatSeconds and scaled to milliseconds
		// for the seek bar, so 90 becomes a max of 90000. An item with duration 0 leaves the
		// previous total and max in place.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));

			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}

		updateGotoTrackVisibility();
		updateMenuItems();

		// The buttons and status here follow the service's overall state, using the same branches
		// as the STATE_CHANGED handler in AudioServiceReceiver.
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			PlaybackState playbackState = audioService.getState();
			if (playbackState == PlaybackState.Playing) {
				bindSeekBarProgress();
				startBlinking();
				CacheItem.CacheStatus cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
				setStatusText(cacheStatus);
			} else if (playbackState == PlaybackState.Paused) {
				stopBlinking();
				setStatusText(CacheItem.CacheStatus.PAUSED);
			} else if (playbackState == PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				CacheItem.CacheStatus cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
				setStatusText(cacheStatus);
			} else if (playbackState == PlaybackState.Preparing){
				startBlinking();
				// Check if item is downloadable - can only check if in cache if "downloadable"
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Buffering is shown only for a remote item that is not in the cache, since a
					// cached file plays locally.
					if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.hasFile(audioItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast ("+AppUtils.getActivityName(this, podcastId)+")", "Show Track", title);
	}

	// Returns the cache status of the file, or the given status if the cache has none
	private CacheItem.CacheStatus resolveCacheStatus(String currentFile, CacheItem.CacheStatus playing) {
		CacheItem.CacheStatus cacheStatus = cacheService != null
				? cacheService.getStatus(currentFile)
				: CacheItem.CacheStatus.NONE;
		// The cache's own status wins whenever it is not NONE. For example, with no cache service
		// the status is NONE, so a playing track shows PLAYING, while a file that the cache
		// reports as STREAMING keeps STREAMING.
		if (cacheStatus == CacheItem.CacheStatus.NONE)
			cacheStatus = playing;
		return cacheStatus;
	}

	/**
	 * Moves the seek bar and time label back to zero, looking up the seek bar again if onStop
	 * cleared it.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	// Lazily looks up the seek bar
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Shows the go-to-current-track item only when the service holds this playlist and the shown
	 * track is not the playlist's current one. For example, current index 4 with trackIndex 2
	 * shows the item, and 4 with 4 hides it. The menu is invalidated only when the visibility
	 * actually changes.
	 */
	private void updateGotoTrackVisibility() {
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			boolean isPlaylistActive = (audioService != null && trackIndex != -1 && isPlaylistActive() && // current track index is valid and this is current playlist and it's not equal to current track
					!(playlist != null && playlist.getCurrentIndex() == trackIndex));
			if (isVisible != isPlaylistActive) {
				gotoTrackItem.setVisible(isPlaylistActive);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes the download, cancel and delete items and invalidates the menu only if one of
	 * them changed. Download needs a remote file not in the cache that canDownload accepts. Cancel
	 * needs a remote file not in the cache whose status is DOWNLOADING. Delete needs a remote file
	 * that is already in the cache. Without a cache service or a playlist, all three are hidden.
	 */
	private void updateMenuItems() {
		boolean needUpdate = false;
		if (cacheService != null && playlist != null) {
			String fileItem = getCurrentFile();

			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = (audioItem != null && audioItem.isRemote() && !cacheService.hasFile(fileItem));

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newVisible = isDownloadable && canDownload(fileItem);
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					needUpdate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = isDownloadable && cacheService != null && cacheService.getStatus(fileItem) == CacheItem.CacheStatus.DOWNLOADING;
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					needUpdate = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newVisible = audioItem != null && audioItem.isRemote() && cacheService.hasFile(getCurrentFile());
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					needUpdate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needUpdate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needUpdate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needUpdate = true;
			}
		}

		if (needUpdate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setTotalTime(String formattedValue) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(formattedValue);
	}

	private void setCurrentTime(String formattedValue) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(formattedValue);
	}

	/**
	 * Shows free text, whereas setStatusText maps a cache status to its label; both write to the
	 * same lazily found view.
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
	 * Does nothing until currentTimeText has been looked up, which only setCurrentTime does. The
	 * text is made visible as the timer starts.
	 */
	private void startBlinking() {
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
	 * Syncs the seek bar with playback and installs the listener that seeks on user drags. The
	 * seek bar is looked up again on every call, and the method returns early while the seek bar
	 * or the audio service is missing. If the shown track is the service's prepared current track,
	 * the bar takes the service's duration and position. Otherwise it shows the position the cache
	 * saved for the file.
	 */
	private void bindSeekBarProgress() {

		// Initialize seekbar & watch value changes
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;

		// Configure seekbar based on current audio position/duration
		boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		boolean isCurrentTrackActive = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
		if (audioService.isPrepared() && isCurrentTrackActive) {
			// Current track is active
			seekBar.setMax(audioService.getDuration());

			// Show the current position
			int seekPos = audioService.getPosition();
			// A position of 0 or less shows 0:00.
			if (seekPos > 0) {
				seekBar.setProgress(seekPos);
				setCurrentTime(TimeFormatter.formatTime(seekPos));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = audioService.getDuration();
			setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

			if (audioService.isPlaying()) {
				// progressUpdater posts itself again each second for as long as the service keeps
				// playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			// Not the active track: show its saved position, or start from zero
			AudioItem item = null;
			if (playlist != null)
				item = playlist.getItem(trackIndex);

			if (cacheService != null && item != null) {

				int savedPosition = cacheService.getSize(item.uri);
				if (savedPosition > 0) {
					seekBar.setProgress(savedPosition);
					setCurrentTime(TimeFormatter.formatTime(savedPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(
					SeekBar seekBar,
					int progress,
					boolean fromUser) {
				// setProgress calls made by the code also fire this listener; the fromUser check
				// stops them from seeking the service or rewriting the saved position.
				if (!fromUser || audioService == null)
					return;

				// Update audio position
				boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean isCurrentTrackActive = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
				// Dragging while this track is not the active one only stores the new position in
				// the cache. startPlayback later reads it back from the seek bar as the starting
				// point.
				if (isCurrentTrackActive)
					audioService.seekTo(progress);

				setCurrentTime(TimeFormatter.formatTime(progress));

				if (cacheService != null) {
					cacheService.setSize(getCurrentFile(), progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Pause shows only while the service is playing and the shown track is the active one.
		updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrackActive);
	}

	/**
	 * Starts the shown track. The service first gets this activity's playlist and cache use, then
	 * a PLAY intent carrying the track index, player type 2 and the seek bar position as SEEK_TO.
	 * Local files and assets play at once. Remote non-live files play from the cache if they are
	 * there, or stream in STREAM mode. Otherwise they are downloaded with autoplay, and the PLAY
	 * intent follows when the DOWNLOADED broadcast arrives.
	 */
	private void startPlayback(PlayMode playMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		Intent intent;
		if (item.isLocalFile() || item.isAsset()) {
			// Playable or streamable item
			intent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);

			// The seek bar position is the start point and is also stored as the file's saved
			// position, so the next showTrack restores it.
			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekTo);
			if (cacheService != null) cacheService.setSize(item.uri, seekTo);
			setStatusText(CacheItem.CacheStatus.PLAYING);

			startAndBindAudio(intent);
		} else if (!item.type.isLiveStream() && item.isRemote()) {
			// Remote file - can download
			if (cacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}

			if (cacheService.hasFile(item.uri)) {
				intent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);

				int seekTo = getSeekPosition();
				intent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekTo);
				cacheService.setSize(item.uri, seekTo);
				// The status shows STREAMING only when the service is already streaming this same
				// file; otherwise it shows PLAYING.
				CacheItem.CacheStatus playing = audioService != null && (isCurrentFile(audioService.getCurrentItem().uri))
						&& audioService.isStreaming()
						? CacheItem.CacheStatus.STREAMING
						: CacheItem.CacheStatus.PLAYING;
				setStatusText(playing);

				startAndBindAudio(intent);
			} else if (playMode == PlayMode.STREAM) {
				intent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);

				int seekTo = getSeekPosition();
				intent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekTo);
				cacheService.setSize(item.uri, seekTo);
				// The reverse of the cached case: the status shows PLAYING only when the service
				// already plays this file locally, and STREAMING otherwise.
				CacheItem.CacheStatus streaming = audioService != null && (isCurrentFile(audioService.getCurrentItem().uri))
						&& audioService.isPlayingLocalFile()
						? CacheItem.CacheStatus.PLAYING
						: CacheItem.CacheStatus.STREAMING;
				setStatusText(streaming);

				startAndBindAudio(intent);
			} else if (canDownload(item.uri))
			{
				String fromUri = item.uri;
				if (fromUri != null && fromUri.length() > 0) {
					// The download needs external storage. The third argument, true, makes the
					// DOWNLOADED handler start playback from the saved position once the file
					// arrives.
					if (StorageUtils.isExternalStorageAvailable()) {
						int seekTo = getSeekPosition();
						cacheService.setSize(item.uri, seekTo);
						boolean requested = cacheService.download(fromUri, false, true);
						if (!requested)
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Does nothing unless the service's current track is the shown one. In that case the file is
	 * marked PAUSED in the cache before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService == null)
			return;

		// Update cache status, if active service still has this item
		boolean isCurrentTrackActive = playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
		if (isCurrentTrackActive) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}

			Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Null and empty paths never match, so a broadcast without a file is ignored.
	 */
	private boolean isCurrentFile(String currentFile) {
		return currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile());
	}

	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int seekTo = 0;
		if (getSeekBar() != null) {
			seekTo = seekBar.getProgress();
		}
		return seekTo;
	}

	/**
	 * Shows play or pause and hides the other: pause while playing, play otherwise. The button
	 * bar's click is pointed at the visible button's action.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Shared by the play button and, while nothing is playing, the button bar. It starts playback
	 * in the preferred mode and logs a play event.
	 */
	private final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode","Play","Podcast31761");
		}
	}

	private final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Without a cache service this does nothing, and the previous status text stays.
	 */
	private void updateCacheStatus(String filePath) {
		if (cacheService != null) {
			CacheItem.CacheStatus cacheStatus = cacheService.getStatus(filePath);
			setStatusText(cacheStatus);
		}
	}

	// Shows the saved playback position of the file
	private void updateDownloadProgress(String filePath) {
		if (cacheService != null) {
			int savedPosition = cacheService.getSize(filePath);
			// A saved position of 0 leaves the seek bar where it is instead of resetting it.
			if (savedPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(savedPosition);
				setCurrentTime(TimeFormatter.formatTime(savedPosition));
			}
		}
	}

	/**
	 * Returns the shown track's uri, or an empty string when there is no playlist or trackIndex
	 * has no item. This value keys every cache call and is compared with the file named in each
	 * broadcast.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			return playlist.getItem(trackIndex) != null ? playlist.getItem(trackIndex).uri : "";
		}
		return "";
	}

	/**
	 * Runs on the UI thread through seekBar.postDelayed. Each run copies the service position to
	 * the seek bar when the shown track is the active one. It posts itself again after 1000 ms
	 * only while the service is playing, so a pause ends the loop after one last update.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
				boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean isCurrentTrackActive = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
				if (isCurrentTrackActive) {
					int seekPos = audioService.getPosition();
					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.formatTime(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// Keep checking
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Inflates the episode menu and keeps the go-to, download, cancel and delete items for the
	 * visibility helpers. The share item is either pinned to the toolbar with a share icon or
	 * removed, depending on showShareItem.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem) {
			MenuItem sharedItem = menu.findItem(R.id.share);
			if (sharedItem != null) {
				sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (sharedItem != null) {
					sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					sharedItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes item visibility each time the menu is prepared, which is where the invalidations
	 * from updateMenuItems and updateGotoTrackVisibility take effect. Go-to shows when the service
	 * holds this playlist and its current index is set and differs from trackIndex. Unlike
	 * updateMenuItems, cancel also shows while the file is QUEUED, and all three cache items are
	 * hidden when allowDownloads is false.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoTrackItem.setVisible(false);
			} else {
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean visible = isPlaylistActive && currentIndex != -1 && currentIndex != trackIndex;
				gotoTrackItem.setVisible(visible);
			}
		}

		if (allowDownloads && cacheService != null && playlist != null) {
			String fileItem = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = (audioItem != null && audioItem.isRemote() && !cacheService.hasFile(fileItem));

			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(fileItem));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueued(fileItem));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.hasFile(getCurrentFile()));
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
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		String shareText;

		switch (item.getItemId()) {
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			// Builds "title (artist, album, date) url", including each part only when it is
			// present and the date only if DateParser reads it. For example, title Ep with no
			// artist, album Best and a readable date gives "Ep (Best, date) url". With none of the
			// three parts it is "Ep url". Without a shown item, the activity title is shared
			// instead.
			case R.id.share:
				String itemText = "";
				shareText = getTitle().toString();

				if (playlist != null) {
					AudioItem item_ = playlist.getItem(trackIndex);
					if (item_ != null) {
						String itemTitle = item_.title;
						String itemArtist = item_.artist;
						String itemAlbum = item_.album;
						String itemFileUrl = item_.uri;
						String itemDate = item_.date;
						boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
						boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
						boolean hasDate = itemDate != null && itemDate.length() > 0 && DateParser.parse(itemDate) != null;
						if (hasArtist || hasAlbum || hasDate) {
							itemTitle += " (";
							if (hasArtist) {
								itemTitle += itemArtist;
								if (hasAlbum)
									itemTitle += ", " + itemAlbum;
								if (hasDate) {
									Date date = DateParser.parse(itemDate);
									if (date != null) {
										itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								itemTitle += itemAlbum;
								if (hasDate) {
									Date date = DateParser.parse(itemDate);
									if (date != null) {
										itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(itemDate);
								if (date != null) {
									itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							itemTitle += ")";
						}
						itemTitle += " ";
						itemTitle += itemFileUrl;

						itemText = itemTitle;
						shareText = itemText;
					}
				}

				intent = new Intent(
						android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text is wrapped in the listening_to string and sent as a plain-text
				// ACTION_SEND intent.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(intent);
				return true;

			// Shows the playlist's current track, or a toast when the current index is -1 or there
			// is no playlist.
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			// Direct call when the cache service is bound, intent otherwise, as with the context
			// menu's Download; autoplay is false in both paths.
			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false, false);
					return true;
				}

				// Service not bound: send the request as an intent
				intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
				startService(intent);
				return true;

			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
					return true;
				}
				return true;

			case R.id.stop:
				if (!isPlaylistActive())
					return true;

				intent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
				return true;

			// Same steps as the context menu's Rewind: the service seeks to 0, the current item's
			// saved position is cleared, and the seek bar is reset only for the active track.
			case R.id.rewind:
				if (!isPlaylistActive())
					return true;

				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem item_ = playlist.getCurrentItem();
					if (item_ != null)
						cacheService.setSize(item_.uri, 0);
				}

				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				return true;

			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentFile());
					return true;
				}

				// Service not bound: send the request as an intent
				intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
				startService(intent);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Only trackIndex is saved; onStart fetches the playlist again from
	 * Podcast31761_PlaylistManager.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Preserve state
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Reuses this instance for a new episode request. The intent replaces getIntent for later
	 * reads in onStart, the manager's current playlist replaces the old one when it exists, and a
	 * TRACK_INDEX other than -1 is shown at once.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast31761_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				this.playlist = playlist;
			// Check if track should be displayed
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1)
				showTrack(track);
		}
	}

	@Override
	protected void setContentView() {
		// Use the episode layout
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Restores the display, reads playMode, binds the audio and cache services and registers the
	 * three receivers. Each bind and registration is guarded by its flag or field, so a repeated
	 * onStart without an onStop does not bind or register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Get the current playlist if none is set
		if (playlist == null) {
			playlist = Podcast31761_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast31761_PlaylistManager.getCurrentPlaylist();
		}

		// An index that is already set, from saved state or an earlier showTrack, is shown again.
		// The intent's TRACK_INDEX is read only otherwise, and -1 there shows nothing.
		if (playlist != null) {
			// Initialize track listing (including position, if specified)
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int savedIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (savedIndex != -1) {
						showTrack(savedIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// Bind to service
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			// This intent is used only to bind, not to start the service; it carries player type 2
			// like the PLAY intents.
			Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (fileDownloadReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app794002.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloadReceiver = new FileDownloaderReceiver();
			if (fileDownloadReceiver != null) {
				registerReceiver(fileDownloadReceiver, intentFilter);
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

		// Returns early while audioService is null, which is the usual case right after binding is
		// requested; onServiceConnected calls it again.
		bindSeekBarProgress();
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
	 * Saves the cache file first, through the bound service or a SAVE_CACHE intent, while
	 * cacheService is still set. It then unbinds both services, unregisters the receivers and
	 * drops the status and seek bar views so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (cacheService != null) {
			cacheService.startSave("Podcast31761" + "_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev295341.app794002.extra.FILENAME", "Podcast31761" + "_cache.dat");
			startService(intent);
		}

		// Unbind from audio service
		if (audioBound || audioBindRequested) {
			// Unbinds even when a bind was only requested, since bindService registered the
			// connection either way.
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		// Unbind from cache service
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

		if (fileDownloadReceiver != null) {
			unregisterReceiver(fileDownloadReceiver);
			fileDownloadReceiver = null;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stops the blink timer so it no longer toggles the current time text once the activity is
	 * destroyed.
	 */
	@Override
	protected void onDestroy() {
		stopBlinking();
		super.onDestroy();
	}

	/**
	 * Each receiver is null whenever it is not registered. onStart registers one only if its field
	 * is null, and onStop unregisters it and clears the field.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver fileDownloadReceiver;

	// Returns the playback state with the given name, or null if there is none
	private static PlaybackState parsePlaybackState(String name) {
		if (name == null)
			return null;
		// valueOf throws for a name that is not a constant of the enum. That case, like null,
		// returns null, and the caller then ignores the broadcast.
		try {
			return PlaybackState.valueOf(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Mirrors the audio service's broadcasts onto the controls: state changes, position updates,
	 * track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action)) {
				// Update control to match current playback state
				String newState = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev295341.app794002.extra.CURRENT_ITEM");

				// A state is applied only when it is for player type 2 and its item is the
				// playlist's current item, which must be the shown track. Any other state update,
				// including one for another player type, resets the controls to their stopped
				// look.
				if (playerType == 2 && // only respond to this activity's state updates
						playlist != null &&
						audioItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						audioItem.isSameAs(playlist.getCurrentItem())) {
					PlaybackState playbackState = parsePlaybackState(newState);
					if (playbackState == null)
						return;
					updatePlayPauseButtons(playbackState == PlaybackState.Playing);
					if (playbackState == PlaybackState.Playing) {
						bindSeekBarProgress();
						startBlinking();
						CacheItem.CacheStatus cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
						setStatusText(cacheStatus);
					} else if (playbackState == PlaybackState.Paused) {
						stopBlinking();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						CacheItem.CacheStatus cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
						setStatusText(cacheStatus);
					} else if (playbackState == PlaybackState.Preparing){
						startBlinking();
						// Check if item is downloadable - can only check if in cache if "downloadable"
						if (playlist != null) {
							AudioItem audioItem_ = playlist.getItem(trackIndex);
							if (audioItem_ != null && audioItem_.isRemote() && (cacheService == null || !cacheService.hasFile(audioItem_.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					// Once a track starts playing, the go-to item may need to appear or disappear.
					if (playbackState == PlaybackState.Playing) {
						updateGotoTrackVisibility();
					}
				} else {
					// This track is not the active one, reset the controls
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action)) {
				String audioItemFilePath = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
				// A position for the shown file moves the seek bar and becomes that file's saved
				// position in the cache.
				if (isCurrentFile(audioItemFilePath)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (cacheService != null) {
						cacheService.setSize(audioItemFilePath, seekPosition);
					}
				}
			} else if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			} else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only while it holds this activity's
				// playlist; the index already shown is not displayed again.
				if (isPlaylistActive() && index != trackIndex)
					showTrack(index);
			} else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action)) {
				// The ERROR status is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Reports a file downloader's progress, cancellation and errors for the shown file's uri;
	 * broadcasts for other files are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long bytesRead = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.PROGRESS_BYTES", 0);
					long totalSize = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.TOTAL_BYTES", 0);
					// With a known total, the status reads bytes read of total and the progress
					// bar shows the ratio. Both sizes pass through toProgressValue so they share
					// one scale, and the bar hides once progress reaches max. With a total of 0,
					// only the bytes read are shown.
					if (totalSize > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, bytesRead, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));
						int intProgress = TimeFormatter.toProgressValue(bytesRead);
						int max = TimeFormatter.toProgressValue(totalSize);

						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax((int) (max));
							downloadProgress.setProgress((int) (intProgress));
							downloadProgress.setVisibility(intProgress < max ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatSize(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					if (downloadProgress == null)
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					if (downloadProgress == null)
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Keeps the status text and menu items in line with the cache service's broadcasts and, for a
	 * download requested with autoplay, starts playback when the file arrives.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
				String cacheFileName = "Podcast31761" + "_cache.dat";
				// LOADED is sent for each cache file; only this podcast's file refreshes the menu.
				if (fileName != null && fileName.equals(cacheFileName)) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					if (downloadProgress == null)
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();

					// Set by download requests that ask for autoplay, such as the context menu's
					// download-and-play and the download path in startPlayback.
					if (intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false)) {
						// play this file
						Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						setStatusText(CacheItem.CacheStatus.PLAYING);
						if (cacheService != null && playlist != null) {
							// -1 marks "no position": without an audio service on this track, the
							// status is updated without one and the saved position is kept.
							int seekPosition = -1;
							if (isCurrentTrackActive())
								seekPosition = audioService.getPosition();
							if (seekPosition != -1)
								cacheService.setSizeAndStatus(fromUri, seekPosition, CacheItem.CacheStatus.PLAYING);
							else
								cacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
							// Playback starts from the position now stored for the file. Without a
							// cache service or a playlist, no SEEK_TO extra is sent.
							playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", cacheService.getSize(fromUri));
						}
						playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);

						startAndBindAudio(playIntent);
					} else {
						setStatusText(CacheItem.CacheStatus.DOWNLOADED);
						if (cacheService != null && playlist != null) {
							int seekPosition = -1;
							if (isCurrentTrackActive())
								seekPosition = audioService.getPosition();
							if (seekPosition != -1)
								cacheService.setSizeAndStatus(fromUri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
							else
								cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// The deleted message stays for 4500 ms. The status then goes back to the
					// service's playing or paused state or, when neither applies, to the cache's
					// status for the file.
					if (handler != null)
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying() ) {
										setStatusText(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheStatus.PAUSED);
									} else if (cacheService != null)
										setStatusText(cacheService.getStatus(getCurrentFile()));
								} else if (cacheService != null)
									setStatusText(cacheService.getStatus(getCurrentFile()));
								updateMenuItems();
							}
						}, 4500);
					Toast.makeText(Podcast31761_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileItem = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
				if (fileItem != null && fileItem.length() > 0 && fileItem.equals(getCurrentFile())) {
					String serializedStatus = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATUS");
					// STATUS carries the enum constant's name. An unknown name ends handling
					// without touching the display or the menu.
					if (serializedStatus != null) {
						CacheItem.CacheStatus cacheStatus;
						try {
							cacheStatus = CacheItem.CacheStatus.valueOf(serializedStatus);
						} catch (IllegalArgumentException e) {
							return;
						}
						setStatusText(cacheStatus);
						updateMenuItems();
					}
				}
			}
		}
	}
}
