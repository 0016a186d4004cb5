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
 * Receives view clicks for the player buttons and, because refreshAdapter passes this activity
 * three times to PlaylistAdapter, also receives row clicks and row context-menu requests from the
 * list.
 */
public class Podcast31759 extends MivorioActivity implements View.OnClickListener, 
            PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Group ids for row context-menu items. onContextItemSelected switches on the group, so each
     * action needs its own value, while the row index travels separately in the item id. The
     * numbers are only compared, never ordered, so a gap such as 6 sitting between 4 and 11 has no
     * effect.
     */
    private static final int CONTEXT_GROUP_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_STREAM = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REWIND = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    /**
     * Index of this activity as AppUtils reports it, -1 until onCreate looks it up by class name;
     * both share paths pass it to AppUtils.getActivityName to build the fallback "listening to"
     * text.
     */
    int appId = -1;
    /**
     * Saved-state key for lastBadHtml, so a stream whose info lookup failed is still skipped after
     * a restart.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    /**
     * Ids of the managed dialogs. Showing DIALOG_PROGRESS_TRACK_INFO is what starts a lookup,
     * because onPrepareDialog launches the InfoTask for it, and DIALOG_TRACK_INFO displays the
     * fetched fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_TRACK_INFO = 3;
    /**
     * Saved-state key for pendingTrackItem. onCreate treats its presence as a lookup that was
     * still running, and in that case asks the playlist manager with a maximum age of 0.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * SharedPreferences keys written by savePlaybackPosition; refreshAdapter reads INDEX_KEY back
     * to scroll the list to the row that was first fully visible.
     */
    private static final String INDEX_KEY = "listIndex";
    private static final String TRACK_INDEX_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";
    /**
     * Codes 1 to 3 name the sound type and serve both as pendingPermissionRequest values and as
     * requestPermissions codes, so onRequestPermissionsResult can tell the three apart. The
     * write-settings screen uses 50 with startActivityForResult, a separate value that
     * onActivityResult handles.
     */
    private static final int PENDING_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PENDING_PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PENDING_PERMISSION_REQUEST_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * The sound request waiting on a permission step and the row it applies to; -1 in either means
     * none. The request methods set both together, and every grant, denial or cancel resets both,
     * so onActivityResult continues the chain only when both are set.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Replaced on every onStart by the play mode stored in PodcastPreferences.
     */
    private PlayMode streamMode = PlayMode.STREAM;
    /**
     * File names this screen works with: the playlist file sent to the manager on load, save and
     * expand, and the cache file selected through switchCacheFile, whose LOADED broadcast the
     * cache receiver filters by this name.
     */
    private static final String GENERATED_PLAYLIST_KEY = "Podcast31759_playlist.json";
    private static final String TRACK_CACHE_KEY = "Podcast31759_cache.dat";
    /**
     * One toast shared by applyRepeatMode and applyShuffleMode, so quick taps replace its text
     * instead of queueing one toast per tap.
     */
    private Toast toast = null;
    
    private int defaultFlagsA = -536870913;
    private int defaultFlagsB = -536870913;
    
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
     * called and is cleared only in onStop. Together they keep bindAudioService from binding twice
     * and tell onStop whether unbindService has to be called.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    /**
     * The same pair for the cache service connection, set in onStart and cleared in onStop;
     * cacheBound also drops when the service disconnects.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the platform calls when the activity is
     * torn down for a configuration change, and cleared again in onPause.
     */
    private boolean configChanging;
    
    /**
     * Static, so it holds for every instance of this activity; when false the row menu offers no
     * download entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Gates for the row menu's sound and share entries and for the toolbar share item; while a
     * sound gate is false its case in onContextItemSelected does nothing.
     */
    private boolean ringtoneSettable = false;
    private boolean notificationSettable = false;
    private boolean alarmSettable = false;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;
    
    /**
     * Toggled by blinkTimer on each tick to flip the current-time view between visible and
     * invisible.
     */
    private boolean timeBlinkOn = false;
    
    /**
     * Created with the activity, so it posts to the main thread; task listeners use it to remove
     * the progress dialog and showTrackInfo uses it to touch the views, whichever thread those
     * callbacks run on.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog can fill the info views and
     * onSaveInstanceState can read their scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, captured while it shows and reapplied after layout in
     * onPrepareDialog; showTrackInfo resets it to 0 for every new lookup.
     */
    int trackInfoScrollY;
    /**
     * Texts of the info dialog. showTrackInfo sets all six, onPrepareDialog reads them, and they
     * are saved and restored so the dialog can be rebuilt after a restart; a null or empty field
     * hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, set from the menu choice and cleared when the lookup ends,
     * fails or is cancelled; it is parceled on save so a lookup in progress is known after a
     * restart.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    InfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup produced no result; isNewTrackInfoHtml then skips
     * the network fetch for that uri. Volatile because the task listener writes it and the main
     * thread reads it.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel; onSaveInstanceState
     * reads it to decide whether to capture the scroll position.
     */
    boolean showingTrackInfo;
    
    /**
     * The toolbar refresh item, kept only while the current menu contains it; the spinner methods
     * attach or remove its progress view.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Last status message, saved and restored so setStatusText can show it again after a restart.
     */
    private String statusText;
    
    /**
     * Replaced by the service's instance when the service already holds the same playlist, and by
     * the manager's result on a load or expand broadcast; the adapter and service are handed the
     * new instance each time.
     */
    private Playlist playlist;
    /**
     * True when a spinner was requested while the refresh item did not exist yet;
     * onCreateOptionsMenu attaches it then. refreshNeeded decides whether the refresh item is kept
     * in the menu, and playlistExpandable whether the playlist comes through the manager.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    
    /**
     * Bound services, null until their connections report in; audioService is reset only in
     * onDestroy, audioCacheService when the cache service disconnects.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheIndex cacheListener;

    /**
     * At most one sync is active: each place that starts one cancels the previous task first, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Each receiver is registered in onStart only while its field is null, and the field is nulled
     * after unregistering in onStop, so no receiver is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * When true, the next refreshAdapter pass or audio service connection plays track 0 and clears
     * the flag; onCreate resets it to false.
     */
    private boolean pendingPlayFirst;
    
    /**
     * Looked up lazily or left null. onStop drops trackTitleView and seekBar so they are found
     * again later, and the seek code skips its work while seekBar is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    
    /**
     * Last toolbar color reported by onToolbarSwatchReady.
     */
    private int toolbarColor;
    
    
    /**
     * Static, so all instances share one ParentChecker.
     */
    private static ParentChecker themeHelper = new ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31759_activity_title);
    }

    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    
    /**
     * Lower-cases the type name and appends "_event", giving "podcast_event".
     */
    private static String getEventCategory() {
        return "Podcast".toLowerCase() + "_event";
    }
    
    /**
     * Runs when the system write-settings screen returns. The result code is not consulted;
     * canWriteSettings is checked again instead, and if it passes now the pending sound request
     * moves on to the storage permission step, otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent 
            data) { 
        switch (requestCode) { 
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                        requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        } 
        // The base class also receives this request code and handles any others.
        super.onActivityResult(requestCode, resultCode, data); 
    }
    
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    
    /**
     * Dispatches on the view id. Play, pause and stop reach the service only while it is bound;
     * previous and next go to the service when it holds this playlist and otherwise just move the
     * local current index.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Hands this playlist to the service and asks it to play the current index, or index 0
        // with no playlist. The intent goes through startService, so the service runs as a started
        // service and not only through the binding.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, 
                        audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", 
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 
                        2);
                startService(serviceIntent);
                getEventCategory();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast31759");
            }
        } else if (R.id.pause == viewId) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, 
                        audioService.getClass());
                startService(serviceIntent);
            }
        } else if (R.id.stop == viewId) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, 
                        audioService.getClass());
                startService(serviceIntent);
            }
        } else if (R.id.prev == viewId) {
            // When the service holds another playlist or none, only the highlighted row moves;
            // nothing plays until the user starts it.
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, 
                        audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // Returns before the toast, which is meant only for a missing playlist.
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, 
                        Toast.LENGTH_LONG).show();
            }
        } else if (R.id.next == viewId) {
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, 
                        audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, 
                        Toast.LENGTH_LONG).show();
            }
        } else if (R.id.indicator_shuffle == viewId) {
            // Any order other than SEQUENTIAL becomes SEQUENTIAL, so the button flips between the
            // two orders.
            Playlist.ShuffleMode mode = getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL 
                    ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            CharSequence message = mode == Playlist.ShuffleMode.SHUFFLE 
                    ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
            applyShuffleMode(mode, message.toString());
        } else if (R.id.indicator_repeat == viewId) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or a null
            // repeat mode counts as OFF, so the first tap then selects ONE_TRACK.
            Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) 
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            CharSequence message;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    applyRepeatMode(mode, message.toString());
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    applyRepeatMode(mode, message.toString());
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    applyRepeatMode(mode, message.toString());
                    break;
            }
        }
    }
      
    
    /**
     * Inflates the options menu and trims it: the share item is removed when sharing is off, and
     * the refresh item unless refreshNeeded. Keeping refreshMenuItem is what lets the spinner
     * methods reach the item later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is attached now: showRefreshSpinner,
            // finding refreshMenuItem set, installs the progress view and turns refreshSpinning
            // back to false.
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            // Clears an item from an earlier menu so the spinner methods never touch an item that
            // was removed.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index (see onCreateItemContextMenu), and the group id selects
        // the action. An id of -1 is passed to super.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Every handled group returns true at the end; groups not listed go to the base class.
        switch (item.getGroupId()) {
            // Both kinds of item take the same path: the item is remembered and the progress
            // dialog shown, and onPrepareDialog chooses the lookup task for it.
            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_PROGRESS_TRACK_INFO);
                        } else {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                }
                break;
            // The sound actions need write-settings access first. If it is already granted the
            // storage permission step runs at once; otherwise the explanation dialog opens and
            // onActivityResult continues the chain on return.
            case CONTEXT_GROUP_SET_AS_RINGTONE:
                if (ringtoneSettable) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PENDING_PERMISSION_REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PENDING_PERMISSION_REQUEST_RINGTONE, 
                                index);
                    }
                }
                break;

            case CONTEXT_GROUP_SET_AS_NOTIFICATION_SOUND:
                if (notificationSettable) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PENDING_PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PENDING_PERMISSION_REQUEST_NOTIFICATION_SOUND, 
                                index);
                    }
                }
                break;

            case CONTEXT_GROUP_SET_AS_ALARM_SOUND:
                if (alarmSettable) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PENDING_PERMISSION_REQUEST_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PENDING_PERMISSION_REQUEST_ALARM_SOUND, 
                                index);
                    }
                }
                break;
                
            // Shares a plain-text line about the chosen row through ACTION_SEND; nothing is
            // started when the playlist or the item is missing.
            case CONTEXT_GROUP_SHARE:
                if (shareContextEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // buildNowPlayingText returns an empty string for an item with neither
                            // title nor uri, so the activity name is shared instead.
                            if (text.length() == 0) {
                                String title = AppUtils.getActivityName(this, appId);
                                text = getString(R.string.listening_to, title);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Streaming and playing differ only in the menu label; both go through playTrack,
            // which resumes from the stored position.
            case CONTEXT_GROUP_STREAM:
            case CONTEXT_GROUP_PLAY:
                playTrack(index);
                getEventCategory();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast31759");
                break;
            // Pause applies only to the row the service is on; on any other row or another
            // playlist the choice does nothing.
            case CONTEXT_GROUP_PAUSE:
                if (audioService != null) {
                    boolean playingPlaylist = false;
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        playingPlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (playingPlaylist) {
                            playingPlaylist = playlist.isCurrentIndex(index);
                        }
                    }
                    if (playingPlaylist) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, 
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
                
            case CONTEXT_GROUP_STOP:
                if (audioService != null) {
                    boolean playingPlaylist = false;
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        playingPlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (playingPlaylist) {
                            playingPlaylist = playlist.isCurrentIndex(index);
                        }
                    }
                    if (playingPlaylist) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, 
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
                
            // For the current track the service seeks to 0; for any row the cache's stored value
            // is set to 0, and since playTrack sends that value as SEEK_TO, the next play starts
            // at the beginning. Rows are redrawn only when something was reset.
            case CONTEXT_GROUP_REWIND:
                if (audioService != null) {
                    boolean rewound = false;
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playingPlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (playingPlaylist) {
                            playingPlaylist = playlist.isCurrentIndex(index);
                        }
                        if (playingPlaylist) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(index), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(index), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                
            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only remote, non-live items can be downloaded. A bound cache service is
                    // called directly; otherwise a DOWNLOAD intent starts the service with the uri
                    // and AUTOPLAY false.
                    if ((audioItem != null) && (audioItem.isRemote()) && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", 
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", 
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", 
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
            
            // Same as a plain download but with AUTOPLAY true; AudioCacheServiceReceiver starts
            // playback when the DOWNLOADED or ALREADY_IN_CACHE broadcast carries AUTOPLAY true.
            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && (audioItem.isRemote()) && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", 
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", 
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", 
                                    true);
                            startService(intent);
                        }
                        getEventCategory();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast31759");
                    }
                    
                }
                break;
                
            // Cancelling needs the bound service; unlike download and delete there is no intent
            // path when it is unbound.
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
                
            // Deletes the stored copy through the bound service or, while unbound, by starting it
            // with a DELETE intent; the DELETED broadcast later shows a toast for rows of this
            // playlist.
            case CONTEXT_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", 
                                    null, getApplicationContext(), 
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", 
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
        return true;
    }
    
    
    /**
     * Sets up the list, restores saved state, then gets the playlist one of three ways: built from
     * resources at once, requested from the manager, or, when the manager is already loading,
     * awaited through its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Podcast31759_activity_title);
        
        // Tells RecyclerView that adapter changes do not alter its own size, so it need not
        // re-measure itself when rows change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appId == -1) {
            appId = AppUtils.getActivityIndex(this, getClass().getName());
        }
        
        boolean gettingTrackInfo = false;
        // On a restart the track-info texts, status text and refresh flags come back;
        // pendingTrackItem coming back non-null marks a lookup that was still running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(
                    GETTING_TRACK_INFO_KEY);
            gettingTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setStatusText(statusText);
            }
            
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
        }
        pendingPlayFirst = false;
        // When the manager reports it is already loading, no new request is sent and the
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers the playlist.
        if (!Podcast31759_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Podcast31759_track_types, R.array.Podcast31759_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Worked values: a normal start sends 86400000 ms, which is 24 hours, while a
                // restart with the info dialog showing or a lookup pending sends 0.
                long maxAge = 0L;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAge = 86400000L;
                }
                Intent serviceIntent = new Intent("com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.action.LOAD", 
                        null, this, Podcast31759_PlaylistManager.class);
                serviceIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", 
                        GENERATED_PLAYLIST_KEY);
                serviceIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        maxAge);
                startService(serviceIntent);
            } else {
                // Built straight from the four resource arrays with manual load mode and repeat
                // off. The order comes from getPlayOrder, which yields SEQUENTIAL here, since on a
                // new instance playlist is still null and the audio service is bound only in
                // onStart.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast31759/podcast_playlist_794002_295341_31759";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Podcast31759_track_files, 
                        R.array.Podcast31759_track_titles, R.array.Podcast31759_track_descriptions, 
                        R.array.Podcast31759_track_types);
                tracks.loadMode = Playlist.LoadMode.MANUAL;
                tracks.shuffleMode = getPlayOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.activityClassName = "com.mivorio.dev295341.app794002.Podcast31759_Episode";
                playlist = tracks.build();
                // The adapter is created here, normally before the cache service has bound;
                // cacheConnection attaches the cache to it later.
                refreshAdapter();
            }
        } else {
            // Expandability is worked out again only on a fresh start; after a restart the saved
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Podcast31759_track_types, R.array.Podcast31759_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The options menu does not exist yet, so showRefreshSpinner only sets refreshSpinning
            // and onCreateOptionsMenu attaches the spinner later.
            boolean expanding = Podcast31759_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshSpinner();
            }
        }
        
        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdLoader.loadAd(this, 
            (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }
    

    /**
     * Builds "title (artist, album, date) uri", dropping absent parts. For example, title "T",
     * artist "A" and album "B" give "T (A, B) " plus the uri. Without a title, only the uri is
     * used. The year is parsed and shown as an abbreviated date. A non-empty result is wrapped in
     * the "listening to" text; otherwise an empty string is returned.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String contentText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                contentText = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // A date is passed through DateParser and DateUtils with FORMAT_SHOW_DATE and
                // FORMAT_ABBREV_ALL, so it appears as a short localized date rather than in its
                // stored form.
                if (hasArtist || hasAlbum || hasYear) {
                    contentText += " (";
                    if (hasArtist) {
                        contentText += artist;
                        if (hasAlbum) {
                            contentText += ", " + album;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            long time = date.getTime();
                            int flags = 
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                            String parsedYear = DateUtils.formatDateTime(this, time, flags);
                            contentText += ", " + parsedYear;
                        }
                    } else if (hasAlbum) {
                        contentText += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            long time = date.getTime();
                            int flags = 
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                            String parsedYear = DateUtils.formatDateTime(this, time, flags);
                            contentText += ", " + parsedYear;
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        long time = date.getTime();
                        int flags = 
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                        String parsedYear = DateUtils.formatDateTime(this, time, flags);
                        contentText += parsedYear;
                    }
                    contentText += ")";
                }
                // With a non-empty title this always holds, so exactly one space separates the
                // title part from the uri.
                if (contentText.length() > 0) {
                    contentText += " ";
                }
                contentText += audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    contentText = audioItem.uri;
                }
            }
        }
        return (contentText.length() > 0) ? getString(R.string.listening_to, contentText) : "";
    }
    
    
    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog runs before every
     * showing, and removeDialog discards the instance so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_PROGRESS_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and discards the dialog; when no
                // task is set the cancel just closes it.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                }
                            }
                        });
                return progressDialog;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and handed to the AlertDialog; the field is read again
                // in onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps onSaveInstanceState from reading the
                                // scroll position of a closed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
            default:
                break;
        }
        return super.onCreateDialog(id);
    }
    
    
    /**
     * Cancels any running lookup and forgets the pending item; the service binding was already
     * released in onStop, so only the reference is dropped here.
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
    

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    
    /**
     * Handles the items this screen owns and reports them as consumed; anything else, including
     * the base class's own items, goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean overrideMenu = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                overrideMenu = true;
                break;
            // Repeat choices need a playlist and fall through unhandled without one; shuffle
            // choices work either way because applyShuffleMode checks each target itself.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(mode, null);
                    overrideMenu = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(mode, null);
                    overrideMenu = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(mode, null);
                    overrideMenu = true;
                }
                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    applyShuffleMode(mode, null);
                    overrideMenu = true;
                }
                break;
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    applyShuffleMode(mode, null);
                    overrideMenu = true;
                }
                break;
            // While the service is active, its now-playing text is used unless it equals the
            // no_track string, followed by the current item's uri. Otherwise the playlist's
            // current row is described by buildNowPlayingText, and if both give nothing the
            // activity name is shared.
            case R.id.share:
                String text = "";
                boolean isTrackPlaying = (audioService != null) && audioService.isActive();
                if (isTrackPlaying) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && 
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        // Example: now-playing text "Ep 2" and uri u give the listening_to text
                        // filled with "Ep 2", then a space, then u.
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentTrack.uri;
                    }
                } else {
                    AudioItem selectedItem = null;
                    if (playlist != null) {
                        int selectedIndex = playlist.getCurrentIndex();
                        if (selectedIndex != -1) {
                            selectedItem = playlist.getCurrentItem();
                            text = this.buildNowPlayingText(selectedItem);
                        }
                    }
                }
                if (text.length() == 0) {
                    String title = AppUtils.getActivityName(this, appId);
                    text = getString(R.string.listening_to, title);
                }
                Intent intentShare = new Intent(android.content.Intent.ACTION_SEND);
                intentShare.setType("text/plain");
                intentShare.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intentShare);
                overrideMenu = true;
                break;
            // Saves the scroll position, then asks the manager to rebuild the playlist from the
            // resource arrays; the PLAYLIST_EXPANDED broadcast swaps the result in and hides the
            // spinner.
            case R.id.refresh:
                savePlaybackPosition();
                loadPlaylistFromResources();

                getEventCategory();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast31759");
                Analytics.trackEvent("Podcast", "Refresh", null);
                overrideMenu = true;
                break;
            // Opens the episode screen at the service's current row, handing the playlist over
            // through the manager's static slot first; the break inside the if skips the
            // no-current-track toast.
            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (playingPlaylist && (currentTrackIndex != -1)) {
                        Intent intentDetail = new Intent(this, 
                                Podcast31759_Episode.class);
                        intentDetail.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intentDetail.putExtra("TRACK_INDEX", 
                                currentTrackIndex);
                        Podcast31759_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intentDetail);
                        overrideMenu = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, 
                        Toast.LENGTH_LONG).show();
                overrideMenu = true;
                break;
            // Always reported as consumed, even when the service is unbound and no intent is sent.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, 
                            audioService.getClass());
                    startService(serviceIntent);
                }
                overrideMenu = true;
                break;
            default:
                break;
            }
        if (! overrideMenu) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }
    

    /**
     * Runs on every move to the background, so the scroll position and playlist state are stored
     * before the activity can be destroyed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        configChanging = false;
    }
    

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills the views; for
     * the progress dialog it starts the lookup, so every showing of the progress dialog starts a
     * new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional section (artist, album, year, stream server data, description) has
                // a heading, a divider and a text view, all shown when its field is non-empty and
                // all hidden otherwise; views absent from the layout are skipped.
                if (showingTrackInfo && (trackInfoView != null)) {
                    int visible = View.VISIBLE;
                    int gone = View.GONE;
                    View heading;
                    View line;
                    TextView text;
                    TextView tv;
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String newTitle;
                        // The title is always shown, using the track_has_no_title string when it
                        // is empty.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            newTitle = trackInfoTitle;
                        } else {
                            newTitle = getString(R.string.track_has_no_title);
                        }
                        tv.setText(newTitle);
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(visible);
                        }
                        if (line != null) {
                            line.setVisibility(visible);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(visible);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(gone);
                        }
                        if (line != null) {
                            line.setVisibility(gone);
                        }
                        if (text != null) {
                            text.setVisibility(gone);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(visible);
                        }
                        if (line != null) {
                            line.setVisibility(visible);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(visible);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(gone);
                        }
                        if (line != null) {
                            line.setVisibility(gone);
                        }
                        if (text != null) {
                            text.setVisibility(gone);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(visible);
                        }
                        if (line != null) {
                            line.setVisibility(visible);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(visible);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(gone);
                        }
                        if (line != null) {
                            line.setVisibility(gone);
                        }
                        if (text != null) {
                            text.setVisibility(gone);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(visible);
                        }
                        if (line != null) {
                            line.setVisibility(visible);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(visible);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(gone);
                        }
                        if (line != null) {
                            line.setVisibility(gone);
                        }
                        if (text != null) {
                            text.setVisibility(gone);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(visible);
                        }
                        if (line != null) {
                            line.setVisibility(visible);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(visible);
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            // The description is the last section, so returning here skips only
                            // the final break.
                            return;
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(gone);
                        }
                        if (line != null) {
                            line.setVisibility(gone);
                        }
                        if (text != null) {
                            text.setVisibility(gone);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS_TRACK_INFO:
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams are fetched with StreamInfoTask unless this uri failed last
                    // time; in that case the dialog goes straight to showTrackInfo with an empty
                    // result, which shows only title and description.
                    if (audioItem.type.isLiveStream()) {
                        if (this.isNewTrackInfoHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            InfoTask.Listener taskListener = 
                                new InfoTask.Listener() {
                                    public void onTaskCancelled() {
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                                }
                                            });
                                        }
                                    }
                                    public void onResult(final DownloadResult result) {
                                        final AudioItem item = audioItem;
                                        // Example: the first lookup of stream X yields null, so
                                        // lastBadHtml becomes X and the next request for X skips
                                        // the fetch; a later successful lookup of any stream
                                        // clears it.
                                        if (result != null) {
                                            lastBadHtml = null;
                                        } else {
                                            lastBadHtml = item != null ? item.uri : null;
                                        }
                                        showTrackInfo(item, result);
                                    }
                                };
                            StreamInfoTask remoteTrackInfoTask = new StreamInfoTask(taskListener);
                            trackInfoTask = remoteTrackInfoTask;
                            String uri = audioItem.uri;
                            String urlArray[] = new String[] { uri };
                            remoteTrackInfoTask.execute(urlArray);
                        } else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        // Non-stream items never show fetched data: this listener passes null to
                        // showTrackInfo whatever the task returns, so only title and description
                        // appear. onError and a failed asset open both clear the lookup state and
                        // remove the progress dialog.
                        pendingTrackItem = audioItem;
                        InfoTask.Listener taskListener =
                                new InfoTask.Listener() {
                                    public void onTaskCancelled() {
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                                }
                                            });
                                        }
                                    }
                                    public void onError(String url, int code) {
                                        trackInfoTask = null;
                                        pendingTrackItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                                }
                                            });
                                        }
                                    }
                                    public void onResult(final DownloadResult result) {
                                        final AudioItem item = audioItem;
                                        showTrackInfo(item, null);
                                    }
                                };
                        // Asset items are opened from the APK's assets, prefixed by the playlist's
                        // audio folder when one is set; any other item goes to HtmlInfoTask with
                        // its uri.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTrackInfoTask = 
                                    new AssetInfoTask(taskListener);
                            trackInfoTask = assetTrackInfoTask;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist.audioFolder;
                                // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3";
                                // a null or empty folder leaves the uri unchanged.
                                if ((folder != null) && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetTrackInfoTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            HtmlInfoTask localTrackInfoTask = 
                                    new HtmlInfoTask(taskListener);
                            trackInfoTask = localTrackInfoTask;
                            String path = audioItem.uri;
                            String paths[] = new String[] { path };
                            localTrackInfoTask.execute(paths);
                        }
                    }
                } else {
                    // A progress dialog shown with no pending item is removed at once and reported
                    // to analytics.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                            }
                        });
                    }
                    Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }
    

    /**
     * The go-to-current-track item is visible only while the service holds this playlist and it
     * has a current index; the supportInvalidateOptionsMenu calls in the service connection and
     * the playlist receiver make this check run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean playingPlaylist = false;
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                playingPlaylist = playlist.isSamePlaylist(servicePlaylist);
                int currentTrackIndex = playlist.getCurrentIndex();
                if (playingPlaylist && (currentTrackIndex != -1)) {
                    playingPlaylist = true;
                } else {
                    playingPlaylist = false;
                }
            }
            currentTrackItem.setVisible(playingPlaylist);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    
    /**
     * Codes 1 to 3 come from requestStoragePermission; on a grant the matching sound type is
     * applied to pendingTrackIndex, which is read before the reset below. The pending pair is
     * cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, 
            int[] grantResults) {
        switch (requestCode) {
            case PENDING_PERMISSION_REQUEST_RINGTONE:
                if ((grantResults.length > 0) && 
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PENDING_PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && 
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PENDING_PERMISSION_REQUEST_ALARM_SOUND:
                if ((grantResults.length > 0) && 
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }
    

    /**
     * For an expandable playlist the interstitial is reset each time the activity returns from
     * being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resetInterstitial();
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    

    /**
     * The scroll position is read from the live view only while the info dialog shows; otherwise
     * nothing is stored for it and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Parceled only when set, so a restored null means no lookup was running.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshSpinning);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
        savedInstanceState.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }
    

    /**
     * Reads the play mode, binds both services and registers the receivers. Each step is guarded,
     * so a repeated start adds nothing twice, and onStop undoes each one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayMode(this);
        
        bindAudioService();
        
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // The cache service is bound with its START action and created if needed;
            // cacheConnection completes the setup.
            Intent serviceIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", 
                    null, this, AudioCacheService.class);
            bindService(serviceIntent, cacheConnection, 
                    Context.BIND_AUTO_CREATE);
        }
        
        // Cache broadcasts for finished or already-present downloads, status changes, deletions,
        // cache loads, cancellations and errors, all handled by AudioCacheServiceReceiver.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new 
                    IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {

                // Register the broadcast receivers
                registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        // Player broadcasts; AudioServiceReceiver drops them unless the service holds this
        // playlist.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new 
                    IntentFilter("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {

                // Register the broadcast receivers
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new 
                    IntentFilter("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev295341.app794002.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
    
                // Register the broadcast receivers
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Playlist manager broadcasts deliver loaded or expanded playlists and report save and
        // error outcomes.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new 
                    IntentFilter("com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
    
                // Register the broadcast receivers
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }
    

    /**
     * Tears down in order: saves an expandable playlist unless a save is already running, stops
     * the sync task, unbinds the player, detaches the cache from the adapter before unbinding it,
     * unregisters the receivers, drops view references and removes the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast31759_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbind the playback service
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        
        // Detached before the unbind so the rows stop reading cache state from a service this
        // activity no longer holds.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheDataSource(null);
        }
        // Unbind the cache housekeeping service
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        
        // Unregister the broadcast receivers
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
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so setStatusText and the seek code look the views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }
    

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected void onToolbarSwatchReady(int color, int borderColor) {
        // A color of -1 leaves the previous toolbarColor in place.
        if (color != -1) {
            toolbarColor = color;
        }
    }
    
    

    @Override
    protected void onUserLeaveHint() {
    }
    
    
    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int selectedIndex) {
        if (selectedIndex < 0) {
            return;
        }
        Intent intentDetail = new Intent(this, 
                Podcast31759_Episode.class);
        intentDetail.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentDetail.putExtra("TRACK_INDEX", 
                selectedIndex);
        // The playlist is handed over before the interstitial, and ActivityLauncher opens the
        // episode after it.
        Podcast31759_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, 
                new ActivityLauncher(this, intentDetail));
    }

    /**
     * Builds one row's menu, each entry tagged with its action group and the row index. Without a
     * bound cache service only share is offered. Remote items not yet stored get download, cancel,
     * stream, pause, stop and rewind entries as their state allows; stored or local items get
     * play, pause, stop, rewind and delete.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                
                
                String titlePrefix;
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    titlePrefix = audioItem.title;
                    menu.setHeaderTitle(titlePrefix);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (audioCacheService != null) {
                    // The row counts as current only when the service holds this playlist and that
                    // playlist's index is this row.
                    boolean isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && 
                            playlist.isCurrentIndex(index);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.isLocalFile() && 
                            !audioCacheService.hasFile(audioItem.uri)) {
                        if (downloadEnabled) {
                            String uri = audioItem.uri;
                            // Download entries are hidden once the item is queued, downloading,
                            // downloaded or playing; download-and-play is hidden as well while the
                            // item streams.
                            boolean visible = !this.isInSimpleDownloads(uri);
                            if (visible) {
                                if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                    menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, index, 0, 
                                            R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(CONTEXT_GROUP_DOWNLOAD, index, 0, 
                                        R.string.audio_context_menu_download);
                            }
                        }
                        String uri = audioItem.uri;
                        // Cancel appears only during an active download.
                        boolean visible = (audioCacheService != null) 
                                && (audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
                        if (visible) {
                            menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, index, 0, 
                                    R.string.audio_context_menu_cancel_download);
                        }
                        uri = audioItem.uri;
                        // Example: an item with STREAMING status gets no stream entry, while one
                        // with STOPPED status does.
                        visible = !isInActiveSimpleStreams(uri);
                        if (visible) {
                            menu.add(CONTEXT_GROUP_STREAM, index, 0, 
                                    R.string.audio_context_menu_stream);
                        }
                        if (isCurrentTrack && audioService.isPlaying()) {
                            menu.add(CONTEXT_GROUP_PAUSE, index, 0, 
                                    R.string.audio_context_menu_pause);
                        }
                        // For the current row, stop appears while playing or paused, and rewind
                        // when the service position is above 0; for other rows rewind appears when
                        // the cache holds a stored value above 0.
                        if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(CONTEXT_GROUP_STOP, index, 0, 
                                    R.string.audio_context_menu_stop);
                            if (audioService != null) {
                                boolean canRewind = audioService.getPosition() > 0;
                                if (canRewind) {
                                    menu.add(CONTEXT_GROUP_REWIND, index, 0, 
                                        R.string.audio_context_menu_rewind);
                                }
                            }
                        } else {
                            boolean canRewind = (audioCacheService.getSize(
                                    audioItem.uri) > 0);
                            if (canRewind) {
                                menu.add(CONTEXT_GROUP_REWIND, index, 0, 
                                    R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // This branch uses the playlist's own state, copied from the service by
                        // syncServicePlaylist, rather than asking the service; play is offered
                        // unless the current row is already playing.
                        AudioService.PlaybackState playbackState = playlist.state;
                        if (!isCurrentTrack || (playbackState != AudioService.PlaybackState.Playing)) {
                            menu.add(CONTEXT_GROUP_PLAY, index, 0,
                                    R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrack) {
                            if ((playbackState == AudioService.PlaybackState.Playing) 
                                    || (playbackState == AudioService.PlaybackState.Preparing)) {
                                menu.add(CONTEXT_GROUP_PAUSE, index, 0,
                                        R.string.audio_context_menu_pause);
                            }
                            // Stop is offered for the current row in every state except Stopped.
                            if (playbackState != AudioService.PlaybackState.Stopped) {
                                menu.add(CONTEXT_GROUP_STOP, index, 0,
                                    R.string.audio_context_menu_stop);
                            }
                            if (audioService != null) {
                                boolean canRewind = (audioService.getPosition() > 0);
                                if (canRewind) {
                                    menu.add(CONTEXT_GROUP_REWIND, index, 0, 
                                        R.string.audio_context_menu_rewind);
                                }
                            }
                        } else {
                            boolean canRewind = (audioCacheService.getSize(
                                    audioItem.uri) > 0);
                            if (canRewind) {
                                menu.add(CONTEXT_GROUP_REWIND, index, 0, 
                                    R.string.audio_context_menu_rewind);
                            }
                        }
                        // Delete appears only when a stored file exists for the item.
                        if ((audioItem != null) && audioCacheService.hasFile(
                                audioItem.uri)) {
                            menu.add(CONTEXT_GROUP_DELETE, index, 0, 
                                    R.string.audio_context_menu_delete);
                        }
                    }
                }
                if (shareContextEnabled) {
                    menu.add(CONTEXT_GROUP_SHARE, index, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * state and current index. commit writes synchronously, so the values are saved before the
     * caller continues.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1) {
                currentPosition = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(INDEX_KEY, currentPosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.state.name());
                        editor.putInt(TRACK_INDEX_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    
    /**
     * Remembers the text for saving and shows it in the title view, which is looked up again after
     * onStop cleared it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    
    /**
     * Creates the adapter on first use and afterwards swaps in the playlist and, once bound, the
     * cache service; then restores the saved scroll row and serves a pending play-first request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, 
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast31759);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheDataSource(audioCacheService);
                }
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        
        boolean isPlaying = false;
        if (pendingPlayFirst && (playlist != null) && (audioService != null)) {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            // Here isPlaying means the service holds this playlist. Example: a stopped service
            // starts track 0; a paused service starts it only when paused on another playlist, so
            // a paused episode of this playlist is left alone.
            boolean shouldPlay = audioService.isStopped() || 
                    (audioService.isPaused() && !isPlaying);
            if (shouldPlay) {
                playTrack(0);
            }
            pendingPlayFirst = false;
        }
    }

    
    /**
     * With the menu item present the progress view is attached and refreshSpinning set false,
     * since nothing is left pending; without it refreshSpinning becomes true so
     * onCreateOptionsMenu can attach the view later.
     */
    private void showRefreshSpinner() {
        boolean asyncTask;
        if (refreshMenuItem != null) {
            
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            asyncTask = false;
        } else {
            
            asyncTask = true;
        }
        refreshSpinning = asyncTask;
    }
    

    /**
     * Binds only when neither bound nor binding; the START action and player type go with the bind
     * intent, and audioConnection completes the setup.
     */
    private void bindAudioService() {
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.START", 
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 
                    2);
            bindService(serviceIntent, 
                    audioConnection, Context.BIND_AUTO_CREATE);
        }
    }
    
    
    /**
     * Sets the mode on the bound service even when it plays another playlist, on this playlist,
     * and in the named preferences file under REPEAT_MODE; a null or empty message shows no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app794002.SoundBoardActivity", 
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Applies the mode to the playlist and, when the service holds this playlist, to the
     * service's copy. A null or empty message shows no toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (isPlayingPlaylist()) {
            audioService.getPlaylist().shuffleMode = mode;
        }
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }


    
    /**
     * Makes trackIndex current, takes its item from the adapter, and sends the service a play
     * intent whose SEEK_TO is the cache's stored value for that uri when that value is 0 or more.
     * Nothing is sent when the item or the service is missing.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", 
                    trackIndex);
            if (audioCacheService != null) {
                int position = audioCacheService.getSize(audioItem.uri);
                // Example: after a rewind the stored value is 0, so SEEK_TO 0 is sent and playback
                // starts at the top.
                if (position >= 0) {
                    audioIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", 
                            position);
                }
            }
            startService(audioIntent);
            
            // Dropped so the next status update finds the title view again.
            trackTitleView = null;
            // While the service is not bound, the play intent doubles as the bind intent.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    
    
    /**
     * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.action.SAVE", 
                null, this, Podcast31759_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", 
                GENERATED_PLAYLIST_KEY);
        Podcast31759_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }
    
    
    /**
     * Records the pending request, explains why write access is needed and, on OK, opens the
     * system write-settings page for this package; onActivityResult resumes the chain. The
     * negative button or dismissing the dialog clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev295341.app794002"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }


    /**
     * Records the pending request and checks storage access. Without it, an explanation dialog or
     * a direct request follows, both ending in onRequestPermissionsResult; with it, the sound is
     * applied at once and the pair cleared.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, 
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Uses pendingPermissionRequest as it stands when the button is
                                // pressed, which is the requestCode stored above unless another
                                // request replaced it in between.
                                ActivityCompat.requestPermissions(Podcast31759.this, 
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {

                // No explanation needed, just request the permission.
                ActivityCompat.requestPermissions(this, 
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                        requestCode);
            }
        } else {
            
            switch (requestCode) {
                case PENDING_PERMISSION_REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PENDING_PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PENDING_PERMISSION_REQUEST_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }
    
    
    /**
     * May be called from a task listener, so it clears the lookup state at once and posts the
     * dialog work to the main thread. Artist, album and year are always emptied, so only the
     * title, stream data and description sections can appear.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    String shoutcastInfo;
                    String title;
                    // A result that is the very object DownloadResult.empty() returns is treated
                    // like no result.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getStreamTitle().length() > 0) {
                            // Example: title "News" with stream title "Live now" becomes "News",
                            // two line separators, then "Live now".
                            title = audioItem.title + lineSeparator + lineSeparator + result.getStreamTitle();
                        } else {
                            title = audioItem.title;
                        }
                        // A non-zero serverStatus counts as online; each metric is formatted
                        // through its string resource and the lines are joined with the line
                        // separator.
                        String status = result.serverStatus != 0 ? getString(R.string.metadata_status_online) : 
                            getString(R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, 
                                result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, result.bitrate);
                        shoutcastInfo = status + lineSeparator + currentListeners + lineSeparator + 
                            peakListeners + lineSeparator + maxListeners + lineSeparator + bitRate;
                    } else {
                        title = audioItem.title;
                        shoutcastInfo = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label reflects whether this uri is the last one whose lookup
                    // failed.
                    Analytics.trackEvent("Podcast", "Show Track Info", isNewTrackInfoHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    // Slots the companion classes (Podcast31759$16, $17) call around filling the track-info fields.
    static void resetTrackInfo(Podcast31759 activity) {
        // Only forgets the task reference; the task itself is not cancelled here.
        activity.trackInfoTask = null;
    }

    /**
     * Only resets trackInfoScrollY, so the next info dialog opens scrolled to the top.
     */
    static void updateTrackInfoViews(Podcast31759 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Only clears pendingTrackItem, so onSaveInstanceState no longer parcels it.
     */
    static void refreshTrackInfo(Podcast31759 activity) {
        activity.pendingTrackItem = null;
    }


    
    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }
    
    
    /**
     * Example: with lastBadHtml "x", the uri "x" gives false and "y" gives true; a null uri always
     * gives false.
     */
    private boolean isNewTrackInfoHtml(String html) {
        String s = html;
        return (s != null) && !s.equals(lastBadHtml);
    }

    // True when the cached copy of the given uri exists on disk.
    private boolean cachedFileExists(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0) 
                && new File(audioCacheService.getLocalPath(uri)).exists();
    }

    /**
     * Below API level M write-settings access needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }
    
    /**
     * Applies the row as ringtone, notification or alarm sound through SetRingtoneService. It
     * needs mounted external storage, a valid index and a non-live item; a ringtone also needs a
     * phone radio, while the other types work on any device. Each refusal shows its own toast.
     */
    private void setAsSound(int index, int type) {
        boolean canWrite;
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        canWrite = "mounted".equals(Environment.getExternalStorageState());
        
        if (canWrite) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        TelephonyManager telephonyManager = 
                                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                        boolean canSetRingtone = (telephonyManager != null) && 
                                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        // Example: on a device whose phone type is PHONE_TYPE_NONE a notification
                        // sound is still set, but a ringtone request shows the
                        // unable_to_set_ringtone_on_wifi toast.
                        if (canSetRingtone || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent ringtoneIntent = new Intent(this, 
                                    SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.AUDIO_ITEM", 
                                    audioItem);
                            ringtoneIntent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.AUDIO_FOLDER", 
                                    playlist.audioFolder);
                            ringtoneIntent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_TYPE", 
                                    type);
                            startService(ringtoneIntent);
                        } else {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, 
                                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    } else {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this, 
                                getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, 
                    getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG)
                    .show();
        }
    }
    
    
    /**
     * Accepts only the three RingtoneManager types that setAsSound passes; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameResourceId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameResourceId);
    }
    
    
    /**
     * On connect, a service already holding a non-empty copy of this playlist wins: the activity
     * and adapter adopt its instance, so index and state are shared. A service holding no playlist
     * or an empty one receives this playlist, and one on a different non-empty playlist is left as
     * it is.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, 
                IBinder service) {
            // The binder exposes the service through serviceReference. The rest of the activity treats
            // audioService as null until this point.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                
                // The service's playback state changes what the cache sync writes, so the sync
                // runs again.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                
                if (pendingPlayFirst) {
                    playTrack(0);
                    pendingPlayFirst = false;
                }
            }
            // Re-runs onPrepareOptionsMenu now that the service's playlist is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, 
                IBinder service) {
            // The cache service is reached the same way as the audio service, through the binder's
            // serviceReference.
            audioCacheService = (AudioCacheService)((ServiceBinder)
                    service).serviceReference.get();
            cacheBound = true;

            // Selects this screen's cache file; the LOADED broadcast for it starts another sync in
            // AudioCacheServiceReceiver.
            audioCacheService.switchCacheFile(TRACK_CACHE_KEY);
            
            // Turns cache use on again when the service plays this playlist.
            if ((audioService != null) && (playlist != null) 
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheDataSource(audioCacheService);
            }

            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        // Drops the service and detaches it from the adapter so the rows stop reading cache state.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
            audioCacheService = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheDataSource(null);
            }
        }
    };
    
    
    /**
     * Flips the current-time view on each tick; the flag changes only while that view exists.
     */
    private BlinkTimer blinkTimer = new 
            BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(timeBlinkOn ? 
                                View.VISIBLE : View.INVISIBLE);
                        timeBlinkOn = !timeBlinkOn;
                    }
                }
            });
    
    
    /**
     * Shows the service position on the seek bar and time view and posts itself again every 1000
     * ms while the service is playing, so the chain ends by itself when playback stops. A position
     * of -1 is passed to the seek bar unchanged while the time reads "0:00".
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = 
                                (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(
                                    TimeFormatter.formatTime(seekPosition));
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = 
                                (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 
                                1000);
                    }
                }
            }
        }
    };
    

    
    /**
     * Takes the playlist's order first, then the service's, and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode playOrder = null;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }
    
    
    // True unless the cache service is bound and the item is neither streaming nor stored locally.
    private boolean isInActiveSimpleStreams(String uri) {
        boolean isStreaming = true;
        if (audioCacheService != null) {
            CacheItem.CacheStatus state = audioCacheService.getStatus(uri);
            if (state != CacheItem.CacheStatus.STREAMING && 
                    state != CacheItem.CacheStatus.DOWNLOADING && 
                    state != CacheItem.CacheStatus.DOWNLOADED && 
                    state != CacheItem.CacheStatus.PLAYING) {
                
                isStreaming = false;
            }
        }
        return isStreaming;
    }
    
    
    /**
     * True while the cache service is unbound or the item is queued, downloading, downloaded or
     * playing. Example: STREAMING gives false, so the download entries stay in the menu.
     */
    private boolean isInSimpleDownloads(String uri) {
        boolean isCached = true;
        if (audioCacheService != null) {
            CacheItem.CacheStatus state = audioCacheService.getStatus(uri);
            if (state != CacheItem.CacheStatus.QUEUED && 
                    state != CacheItem.CacheStatus.DOWNLOADING && 
                    state != CacheItem.CacheStatus.DOWNLOADED && 
                    state != CacheItem.CacheStatus.PLAYING) {
                
                isCached = false;
            }
        }
        return isCached;
    }
    
    
    /**
     * Only checks that the service holds this playlist, not that anything is playing.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist = (audioService != null) 
                && (playlist != null);
        if (playingPlaylist) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playingPlaylist = playlist.isSamePlaylist(servicePlaylist);
        }
        return playingPlaylist;
    }

    
    /**
     * Hands newPlaylist to the service and carries the playing position over to it. Only the
     * service's current track index and playback state are copied. Every shown caller assigns
     * newPlaylist to the playlist field first, so the equals() test below compares the service's
     * list with the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // A service list that equals this playlist needs no remapping; only the state is
                // copied below.
                if (!serviceList.equals(playlist)) {
                    // A different playlist is left alone: the service keeps it and nothing is
                    // copied or handed over.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item matches the item the
                    // service is playing. Otherwise the playing item is searched in newPlaylist,
                    // first as an item, then by uri. Example: the service sits at index 3 but
                    // plays an episode now at index 5 of newPlaylist; the search returns 5.
                    int trackIndex = serviceList.getCurrentIndex();
                    if ((trackIndex == -1) 
                            || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A result of -1 or any other invalid index leaves newPlaylist's own current
                    // index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    
    /**
     * Puts an expander configured like onCreate's into the manager's static slot, then sends
     * EXPAND with the four resource array ids, the file name and SAVE_AFTER_EXPANDING true. The
     * spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast or onStop.
     */
    private void loadPlaylistFromResources() {
        Intent serviceIntent = new Intent("com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.action.EXPAND", 
                null, getApplicationContext(), Podcast31759_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast31759/podcast_playlist_794002_295341_31759";
        expander.loadMode = Playlist.LoadMode.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.mivorio.dev295341.app794002.Podcast31759_Episode";
        Podcast31759_PlaylistManager.setCurrentPlaylist(expander.build());
        
        serviceIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID", 
            R.array.Podcast31759_track_files);
        serviceIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID", 
            R.array.Podcast31759_track_titles);
        serviceIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
            R.array.Podcast31759_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
            R.array.Podcast31759_track_types);
        serviceIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", 
            GENERATED_PLAYLIST_KEY);
        serviceIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
            true);
        startService(serviceIntent);
        showRefreshSpinner();
    }

    /**
     * Removes the progress view when the item exists and in every case clears the pending flag.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
            
        }
        refreshSpinning = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            
        }


        @Override
        public void onReceive(final android.content.Context context, final 
                android.content.Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev295341.app794002.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles cache broadcasts: finished or already-present downloads, status changes, deletions,
     * cache file loads and errors. Uris not in this playlist are ignored by the download and
     * delete branches.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            
        }


        @Override
        public void onReceive(final android.content.Context context, final 
                android.content.Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action) || 
                    "com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra(
                        "com.mivorio.dev295341.app794002.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.indexOfUri(uri);
                    }
                    if (trackIndex != -1) {
                        boolean autoPlay = intent.getBooleanExtra(
                                "com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                        // Download-and-play ends here: the service is given this playlist and a
                        // PLAY intent for the row, and bindAudioService connects if needed; when
                        // the service was unbound, onServiceConnected hands it the playlist later.
                        if (autoPlay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }
                            Intent audioServiceIntent = new 
                                    Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, Podcast31759.this, 
                                    AudioService.class);
                            audioServiceIntent.putExtra(
                                    "com.mivorio.dev295341.app794002.extra.TRACK_INDEX", 
                                    trackIndex);
                            audioServiceIntent.putExtra(
                                    "com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 
                                    2);
                            startService(audioServiceIntent);
                            bindAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes only redraw the rows; the adapter reads the new state from the
                // cache service.
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (playlist != null) {
                        int trackIndex = playlist.indexOfUri(uri);
                        if (trackIndex != -1) {
                            Toast.makeText(Podcast31759.this, 
                                    R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra(
                        "com.mivorio.dev295341.app794002.extra.FILENAME");
                // Other screens' cache files are ignored; for this one the sync runs again and the
                // rows redraw.
                if ((cacheName != null) && cacheName.equals(TRACK_CACHE_KEY)) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra(
                        "com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                if ((msg != null) && (msg.length() > 0)) {
                    Toast.makeText(Podcast31759.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    
    /**
     * Runs on a worker thread and reads the activity fields once at its start. It brings cache
     * entries in line with files on disk and with the player. needsUpdate is true when any entry
     * changed, and onPostExecute then redraws the rows on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
            
        }
    
        // Brings the cache states in line with the playlist and the player.
        @Override
        protected final Object doInBackground(Object[] params) {
            // Because of these copies, a playlist swapped in while the task runs is handled only
            // by the next sync.
            final Playlist playlist = Podcast31759.this.playlist;
            final AudioService audioService = Podcast31759.this.audioService;
            final AudioCacheService audioCacheService = Podcast31759.this.audioCacheService;
            boolean needsUpdate = false;
            if ((playlist != null) && (audioCacheService != null)) {
                // Both are storage checks. With storage unreadable, isFileExists is false for
                // every downloaded entry, so each is marked as having no file; with storage
                // unavailable, queued downloads are not resumed.
                boolean isDeleteBroken = StorageUtils.isExternalStorageReadable();
                boolean isResumeStuckDownloads = StorageUtils.isExternalStorageAvailable();
                if (audioService != null) {
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // While another playlist plays, AudioItem.empty() is compared instead, and
                    // isCurrentTrack is then only used together with isPlaylistPlaying.
                    AudioItem currentTrack = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLen = playlist.size();
                    for (int trackIndex = 0; (trackIndex < playlistLen) && !isCancelled(); ++trackIndex) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                        if (audioCacheService.contains(uri)) {
                            CacheItem item = audioCacheService.getItem(uri);
                            if (item.downloaded) {
                                boolean isFileExists = isDeleteBroken && cachedFileExists(uri);
                                if (!isFileExists) {
                                    audioCacheService.setHasFile(uri, false);
                                    needsUpdate = true;
                                }
                            }
                            CacheItem.CacheStatus state = item.status;
                            // Queued entries are handed to download again, but only for remote,
                            // non-live items.
                            if (isResumeStuckDownloads && (state == CacheItem.CacheStatus.QUEUED)) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                }
                            } else if ((state == CacheItem.CacheStatus.PLAYING) || 
                                    (state == CacheItem.CacheStatus.STREAMING)) {
                                
                                // A playing or streaming status on any row other than the
                                // service's current one is reset to STOPPED.
                                if (!isPlaylistPlaying || !isCurrentTrack) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                        }
                        // The current row's status mirrors the service: STREAMING or PLAYING while
                        // it plays, PAUSED while paused, unchanged otherwise.
                        if (isPlaylistPlaying && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                needsUpdate = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                needsUpdate = true;
                            }
                        }
                    }

                } else {
                    // Without the audio service only file existence is checked.
                    int playlistLen = playlist.size();
                    for (int trackIndex = 0; (trackIndex < playlistLen) && !isCancelled(); ++trackIndex) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (audioCacheService.contains(uri)) {
                            CacheItem item = audioCacheService.getItem(uri);
                            if (item.downloaded) {
                                boolean isFileExists = isDeleteBroken && cachedFileExists(uri);
                                if (!isFileExists) {
                                    audioCacheService.setHasFile(uri, false);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the untyped AsyncTask returns Object; onPostExecute unboxes it.
            return new Boolean(needsUpdate);
        }
    
        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the work changed something and the task was not cancelled.
            boolean needsUpdate = (Boolean)result;
            if (!isCancelled() && needsUpdate) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
    }
    
    
    /**
     * Takes playlists from the manager. Load and expand results replace the playlist while keeping
     * the old repeat and shuffle modes; a failed load falls back to expanding from resources; an
     * expansion error only removes the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it compares the service's list
                // with the old playlist; true when the service holds none or holds this one.
                boolean reusePosition = (audioService != null) 
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Podcast31759_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs while the service still holds the old list, carrying its current index
                    // and state over before the new list is handed to it.
                    syncServicePlaylist(playlist);
                    
                    refreshAdapter();

                    // Only the load path saves; the expand request was already sent with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    
                    if (reusePosition) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reusePosition = (audioService != null) 
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Podcast31759_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    
                    refreshAdapter();

                    if (reusePosition) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                
                // Removed whether or not a playlist was delivered.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev295341.app794002.Podcast31759.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name the PlaylistStatus
                    // enum does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }


    /**
     * Listens to the player. Every broadcast is dropped unless the service holds this playlist;
     * state changes redraw the rows, position changes move the seek bar and time text, and errors
     * become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }


        @Override
        public void onReceive(final android.content.Context context, final 
                android.content.Intent intent) {
            String action = intent.getAction();
            boolean isPlayingPlaylist = isPlayingPlaylist();
            if (!isPlayingPlaylist) {
                return;
            }
            if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar and are dropped while it is null.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(
                                TimeFormatter.formatTime(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra(
                        "com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }
    }
}
