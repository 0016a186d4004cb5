/*
 * Drives a podcast track list screen. It shows a playlist in a RecyclerView, binds to an audio
 * playback service and an audio cache service, and listens for broadcasts from those services and
 * from a playlist manager service. The playlist is either built at once from resource arrays or
 * requested from Podcast31758_PlaylistManager, which broadcasts when it is done; the loaded list
 * is then fetched through its static getCurrentPlaylist. Service bindings and the four receivers
 * are set up in onStart and torn down in onStop, so the cache, playback and menu code must cope
 * with either service being absent. Context menu entries carry an action in the group id and the
 * track index in the item id, and onContextItemSelected dispatches on both. Track info goes
 * through progress dialog 3, which starts a background fetch, and then info dialog 2.
 */
package com.mivorio.dev295341.app794002;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is itself the click listener for the player buttons and the row click and context
 * menu listener passed to PlaylistAdapter, so all three callbacks below receive adapter positions
 * as track indexes.
 */
public class Podcast31758 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Compile-time switch that lets onCreateItemContextMenu offer the download entries (groups 11
	 * and 12).
	 */
	private static final boolean downloadEnabled = true;
	/**
	 * One instance is shared by every instance of this activity; isParentReachable is its only
	 * caller here.
	 */
	private static final ParentChecker navigationHelper = new ParentChecker();
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast31758_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		final Resources res = this.getResources();
		// The parent class names come from a string array resource, so they change with resources
		// and not with code.
		return res.getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent screen is delegated to ParentChecker with the fixed key
		// "material".
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
		
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner was requested before refreshMenuItem existed;
	 * onCreateOptionsMenu replays the request, and the flag is saved as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshProgressActive;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item. It is set true only for an
	 * expandable playlist, and restored from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * -1 means the activity index has not been looked up yet. It feeds AppUtils.getActivityName
	 * when share text has nothing better.
	 */
	int themeIndex = -1;

	/**
	 * May be replaced by the audio service's own instance when the service is already playing the
	 * same playlist, or by the manager's list after a load or expand broadcast.
	 */
	private Playlist playlist;
	private CacheIndex cacheListener;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private String statusText;
	/**
	 * True while info dialog 2 is up. It is cleared by its OK button or by cancelling, and saved
	 * so a recreated activity can show it again.
	 */
	boolean showingTrackInfo;
	/**
	 * Reset in every onCreate. While true, the next service connection or updateTrackList starts
	 * track 0 and then clears it.
	 */
	private boolean refreshPending;
	private boolean playlistExpandable;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayMode sourceType = PlayMode.STREAM;
	/**
	 * A single Toast is reused, so quick toggles of shuffle or repeat replace the message instead
	 * of queuing several toasts.
	 */
	private Toast toast = null;
	private int lastSeekValue = -536870913;
	private int lastSeekDuration = -536870913;
	/**
	 * The pending flag is set before bindService and the bound flag in onServiceConnected.
	 * Checking both stops a second bind while the first is in flight, and onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * Same pairing as the audio bind flags, for cacheServiceConnection.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	/**
	 * At most one sync runs at a time; startCacheSync cancels the previous task before starting a
	 * new one.
	 */
	private CacheSyncTask syncTask;

	/**
	 * The ringtone, notification and alarm flags start false, so context groups 1 to 3 do nothing
	 * unless they are changed. Share starts enabled.
	 */
	private boolean ringtoneMenuAllowed = false;
	private boolean notificationMenuAllowed = false;
	private boolean alarmMenuAllowed = false;
	private boolean shareMenuAllowed = true;
	private boolean shareIconEnabled = true;
	
	/**
	 * These fields hold the values shown in dialog 2. They are saved and restored so the dialog
	 * can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	
	/**
	 * The item whose info is being fetched, or null when no fetch is in progress. The result
	 * callbacks compare their own item against it to drop results that are stale or cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch. It is cancelled when progress dialog 3 is cancelled and in onDestroy.
	 */
	InfoTask pendingTask;
	/**
	 * URL compared by isNewHtml. A live stream whose URI equals it skips the stream info request
	 * and shows only the item's own data. It is marked volatile for reads from other threads.
	 */
	volatile String lastInvalidHtml;
	/**
	 * Inflated by onCreateDialog(2). onSaveInstanceState reads the scroll offset of its scrollview
	 * from it.
	 */
	private View trackInfoView;
	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor)
	{
		// -1 is treated as "no colour", so the previous toolbar colour is kept.
		if (toolbarColor != -1)
			this.toolbarColor = toolbarColor;
	}
	
	/**
	 * For each receiver, non-null means registered. onStart registers only null ones and onStop
	 * unregisters and nulls them, so each is registered once per start.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Flipped on every blinkTimer tick after the visibility is applied.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread; dialogs are
	 * removed or shown through it after the current callback returns.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * -1 until onCreate reads the default display's rotation; it stays -1 if there is no display.
	 */
	private int displayRotation = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The views looked up below must already exist in the content layout once the superclass
		// has run.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast31758_activity_title);
				
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		// The lookup happens only while the index is still -1, so a value already set is kept.
		if (themeIndex == -1){
			themeIndex = AppUtils.getActivityIndex(this, getClass().getName());
		}
		
		// A saved pending item means an info fetch was running when the old instance went away.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The bundle keys must match those written in onSaveInstanceState exactly, including
			// "LastBad7Html" and "GettingTrackInfo".
			lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts a restored error or status message back into the title view.
			if (statusText != null)
				showStatusText(statusText);
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;
		// While the manager is already loading, the activity does not start a second load; it
		// waits for the PLAYLIST_LOADED broadcast.
		if (!Podcast31758_PlaylistManager.isLoading(this))
		{
			// Whether the playlist must be expanded by the manager depends on the track types and
			// files resource arrays.
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Podcast31758_track_types, R.array.Podcast31758_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// No maximum age while track info is shown or being fetched
				long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : 1000L * 60L * 60L * 24L;

				// The LOAD result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
				// broadcast, handled in PlaylistManagerReceiver; NOT_LOADED leads to
				// expandPlaylist. The age extra is 1000*60*60*24 = 86,400,000 ms, one day, unless
				// track info is involved.
				Intent intent = new Intent("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.action.LOAD",
					null /*uri*/, this, Podcast31758_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME",
					"Podcast31758_playlist.json");
				intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			}
			else
			{
				// Build the playlist from the bundled track resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This is the same id string that expandPlaylist uses, so both ways of building
				// this playlist give it the same id.
				expander.id = "Podcast31758/podcast_playlist_794002_295341_31758";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Podcast31758_track_files,
					R.array.Podcast31758_track_titles, R.array.Podcast31758_track_descriptions,
					R.array.Podcast31758_track_types);
				// A list built from resources starts with manual loading, the current shuffle mode
				// and repeat off. The episode activity class name is stored on the playlist.
				tracks.loadMode = Playlist.LoadMode.MANUAL;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.activityClassName = "com.mivorio.dev295341.app794002.Podcast31758_Episode";
				playlist = tracks.build();
				// Creates the adapter on first use and restores the saved scroll position.
				updateTrackList();
			}
		}
		else
		{
			// On first creation the expandable and refresh flags are derived here. On recreation
			// the values restored from the bundle are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
					this, R.array.Podcast31758_track_types, R.array.Podcast31758_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Often only sets refreshProgressActive, because the options menu does not exist yet
			// this early.
			if (Podcast31758_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		// getDefaultDisplay can return null; in that case displayRotation keeps -1.
		if (display != null)
			displayRotation = display.getRotation();
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		// Reloads the ad into the same container used in onCreate.
		super.onDelayedAdLoad();
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// With the icon enabled, the share item is forced into the toolbar with a share icon;
		// otherwise it is removed from the menu.
		if (shareIconEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// Keeping a reference to the refresh item lets showRefreshProgress and hideRefreshProgress
		// swap its action view later. A spinner requested earlier is applied now.
		if (needRefreshAction == true)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive)
				showRefreshProgress();
		}
		else
		{
			// A null reference makes showRefreshProgress and hideRefreshProgress leave the menu
			// alone.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int itemId)
	{
		// An unknown index or a missing playlist leaves the context menu empty.
		if (playlist == null || !playlist.isValidIndex(itemId))
			return;
		
		AudioItem item = playlist.getItem(itemId);
		boolean isCurrentTrack;
		
		if (item != null)
			menu.setHeaderTitle(item.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
	
		// Without the bound cache service, only the share entry can be added.
		if (audioCacheService != null)
		{
			// An item is treated as downloadable when it is remote, not a local file, and has no
			// cached file. Everything else takes the else branch, which uses the playlist's
			// playback state.
			boolean isDownloadable = (item != null && item.isRemote() && !item.isLocalFile() &&
				!audioCacheService.hasFile(item.uri));
			if (isDownloadable)
			{
				if (downloadEnabled)
				{
					CacheItem.CacheStatus status;
					// The status is read once inside the condition. For example, a QUEUED item is
					// not offered a second download.
					boolean downloadable = audioCacheService != null
						&& (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
						&& status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED
						&& status != CacheItem.CacheStatus.PLAYING;
					if (downloadable)
					{
						// While the item is streaming, only plain download is offered, not
						// download-and-play.
						if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
							menu.add(11, itemId, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, itemId, 0, R.string.audio_context_menu_download);
					}
				}

				boolean canceling = audioCacheService != null
					&& audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
				if (canceling)
					menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
				
				CacheItem.CacheStatus streamStatus;
				// Stream is offered only when the item is not already streaming, downloading,
				// downloaded or playing.
				boolean streamable = audioCacheService != null
					&& (streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
					&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
					&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
					&& streamStatus != CacheItem.CacheStatus.PLAYING;
				if (streamable)
					menu.add(14, itemId, 0, R.string.audio_context_menu_stream);

				// Counts as the current track only when the service holds this same playlist and
				// its current index is this row.
				isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
					&& playlist.isCurrentIndex(itemId);

				if (isCurrentTrack && audioService.isPlaying())
					menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
				
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
						menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
				}
				else if (audioCacheService.getSize(item.uri) > 0)
				{
					menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				// Items with a cached file, or that are local or not remote, use the playlist's
				// own playback state instead of per-item cache status.
				isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
					&& playlist.isCurrentIndex(itemId);
				AudioService.PlaybackState state = playlist.state;

				// Play is hidden only while this row is the current track and the state is
				// Playing.
				if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
					menu.add(15, itemId, 0, R.string.audio_context_menu_play);

				if (isCurrentTrack)
				{
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
						menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
					if (state != AudioService.PlaybackState.Stopped)
						menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
						menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
				}
				else if (audioCacheService.getSize(item.uri) > 0)
				{
					menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
				}

				// Delete is offered only when the cache holds a file for the item.
				if (item != null && audioCacheService.hasFile(item.uri))
					menu.add(19, itemId, 0, R.string.audio_context_menu_delete);
			}
		}
		
		// Share is added whatever the cache state, as long as shareMenuAllowed is true.
		if (shareMenuAllowed)
			menu.add(4, itemId, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The go-to-current item is visible only when the service is playing this playlist and it
		// has a current index.
		MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
		if (gotoMenuItem != null){
			boolean enableGotoCurrent = false;
			if (playlist != null && audioService != null)
			{
				boolean playingAudio = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (playingAudio && index != -1)
					enableGotoCurrent = true;
			}
			gotoMenuItem.setVisible(enableGotoCurrent);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// result true means the item was handled here; a non-null intent is then started after the
		// switch. false passes the item on to the superclass.
		boolean result = true;
		Intent intent = null;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				if (playlist != null && audioService != null)
				{
					boolean playingAudio = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (playingAudio && index != -1)
					{
						intent = new Intent(this, Podcast31758_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						// The playlist instance is handed to the episode screen through the
						// manager's static slot before launch.
						Podcast31758_PlaylistManager.setCurrentPlaylist(playlist);
					}
				}
				// Without a track to go to, a toast is shown and the item still counts as handled.
				if (intent == null)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					result = true;
					break;
				}
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.shuffle_mode_on:
				// A null message means shuffle changes made from the menu show no toast.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat choices need a playlist; without one, the item falls through to the
				// superclass.
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					result = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					result = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					result = false;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				result = true;
				break;
			case R.id.refresh:
			{
				// The scroll position is saved before expanding, so updateTrackList can scroll
				// back once the new list arrives.
				saveListPosition();
				expandPlaylist();
				result = true;
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				// Two events are tracked, the second one with a null label.
				Analytics.trackEvent("Podcast", "Refresh", "Podcast31758");
				Analytics.trackEvent("Podcast", "Refresh", null);
				break;
			}
			case R.id.share:
			{
				Intent shareIntent;
				String title = "";
				// For an active service, the text is the listening_to string plus a space and the
				// item URI. If the now-playing text is empty or the no_track placeholder, only the
				// URI is used.
				if (audioService != null && audioService.isActive())
				{
					final String serviceTitle = audioService.getNowPlayingText();
					if (serviceTitle != null && serviceTitle.length() > 0 &&
						(!serviceTitle.equals(getString(R.string.no_track))))
					{
						title = getString(R.string.listening_to, serviceTitle);
					}
					
					AudioItem streamItem = audioService.getCurrentItem();
					if (streamItem != null)
					{
						if (title.length() > 0)
							title += " ";
						title += streamItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					title = buildTrackLabel(currentItem);
				}
				// If nothing could be built, the activity's display name is used inside the
				// listening_to string.
				if (title.length() == 0)
					title = getString(R.string.listening_to, AppUtils.getActivityName(this, themeIndex));

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
				break;
			}
			default:
				result = false;
		}

		// Falls back to the superclass only for items not handled here, and returns false only if
		// the superclass also declines.
		if (!result)
		{
			if (!super.onOptionsItemSelected(item))
				return false;
		}
		else if (intent != null)
		{
			startActivity(intent);
		}
		
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index set in onCreateItemContextMenu; -1 is not one of those,
		// so the superclass handles it.
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);
		
		switch(item.getGroupId())
		{
			// Groups 1 to 3 first make sure settings can be written, then storage permission in
			// setAudioWithPermission, and finally call setAsRingtoneOrSound.
			case 1:
				if (ringtoneMenuAllowed)
				{
					if (canWriteSettings())
						setAudioWithPermission(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
				}
				break;
			case 2:
				if (notificationMenuAllowed)
				{
					if (canWriteSettings())
						setAudioWithPermission(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
				}
				break;
			case 3:
				if (alarmMenuAllowed)
				{
					if (canWriteSettings())
						setAudioWithPermission(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
				}
				break;
			// Shares the label of the chosen row, not of the track currently playing.
			case 4:
			{
				if (shareMenuAllowed)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem currentItem = playlist.getItem(itemId);
						String title = null;
						if (currentItem != null)
						{
							title = buildTrackLabel(currentItem);
							// buildTrackLabel returns an empty string when the item has neither a
							// title nor a URI.
							if (title.length() == 0)
								title = getString(R.string.listening_to, AppUtils.getActivityName(this, themeIndex));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			}
			// Download and play. The third argument true matches the AUTOPLAY extra of the
			// fallback intent; when the DOWNLOADED or ALREADY_IN_CACHE broadcast comes back,
			// AudioCacheServiceReceiver starts playback.
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					// Live streams are never sent to the cache for download.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							// Without a bound cache service, the same request is sent as an intent
							// to AudioCacheService.
							Intent downloadIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast31758");
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							// Plain download: false for the third argument, matching AUTOPLAY
							// false in the fallback.
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
			{
				if (playlist != null)
				{
					// Cancelling needs the bound service; there is no intent fallback for it.
					if (audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// The item is stored so onPrepareDialog(3) knows what to fetch; showing
						// the progress dialog is what starts the fetch.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 17:
			{
				// Stop only acts when the service is on this playlist and this row is its current
				// track.
				boolean playingAudio = (audioService != null && playlist != null) ?
					(playlist.isSamePlaylist(audioService.getPlaylist()) ? true : false) : false;
				playingAudio = playingAudio && playlist.isCurrentIndex(itemId);
				
				if (playingAudio)
				{
					audioService.playerType = 2;
					audioService.setUseCache(true);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(stopIntent);
				}
				
				break;
			}
			case 15:
			case 14:
				// Play and stream share playTrack, which resumes from the cache's saved position.
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast31758");
				break;
			case 16:
			{
				// Pause follows the same current-track rule as stop.
				boolean playingAudio = (audioService != null && playlist != null) ?
					(playlist.isSamePlaylist(audioService.getPlaylist()) ? true : false) : false;
				playingAudio = playingAudio && playlist.isCurrentIndex(itemId);
				
				if (playingAudio)
				{
					audioService.playerType = 2;
					audioService.setUseCache(true);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(pauseIntent);
				}
				
				break;
			}
			case 18:
			{
				// Rewinding the current track seeks the player to 0 and clears the cache's saved
				// position. For any other track only the saved position is cleared, so its next
				// playTrack sends SEEK_TO 0.
				boolean playingAudio = false;
				if (audioService != null && playlist != null)
				{
					playingAudio = playlist.isSamePlaylist(audioService.getPlaylist()) ? true : false;
					playingAudio = playingAudio && playlist.isCurrentIndex(itemId);
					boolean handled = false;
					if (playingAudio)
					{
						audioService.playerType = 2;
						audioService.setUseCache(true);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setSize(playlist.getUri(itemId), 0);
						handled = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setSize(playlist.getUri(itemId), 0);
						handled = true;
					}

					if (handled)
					{
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							// Returns early once the list is redrawn. Without an adapter it
							// reaches the common return true below.
							return true;
						}
					}
				}
				break;
			}
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						// Deletes through the bound service when possible, otherwise by an intent
						// to AudioCacheService.
						if (audioCacheService != null)
							audioCacheService.deleteItem(audioItem.uri);
						else
						{
							Intent deleteIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group, including the gated groups 1 to 3 when disabled, is reported as
		// consumed.
		return true;
	}
	
	@Override
	public void onItemClick(int itemId)
	{
		// A negative position, such as no row, is ignored.
		if (itemId < 0)
			return;
		
		Intent intent = new Intent(this, Podcast31758_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", itemId);
		// The episode screen gets this playlist instance through the manager's static slot, and
		// the track index as an extra.
		Podcast31758_PlaylistManager.setCurrentPlaylist(playlist);
		
		final ActivityLauncher launcher = new ActivityLauncher(this, intent);
		// The launch goes through AdLoader.showInterstitial, which receives an ActivityLauncher
		// wrapping the intent.
		AdLoader.showInterstitial(Podcast31758.this, launcher);
	}
	
	private void showRefreshProgress()
	{
		// With the menu item present, the spinner layout replaces its action view and any deferred
		// request is cleared. Otherwise the request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshProgressActive = false;
		}
		else
		{
			refreshProgressActive = true;
		}
	}
	
	private void hideRefreshProgress()
	{
		// Restores the plain refresh icon and drops any deferred spinner request.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		refreshProgressActive = false;
	}

	private boolean canWriteSettings()
	{
		boolean result = true;

		// Before API 23 there is no runtime write-settings check, so it counts as allowed.
		if (Build.VERSION.SDK_INT >= 23)
			result = Settings.System.canWrite(this);
		
		return result;
	}

	/**
	 * Type 1 to 3 and the track index of a ringtone, notification or alarm request that is waiting
	 * for a permission; -1 means none. Both are cleared whenever the flow ends, on success,
	 * refusal or cancel.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestIndex = -1;
	
	private void setAudioWithPermission(int requestType, final int itemId)
	{
		pendingRequestType = requestType;
		pendingRequestIndex = itemId;
		
		// Without storage permission the method returns early, after a rationale dialog or a
		// direct request. The request code equals the request type, so onRequestPermissionsResult
		// can map it back.
		int hasStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(
			this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasStoragePermission != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingRequestIndex = -1;
								return;
							case Dialog.BUTTON_POSITIVE:
								// The pending type doubles as the request code, for example 2 for
								// a notification sound.
								ActivityCompat.requestPermissions(Podcast31758.this,
									new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
								return;
							// Any other button clears the pending request, the same as the
							// negative button.
							default:
								pendingRequestType = -1;
								pendingRequestIndex = -1;
						}
					}
				};
				showPermissionRationale(message, onClick, new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingRequestIndex = -1;
					}
				});
				return;
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestType);
				return;
			}
		}
		// Permission is already granted here, so the sound is set straight away and the pending
		// request is cleared.
		switch (requestType)
		{
			case 1:
				setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}
	
	private void requestWriteSettingsPermission(int requestType, final int itemId)
	{
		pendingRequestType = requestType;
		pendingRequestIndex = itemId;
		String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingRequestIndex = -1;
						return;
					case Dialog.BUTTON_POSITIVE:
						// Opens the system page where the user allows this package to write
						// settings. Request code 50 is matched in onActivityResult.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI must name this app's own package for the settings page
						// to show the right entry.
						intent.setData(Uri.parse("package:com.mivorio.dev295341.app794002"));
						startActivityForResult(intent, 50);
						return;
					default:
						pendingRequestType = -1;
						pendingRequestIndex = -1;
				}
			}
		};
		showPermissionRationale(message, onClick, new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		});
	}
	
	private void showPermissionRationale(String message, final DialogInterface.OnClickListener onClick,
		DialogInterface.OnCancelListener onCancel)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		// One listener serves both buttons and tells them apart by the which argument.
		builder.setPositiveButton(android.R.string.ok, onClick);
		builder.setNegativeButton(android.R.string.cancel, onClick);
		builder.setOnCancelListener(onCancel);
		builder.create().show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write-settings page: if writing is now allowed, the saved request
		// moves on to the storage permission step; otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingRequestIndex != -1)
				{
					setAudioWithPermission(pendingRequestType, pendingRequestIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		// The request code is the request type set in setAudioWithPermission. An empty
		// grantResults array counts as a refusal.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared on every path, including codes passed to the superclass.
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// The interstitial is reset on restart only for expandable playlists.
		if (playlistExpandable)
			AdLoader.resetInterstitial();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position, playback state and current track to the activity's
		// preferences.
		saveListPosition();
		retainingConfig = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.

		super.onSaveInstanceState(savedInstanceState);
		// The pending item is saved only while a fetch runs, so a null read in onCreate means no
		// fetch was running.
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastInvalidHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while dialog 2 is showing. Otherwise the restored value
		// falls back to the default 0 in onCreate.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining this instance; onPause clears the mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

		sourceType = PodcastPreferences.getPlayMode(this);
		
		// Binding to the audio service comes before the cache bind, but either connection may
		// arrive first, so both callbacks check for the other service.
		startAudioService();

		if (!cacheBound && !cacheBindPending)
		{
			cacheBindPending = true;
			// The cache service is bound with its START action. BIND_AUTO_CREATE creates the
			// service if it is not running.
			Intent serviceIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null
				/*uri*/, this, AudioCacheService.class);
			bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
			// Each filter adds the default category; broadcasts must still carry one of the listed
			// actions.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				registerReceiver(cacheReceiver, filter);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev295341.app794002.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Position, state and error broadcasts from the audio service drive the seek bar, the
			// list and the status text.
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev295341.app794002.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		
		// The playlist manager reports load, expand, save and error results through these actions.
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is written back when the screen stops, unless a save is already
		// running.
		if (playlistExpandable && !Podcast31758_PlaylistManager.isSaving(this))
			savePlaylist();

		if (syncTask != null)
		{
			// The sync task reads the service fields, which go stale once the services are unbound
			// below.
			syncTask.cancel(true);
			syncTask = null;
		}
		
		if (serviceBound || serviceBindPending)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		// The adapter stops using the cache service before it is unbound.
		if (adapter != null)
			adapter.setCacheDataSource(null);

		if (cacheBound || cacheBindPending)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindPending = false;
		}
		
		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These view references are looked up again when needed; progressUpdater and the receivers
		// check them for null.
		titleView = null;
		seekBar = null;
		
		// Clears the spinner so a restarted screen does not keep showing it.
		hideRefreshProgress();
	}
		
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancelling the fetch and clearing pendingItem makes any late result fail the check in
		// the callbacks.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		final int id = v.getId();
		// Play hands this playlist to the service, then sends the play action with the playlist's
		// current index, or 0 when there is no playlist, plus the player type extra.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
				playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX",
					(playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
				startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast31758");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, 
					audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service holds this playlist, previous and next go to the service. Otherwise
			// only the local current index moves and the list is redrawn.
			if (isPlaylistPlaying())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
					audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
					audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.Advance.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Tapping the shuffle indicator toggles between sequential and shuffle and shows a
			// toast saying which is on.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A
			// missing playlist or repeat mode counts as OFF, so the first tap gives ONE_TRACK.
			switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	private boolean isPlaylistPlaying()
	{
		// True when the service holds this same playlist, whether or not audio is actually
		// playing.
		boolean isPlaying = audioService != null && playlist != null && 
			playlist.isSamePlaylist(audioService.getPlaylist());
		return isPlaying;
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		// The mode is stored by its enum name under REPEAT_MODE in the SoundBoardActivity
		// preferences file, for example "ALL_TRACKS". commit writes it synchronously.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app794002.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The mode goes to this playlist and, when the service plays it, to the service's copy. A
	 * null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		// The service's playlist gets the mode only when it is the same playlist as this one.
		if (isPlaylistPlaying())
			audioService.getPlaylist().shuffleMode = mode;

		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(message);
			toast.show();
		}
	}

	private void startAudioService()
	{
		// Only binds and does not start the service. The pending flag stops a second bind until
		// onServiceConnected or onStop resolves the first.
		if (!serviceBound && !serviceBindPending)
		{
			serviceBindPending = true;
			Intent serviceIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.START",
				null /*intent type*/, this, AudioService.class);
			
			serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void startCacheSync()
	{
		// Cancels an older sync so two tasks never update the cache status at the same time.
		if (syncTask != null)
			syncTask.cancel(true);
		syncTask = new CacheSyncTask();
		if (syncTask != null)
			syncTask.execute();
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// The binder exposes the service through a reference; a null result leaves the
			// playlist handover below skipped.
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();

				// If the service has no playlist or an empty one, it takes this activity's list.
				if (serviceList == null || serviceList.size() == 0)
				{
					// Audio service has no playlist yet, so assign ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				}
				else
				{
					// When the service already plays the same playlist, the activity adopts the
					// service's instance, so current index and state are shared. A different
					// playlist in the service is left alone.
					if(playlist.isSamePlaylist(serviceList))
					{
						// It matches our playlist, so adopt the service's copy
						playlist = serviceList;
						audioService.playerType = 2;
						audioService.setUseCache(true);

						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				// Cache status is resynced now that the playing item is known. A pending refresh
				// starts track 0.
				startCacheSync();
				if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}
			// Rebuilds the menu so the go-to-current item reflects the new service state.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;

			// The cache service is switched to this screen's own cache file before anything reads
			// statuses from it.
			audioCacheService.switchCacheFile("Podcast31758_cache.dat");
			if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setUseCache(true);
			}
		
			// The adapter starts showing cache status once the service is available.
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null)
				adapter.setCacheDataSource(audioCacheService);
			
			startCacheSync();
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// All cache references are dropped, so the menu and the adapter stop using the
			// service.
			cacheListener = null;
			audioCacheService = null;
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null)
				adapter.setCacheDataSource(null);
		}
	};

	private boolean isCachedFileOnDisk(String filepath)
	{
		// False when there is no cache service or the path is null or empty. Otherwise the URI is
		// mapped to a local path and checked on disk.
		return audioCacheService != null && filepath != null && filepath.length() > 0
			&& new File(audioCacheService.getLocalPath(filepath)).exists();
	}

	/**
	 * Runs off the main thread to bring the cache service's per-item status in line with the files
	 * on disk and with the audio service, then redraws the list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{

		public CacheSyncTask()
		{
		}

		@Override
		protected final Boolean doInBackground(Object[] arg0)
		{
			// The three fields are read once into locals, so later changes on the main thread do
			// not affect this loop.
			final Playlist playlist = Podcast31758.this.playlist;
			final AudioService audioService = Podcast31758.this.audioService;
			final AudioCacheService audioCacheService = Podcast31758.this.audioCacheService;
			boolean changed = false;

			if (playlist != null && audioCacheService != null)
			{
				// For example, with readable storage reported false, every item marked downloaded
				// has its file flag cleared.
				final boolean storageAvailable = StorageUtils.isExternalStorageReadable();
				final boolean checkQueued = StorageUtils.isExternalStorageAvailable();
				
				if (audioService != null)
				{
					boolean playingAudio = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is on another playlist, an empty item stands in as the
					// current item.
					final AudioItem currentItem = (playingAudio) ?
						audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					// The loop also checks isCancelled, so a cancel from onStop or startCacheSync
					// ends it early.
					for (int index = 0; index < count && !isCancelled(); ++index)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							final String filepath = audioItem.uri;
							final boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (audioCacheService.contains(filepath))
							{
								final CacheItem cacheItem = audioCacheService.getItem(filepath);
								
								// Downloaded file is gone or storage is unavailable
								if (cacheItem.downloaded && !(storageAvailable && isCachedFileOnDisk(filepath)))
								{
									audioCacheService.setHasFile(filepath, false);
									changed = true;
								}
								
								// A PLAYING or STREAMING status left on an item that the service
								// is not playing from this list is reset to STOPPED.
								final CacheItem.CacheStatus status = cacheItem.status;
								// Queued downloads are restarted only when
								// StorageUtils.isExternalStorageAvailable allows it; live streams are never
								// queued for download.
								if (checkQueued && status == CacheItem.CacheStatus.QUEUED)
								{
									if (audioItem.isRemote() && !audioItem.type.isLiveStream())
									{
										audioCacheService.download(audioItem.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING ||
									status == CacheItem.CacheStatus.STREAMING) &&
									(!playingAudio || !isCurrentItem))
								{
									audioCacheService.setStatus(filepath, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}

							// The current item's status is then set from the live service:
							// STREAMING or PLAYING while playing, PAUSED while paused.
							if (playingAudio && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									audioCacheService.setStatus(filepath,
										(audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING :
										CacheItem.CacheStatus.PLAYING);
									changed = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(filepath, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service, only missing downloaded files are detected.
					final int count = playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							final String filepath = audioItem.uri;
							if (audioCacheService.contains(filepath)
								&& audioCacheService.getItem(filepath).downloaded
								&& !(storageAvailable && isCachedFileOnDisk(filepath)))
							{
								audioCacheService.setHasFile(filepath, false);
								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
			}
			// The result tells onPostExecute whether the list needs redrawing.
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// A cancelled task, or one that changed nothing, leaves the list as it is.
			if (!isCancelled() && result && trackList != null)
			{
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected final void onCancelled()
		{
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Any status change redraws the list, because the adapter shows cache status per row.
			if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					int trackIndex = -1;
					if (playlist != null)
						trackIndex = playlist.indexOfUri(fromUri);
					// A URI not found in this playlist gives -1 and is ignored.
					if (trackIndex != -1)
					{
						final boolean autoPlay = intent.getBooleanExtra(
							"com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
						if (autoPlay)
						{
							// With autoplay, the service first gets this playlist. Then a play
							// intent for the downloaded track is started, and startAudioService
							// binds again if needed.
							if (audioService != null)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setUseCache(true);
							}
							Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, 
								Podcast31758.this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
							startService(playIntent);
							startAudioService();
						}
					}
				}
			}
			else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					int trackIndex = -1;
					if (playlist != null)
						trackIndex = playlist.indexOfUri(fromUri);
					if (trackIndex != -1)
					{
						Toast.makeText(Podcast31758.this, R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
				// Only the load of this screen's own cache file triggers a resync.
				if (filename != null && filename.equals("Podcast31758_cache.dat"))
				{
					// cache has finished loading, might have files that changed state
					startCacheSync();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0)
				{
					Toast.makeText(Podcast31758.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist.
			if (!isPlaylistPlaying())
				return;

			if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
				intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);
				
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The seek position is used both for the bar and, as formatted time, for the
					// current-time label, which is looked up on first use.
					int seekPos = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					if (currentTimeView == null)
						currentTimeView = (TextView)findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText(TimeFormatter.formatTime(seekPos));
				}
			}
			else if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
				// Service errors appear in the title view through showStatusText, which also keeps
				// them for saved state.
				if (error != null)
					showStatusText(error);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev295341.app794002.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.ensureInitialized();
				// The playlist field is compared here. If the service holds some other list that
				// is not the same playlist as newList, the handover is skipped.
				if (!serviceList.equals((Object) playlist))
				{
					if (!serviceList.isSamePlaylist(newList))
						return;

					// Switch seamlessly to new list
					int trackIndex = serviceList.getCurrentIndex();
					if (trackIndex == -1 ||
						!AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem newItem = audioService.getCurrentItem();
						if (newItem != null)
						{
							// index of item may not be same in new playlist
							trackIndex = newList.indexOf(newItem);
							if (trackIndex == -1)
								trackIndex = newList.indexOfUri(newItem.uri);
						}
						else
						{
							trackIndex = -1;
						}
					}
					if (newList.isValidIndex(trackIndex))
					{
						newList.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied before the handover whether or not an index was
				// found.
				newList.state = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 2;
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service against the old
				// list.
				boolean playNow = audioService != null &&
					(audioService.getPlaylist() == null || 
					audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat comes from the old list and shuffle from getShuffleMode, which reads the
				// playlist field, so both must be read before the assignment below.
				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist playlistLoaded = Podcast31758_PlaylistManager.getCurrentPlaylist();
				
				if (playlistLoaded != null)
				{
					playlist = playlistLoaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					updateTrackList();
					// A freshly loaded list is saved back through the manager right away.
					savePlaylist();
					
					if (playNow)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing was loaded, so the list is expanded from resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playNow = audioService != null &&
					(audioService.getPlaylist() == null || 
					audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist playlistLoaded = Podcast31758_PlaylistManager.getCurrentPlaylist();
				
				if (playlistLoaded != null)
				{
					playlist = playlistLoaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					updateTrackList();
					
					if (playNow)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				
				// The spinner is hidden whether or not a playlist came back.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// Of the three error statuses, only an expanding error changes the screen: it
					// stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 2:
			{
				// Dialog 2 is built once. Its content view is kept in trackInfoView so
				// onPrepareDialog can refill it on each showing.
				trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(Podcast31758.this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
				.create();
			}
		
		case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next showDialog(3) builds a new one.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		default:
			return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Each section is shown with its text when the value is non-empty, and its heading,
			// line and text are hidden otherwise. An empty title shows the track_has_no_title
			// string instead.
			if (showingTrackInfo && trackInfoView != null)
			{
				final TextView titleEditText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleEditText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleEditText.setText(trackInfoTitle);
					else
						titleEditText.setText(getString(R.string.track_has_no_title));
				}
				
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}
				
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}
				
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}
				
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable, after the
						// dialog has laid out its text.
						ScrollView view = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (view != null)
						{
							final ScrollView scrollView = view;
							view.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				boolean isStreaming = item.type.isLiveStream();

				// Live streams go to StreamInfoTask, unless the URI equals lastInvalidHtml; then
				// dialog 2 shows only the item's own data.
				if (isStreaming) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						final GetShoutcastInfoCallback callback = new GetShoutcastInfoCallback(item);
						StreamInfoTask shoutcastTask = new StreamInfoTask(callback);
						pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {
					pendingItem = item;
					final GetMetadataCallback callback = new GetMetadataCallback(item);
					// Asset items are read from the APK's assets, others are fetched by URI
					// through HtmlInfoTask. Each result arrives through GetMetadataCallback.
					if (item.isAsset()) {
						AssetInfoTask metadataTask = new AssetInfoTask(callback);
						pendingTask = metadataTask;
						try {
							final String filename = item.uri;
							final String folder = playlist.audioFolder;
							// For example, folder "audio" and file "ep1.mp3" give "audio/ep1.mp3".
							// A null or empty folder gives "ep1.mp3".
							final String path = (folder == null || "".equals(folder)) ?
								filename : folder + "/" + filename;
							AssetFileDescriptor assetDescriptor = getAssets().openFd(path);
							metadataTask.execute(new AssetFileDescriptor[] { assetDescriptor });
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened, the pending fetch is cleared and the
							// progress dialog is removed after it has appeared.
							pendingTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() { // so this gets removed AFTER showing dialog
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						HtmlInfoTask metadataTask = new HtmlInfoTask(callback);
						pendingTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item, the progress dialog is removed straight after it appears
				// and an error event is tracked.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() { // so this gets removed AFTER showing dialog
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}
	
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The flag is flipped after the visibility is applied. Since it starts false, the
			// first tick hides the label and the second shows it.
			if (currentTimeView != null) {
				if (titleBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 shows "0:00". The runnable posts itself again every 1000 ms
					// only while the service is playing, so it stops once playback stops or the
					// seek bar is gone.
					final int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						if (currentTimeView == null)
							currentTimeView = (TextView)findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText(TimeFormatter.formatTime(currentPos));
					} else {
						seekBar.setProgress(currentPos);
						if (currentTimeView == null)
							currentTimeView = (TextView)findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	private void setAsRingtoneOrSound(final int itemId, final int type)
	{
		// Setting a sound requires mounted external storage. Without it, a toast names the sound
		// type.
		boolean isMounted = Environment.MEDIA_MOUNTED
			.equals(Environment.getExternalStorageState());
		if (!isMounted) {
			String message = getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem audioItem = null;
		if (playlist != null)
		{
			if (playlist.isValidIndex(itemId))
				audioItem = playlist.getItem(itemId);
			if (audioItem != null)
			{
				if (!audioItem.type.isLiveStream()) {
					
					// note: This will not work on WiFi-only devices
					TelephonyManager telephonyManager =
						(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					// Don't attempt to set as ringtone if not a phone (assume WiFi-only)
					boolean isPhone = (telephonyManager == null) ?
						false : (TelephonyManager.PHONE_TYPE_NONE != telephonyManager
							.getPhoneType());
					// Ringtones need a phone radio, while notification and alarm sounds do not.
					// The item, the audio folder and the type go to SetRingtoneService, which
					// reports back by broadcast.
					if (isPhone || type != RingtoneManager.TYPE_RINGTONE) {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						setRingtoneIntent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
				} else {
					String message = getString(R.string.unable_to_set_live_stream,
						getSoundTypeName(type));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	private String getSoundTypeName(int type)
	{
		int typeId;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types used by the callers are accepted.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(typeId);
	}
	
	private static String getAnalyticsEventName()
	{
		// Gives "podcast_event".
		return ("Podcast").toLowerCase() + "_event";
	}
	
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.action.EXPAND",
			null /*intent type*/, getApplicationContext(), Podcast31758_PlaylistManager.class);
		// The manager first gets an empty playlist with the same id and modes as the resource path
		// in onCreate, then the EXPAND intent with the resource array ids. SAVE_AFTER_EXPANDING
		// asks the manager to save the result, which comes back as PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast31758/podcast_playlist_794002_295341_31758";
		expander.loadMode = Playlist.LoadMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "com.mivorio.dev295341.app794002.Podcast31758_Episode";
		Podcast31758_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast31758_track_files);
		expandIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast31758_track_titles);
		expandIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast31758_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast31758_track_types);
		expandIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME",
			"Podcast31758_playlist.json");
		expandIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}

	private void updateTrackList()
	{
		if (trackList == null)
			return;

		// The adapter is created once, possibly with a null cache source; later calls only swap
		// the playlist and attach the cache service if it is bound.
		if (trackList.getAdapter() == null)
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast31758));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
				{
					adapter.setCacheDataSource(audioCacheService);
				}
			}
		}

		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			// Scrolls back to the row saved by saveListPosition, or row 0 when nothing was saved.
			int index = prefs.getInt("listIndex", 0);
			if (trackLayoutManager != null)
				trackLayoutManager.scrollToPosition(index);
		}

		if (refreshPending && playlist != null && audioService != null)
		{
			boolean playingTracks = playlist.isSamePlaylist(audioService.getPlaylist());
			// A pending refresh starts track 0 only if the service is stopped, or paused on a
			// different playlist.
			if (audioService.isStopped() || (audioService.isPaused() && !playingTracks))
				playTrack(0);
			refreshPending = false;
		}
	}

	private void playTrack(final int trackIndex)
	{
		// The current index is set even when playback cannot start, so the list still highlights
		// the row.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		if (adapter != null)
			audioItem = (AudioItem)adapter.getItem(trackIndex);
		
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
			
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
			
			if (audioCacheService != null)
			{
				// The cache's size value for the item is sent as SEEK_TO when it is 0 or more, so
				// a track resumes where it was left.
				final int seekPosition = audioCacheService.getSize(audioItem.uri);
				if (seekPosition >= 0)
					playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekPosition);
			}
			startService(playIntent);
			
			titleView = null;
			
			// If the service is not bound yet, the play intent is also used to bind it.
			if (!serviceBound)
			{
				serviceBindPending = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode != null)
			return mode;

		// The playlist's mode comes first, then the service's, with SEQUENTIAL as the default.
		if (playlist != null)
			return playlist.shuffleMode;

		if (audioService != null)
			return audioService.getShuffleMode();
		
		return Playlist.ShuffleMode.SEQUENTIAL;
	}
	
	private void saveListPosition()
	{
		int index = 0;
		if (trackLayoutManager != null)
		{
			// The first fully visible row is saved; -1, when no row is fully visible, is stored as
			// 0.
			index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					
					if (playlist != null)
					{
						// The playback state is stored by enum name, together with the current
						// index.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev295341.app794002.Podcast31758.PlaylistManager.action.SAVE",
			null, this, Podcast31758_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME",
			"Podcast31758_playlist.json");
		// The manager saves the instance placed in its static slot, so the slot must be set before
		// the SAVE intent is started.
		Podcast31758_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		// Clearing the pending fields first makes any later result for the same item fail the
		// callback check.
		pendingTask = null;
		pendingItem = null;
		
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable() { // so this gets removed AFTER showing dialog
				@Override
				public void run() {
					removeDialog(3);
					final String newLine = System.getProperty("line.separator");

					String shoutcastInfo;
					if (result != null && result != DownloadResult.empty()) {
						// With a stream result, the title gets the stream title after a blank
						// line. For example, "Show" and "Song" give "Show", two line separators,
						// then "Song". The shoutcast text lists online or offline status,
						// listeners, peak, maximum and bitrate.
						trackInfoTitle = (result.getStreamTitle().length() > 0) ?
							item.title + newLine + newLine + result.getStreamTitle() : item.title;
						shoutcastInfo =
							getString((result.serverStatus != 0) ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + newLine
							+ getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners) + newLine
							+ getString(R.string.metadata_peak_listeners,
							result.peakListeners) + newLine
							+ getString(R.string.metadata_max_listeners,
							result.maxListeners) + newLine
							+ getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}

					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are emptied, so onPrepareDialog hides those sections;
					// only title, stream info and description show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					Analytics.trackEvent("Podcast", "Show Track Info", (isNewHtml(item.uri)) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private boolean isNewHtml(final String url)
	{
		// Null is never new. Any other URL counts as new unless it equals lastInvalidHtml.
		return (url == null) ? false : !url.equals(lastInvalidHtml);
	}

	private final class GetMetadataCallback extends InfoTask.Listener
	{
		private final AudioItem item;
		
		private GetMetadataCallback(AudioItem item)
		{
			this.item = item;
		}
		
		@Override
		public void onResult(final DownloadResult downloadResult)
		{
			// A result is dropped when the fetch was cancelled, which clears pendingItem, or when
			// another item is now pending.
			if (pendingItem == null || !item.equals(pendingItem))
				return;

			showTrackInfo(item, downloadResult);
		}
	}
	
	private final class GetShoutcastInfoCallback extends InfoTask.Listener
	{
		private final AudioItem item;
		
		private GetShoutcastInfoCallback(AudioItem item)
		{
			this.item = item;
		}
		
		@Override
		public void onResult(final DownloadResult downloadResult)
		{
			// The same staleness check as for metadata results, applied to stream info.
			if (pendingItem == null || !item.equals(pendingItem))
				return;

			showTrackInfo(item, downloadResult);
		}
	}
	
	@Override
	protected void setContentView()
	{
		// The content layout for this screen is audio_main.
		setContentView(R.layout.audio_main);
	}
	
	private void showStatusText(String text)
	{
		// The text is kept so onSaveInstanceState can store it and onCreate can show it again.
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * For example, title "Ep 1", album "Show", artist "Host" and a year give "Ep 1 (Show, Host,
	 * <date>) <path>". Without a title, only the path is used. The result is wrapped in the
	 * listening_to string, unless it is empty; then an empty string is returned.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		final StringBuilder builder = new StringBuilder();
		
		if (item != null)
		{
			final String title = item.title;
			if (title != null && title.length() > 0)
			{
				builder.append(title);
				
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.date;
				final boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
				final boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
				final boolean hasYear = (year != null && year.length() > 0) ? true : false;
				
				if (hasAlbum || hasArtist || hasYear)
				{
					builder.append(" (");
					
					if (hasAlbum)
					{
						builder.append(album);
						if (hasArtist)
						{
							builder.append(", ");
							builder.append(artist);
						}
						if (hasYear)
						{
							// The item's date string is parsed by DateParser and formatted as an
							// abbreviated date.
							Date date = DateParser.parse(year);
							builder.append(", ");
							final String dateString = DateUtils.formatDateTime(this,
								date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							builder.append(dateString);
						}
					}
					else if (hasArtist)
					{
						builder.append(artist);
						if (hasYear)
						{
							Date date = DateParser.parse(year);
							builder.append(", ");
							final String dateString = DateUtils.formatDateTime(this,
								date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							builder.append(dateString);
						}
					}
					else if (hasYear)
					{
						Date date = DateParser.parse(year);
						final String dateString = DateUtils.formatDateTime(this,
							date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						builder.append(dateString);
					}
					builder.append(")");
				}
				builder.append(" ");
				builder.append(item.uri);
			}
			else
			{
				// Without a title, the label is just the URI, and is empty when the URI is also
				// missing.
				String filename = item.uri;
				if (filename != null && filename.length() > 0)
				{
					builder.append(item.uri);
				}
			}
		}
		
		// An empty builder gives an empty string, so callers can fall back to the activity name.
		return (builder.length() > 0) ? getString(R.string.listening_to, builder.toString()) : "";
	}

}
