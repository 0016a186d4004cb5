/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and track
 * information through two bound services: an audio service that plays a Playlist and a cache
 * service that stores downloaded files and per-URI status. onCreate either asks the playlist
 * manager service to load or expand the list, with the answer arriving later as a broadcast, or
 * builds it at once from resource arrays. onStart binds both services and registers four broadcast
 * receivers, and onStop undoes all of this, so every service call is guarded against a null
 * service. Row context menus encode the action in the group id and the row in the item id, and
 * onContextItemSelected decodes them. The playlist, audioService and cacheService fields are
 * shared by the UI thread, the receivers and the background CacheSyncTask, which reconciles cache
 * statuses with what the service is playing.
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

public class Podcast31764 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one value is shared by every instance of this activity; it is read only while
     * building a row context menu, to decide whether the download entries are offered.
     */
    private static boolean downloadsEnabled = true; // Top-level switch for download feature

    //
    // Used to check whether the parent activity can be reached.
    //
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Null until audioConnection connects, and set back to null in onDestroy.
     * onServiceDisconnected clears only audioBound and keeps the reference, so code tests the
     * reference itself rather than the flag.
     */
    private AudioService audioService;                      // Audio service instance
    private AudioServiceReceiver audioReceiver;             // Broadcast receiver (registered at runtime)
    /**
     * Set when cacheConnection connects and cleared when it disconnects or in onStop; onStop
     * unbinds when either this or cacheBinding is true.
     */
    private boolean cacheBound;                      // Whether the cache service is bound
    /**
     * onStart sets this before bindService, and only onStop clears it. Together with cacheBound it
     * stops a second bind while the first is still pending.
     */
    private boolean cacheBinding;        // Whether the cache service is being bound
    private AudioCacheService cacheService;                 // Caching service instance
    private AudioCacheServiceReceiver cacheReceiver;        // Cache service broadcast receiver (registered at runtime)
    private SetRingtoneReceiver ringtoneReceiver;           // Broadcast receiver for set-ringtone service (registered at runtime)
    private PlaylistManagerReceiver playlistReceiver;       // Playlist manager receiver (registered at runtime)
    /**
     * At most one sync task is kept here. Each audio or cache connection, and each cache LOADED
     * broadcast, cancels the previous task and starts a new one; onStop cancels it and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. onSaveInstanceState captures it, and onPrepareDialog
     * reapplies it after layout; it is reset to 0 for each new fetch.
     */
    int trackInfoScrollY;
    /**
     * These strings hold what the track info dialog shows. They are filled when a fetch completes,
     * carried across recreation through the saved bundle, and turned into visible or hidden
     * sections by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; it is non-null only while a fetch is pending. It is
     * saved as a Parcelable, and if present on restore it makes onCreate treat the start as a
     * recovery.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for the progress dialog. Cancelling that dialog or destroying the activity
     * cancels it, and a completed fetch sets it back to null.
     */
    InfoTask trackInfoTask;
    /**
     * Compared with item URIs by isNewBadHtml and carried through the saved bundle. Being
     * volatile, a write from any thread is seen by the next read on another.
     */
    volatile String lastBadHtml;

    /**
     * Computed in onCreate from the resource arrays, or restored from the bundle. It decides
     * whether onStop saves the playlist and whether onRestart resets the interstitial.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next audio connection or refreshAdapter call starts track 0 and then clears
     * it. onCreate resets it to false.
     */
    private boolean needsRefresh;
    private boolean retainedForConfig;                      // Set while the activity is retained across a configuration change
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the refresh menu item only while refreshPending is true, and is null otherwise. While
     * it is null, startRefreshProgress records the wish in refreshProgressShown instead of showing
     * the spinner.
     */
    private MenuItem refreshItem;                           // Refresh menu item
    private boolean refreshProgressShown;                   // True if refresh progress should start once the action is ready
    private boolean refreshPending;                         // True if the refresh action is shown
    /**
     * True while the track info dialog is meant to be up. Its OK and cancel handlers clear it, and
     * onSaveInstanceState stores it, so after recreation the dialog content is filled again only
     * if it was showing.
     */
    boolean showingTrackInfo;

    /**
     * Activity's list of episodes. It may be replaced by the service's instance when the two
     * match, so both then share one object and its current index and state.
     */
    private Playlist playlist;
    private CacheIndex cacheListSource;

    private SeekBar seekBar;
    private TextView timeCurrentView;               // Current time text view
    private TextView trackTitleView;                // Status text view

    private int toolbarColor;
    private String statusText;                      // Text shown in the track title view

    /**
     * Stays -1 until onCreate looks up this activity's index. The share actions use it for the
     * fallback text when no track label can be built.
     */
    int defaultIconIndex = -1;

    /**
     * -1 in both fields means no operation is waiting. The request methods set them before asking
     * for a permission; the permission result, the write-settings result or a cancelled dialog
     * clears them.
     */
    private int pendingPermissionType = -1;                 // Permission-request type
    private int pendingPermissionItem = -1;                 // Permission-request item index

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playbackType = PlayMode.STREAM;

	/**
	 * One Toast object is reused, so quickly toggling shuffle or repeat replaces the message
	 * instead of queuing several toasts.
	 */
	private Toast statusToast = null;
	private int previousColor = -1 ^ 0x20000000;
	private int savedColor = -1 ^ 0x20000000;

    private boolean audioBound = false;                     // Whether the audio service is bound
    private boolean audioBinding = false;                   // Whether the audio service is being bound

    private boolean ringtoneAllowed = false;                // True if set-ringtone feature enabled
    private boolean notificationAllowed = false;            // True if set-notification sound feature enabled
    private boolean alarmAllowed = false;                   // True if set-alarm sound feature enabled

    /**
     * Gates the per-row Share entry in both building and handling the context menu;
     * shareMenuEnabled separately decides whether the toolbar share item stays in the options
     * menu.
     */
    private boolean shareEnabled = true;                    // True if share (external intent) menu item is enabled
    private boolean shareMenuEnabled = true;                // True if share menu icon should be displayed

    /**
     * Flipped on every blinkScheduler tick; it holds the visibility to apply on the next tick.
     */
    private boolean blinkVisible = false;                   // Keeps track of blink status
	/**
	 * Created with the activity on the main thread, so the Runnables posted to it run on the UI
	 * thread, whichever thread posted them.
	 */
	private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured once in onCreate; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the same constant must
     * be used on both sides for a value to survive recreation.
     */
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them
     * to build and fill each dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The three permission types double as the requestCode of requestPermissions, so
     * onRequestPermissionsResult switches on the same values; 50 is the separate request code for
     * the write-settings screen and must not collide with them.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;        // Permission type: set ringtone
    private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;   // Permission type: set notification sound
    private static final int PERMISSION_SET_ALARM_SOUND = 3;     // Permission type: set alarm sound
    private static final int PERMISSION_WRITE_SETTINGS = 50;     // Request code: write settings

    /**
     * Written to audioService.playerType, and sent as an extra, each time this activity hands its
     * playlist to the service.
     */
    private static final int PLAYER_TYPE_PODCAST = 2;            // Player type used by this activity

    /**
     * Binding callbacks for the audio service. They reconcile the activity's playlist with the one
     * the service already holds and start a cache sync.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through serviceReference; if get() gives null, the
            // playlist work below is skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            // Three cases: the service holds a non-empty playlist that matches ours, so we adopt
            // the service's instance; it holds a non-empty playlist that does not match, so
            // nothing changes; or it holds none or an empty one, so we give it ours.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service's instance replaces ours so the index and state it updates
                        // during playback are what the adapter and menus read.
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                        audioService.setUseCache(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service gets this playlist only when it has nothing to play, so a
                    // different podcast already playing elsewhere is not interrupted by opening
                    // this screen.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                    audioService.setUseCache(true);
                }
                // A fresh sync task runs after each connect, so cache statuses reflect the
                // service's current item. The previous one is cancelled first.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // When a refresh was requested, playback restarts at the first track once the
                // service is available.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            // The goto_current_track item depends on audioService, so the menu is rebuilt now that
            // the service is known.
            supportInvalidateOptionsMenu();
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        @Override public final void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Binding callbacks for the cache service. They point it at this activity's cache file,
        // give it to the adapter and start a cache sync.
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects the cache file for this activity; the cache service later announces the load
            // with a LOADED broadcast carrying the same filename, which AudioCacheServiceReceiver
            // matches.
            cacheService.switchCacheFile("Podcast31764_cache.dat");
            // Cache use is switched on in the audio service only while it is playing this
            // activity's playlist.
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            // The adapter reads per-URI cache state from this service to draw each row.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheDataSource(cacheService);
            }
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        // References are dropped so that neither the adapter nor the context menu uses a
        // disconnected service.
        @Override public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
            cacheListSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheDataSource(null);
            }
        }
    };

    /**
     * Each tick toggles the current-time text between visible and invisible, which makes it blink;
     * starting and stopping the timer happens outside this activity's code.
     */
    private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
        @Override public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position and shows it on the seek bar and time text. It
     * posts itself again one second later only while the service is playing, so once playback
     * stops the loop ends until it is posted again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                int pos = audioService.getPosition();
                // A position of -1 means the service reports none, so the text shows 0:00 instead
                // of a formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    if (timeCurrentView == null) {
                        // The view is looked up lazily and kept, so later ticks skip the search.
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatTime(pos));
                    }
                } else {
                    seekBar.setProgress(pos);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // Schedule the next update in one second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text from an item's title, artist, album, date and URL, wrapped in the
     * listening_to string. A null item, or one with no title and no URL, gives an empty string.
     */
    private String buildTrackLabel(final AudioItem audioItem) {
        // Starts empty, and the empty string is what callers test to fall back to the activity
        // name.
        String text = "";

        // Format the string for sharing
        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);

                // Example: title "Ep 5", artist "Ann", album "Show", no date and URI "ep5.mp3"
                // give "Ep 5 (Ann, Show) ep5.mp3"; with no artist, album or date the result is "Ep
                // 5 ep5.mp3". The parenthesis lists only the parts that are present, separated by
                // commas.
                if (hasArtist || hasAlbum || hasDate) {
                    text = audioItem.title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasDate) {
                            // The date string is parsed and shown abbreviated with the date only,
                            // formatted for the device locale by DateUtils.
                            Date trackDate = DateParser.parse(date);
                            text += ", " + DateUtils.formatDateTime(this, trackDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasDate) {
                            Date trackDate = DateParser.parse(date);
                            text += ", " + DateUtils.formatDateTime(this, trackDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasDate) {
                        Date trackDate = DateParser.parse(date);
                        text += DateUtils.formatDateTime(this, trackDate.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    text += ")";
                } else {
                    text = audioItem.title;
                }
                if (text.length() > 0) {
                    text += " ";
                }
                text += audioItem.uri;
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)){
                text = audioItem.uri;
            }
        }

        // The collected text is placed into the listening_to format string; callers receive an
        // empty string when nothing was collected.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Requests storage permission for a ringtone operation, or runs the operation if already granted.
     *
     * @param type Type of permission (actually the Permission code)
     * @param item Index of item to be operated on.
     */
    private void requestPermissionForType(final int type, final int item) {
        // Stored first so the dialog handlers, onRequestPermissionsResult and onActivityResult
        // know which operation and row to resume.
        pendingPermissionType = type;
        pendingPermissionItem = item;
        if (ContextCompat.checkSelfPermission(Podcast31764.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True after the user has refused before: an explanation dialog is shown first, and
            // the system prompt is requested only if they press OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast31764.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Permission has not been granted but user has denied access before
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored type, so the result
                                        // arrives in the matching case of
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Podcast31764.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    // The negative button shares this listener, so Cancel lands
                                    // here and discards the pending operation.
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // Permission has not been requested: request it
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission allowed, so run original command
            switch (type) {
                // Storage permission is already held, so the operation runs now and nothing is
                // left pending; an unknown type runs nothing but still clears the pending values.
                case PERMISSION_SET_RINGTONE:
                    setAsRingtoneOrSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_SET_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_SET_ALARM_SOUND:
                    setAsRingtoneOrSound(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Shows the track info dialog for an item once its information has been read.
     */
    void handleDownloadResult(final AudioItem item, final DownloadResult down) {
        // Cleared first, so a configuration change from here on does not save the item and refetch
        // it.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog work is posted to the main-thread handler, since the result may be
            // delivered from another thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // call creates a new one and onPrepareDialog starts a fresh fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // A null result, or the DownloadResult.empty() value compared by reference,
                    // gives the item title alone and no server statistics.
                    if ((down != null) && (down != DownloadResult.empty())) {
                        final String separator = System.getProperty("line.separator");
                        // Example: title "Radio One" and stream title "Jazz Hour" give "Radio
                        // One", a blank line, then "Jazz Hour"; an empty stream title leaves only
                        // "Radio One".
                        trackInfoTitle = (down.getStreamTitle().length() > 0)
                                ? item.title + separator + separator + down.getStreamTitle()
                                : item.title;
                        // Any non-zero serverStatus shows the online status.
                        shoutcast = getString(down.serverStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast += separator
                                + getString(R.string.metadata_current_listeners,
                                down.currentListeners, down.uniqueListeners);
                        shoutcast += separator
                                + getString(R.string.metadata_peak_listeners,
                                down.peakListeners);
                        shoutcast += separator
                                + getString(R.string.metadata_max_listeners,
                                down.maxListeners);
                        shoutcast += separator
                                + getString(R.string.metadata_bitrate,
                                down.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Fields that stream results do not provide are emptied, so values left from a
                    // previously shown file track do not appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only when it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on whether the URI differs from lastBadHtml.
                    Analytics.trackEvent("Podcast", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * The track-info companions (MetadataShowListener, TrackInfoErrorRunnable) call these three in
     * the places where handleDownloadResult clears the fetch task, resets the scroll position and clears
     * the pending item.
     */
    void closeCurrentTrackInfo() {
        trackInfoTask = null;
    }

    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    void refreshTrackInfoViews() {
        pendingItem = null;
    }

    /**
     * Repeat mode goes to the service, to the local playlist and to shared preferences, so it
     * survives both a new playlist and a restart. A null or empty message shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The preferences file is named explicitly instead of using getPreferences, so the value
        // sits in one shared file rather than one tied to this activity; commit writes it
        // synchronously.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev295341.app794002.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
                // The toast is created once with empty text and then reused by both mode setters.
                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (statusToast != null) {
                    statusToast.setText(message);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * The shuffle mode goes to the local playlist and, when the service plays it, to the
     * service's copy. A null or empty message shows no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // isPlayingThisPlaylist also proves audioService is non-null; when the service holds the
        // very same object, this write repeats the one above.
        if (isPlayingThisPlaylist()) {
            audioService.getPlaylist().shuffleMode = shuffleMode;
        }
        if ((message != null) && (message.length() > 0)) {
            // Shares the reused toast with setRepeatMode.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            statusToast.setText(message);
            statusToast.show();
        }
    }

    /**
     * Shows a dialog box for requesting permissions.
     *
     * @param message  Message to display.
     * @param okClick  Handler for responding to OK/Cancel buttons.
     * @param cancelListener Called if dialog is cancelled.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener okClick,
                                      final DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel both call okClick, so callers tell them apart by the which argument; the
        // cancel listener covers dismissal by Back or by touching outside.
        new android.support.v7.app.AlertDialog.Builder(Podcast31764.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClick)
                .setNegativeButton(android.R.string.cancel, okClick)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and the local path that the
     * service maps it to exists on disk.
     */
    private boolean isFileCachedFor(final String url) {
        return (cacheService != null) && (url != null) && (url.length() > 0)
                && new File(cacheService.getLocalPath(url)).exists();
    }

    /**
     * A null lastBadHtml matches no URL, so every non-null URL returns true until lastBadHtml is
     * set.
     */
    private boolean isNewBadHtml(String url) {
        // Return 'true' if 'url' points to HTML that's not known to be bad.
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * Requests permission to write settings.
     *
     * @param type Permission type (which operation was being attempted)
     * @param item ID of item being manipulated.
     */
    private void requestWriteSettingsPermission(final int type, final int item) {
        // The pending values survive the trip to the system settings screen; onActivityResult
        // reads them on return and continues with the storage permission step.
        pendingPermissionType = type;
        pendingPermissionItem = item;
        final DialogInterface.OnClickListener handler =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this app's write-settings access;
                                // the package in the URI must name this app, or the wrong entry
                                // opens.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev295341.app794002"));
                                startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                                break;
                            // Cancel, and any other button, discard the pending operation.
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                handler,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Makes the service use the new playlist, keeping the current track where possible.
     */
    private void mergePlaylist(final Playlist newPlaylist) {
        // Hands a newly loaded or expanded playlist to the service while keeping the track it is
        // on. With no service or a null list, nothing happens.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds the activity's current playlist, its index is
                // left untouched and only the state is copied below.
                if (!svcPlaylist.equals((Object) playlist)) {
                    // The service is playing a different list, so it is left alone and the new
                    // list is not installed.
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item and then by URI.
                    int index = svcPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(svcPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            // Example: the service plays the item with URI "ep7.mp3", which was
                            // row 3 and is row 5 after a refresh that added two episodes at the
                            // top; the new list gets index 5.
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Not-found (-1) or out-of-range indexes leave the new list's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the playback state even when no index was carried, so menus built from
                // playlist.state match what the service is doing.
                newPlaylist.state = audioService.getState();
            }
            // Reached also when the service had no playlist at all, so the new list is installed
            // in that case too.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PODCAST;
        }
    }

    /**
     * The text is kept in a field so onSaveInstanceState can carry it across recreation.
     */
    private void setStatusText(final String statusText) {
        this.statusText = statusText;

        // playTrack and onStop clear the cached view, so it is looked up again on the next call.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Plays the row at position through the service, resuming at the position the cache service
     * stored for the URI, and binds to the service if needed.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            // The local index is moved first, so the playlist handed to the service already points
            // at the chosen row.
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The item comes from the adapter, which shows the same playlist; with no adapter or no
        // service, nothing is started.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PODCAST;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", position);
            // The value the cache service stores for the URI is sent as the start position when it
            // is 0 or more; a rewind (group 18) sets it to 0, so playback then starts from the
            // beginning.
            if (cacheService != null) {
                final int pos = cacheService.getSize(item.uri);
                if (pos >= 0) {
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", pos);
                }
            }
            startService(intent);
            // Forces setStatusText to look up the title view again on its next call.
            trackTitleView = null;

            // Tie the activity UI elements to the audio service
            if (!audioBound) {
                // The play intent itself is used for binding, so the service is bound as soon as
                // it is started.
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Starts the service that sets an item as ringtone or sound.
     *
     * @param item Item number to operate on
     * @param ringtoneType One of RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
     *        or RingtoneManager.TYPE_ALARM, depending on scope
     */
    private void setAsRingtoneOrSound(final int item, final int ringtoneType) {
        // Setting a sound needs mounted external storage; otherwise a toast names the requested
        // sound type.
        final boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(item)) {
                    audioItem = playlist.getItem(item);
                }
                if (audioItem != null) {
                    // Live streams cannot become sounds, so a toast explains this and no service
                    // is started.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Podcast31764.this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        final TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone. Only the ringtone type is
                        // refused on devices without a phone radio; notification and alarm sounds
                        // still go ahead.
                        boolean isPhone = ((telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
                        if (!isPhone && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            // Message: Unable to set ringtone - this device is not a phone
                            Toast.makeText(Podcast31764.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The work runs in SetRingtoneService, which gets the item, the asset
                            // folder and the type; its reply arrives as a broadcast for
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(Podcast31764.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    // Message: could not get selected item
                    Toast.makeText(Podcast31764.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // Tell user: no playlist
                Toast.makeText(Podcast31764.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Tell user: no external storage
            Toast.makeText(Podcast31764.this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the name for a ringtone type (used for error messages).
     */
    private String ringtoneTypeName( final int ringtoneType ) {
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException, so callers must pass one of those three.
        int resID = 0;
        switch( ringtoneType ) {
            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resID);
    }

    /**
     * Evaluates to "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Expands (refreshes) playlist.
     */
    private void expandPlaylist() {
        // Asks the playlist manager service to rebuild the list from the resource arrays. The
        // expander is handed over through the manager's static current playlist before the service
        // starts, and the answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast31764_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast31764/podcast_playlist_794002_295341_31764";
        expander.loadMode = Playlist.LoadMode.MANUAL;
        // The new list keeps the current shuffle mode, but repeat starts OFF; the receiver later
        // copies the current repeat mode onto it.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.mivorio.dev295341.app794002.Podcast31764_Episode";
        // Must happen before startService, so the manager finds this expander when it handles the
        // intent.
        Podcast31764_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31764_track_files);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31764_track_titles);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31764_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31764_track_types);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", "Podcast31764_playlist.json");
        // Asks the manager to write the expanded list to the JSON file itself, which is why the
        // EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner, or defers it until the menu exists; PLAYLIST_EXPANDED or an expanding
        // error stops it.
        startRefreshProgress();
    }

    /**
     * Points the list at the current playlist and cache service, creating the adapter only on the
     * first call. It then restores the scroll position that savePlaylistIndex stored, and runs a
     * requested refresh.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // On the first call, the adapter gets this activity as context and as both click and
        // context-menu listener.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast31764);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheDataSource(cacheService);
                }
            }
        }

        // Restores the first row saved by savePlaylistIndex; 0 is used when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A requested refresh starts track 0 only while the service is preparing, or is paused on
        // a different playlist; needsRefresh is cleared either way.
        if (needsRefresh && (playlist != null) && (audioService != null)) {
            boolean playlistsAreTheSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isPreparing() || (audioService.isPaused() && !playlistsAreTheSame)) {
                playTrack(0);
            }
            needsRefresh = false;
        }
    }

    /**
     * Gets the shuffle mode for new playlists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Priority: the local playlist's mode, then the service's mode, then SEQUENTIAL when
        // neither exists.
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, and the playlist's state and index, in this activity's
     * private preferences; refreshAdapter reads listIndex back.
     */
    private void savePlaylistIndex() {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list, is stored as row 0.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        // playlist.state is dereferenced through name(), so it must be set
                        // whenever a playlist exists.
                        ed.putString("playerState",
                                playlist.state.name());
                        ed.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds a playlist that isSamePlaylist matches to ours;
     * many actions use it to choose between commanding the service and changing the local list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API 23 the write-settings grant is checked at runtime; on older versions the manifest
     * permission is enough, so true is returned.
     */
    private boolean canWriteSettings() {
        final Context context = Podcast31764.this;
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(context);
        } else {
            return true;
        }
    }

    /**
     * If the menu already has the refresh item, its action view becomes a spinner. Otherwise the
     * flag asks onCreateOptionsMenu to start the spinner once the item exists.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshProgressShown = false;
        } else {
            // Example: when onCreate starts a refresh before the menu is built, refreshItem is
            // still null, so the flag is set and the menu shows the spinner when it inflates.
            refreshProgressShown = true;
        }
    }

    /**
     * Clears the spinner and the deferred-start flag, so a later menu rebuild does not show it
     * again.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshProgressShown = false;
    }

    /**
     * Saves the playlist to its JSON file through the manager service, handing the playlist over
     * through the static field as expandPlaylist does.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.action.SAVE", null,
                this, Podcast31764_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", "Podcast31764_playlist.json");
        Podcast31764_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts and binds to audio service.
     */
    private void bindAudioService() {
        // Binding with the START action and the player type creates the service if needed;
        // audioBinding prevents a second bind until onStop resets both flags.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Opens the episode screen for the tapped row instead of playing it.
     */
    @Override
    public void onItemClick(final int clickedItemIndex) {
        // Negative indexes, such as a row without a position, are ignored.
        if (clickedItemIndex < 0) return;
        // Fire separate activity
        Intent intent = new Intent(this, Podcast31764_Episode.class);
        // CLEAR_TOP reuses an episode screen already on the back stack instead of stacking a new
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", clickedItemIndex);
        Podcast31764_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode screen reads the playlist from the manager's static field; the launch runs
        // through AdLoader, which may show an interstitial before ActivityLauncher starts the
        // intent.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the row menu from the cache status and the service's state. Each entry's group id is
     * the action handled in onContextItemSelected, and its item id is the row. With no cache
     * service bound, only Share can appear.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int menuItemIndex) {
        if ((playlist != null) && playlist.isValidIndex(menuItemIndex)) {
            AudioItem item = playlist.getItem(menuItemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The first branch covers remote files that are not cached yet: download, cancel and
            // stream entries. The second covers local or cached items: play, delete and the
            // playback entries.
            if (cacheService != null) {
                if ((item != null) && item.isRemote() && !item.isLocalFile() && !cacheService.hasFile(item.uri)) {
                    //
                    // If file is not cached then allow downloads
                    //
                    if (downloadsEnabled) {
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. Download-and-play is also hidden while the item is
                        // streaming, though plain download stays.
                        boolean showDownload = false;
                        if (cacheService != null) {
                            final CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                            showDownload = (status != CacheItem.CacheStatus.QUEUED)
                                    && (status != CacheItem.CacheStatus.DOWNLOADING)
                                    && (status != CacheItem.CacheStatus.DOWNLOADED)
                                    && (status != CacheItem.CacheStatus.PLAYING);
                        }
                        if (showDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, menuItemIndex, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, menuItemIndex, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while a download is running.
                    final boolean showCancelDownload = (cacheService != null)
                            && (cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING);
                    if (showCancelDownload) {
                        menu.add(13, menuItemIndex, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean showStream = false;
                    if (cacheService != null) {
                        final CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                        showStream = (status != CacheItem.CacheStatus.STREAMING)
                                && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED)
                                && (status != CacheItem.CacheStatus.PLAYING);
                    }
                    if (showStream) {
                        menu.add(14, menuItemIndex, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // Pause, Stop and Rewind for the current track depend on the service playing
                    // this very playlist at this row.
                    final boolean isCurrentTrack = (audioService != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemIndex);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, menuItemIndex, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, menuItemIndex, 0,
                                R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, menuItemIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getSize(item.uri) > 0) {
                        // For rows other than the current track, Rewind appears when the cache
                        // service holds a value above 0 for the URI, which is the position
                        // playTrack would resume from.
                        menu.add(18, menuItemIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    final boolean isCurrentTrack = (audioService != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemIndex);
                    // Decides using the state stored on the playlist, which mergePlaylist copies
                    // from the service, rather than asking the service directly.
                    final AudioService.PlaybackState playbackState = playlist.state;
                    // Play is offered unless this row is the current track and is already playing.
                    if (!isCurrentTrack || (playbackState != AudioService.PlaybackState.Playing)) {
                        menu.add(15, menuItemIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, menuItemIndex, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, menuItemIndex, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        // Rewind needs a position above zero; at position 0 there is nothing to
                        // rewind.
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, menuItemIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getSize(item.uri) > 0) {
                        menu.add(18, menuItemIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache service has a local file for the URI.
                    if ((item != null) && cacheService.hasFile(item.uri)) {
                        menu.add(19, menuItemIndex, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row, with or without a cache service.
            if (shareEnabled) {
                menu.add(4, menuItemIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31764_activity_title);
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
     * Class names of possible parent activities, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker, passing a fixed string.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen. The result code is not used; the
     * grant is checked directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // With write access now granted, the pending operation continues to the storage
                // permission step, which may prompt again.
                if ((pendingPermissionType != -1) && (pendingPermissionItem != -1)) {
                    requestPermissionForType(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                // Access was not granted, so the pending operation is dropped.
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play installs this playlist in the service and starts at its current index, or
                // at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast31764");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next are service commands.
                // Otherwise only the local index moves and the list is redrawn, with no playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on getShuffleMode's
                // fallback order.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    String text = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(mode, text);
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String text = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(mode, text);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or a null
                // mode counts as OFF, so the first tap turns on ONE_TRACK.
                Playlist.RepeatMode current = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (current) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString((R.string.repeating_current_song)));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The menu item id is the row index, and the group id selects the action, as built in
        // onCreateItemContextMenu.
        final int position = item.getItemId();

        // A -1 position is left to the superclass.
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId == 6) {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        } else {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                return true;
            }
            switch (groupId) {
                // The ringtone, notification and alarm entries each need their feature flag.
                // Write-settings access is secured first, and then the storage permission, before
                // setAsRingtoneOrSound runs.
                case 1: // Set as ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionForType(PERMISSION_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, position);
                        }
                    }
                    break;
                case 2: // Set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionForType(PERMISSION_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case 3: // Set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionForType(PERMISSION_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                // The share text comes from buildTrackLabel; when that gives nothing, the
                // activity's own name fills the listening_to text.
                case 4: // Share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildTrackLabel(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppUtils.getActivityName(Podcast31764.this, defaultIconIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Podcast31764.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Podcast31764.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download and play uses the bound cache service, or when none is bound starts the
                // service with a DOWNLOAD intent carrying AUTOPLAY. The third download argument is
                // true here and false for plain download, matching that extra;
                // AudioCacheServiceReceiver starts playback when the file arrives.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Live streams and local items are skipped, since only finite
                                // remote files can be downloaded.
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast31764");
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one, nothing happens.
                case 13: // Cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Stream and Play both go through playTrack, which lets the service choose between
                // the cached file and the remote URI.
                case 14: // Stream
                case 15: // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast31764");
                    break;
                // Pause and Stop act only when the row is the current track of the playlist the
                // service is playing, so a stale menu cannot pause another podcast.
                case 16: // Pause
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                        audioService.setUseCache(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // Stop
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                        audioService.setUseCache(true);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the current track, the service seeks to 0 and the stored value is reset. For
                // other rows only the stored value is reset, which needs the cache service, so the
                // next play starts from the beginning.
                case 18: // Rewind
                    if ((audioService != null) && (playlist != null)) {
                        boolean rewound = false;
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.playerType = PLAYER_TYPE_PODCAST;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(position), 0);
                            }
                            rewound = true;
                        } else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(position), 0);
                            rewound = true;
                        }
                        // The list is redrawn only when something was rewound, so the Rewind entry
                        // and the row state refresh.
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion goes through the bound service, or through a DELETE intent when none is
                // bound; the DELETED broadcast then shows a toast.
                case 19: // Delete downloaded file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Group ids this activity does not handle go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
            // Each handled group returns true, even when a guard meant nothing was done.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the list, restores the saved track-info state, then either builds the playlist at
     * once or asks the manager service to load or expand it. It also loads the ad and records the
     * display rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast31764_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The index is looked up once per instance and used later for the share fallback text.
        if (defaultIconIndex == -1) {
            defaultIconIndex = AppUtils.getActivityIndex(this, getClass().getName());
        }

        boolean needsRecovery = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            // A saved pendingItem means a fetch was under way when the old instance went away; the
            // playlist load below then gets a max age of 0 instead of one day.
            if (pendingItem != null) {
                needsRecovery = true;
            }
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            // setStatusText is called only for a saved non-null text, because it also writes to
            // the view.
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshProgressShown = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            refreshPending = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
        }

        // needsRefresh is reset here, so a value the superclass might set does not start track 0.
        needsRefresh = false;
        // When the manager is already loading or expanding, no new request is sent; the pending
        // result arrives as a broadcast.
        if (!Podcast31764_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast31764_track_types, R.array.Podcast31764_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // Load without an age limit when track info is being restored
                long maxAgeMilliseconds = (showingTrackInfo || needsRecovery) ? 0 : 24 * 3600 * 1000L;
                Intent intent = new Intent("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.action.LOAD",
                        null, this, Podcast31764_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", "Podcast31764_playlist.json");
                intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
                startService(intent);
            } else {
                // For a list that cannot be expanded, the playlist is built at once from the four
                // resource arrays and shown without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast31764/podcast_playlist_794002_295341_31764";
                expander = expander.fromResources(this, R.array.Podcast31764_track_files,
                        R.array.Podcast31764_track_titles,
                        R.array.Podcast31764_track_descriptions,
                        R.array.Podcast31764_track_types);
                expander.loadMode = Playlist.LoadMode.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = "com.mivorio.dev295341.app794002.Podcast31764_Episode";
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are computed here; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = refreshPending = Playlist.isExpandable(this,
                        R.array.Podcast31764_track_types, R.array.Podcast31764_track_files);
            }
            // The spinner reflects an expansion already running in the manager.
            if (Podcast31764_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // The rotation is read from the default display when it exists.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialogs made here are cached by id until removeDialog; onPrepareDialog refills them each
     * time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // OK and cancel both clear the flag, so a later recreation
                                        // does not fill the dialog again.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate progress shown while onPrepareDialog's fetch runs.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( final DialogInterface dialog) {
                        // Cancelling the dialog stops the fetch and removes the dialog, so the
                        // next request builds a new one and fetches again; with no task, nothing
                        // is done.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog( id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar with its icon, or removed when shareMenuEnabled is
     * false. The refresh item stays only when refreshPending is true.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A spinner deferred by startRefreshProgress before the menu existed starts now that the
        // item is available.
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) {
                startRefreshProgress();
            }
        } else {
            // Clearing the field makes startRefreshProgress fall back to the deferred flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A fetch still running is cancelled, and references are dropped, so its later result finds
     * nothing to act on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu; items that are not handled make result false and are passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
        int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track:
                // Opening the current track needs the service to play this playlist with a valid
                // index; otherwise a toast says there is no current track.
                boolean validPlaylist = (playlist != null) && (audioService != null);
                boolean isSamePlaylist = validPlaylist && playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = (validPlaylist ? playlist.getCurrentIndex() : -1);
                if (!validPlaylist || !isSamePlaylist || (currentIndex == -1)) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent1 = new Intent(this, Podcast31764_Episode.class);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent1.putExtra("TRACK_INDEX", currentIndex);
                    Podcast31764_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent1);
                }
                break;
            case R.id.preferences:
                Intent prefsIntent = new Intent(Podcast31764.this, PodcastPreferences.class);
                startActivity(prefsIntent);
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshAdapter can
                // restore it afterwards.
                savePlaylistIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast31764");
                Analytics.trackEvent("Podcast", "Refresh", null);
                break;
            case R.id.repeat_mode_all:
                // Repeat items return false when no playlist exists, which passes them to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.share:
                String text = "";
                // While the service is active, the share text uses its now-playing text, unless
                // that is empty or the no_track placeholder, followed by the current item's URI.
                if ((audioService != null) && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without active playback, the label of the playlist's current item is used.
                    text = buildTrackLabel(playlist.getCurrentItem());
                }
                // Fallback when nothing could be built: the activity's own name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppUtils.getActivityName(Podcast31764.this, defaultIconIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            default:
                result = false;
                break;
        }
		// Returns true for handled items, and otherwise whatever the superclass returns.
		return result ? result : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so returning to the screen restores it.
        savePlaylistIndex();
        retainedForConfig = false;
    }

    /**
     * Fills the track info dialog from the trackInfo fields, and starts the fetch each time the
     * progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (v != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        v.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, server statistics, description) shows its
                    // heading, divider and text only when its string is non-empty, and otherwise
                    // hides all three with GONE.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling earlier would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // This case starts the fetch for pendingItem. Live streams go to StreamInfoTask,
            // assets to AssetInfoTask and other URIs to HtmlInfoTask, and each result ends in the
            // track info dialog.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // For live streams whose URI equals lastBadHtml, no task is run and the dialog
                    // opens with the title alone.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            final InfoTask.Listener onDone = new InfoTask.Listener() {
                                @Override public void onResult(final DownloadResult info) {
                                    handleDownloadResult(item, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(onDone);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            handleDownloadResult(item, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Handles results for file tracks: the dialog shows artist, album and year
                        // from the result, and never server statistics.
                        final InfoTask.Listener onDone = new InfoTask.Listener() {
                            @Override public void onResult(final DownloadResult info) {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTask = null;
                                pendingItem = null;

                                final String separator = System.getProperty("line.separator");

                                String title = item.title;
                                if ((info != null) && (info != DownloadResult.empty())) {
                                    String trackName = info.getStreamTitle();
                                    // The stream title is appended after a blank line unless the
                                    // item title already contains it. Example: title "Ep 5: Rain"
                                    // and stream title "Rain" stay "Ep 5: Rain".
                                    if ((trackName.length() > 0) && !title.contains(trackName)) {
                                        title += separator;
                                        title += separator;
                                        title += trackName;
                                    }
                                }
                                trackInfoTitle = title;
                                // A null result leaves artist, album and year empty; the empty
                                // result is non-null, so its own fields are used.
                                trackInfoArtist = (info != null) ? info.artist : "";
                                trackInfoAlbum = (info != null) ? info.album : "";
                                trackInfoYear = (info != null) ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(onDone);
                            trackInfoTask = task;
                            try {
                                String url = item.uri;
                                String folder = playlist.audioFolder;
                                // Asset paths are prefixed with the playlist's audio folder.
                                // Example: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3";
                                // an empty or null folder uses the URI as is.
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the dialog still opens, with the title alone.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            handleDownloadResult(item, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote and other URIs are read by HtmlInfoTask with the same
                            // completion listener.
                            HtmlInfoTask task = new HtmlInfoTask(onDone);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, a toast and an analytics event report it; nothing is
                    // fetched.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Podcast31764.this, R.string.error_null_track,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only while the service plays this playlist and it has a
        // current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                enabled = isSamePlaylist && (currentIndex != -1);
            }
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes equal the permission types. A grant runs the stored operation for the stored
     * row; every outcome clears the pending values afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted: run the pending operation
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted: run the pending operation
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted: run the pending operation
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The interstitial is reset on restart for expandable playlists only.
        if (playlistExpandable) {
            AdLoader.resetInterstitial();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is handed over for a configuration change; onPause clears the
        // mark.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

       // pendingItem is saved only while a fetch is outstanding, so onCreate recovers only then.
       if (pendingItem != null) {
          outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingItem);
       }
       outState.putString(EXTRA_LAST_BAD_7_HTML, lastBadHtml);
       outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
       // The scroll position is read from the live view only while the dialog shows; otherwise the
       // key is not written and the restore falls back to 0.
       if (showingTrackInfo && (trackInfoView != null)) {
          View scrollView = trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
             trackInfoScrollY = scrollView.getScrollY();
             outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
          }
       }
       outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
       outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
       outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
       outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
       outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
       outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, this.refreshProgressShown);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, this.refreshPending);
        outState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, this.playlistExpandable);
       outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode preference is read on each start, so a change made in PodcastPreferences
        // applies on return.
        this.playbackType = PodcastPreferences.getPlayMode(this);

        // Both services are bound on every start, since onStop unbinds them; their connection
        // callbacks then reconcile the playlist and start a cache sync.
        bindAudioService();
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null; onStop unregisters and clears
        // them, so a start-stop pair never registers one twice.
        if (cacheReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, intentFilter);
            }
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app794002.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding and would write the file itself.
        if (playlistExpandable) {
            if (!Podcast31764_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before unbinding, so it stops between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds also while a bind is still pending, so the connection does not linger after the
        // screen stops.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        // The adapter is detached from the cache service before the service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheDataSource(null);
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are dropped and the spinner is stopped; the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int value) {
        // -1 means no colour was found, so the previous toolbar colour is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Layout used for this screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Response handler for set-ringtone or set-sound broadcasts
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final boolean ringtoneSet = "com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!ringtoneSet) {
                final boolean error = "com.mivorio.dev295341.app794002.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Response handler for playlist broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        /**
         * Receives load, expand and error results from the playlist manager; the new playlist is
         * taken from the manager's static current playlist, not from the intent.
         */
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service plays the
                // old list or has no playlist at all, and false when no service is bound.
                boolean isPlayingSamePlaylist =
                        (audioService != null) && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast31764_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The loaded list comes through the manager's static current playlist rather
                    // than the intent. It keeps the current repeat and shuffle selections before
                    // it is merged into the service.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    // A loaded list is saved back, unlike an expanded one, which the manager
                    // already saves after expanding.
                    savePlaylist();
                    // The service gets the new list again after mergePlaylist; this also covers a
                    // service that had no playlist.
                    if (isPlayingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load a list, one is rebuilt from the resources by
                // expanding.
                expandPlaylist();
            } else if ("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save, and the spinner is stopped afterwards.
                boolean isPlayingSamePlaylist =
                        (audioService != null) && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast31764_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    if (isPlayingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev295341.app794002.Podcast31764.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status name is turned into a PlaylistStatus with valueOf, which throws
                    // IllegalArgumentException for an unknown name.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        // Only an expanding error stops the spinner, because only expanding starts
                        // it.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: redraws rows on status changes, starts playback for
     * autoplay downloads, and reports deletions and errors.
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
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // When an autoplay download completes, or was already cached, for a URI in this
                // playlist, the service plays that row and is bound so the UI follows it.
                String uriString = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if ((uriString != null) && (uriString.length() > 0)) {
                    int index = (playlist != null) ? playlist.indexOfUri(uriString) : -1;
                    if ((index != -1)
                            && intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = PLAYER_TYPE_PODCAST;
                            audioService.setUseCache(true);
                        }
                        Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
                                Podcast31764.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
                        startService(playIntent);
                        // Binding after startService lets the activity attach to the service it
                        // just started.
                        bindAudioService();
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action)) {
                String uriString = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if ((uriString != null) && (uriString.length() > 0)) {
                    // The toast appears only for URIs in this playlist, so deletions made from
                    // other screens stay silent.
                    if ((playlist != null) && (playlist.indexOfUri(uriString) != -1)) {
                        // Message: downloaded file deleted
                        Toast.makeText(Podcast31764.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
                // Only the load of this activity's cache file restarts the sync, and redraws the
                // rows.
                if ((filename != null) && (filename.equals("Podcast31764_cache.dat"))) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast31764.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        /**
         * Reacts to audio service broadcasts that concern this playlist.
         */
        @Override public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // Ignore messages if not for this playlist
            if( !isPlayingThisPlaylist() ) {
                return;
            }

            // A state change redraws every row so playing and paused markers update.
            if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is set.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatTime(pos));
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Executes a cache sync operation in the background.
     */
    final class CacheSyncTask extends AsyncTask<Void, Object, Boolean> {
        public CacheSyncTask() {
            super();
        }
        /**
         * Reconciles cache entries with disk and playback: marks lost files, restarts queued
         * downloads and sets the status of the track being played. It returns true when anything
         * changed.
         */
        @Override
        protected final Boolean doInBackground(final Void... params) {
            // Read once, so a replacement on the UI thread does not affect this run.
            final Playlist playlist = Podcast31764.this.playlist;
            final AudioService audioService = Podcast31764.this.audioService;
            final AudioCacheService cacheService = Podcast31764.this.cacheService;
            boolean result = false;
            if ((playlist != null) && (cacheService != null)) {
                // Files are checked only when storage is readable; otherwise every downloaded
                // entry is marked as having no file.
                final boolean deleteFiles = StorageUtils.isExternalStorageReadable();
                // Queued downloads restart only when external storage is available.
                final boolean resumeStalledDownloads = StorageUtils.isExternalStorageAvailable();
                if (audioService != null) {
                    final boolean sameAsServicePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // The service's current item is used only when it plays this playlist;
                    // otherwise the empty item stands in for it.
                    final AudioItem currentItem =
                            sameAsServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    // Unpin unused entries
                    final int count = playlist.size();
                    // The loop ends early once the task is cancelled, for example when a newer
                    // sync replaces it.
                    for (int entry = 0; (entry < count) && !isCancelled(); ++entry) {
                        AudioItem item = playlist.getItem(entry);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.contains(url)) {
                                final CacheItem cacheItem = cacheService.getItem(url);
                                // Example: an entry marked downloaded whose file was removed
                                // outside the app has its has-file mark cleared, and the row then
                                // shows it as not cached.
                                if (cacheItem.downloaded &&
                                        (!deleteFiles || !isFileCachedFor(url))) {
                                    cacheService.setHasFile(url, false);
                                    result = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads of remote, non-live items are restarted,
                                // because a queue entry may have stalled when its download
                                // stopped.
                                if (resumeStalledDownloads && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING)
                                        || (status == CacheItem.CacheStatus.STREAMING)) {
                                    // Play or stream markers on any item other than the service's
                                    // current one become STOPPED.
                                    if (!sameAsServicePlaylist || !isCurrentItem) {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current item's status mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged otherwise.
                            if (sameAsServicePlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Unpin unused entries
                    final int count = playlist.size();
                    // Without a service, only file presence is checked; playback statuses are left
                    // as they are.
                    for (int entry = 0; (entry < count) && !isCancelled(); ++entry) {
                        AudioItem item = playlist.getItem(entry);
                        if (item != null) {
                            final String url = item.uri;
                            if (cacheService.contains(url) && cacheService.getItem(url).downloaded
                                    && (!deleteFiles || !isFileCachedFor(url))) {
                                cacheService.setHasFile(url, false);
                                result = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                if (cacheService == null) {
                }
            }
            // True only when at least one entry was changed, which onPostExecute uses to decide
            // whether to redraw.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // The redraw is skipped when cancelled, when nothing changed, or when the list view is
            // gone.
            if (!isCancelled() && result &&(recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
