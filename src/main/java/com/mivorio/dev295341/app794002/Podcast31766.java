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
 * Serves as the click listener for the transport and mode buttons, which onClick tells apart by
 * view id, and as the adapter's row-tap and row-context-menu listener; refreshList builds the
 * adapter with this activity passed three times.
 */
public class Podcast31766 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bound is set once onServiceConnected runs, and BindRequested is set when onStart issues
     * bindService. onStop unbinds when either is true and clears both, so a bind still waiting for
     * its connection is undone as well, and onStart binds again only when both are false.
     */
    private boolean                     cacheServiceBound;
    private boolean                     cacheServiceBindRequested;
    private AudioCacheService           cacheService;
    private CacheIndex                  cacheListener;
    /**
     * True while dialog 2 has content to show. showTrackInfo sets it, the dialog's OK and cancel
     * handlers clear it, and it is saved as ShowingTrackInfo. onPrepareDialog fills the dialog
     * only while it is true, and onCreate uses it to choose a MAX_AGE_MILLISECS of 0 for the
     * playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog(2). onPrepareDialog looks up each section inside it, and
     * onSaveInstanceState reads the ScrollView offset from it; it is null until dialog 2 is first
     * created, which both readers check.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the track-info ScrollView. showTrackInfo resets it to 0 for new content,
     * onSaveInstanceState captures it from the live view, and onPrepareDialog scrolls back to it
     * after layout.
     */
    int trackInfoScrollY;
    /**
     * This and the five strings below are the sections of dialog 2; onPrepareDialog hides a
     * section's heading, line and text when its string is null or empty. showTrackInfo sets
     * artist, album and year to empty, so those three sections stay hidden for the content it
     * fills in. All six are kept across recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3. The info context group sets it,
     * onPrepareDialog(3) reads it to choose the fetch task, and it is saved as the
     * GettingTrackInfo parcelable so that onCreate treats a fetch in progress like an open dialog.
     * showTrackInfo, a cancelled progress dialog and onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The fetch task behind dialog 3; onPrepareDialog(3) stores a StreamInfoTask, AssetInfoTask or
     * HtmlInfoTask here. The progress dialog's cancel handler and onDestroy cancel it with
     * interruption and drop the reference.
     */
    InfoTask trackInfoTask;
    /**
     * Uri that isNewTrackInfo compares with a live stream's uri; on a match, onPrepareDialog(3)
     * shows the item without fetching and the analytics label reads invalid. It is restored from
     * LastBad7Html and saved back under that key, and volatile makes a write on one thread visible
     * to reads on another.
     */
    volatile String lastInvalidHtml;
    private boolean retainingInstance;
    /**
     * Whether Playlist.isExpandable accepts the track arrays. When true, the list comes from the
     * manager's LOAD and onStop saves it; when false, onCreate builds it straight from the
     * resources. It also gates the interstitial reset in onRestart and is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Holds the value of AppUtils.getActivityIndex for this class, with -1 meaning not yet filled;
     * onCreate fills it. Both share paths pass it to AppUtils.getActivityName to build their
     * fallback text.
     */
    int accentColor = -1;
    /**
     * Static, so shared by every instance; while it is false, the context menu leaves out the
     * download entries, groups 11 and 12.
     */
    private static boolean downloadOptionsEnabled = true;
    private boolean pendingAutoPlay;
    /**
     * Set in onCreate before any callback can run. Many handlers call recyclerView.getAdapter()
     * without checking the view itself for null, so they depend on onCreate having completed.
     */
    protected RecyclerView recyclerView;
    /**
     * Vertical layout manager; savePlaybackState reads the first fully visible row from it, and
     * refreshList scrolls it back to that saved row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item exists only after onCreateOptionsMenu runs, which can be after an expansion
     * has started. startRefreshSpinner sets refreshSpinnerPending while the item is still null,
     * onCreateOptionsMenu replays the spinner from that flag, and the flag is saved as
     * StartProgressWhenActionReady so that a recreated screen shows the spinner too.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinnerPending;
    /**
     * -1 in both means no set-as-sound request is waiting. The pair lasts through the rationale
     * dialog, the write-settings screen (request 50) and the permission prompt, and
     * onActivityResult and onRequestPermissionsResult read it back.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItemId = -1;
    /**
     * Static checker shared by all instances; isParentReachable asks it about this activity under
     * the material key.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One Toast, created lazily with empty text, serves the repeat and shuffle messages; each
     * change calls setText and show on it instead of making a new toast.
     */
    private Toast toast = null;
    private int pendingSeekPosition = -536870913;
    private int pendingSeekTarget = -536870913;
    /**
     * Playlist on screen. It is null until onCreate builds it or a LOADED or EXPANDED broadcast
     * delivers it, and each of those broadcasts replaces it as a whole. CacheSyncTask, which runs
     * off the UI thread, copies it into a local first.
     */
    private Playlist                    playlist;
    /**
     * Same pairing as for the cache service: connected is set in onServiceConnected and cleared on
     * disconnect, and bindRequested is set when bindService is issued. startAudioService binds
     * only when both are false, and onStop unbinds when either is true.
     */
    private boolean audioServiceConnected =         false;
    private boolean audioServiceBindRequested =     false;
    /**
     * These three gate the set-as-ringtone, notification and alarm handlers, context groups 1, 2
     * and 3; while a flag is false, choosing its group does nothing.
     */
    private boolean ringtoneOptionEnabled = false;
    private boolean notificationOptionEnabled = false;
    private boolean alarmOptionEnabled = false;
    /**
     * Gates the share entry, group 4, that is added to each valid row's context menu, and gates
     * its handler as well.
     */
    private boolean shareOptionEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item; when true, the item is
     * pinned to the bar with a share icon.
     */
    private boolean shareMenuVisible = true;
    /**
     * Whether the toolbar keeps its refresh item. It is true for expandable playlists, set in
     * onCreate, and kept across recreation as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Visibility that the blink runnable applies next to the current-time view: true shows it and
     * false hides it.
     */
    private boolean blinkState =    false;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * showStatus finds this view lazily, and startPlayback and onStop set it back to null, so the
     * next status update looks the view up again in the current layout.
     */
    private TextView trackTitleView;
    /**
     * Built along with the activity on the main thread, so its posts run on the main looper;
     * showTrackInfo and onPrepareDialog(3) post their UI work through it.
     */
    private final Handler       handler = new Handler();
    private int displayRotation = -1;
    /**
     * At most one sync pass is kept: every place that starts one cancels the previous task first,
     * and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each receiver field is non-null exactly while the receiver is registered. onStart registers
     * only when the field is null, and onStop unregisters and nulls it, so a second onStart cannot
     * register a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Taken from the binder's serviceReference in onServiceConnected. A disconnect clears only the
     * connected flag; onDestroy sets this field to null.
     */
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Once bound, the service's playlist decides what happens. A missing or empty one receives
        // this activity's list. A matching one replaces this activity's list, so the screen shows
        // the service's current index and state. A different one is left alone. In every case the
        // cache sync restarts against the new pair, and the options menu is rebuilt so that
        // goto_current_track can appear.
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast requires a ServiceBinder; the service instance comes out of its
            // serviceReference.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            audioServiceConnected = true;
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 == null || playlist2.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The same player type value this activity sends as the PLAYER_TYPE extra;
                    // every setPlaylist call in this class is followed by setting it.
                    audioService.playerType = 2;
                    audioService.setUseCache(true);

                } else if (playlist.isSamePlaylist(playlist2)) {
                    // Adopting the service's instance instead of keeping a separate one leaves a
                    // single object for both sides, so index changes the service makes appear in
                    // the list; the adapter is pointed at that object too.
                    playlist = playlist2;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist2);
                }
                // The earlier pass is told to stop before a new one starts against the current
                // playlist and services.
                if (cacheSyncTask != null)
                    cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute(new Void[0]);
                // A pending auto-play starts the first track now that the service is known, then
                // clears the request so it runs once.
                if (pendingAutoPlay) {
                    startPlayback(0);
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the menu so that onPrepareOptionsMenu reconsiders goto_current_track with
            // the service now known.
            supportInvalidateOptionsMenu();
        }

        public final void onServiceDisconnected(ComponentName name) {
            audioServiceConnected = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Sets up the cache side. It selects this screen's cache file, lets the audio service use
        // the cache when it holds this list, gives the adapter the service as its cache data
        // source, and restarts the sync pass.
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            // This is the file name that the LOADED broadcast handler checks for before it
            // restarts the sync.
            cacheService.switchCacheFile("Podcast31766_cache.dat");
            if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
                audioService.setUseCache(true);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheDataSource(cacheService);
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute(new Void[0]);
        }

        // Clears every cache reference and detaches the adapter, so rows stop reading status from
        // the lost service.
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
            cacheService = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheDataSource(null);
        }
    };
    /**
     * Each run flips the current-time view between visible and invisible; nothing happens until
     * that view has been found.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(TextView.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(TextView.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Copies the service's position into the seek bar and the time label, then schedules itself
     * again one second later while the service reports playing, so the loop ends by itself once
     * playback stops. A position of -1 sets the bar to -1 and shows 0:00. With no service or no
     * seek bar it does nothing and does not schedule itself again.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null)
                if (seekBar != null) {
                    int i = audioService.getPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null)
                            timeCurrentView.setText(TimeFormatter.formatTime(i));
                    } else {
                        seekBar.setProgress(i);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null)
                            timeCurrentView.setText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
        }
    };

    /**
     * Clears the fetch fields at once, then builds the content on the main thread through the
     * handler. It removes progress dialog 3, fills the trackInfo strings from the item and the
     * optional result, resets the scroll to the top, and opens dialog 2. Artist, album and year
     * are set to empty, so onPrepareDialog hides those sections for this content.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                public final void run() {
                    String shoutcastInfo;
                    // removeDialog both dismisses progress dialog 3 and discards it, so the next
                    // info request builds a fresh one.
                    removeDialog(3);
                    // With no result, or with the DownloadResult.empty() instance itself, the
                    // title is the item's alone and the server section stays empty, which hides it
                    // in the dialog.
                    if ((result == null) || (result == DownloadResult.empty())) {
                        shoutcastInfo = "";
                        trackInfoTitle = audioItem.title;
                    } else {
                        String label = System.getProperty("line.separator");
                        // A non-empty stream title goes under the item title after a blank line:
                        // title Ep 1 with stream title Live Set gives Ep 1, two line separators,
                        // then Live Set.
                        if (result.getStreamTitle().length() > 0)
                            trackInfoTitle = audioItem.title + label + label + result.getStreamTitle();
                        else
                            trackInfoTitle = audioItem.title;
                        // Five lines of server figures joined by the line separator: online or
                        // offline depending on whether serverStatus is non-zero, then current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, each
                        // formatted through its string resource.
                        shoutcastInfo = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + label + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + label + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + label + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + label + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label records whether the item's uri passed isNewTrackInfo.
                    Analytics.trackEvent("Podcast", "Show Track Info", isNewTrackInfo(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
    }

    /**
     * Builds "Title (Artist, Album, Date) uri" and wraps it in listening_to. Parts that are
     * missing drop out together with their comma. For example, title "Ep 1", no artist, album "S1"
     * and a date give "Ep 1 (S1, <date>) <uri>". With no title only the uri is used, and with
     * neither the result is an empty string, so callers fall back to the app name.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String value = item.title;
            if ((value != null) && (value.length() > 0)) {
                String nowPlaying = item.title;
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = nowPlaying + " (";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (hasYear) {
                            // DateParser turns the stored date string into a Date, which DateUtils
                            // formats as an abbreviated date.
                            Date parsedDate = DateParser.parse(date);
                            nowPlaying = nowPlaying + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasYear) {
                            Date parsedDate = DateParser.parse(date);
                            nowPlaying = nowPlaying + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        Date parsedDate = DateParser.parse(date);
                        nowPlaying = nowPlaying + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    nowPlaying = nowPlaying + ")";
                }
                // The title is non-empty on this branch, so a space always separates the text from
                // the uri.
                if (nowPlaying.length() > 0)
                    nowPlaying = nowPlaying + " ";
                nowPlaying = nowPlaying + item.uri;
                text = nowPlaying;
            } else {
                value = item.uri;
                if ((value != null) && (value.length() > 0))
                    text = item.uri;
            }
        }
        // The assembled text is wrapped in the listening_to resource; an empty text stays an empty
        // string instead.
        String label = (text.length() > 0) ? getString(R.string.listening_to, new Object[]{text}) : "";
        return label;
    }

    /**
     * requestType is the request type: 1 ringtone, 2 notification, 3 alarm. It is also used as the
     * permission request code, so onRequestPermissionsResult can map the answer back. The type and
     * item id are held in the pending pair across the dialog and permission round trip, and reset
     * to -1 on every exit path.
     */
    private void setAsRingtoneWithPermission(int requestType, int itemId) {
        this.pendingRequestType = requestType;
        this.pendingRequestItemId = itemId;
        // A result other than 0, PackageManager.PERMISSION_GRANTED, means this app may not yet
        // write to external storage.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says an explanation is due, the dialog runs first and only its OK
            // button goes on to the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the positive button and -2 for the negative one, the
                        // DialogInterface button constants; every answer except OK clears the
                        // pending pair.
                        switch (which) {
                            case -2:
                                pendingRequestType = -1;
                                pendingRequestItemId = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestItemId = -1;
                                break;
                            case -1:
                                // The request code is the stored request type, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Podcast31766.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // With the permission already held, the request type is mapped to its RingtoneManager
            // type and handled at once; an unknown type does nothing but still clears the pair.
            switch (requestType) {
                case 1:
                    setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingRequestItemId = -1;
        }
    }

    /**
     * Applies the mode to the service and to the playlist on screen, stores its enum name as
     * REPEAT_MODE in the named preferences file with a synchronous commit, and shows the message
     * in the shared toast. The menu items pass null, so only the repeat button produces a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev295341.app794002.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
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
     * The mode goes to the playlist and, when the service holds this playlist, to the service's
     * copy. The toast is shown as in setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // The service's own playlist object gets the mode only when it is the same list as the one
        // on screen; otherwise the service keeps its mode.
        if (isPlayingCurrentPlaylist()) {
            audioService.getPlaylist().shuffleMode = shuffleMode;
        }
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    // Adopts the loaded playlist in the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a list. If the service holds a list that does not equal the
        // playlist field and is not the same playlist as newPlaylist, nothing is handed over. If
        // it is the same playlist, the new list's current index is first aligned with the
        // service's track. Whenever the service holds a list and the method goes on, the service's
        // state is copied into newPlaylist before the service receives it.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is used as it is while it still points at the
                    // service's current item. Otherwise that item is looked up in the new list,
                    // first by item and then by uri: index -1 with a current item whose uri sits
                    // at position 5 of the new list gives 5. An index the new list rejects leaves
                    // its current index unchanged.
                    int i = servicePlaylist.getCurrentIndex();
                    if ((i == -1) || (!AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            i = newPlaylist.indexOf(currentItem);
                            if (i == -1) {
                                i = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text in statusText, which onSaveInstanceState stores and onCreate shows again, and
     * puts it in the track title view when that view exists.
     */
    private void showStatus(String text) {
        this.statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * trackIndex indexes both the playlist and the adapter. Nothing is sent unless the adapter has
     * an item there and the service is known.
     */
    private void startPlayback(int trackIndex) {
        if (playlist != null) {
            // The playlist's index moves even when nothing is then sent to the service.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            // Built from the service's own play action and class, so the command reaches the
            // service this screen is bound to.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                // The cache service's stored value for the uri goes along as SEEK_TO when it is
                // zero or more; the rewind handler resets that value to 0.
                int position = cacheService.getSize(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", position);
                }
            }
            // The start delivers the play command. The bind below is made only when no connection
            // exists yet, so that this screen gets the service reference.
            startService(intent);
            // Makes showStatus look the title view up again.
            trackTitleView = null;
            if (!audioServiceConnected) {
                audioServiceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The checks run in order, and each failure shows a long toast and stops: external storage
     * must be mounted, a playlist must exist, itemId must be a valid index, and the item must not
     * be a live stream. The ringtone type also needs telephony. The item, the playlist's audio
     * folder and the RingtoneManager type then go to SetRingtoneService as extras.
     */
    private void setAsRingtoneOrSound(int itemId, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = null;
            if (playlist != null && playlist.isValidIndex(itemId)) {
                item = playlist.getItem(itemId);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            boolean hasTelephony = false;
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE blocks,
            // and it blocks only the ringtone type, so notification and alarm sounds still go
            // through on such devices.
            if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }

            if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            intent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            // getRingtoneTypeName accepts only the three RingtoneManager types, so with unmounted
            // storage any other type throws here.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the uri is non-null and differs from lastInvalidHtml; a null uri counts as not
     * new, and so does one equal to the stored uri.
     */
    private boolean isNewTrackInfo(String uri) {
        boolean bool = false;
        if ((uri != null) && (!uri.equals(lastInvalidHtml))) {
            bool = true;
        }
        return bool;
    }

    /**
     * Records the pending pair and asks before leaving the app. On OK, the system write-settings
     * screen for this package opens with request code 50 and onActivityResult resumes from there;
     * the other button or a cancel clears the pair.
     */
    private void requestWriteSettingsPermission(int requestType, int itemId) {
        pendingRequestType = requestType;
        pendingRequestItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingRequestType = -1;
                        pendingRequestItemId = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestItemId = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev295341.app794002"));
                        startActivityForResult(intent, 50);
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestItemId = -1;
            }
        });
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener handles dismissal by back press or by a touch outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws an
     * IllegalArgumentException that carries the value.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
        }
        return typeName;
    }

    /**
     * Lower-cases Podcast and appends _event, giving podcast_event.
     */
    private static String getAnalyticsEventName() {
        return ("Podcast").toLowerCase() + "_event";
    }

    /**
     * Asks Podcast31766_PlaylistManager to rebuild the list from the track resource arrays. A
     * skeleton list goes into the manager's loaded-playlist slot before the intent starts; it
     * carries the id, manual load mode, current shuffle mode, repeat OFF and the episode screen
     * class. The array ids and file name go as extras, and SAVE_AFTER_EXPANDING asks the manager
     * to save the result. The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast31766_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast31766/podcast_playlist_794002_295341_31766";
        expander.loadMode = Playlist.LoadMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.mivorio.dev295341.app794002.Podcast31766_Episode";
        Podcast31766_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31766_track_files);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31766_track_titles);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31766_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31766_track_types);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", "Podcast31766_playlist.json");
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Attaches an adapter the first time; afterwards it reuses that adapter and only swaps in the
     * current playlist and cache source. It then scrolls to the saved row and handles a pending
     * auto-play: track 0 starts when the service is stopped, or when it is paused on another
     * playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast31766));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (cacheService != null) {
                        adapter.setCacheDataSource(cacheService);
                    }
                }
            }
            // getPreferences(0) is the activity's private preferences file, the same one
            // savePlaybackState writes; listIndex defaults to 0 when it was never saved.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int i = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(i);
                }
            }
            if ((pendingAutoPlay) && (playlist != null) && (audioService != null)) {
                boolean bool = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool))) {
                    startPlayback(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Shuffle mode comes from the playlist on screen first, then from the service, and falls back
     * to SEQUENTIAL when neither exists.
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
     * Stores the first fully visible row as listIndex, or 0 when no row is fully visible, plus the
     * playlist's state name and current index, in the activity's own preferences with a
     * synchronous commit. Nothing is written before the layout manager exists. refreshList reads
     * listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1)
                findFirstCompletelyVisibleItemPosition = 0;

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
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
     * True when a service and a playlist exist and the service holds the same playlist, whether it
     * is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean bool = false;
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
            bool = true;
        return bool;
    }

    /**
     * Settings.System.canWrite exists from API 23; below that level the check is skipped and true
     * is returned.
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
     * Puts the progress layout into the refresh item when it exists; otherwise it records the
     * request for onCreateOptionsMenu to replay.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            this.refreshSpinnerPending = false;
        } else {
            this.refreshSpinnerPending = true;
        }
    }

    /**
     * Removes the action view and clears any recorded request, so a spinner asked for before the
     * menu existed is dropped as well.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshSpinnerPending = false;
    }

    /**
     * The manager writes the list in its static slot to Podcast31766_playlist.json, the file
     * onCreate loads, so the slot is filled before the intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.action.SAVE", null, this, Podcast31766_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", "Podcast31766_playlist.json");
        Podcast31766_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds with BIND_AUTO_CREATE without starting the service; play commands go through
     * startService elsewhere. The two flags keep a bind from being issued twice between onStart
     * and onStop.
     */
    private void startAudioService() {
        if (!audioServiceConnected)
            if (!audioServiceBindRequested) {
                audioServiceBindRequested = true;
                Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }

    }

    /**
     * Negative positions are ignored. The episode screen receives the row index, and the playlist
     * travels through the manager's static slot instead of the intent. CLEAR_TOP returns to an
     * episode screen already on the back stack and closes those above it. The launch is handed to
     * AdLoader.showInterstitial wrapped in an ActivityLauncher.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast31766_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast31766_PlaylistManager.setLoadedPlaylist(this.playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Each entry uses its group id as the action code that onContextItemSelected reads, and its
     * item id as the row position. Without the cache service, only the header and share appear.
     * Remote items not yet in the cache get download, cancel and stream choices plus pause, stop
     * and rewind; other items get play, pause, stop, rewind and delete. For example, a remote
     * episode whose status is DOWNLOADING gets cancel download but no download or stream entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        CacheItem.CacheStatus cacheStatus;
        if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                if ((item != null) && (item.isRemote()) && (!item.isLocalFile()) && (!this.cacheService.hasFile(item.uri))) {
                    if (downloadOptionsEnabled) {
                        String uri = item.uri;
                        boolean showDl = false;
                        if (cacheService != null) {
                            cacheStatus = cacheService.getStatus(uri);
                            // Download is offered only when the status is none of QUEUED,
                            // DOWNLOADING, DOWNLOADED or PLAYING, and download-and-play is also
                            // hidden while the status is STREAMING.
                            if ((cacheStatus != CacheItem.CacheStatus.QUEUED) && (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) && (cacheStatus != CacheItem.CacheStatus.DOWNLOADED) && (cacheStatus != CacheItem.CacheStatus.PLAYING))
                                showDl = true;
                        }
                        if (showDl) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService != null) {
                        String uri = item.uri;
                        if (this.cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING) {
                            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                        }
                    }
                    if (cacheService != null) {
                        String uri = item.uri;
                        cacheStatus = this.cacheService.getStatus(uri);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        if (cacheStatus != CacheItem.CacheStatus.STREAMING && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING) {
                            menu.add(14, position, 0, R.string.audio_context_menu_stream);
                        }
                    }
                    // A row counts as current when the service holds this playlist and the row is
                    // its current index.
                    boolean currentlyOnPlaylist = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
                    if ((currentlyOnPlaylist) && (audioService.isPlaying())) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop and rewind need the current row to be playing or paused, and rewind
                    // also needs a position above 0. For any other row, rewind appears when the
                    // cache service holds a stored value above 0 for its uri.
                    if ((currentlyOnPlaylist) && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0))
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    } else if ((cacheService.getSize(item.uri) > 0)) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean currentlyOnPlaylist = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
                    // This branch reads the playlist's stored state instead of asking the service.
                    // Play shows unless the row is current and Playing, and pause also counts
                    // Preparing.
                    AudioService.PlaybackState pbState = playlist.state;
                    if ((!currentlyOnPlaylist) || (pbState != AudioService.PlaybackState.Playing)) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (currentlyOnPlaylist) {
                        if ((pbState == AudioService.PlaybackState.Playing) || (pbState == AudioService.PlaybackState.Preparing))
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        if (pbState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0))
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    } else if ((cacheService.getSize(item.uri) > 0)) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache service has a file for the uri.
                    if ((item != null) && (cacheService.hasFile(item.uri)))
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
            if (shareOptionEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The resource title serves as this screen's analytics label.
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31766_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names from the activity_000_classes array, handed to the base class.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. The result code is ignored and
     * canWriteSettings is checked again; if it now passes and a request is pending, the flow
     * resumes at the storage-permission step, and otherwise the pending pair is cleared. Other
     * codes pass straight to the base class.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) && (pendingRequestItemId != -1)) {
                        setAsRingtoneWithPermission(pendingRequestType, pendingRequestItemId);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestItemId = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts its play action at the playlist's current
     * index, or at 0 without a playlist. Previous and next go to the service when it holds this
     * list. Otherwise they only move the on-screen list's index and redraw, and with no list they
     * show an error toast.
     */
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            switch (view.getId()) {
                default:
                    break;
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int i = 0;
                        if (playlist != null) {
                            i = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", i);
                        intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast31766");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from
                // whatever getShuffleMode reports.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode;
                    String toastText = "";
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        toastText = getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        toastText = getString(R.string.audio_shuffle_is_off);
                    }
                    setShuffleMode(shuffleMode, toastText);
                    break;
                case R.id.indicator_repeat:
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A
                    // missing playlist or mode counts as OFF, so the first press then selects
                    // ONE_TRACK.
                    Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    String message = null;
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            message = getString(R.string.repeating_current_song);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            message = getString(R.string.repeating_all_songs);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            message = getString(R.string.repeat_is_off);
                            break;
                        default:
                            return;
                    }
                    setRepeatMode(repeatMode, message);
                    break;
            }
        }
    }

    /**
     * Decodes the entries built by onCreateItemContextMenu: the group id picks the action and the
     * item id is the playlist position, and an item id of -1 goes to the base class. Groups 1 to 3
     * pass through the write-settings step before the storage permission. Download and delete go
     * to the bound cache service when there is one, and otherwise start it with an intent. Groups
     * 11, 14 and 15 log one play event at the end.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 records the item and opens progress dialog 3; onPrepareDialog(3) then starts the
        // fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean trackPlayEvent = false;
        Intent intent;
        switch (groupId) {
            case 1:
                if (ringtoneOptionEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationOptionEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmOptionEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareOptionEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = getNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                // Without now-playing text, the share falls back to listening_to
                                // wrapped around AppUtils.getActivityName for accentColor.
                                shareText = getString(R.string.listening_to, new Object[]{AppUtils.getActivityName(this, accentColor)});
                            }
                            Intent shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // The third argument differs between this group and group 12 in the
                            // same way the AUTOPLAY extra does on the intent path below.
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        trackPlayEvent = true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Stream and play both go through startPlayback for the chosen row.
                startPlayback(itemId);
                trackPlayEvent = true;
                break;
            case 16:
                // Pause and stop act only on the row the service is currently on within this
                // playlist.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Rewind on the current row seeks the service to 0 and resets the cache's stored
                // value for the uri. On another row it resets only that stored value, which needs
                // the cache service. The list is redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (trackPlayEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast31766");
        }
        return true;
    }

    /**
     * Sets up the list view, restores the track-info, status and refresh state, and then obtains
     * the playlist. If the manager is not already loading, an expandable playlist is requested
     * with LOAD and a fixed one is built from the four resource arrays and shown at once. If a
     * load is in progress, the screen waits for the manager's broadcast and only updates its flags
     * and spinner.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast31766_activity_title);
        this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (accentColor == -1) {
            accentColor = AppUtils.getActivityIndex(this, getClass().getName());
        }
        // bool ends up true when a track-info dialog was showing or a fetch was in progress at
        // save time.
        boolean bool = false;
        if (savedInstanceState != null) {
            bool = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = bool;
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            if (pendingTrackInfoItem != null) {
                bool = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved status text is pushed to the title view straight away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatus(statusText);
            }
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.pendingAutoPlay = false;
        if (!Podcast31766_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31766_track_types, R.array.Podcast31766_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // MAX_AGE_MILLISECS is 86,400,000 ms, which is 24 hours, on a normal start, and 0
                // when track info is being restored.
                long delay = (!showingTrackInfo && (!bool)) ? 86400000 : 0;
                Intent intent = new Intent("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.action.LOAD", null, this, Podcast31766_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", "Podcast31766_playlist.json");
                intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS", delay);
                startService(intent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast31766/podcast_playlist_794002_295341_31766";
                expander = expander.fromResources(this, R.array.Podcast31766_track_files, R.array.Podcast31766_track_titles, R.array.Podcast31766_track_descriptions, R.array.Podcast31766_track_types);
                expander.loadMode = Playlist.LoadMode.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = "com.mivorio.dev295341.app794002.Podcast31766_Episode";
                // A fixed list is shown at once through refreshList, without a round trip through
                // the manager.
                this.playlist = expander.build();
                refreshList();
            }
        } else {
            // After recreation these flags come from the saved state; on a fresh start they are
            // worked out here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31766_track_types, R.array.Podcast31766_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Podcast31766_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Dialog 2 inflates the track-info layout and keeps it in trackInfoView, and its OK or cancel
     * clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Its cancel stops a
     * running fetch and removes the dialog, so the next showDialog(3) builds it anew; with no task
     * running, the cancel leaves the fields alone.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu. It pins share to the bar with value 2,
     * MenuItem.SHOW_AS_ACTION_ALWAYS, or removes it, and keeps the refresh item only when
     * needRefreshAction is set, starting a spinner that was requested before the menu existed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinnerPending) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * After super.onDestroy, cancels a running fetch and drops the pending item and the service
     * reference.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Refresh saves the list position before expanding and logs two analytics events. The repeat
     * items are handled only with a playlist; without one they fall through to the base class.
     * Goto-current-track opens the episode screen at the service's row, or shows a
     * no-current-track toast.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast31766");
                Analytics.trackEvent("Podcast", "Refresh", null);
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleOn, null);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleOff, null);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null && (audioService != null)) {
                    boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentlyPlaying && currentTrackIndex != -1) {
                        handled = true;
                        Intent episodeIntent = new Intent(this, Podcast31766_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast31766_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(episodeIntent);
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text prefers the service: its now-playing text, unless empty or the no_track
            // placeholder, wrapped in listening_to and followed by the current item's uri. With no
            // active service it uses getNowPlayingText for the playlist's current item, and with
            // nothing at all it falls back to the activity name.
            case R.id.share:
                String statusText = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null) {
                        if (statusText.length() > 0) {
                            statusText = statusText + " ";
                        }
                        statusText = statusText + nowPlaying.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        statusText = getNowPlayingText(currentItem);
                    }
                }
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, new Object[]{AppUtils.getActivityName(this, accentColor)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", statusText);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground, for
     * refreshList to read back.
     */
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Each of title, artist, album, year, server and
     * description shows or hides its heading, line and text together, and an empty title shows
     * track_has_no_title. Dialog 3 starts the fetch for pendingTrackInfoItem, choosing the task by
     * the kind of item.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleText;
        switch (id) {
            case 2:
                if ((!this.showingTrackInfo) || (this.trackInfoView == null))
                    break;
                titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = this.trackInfoTitle;
                    if ((title == null) || (title.length() <= 0)) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = this.trackInfoTitle;
                    }
                    titleText.setText(title);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                        artistText.setVisibility(TextView.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(TextView.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                        yearText.setVisibility(TextView.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                        shoutcastText.setVisibility(TextView.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText == null)
                        break;
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved offset is applied in a post, so it runs after the view has been
                    // laid out with the new text.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    break;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(TextView.GONE);
                }
                break;
            case 3:
                AudioItem pendingItem = this.pendingTrackInfoItem;
                if ((pendingItem != null)) {
                    // Live streams fetch stream details unless the uri equals lastInvalidHtml; in
                    // that case the dialog opens at once with an empty result.
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewTrackInfo(pendingItem.uri)) {
                            this.pendingTrackInfoItem = pendingItem;
                            Podcast31766$15 streamCallback = new Podcast31766$15(this, pendingItem);
                            trackInfoTask = new StreamInfoTask(streamCallback);
                            ((StreamInfoTask) trackInfoTask).execute(new String[]{pendingItem.uri});
                        } else {
                            showTrackInfo(pendingItem, DownloadResult.empty());
                        }
                        break;
                    } else {
                        this.pendingTrackInfoItem = pendingItem;
                        Podcast31766$16 infoCallback = new Podcast31766$16(this, pendingItem);
                        // Assets are opened from the app's assets, with the playlist's audio
                        // folder as a prefix when it is set: folder audio and uri ep1.mp3 give
                        // audio/ep1.mp3. Other items fetch their details from the uri with
                        // HtmlInfoTask.
                        if (pendingItem.isAsset()) {
                            this.trackInfoTask = new AssetInfoTask(infoCallback);
                            try {
                                String data = pendingItem.uri;
                                String sourceFolder = playlist.audioFolder;
                                if ((sourceFolder != null) && (!"".equals(sourceFolder)))
                                    data = sourceFolder + "/" + data;
                                ((AssetInfoTask) this.trackInfoTask).execute(new AssetFileDescriptor[]{getAssets().openFd(data)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch fields are cleared and
                                // a Podcast31766$17 runnable is posted to the main thread.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Podcast31766$17(this, pendingItem));
                                }
                            }
                        } else {
                            this.trackInfoTask = new HtmlInfoTask(infoCallback);
                            ((HtmlInfoTask) this.trackInfoTask).execute(new String[]{pendingItem.uri});
                        }
                        break;
                    }
                } else {
                    // Without a pending item, a Podcast31766$18 runnable is posted and an
                    // analytics error event is logged.
                    if (this.handler != null) {
                        this.handler.post(new Podcast31766$18(this));
                    }
                    Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                    break;
                }
        }
    }

    /**
     * goto_current_track is visible only while the service holds this playlist and the playlist
     * has a current index; the supportInvalidateOptionsMenu calls elsewhere make this run again.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean bool = false;
            if ((this.playlist != null) && (this.audioService != null)) {
                boolean currentlyPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrackIndex = this.playlist.getCurrentIndex();
                if (currentlyPlaying && (currentTrackIndex != -1))
                    bool = true;
            }
            gotoCurrentTrackItem.setVisible(bool);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the set-as-sound types used when asking, and a first result of
     * 0, PERMISSION_GRANTED, acts on the stored item id. The pending pair is cleared after any
     * result, granted or not.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                    setAsRingtoneOrSound(pendingRequestItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                    setAsRingtoneOrSound(pendingRequestItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                    setAsRingtoneOrSound(pendingRequestItemId, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestType = -1;
        pendingRequestItemId = -1;
    }

    /**
     * Resets the interstitial state when the user returns to this screen and the playlist is
     * expandable.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resetInterstitial();
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live view only
     * while dialog 2 is showing; otherwise the key is left out and onCreate's default of 0
     * applies.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        outState.putString("LastBad7Html", this.lastInvalidHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the play mode from preferences, binds the audio and cache services unless they are
     * already bound or pending, and registers four receivers for cache, playback, ringtone and
     * playlist-manager broadcasts. Each filter adds the DEFAULT category.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);
        startAudioService();
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            bindService(new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.cacheServiceReceiver != null) {
                registerReceiver(this.cacheServiceReceiver, filter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app794002.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app794002.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the sync pass,
     * unbinds both services, detaches the adapter from the cache service, unregisters the
     * receivers, drops the cached views and removes the spinner. onStart sets up each of these
     * again.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast31766_PlaylistManager.isSaving(this))
            savePlaylist();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceConnected || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBindRequested = false;
        }
        // The adapter's cache source is dropped before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheDataSource(null);
        }
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
        }
        if (this.cacheServiceReceiver != null) {
            unregisterReceiver(this.cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A color of -1 leaves the stored swatch unchanged.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1)
            toolbarSwatchColor = color;
    }

    protected void onUserLeaveHint() {
    }

    /**
     * The layout for this screen, supplied to the base class through this hook.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private int toolbarSwatchColor;
    /**
     * Last status text. showStatus sets it, and it is kept across recreation as StatusText.
     */
    private String statusText;

    /**
     * Runs off the UI thread and brings the cache service's records in line with the disk and with
     * what the audio service is doing. It reads the activity's playlist and service fields once,
     * at its start. It returns whether anything changed, so the list is redrawn only when needed.
     * Each record that is marked downloaded but whose file is missing loses its downloaded mark.
     * Each QUEUED item is restarted when downloads are allowed. Each item still marked PLAYING or
     * STREAMING that is not the current track gets a STOPPED status.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        protected final Object doInBackground(Object[] params) {
            // Read once, so a replacement on the UI thread can't mix two lists in one pass.
            Playlist playlist = Podcast31766.this.playlist;
            AudioService audioService = Podcast31766.this.audioService;
            AudioCacheService cacheService = Podcast31766.this.cacheService;
            boolean changed = false;
            if (playlist != null && (cacheService != null)) {
                // Readable storage decides whether files can be checked on disk; available storage
                // decides whether QUEUED downloads are restarted.
                boolean bool2 = StorageUtils.isExternalStorageReadable();
                boolean downloadAllowed = StorageUtils.isExternalStorageAvailable();
                if (audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service is on another list, an empty AudioItem stands in for the
                    // current item, so no row matches it.
                    if (isCurrent) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    CacheItem cacheItem = null;
                    CacheItem.CacheStatus status = null;
                    int count = playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled())
                            break;
                        AudioItem currentPlaylistItem = playlist.getItem(index);
                        if (currentPlaylistItem != null) {
                            String audioUri = currentPlaylistItem.uri;
                            boolean isCurrentTrack = currentPlaylistItem.isSameAs(currentItem);
                            if (cacheService.contains(audioUri)) {
                                cacheItem = cacheService.getItem(audioUri);
                                // A record marked downloaded whose file cannot be confirmed loses
                                // that mark; unreadable storage counts as a missing file.
                                if (cacheItem.downloaded) {
                                    boolean fileOnDisk = (bool2) && (cacheService != null) && (audioUri != null) && (audioUri.length() > 0)
                                            && new File(cacheService.getLocalPath(audioUri)).exists();
                                    if (!fileOnDisk) {
                                        cacheService.setHasFile(audioUri, false);
                                        changed = true;
                                    }
                                }
                                status = cacheItem.status;
                                if (downloadAllowed && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if ((currentPlaylistItem.isRemote()) && (!currentPlaylistItem.type.isLiveStream())) {
                                        cacheService.download(currentPlaylistItem.uri, false, false);
                                    }
                                } else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && (
                                        (!isCurrentTrack) || (!isCurrent))) {
                                    // A leftover PLAYING or STREAMING status on a row that is not
                                    // the service's current track becomes STOPPED.
                                    cacheService.setStatus(audioUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status is set from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused. continue skips
                            // the paused check once a playing status is written. A stopped service
                            // leaves the status as it is.
                            if (isCurrent && (isCurrentTrack)) {
                                boolean bool6;
                                CacheItem.CacheStatus liveStatus;
                                if (audioService.isPlaying()) {
                                    bool6 = audioService.isStreaming();
                                    if (bool6) {
                                        liveStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        liveStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                    cacheService.setStatus(audioUri, liveStatus);
                                    changed = true;
                                    continue;
                                }

                                boolean bool7 = audioService.isPaused();
                                if (bool7) {
                                    liveStatus = CacheItem.CacheStatus.PAUSED;
                                    cacheService.setStatus(audioUri, liveStatus);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded-file check runs.
                    int count = playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled())
                            break;
                        AudioItem currentPlaylistItem = playlist.getItem(index);
                        if (currentPlaylistItem != null) {
                            String audioUri = currentPlaylistItem.uri;
                            if (cacheService.contains(audioUri)) {
                                CacheItem cacheItem = cacheService.getItem(audioUri);
                                if (cacheItem.downloaded) {
                                    boolean fileOnDisk = (bool2) && (cacheService != null) && (audioUri != null) && (audioUri.length() > 0)
                                            && new File(cacheService.getLocalPath(audioUri)).exists();
                                    if (!fileOnDisk) {
                                        cacheService.setHasFile(audioUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            // Boxed result for onPostExecute.
            return new Boolean(changed);
        }

        protected final void onCancelled() {
        }

        /**
         * Redraws the list on the main thread only when the pass changed something and was not
         * cancelled.
         */
        protected final void onPostExecute(Object result) {
            boolean bool = ((Boolean) result).booleanValue();
            if ((!isCancelled()) && (bool) && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both replace the playlist, keep
     * the current repeat and shuffle modes, sync the service and redraw. Only LOADED saves
     * afterwards, because expansion already saves through SAVE_AFTER_EXPANDING. NOT_LOADED falls
     * back to a fresh expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean bool = false;
                // Worked out before the field is replaced: it asks whether the service holds no
                // list or the old one, and that decides whether the service gets the new list
                // afterwards.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    bool = true;
                }
                // The modes are also read from the old list, so the user's choices survive the
                // reload.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast31766_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saving here writes the kept repeat and shuffle modes back to
                    // Podcast31766_playlist.json.
                    savePlaylist();
                    if (bool) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else
                if ("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // With no saved list, one is built by expansion, which saves when it is done.
                    expandPlaylist();
                } else if ("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean bool = false;
                    if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                        bool = true;
                    }
                    Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist loadedPlaylist = Podcast31766_PlaylistManager.getLoadedPlaylist();
                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshList();
                        if (bool) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                        supportInvalidateOptionsMenu();
                    }
                    // The spinner stops whether or not a list arrived.
                    stopRefreshSpinner();
                } else {
                    if (!"com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                        if ("com.mivorio.dev295341.app794002.Podcast31766.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String statusName = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS");
                            if (statusName != null) {
                                // valueOf throws an IllegalArgumentException for a name outside
                                // PlaylistStatus. Only ERROR_EXPANDING has an effect, stopping the
                                // spinner; saving and loading errors are ignored.
                                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                                switch (playlistStatus) {
                                    case ERROR_SAVING:
                                    case ERROR_LOADING:
                                        break;
                                    case ERROR_EXPANDING:
                                        stopRefreshSpinner();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                }
        }
    }

    /**
     * STATUS_CHANGE redraws the list, DOWNLOADED and ALREADY_IN_CACHE can start playback, DELETED
     * toasts when the uri is in this list, LOADED for this screen's cache file restarts the sync,
     * ERROR shows its message, and CANCELLED does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ((!"com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action)) && (!"com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action)) {
                    String deletedUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                    if (deletedUri != null) {
                        if (deletedUri.length() > 0) {
                            if (playlist != null) {
                                int i = playlist.indexOfUri(deletedUri);
                                if (i != -1) {
                                    Toast.makeText(Podcast31766.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action)) {
                    String cacheFilename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
                    // A LOADED broadcast for any other file name is ignored.
                    if ((cacheFilename != null) && (cacheFilename.equals("Podcast31766_cache.dat"))) {
                        if (cacheSyncTask != null)
                            cacheSyncTask.cancel(true);
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null)
                            cacheSyncTask.execute(new Void[0]);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (!"com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                        Toast.makeText(Podcast31766.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                // The uri must be in this playlist. With AUTOPLAY set, the service gets this list
                // and a PLAY intent for that index, and startAudioService then binds if no
                // connection exists; a DOWNLOADED broadcast for the uri at position 3 sends
                // TRACK_INDEX 3.
                String downloadedUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if ((downloadedUri != null) && (downloadedUri.length() > 0)) {
                    int i = -1;
                    if (playlist != null) {
                        i = playlist.indexOfUri(downloadedUri);
                    }
                    if (i != -1) {
                        boolean bool = intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                        if (bool) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }
                            // Built from AudioService's class and action name directly, so it
                            // works while audioService is still null.
                            Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, Podcast31766.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", i);
                            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                            startService(playIntent);
                            startAudioService();
                        }
                    }
                }
            }
        }
    }

    /**
     * Playback broadcasts are ignored unless the service holds this playlist. STATE_CHANGED
     * redraws the list, POSITION_CHANGED moves the seek bar and the time label, and ERROR puts its
     * message in the status line; NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int i = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    if (timeCurrentView == null)
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    if (timeCurrentView != null)
                        timeCurrentView.setText(TimeFormatter.formatTime(i));
                }
                return;
            }
            if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if (!"com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action)) {
                String err = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                if (err != null) {
                    showStatus(err);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev295341.app794002.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The three steps the track-info companions (Podcast31766$16, $17) take around filling the
     * fields: the fetch is over, the dialog scrolls to the top, and the pending item is dropped.
     */
    void dismissLoadingState() {
        trackInfoTask = null;
    }

    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        pendingTrackInfoItem = null;
    }
}
