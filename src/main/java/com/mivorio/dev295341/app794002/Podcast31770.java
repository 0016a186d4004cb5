/*
 * Shows one podcast's episode list and lets the user play, stream, download, rewind, delete, share
 * or inspect each episode. The list is either built at once from string-array resources or, when
 * those resources make it expandable, requested from Podcast31770_PlaylistManager, which loads,
 * expands and saves it as a JSON file and answers with broadcasts. onStart binds AudioService and
 * AudioCacheService and registers four receivers, and onStop saves the list, cancels the cache
 * sync, unbinds and unregisters, so service-driven updates arrive only between those two calls.
 * CacheSyncTask lines cache entries up with disk and player, and track-info fetches return through
 * showTrackInfo.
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
 * The activity is itself the click, item-click and context-menu listener: refreshList passes this
 * three times to the PlaylistAdapter it creates, so row taps land in onItemClick and
 * onCreateItemContextMenu, and the transport buttons land in onClick.
 */
public class Podcast31770
        extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener, View.OnClickListener, PlaylistAdapter.ContextMenuListener  {

    /**
     * Static, so it is shared by every instance of this activity. When false,
     * onCreateItemContextMenu leaves out the Download and Download-and-play entries for remote
     * episodes, while the cancel, stream and playback entries still appear.
     */
    private static boolean downloadEnabled = true;
    /**
     * A single static helper shared by all instances; isParentReachable asks it whether this
     * activity reaches the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
     */
    private boolean configRetained;
    /**
     * Tells onCreateOptionsMenu to keep the refresh item. onCreate sets it when the playlist is
     * expandable, and it is saved and restored across recreation under "NeedRefreshAction".
     */
    private boolean refreshActionPending;
    /**
     * Records a request to show the refresh spinner that arrived before the options menu existed.
     * startRefreshProgress sets it when refreshMenuItem is still null, and onCreateOptionsMenu
     * replays the spinner once the item is found.
     */
    private boolean refreshProgressPending;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that menu removes
     * it. startRefreshProgress and stopRefreshProgress treat null as "no menu yet".
     */
    private MenuItem refreshMenuItem;
    /**
     * Filled from the binder in audioConnection and cleared in onDestroy. Most player actions
     * check it for null and then do nothing, so taps made before the bind completes have no
     * effect.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * May be swapped for the service's own Playlist object when both describe the same list (see
     * audioConnection). After the swap, index and state changes made by the service show directly
     * in this list.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * -1 means not yet resolved. onCreate looks it up once through AppUtils.getActivityIndex, and
     * the share actions use it to name the activity.
     */
    int themeId = -1;
    private int toolbarColor;
    private String statusText;

    /**
     * Both pending fields use -1 for "nothing pending". They carry the menu group and item index
     * across the permission dialog, the system write-settings screen and the permission callback,
     * and every exit path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    private boolean shareEnabled = true;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * These three flags start false and nothing in this class sets them, so the ringtone,
     * notification and alarm menu cases only act when a flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * A single Toast is reused so that quick repeated mode changes replace the text on screen
     * instead of queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * When true, the next refreshList or audio-service connection starts track 0 and then clears
     * the flag. onCreate sets it to false.
     */
    private boolean needsRefresh;
    /**
     * Whether the resources describe a list that must be loaded and expanded by the playlist
     * manager instead of being built in place. It decides whether onStop saves the list and
     * whether onRestart resets the interstitial.
     */
    private boolean playlistExpandable;
    private int defaultColor = -536870913;
    private int defaultTitleColor = -536870913;
    /**
     * Filled by cacheConnection and cleared when that connection is lost. The adapter uses it as
     * its cache data source, and the context menu hides all per-track actions while it is null.
     */
    private AudioCacheService cacheService;

    /**
     * "Requested" is set when bindService is called and "bound" when the connection arrives.
     * onStop unbinds when either is true, because a bindService call must be matched by an unbind
     * even if the connection was never made. Without the requested flag, onStart could bind a
     * second time.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Same bound/requested pairing as the audio flags, used for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheIndex cacheItemList;
    /**
     * Holds at most one running sync. Each place that starts a new one cancels the previous task
     * first, and onStop cancels it and sets the field to null.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * GETTING_TRACK_INFO is the progress dialog shown while the fetch runs, and SHOW_TRACK_INFO is
     * the result.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context-menu group ids. Each menu entry carries one of these as its group and the track
     * index as its item id. Ids 1, 2 and 3 are also reused as permission request codes in
     * requestStoragePermissionThenSet and onRequestPermissionsResult.
     */
    private static final int MENU_SET_AS_RINGTONE_GROUP = 1;
    private static final int MENU_SET_AS_NOTIFICATION_GROUP = 2;
    private static final int MENU_SET_AS_ALARM_GROUP = 3;
    private static final int MENU_SHARE_GROUP = 4;
    private static final int MENU_SHOW_DESCRIPTION_GROUP = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int MENU_DOWNLOAD_GROUP = 12;
    private static final int MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int MENU_STREAM_GROUP = 14;
    private static final int MENU_PLAY_GROUP = 15;
    private static final int MENU_PAUSE_GROUP = 16;
    private static final int MENU_STOP_GROUP = 17;
    private static final int MENU_REWIND_GROUP = 18;
    private static final int MENU_DELETE_GROUP = 19;
    /**
     * Vertical offset of the track-info ScrollView. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog applies it again after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose track info is being fetched. It is saved as a Parcelable, so a recreated
     * activity still knows it. When restored non-null, onCreate treats the info dialog as showing
     * when it chooses the playlist's max age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and it is set to null once a result reaches showTrackInfo.
     */
    InfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch returned nothing. isHtmlChanged compares
     * against it so the same stream is not fetched again, and it survives recreation under
     * "LastBad7Html". Declared volatile because it is written from a fetch callback and read
     * elsewhere.
     */
    volatile String lastBadHtml;
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     * showTrackInfo and the error paths use it to touch dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display as of onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Receives the result of every track-info fetch. It clears the task and pending item at once,
     * then posts the dialog work to the main thread, because the callback may not run there. The
     * posted runnable closes the progress dialog, fills the trackInfo fields and opens
     * SHOW_TRACK_INFO, whose views onPrepareDialog then fills.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        // The dialog calls below must run on the main thread, so they are posted instead of being
        // run directly in the callback.
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(GETTING_TRACK_INFO);
                String shoutcastInfo;
                // A missing or empty result shows only the item title. The empty shoutcast text
                // makes onPrepareDialog hide that whole section.
                if (result == null || result == DownloadResult.empty()) {
                    trackInfoTitle = item.title;
                    shoutcastInfo = "";
                } else {
                    // Example: item title "Episode 4" with stream title "Live Mix" gives "Episode
                    // 4", a blank line, then "Live Mix". An empty stream title leaves only the
                    // item title.
                    final String NL = System.getProperty("line.separator");
                    if (result.getStreamTitle().length() > 0) {
                        trackInfoTitle = item.title + NL + NL + result.getStreamTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Builds five lines: online or offline (any nonzero serverStatus counts as
                    // online), current and unique listeners, peak, maximum and bitrate, each
                    // filled from the result's fields through a format string.
                    shoutcastInfo = getString(result.serverStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + NL +
                            getString(R.string.metadata_current_listeners, result.currentListeners,
                                    result.uniqueListeners) + NL +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + NL +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + NL +
                            getString(R.string.metadata_bitrate, result.bitrate);
                }
                trackInfoShoutcast = shoutcastInfo;
                // No fetch path here fills artist, album or year, so all three are blanked and
                // their dialog sections are hidden.
                trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                trackInfoDescription = item.description;
                // A new result always opens at the top of the scroll view. Only a restored dialog
                // keeps a saved offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(SHOW_TRACK_INFO);
                // The label depends on the same check that decided whether to fetch. After a
                // failed live-stream fetch, lastBadHtml equals the item URI, so the event reads
                // "Invalid 7.html".
                Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info",
                        isHtmlChanged(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    /**
     * The steps of showTrackInfo the track-info companions take themselves: the fetch is over,
     * the dialog opens scrolled to the top, and no item is pending any more.
     */
    static void clearPendingTrackInfo(Podcast31770 activity) {
        activity.trackInfoTask = null;
    }

    /**
     * Only the saved offset is reset here. The dialog's views are bound again in onPrepareDialog
     * the next time it is shown.
     */
    static void refreshTrackInfoViews(Podcast31770 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void prepareTrackInfoDialog(Podcast31770 activity) {
        activity.pendingTrackItem = null;
    }

    /**
     * True from showTrackInfo until the info dialog's OK button or cancel clears it. It is saved
     * and restored, and onPrepareDialog fills the info views only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * True for any non-null URL other than the last one that failed. A null URL gives false, so a
     * live stream with no URI is shown at once without a fetch.
     */
    private boolean isHtmlChanged(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Applies the mode to the service first, then to the local list, then stores the enum name
     * under "REPEAT_MODE". The shared preferences file is fixed by name, unlike the getPreferences
     * file used for the list position. commit() writes synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app794002.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // The toast is created once with empty text and reused, so each call only swaps
                // the text and shows it again.
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist and, when the service plays this playlist, to the
     * service's copy. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) playlist.shuffleMode = mode;
        // isPlayingThisPlaylist already proves audioService non-null, so dereferencing it here is
        // safe from a null pointer. A service playing another list keeps its own shuffle mode.
        if (isPlayingThisPlaylist()) audioService.getPlaylist().shuffleMode = mode;
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds and lower-cases "Podcast_event", giving "podcast_event".
     */
    private static String getAnalyticsEvent() {
        return ("Podcast" + "_event").toLowerCase();
    }

    /**
     * Keeps the text so onSaveInstanceState can store it and onCreate can show it again. The title
     * view is looked up lazily because playTrack and onStop drop the cached reference.
     */
    private void showStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(statusText);
    }

    /**
     * Starts playback at the given index through the audio service. The current index moves even
     * if no service is bound, but nothing plays unless the adapter returns an item and
     * audioService is set. If the service is not yet bound, it is also bound, so its updates start
     * flowing.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        AudioItem item = null;
        // recyclerView is assigned in onCreate before any path here can run. The item is taken
        // from the adapter, which onServiceConnected and the playlist receiver keep pointing at
        // the current list.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // The service gets this list, a player type of 2 and cache use before the PLAY
                // intent, so the intent's index refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", index);
                if (cacheService != null) {
                    // The cache service's stored size for the URI is passed as the resume
                    // position. Example: a stored value of 42000 puts SEEK_TO 42000 in the intent.
                    // A negative value adds no extra, and 0 is still passed, so a rewound track
                    // starts at 0.
                    int pos = cacheService.getSize(item.uri);
                    if (pos >= 0) intent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", pos);
                }
                // The service is started before being bound, so it is not tied to this activity's
                // binding alone.
                startService(intent);
                trackTitleView = null;
                // Binds only when no connection exists. audioBindRequested is set first so onStop
                // knows to unbind even if the connection never arrives.
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Hands one episode to SetRingtoneService as a ringtone, notification or alarm sound. The
     * checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, not a live stream, and a ringtone only on a device with a phone. Each failure shows
     * its own long toast and sends nothing.
     */
    private void setAudioAsSound(int index, final int type) {
        boolean ok = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (ok) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A null TelephonyManager counts as a phone. A device reporting
                        // PHONE_TYPE_NONE may still set notification and alarm sounds, but not a
                        // ringtone.
                        boolean connectedToPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (connectedToPhone || type != RingtoneManager.TYPE_RINGTONE) {
                            // The service gets the item itself, the playlist's audio folder and
                            // the RingtoneManager type.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.audioFolder);
                            intent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String soundTypeName(final int type) {
        final int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * The names come from the activity_000_classes string array, so they are set in resources
     * rather than in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        final String[] array = getResources().getStringArray(R.array.activity_000_classes);
        return array;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31770_activity_title);
    }

    /**
     * Delegates to the shared static helper, passing "material" as the name to check.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Starts a fresh expansion of the playlist by the playlist manager. The template carries the
     * list id, manual load, the current shuffle mode, repeat off and the episode activity name.
     * The intent carries only resource ids and the file name. The answer comes back as
     * PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both stop the spinner shown at
     * the end.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast31770_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast31770/podcast_playlist_794002_295341_31770";
        expander.loadMode = Playlist.LoadMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.mivorio.dev295341.app794002.Podcast31770_Episode";
        // The template goes through the manager's static slot before the service starts, because
        // the intent holds only resource ids, not the built list.
        Podcast31770_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast31770_track_files);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast31770_track_titles);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast31770_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast31770_track_types);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", "Podcast31770_playlist.json");
        // Tells the manager to write the expanded list to the JSON file itself. This is why the
        // PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Points the list at the current playlist and cache source, restores the saved scroll
     * position, and on a pending refresh starts track 0. It does nothing before onCreate has found
     * the RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The first call creates the adapter with this activity as all three listeners and with
        // the current cacheService, which may still be null. cacheConnection supplies the cache
        // service later.
        if (adapter == null) recyclerView.setAdapter(new PlaylistAdapter(this, this,
                this, playlist, cacheService, R.layout.podcast_list_row_podcast31770));
        else {
            // Later calls reuse the adapter and only swap its data, so row views and the scroll
            // state survive.
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                playlistAdapter.setPlaylist(playlist);
                if (cacheService != null)
                    playlistAdapter.setCacheDataSource(cacheService);
            }
        }
        // Reads the per-activity file that saveListPosition writes, so the list reopens on the
        // first row that was fully visible. The default is 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(pos);
        }
        if (needsRefresh && playlist != null && audioService != null) {
            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so track 0 starts when the service is stopped, or when it
            // is paused on some other list. A service paused on this same list is left alone.
            if (audioService.isStopped() ||
                    audioService.isPaused() && !playing)
                playTrack(0);
            needsRefresh = false;
        }
    }

    /**
     * The playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final Playlist.ShuffleMode ShuffleMode = null;
        if (ShuffleMode == null) {
            if (playlist != null) return playlist.shuffleMode;
            if (audioService != null) return audioService.getShuffleMode();
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return ShuffleMode;
    }

    /**
     * Writes the first fully visible row, the playback state's name and the current index to the
     * per-activity preferences. Without a layout manager nothing is written.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as with an empty list or no fully visible row, is stored as 0 so
            // refreshList scrolls to the top.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) firstVisiblePosition = 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A true result also proves audioService and playlist non-null, and several callers
     * dereference audioService right after it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * On connect the activity and the service settle which Playlist object they share. An empty
     * service takes this list, a service holding the same list hands over its own object, and a
     * service on another list is left alone. In every case a new CacheSyncTask then runs and the
     * options menu is rebuilt.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder, and the service instance is read from its
            // reference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing to play, so it adopts this list with player type 2 and
                // cache use.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's object means index and state changes the service
                    // makes appear in this list without copying. The adapter is pointed at the
                    // same object.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    final Object adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // The old sync is cancelled before a new one starts, so at most one task walks the
                // list. The new task sees the service just bound.
                if (cacheSyncTask != null) cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) cacheSyncTask.execute();
                // A refresh queued before the service was bound is carried out now.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
            // Rebuilding the menu re-runs onPrepareOptionsMenu, which can only show "go to current
            // track" once a service exists.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. audioService keeps its reference, and
            // audioBindRequested stays set, so onStop still unbinds.
            audioBound = false;
        }
    };

    /**
     * On connect the cache service is switched to this podcast's cache file before anything else
     * reads from it. Then the service is told to use the cache if it plays this list, the adapter
     * gets the data source, and a new sync runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Switching comes first so every lookup below and in the adapter reads this podcast's
            // entries.
            cacheService.switchCacheFile("Podcast31770_cache.dat");
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            // The adapter starts reading download and position state from the service from now on.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                playlistAdapter.setCacheDataSource(cacheService);
            }
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Every cache reference is dropped, and the adapter's source is cleared so rows stop
            // querying a service that has gone.
            cacheBound = false;
            cacheItemList = null;
            cacheService = null;
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                playlistAdapter.setCacheDataSource(null);
            }
        }
    };

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Runs on a worker thread on copies of the activity's fields taken at the start. The loop
         * stops early once the task is cancelled, which onStop does. It returns true when any cache
         * entry changed, so the list is redrawn.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            // The fields are read once into locals, so the loop keeps using the same objects even
            // if the main thread replaces them while it runs.
            final Playlist playlist = Podcast31770.this.playlist;
            final AudioCacheService cacheService = Podcast31770.this.cacheService;
            final AudioService audioService = Podcast31770.this.audioService;
            boolean create = false;
            if (playlist != null && cacheService != null) {
                // Readable storage is enough to check whether a downloaded file still exists,
                // while resuming a queued download needs writable, available storage.
                boolean storageOk = StorageUtils.isExternalStorageReadable();
                boolean downloadOk = StorageUtils.isExternalStorageAvailable();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem item;
                    // When the service plays another list, an empty item is used, so no entry of
                    // this list counts as the current track.
                    if (playingThisPlaylist) item = audioService.getCurrentItem();
                    else item = AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(item);
                            if (cacheService.contains(filename)) {
                                CacheItem cacheItem = cacheService.getItem(filename);
                                // An entry marked downloaded whose local file is gone is marked as
                                // having no file. Example: a deleted file turns the row back into
                                // a remote episode the next time the list is drawn.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = storageOk && cacheService != null
                                            && filename != null && filename.length() > 0
                                            && new File(cacheService.getLocalPath(filename)).exists();
                                    if (!fileExists) {
                                        cacheService.setHasFile(filename, false);
                                        create = true;
                                    }
                                }
                                // Any non-empty, valid status the cache holds is handled in the
                                // checks that follow.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // A queued remote, non-live episode is requested again with the
                                // same arguments the plain Download menu entry uses. Nothing is
                                // queued while storage is unavailable.
                                if (downloadOk && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING mark left on a track that is not the
                                    // service's current one is reset to STOPPED.
                                    cacheService.setStatus(filename, CacheItem.CacheStatus.STOPPED);
                                    create = true;
                                }
                            }
                            // For the service's current track, the status is written from the
                            // player: STREAMING or PLAYING while it plays, PAUSED while it is
                            // paused, and unchanged otherwise. This happens whether or not the
                            // cache already had an entry for it.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(filename, CacheItem.CacheStatus.STREAMING);
                                        create = true;
                                    } else {
                                        cacheService.setStatus(filename, CacheItem.CacheStatus.PLAYING);
                                        create = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(filename, CacheItem.CacheStatus.PAUSED);
                                    create = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded-file check runs.
                    // Player-related statuses are left as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            if (cacheService.contains(filename)) {
                                CacheItem cacheItem = cacheService.getItem(filename);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = storageOk && cacheService != null
                                            && filename != null && filename.length() > 0
                                            && new File(cacheService.getLocalPath(filename)).exists();
                                    if (!fileExists) {
                                        cacheService.setHasFile(filename, false);
                                        create = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            // True as soon as any entry was changed, even once.
            return create;
        }

        @Override
        protected void onPostExecute(final Boolean cacheChanged) {
            if (!isCancelled() && cacheChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Updates the seek bar and elapsed-time text from the service position. It re-posts itself
     * every 1000 ms only while the service reports playing, so it stops on pause or stop, or once
     * onStop has set seekBar to null.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means the service has none. The bar is given -1 and the text
                // shows "0:00", instead of a formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(pos);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText("0:00");
                }
                // Posting on the seek bar itself keeps the next tick on the UI thread and ties it
                // to that view.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunner, 1000);
            }
        }
    };

    /**
     * Each run flips the elapsed-time view between visible and invisible. Because timeVisible
     * starts false, the first run hides it and the second shows it again. The timing comes from
     * BlinkTimer.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            final TextView view = currentTimeView;
            if (view != null) {
                view.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reacts to player broadcasts only while the service plays this activity's list. State changes
     * redraw every row, position changes move the seek bar and time text, and errors replace the
     * track title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another list are dropped before any action is read, so a second
            // podcast screen cannot move this seek bar.
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0, so a broadcast without it rewinds the bar to
                // the start.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatTime(pos));
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action)) {
                // A null message leaves the current status text in place.
                final String message = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                if (message != null) showStatusText(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev295341.app794002.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces the current one
     * and keeps the current repeat and shuffle selections. A missing stored list starts an
     * expansion. An expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the list is replaced, because afterwards the comparison would be
                // against the new list. A service with no playlist also counts as current.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Each arriving list keeps the current repeat and shuffle selections, whatever the
                // stored list held.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through its static slot, not through the
                // broadcast. A null slot leaves everything unchanged.
                Playlist loadedPlaylist = Podcast31770_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A list that came from the file is written back straight away, through the
                    // same static slot.
                    savePlaylist();
                    // audioService is non-null here, because isCurrentPlaylist can only be true
                    // when it is.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The manager could not supply a stored list, so a fresh expansion from resources
                // is started and its spinner shown.
                expandPlaylist();
            } else if ("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as for a loaded list, without savePlaylist, because the expand
                // request already asked the manager to save after expanding.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast31770_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stops the spinner even when the slot held no list.
                stopRefreshProgress();
            } else if ("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name. valueOf throws IllegalArgumentException for
                // a name PlaylistStatus does not define.
                String statusName = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        // Only an expansion error needs the spinner stopped. Load and save errors
                        // leave the screen unchanged.
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to the cache service. Status changes redraw the list, finished or already-cached
     * downloads may start playback, deletions of this list's episodes are announced, a reload of
     * this podcast's cache file triggers a new sync, and errors are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Example: with AUTOPLAY true and the URI found at index 3, the service gets this
                // list and a PLAY intent with TRACK_INDEX 3. A URI not in this list, or AUTOPLAY
                // false, does nothing.
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int position = -1;
                    if (playlist != null) position = playlist.indexOfUri(uri);
                    if (position != -1) {
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                        if (autoplay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }
                            // The PLAY intent names AudioService directly, so it works even before
                            // audioService is bound.
                            final Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
                                    Podcast31770.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                            startService(playIntent);
                            // Binds the service if no bind is pending, so its broadcasts and state
                            // reach this activity.
                            startAndBindAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only for URIs in this list, so deletions made for other lists
                // pass silently.
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null
                            && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast31770.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action)) {
                // Broadcasts naming any other cache file are ignored. For this podcast's file, a
                // new sync replaces the running one and the list is redrawn at once.
                String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
                if (filename != null && filename.equals("Podcast31770_cache.dat")) {
                    if (cacheSyncTask != null) cacheSyncTask.cancel(true);
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) cacheSyncTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or missing messages show nothing.
                String message = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast31770.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Saves the track-info fields, the pending fetch item, the last failed stream, the refresh
     * flags and the status text, so onCreate can rebuild the same screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Storing the item lets onCreate restore pendingTrackItem after recreation, and a restored
        // item also makes onCreate use a max age of 0.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view only while the dialog shows and its view exists.
        // Otherwise the key is not written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Stored so a spinner requested before the menu existed is still shown after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Finds the list, restores saved state, then chooses where the playlist comes from. If the
     * manager is not already busy, an expandable list is requested with LOAD, and any other list
     * is built from resources at once. If the manager is busy, only the flags are set and the
     * spinner is shown while it expands. Then volume keys, the ad and the display rotation are set
     * up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast31770_activity_title);
        // The layout must provide R.id.recycler, because later code calls methods on recyclerView
        // without checking for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up only once, while themeId is still -1.
        if (themeId == -1) themeId = AppUtils.getActivityIndex(this, getClass().getName());
        // A local flag used only to choose the max age. It also counts a fetch that was still
        // pending, while the field keeps only the saved dialog state.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo |= pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored text through the title view straight away.
            if (statusText != null) showStatusText(statusText);
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsRefresh = false;
        // When the manager is already loading for this activity, a second LOAD is not sent. The
        // running job's broadcast will deliver the list.
        if (!Podcast31770_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast31770_track_types, R.array.Podcast31770_track_files);
            if (playlistExpandable) {
                // Keeps the refresh item in the options menu for expandable lists.
                refreshActionPending = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day. While track info is
                // showing or pending, 0 is passed instead.
                long maxAge = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo) maxAge = 0;
                Intent intent = new Intent("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager.action.LOAD",
                        null, this, Podcast31770_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME",
                        "Podcast31770_playlist.json");
                intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays, with the same id, load mode and episode activity as the expansion
                // template, and shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast31770/podcast_playlist_794002_295341_31770";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Podcast31770_track_files, R.array.Podcast31770_track_titles,
                        R.array.Podcast31770_track_descriptions, R.array.Podcast31770_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.activityClassName = "com.mivorio.dev295341.app794002.Podcast31770_Episode";
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Only on a fresh start. On recreation, the restored refresh and expandable flags are
            // kept.
            if (savedInstanceState == null) {
                refreshActionPending = Playlist.isExpandable(this,
                        R.array.Podcast31770_track_types, R.array.Podcast31770_track_files);
                playlistExpandable = refreshActionPending;
            }
            // An expansion already under way shows the spinner, or marks it pending until the menu
            // exists.
            if (Podcast31770_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream on this screen, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer);
        // The window service's default display gives the rotation kept in displayRotation.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
    }

    /**
     * The inflated info layout is kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll position.
     */
    private View trackInfoView;

    /**
     * Builds the two managed dialogs. The info dialog's OK button and cancel both clear
     * showingTrackInfo, so it is not shown again after recreation. The progress dialog's cancel
     * stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            // This case returns the dialog directly, so it never reaches the break and the shared
            // return below.
            case SHOW_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Without this the flag would stay true, and the next recreation
                                // would reopen a dialog the user had closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            // An indeterminate spinner stays up until showTrackInfo or an error path removes it.
            case GETTING_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel with no running task leaves the dialog to close by itself.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog, not dismiss, drops the managed instance, so the next
                            // showDialog rebuilds it and onPrepareDialog starts a new fetch.
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog and starts the metadata fetch for the progress dialog. Both run each
     * time showDialog is called for that id, so the fetch restarts on every show.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case SHOW_TRACK_INFO: {
                // Views are filled only while the dialog is meant to be showing, so a stale dialog
                // keeps its old text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // A null or empty title shows the track_has_no_title string instead.
                    if (titleView != null)
                        titleView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0
                                ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each of the five sections follows the same rule: heading, divider and text
                    // become VISIBLE when the text is non-empty and GONE otherwise, so empty
                    // sections take no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved offset is applied only when a description is present.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until after layout. Before layout the
                                // ScrollView has no content height, so the offset would not take
                                // effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Chooses how to fetch metadata for the pending item. Live streams use StreamInfoTask,
            // bundled assets use AssetInfoTask on the asset's file descriptor, and anything else
            // uses HtmlInfoTask. Every path ends in showTrackInfo or in an error toast that
            // removes the progress dialog.
            case GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // A live stream whose URI already failed skips the network and is shown at
                    // once with an empty result.
                    if (item.type.isLiveStream()) {
                        if (isHtmlChanged(item.uri)) {
                            pendingTrackItem = item;
                            final InfoTask.Listener callback = new InfoTask.Listener() {
                                @Override
                                public void onResult(final DownloadResult result) {
                                    // An empty reply marks the stream's URI, so later requests for
                                    // it skip the fetch.
                                    if (result == null || result == DownloadResult.empty()) {
                                        lastBadHtml = item.uri;
                                        showTrackInfo(item, DownloadResult.empty());
                                    } else {
                                        showTrackInfo(item, result);
                                    }
                                }
                            };
                            // The task is stored before it runs, so cancelling the progress dialog
                            // can stop it.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        // Non-stream items always fetch. There is no earlier-failure check for
                        // them.
                        pendingTrackItem = item;
                        final InfoTask.Listener callback = new InfoTask.Listener() {
                            @Override
                            public void onResult(final DownloadResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetName = item.uri;
                                String playlistFolder = playlist.audioFolder;
                                // Example: folder "audio" and URI "ep1.mp3" give the asset path
                                // "audio/ep1.mp3". A null or empty folder uses the URI as it is.
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetName = playlistFolder + "/" + assetName;
                                }
                                // openFd throws IOException, for example when no asset has that
                                // path, which leads to the catch below.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                // On failure the fetch state is cleared at once, and the dialog
                                // removal and toast are posted to the main thread, as
                                // showTrackInfo does.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO);
                                        Toast.makeText(Podcast31770.this,
                                                R.string.error_unable_to_get_track_info,
                                                Toast.LENGTH_LONG).show();
                                        Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info",
                                                "Error (Could Not Open Asset: " + item.uri + ")");
                                    }
                                });
                            }
                        } else {
                            HtmlInfoTask task = new HtmlInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item there is nothing to fetch, so the progress dialog is removed
                    // and an error toast shown.
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO);
                            Toast.makeText(Podcast31770.this,
                                    R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                    Analytics.trackEvent(getActivityTypeForAnalytics(),
                            "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Loads the ad again into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer);
    }

    /**
     * Handles the transport buttons. Play, pause and stop need a bound service. Previous and next
     * go to the service when it plays this list, and otherwise only move this list's index and
     * redraw the rows. The shuffle and repeat indicators cycle their modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this list to the service and starts it at the list's current index, or at
            // 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast31770");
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
                // When the service plays this list, the service moves the track. Otherwise the
                // selection moves locally without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Only the highlighted row changes, so the whole list is redrawn.
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL turns into SHUFFLE, and any other mode turns into SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves from the playlist's current mode to the next one.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null) mode = playlist.repeatMode;
                // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing
                // list or mode counts as OFF, so the first tap selects ONE_TRACK.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Swaps the refresh item for the progress layout when the item exists. Otherwise it records
     * the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        final MenuItem refreshItem = refreshMenuItem;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshProgressPending = false;
        } else refreshProgressPending = true;
    }

    /**
     * Clearing the action view brings back the plain refresh icon. The pending flag is cleared
     * even without a menu, so an earlier request is not replayed later.
     */
    private void stopRefreshProgress() {
        final MenuItem refreshItem = refreshMenuItem;
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        refreshProgressPending = false;
    }

    /**
     * The caller's second argument is the track index from the context menu, and it is passed on
     * as setAudioAsSound's index. With storage permission granted, the request code picks the
     * sound type at once. Otherwise the system request runs, after an explanation dialog when
     * Android asks for one, and the answer arrives in onRequestPermissionsResult under the same
     * code.
     */
    private void requestStoragePermissionThenSet(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingSoundType = type;
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(Podcast31770.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without permission, the request code and index stay pending until the answer or a
        // decline clears them.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast31770.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode is read when OK is pressed, and it
                                        // holds the code stored above.
                                        ActivityCompat.requestPermissions(Podcast31770.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining or closing the dialog clears the pending
                                        // request, so a later permission answer sets nothing.
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Podcast31770.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 are the ringtone, notification and alarm menu groups. Any other
            // code sets nothing but is still cleared.
            switch (requestCode) {
                case 1:
                    setAudioAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button id. Closing
     * the dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Opens the episode screen for a row after any interstitial ad. A negative position, such as
     * RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        final Intent intent = new Intent(this, Podcast31770_Episode.class);
        // CLEAR_TOP closes any activities above an existing episode screen in the task, so
        // repeated taps do not stack episode screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen takes the list from the manager's static slot, so the slot must be
        // filled before the launch.
        Podcast31770_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the per-track menu. The group id encodes the action and the item id holds the track
     * index, which onContextItemSelected decodes. Remote episodes without a cached file get
     * download, cancel, stream and playback entries based on their cache status. Local or cached
     * episodes get play, pause, stop, rewind and delete. Example: a remote episode with status
     * STOPPED that is not current gets Download and play, Download and Stream, plus Rewind if it
     * has a saved position, and then Share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) menu.setHeaderTitle(item.title);
            else menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Without a bound cache service, only the header and Share appear.
            if (cacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile() &&
                        !cacheService.hasFile(item.uri)) {
                    // Example: status QUEUED or DOWNLOADING gives no download entries, and status
                    // STREAMING keeps Download but drops Download and play.
                    if (downloadEnabled) {
                        boolean canDownload = false;
                        if (cacheService != null) {
                            final CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                            canDownload = status != CacheItem.CacheStatus.QUEUED
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                                menu.add(MENU_DOWNLOAD_AND_PLAY_GROUP, index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            menu.add(MENU_DOWNLOAD_GROUP, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while the episode is actually downloading.
                    final boolean isDownloading = cacheService != null
                            && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(MENU_CANCEL_DOWNLOAD_GROUP, index, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered unless the episode is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = false;
                    if (cacheService != null) {
                        final CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                        canStream = status != CacheItem.CacheStatus.STREAMING
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canStream) {
                        menu.add(MENU_STREAM_GROUP, index, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // Pause, stop and rewind depend on this row being the service's current track
                    // in this same list.
                    final boolean trackCurrent = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (trackCurrent && audioService.isPlaying()) {
                        menu.add(MENU_PAUSE_GROUP, index, 0, R.string.audio_context_menu_pause);
                    }
                    // For the current track, rewind needs a player position above 0. For other
                    // tracks, it needs a stored position above 0 in the cache.
                    if (trackCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_STOP_GROUP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(MENU_REWIND_GROUP, index, 0, R.string.audio_context_menu_rewind);
                    } else if (cacheService.getSize(item.uri) > 0) {
                        menu.add(MENU_REWIND_GROUP, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // In this branch the state comes from the list, which is the service's own
                    // object when audioConnection adopted it.
                    final boolean trackCurrent = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    final AudioService.PlaybackState state = playlist.state;
                    // Play is offered unless this is the current track and already playing. Pause
                    // appears while it is playing or preparing, and stop while it is not stopped.
                    if (!trackCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_PLAY_GROUP, index, 0, R.string.audio_context_menu_play);
                    }
                    if (trackCurrent) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_PAUSE_GROUP, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_STOP_GROUP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(MENU_REWIND_GROUP, index, 0, R.string.audio_context_menu_rewind);
                    } else if (cacheService.getSize(item.uri) > 0) {
                        menu.add(MENU_REWIND_GROUP, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache holds a local file for the item.
                    if (item != null && cacheService.hasFile(item.uri)) {
                        menu.add(MENU_DELETE_GROUP, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id holds the track index and the group picks the action. An id of -1 and unknown
     * groups go to the superclass. A case that breaks without acting, such as a disabled ringtone
     * entry or a rewind with no service, still reports the item handled through the final return
     * true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_SHOW_DESCRIPTION_GROUP:
                    if (playlist != null) {
                        // The progress dialog does the work: onPrepareDialog reads
                        // pendingTrackItem and starts the matching fetch.
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingTrackItem = trackItem;
                            showDialog(GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_SET_AS_RINGTONE_GROUP:
                    if (ringtoneEnabled) {
                        // Setting a sound needs permission to write system settings first, from
                        // Android M on. Then it needs storage permission, and then it calls
                        // setAudioAsSound.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(MENU_SET_AS_RINGTONE_GROUP, itemId);
                        } else {
                            // Without write-settings permission, the user is sent to the system
                            // screen first, and onActivityResult continues the chain.
                            requestWriteSettingsThenSet(MENU_SET_AS_RINGTONE_GROUP, itemId);
                        }
                        return true;
                    }
                    break;
                case MENU_SET_AS_NOTIFICATION_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(MENU_SET_AS_NOTIFICATION_GROUP, itemId);
                        } else {
                            requestWriteSettingsThenSet(MENU_SET_AS_NOTIFICATION_GROUP, itemId);
                        }
                        return true;
                    }
                    break;
                case MENU_SET_AS_ALARM_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(MENU_SET_AS_ALARM_GROUP, itemId);
                        } else {
                            requestWriteSettingsThenSet(MENU_SET_AS_ALARM_GROUP, itemId);
                        }
                        return true;
                    }
                    break;
                // Shares the episode's text and URI through any app that accepts plain text. A
                // missing list or item shows an error toast instead.
                case MENU_SHARE_GROUP:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String sharePrompt = getSharingText(audioItem);
                                if (sharePrompt.length() == 0) {
                                    sharePrompt = getString(R.string.listening_to,
                                            AppUtils.getActivityName(this, themeId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharePrompt);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Download-and-play goes through the bound service with its last argument true.
                // Without a bound service, a DOWNLOAD intent with AUTOPLAY true goes to
                // AudioCacheService. Either way, playback starts in the cache receiver when the
                // file is ready.
                case MENU_DOWNLOAD_AND_PLAY_GROUP: {
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(itemId);
                        // Local files and live streams cannot be downloaded, so the selection is
                        // ignored for them.
                        if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast31770");
                        }
                    }
                    return true;
                }
                // Play and Stream both go through playTrack. Which entry was offered depends only
                // on the row's cache status when the menu was built.
                case MENU_PLAY_GROUP:
                case MENU_STREAM_GROUP:
                    playTrack(itemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast31770");
                    return true;
                // Same as download-and-play, but with autoplay false, so the finished download
                // only updates the row.
                case MENU_DOWNLOAD_GROUP: {
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, false);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                // Needs a bound cache service. Otherwise the selection is silently consumed.
                case MENU_CANCEL_DOWNLOAD_GROUP:
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) cacheService.cancelDownload(trackItem.uri);
                    }
                    return true;
                // The check is repeated because the menu can be stale when the entry is picked. If
                // the row is no longer the current track, nothing is sent.
                case MENU_PAUSE_GROUP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        final Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case MENU_STOP_GROUP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        final Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case MENU_REWIND_GROUP:
                    // Rewind sets the stored position to 0, which playTrack passes as SEEK_TO next
                    // time. If the row is playing, it also seeks the player to 0. The list is
                    // redrawn only when something was reset.
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (cacheService != null) cacheService.setSize(playlist.getUri(itemId), 0);
                            reset = true;
                        } else {
                            if (cacheService != null) {
                                // For a track that is not current, only the cache's stored
                                // position is cleared, so a missing cache service leaves it
                                // unchanged.
                                cacheService.setSize(playlist.getUri(itemId), 0);
                                reset = true;
                            }
                        }
                        if (reset) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    break;
                // Deletes through the bound service, or through a DELETE intent when unbound. The
                // DELETED broadcast then shows the toast.
                case MENU_DELETE_GROUP:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(trackItem.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else return super.onContextItemSelected(item);
    }

    /**
     * Builds "Title (Artist, Album, Date) URI", leaving out empty parts, and wraps it in the
     * listening_to string. Example: title "Ep 5", artist "Host", no album, and a parsable date
     * give "Ep 5 (Host, <date>) <uri>". Without a title only the URI is used, and a null item
     * gives listening_to with an empty text.
     */
    private String getSharingText(AudioItem item) {
        String sharePrompt = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title).append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) sb.append(", ").append(album);
                        if (hasYear) {
                            // The raw date text is parsed and then formatted as an abbreviated
                            // date for the device's locale.
                            final Date yearDate = DateParser.parse(year);
                            final String yearText = DateUtils.formatDateTime(this, yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            sb.append(", ").append(yearText);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            final Date yearDate = DateParser.parse(year);
                            final String yearText = DateUtils.formatDateTime(this, yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            sb.append(", ").append(yearText);
                        }
                    } else if (hasYear) {
                        final Date yearDate = DateParser.parse(year);
                        final String yearText = DateUtils.formatDateTime(this, yearDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        sb.append(yearText);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // The title is non-empty at this point, so a space always separates it from the
                // URI.
                sharePrompt = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    sharePrompt = item.uri;
                }
            }
        }
        // Every return goes through this format, including the empty-text case.
        sharePrompt = getString(R.string.listening_to, sharePrompt);
        return sharePrompt;
    }

    /**
     * Codes 1, 2 and 3 are the storage requests sent by requestStoragePermissionThenSet. On a
     * grant, the pending index is passed as the item, with the type taken from the code. A denial
     * does nothing, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every answer, whether granted or not, so a stale index cannot be used
        // later.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for this
     * package. The choice returns through onActivityResult with REQUEST_WRITE_SETTINGS, and a
     * decline or cancel clears the pending request.
     */
    private void requestWriteSettingsThenSet(int requestCode, int type) {
        this.pendingRequestCode = requestCode;
        this.pendingSoundType = type;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI opens the settings page for this app instead
                                // of the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev295341.app794002"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used. Whether access was granted is read with canWriteSettings,
        // and on a grant the storage-permission step continues with the stored group and index.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager to write the current list to the JSON file. The list travels
     * through the static slot, which must be set before the service starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager.action.SAVE", null,
                this, Podcast31770_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", "Podcast31770_playlist.json");
        Podcast31770_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Below Android M there is no separate grant, so the answer is true. From M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    // Hands the given playlist to the audio service, keeping the service's current track when it is in the new list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds the current list object, the index is left alone
                // and only the state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    // A service playing a different list keeps it. The new list is not handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the item is looked up in the new list, first as an item and
                    // then by URI, with -1 meaning not found.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        final AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            position = newPlaylist.indexOf(currentServiceItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentServiceItem.uri);
                            }
                        } else position = -1;
                    }
                    // An index of -1 or one out of range leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(position)) newPlaylist.setCurrentIndex(position);
                }
                // The new list takes the service's playback state, so the context menu and rows
                // match the player.
                newPlaylist.state = audioService.getState();
            }
            // Reached also when the service had no playlist at all. The new list becomes the
            // service's list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Binds the audio service with a START intent and player type 2, without calling startService.
     * The guard keeps a second bind from being made while one is connected or pending, since each
     * bind would need its own unbind.
     */
    private void startAndBindAudioService() {
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * After the activity comes back from stopped, an expandable list resets the interstitial state
     * held by AdLoader.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resetInterstitial();
        }
    }

    /**
     * Reads the play mode, binds both services and registers the four receivers. Each step is
     * guarded, so repeated onStart calls without onStop do not bind or register twice. onStop
     * undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        startAndBindAudioService();
        // Same bound/requested guard as the audio service, using cacheConnection.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
            // Each filter also matches CATEGORY_DEFAULT, for senders that add that category to
            // their broadcasts.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) registerReceiver(cacheReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app794002.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app794002.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app794002.Podcast31770.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The list position, playback state and current index are saved each time the activity leaves
     * the foreground, for refreshList to restore.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        configRetained = false;
    }

    /**
     * Marks that a configuration change is under way, and onPause resets the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * -1 is treated as "no colour", and the previous toolbar colour stays.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int titleTextColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Undoes onStart in a fixed order: save the list, stop the sync, unbind the audio service,
     * detach the adapter from the cache, unbind the cache service, unregister every receiver, drop
     * cached views and stop the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A save already in progress is not repeated.
        if (playlistExpandable && !Podcast31770_PlaylistManager.isSaving(this))
            savePlaylist();
        // Cancelled before unbinding, so the sync's loop stops early instead of running against
        // released services.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when only a request was made, matching the earlier bindService call.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        // The adapter's cache source is cleared before the cache service is unbound, so rows no
        // longer read from it.
        final Object adapter = recyclerView.getAdapter();
        if (adapter != null) {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            playlistAdapter.setCacheDataSource(null);
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title view and seek bar are dropped, which also stops progressRunner from
        // posting again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Stops any running metadata fetch and drops the pending item and the service reference. The
     * service was already unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Keeps Share always shown as an action when sharing is enabled, and removes it otherwise. The
     * refresh item is kept only for expandable lists, and a spinner requested before the menu
     * existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        // refreshMenuItem is set here, and this is what start/stopRefreshProgress use from then
        // on.
        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * "Go to current track" is visible only when the service plays this list and the list has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                int currentTrackPosition = playlist.getCurrentIndex();
                enabled = playingThisPlaylist && currentTrackPosition != -1;
            }
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Activity-opening entries build an intent that is started at the
     * end, while the others act directly and mark themselves handled. Shuffle and repeat options
     * pass a null message, so they change modes without a toast. Anything not handled goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = false;
        int itemId = item.getItemId();
        Playlist.RepeatMode mode;
        switch (itemId) {
            case R.id.share: {
                String sharePrompt = "";
                if (audioService != null && audioService.isActive()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        sharePrompt = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (sharePrompt.length() > 0) sharePrompt += " ";
                        sharePrompt += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Otherwise the current episode of this list is described as in the context
                    // menu's Share entry.
                    sharePrompt = getSharingText(playlist.getCurrentItem());
                }
                // With nothing to describe, the share text names the activity instead.
                if (sharePrompt.length() == 0) {
                    sharePrompt = getString(R.string.listening_to, AppUtils.getActivityName(this, themeId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, sharePrompt);
                break;
            }
            // Refresh saves the scroll position first, then starts the expansion, which shows the
            // spinner.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(getActivityTypeForAnalytics(),
                        "Refresh", "Podcast31770");
                Analytics.trackEvent(getActivityTypeForAnalytics(),
                        "Refresh", null);
                handled = true;
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            // Shuffle works without a playlist, and setShuffleMode then only reaches a service
            // playing this list. The repeat entries below need a playlist.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            // Uses the same condition that onPrepareOptionsMenu uses to show the item. If the
            // state changed in between, a toast appears instead.
            case R.id.goto_current_track: {
                boolean ok = false;
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    int currentTrackPosition = playlist.getCurrentIndex();
                    ok = playingThisPlaylist && currentTrackPosition != -1;
                    if (ok) {
                        intent = new Intent(this, Podcast31770_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackPosition);
                        // The episode screen reads the list from the manager's static slot, so it
                        // is filled before the intent is started.
                        Podcast31770_PlaylistManager.setLoadedPlaylist(playlist);
                    }
                }
                if (!ok)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Stop goes straight to the service, whichever list it is playing.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        // Any intent built above is started here and counts as handled.
        if (intent != null) {
            startActivity(intent);
            handled = true;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

}
