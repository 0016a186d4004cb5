/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloading and sharing of
 * those episodes through two bound services: AudioService plays tracks and AudioCacheService keeps
 * downloaded files and a cache status for each track. The playlist field is the shared state. It
 * is built from resource arrays in onCreate or supplied by Podcast31767_PlaylistManager through a
 * static current playlist plus a broadcast, then handed to the audio service and the list adapter.
 * onStart binds both services and registers four broadcast receivers, and onStop unbinds and
 * unregisters them. Row taps open the episode screen, row context menus issue play, pause, stop,
 * rewind, download, delete and share commands, and a two-dialog flow fetches and shows track
 * information. A background CacheSyncTask brings the cache entries in line with the playlist and
 * the player after each service connection or cache load.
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
 * Receives row taps and context menu requests from PlaylistAdapter through the two listener
 * interfaces, and clicks on the player buttons through onClick; all three work on the playlist
 * field.
 */
public class Podcast31767 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Being static, the flag is shared by every instance of this activity and is read only in
     * onCreateItemContextMenu.
     */
    private static boolean contextMenuDownloads = true;                             // context menu: show Download/Download & Play ?

    /**
     * Static helper consulted by isParentReachable with the theme name "material".
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * shareEnabled gates both adding the Share row action and handling it; shareVisible decides
     * whether the toolbar share item stays in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * These three flags gate the ringtone, notification and alarm actions in
     * onContextItemSelected; while they are false, those groups do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Refresh item from the last inflated options menu, or null when needRefresh removed it;
     * showRefreshItem and hideRefreshItem swap a progress view in and out of it.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was requested before refreshItem existed, so onCreateOptionsMenu shows
     * it later; saved under StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; set in onCreate when the playlist is
     * expandable and restored from saved state after recreation.
     */
    private boolean needRefresh;
    /**
     * Result of Playlist.isExpandable for the track resource arrays. It picks loading through the
     * playlist manager over building from resources, and decides whether onStop saves the list and
     * onRestart resets the interstitial.
     */
    private boolean playlistExpandable;
    /**
     * True from the moment the info dialog is shown until it is dismissed with OK or cancelled;
     * onPrepareDialog fills the info views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for DIALOG_SHOW_TRACK_INFO in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView, reset to 0 for each newly fetched item and
     * restored after recreation.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog: fillTrackInfo writes them, onPrepareDialog reads them, and
     * the saved-state bundle carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown and
     * cleared when the result arrives, so a non-null value saved in the bundle means a fetch was
     * still running.
     */
    AudioItem pendingItem;
    /**
     * Compared with item URIs in isNewBadHtml and carried in saved state under LastBad7Html;
     * volatile makes a write from any thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Running fetch for the info dialog, kept so the progress dialog's cancel listener and
     * onDestroy can stop it.
     */
    InfoTask infoTask;

    /**
     * Action group and row waiting on a permission step; -1 in both means nothing is pending. They
     * survive the rationale dialog, the system permission prompt and the write-settings screen.
     */
    private int pendingGroup = -1;
    private int pendingItemId = -1;

    /**
     * Context menu group ids. The three sound groups also serve as runtime permission request
     * codes, so onRequestPermissionsResult can tell which sound type to set.
     */
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;

    private static final int GROUP_ID_NO_ITEMS = 6;

    /**
     * Groups for the per-row context menu; each menu item's id carries the row index, and
     * onContextItemSelected dispatches on the group.
     */
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_STREAM = 14;
    private static final int GROUP_ID_PLAY = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_REWIND = 18;
    private static final int GROUP_ID_DELETE = 19;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int RC_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: the info dialog, and
     * the indeterminate progress dialog shown while info is fetched.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Playlist on screen. It can be replaced by the playlist manager's result, or by the audio
     * service's instance when both describe the same list.
     */
    private Playlist playlist;
    private CacheIndex cacheList;
    private int rotation;

    /**
     * Service references taken from the binders; they stay null until onServiceConnected runs, so
     * each use checks for null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSyncTask playlistSyncTask;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The bound flags are set on connection. The binding flags are set when bindService is called
     * and stop a second bind while the first is pending. onStop unbinds when either flag is set.
     */
    private boolean audioBound;
    private boolean audioBinding;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * When set, refreshAdapter or the audio connection starts track 0 and clears the flag;
     * onCreate starts it cleared.
     */
    private boolean reloadPending;
    /**
     * Phase of the blinking current time text, flipped by each run of blinker.
     */
    private boolean blinkVisible = false;
    /**
     * Player views looked up lazily; onStop and startTrack null the cached references, so the next
     * use looks them up again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it from fetch
     * callbacks run on that thread and may touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Set when the activity is retained for a configuration change and cleared again in onPause.
     */
    private boolean retainedForConfig;
    /**
     * Play mode read from PodcastPreferences on each onStart.
     */
    private PlayMode playbackSource = PlayMode.STREAM;
    /**
     * Last status line text, reapplied from saved state after recreation.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * -1 means not computed yet. onCreate fills it from AppUtils.getActivityIndex, and the share
     * fallback passes it to AppUtils.getActivityName.
     */
    int themeColor = -1;
    /**
     * One toast reused by the mode toggles, so a quick second toggle replaces the text instead of
     * queuing another toast.
     */
    private Toast toast = null;

    private int resumeMarkerA = -536870913;
    private int resumeMarkerB = -536870913;

    // Toggles the visibility of the current time text
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run shows the text if the last run hid it, and hides it otherwise; because
            // blinkVisible starts false, the first run hides it.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            // Needs a bound service and a seek bar; without either it returns without
            // rescheduling, which ends the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the player has no position; the bar still receives that value and
                    // the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself one second later only while the service reports playing,
                    // so a pause or stop ends the loop until something posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text from an item, wrapped in the listening_to string. With a title it
     * reads "title (album, artist, date) uri", where each part inside the brackets appears only
     * when non-empty. The brackets are left out when all three are empty. Without a title the text
     * is the URI alone, and a null item, or one with neither, gives an empty string.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String currentTrack = item.title;
            if (currentTrack != null && currentTrack.length() > 0) {
                trackDescription = item.title;
                String currentAlbum = item.album;
                String currentArtist = item.artist;
                String currentYear = item.date;
                boolean hasAlbum = currentAlbum != null && currentAlbum.length() > 0;
                boolean hasArtist = currentArtist != null && currentArtist.length() > 0;
                boolean hasYear = currentYear != null && currentYear.length() > 0;
                // Example: title "Ep 1", an empty album, artist "Ann" and an empty date give "Ep 1
                // (Ann) " followed by the URI, before listening_to wraps it.
                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription += " (";
                    if (hasAlbum) {
                        trackDescription += currentAlbum;
                        if (hasArtist) {
                            trackDescription += ", " + currentArtist;
                        }
                        if (hasYear) {
                            // DateParser turns the stored date string into a Date, and DateUtils
                            // formats it as an abbreviated date in the device locale.
                            Date date = DateParser.parse(currentYear);
                            trackDescription += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasArtist) {
                            trackDescription += currentArtist;
                            if (hasYear) {
                                Date date = DateParser.parse(currentYear);
                                trackDescription += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasYear) {
                                Date date = DateParser.parse(currentYear);
                                trackDescription += DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    trackDescription += ")";
                }
                // On this branch the text holds at least the non-empty title, so the check always
                // passes and a space always separates the text from the URI.
                if (trackDescription.length() > 0) {
                    trackDescription += " ";
                }
                trackDescription += item.uri;
            } else {
                String currentUri = item.uri;
                if (currentUri != null && currentUri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        // listening_to is a format string that takes the description as its argument; an empty
        // description skips it, so callers can test for length zero and choose their own fallback.
        String listeningTo = trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
        return listeningTo;
    }

    /**
     * Second step of the sound actions: makes sure external storage may be written, then calls
     * setAsRingtone, or parks the request in pendingGroup and pendingItemId until the user
     * answers.
     */
    private void handleStoragePermission(int groupId, int itemId) {
        this.pendingGroup = groupId;
        this.pendingItemId = itemId;
        int writeExternalStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // True after the user has denied the permission once without asking not to be asked
            // again, so a rationale dialog comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Declining the rationale drops the parked request.
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The group id doubles as the request code;
                                // onRequestPermissionsResult maps it back to the sound type and
                                // reads pendingItemId.
                                ActivityCompat.requestPermissions(Podcast31767.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
                                break;
                            }
                            default: {
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is requested directly, again with
                // the group id as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            }
        } else {
            // Permission is already granted. Only the three sound groups do anything here; any
            // other group id just clears the pending pair.
            switch (groupId) {
                case GROUP_ID_RINGTONE: {
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case GROUP_ID_NOTIFICATION: {
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case GROUP_ID_ALARM: {
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingGroup = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Callback end of a fetch: clears the fetch state at once, then replaces the progress dialog
     * with the info dialog on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clearing pendingItem here keeps onSaveInstanceState from recording a fetch that has
        // already finished.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog, so the next showDialog for
                    // it builds a new one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    // A newly fetched item always opens at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    // The analytics label depends on isNewBadHtml for the item's URI.
                    Analytics.trackEvent("Podcast", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * The track-info companions ($16, $17) call these three in the places where showTrackInfo
     * clears the fetch task, resets the scroll position and clears the pending item.
     */
    void resetTrackInfo() {
        infoTask = null;
    }

    void updateTrackInfoView() {
        trackInfoScrollY = 0;
    }

    void refreshTrackInfoMenu() {
        pendingItem = null;
    }

    /**
     * Applies the mode to the service, the on-screen playlist and stored preferences, then shows
     * the message if one is given; the options menu passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // A named preferences file, separate from the getPreferences file that holds the list
        // position and track keys. The mode is stored by enum name, so renaming a RepeatMode
        // constant changes what is read back.
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev295341.app794002.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused for later messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The shuffle mode is written to the playlist and, when the service holds this playlist, to
     * the service's copy. The toast is shown as in setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // isPlayingPlaylist only returns true with a bound service whose playlist matches this
        // one, so the service's copy is changed only in that case.
        if (isPlayingPlaylist()) {
            audioService.getPlaylist().shuffleMode = shuffleMode;
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Turns a fetch result into the dialog fields. A null result or the shared empty result leaves
     * only title and description; otherwise the stream title joins the item title and a block of
     * server statistics is built.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastInfo;
        // The empty result is compared by identity, so only the instance returned by
        // DownloadResult.empty() counts as no data.
        if (result != null && result != DownloadResult.empty()) {
            String lineEnding = System.getProperty("line.separator");
            // With a stream title, the dialog title reads the item title, a blank line, then the
            // stream title.
            if (result.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + lineEnding + lineEnding + result.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A serverStatus of 0 is shown as offline, and any other value as online. Each stat
            // goes on its own line, and bitrate comes last without a trailing separator.
            shoutcastInfo = getString(result.serverStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding;
            // Example: 12 current and 9 unique listeners fill the two arguments of
            // metadata_current_listeners, and a line separator follows.
            shoutcastInfo += getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineEnding;
            shoutcastInfo += getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners)) + lineEnding;
            shoutcastInfo += getString(R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners)) + lineEnding;
            shoutcastInfo += getString(R.string.metadata_bitrate,
                    Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        // Artist, album and year are always reset to empty, so onPrepareDialog hides their
        // sections for any item filled here.
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id; back or a
     * tap outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * First step of the sound actions when canWriteSettings is false: explains the need, then
     * opens the system screen where the user allows this app to modify system settings. The answer
     * comes back in onActivityResult.
     */
    private void requestWriteSettings(final int groupId, final int itemId) {
        this.pendingGroup = groupId;
        this.pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app directly.
                        intent.setData(Uri.parse("package:com.mivorio.dev295341.app794002"));
                        startActivityForResult(intent, RC_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    // Negative, or any other button, abandons the parked request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingGroup = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Points a newly loaded playlist at the track the service is on, copies the player state into
     * it and makes it the service's playlist.
     */
    private void syncPlaylistWithService(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // If the service already holds this very instance, no index needs remapping.
                if (!serviceList.equals(playlist)) {
                    // A service busy with a different playlist keeps it: the method returns before
                    // setPlaylist is reached.
                    if (!serviceList.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Starts from the service list's own index, which is trusted only while it
                    // still points at the item the service reports as current.
                    int localTrackIndex = serviceList.getCurrentIndex();
                    if (localTrackIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(localTrackIndex), audioService.getCurrentItem())) {
                        AudioItem loadedItem = audioService.getCurrentItem();
                        if (loadedItem != null) {
                            // Otherwise the current item is searched in the loaded list, first
                            // with indexOf and, if that finds nothing, with indexOfUri on the
                            // item's URI.
                            localTrackIndex = loadedPlaylist.indexOf(loadedItem);
                            if (localTrackIndex == -1) {
                                localTrackIndex = loadedPlaylist.indexOfUri(loadedItem.uri);
                            }
                        } else {
                            localTrackIndex = -1;
                        }
                    }
                    // An index that isValidIndex rejects, such as -1, leaves the loaded list's own
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(localTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(localTrackIndex);
                    }
                }
                // The player state is copied even when the instance matches, so the context menu,
                // which reads playlist.state, reflects the service.
                loadedPlaylist.state = audioService.getState();
            }
            // Also reached when the service holds no playlist, so a fresh service receives the
            // loaded list; playerType is set to 2, the value used throughout this class.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can carry it; the view is looked up on
     * demand because startTrack and onStop drop the cached reference.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the current time view on first use; a layout without that view makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Handles the cache service's broadcasts: redraws rows on status changes, starts playback when
     * an auto-play download finishes, reports deletions and errors, and syncs again after this
     * activity's cache file is loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A status change redraws every row so their cache indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                // Only URIs that belong to the current playlist are acted on; broadcasts about
                // files of other lists are ignored.
                if (fromUri != null && fromUri.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUri(fromUri);
                    }

                    if (index != -1) {
                        // The DOWNLOAD_AND_PLAY context action asks for auto-play; a plain
                        // download does not, so it only updates the rows through other broadcasts.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            // The playlist is handed over before the PLAY intent so the track
                            // index sent below refers to this list.
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }
                            // A PLAY intent names the row found by URI; startService delivers it
                            // whether or not the service is bound, and bindAudioService then
                            // connects if needed.
                            Intent startIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
                                    Podcast31767.this, AudioService.class);
                            startIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", index);
                            startIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                            startService(startIntent);
                            bindAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUri(fromUri);
                    }
                    if (index != -1) {
                        // Only files from this playlist trigger the notice.
                        Toast.makeText(Podcast31767.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
                // Only the cache file this activity asked for in cacheConnection triggers a sync,
                // so the name must stay equal to the one passed to switchCacheFile.
                if (path != null && path.equals("Podcast31767_cache.dat")) {
                    // Any earlier sync is cancelled so only the newest pass can redraw the list.
                    if (playlistSyncTask != null) {
                        playlistSyncTask.cancel(true);
                    }
                    playlistSyncTask = new CacheSyncTask();
                    if (playlistSyncTask != null) {
                        playlistSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action)) {
                // The service's error message is shown as is; a missing or empty message shows
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast31767.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service holds this playlist, so playback of
     * another list leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action)) {
                    String value = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
                    int type = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);

                    // A state change redraws every row so their play indicators follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action)) {
                    // POSITION_CHANGED moves the seek bar and time text directly, alongside
                    // seekUpdater's polling; a missing extra counts as position 0.
                    if (seekBar != null) {
                        int seekTo = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekTo);
                        setCurrentTimeText(TimeFormatter.formatTime(seekTo));
                    }
                } else if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action)) {
                    // The player's error message replaces the status line, and is kept in
                    // statusText for recreation.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev295341.app794002.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes results from the playlist manager service. Loaded and expanded playlists replace the
     * current one, a failed load falls back to expanding from resources, and an expansion error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it asks whether the service
                // was idle or on the old version of this list; only then is the new list pushed to
                // the service.
                boolean restart = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The repeat mode of the list being replaced is carried over; with no list it
                // becomes OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The playlist manager publishes its result through a static current playlist, not
                // through the intent. The current repeat mode is kept and the shuffle mode is
                // taken from currentShuffleMode before the list is handed on.
                Playlist loadedPlaylist = Podcast31767_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Maps the service's current track into the new list before the adapter shows
                    // it.
                    syncPlaylistWithService(playlist);

                    refreshAdapter();
                    // After a load the list is saved again through the manager; the expanded
                    // branch skips this because expansion was requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the options menu so goto_current_track visibility reflects the new
                    // list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so one is built anew by expansion.
                startPlaylistExpand();
            } else if ("com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restart = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // Same hand-over as for PLAYLIST_LOADED, with the same order of reading the old
                // modes first, but without saving.
                Playlist loadedPlaylist = Podcast31767_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshAdapter();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops whether or not a playlist came back.
                hideRefreshItem();
            } else if ("com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf needs the exact constant name and throws IllegalArgumentException
                    // for any other string.
                    PlaylistStatus resultCode = PlaylistStatus.valueOf(status);
                    switch (resultCode) {
                        case ERROR_EXPANDING: {
                            // An expansion failure ends the refresh spinner started by
                            // startPlaylistExpand.
                            hideRefreshItem();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives "podcast_event".
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Keys in this activity's getPreferences file, written by savePlaybackState; refreshAdapter
     * reads back LIST_INDEX_KEY to restore the scroll row.
     */
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String LIST_INDEX_KEY = "listIndex";

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the activity_000_classes string array to the base class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchType) {
        // -1 marks a swatch without a colour, which keeps the previous toolbarColor.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31767_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * to Podcast31767_playlist.json; the result comes back as PLAYLIST_EXPANDED or ERROR while the
     * refresh spinner runs.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast31767_PlaylistManager.class);

        // An empty playlist carrying the id and settings is published through the manager's static
        // setter before the EXPAND intent is sent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same id as the list built from resources in onCreate.
        builder.id = "Podcast31767/" + "podcast_playlist_794002_295341_31767";
        builder.loadMode = Playlist.LoadMode.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        // Repeat starts OFF here, but the PLAYLIST_EXPANDED handler puts back the repeat mode of
        // the list it replaces.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev295341.app794002.Podcast31767_Episode";
        Playlist.PlaylistExpander expander = builder;
        Podcast31767_PlaylistManager.setCurrentPlaylist(expander.build());

        // The intent carries only resource ids for the four track arrays, not their contents.
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast31767_track_files);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast31767_track_titles);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast31767_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast31767_track_types);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", "Podcast31767_playlist.json");
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * Binds the current playlist to the list view: creates the adapter on first use, otherwise
     * swaps in the playlist and, if bound, the cache service, then restores the saved scroll row
     * and handles a pending reload.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter receives the activity, the playlist, the cache service (null until
            // bound) and the row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    cacheService, R.layout.podcast_list_row_podcast31767));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                Playlist playlist = this.playlist;
                adapter.setPlaylist(playlist);
                // A null cache service is not pushed, so an adapter that already has a source
                // keeps it.
                if (cacheService != null) {
                    adapter.setCacheDataSource(cacheService);
                }
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Row saved by savePlaybackState; 0 when nothing was saved yet.
            int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (reloadPending && playlist != null && audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            boolean isServicePlaying = playlist.isSamePlaylist(serviceList);
            // Starts from the first track only when the player is idle: stopped, or paused on
            // another playlist. Example: a service paused on this same list is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaying)) {
                startTrack(0);
            }
            // Cleared only on this path, so a reload that finds no playlist or service stays
            // pending for the audio connection.
            reloadPending = false;
        }
    }

    /**
     * Takes the shuffle mode from the playlist first, then from the bound service, and falls back
     * to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode retVal = null;

        if (retVal == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            retVal = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return retVal;
    }

    /**
     * Stores the top fully visible row, the player state name and the current track index; runs in
     * onPause and before a refresh, and stores nothing without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, such as with an empty list, and 0 is
            // stored instead.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        // Stored by enum name; playlist.state is kept in step with the service by
                        // syncPlaylistWithService.
                        editor.putString(PLAYER_STATE_KEY, playlist.state.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast31767_Episode.class);
        // CLEAR_TOP closes screens above an existing episode screen in the task instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The episode screen gets the list through the manager's static current playlist; only the
        // index travels in the intent.
        Podcast31767_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is handed to AdLoader, which starts it through ActivityLauncher around an
        // interstitial ad.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the per-row menu from the item, its cache status and the player state; every added
     * item uses the row index as its id.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        boolean showPlayerContextControls = false;
        // Invalid rows get no menu items at all.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service only Share is offered.
            if (cacheService != null) {
                // A remote item with no local copy gets download and stream actions; anything with
                // a local source gets the Play branch.
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasFile(item.uri)) {
                    if (contextMenuDownloads) {
                        String fromUri = item.uri;
                        boolean show = false;
                        if (cacheService != null) {
                            CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fromUri);
                            // Download is offered unless the entry is queued, downloading, already
                            // downloaded or playing.
                            show = cacheStatus != CacheItem.CacheStatus.QUEUED &&
                                    cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                    cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                    cacheStatus != CacheItem.CacheStatus.PLAYING;
                        }
                        if (show) {
                            // While the track is streaming, only plain Download is offered, not
                            // Download & Play.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(GROUP_ID_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_ID_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String fromUri = item.uri;
                    boolean show = false;
                    if (cacheService != null) {
                        CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fromUri);
                        // Cancel appears only while a download is running.
                        show = cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
                    }
                    if (show) {
                        menu.add(GROUP_ID_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String fromUri2 = item.uri;
                    boolean show2 = false;
                    if (cacheService != null) {
                        CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fromUri2);
                        // Stream is hidden while the entry is streaming, downloading, downloaded
                        // or playing.
                        show2 = cacheStatus != CacheItem.CacheStatus.STREAMING &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                cacheStatus != CacheItem.CacheStatus.PLAYING;
                    }
                    if (show2) {
                        menu.add(GROUP_ID_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }

                    // Player controls apply only to the row that is the current track of the
                    // playlist the service holds.
                    showPlayerContextControls = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (showPlayerContextControls && audioService.isPlaying()) {
                        menu.add(GROUP_ID_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (showPlayerContextControls && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(GROUP_ID_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null) {
                            // Rewind appears only once playback has moved past position 0.
                            if (audioService.getPosition() > 0) {
                                menu.add(GROUP_ID_REWIND, index, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // For other rows the cache size serves as a stored resume position:
                        // startTrack sends it as SEEK_TO and Rewind resets it to 0, so Rewind
                        // appears when it is above 0.
                        if (cacheService.getSize(item.uri) > 0) {
                            menu.add(GROUP_ID_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    showPlayerContextControls = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // Uses the playlist's copied state rather than asking the service;
                    // syncPlaylistWithService keeps that copy in step.
                    AudioService.PlaybackState state = playlist.state;
                    boolean displayPlayOption = true;
                    // Play is hidden only for the current row while it is already playing.
                    if (showPlayerContextControls) {
                        if (state == AudioService.PlaybackState.Playing) {
                            displayPlayOption = false;
                        }
                    }
                    if (displayPlayOption) {
                        menu.add(GROUP_ID_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (showPlayerContextControls) {
                        // Pause also covers Preparing, so a track still loading can be held.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(GROUP_ID_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(GROUP_ID_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null) {
                            if (audioService.getPosition() > 0) {
                                menu.add(GROUP_ID_REWIND, index, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        if (cacheService.getSize(item.uri) > 0) {
                            menu.add(GROUP_ID_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only when a downloaded file exists for the item.
                    if (item != null && cacheService.hasFile(item.uri)) {
                        menu.add(GROUP_ID_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is offered for any valid row while shareEnabled is set.
            if (shareEnabled) {
                menu.add(GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play gives the service this playlist first, then starts the current track, or
                // track 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast31767");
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
                // When the service holds this list, the service moves the track; otherwise only
                // the list's own cursor moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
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
                if (isPlayingPlaylist()) {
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, judged from currentShuffleMode.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step announced by
                // a toast. Example: ONE_TRACK becomes ALL_TRACKS with repeating_all_songs.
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items built in onCreateItemContextMenu carry the row index as id; -1 marks other items,
        // which the base class handles.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Sound actions first need permission to write system settings, then storage access;
            // requestWriteSettings resumes through onActivityResult, which continues with
            // handleStoragePermission.
            case GROUP_ID_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(GROUP_ID_RINGTONE, index);
                    } else {
                        requestWriteSettings(GROUP_ID_RINGTONE, index);
                    }
                }
                break;
            case GROUP_ID_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(GROUP_ID_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(GROUP_ID_NOTIFICATION, index);
                    }
                }
                break;
            case GROUP_ID_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(GROUP_ID_ALARM, index);
                    } else {
                        requestWriteSettings(GROUP_ID_ALARM, index);
                    }
                }
                break;
            case GROUP_ID_SHARE:
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem targetItem = playlist.getItem(index);
                        if (targetItem != null) {
                            String trackDescription = describeTrack(targetItem);
                            // With nothing to describe, the share text names the activity instead.
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, AppUtils.getActivityName(this, themeColor));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            // pendingItem must be set before showDialog, because onPrepareDialog reads it to
            // choose and start the fetch.
            case GROUP_ID_NO_ITEMS:
                if (playlist != null) {
                    AudioItem targetItem = playlist.getItem(index);
                    if (targetItem != null) {
                        if (targetItem.type.isLiveStream()) {
                            pendingItem = targetItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        } else {
                            pendingItem = targetItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
            case GROUP_ID_PLAY:
            // Play and Stream both go through startTrack.
            case GROUP_ID_STREAM:
                startTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast31767");
                break;
            case GROUP_ID_PAUSE:
                // Pause and Stop act only on the current row of the list the service holds; other
                // rows are ignored.
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case GROUP_ID_STOP:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                                Intent intent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case GROUP_ID_REWIND:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // The current row is rewound in the player and its stored position cleared;
                    // any other row only has its stored position cleared, which needs the cache
                    // service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(index), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(index), 0);
                        rewound = true;
                    }
                    // Rows are redrawn only when something was reset.
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem targetItem = playlist.getItem(index);
                    // Only remote items that are not live streams can be downloaded.
                    if (targetItem != null && targetItem.isRemote() && !targetItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Third argument true here and false in GROUP_ID_DOWNLOAD, mirroring
                            // the AUTOPLAY extra of the intent sent when the cache service is not
                            // bound.
                            cacheService.download(targetItem.uri, false, true);
                        } else {
                            // Not bound: the command goes out as an intent, and the DOWNLOADED
                            // broadcast later starts playback through the auto-play branch of the
                            // cache receiver.
                            Intent cacheIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", targetItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast31767");
                    }
                }
                break;
            case GROUP_ID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem targetItem = playlist.getItem(index);
                    if (targetItem != null && targetItem.isRemote() && !targetItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(targetItem.uri, false, false);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", targetItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case GROUP_ID_CANCEL_DOWNLOAD:
                // Cancel needs the bound service; there is no intent path for it.
                if (playlist != null && cacheService != null) {
                    AudioItem targetItem = playlist.getItem(index);
                    if (targetItem != null) {
                        cacheService.cancelDownload(targetItem.uri);
                    }
                }
                break;
            case GROUP_ID_DELETE:
                if (playlist != null) {
                    AudioItem targetItem = playlist.getItem(index);
                    if (targetItem != null) {
                        // Deletion goes through the bound service or, when not bound, through a
                        // DELETE intent; the DELETED broadcast then shows a toast.
                        if (cacheService != null) {
                            cacheService.deleteItem(targetItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", targetItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed, even when a guard skipped the
        // action.
        return true;
    }

    /**
     * Makes the given row current and asks the service to play it from the cache's stored
     * position. Nothing plays when the adapter returns no item or audioService is null.
     */
    private void startTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                startIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", index);
                if (cacheService != null) {
                    // Example: a stored size of 90000 is sent as SEEK_TO 90000; a negative value
                    // sends no seek, and the service starts from its default.
                    int seekTo = cacheService.getSize(item.uri);
                    if (seekTo >= 0) {
                        startIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekTo);
                    }
                }
                startService(startIntent);
                // Forces setStatusText to look the title view up again.
                trackTitleView = null;
                // If the connection was lost, the play intent itself is used to bind again.
                if (!audioBound) {
                    audioBinding = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Hands an item to SetRingtoneService as the given sound type after checking storage, the item
     * and the device; each failed check shows a toast instead.
     */
    private void setAsRingtone(int itemId, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so any other storage state is
        // refused.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    // Live streams are refused with a message naming the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean wiFiOnly = false;
                        TelephonyManager telephonyManager =
                                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            // A device without a phone radio reports PHONE_TYPE_NONE.
                            wiFiOnly = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                        }
                        // Such devices may still set notification and alarm sounds; only
                        // TYPE_RINGTONE is refused. Example: a tablet choosing TYPE_ALARM passes.
                        if (!wiFiOnly || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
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
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(stringId);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads an ad into contentAdLayout after the base class's delayed hook.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the sound group ids sent by handleStoragePermission; an empty result
        // array, as after an interrupted request, or a denial sets nothing.
        switch (requestCode) {
            case GROUP_ID_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_ID_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_ID_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The parked request is cleared whatever the outcome.
        pendingGroup = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings screen is judged by asking canWriteSettings again, not by resultCode.
        if (requestCode == RC_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // With the permission now granted, the parked action continues with the storage
                // step.
                if ((pendingGroup != -1) && (pendingItemId != -1)) {
                    int groupId = pendingGroup;
                    int itemId = pendingItemId;
                    handleStoragePermission(groupId, itemId);
                }
            } else {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before API 23 (M), modifying system settings needs no runtime grant, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Puts a progress view in the refresh item. If the menu is not built yet, refreshInProgress
     * records the request and onCreateOptionsMenu calls back here once refreshItem exists.
     */
    private void showRefreshItem() {
        boolean inProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            inProgress = false;
        }
        refreshInProgress = inProgress;
    }

    /**
     * Restores the plain refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * Publishes the playlist through the manager's static setter, then asks the manager to write
     * it to the same file used for loading; the answer comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager.action.SAVE", null, this,
                Podcast31767_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", "Podcast31767_playlist.json");
        Podcast31767_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only with a bound service holding a playlist that isSamePlaylist accepts as this one;
     * callers then use audioService without another null check.
     */
    private boolean isPlayingPlaylist() {
        boolean retVal = false;
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Sets up the list, restores dialog and refresh state, then either asks the manager for the
     * stored playlist or builds the playlist from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast31767_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so layout can skip measuring it again on
        // data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getActivityIndex(this, getClass().getName());
        }

        boolean restoredShowingTrackInfo = false;
        if (savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running also counts as a shown dialog, which disables the
            // cache age limit for the load below.
            if (pendingItem != null) {
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status line back on screen.
            if (statusText != null) {
                setStatusText(statusText);
            }

            // Refresh state saved by onSaveInstanceState: a deferred spinner request, whether the
            // menu keeps Refresh, and whether the list is expandable.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load playlist
        reloadPending = false;
        // If the manager is already loading, no second LOAD is sent; its broadcast reaches the
        // receiver registered in onStart.
        if (!Podcast31767_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast31767_track_types, R.array.Podcast31767_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Reload immediately when restoring the track info dialog, otherwise allow a day-old cache
                long maxAgeMillis = !showingTrackInfo && !restoredShowingTrackInfo ? 86400000L : 0L;
                // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which needs
                // playlistReceiver registered in onStart.
                Intent intent = new Intent("com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager.action.LOAD", null, this,
                        Podcast31767_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", "Podcast31767_playlist.json");
                intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(intent);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the same id that startPlaylistExpand uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Podcast31767/" + "podcast_playlist_794002_295341_31767";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Podcast31767_track_files,
                        R.array.Podcast31767_track_titles, R.array.Podcast31767_track_descriptions,
                        R.array.Podcast31767_track_types);
                expander.loadMode = Playlist.LoadMode.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = "com.mivorio.dev295341.app794002.Podcast31767_Episode";
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // After recreation the flags came from the bundle; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31767_track_types,
                        R.array.Podcast31767_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running shows the spinner now or once the menu exists.
            if (Podcast31767_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Display rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs; the framework keeps each until removeDialog, so
     * onPrepareDialog does the filling for each item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retVal = null;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both end the showing state, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                retVal = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops a running fetch, forgets its item and discards the
                        // progress dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                retVal = dialog;
                break;
            }
            default: {
                retVal = super.onCreateDialog(id);
                break;
            }
        }

        return retVal;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A fetch still running is cancelled so its callback does not open a dialog on a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // The binding itself ends in onStop; this only drops the reference.
        audioService = null;
    }

    /**
     * Inflates the list menu, pins Share to the toolbar or removes it, and keeps Refresh only when
     * the playlist is refreshable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if (refreshInProgress) {
                showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and menu to finish building it.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                // Menu choices change modes silently, unlike the indicator buttons, which toast.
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
                // Repeat choices need a playlist; without one the item falls through to the base
                // class.
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.refresh: {
                handled = true;
                // The scroll row is saved first so refreshAdapter can restore it when the expanded
                // list arrives.
                savePlaybackState();
                startPlaylistExpand();
                {
                    String action = "Refresh";
                    String label = "Podcast31767";
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", action, label);
                }
                Analytics.trackEvent("Podcast", "Refresh", null);
                break;
            }
            case R.id.preferences: {
                handled = true;
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                boolean found = false;
                // Opens the episode screen for the current track only when the service holds this
                // list and a track is selected; otherwise a toast says there is none.
                if (playlist != null && audioService != null) {
                    boolean isServicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isServicePlaying && index != -1) {
                        Intent intent = new Intent(this, Podcast31767_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast31767_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        found = true;
                    }
                }
                if (!found) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.share: {
                handled = true;
                String shareText = "";
                // While the service is active, its now-playing text plus the current item's URI is
                // shared. Example: text "Ep 1" and URI u give listening_to applied to "Ep 1", a
                // space, then u.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without an active service, the current playlist item is described instead.
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                // An empty result falls back to naming the activity.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getActivityName(this, themeColor));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        // handled ends true only if this method or the base class consumed the item.
        if (!handled) {
            handled = true;
            if (!super.onOptionsItemSelected(item)) {
                handled = false;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and track state each time the screen leaves the foreground.
        savePlaybackState();

        retainedForConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                // The info views are filled only while showingTrackInfo is set.
                if (showingTrackInfo) {
                    View infoView = trackInfoView;
                    if (infoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // An empty or null title falls back to track_has_no_title.
                            titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                        }

                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each section shows its heading, divider line and text only when the text
                        // is non-empty, and hides all three otherwise.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the new text has been
                                    // laid out.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Starts the fetch for the pending item: live streams, bundled assets and
                // everything else each use their own task, and all report to showTrackInfo.
                final AudioItem targetItem = pendingItem;
                if (targetItem != null) {
                    if (targetItem.type.isLiveStream()) {
                        // A stream is queried only when isNewBadHtml accepts its URI; otherwise
                        // the dialog opens with the empty result and no statistics.
                        if (isNewBadHtml(targetItem.uri)) {
                            pendingItem = targetItem;
                            InfoTask.Listener callback = new InfoTask.Listener() {
                                @Override
                                public void onResult(DownloadResult result) {
                                    showTrackInfo(targetItem, result);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{targetItem.uri});
                        } else {
                            showTrackInfo(targetItem, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = targetItem;
                        InfoTask.Listener callback = new InfoTask.Listener() {
                            @Override
                            public void onResult(DownloadResult result) {
                                showTrackInfo(targetItem, result);
                            }
                        };
                        // Bundled assets are read through a file descriptor from the app's assets.
                        if (targetItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String uri = targetItem.uri;
                                String folder = playlist.audioFolder;
                                // Example: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3";
                                // a null or empty folder opens "ep1.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ioe) {
                                // A missing asset still opens the dialog, with the item's title
                                // and description and no fetched data.
                                ioe.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            fillTrackInfo(targetItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            HtmlInfoTask task = new HtmlInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{targetItem.uri});
                        }
                    }
                } else {
                    // Without a pending item, such as a progress dialog restored without one, the
                    // dialog closes with an error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Podcast31767.this, R.string.error_could_not_get_selected_item,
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

    /**
     * True when the URI is non-null and differs from lastBadHtml. Example: with lastBadHtml null
     * any non-null URI passes; a null URI never does.
     */
    private boolean isNewBadHtml(String uri) {
        boolean newBadHtml = false;

        String badHtml = uri;
        if (badHtml != null && !badHtml.equals(lastBadHtml)) {
            newBadHtml = true;
        }

        return newBadHtml;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track shows only when the service holds this list and it has a current
        // index, the same test onOptionsItemSelected applies.
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean hasValidTrack = false;
            if (playlist != null && audioService != null) {
                boolean isServicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    if (isServicePlaying) {
                        hasValidTrack = true;
                    }
                }
            }
            gotoCurrentTrackItem.setVisible(hasValidTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable list resets the interstitial state in AdLoader.
        if (playlistExpandable) {
            AdLoader.resetInterstitial();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is kept for a configuration change; onPause clears it again.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An item still being fetched is saved so onCreate can restore the fetch state.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise no offset is
        // written and onCreate falls back to 0.
        if (showingTrackInfo) {
            View infoView = trackInfoView;
            if (infoView != null) {
                infoView = trackInfoView.findViewById(R.id.scrollview);
                if (infoView != null) {
                    trackInfoScrollY = infoView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // These keys must match the names onCreate reads back.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers; each step is guarded, so it never
     * binds or registers twice before onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The play mode is read fresh here so a change made in PodcastPreferences applies on
        // return.
        playbackSource = PodcastPreferences.getPlayMode(this);

        bindAudioService();
        if (!cacheBound) {
            // A cache binding already underway is not repeated.
            if (!cacheBinding) {
                cacheBinding = true;
                bindService(new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null, this,
                                AudioCacheService.class), cacheConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        // Cache broadcasts reach AudioCacheServiceReceiver only between here and onStop.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev295341.app794002.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.Podcast31767.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Binds AudioService with a START intent and player type 2 unless a binding exists or is
     * underway; called from onStart and after an auto-play download.
     */
    private final void bindAudioService() {
        if (!audioBound) {
            if (!audioBinding) {
                audioBinding = true;

                int playerType = 2;
                Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", playerType);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist, stops the sync, unbinds both services,
     * unregisters the receivers and drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // A save already in progress is not duplicated.
            if (!Podcast31767_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        // Unbinding also covers a binding still pending, since bindService already registered the
        // connection.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter loses its cache source before the cache service is unbound, so rows stop
            // querying it.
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

        // Views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Any spinner is removed; an expansion still running will not restore it by itself.
        hideRefreshItem();
    }

    /**
     * Receives the AudioService instance and reconciles the service's playlist with the one on
     * screen.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder exposes the service through serviceReference.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            audioBound = true;

            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this playlist.
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                    } else if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }

                    // A new sync starts now that the player state is known; any older one is
                    // cancelled.
                    if (playlistSyncTask != null) {
                        playlistSyncTask.cancel(true);
                    }
                    playlistSyncTask = new CacheSyncTask();
                    if (playlistSyncTask != null) {
                        playlistSyncTask.execute();
                    }
                    // A reload waiting for the service starts track 0 now.
                    if (reloadPending) {
                        startTrack(0);
                        reloadPending = false;
                    }
                }
            }

            // Rebuilds the options menu so goto_current_track reflects the connected service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * On connect, switchCacheFile is given the cache file name, and the LOADED broadcast for that same
     * name starts another sync in AudioCacheServiceReceiver. The sync started here works from
     * whatever entries are present right now.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            cacheService.switchCacheFile("Podcast31767_cache.dat");

            // Cache use is switched on only when the service is on this list.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            // Rows can query the cache service from here on.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheDataSource(cacheService);
            }

            if (playlistSyncTask != null) {
                playlistSyncTask.cancel(true);
            }
            playlistSyncTask = new CacheSyncTask();
            if (playlistSyncTask != null) {
                playlistSyncTask.execute();
            }
        }

        // The adapter's cache source is dropped so rows stop querying a disconnected service.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Every cache reference is dropped together with the flag.
            cacheList = null;
            cacheService = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheDataSource(null);
            }
        }
    };

    // Brings the cache entries in line with the playlist and the player state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            // Read once, so a replacement on the UI thread cannot mix two lists in one pass.
            Playlist playlist = Podcast31767.this.playlist;
            AudioService audioService = Podcast31767.this.audioService;
            AudioCacheService cacheService = Podcast31767.this.cacheService;
            boolean changed = false;
            // Nothing is done without both a playlist and a bound cache service.
            if (playlist != null && cacheService != null) {
                // Downloads are checked on disk only when storage is readable; otherwise
                // fileExists stays false and each downloaded entry is marked as having no file.
                boolean deleteExistingDownloads = StorageUtils.isExternalStorageReadable();
                // Queued entries are submitted again only when StorageUtils reports external
                // storage available.
                boolean downloadQueuedItems = StorageUtils.isExternalStorageAvailable();
                if (audioService != null) {
                    boolean serviceMatchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentServiceItem = null;
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty() rather than with the service's current item.
                    if (serviceMatchesPlaylist) {
                        currentServiceItem = audioService.getCurrentItem();
                    } else {
                        currentServiceItem = AudioItem.empty();
                    }
                    int entries = playlist.size();
                    for (int n = 0; n < entries; n++) {
                        // Setting n to entries ends the loop at the next check once the task is
                        // cancelled.
                        if (isCancelled()) {
                            n = entries;
                        } else {
                            AudioItem item = playlist.getItem(n);
                            if (item != null) {
                                String fromUri = item.uri;
                                boolean audioItemIsServiceItem = item.isSameAs(currentServiceItem);
                                if (cacheService.contains(fromUri)) {
                                    CacheItem cacheItem = cacheService.getItem(fromUri);
                                    // A downloaded entry whose file is gone loses its has-file
                                    // mark.
                                    if (cacheItem.downloaded) {
                                        boolean fileExists = false;
                                        if (deleteExistingDownloads) {
                                            if (cacheService != null && fromUri != null && fromUri.length() > 0) {
                                                String filename = cacheService.getLocalPath(fromUri);
                                                File file = new File(filename);
                                                fileExists = file.exists();
                                            }
                                        }
                                        if (!fileExists) {
                                            cacheService.setHasFile(fromUri, false);
                                            changed = true;
                                        }
                                    }
                                    CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                    // Queued remote entries that are not live streams are passed
                                    // to download again, without auto-play.
                                    if (downloadQueuedItems && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                        if (item.isRemote()) {
                                            if (!item.type.isLiveStream()) {
                                                cacheService.download(item.uri, false, false);
                                            }
                                        }
                                    } else {
                                        // A PLAYING or STREAMING mark on a row that is not the
                                        // service's current item of this list is reset to STOPPED.
                                        if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                            boolean shouldStop = false;
                                            if (!serviceMatchesPlaylist) {
                                                shouldStop = true;
                                            } else if (!audioItemIsServiceItem) {
                                                shouldStop = true;
                                            }
                                            if (shouldStop) {
                                                cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                                changed = true;
                                            }
                                        }
                                    }
                                }
                                // The service's current item gets its status from the player
                                // whether or not it had a cache entry: STREAMING or PLAYING while
                                // playing, PAUSED while paused.
                                if (serviceMatchesPlaylist && audioItemIsServiceItem) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            cacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                            changed = true;
                                        } else {
                                            cacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                            changed = true;
                                        }
                                    } else if (audioService.isPaused()) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file check runs; statuses are left
                    // unchanged.
                    int entries = playlist.size();
                    for (int n = 0; n < entries; n++) {
                        if (isCancelled()) {
                            n = entries;
                        } else {
                            AudioItem item = playlist.getItem(n);
                            if (item != null) {
                                String fromUri = item.uri;
                                if (cacheService.contains(fromUri)) {
                                    CacheItem cacheItem = cacheService.getItem(fromUri);
                                    if (cacheItem.downloaded) {
                                        boolean fileExists = false;
                                        if (deleteExistingDownloads) {
                                            if (cacheService != null && fromUri != null && fromUri.length() > 0) {
                                                String filename = cacheService.getLocalPath(fromUri);
                                                File file = new File(filename);
                                                fileExists = file.exists();
                                            }
                                        }
                                        if (!fileExists) {
                                            cacheService.setHasFile(fromUri, false);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = cacheService;
                }
            }
            // True when any entry changed, which tells onPostExecute to redraw.
            Boolean result = Boolean.valueOf(changed);
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task, replaced by a newer one or stopped in onStop, does not redraw.
            if (!isCancelled()) {
                Boolean changed = (Boolean) result;
                if (changed) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
