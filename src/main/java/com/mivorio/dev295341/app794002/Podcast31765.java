/*
 * Shows one podcast playlist in a RecyclerView and drives playback, download, sharing and ringtone
 * actions for its rows through AudioService, AudioCacheService, SetRingtoneService and the
 * Podcast31765_PlaylistManager service. onCreate either builds the playlist from string-array
 * resources or asks the manager service to load or expand it. The manager's broadcasts then
 * replace the playlist field, hand it to the audio service and refresh the adapter. onStart binds
 * both services and registers four broadcast receivers, and onStop saves the playlist, unbinds the
 * services and unregisters the receivers. The playlist, audioService and cacheService fields are
 * shared by the click handlers, the menus, the receivers and the background CacheSyncTask, and
 * track details go from a progress dialog through an info task to an info dialog.
 */
package com.mivorio.dev295341.app794002;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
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
 * Activity for one podcast list. It is the click listener for the player buttons, and the
 * item-click and context-menu listener handed to PlaylistAdapter in updateAdapter. Row actions
 * reach onCreateItemContextMenu and onContextItemSelected with the row index.
 */
public class Podcast31765 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/* Request codes */
	private static final int RINGTONE_CODE = 1;
	private static final int NOTIFICATION_CODE = 2;
	private static final int ALARM_CODE = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. The values 1
	 * to 3 above are separate because they are also passed to requestPermissions and kept in
	 * pendingRequestCode, so onRequestPermissionsResult can tell which sound type was asked for.
	 */
	private static final int REQUEST_ANDROID_SYSTEM_WRITE_SETTINGS = 50;

	/* Context menu groups */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	/**
	 * Group ids select the action. onCreateItemContextMenu adds each item with one of these as its
	 * group and the row index as its item id, and onContextItemSelected switches on the group and
	 * reads the row back from the id.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/* Static Fields */
	private static boolean showDownloadActions = true;
	/**
	 * Shared by all instances of this activity. isParentReachable asks it about the "material"
	 * key.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	/* Instance Fields */
	private boolean audioBound = false;
	/**
	 * True once bindService has been called, even before onServiceConnected arrives. Together with
	 * audioBound it keeps bindAudioService from binding twice and tells onStop that unbindService
	 * is due.
	 */
	private boolean audioBindRequested = false;

	/**
	 * These three flags gate the ringtone, notification and alarm groups in onContextItemSelected.
	 * While a flag is false, a selection in that group falls through to the final return true
	 * without doing anything.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	/**
	 * Decides both whether the context menu offers Share and whether a Share selection is acted
	 * on.
	 */
	private boolean shareContextEnabled = true;
	/**
	 * When true, onCreateOptionsMenu pins the share action to the toolbar with its icon; when
	 * false it removes the item.
	 */
	private boolean showShareAction = true;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * The cache service binding follows the same bound and requested pair as the audio binding.
	 * onStart checks both before binding, and onStop checks both before unbinding.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * At most one sync task is kept. Both service connections and the LOADED cache broadcast
	 * cancel the old task before starting a new one, and onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheSyncTask;

	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread. showTrackInfo and
	 * the error runnables use it so that dialog work runs there even when an info task calls back
	 * from elsewhere.
	 */
	private final Handler handler = new Handler();

	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;

	private View trackInfoView;
	/**
	 * True while the info dialog (id 2) is meant to be up. Its OK and cancel listeners clear it,
	 * and it is saved and restored so onPrepareDialog refills the recreated dialog from the
	 * trackInfo fields below.
	 */
	boolean trackInfoShowing;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * If track information retrieval is in-progress, hold on to the Audio Item
	 * for later display.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The info fetch started by onPrepareDialog for dialog 3. Cancelling the progress dialog or
	 * destroying the activity cancels it, and showTrackInfo clears it when a result arrives.
	 */
	InfoTask pendingInfoTask;

	/**
	 * Each run flips currentTimeView between visible and hidden. Because blinkVisible starts
	 * false, the first run hides the label, the second shows it, and so on; nothing happens while
	 * the view is null.
	 */
	private BlinkTimer blinkRunnable = new BlinkTimer(
			new Runnable() {

				@Override
				public final void run() {
					if (currentTimeView != null) {
						if (blinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			}
	);

	/**
	 * Internet radio streams sometimes report back garbage from an HTML page.
	 * Keep track of the last bogus response, so we don't keep trying over and
	 * over.
	 */
	volatile String lastBadHtml;

	/**
	 * Set from Playlist.isExpandable over the track type and file arrays. It chooses in onCreate
	 * between asking the manager service to load saved JSON and building the list in place. It
	 * also decides whether onStop saves the playlist and whether onRestart resets the
	 * interstitial.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts as soon as updateAdapter or the audio connection finds both a
	 * playlist and a bound service, and the flag is then cleared. onCreate sets it to false.
	 */
	private boolean pendingPlayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private CacheIndex cacheSource;
	private SeekBar seekBar;
	private TextView currentTimeView;

	private TextView trackTitleView;
	private int toolbarSwatch;
	/**
	 * The last status or error text put into the track_title view. It is saved in the instance
	 * state and shown again in onCreate.
	 */
	private String statusText;

	private MenuItem refreshItem;
	/**
	 * Records a request to show the refresh spinner made while refreshItem is still null.
	 * onCreateOptionsMenu starts the spinner once the menu item exists.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether the options menu keeps the refresh item. It is true only for expandable
	 * playlists and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;

	/**
	 * Stays -1 until onCreate fills it from AppUtils.getActivityIndex. It is later passed to
	 * AppUtils.getActivityName for the fallback share text.
	 */
	int themeColor = -1;
	/**
	 * Together with pendingSoundType, carries a ringtone request across the permission and
	 * write-settings round trips, and -1 means none is pending. pendingSoundType holds the track
	 * index given to handleSoundRequest or requestWriteSettings.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	/**
	 * One toast is reused by setRepeatMode and applyShuffleMode. Repeated taps set new text on the
	 * same Toast rather than building a new one each time.
	 */
	private Toast toast = null;
	private int toolbarColor = -536870913;
	private int toolbarTextColor = -536870913;

	/**
	 * Updates the seek bar and the time label from the service's position in milliseconds.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {

					int playSeconds = audioService.getPosition();
					// -1 from getPosition is handled apart from a real position: the label then
					// shows "0:00" instead of a formatted time.
					if (playSeconds != -1) {
						seekBar.setProgress(playSeconds);

						// The label is looked up lazily and cached, because it may not be found
						// yet. The update skips the label while it stays null.
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(playSeconds));
						}
					}
					else {
						seekBar.setProgress(playSeconds);

						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}

					// Keep updating the progress until the playback stops.
					if (audioService.isPlaying()) {
						// Posting through the seek bar runs the next update on the UI thread about
						// one second later. Once isPlaying returns false the chain ends, and the
						// runnable has to be posted again to resume.
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Gets the AudioService through the binder's serviceReference and reconciles playlists. If the
	 * service already holds this playlist, the activity adopts the service's copy; if the service
	 * has none, it is given ours. Then the cache sync restarts, a pending first play starts, and
	 * the menu is rebuilt.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();

			audioBound = true;

			if (playlist != null && audioService != null) {

				Playlist playing = audioService.getPlaylist();
				// The else branch covers a null or empty service playlist only. A non-empty
				// playlist that belongs elsewhere is left in the service untouched, so its
				// playback carries on.
				if (playing != null && playing.size() != 0) {
					// If the service is already playing our tracks, take over
					// its playlist and playback state.
					if (playlist.isSamePlaylist(playing)) {
						// After this, the activity and the service share one Playlist object, so
						// index and state changes made by the service show up directly here. The
						// adapter is pointed at the same object.
						playlist = playing;
						// Every hand-over of this screen's playlist in this class sets playerType
						// to 2, and the play intents carry the same value as PLAYER_TYPE.
						audioService.playerType = 2;
						audioService.setUseCache(true);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playing);
						}
					}
				}
				else {
					// The service has no playlist yet, so hand it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				}

				// The previous sync is cancelled first, so two tasks do not walk the cache at
				// once. The cancelled task's loops stop at their next isCancelled check.
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute(new Void[0]);
				}

				if (pendingPlayFirst) {
					playTrack(0);
					pendingPlayFirst = false;
				}

			}
			// Runs even when no playlist exists yet, so onPrepareOptionsMenu can recheck whether
			// Go to current track should be visible.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference itself stays set until
			// onDestroy.
			audioBound = false;
		}

	};

	/**
	 * Gets the AudioCacheService, switches it to this playlist's cache file, gives the adapter its
	 * cache data source and starts a fresh CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// The same name is compared in the LOADED branch of AudioCacheServiceReceiver, so the
			// two must change together.
			String playlistCacheName = "Podcast" + "31765" + "_cache.dat";

			cacheService.switchCacheFile(playlistCacheName);

			// Attempt to keep the service in sync with the playlist if they're
			// both the same Playlist.
			if (audioService != null && playlist != null) {
				Playlist playing = audioService.getPlaylist();
				if (playlist.isSamePlaylist(playing)) {
					audioService.setUseCache(true);
				}
			}

			// recyclerView is set in onCreate, and binding only starts in onStart, so the view
			// exists by the time this callback runs.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheDataSource(cacheService);
			}

			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute(new Void[0]);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clearing the fields makes the download and delete menu actions fall back to sending
			// intents to AudioCacheService, and makes CacheSyncTask skip its work.
			cacheBound = false;
			cacheSource = null;
			cacheService = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheDataSource(null);
			}
		}
	};

	/**
	 * True only when the service is bound, a local playlist exists, and isSamePlaylist matches the
	 * two. It gates prev and next, the service copy in applyShuffleMode, and every broadcast in
	 * AudioServiceReceiver.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Lower-cases the type name and appends "_event", which gives "podcast_event".
	 */
	private static String getAnalyticsEvent() {
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31765_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Delegates to the shared ParentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A swatch of -1 leaves the previous toolbarSwatch in place, and the color argument is not
	 * kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int color) {
		if (swatch != -1) {
			toolbarSwatch = swatch;
		}

	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the share text for one item. With title "Ep 1", artist "Ann", album "Live" and a
	 * year, the argument to listening_to is "Ep 1 (Ann, Live, <date>) " followed by the uri. With
	 * a title only, it is "Ep 1 " plus the uri. With no title, it is the uri alone, or empty when
	 * the uri is empty too, and an empty argument gives an empty result. The year goes through
	 * DateParser and is shown as a date with an abbreviated month.
	 */
	private String getTrackLabel(AudioItem ai) {
		String info = "";
		if (ai != null) {
			String title = ai.title;
			if (title != null && title.length() > 0) {
				String artist = ai.artist;
				String album = ai.album;
				String year = ai.date;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// Present fields are joined with ", " in the order artist, album, date. For
				// example, album "Live" with a year but no artist gives "Ep 1 (Live, <date>)", and
				// an artist with a year gives "Ep 1 (Ann, <date>)".
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (haveYear) {
						Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					title += ")";
				}
				// title is non-empty at this point, so a single space always separates it from the
				// uri.
				if (title.length() > 0) {
					title += " ";
				}
				info += title + ai.uri;
			}
			else {
				title = ai.uri;
				if (title != null && title.length() > 0) {
					info += ai.uri;
				}
			}
		}

		return info.length() > 0 ? getString(R.string.listening_to, info) : "";
	}

	/**
	 * Listener given to AssetInfoTask and HtmlInfoTask for items that are not live streams. It
	 * forwards the result, together with the item that started the fetch, to showTrackInfo.
	 */
	public class AssetInfoCallback extends InfoTask.Listener {
		AudioItem audioItem;
		Podcast31765 activity;

		AssetInfoCallback(Podcast31765 activity, AudioItem item) {
			this.activity = activity;
			audioItem = item;
		}

		@Override
		public void onResult(DownloadResult download) {
			activity.showTrackInfo(audioItem, download);
		}
	}

	/**
	 * Posted when dialog 3 is prepared with no pending item; it only shows a long toast.
	 */
	public class NoItemRunnable implements Runnable {

		Podcast31765 activity;

		NoItemRunnable(Podcast31765 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			Toast.makeText(activity, R.string.error_no_streaming_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Posted when an asset cannot be opened. It removes the progress dialog, logs an analytics
	 * error and shows the detailed error toast with the no-info text filled in.
	 */
	public class InfoErrorRunnable implements Runnable {

		AudioItem audioItem;
		Podcast31765 activity;

		InfoErrorRunnable(Podcast31765 activity, AudioItem item) {
			this.activity = activity;
			audioItem = item;
		}

		@Override
		public void run() {

			activity.removeDialog(3);
			String error = activity.getString(R.string.error_could_not_get_track_info_detailed,
					activity.getString(R.string.track_has_no_info));
			Analytics.trackEvent("Podcast", "Show Track Info", "Error");
			Toast.makeText(activity, error, Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Listener for StreamInfoTask, used only for live streams.
	 */
	public class StreamInfoCallback extends InfoTask.Listener {
		AudioItem audioItem;
		Podcast31765 activity;

		StreamInfoCallback(Podcast31765 activity, AudioItem item) {
			this.activity = activity;
			audioItem = item;
		}

		@Override
		public void onResult(DownloadResult downloadResult) {
			// Compared by reference, so only the exact object returned by DownloadResult.empty()
			// marks the stream URI as bad. Later requests for that URI then skip the fetch.
			if (downloadResult == DownloadResult.empty()) {
				activity.lastBadHtml = audioItem.uri;
			}
			activity.showTrackInfo(audioItem, downloadResult);
		}
	}

	/**
	 * Clears the pending task and item at once on the caller's thread, then does the UI work on
	 * the handler. It removes the progress dialog, builds the title and description into the
	 * trackInfo fields, and calls showDialog(2), whose onPrepareDialog copies those fields into
	 * the views. Artist, album and year are set to empty, so those sections are hidden for every
	 * result.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		pendingInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);

					String description;
					String title;
					// A null result, or the shared empty result, leaves only the item title and
					// description; an empty description also hides the stream section. With a
					// stream title of "Song A", the title becomes the item title, two line
					// separators, then "Song A".
					if (result != null && result != DownloadResult.empty()) {

						String nl = System.getProperty("line.separator");
						if (result.getStreamTitle().length() > 0) {
							title = item.title;
							title += nl + nl + result.getStreamTitle();
						} else {
							title = item.title;
						}

						// Any non-zero serverStatus reads as online. The next lines add current
						// and unique listeners, peak listeners, max listeners and bitrate, one per
						// line.
						description = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ nl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ nl + getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ nl + getString(R.string.metadata_max_listeners, result.maxListeners)
								+ nl + getString(R.string.metadata_bitrate, result.bitrate);

					}
					else {
						title = item.title;
						description = "";
					}

					trackInfoTitle = title;
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Each fresh result starts at the top; the saved scroll offset only matters
					// when the dialog is recreated with the activity.
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					// StreamInfoCallback records the bad uri before calling here. So a stream that
					// has just returned the empty result has a uri equal to lastBadHtml, and
					// isNewInvalidHtml is false for it.
					Analytics.trackEvent("Podcast", "Show Track Info", isNewInvalidHtml(item.uri) ?
							"Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Applies the mode to the service even when it holds another playlist, and to the local
	 * playlist. It stores the enum name under REPEAT_MODE in the shared preferences file named
	 * here. A null or empty toastText shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app794002.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes to storage before returning, on the calling thread.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and, when the service holds this playlist, to the
	 * service's copy. A null or empty toastText skips the toast.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		if (isPlayingThisPlaylist()) {
			audioService.getPlaylist().shuffleMode = shuffleMode;
		}
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(toastText);
			toast.show();
		}
	}

	/**
	 * False for a null uri. Otherwise true unless the uri equals the last one marked bad; for
	 * example, with lastBadHtml null, any non-null uri gives true.
	 */
	private boolean isNewInvalidHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Needs a bound cache service and a non-empty uri. The check is whether a file exists on disk
	 * at the local path the service reports for that uri.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getLocalPath(uri)).exists();
	}

	/**
	 * Carries the current track and playback state of the service's playlist
	 * over to the given playlist and hands it to the service.
	 */
	private void syncPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist playing = audioService.getPlaylist();
			if (playing != null) {
				Playlist.ensureInitialized();
				// Both shown callers assign playlist = newPlaylist before calling, so this
				// compares the service's playlist with the incoming one. When they are equal, the
				// index search is skipped and only the state is copied.
				if (!playing.equals(playlist)) {
					if (!playing.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept only if the item at it is the service's current
					// item. Otherwise the current item is searched in the new list, first as an
					// object and then by uri. For example, a service at index 3 whose current item
					// "b.mp3" sits at index 5 in the new list gives index 5.
					int index = playing.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(playing.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The state is copied even when no index was set, so the adapter and the context
				// menu see the service's playback state.
				newPlaylist.state = audioService.getState();
			}
			// Also reached when the service had no playlist at all; in that case the new playlist
			// is handed over without any index or state carried across.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!"com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev295341.app794002.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Turns the manager service's broadcasts into playlist swaps. LOADED and EXPANDED both replace
	 * the playlist while keeping the repeat and shuffle choices. NOT_LOADED starts an expansion,
	 * and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided before the swap, because isSamePlaylist compares against the old
				// playlist. It is true when the service has no playlist or holds this one, and
				// false whenever the service is not bound.
				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					if (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist)) {
						wasPlaying = true;
					}
				}

				// Do this to save the current repeat and shuffle selections.
				Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// getShuffleMode reads the old playlist first, so it has to be called before the
				// field is replaced.
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast31765_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {

					playlist = newPlaylist;

					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncPlaylistToService(playlist);
					updateAdapter();
					// Only the LOADED path saves here. The EXPANDED path skips saving because
					// refreshPlaylist already asks the manager to save after expanding.
					savePlaylist();
					// wasPlaying can only be true inside the audioService null check above, so
					// audioService is non-null here.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();

				}

			}
			else if ("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Saved JSON not found, so expand the playlist.
				refreshPlaylist();

			}
			else if ("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					if (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist)) {
						wasPlaying = true;
					}
				}

				// Do this to save the current repeat and shuffle selections.
				Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast31765_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {

					playlist = newPlaylist;

					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncPlaylistToService(playlist);
					updateAdapter();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();

				}
				// Runs even when the manager returned no playlist, so the spinner never stays on
				// after an expansion ends.
				stopRefreshProgress();

			}
			else if ("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.broadcast.ERROR".equals(action)) {

				String status = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must be the name of a PlaylistStatus constant, or
					// Enum.valueOf throws IllegalArgumentException.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
					}
				}
			}

		}
	}

	/**
	 * Sets up the list, restores saved state, then picks how the playlist arrives. If the manager
	 * service is still loading, no new request is sent; an expandable playlist is requested with a
	 * LOAD intent; anything else is built directly from the string arrays. Audio volume keys, the
	 * ad and the display rotation are set up last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast31765_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the first creation of this instance finds -1, and later calls keep the stored
		// index.
		if (themeColor == -1) {
			themeColor = AppUtils.getActivityIndex(this, getClass().getName());
		}

		boolean needTrackInfo = false;

		// Restores the info dialog fields, the last bad stream uri, the status text and the
		// refresh flags written by onSaveInstanceState. A saved pending item means a fetch was
		// under way and sets needTrackInfo.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem =
					(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				needTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		pendingPlayFirst = false;

		// While a load is already running, expandability is computed only on a fresh start; after
		// recreation the saved value is kept. A running expansion restarts the spinner, which
		// waits for the menu if needed.
		if (Podcast31765_PlaylistManager.isLoading(this)) {

			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31765_track_types, R.array.Podcast31765_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast31765_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}

		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31765_track_types, R.array.Podcast31765_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Passes 0 instead of 86,400,000 ms (one day) as the maximum age when the info
				// dialog is showing or a fetch was pending.
				long maxAge = (trackInfoShowing || needTrackInfo) ? 0L : 86400000L;
				Intent refreshIntent = new Intent("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.action.LOAD", null, this, Podcast31765_PlaylistManager.class);
				refreshIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", "Podcast31765_playlist.json");
				refreshIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(refreshIntent);
			}

			else {
				// Built synchronously, so the adapter can show it at once. In a new activity
				// neither a playlist nor a bound service exists yet, so getShuffleMode yields
				// SEQUENTIAL here.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same id and activity class name are used in refreshPlaylist; keep the two in
				// step.
				expander.id = "Podcast31765/podcast_playlist_794002_295341_31765";
				expander = expander.fromResources(this, R.array.Podcast31765_track_files, R.array.Podcast31765_track_titles,
						R.array.Podcast31765_track_descriptions, R.array.Podcast31765_track_types);
				expander.loadMode = Playlist.LoadMode.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.activityClassName = "com.mivorio.dev295341.app794002.Podcast31765_Episode";
				playlist = expander.build();
				updateAdapter();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is read once, at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the managed dialogs. Id 2 is the track info dialog, whose OK and cancel both clear
	 * trackInfoShowing. Id 3 is the indeterminate progress dialog, whose cancel stops the running
	 * fetch. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch (id) {

			case 2:

				// The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
				// reach its children.
				trackInfoView =
						LayoutInflater.from(this)
								.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)

						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog,
												int which) {
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						})
						.create();

				break;

			case 3:

				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								// Acts only while a fetch is pending. It cancels the fetch,
								// forgets the item and removes the dialog, so the next
								// showDialog(3) builds it anew.
								if (pendingInfoTask != null) {
									pendingInfoTask.cancel(true);
									pendingInfoTask = null;
									pendingTrackItem = null;
									removeDialog(3);
								}
							}
						});

				dialog = progressDialog;

				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. For id 2 it copies the trackInfo fields into the view and hides
	 * each section whose text is null or empty. For id 3 it starts the fetch for pendingTrackItem,
	 * so each showing of the progress dialog starts a new fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {

			if (trackInfoShowing && trackInfoView != null) {

				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					String title;
					// A null or empty title falls back to the track_has_no_title string; the title
					// row is never hidden.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						title = getString(R.string.track_has_no_title);
					} else {
						title = trackInfoTitle;
					}
					titleText.setText(title);
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				// Each section shows or hides its heading, divider line and text together. For
				// example, an empty trackInfoArtist sets all three artist views to GONE.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the previous scroll position of the description.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the dialog lays out the new text;
						// scrolling before layout would have nothing to move.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Set by the track info menu action before showDialog(3), or restored in onCreate when
			// the activity was recreated during a fetch.
			AudioItem streamItem = pendingTrackItem;
			if (streamItem != null) {
				// A live stream is fetched only if its uri is not the last one that returned the
				// empty result. Otherwise the dialog is given the empty result at once, without a
				// network request.
				if (streamItem.type.isLiveStream()) {
					if (isNewInvalidHtml(streamItem.uri)) {
						pendingTrackItem = streamItem;
						InfoTask.Listener listener = new StreamInfoCallback(this, streamItem);
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						pendingInfoTask = streamTask;
						streamTask.execute(new String[]{streamItem.uri});
					}
					else {
						showTrackInfo(streamItem, DownloadResult.empty());
					}
				}
				else {

					// Items that are not live streams use AssetInfoCallback, with AssetInfoTask
					// for bundled assets and HtmlInfoTask for everything else.
					pendingTrackItem = streamItem;
					InfoTask.Listener listener = new AssetInfoCallback(this, streamItem);
					if (streamItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						pendingInfoTask = assetTask;
						try {
							String assetFile = streamItem.uri;
							String assetPath = playlist.audioFolder;
							// With audioFolder "audio" and uri "ep1.mp3" the asset opened is
							// "audio/ep1.mp3". A null or empty folder opens "ep1.mp3".
							if (assetPath != null && !"".equals(assetPath)) {
								assetFile = assetPath + "/" + assetFile;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
						} catch (IOException e) {
							// On failure the pending state is cleared before the error runnable
							// removes the progress dialog, so a later cancel finds nothing to
							// stop.
							e.printStackTrace();
							pendingInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new InfoErrorRunnable(this, streamItem));
							}
						}
					}
					else {
						HtmlInfoTask htmlTask = new HtmlInfoTask(listener);
						pendingInfoTask = htmlTask;
						htmlTask.execute(new String[]{streamItem.uri});
					}

				}
			}
			else {
				// Logs the null-item error whether or not the handler exists.
				if (handler != null) {
					handler.post(new NoItemRunnable(this));
				}
				Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
		}

	}

	/**
	 * Handles the player buttons. Play, pause and stop go to the service as intents. Prev and next
	 * either go to the service or only move the local cursor. Shuffle and repeat cycle their
	 * modes.
	 */
	@Override
	public void onClick(View v) {

		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {

			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent startIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				// The start index is 0 without a playlist, and the playlist's current index
				// otherwise.
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				startIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
				startIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
				startService(startIntent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast31765");

			}
		} else if (id == R.id.pause) {

			if (audioService != null) {

				Intent startIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(startIntent);

			}
		} else if (id == R.id.stop) {

			if (audioService != null) {

				Intent startIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(startIntent);

			}
		} else if (id == R.id.prev) {

			// Only a service holding this playlist is asked to change tracks. Otherwise the local
			// cursor moves and the list is redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {

				Intent startIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(startIntent);

			} else {

				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}

				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
		} else if (id == R.id.next) {

			if (isPlayingThisPlaylist()) {

				Intent startIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(startIntent);

			} else {

				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				playlist.next(Playlist.Advance.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
		} else if (id == R.id.indicator_shuffle) {

			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			String toastText;
			// Any mode other than SEQUENTIAL counts as on and switches to SEQUENTIAL.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				toastText = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				toastText = getString(R.string.audio_shuffle_is_off);
			}
			applyShuffleMode(shuffleMode, toastText);

		}
		else if (id == R.id.indicator_repeat) {

			// Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the
			// new mode. Without a playlist the cycle starts from OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Opens the episode screen for the tapped row. Negative positions are ignored. The launch is
	 * handed to AdLoader.showInterstitial wrapped in an ActivityLauncher.
	 */
	@Override
	public void onItemClick(int position) {

		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast31765_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		// The episode screen gets the playlist through the manager's static setter, not through
		// the intent.
		Podcast31765_PlaylistManager.setPlaylist(playlist);

		AdLoader.showInterstitial(this,
				new ActivityLauncher(
						this, intent
				)
		);
	}

	/**
	 * Creates the adapter on first use; later calls point it at the current playlist and, when
	 * bound, the cache service. It then scrolls to the row stored by savePosition and starts a
	 * pending first play if the service is idle.
	 */
	private void updateAdapter() {

		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {

			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, cacheService, R.layout.podcast_list_row_podcast31765));

		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
				// A null cacheService is not passed on, so an existing source is kept. Sources are
				// removed only in onServiceDisconnected and onStop.
				if (cacheService != null) {
					adapter.setCacheDataSource(cacheService);
				}
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {

			// The per-activity preferences hold the first fully visible row from the last
			// savePosition; nothing stored gives row 0.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}

		}

		// Track 0 plays only when the service is stopped, or paused on another playlist. The flag
		// is cleared either way, so playback the user left paused on this list is not restarted.
		if (pendingPlayFirst && playlist != null && audioService != null) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
			pendingPlayFirst = false;
		}
	}

	/**
	 * Moves the cursor to the row, then starts playback only if the adapter has an item there and
	 * the service is bound. The play intent carries the row and, when the cache knows a
	 * non-negative value for the uri, a SEEK_TO resume point.
	 */
	private void playTrack(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			// The item is taken from the adapter, not from the playlist, so a missing adapter
			// means nothing plays even though the cursor has already moved.
			item = (AudioItem) adapter.getItem(position);
		}

		if (item != null) {

			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);

				Intent startIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				startIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", position);
				if (cacheService != null) {
					// This is the value that MENU_REWIND resets to 0. For example, a stored 754
					// sends SEEK_TO 754, a stored 0 sends 0, and a negative value sends no extra.
					int startPositionSecs = cacheService.getSize(item.uri);
					if (startPositionSecs >= 0) {
						startIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", startPositionSecs);
					}
				}
				startService(startIntent);
				trackTitleView = null;
				// If not yet bound, binds with the same play intent so the connection callback can
				// sync the playlist.
				if (!audioBound) {
					audioBindRequested = true;
					bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
				}

			}

		}
	}

	/**
	 * The local playlist wins; next comes the bound service's mode; SEQUENTIAL is used when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Inflates the list menu, then keeps or removes the share and refresh items according to the
	 * flags. refreshItem is kept for the spinner.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction) {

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

		// Keeps the refresh item only for expandable playlists. A spinner request recorded while
		// the menu was missing is started here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Items that only produce an intent (preferences and goto_current_track) are started at the
	 * end. Handled items set consumed, and anything unhandled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		boolean consumed = false;
		int id = item.getItemId();
		Intent intent = null;
		if (id == R.id.preferences) {

			intent = new Intent(this, PodcastPreferences.class);
		} else if (id == R.id.repeat_mode_off) {
			// The repeat choices need a playlist; without one they fall through to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
		} else if (id == R.id.repeat_mode_single) {

			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
		} else if (id == R.id.repeat_mode_all) {

			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
		} else if (id == R.id.shuffle_mode_off) {

			// The shuffle choices count as handled even without a playlist, because
			// applyShuffleMode checks for null itself.
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			applyShuffleMode(shuffleMode, null);
			consumed = true;
		} else if (id == R.id.shuffle_mode_on) {

			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			applyShuffleMode(shuffleMode, null);
			consumed = true;
		} else if (id == R.id.goto_current_track) {

			boolean handled = false;

			// Opens the episode screen only when the service holds this playlist and it has a
			// current index, which is the same test onPrepareOptionsMenu uses for visibility.
			// Otherwise a toast is shown and the item counts as handled.
			if (playlist != null && audioService != null) {

				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isPlayingThisPlaylist && currentTrack != -1) {

					intent = new Intent(this, Podcast31765_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);

					Podcast31765_PlaylistManager.setPlaylist(playlist);

					handled = true;
				}
			}

			if (!handled) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			}

		} else if (id == R.id.stop) {

			// intent is reused for the stop action, but consumed is already true, so the block at
			// the end never starts it as an activity.
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
						this,
						audioService.getClass());
				startService(intent);
			}
			consumed = true;
		} else if (id == R.id.share) {
			String shareText = "";

			// While the service is active, the text is the now-playing title (unless it equals the
			// no_track string), followed by the current item's uri. Otherwise the local current
			// item is labelled by getTrackLabel.
			if (audioService != null && audioService.isActive()) {

				String songTitle = audioService.getNowPlayingText();
				if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, songTitle);
				}
				AudioItem playingItem = audioService.getCurrentItem();
				if (playingItem != null) {
					// share the URL as well
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += playingItem.uri;
				}

			} else if (playlist != null) {
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					AudioItem activeItem = playlist.getCurrentItem();
					shareText = getTrackLabel(activeItem);
				}
			}
			// The fallback names the activity, so an empty share text is never sent.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppUtils.getActivityName(this, themeColor));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

			startActivity(shareIntent);

			consumed = true;
		} else if (id == R.id.refresh) {

			// The scroll position is saved first, so updateAdapter can return to it when the
			// expanded playlist arrives.
			savePosition();
			refreshPlaylist();

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast31765");
			Analytics.trackEvent("Podcast", "Refresh", null);

			consumed = true;
		}

		if (!consumed) {

			if (intent != null) {

				startActivity(intent);
				consumed = true;
			}

			if (!consumed && super.onOptionsItemSelected(item)) {
				return true;
			}
		}

		if (consumed) {

			return true;
		}

		return false;
	}

	/**
	 * With the menu item present, its action view becomes the progress layout. Otherwise the
	 * request is only recorded for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshSpinning = false;
	}

	/**
	 * Asks the manager service to rebuild the playlist from the four string arrays and save the
	 * result to the JSON file. A seed playlist with this screen's id and modes is stored through
	 * the static setter before the service starts. The result arrives as the PLAYLIST_EXPANDED
	 * broadcast.
	 */
	private void refreshPlaylist() {

		Intent expandIntent = new Intent("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast31765_PlaylistManager.class);
		// The seed has no tracks from resources; the arrays travel as resource ids in the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast31765/podcast_playlist_794002_295341_31765";
		expander.loadMode = Playlist.LoadMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "com.mivorio.dev295341.app794002.Podcast31765_Episode";

		Podcast31765_PlaylistManager.setPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31765_track_files);
		expandIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31765_track_titles);
		expandIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31765_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31765_track_types);
		expandIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", "Podcast31765_playlist.json");
		expandIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshProgress();
	}

	/**
	 * The manager's static playlist is set before the SAVE intent is sent, so the save covers this
	 * activity's current playlist.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.action.SAVE", null, this, Podcast31765_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", "Podcast31765_playlist.json");
		Podcast31765_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Checks external storage, the playlist, the index, live streams and, for ringtones, whether
	 * the device has a phone radio. Only then does it send the item, the audio folder and the type
	 * to SetRingtoneService, and every refusal shows a long toast.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem ai = null;
			if (playlist.isValidIndex(trackIndex)) {
				ai = playlist.getItem(trackIndex);
			}
			if (ai == null) {

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			if (ai.type.isLiveStream()) {
				String error = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();

				return;
			}

			// A device without a phone radio can't use ringtones.
			boolean wifi = false;
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				int phoneType = telephonyManager.getPhoneType();
				wifi = (phoneType == TelephonyManager.PHONE_TYPE_NONE);
			}

			// A device reporting PHONE_TYPE_NONE can still set notification and alarm sounds; only
			// the ringtone type is refused.
			if (wifi && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				int resId = R.string.unable_to_set_ringtone_on_wifi;
				Toast.makeText(this, resId, Toast.LENGTH_LONG).show();

				return;
			}
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.AUDIO_ITEM", ai);
			intent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
			intent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
		else {

			String error = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Maps the three RingtoneManager types to label strings. Every caller in this class passes one
	 * of those three, and any other value throws.
	 */
	private String getSoundTypeName(int soundType) {

		int labelId;
		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(labelId);
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached
	 * files and the player's current state.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The task takes no parameters; execute is called with an empty Void array.
		 */
		public CacheSyncTask() {

		}

		/**
		 * Runs on a background thread and reads playlist, cacheService and audioService once, at
		 * its start. It returns TRUE when any cache entry changed, so onPostExecute
		 * redraws the list. The loops stop early once cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {

			boolean needUpdate = false;
			// Read once, so changes made on the UI thread don't affect this run.
			Playlist playlist = Podcast31765.this.playlist;
			AudioService audioService = Podcast31765.this.audioService;
			AudioCacheService cacheService = Podcast31765.this.cacheService;

			// Without a bound cache service there is nothing to reconcile, and the result is
			// FALSE.
			if (playlist != null && cacheService != null) {

				boolean hasSdCard = StorageUtils.isExternalStorageReadable();
				boolean downloadAllowed = StorageUtils.isExternalStorageAvailable();

				if (audioService != null) {

					boolean playingAudioItem = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is used as the
					// active track. The active-track branch below is skipped anyway, because
					// playingAudioItem is false.
					AudioItem activeTrack = playingAudioItem ? audioService.getCurrentItem() : AudioItem.empty();

					int numTracks = playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); i++) {

						AudioItem ai = playlist.getItem(i);
						if (ai == null) {
							continue;
						}

						String track = ai.uri;
						boolean isActiveTrack = ai.isSameAs(activeTrack);

						if (cacheService.contains(track)) {

							CacheItem ci = cacheService.getItem(track);
							// A downloaded file that is gone is no longer downloaded.
							if (ci.downloaded && !(hasSdCard && cachedFileExists(track))) {
								// Marks the entry as having no file when storage is unreadable or
								// the local file is gone.
								cacheService.setHasFile(track, false);
								needUpdate = true;
							}
							CacheItem.CacheStatus status = ci.status;

							// Queued downloads resume only while external storage is available. Live
							// streams and non-downloadable items stay queued.
							if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
								// Resume queued downloads.
								if (ai.isRemote() && !ai.type.isLiveStream()) {
									cacheService.download(ai.uri, false, false);
								}
							}
							else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
									&& (!playingAudioItem || !isActiveTrack)) {
								// Go with the player state instead.
								cacheService.setStatus(track, CacheItem.CacheStatus.STOPPED);
								needUpdate = true;
							}

						}

						// The active track's status is set from the player: STREAMING or PLAYING
						// while playing, PAUSED while paused. Any other state skips it without
						// flagging a change. Since these calls run even when the status already
						// matches, a playing or paused active track always makes onPostExecute
						// redraw the list.
						if (playingAudioItem && isActiveTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setStatus(track, CacheItem.CacheStatus.STREAMING);
								}
								else {
									cacheService.setStatus(track, CacheItem.CacheStatus.PLAYING);
								}
							}
							else if (audioService.isPaused()) {
								cacheService.setStatus(track, CacheItem.CacheStatus.PAUSED);
							}
							else {
								continue;
							}
							needUpdate = true;
						}
					}
				}
				else {

					// With no audio service bound, only the file check runs, and statuses are left
					// as they are.
					int numTracks = playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); i++) {

						AudioItem ai = playlist.getItem(i);
						if (ai == null) {
							continue;
						}

						String track = ai.uri;
						if (cacheService.contains(track) && cacheService.getItem(track).downloaded
								&& !(hasSdCard && cachedFileExists(track))) {
							cacheService.setHasFile(track, false);
							needUpdate = true;
						}
					}
				}

			}
			else if (playlist != null) {
				AudioCacheService service = cacheService;
			}

			return new Boolean(needUpdate);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread. A cancelled or unchanged run leaves the list as it is.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean needUpdate = (Boolean) result;
			if (!isCancelled() && needUpdate) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts by redrawing the list, starting autoplay after a finished
	 * download, showing toasts, or restarting the sync when this screen's cache file loads.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
			else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {

					int trackIndex = -1;
					if (playlist != null) {
						trackIndex = playlist.indexOfUri(fromUri);
					}
					if (trackIndex != -1) {

						// Only when the broadcast carries AUTOPLAY true. The playlist is handed to
						// the service if bound, and playback of the matching row starts by intent;
						// the service is bound afterwards in case it was not yet.
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
						if (autoPlay) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setUseCache(true);
							}

							Intent startIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, Podcast31765.this,
									AudioService.class);
							startIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
							startIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
							startService(startIntent);

							bindAudioService();

						}
					}

				}

			}
			else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action)) {

				// The toast appears only for uris in this playlist, so deletions made elsewhere
				// stay silent.
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null
						&& playlist.indexOfUri(fromUri) != -1) {

					Toast.makeText(Podcast31765.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();

				}
			}
			else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action)) {

				// Other cache files loaded by the shared service are ignored.
				String cacheFilename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
				if (cacheFilename != null && cacheFilename.equals("Podcast31765" + "_cache.dat")) {
					if (cacheSyncTask != null) {
						cacheSyncTask.cancel(true);
					}
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute(new Void[0]);
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

			}
			else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action)) {

				// Error broadcasts without a message show nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast31765.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}

		}
	}

	/**
	 * Binds with a START intent that carries PLAYER_TYPE 2. It binds only, it does not start
	 * playback, and it does nothing while a bind is already done or requested.
	 */
	private void bindAudioService() {

		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Broadcasts from a service playing another playlist, or arriving while no service is
			// bound, are ignored.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action)) {

				intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
				intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {

					adapter.notifyDataSetChanged();
				}

			}
			else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action)) {

				// The seek bar takes the broadcast position as is; a missing extra shows 0.
				if (seekBar != null) {

					int playSeconds = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
					seekBar.setProgress(playSeconds);

					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(playSeconds));
					}
				}

			}
			else if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			}
			else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action)) {
				// Errors replace the status text, which is also kept for instance state.
				String stateMessage = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");

				if (stateMessage != null) {
					setStatusText(stateMessage);
				}
			}

		}
	}

	/**
	 * Returning from the write-settings screen resumes the stored request if the permission is now
	 * granted, and drops it otherwise. The superclass sees every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ANDROID_SYSTEM_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingSoundType != -1) {
					handleSoundRequest(pendingRequestCode, pendingSoundType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Before API 23 there is no runtime check, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * The text is stored before the view lookup, so it survives even while the track_title view
	 * cannot be found.
	 */
	private void setStatusText(String newStatusText) {
		statusText = newStatusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newStatusText);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button constant passed to
	 * onClick.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the pending request, then explains the need. OK opens the system write-settings
	 * screen for this package with request code 50, and cancel, negative or dismissal clears the
	 * pending pair.
	 */
	private void requestWriteSettings(int reqCode, int trackIndex) {
		pendingRequestCode = reqCode;
		pendingSoundType = trackIndex;
		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message,
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int buttonPressed) {
						switch (buttonPressed) {
							case DialogInterface.BUTTON_POSITIVE:
								String packageName = "com.mivorio.dev295341.app794002";
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								Uri packageUri = Uri.parse("package:" + packageName);
								settingsIntent.setData(packageUri);
								startActivityForResult(settingsIntent, REQUEST_ANDROID_SYSTEM_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingSoundType = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				}
		);

	}

	/**
	 * Called when a contextual menu is about to be shown.
	 *
	 * @param menu  The Menu.
	 * @param index The subscript of the item that was selected when creating the menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {

		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem ai = playlist.getItem(index);
		if (ai != null) {
			menu.setHeaderTitle(ai.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Without a bound cache service, only Share can be offered.
		if (cacheService != null) {
			boolean playThis;

			// Remote items with no cached file get download and stream actions. Local or cached
			// items get play controls and Delete.
			if (ai != null && ai.isRemote() && !ai.isLocalFile() && !cacheService.hasFile(ai.uri)) {

				if (showDownloadActions) {
					boolean download = false;

					String uri = ai.uri;
					if (cacheService != null) {
						CacheItem.CacheStatus status = cacheService.getStatus(uri);
						// Download is offered unless the status is QUEUED, DOWNLOADING, DOWNLOADED
						// or PLAYING. For example, a STREAMING item gets Download but not Download
						// and play.
						download = (status != CacheItem.CacheStatus.QUEUED &&
								status != CacheItem.CacheStatus.DOWNLOADING &&
								status != CacheItem.CacheStatus.DOWNLOADED &&
								status != CacheItem.CacheStatus.PLAYING);
					}

					if (download) {

						// Download and Play
						if (cacheService.getStatus(ai.uri) != CacheItem.CacheStatus.STREAMING) {
							// Each item carries the row index as its id, which
							// onContextItemSelected reads back as the position.
							menu.add(MENU_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
						}

						// Download
						menu.add(MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
					}
				}

				// Cancel Download
				String uri = ai.uri;
				boolean cancel = false;
				if (cacheService != null) {
					cancel = (cacheService.getStatus(uri) ==
							CacheItem.CacheStatus.DOWNLOADING);
				}
				if (cancel) {
					menu.add(MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
				}

				// Stream this file unless it is already streaming, downloading or cached.
				boolean streamThis = false;
				uri = ai.uri;
				if (cacheService != null) {
					CacheItem.CacheStatus status = cacheService.getStatus(uri);
					// A QUEUED item can still be streamed, while streaming, downloading,
					// downloaded or playing items cannot.
					streamThis = (status != CacheItem.CacheStatus.STREAMING &&
							status != CacheItem.CacheStatus.DOWNLOADING &&
							status != CacheItem.CacheStatus.DOWNLOADED &&
							status != CacheItem.CacheStatus.PLAYING);
				}

				if (streamThis) {
					menu.add(MENU_STREAM, index, 0, R.string.audio_context_menu_stream);
				}

				// True only when the service holds this playlist and this row is its current
				// index.
				playThis = (audioService != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index);

				// Pause
				if (playThis && audioService.isPlaying()) {
					menu.add(MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
				}

				// Stop and Rewind
				if (playThis && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(MENU_STOP, index, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getSize(ai.uri) > 0) {
					menu.add(MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
				}
			}
			else {

				// The same current-row test is used for local or cached items.
				playThis = (audioService != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index);

				// Reads the playlist's state, which syncPlaylistToService copies from the service
				// or which is shared directly when the two hold one Playlist object.
				AudioService.PlaybackState plst = playlist.state;

				// Play appears unless this row is current and Playing. Pause appears while Playing
				// or Preparing, and Stop in any state but Stopped.
				if (!playThis || plst != AudioService.PlaybackState.Playing) {
					menu.add(MENU_PLAY, index, 0, R.string.audio_context_menu_play);
				}
				if (playThis) {
					if (plst == AudioService.PlaybackState.Playing || plst == AudioService.PlaybackState.Preparing) {
						menu.add(MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
					}
					if (plst != AudioService.PlaybackState.Stopped) {
						menu.add(MENU_STOP, index, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getSize(ai.uri) > 0) {
					menu.add(MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
				}
				// Delete appears only when the cache reports a stored file for the uri.
				if (ai != null && cacheService.hasFile(ai.uri)) {
					menu.add(MENU_DELETE, index, 0, R.string.audio_context_menu_delete);
				}
			}

		}

		// Share
		if (shareContextEnabled) {
			menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Acts on the chosen group for the row stored in the item id. Download, download-and-play and
	 * delete use the cache service directly when bound and send an intent to AudioCacheService
	 * otherwise. Play-control actions apply only when the service holds this playlist at that row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int position = item.getItemId();

		// Items added without a row index reach the superclass.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Checked before the switch. Storing the item and showing dialog 3 is enough, because
		// onPrepareDialog starts the fetch.
		if (groupId == MENU_TRACK_INFO) {

			if (playlist != null) {
				AudioItem aiInfo = playlist.getItem(position);
				if (aiInfo != null) {
					aiInfo.type.isLiveStream();
					pendingTrackItem = aiInfo;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {

			case MENU_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						handleSoundRequest(RINGTONE_CODE, position);
					}
					else {
						requestWriteSettings(RINGTONE_CODE, position);
					}
				}
				break;

			case MENU_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						handleSoundRequest(NOTIFICATION_CODE, position);
					}
					else {
						requestWriteSettings(NOTIFICATION_CODE, position);
					}
				}
				break;

			case MENU_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						handleSoundRequest(ALARM_CODE, position);
					}
					else {
						requestWriteSettings(ALARM_CODE, position);
					}
				}
				break;

			case MENU_SHARE: {
				if (!shareContextEnabled) {
					break;
				}

				Intent shareIntent = null;

				// Shares the row's getTrackLabel text, or the activity name when the label is
				// empty.
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null) {
						String shareText = getTrackLabel(ai);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AppUtils.getActivityName(this, themeColor));
						}
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				break;
			}

			case MENU_DOWNLOAD_AND_PLAY: {

				if (playlist == null) {
					break;
				}
				AudioItem ai = playlist.getItem(position);
				if (ai == null || !ai.isRemote() || ai.type.isLiveStream()) {
					break;
				}

				String uri = ai.uri;

				// The two download actions differ only in the autoplay flag, which
				// AudioCacheServiceReceiver later reads from the DOWNLOADED broadcast.
				if (cacheService != null) {
					cacheService.download(uri, false, true);
				}
				else {
					Intent downloadIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", uri);
					downloadIntent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
					startService(downloadIntent);
				}

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast31765");
				break;
			}

			case MENU_DOWNLOAD: {

				if (playlist == null) {
					break;
				}
				AudioItem ai = playlist.getItem(position);
				if (ai == null || !ai.isRemote() || ai.type.isLiveStream()) {
					break;
				}

				String uri = ai.uri;

				if (cacheService != null) {
					cacheService.download(uri, false, false);
				}
				else {
					Intent downloadIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", uri);
					downloadIntent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			}

			case MENU_CANCEL_DOWNLOAD: {
				// Cancelling needs the bound cache service, because there is no intent fallback
				// here.
				if (playlist == null || cacheService == null) {
					break;
				}
				AudioItem ai = playlist.getItem(position);
				if (ai == null) {
					break;
				}

				cacheService.cancelDownload(ai.uri);
				break;
			}

			// Stream and Play share one path, so whether the file or the stream plays is left to
			// the service and its cache use.
			case MENU_STREAM:
			case MENU_PLAY: {
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast31765");
				break;
			}

			case MENU_PAUSE: {

				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

					audioService.playerType = 2;
					audioService.setUseCache(true);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);

				}
				break;
			}

			case MENU_STOP: {

				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

					audioService.playerType = 2;
					audioService.setUseCache(true);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);

				}
				break;
			}

			case MENU_REWIND: {

				// For the current row of this playlist, the service seeks to 0 and the stored
				// resume value is reset. For any other row only the stored value is reset. The
				// list is redrawn when something changed.
				if (audioService != null && playlist != null) {

					boolean reset = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

						audioService.playerType = 2;
						audioService.setUseCache(true);

						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setSize(playlist.getUri(position), 0);
						}

						reset = true;
					}
					else if (cacheService != null) {
						cacheService.setSize(playlist.getUri(position), 0);
						reset = true;
					}

					if (reset) {

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case MENU_DELETE: {

				if (playlist == null) {
					break;
				}
				AudioItem ai = playlist.getItem(position);
				if (ai == null) {
					break;
				}

				String uri = ai.uri;

				// Deletes through the bound service, or with a DELETE intent when unbound. The
				// DELETED broadcast then shows the toast.
				if (cacheService != null) {
					cacheService.deleteItem(uri);
				}
				else {
					Intent deleteIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", uri);
					startService(deleteIntent);
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Request codes 1 to 3 map to ringtone, notification and alarm. pendingSoundType holds the
	 * track index stored by handleSoundRequest. An empty result array means the request was
	 * cancelled and counts as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean granted;
		switch (requestCode) {
			case RINGTONE_CODE:
				// If request is cancelled, the result arrays are empty.
				granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_CODE:
				granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_CODE:
				granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending pair is cleared after every result, including codes passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingSoundType = -1;

	}

	/**
	 * Stores the request, then checks storage write permission. If it is missing, a rationale
	 * dialog or a direct permission request follows, and the work resumes in
	 * onRequestPermissionsResult. If granted, the sound is set at once and the pending pair
	 * cleared.
	 */
	private void handleSoundRequest(int reqCode, int trackIndex) {
		pendingRequestCode = reqCode;
		pendingSoundType = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int buttonPressed) {
								switch (buttonPressed) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored pendingRequestCode, so the result comes
										// back under the same code that handleSoundRequest
										// received.
										ActivityCompat.requestPermissions(Podcast31765.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingSoundType = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingSoundType = -1;
							}
						}
				);

			}
			else {

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						reqCode);
			}
			// Returns with the pending pair still set, because onRequestPermissionsResult needs
			// the track index.
			return;
		}

		switch (reqCode) {
			case RINGTONE_CODE:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case NOTIFICATION_CODE:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case ALARM_CODE:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that a configuration change is retaining state; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The pending item is stored only while a fetch
	 * runs.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The live scroll offset is captured only while the info dialog shows. Otherwise the key
		// is left out and onCreate falls back to 0.
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist",
				trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);

	}

	/**
	 * Saves the list position on every pause, so updateAdapter can restore it later.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePosition();
		configRetained = false;

	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) stored as 0. It also
	 * stores the playlist's state name and current index.
	 */
	private void savePosition() {

		if (layoutManager != null) {

			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {

					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState",
								playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();

				}

			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists reset the interstitial when the user comes back to the screen.
		if (playlistExpandable) {
			AdLoader.resetInterstitial();
		}

	}

	/**
	 * Binds both services and registers the four receivers. Each step is guarded, so a repeated
	 * onStart does not bind or register twice, and onStop undoes every step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayMode(this);
		bindAudioService();

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Register receivers for stuff from the cache and audio services.

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}

		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev295341.app794002.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}

		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev295341.app794002.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}

		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev295341.app794002.Podcast31765.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}

		}

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving.
		if (playlistExpandable && !Podcast31765_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds even if the connection never arrived, because bindService was already called.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		// The adapter drops its cache source before the cache service is unbound, so rows stop
		// reading from it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheDataSource(null);
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		// Unregister receivers for stuff from the cache and audio services.

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are cleared so they are looked up again after the activity restarts.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Loads the ad again into the same container that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	}

	/**
	 * Cancels an unfinished info fetch and drops the item and service references, so a late
	 * callback finds nothing pending.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Go to current track is visible only when the service holds this playlist and the playlist
	 * has a current index. Calls to supportInvalidateOptionsMenu after service or playlist changes
	 * run this again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean show = false;

			if (playlist != null && audioService != null) {

				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isPlayingThisPlaylist && currentTrack != -1) {
					show = true;
				}
			}

			item.setVisible(show);

		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The three steps the track-info companions (TrackMetadataCallback, TrackInfoFallbackTask)
	 * take around filling the fields: the fetch is over, the dialog scrolls to the top, and the
	 * pending item is dropped.
	 */
	void populateTrackInfoText() {
		pendingInfoTask = null;
	}

	/**
	 * Zero makes the next scroll restore in onPrepareDialog start at the top of the description.
	 */
	void showTrackInfoText() {
		trackInfoScrollY = 0;
	}

	void populateTrackInfoScrollingText() {
		pendingTrackItem = null;
	}
}
