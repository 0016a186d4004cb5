/*
 * Shows a podcast's episodes in a RecyclerView and drives playback and offline caching through two
 * bound services, an AudioService and an AudioCacheService. The playlist is either built straight
 * from array resources or, when the resources make it expandable, requested from a PlaylistManager
 * service that loads or expands it and broadcasts the result back; the receivers then swap in the
 * new playlist and hand it to the audio service. onStart binds both services and registers four
 * broadcast receivers. onStop unbinds the services, unregisters the receivers, cancels the
 * CacheSyncTask and, for expandable playlists, saves the playlist. The CacheSyncTask is restarted
 * whenever either service connects or the cache file reports LOADED, and it brings each item's
 * cache status in line with what the player is doing. Context menu groups route to playback,
 * download, share, track info and ringtone actions, and the ringtone actions first pass through
 * WRITE_SETTINGS and external storage permission steps.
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
 * Implements the click and context menu callbacks of PlaylistAdapter, so the adapter reports taps
 * and long presses back here by list position, which later serves as the playlist index.
 */
public class Podcast31763 extends MivorioActivity 
                                implements 
                                        View.OnClickListener,
                                        PlaylistAdapter.ItemClickListener,
                                        PlaylistAdapter.ContextMenuListener
                                         {

    /**
     * Static and true, so the download entries in the item context menu are offered whenever the
     * other conditions in onCreateItemContextMenu allow them.
     */
    private static boolean offlineEnabled = true;

    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Set from the binder in audioConnection and set to null only in onDestroy, so most readers
     * null-check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set once the cache service connects; onStop unbinds cacheConnection when this or
     * cacheBindPending is set, then clears both.
     */
    private boolean cacheBound;
    /**
     * Set in onStart just before bindService so a second onStart does not bind twice while the
     * first connection is still on its way.
     */
    private boolean cacheBindPending;
    /**
     * Assigned on connection and set to null on disconnection; the adapter is handed the same
     * reference, or null, at each of these points.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The most recently started sync task; startSyncTask cancels it before starting another and
     * onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description, captured in onSaveInstanceState and
     * re-applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo, read by onPrepareDialog and carried
     * across recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; non-null while a fetch is under way, saved as a
     * parcelable and, on restore, treated in onCreate as if the info dialog were showing.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    InfoTask infoTask;
    /**
     * Volatile because info tasks may touch it off the UI thread; isNewBadHtml compares item URIs
     * against it and it is kept in the saved instance state.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes through the PlaylistManager; it decides whether onStop saves the
     * playlist and whether onRestart resets the interstitial.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts the first track; onCreate sets
     * it to false.
     */
    private boolean refreshPending;

    /* If true, the activity is being recreated for a configuration change. */

    private boolean retainingConfig;

    /**
     * The list view; several methods cast its adapter to PlaylistAdapter, so any adapter set on it
     * must be of that type.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Only non-null when the menu keeps the refresh action; showRefreshItem puts a progress view
     * on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can show it once the item is found.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh action; it follows whether the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel, and saved so a
     * recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * The activity's current playlist; it may be replaced by the service's copy or by one loaded
     * by the PlaylistManager.
     */
    private Playlist playlist;
    private CacheIndex cacheSnapshot;
    /**
     * Readers null-check it; onStop sets it to null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Last toolbar colour reported by onToolbarSwatchReady; -1 reports leave it unchanged.
     */
    private int toolbarColor;
    /**
     * Last text passed to setStatusText, saved and re-applied across recreation.
     */
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getActivityIndex and it feeds
     * AppUtils.getActivityName for share text.
     */
    int themeColor = -1;
    /**
     * pendingType and pendingItemId hold the ringtone request (menu group 1 to 3 and list
     * position) across a permission round trip; -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode streamMode = PlayMode.STREAM;
    /**
     * One Toast reused by setRepeatMode and setShuffleMode, so fast repeated toggles replace the
     * text of one toast rather than queue several.
     */
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastPlaybackOffset = -536870913;
    /**
     * serviceBound is set when audioConnection connects and servicePending when a bind is
     * requested; onStop unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean servicePending = false;
    /**
     * The ringtone, notification and alarm flags start false, so context menu groups 1 to 3 return
     * without acting; share starts true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the share entry of the item context menu and the share action of group 4.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Alternated by blinkTimer on each run to show or hide the current time label.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so work posted to it runs on the UI thread; info task results are
     * posted through it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int rotation = -1;

    /**
     * Connection to the audio service; on connect it decides whether the activity adopts the
     * service's playlist or gives the service its own.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder carries a reference to the service whose get() may return null, which is
            // why the block below checks audioService again.
            Podcast31763.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Podcast31763.this.serviceBound = true;

            // With no playlist yet, the playlist receivers hand the playlist to the service when
            // it arrives.
            if ((Podcast31763.this.playlist != null) && (Podcast31763.this.audioService != null))   {
                final Playlist svcPlaylist = Podcast31763.this.audioService.getPlaylist();

                // If the service already holds this playlist, use the service's copy
                // so the current track is known.

                if ((svcPlaylist != null) && (svcPlaylist.size() != 0))    {
                    // The service already plays this same playlist, so the activity takes the
                    // service's object and the adapter shows the service's current track and
                    // state.
                    if (Podcast31763.this.playlist.isSamePlaylist(svcPlaylist))    {
                        Podcast31763.this.playlist = svcPlaylist;
                        // Every handover in this class sets playerType 2 and, in most places,
                        // enables the cache, so the service plays through this activity's cache
                        // settings.
                        Podcast31763.this.audioService.playerType = 2;
                        Podcast31763.this.audioService.setUseCache(true);
                        final PlaylistAdapter recyclerAdapter =
                                (PlaylistAdapter) Podcast31763.this.recyclerView.getAdapter();
                        if (recyclerAdapter != null)    {
                            recyclerAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else    {
                    // The service holds no playlist or an empty one, so it is given this
                    // activity's playlist.
                    Podcast31763.this.audioService.setPlaylist(Podcast31763.this.playlist);
                    Podcast31763.this.audioService.playerType = 2;
                    Podcast31763.this.audioService.setUseCache(true);
                }

                // Cache statuses are re-synced now that the playing item is known.
                startSyncTask();

                // A refresh that arrived before the service connected starts the first track here.
                if (Podcast31763.this.refreshPending) {
                    playTrack(0);
                    Podcast31763.this.refreshPending = false;
                }
            }
            // Makes onPrepareOptionsMenu run again, so the go-to-current-track item's visibility
            // reflects the new connection.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // audioService is left as it was; only the bound flag changes.
            Podcast31763.this.serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; it selects this activity's cache file and passes the
     * service to the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The reference's get() result is used without a null check here.
            Podcast31763.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Podcast31763.this.cacheBound = true;
            // The same file name is checked by the LOADED broadcast in AudioCacheServiceReceiver,
            // so broadcasts for other activities' cache files are ignored.
            Podcast31763.this.cacheService.switchCacheFile("Podcast31763_cache.dat");

            // The player is told to use the cache only when it is playing this activity's
            // playlist.
            if ((Podcast31763.this.audioService != null) &&
                    (Podcast31763.this.playlist != null) &&
                    (Podcast31763.this.playlist.isSamePlaylist(Podcast31763.this.audioService.getPlaylist())))   {
                Podcast31763.this.audioService.setUseCache(true);
            }

            // Update the cache service used by the adapter.

            final PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The adapter needs the cache service to show each item's download status.
            if (recyclerAdapter != null)    {
                recyclerAdapter.setCacheDataSource(Podcast31763.this.cacheService);
            }

            // With the cache now reachable, the sync task can check statuses and files.
            startSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // All cache references are dropped so nothing uses a disconnected service, and the
            // adapter stops showing cache state.
            Podcast31763.this.cacheBound = false;
            Podcast31763.this.cacheService = null;
            Podcast31763.this.cacheSnapshot = null;
            final PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (recyclerAdapter != null)    {
                recyclerAdapter.setCacheDataSource(null);
            }
        }
    };

    /* Toggles the visibility of the current time label. */

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run()   {
            // Each run sets the visibility from the current blinkOn value and then flips it, so
            // consecutive runs alternate visible and invisible.
            if (Podcast31763.this.currentTimeView != null) {
                Podcast31763.this.currentTimeView.setVisibility(
                        (Podcast31763.this.blinkOn ? View.VISIBLE : View.INVISIBLE));
                Podcast31763.this.blinkOn = !Podcast31763.this.blinkOn;
            }
        }
    });

    /* Runnable for updating the progress bar every second while playing. */

    private Runnable progressRunnable = new Runnable()   {

        @Override
        public final void run() {
            // Runs on the seek bar's thread through postDelayed and needs both the service and the
            // seek bar; after onStop sets the seek bar to null the loop ends.
            if ((Podcast31763.this.audioService != null) && (Podcast31763.this.seekBar != null)) {
                final int pos = Podcast31763.this.audioService.getPosition();
                // getPosition returns -1 when there is no position, and then the label shows 0:00
                // instead of a formatted time.
                if (pos != -1)  {
                    Podcast31763.this.seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                }
                else    {
                    Podcast31763.this.seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                // It re-posts itself one second later only while the service reports playing, so
                // pausing or stopping ends the loop until something posts it again.
                if (Podcast31763.this.audioService.isPlaying()) {
                    Podcast31763.this.seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /** Build a label describing a song. */

    private String buildTrackLabel(AudioItem item)   {
        // Builds "title (album, artist, date) fileName", leaving out the empty parts. For example,
        // title "Ep 5", album "Show", no artist, a year field and file "ep5.mp3" give "Ep 5 (Show,
        // <date>) ep5.mp3". With no title the result is just the file name, and with neither it is
        // empty. A non-empty result is passed through R.string.listening_to.
        String songString = "";
        // A null item yields an empty string, which the caller replaces with a fallback share
        // text.
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0))    {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.date;
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));
                // The parenthesised part is added only if at least one of album, artist or date is
                // non-empty; otherwise the title stands alone.
                if ((hasAlbum) || (hasArtist) || (hasYear))   {
                    String label = title + " (";
                    // Parts go in the order album, artist, date, separated by commas; the artist
                    // and date branches below only run when the album is absent, and the date-only
                    // branch has no leading comma.
                    if (hasAlbum)
                    {
                        label += album;
                        if (hasArtist)
                        {
                            label += ", " + artist;
                        }
                        if (hasYear)
                        {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date in the device's locale through DateUtils.
                            final Date date = DateParser.parse(year);
                            label += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist)
                    {
                        label += artist;
                        if (hasYear)
                        {
                            final Date date = DateParser.parse(year);
                            label += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear)
                    {
                        final Date date = DateParser.parse(year);
                        label += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = label + ")";
                }
                // title is non-empty at this point, so a single space always separates it from the
                // URI.
                songString = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else if ((item.uri != null) &&
                    (item.uri.length() > 0)) {
                // With no title, the URI alone is used.
                songString = item.uri;
            }
        }
        // Empty input stays empty so callers can test length() and substitute their own text.
        return ((songString.length() > 0) ? getString(R.string.listening_to, songString) : "");
    }

    /* Require external storage permission, if you need it. */

    private void ensureStoragePermission(int ringtoneType, int position)   {
        // Stored first so that either the permission result or a later call can act on the same
        // request after the dialog or system prompt returns.
        pendingType = ringtoneType;
        pendingItemId = position;
        // The permission is requested only when it is missing; when granted, the request is
        // carried out at once in the else branch.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system says the user declined before;
            // otherwise the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                int which) {
                                // The same listener serves both buttons, so it tells them apart by
                                // the which argument.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending menu group (1 to 3),
                                        // which onRequestPermissionsResult maps back to a ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Podcast31763.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Declining clears the pending request so a later permission
                                    // result does not act on it.
                                    default:
                                        pendingType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button counts as declining.
                                pendingType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // The ringtone type is again used as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Menu group numbers map to ringtone type codes: 1 stays 1, 2 stays 2 and 3 becomes 4,
            // the alarm code accepted by ringtoneTypeLabel. Any other value does nothing.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(position, 1);
                    break;
                case 2:
                    setAsRingtone(position, 2);
                    break;
                case 3:
                    setAsRingtone(position, 4);
                    break;
                default:
                    break;
            }
            // The request is complete, so nothing remains pending.
            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /* Actually show the track info dialog, on the UI thread. */

    void showTrackInfo(final AudioItem item, final DownloadResult result)   {
        // Fetch state is cleared on the calling thread before anything is posted, so a cancel
        // arriving now finds no task left to cancel.
        infoTask = null;
        trackInfoItem = null;
        // Result callbacks may come from a task's thread, so the dialog work is posted to the UI
        // thread handler.
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // removeDialog dismisses the progress dialog and drops its instance,
                            // so the next showDialog(3) creates a new one.
                            removeDialog(3);
                            // The info fields must be filled before showDialog(2), because
                            // onPrepareDialog copies them into the dialog's views.
                            fillTrackInfo(item, result);
                            // New content starts at the top rather than at an offset saved for an
                            // earlier item.
                            Podcast31763.this.trackInfoScrollY = 0;
                            Podcast31763.this.showingTrackInfo = true;
                            showDialog(2);
                            // The analytics label depends on whether the item's URI differs from
                            // lastBadHtml.
                            Analytics.trackEvent("Podcast", "Show Track Info",
                                    (Podcast31763.this.isNewBadHtml(item.uri) ?
                                            "Valid 7.html" : "Invalid 7.html"));
                        }
                    }
            );
        }
    }

    /* Called by the track info companions (Podcast31763$15..$17) in the steps of showTrackInfo. */

    void resetTrackInfo()   {
        // Clearing the task reference means the progress dialog's cancel listener no longer
        // cancels anything.
        this.infoTask = null;
    }

    /**
     * Only resets the saved description scroll offset.
     */
    void refreshTrackInfoView()   {
        this.trackInfoScrollY = 0;
    }

    /**
     * Clears the item being fetched, so onSaveInstanceState no longer saves it as a fetch in
     * progress.
     */
    void prepareTrackInfoDialog()   {
        this.trackInfoItem = null;
    }

    /* Set repeat mode, both in memory and in persistent storage. */

    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String msg)  {
        // Both the service and the local playlist are updated, because the service may hold a
        // different playlist object from this activity.
        if (this.audioService != null)  {
            this.audioService.setRepeatMode(newRepeatMode);
        }
        // Without a playlist the in-memory mode is not stored, but the preference below is still
        // written.
        if (this.playlist != null)  {
            this.playlist.repeatMode = newRepeatMode;
        }
        // The mode is stored by enum name under REPEAT_MODE in a private preferences file named by
        // a fixed string.
        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev295341.app794002.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)  {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        // A null or empty message, as passed by the options menu paths, persists the mode without
        // a toast.
        if ((msg != null) && (msg.length() > 0)) {
            if (msg != null && msg.length() > 0) {
                // The toast is created once with empty text and reused, so each toggle replaces
                // the previous message.
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(msg);
                    this.toast.show();
                }
            }
        }
    }

    /* Set shuffle mode in the playlist and, when the service plays it, in the service's copy. */

    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String msg)  {
        // Unlike repeat mode, shuffle is kept only in memory and is not written to preferences.
        if (this.playlist != null)  {
            this.playlist.shuffleMode = newShuffleMode;
        }
        // isPlaylistPlaying confirms audioService is non-null and plays the same playlist, so its
        // copy is updated too.
        if (isPlaylistPlaying())  {
            this.audioService.getPlaylist().shuffleMode = newShuffleMode;
        }
        // Null or empty messages, used by the options menu paths, change the mode without a toast.
        if ((msg != null) && (msg.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            this.toast.setText(msg);
            this.toast.show();
        }
    }

    /* Fill the track info fields from an item and optional stream metadata. */

    private void fillTrackInfo(AudioItem item, DownloadResult result)   {
        String streamInfo;
        // DownloadResult.empty() is compared by identity and means there is no stream metadata, so
        // only the item's own title is used.
        if ((result != null) && (result != DownloadResult.empty()))    {
            // The platform line separator joins the dialog's lines.
            final String delim = System.getProperty("line.separator");
            // A non-empty stream title is added after a blank line; for title "Ep 5" and stream
            // title "Live" the result is "Ep 5", a blank line, then "Live".
            this.trackInfoTitle = (result.getStreamTitle().length() > 0 ?
                    item.title + delim + delim + result.getStreamTitle() : item.title);
            // Five lines: server status (online when serverStatus is non-zero, offline when zero),
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            streamInfo = getString((result.serverStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)) + delim +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + delim +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + delim +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + delim +
                    getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        }
        else    {
            // Without metadata the stream section stays empty, so onPrepareDialog hides it.
            this.trackInfoTitle = item.title;
            streamInfo = "";
        }
        this.trackInfoShoutcast = streamInfo;
        // Artist, album and year are always blank here, so onPrepareDialog hides those three
        // sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description may be null; onPrepareDialog hides its section when it is null or empty.
        this.trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okListener, which must check which; the cancel listener covers back
        // presses and taps outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /* True if the cached copy of the file is present on storage. */

    private boolean cachedFileExists(String fileName)  {
        // A local copy is taken because the sync task calls this off the UI thread while a
        // disconnect can set the field to null.
        final AudioCacheService cacheService = this.cacheService;
        // The checks short-circuit, so a missing service or empty name returns false without
        // touching storage.
        return ((cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                (new File(cacheService.getLocalPath(fileName)).exists()));
    }

    private boolean isNewBadHtml(String fromUri)    {
        // A null URI is never new; when lastBadHtml is null any non-null URI counts as new.
        return ((fromUri != null) && (!fromUri.equals(lastBadHtml)));
    }

    /* Require WRITE SETTINGS permission. */

    private void ensureSettingsPermission(int ringtoneType, int position) {
        // Kept so onActivityResult can continue to the storage permission step when the user
        // returns from settings.
        pendingType = ringtoneType;
        pendingItemId = position;
        // Unlike the storage permission path, this dialog is shown on every call with no rationale
        // check.
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user allows this package to
                                // modify system settings.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.mivorio.dev295341.app794002"));
                                // Request code 50 is matched in onActivityResult.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request so onActivityResult does
                                // not continue it.
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    /* Hand a newly loaded playlist to the audio service, keeping the current
     * track if the service was playing the same playlist.
     */

    private void syncServicePlaylist(Playlist newPlaylist)  {
        // With no service or no new playlist nothing is handed over; the receivers also set it
        // again when the service played the old one.
        if ((this.audioService != null) && (newPlaylist != null))   {
            final Playlist svcPlaylist = this.audioService.getPlaylist();
            // A service with no playlist just receives the new one at the end.
            if (svcPlaylist != null)    {
                // Called before the playlist comparisons below.
                Playlist.ensureInitialized();
                // When the service already holds this activity's playlist object, only the
                // playback state is carried over.
                if (!svcPlaylist.equals((Object) this.playlist))    {
                    // The service plays some other playlist, so it is left untouched and keeps
                    // playing.
                    if (!svcPlaylist.isSamePlaylist(newPlaylist))    {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service is playing; otherwise the playing item is searched for in the new
                    // list.
                    int index = svcPlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(
                            svcPlaylist.getItem(index), this.audioService.getCurrentItem()))) {
                        // The search tries the item itself first and then its URI; for example, an
                        // item whose details changed but whose URI stayed the same is found by
                        // URI.
                        final AudioItem itemPlaying = this.audioService.getCurrentItem();
                        if (itemPlaying != null) {
                            index = newPlaylist.indexOf(itemPlaying);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(itemPlaying.uri);
                            }
                        }
                        else
                            index = -1;
                    }
                    // An index of -1, or one past the new list's end, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's playback state so the adapter and
                // context menu read the correct state.
                newPlaylist.state = this.audioService.getState();
            }
            // The service gets the new playlist even when the old one was playing, so later track
            // changes use the refreshed items.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    private void setStatusText(String text)  {
        // The text is stored even when no view is found, so it can be saved and re-applied after
        // recreation.
        statusText = text;
        // The view is looked up lazily because playTrack and onStop set titleView to null.
        if (titleView == null)  {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)  {
            titleView.setText(text);
        }
    }

    /* Start playing playlist at a specific item. */

    private void playTrack(int position)    {
        // The current index is set before the service gets the playlist, so the service and the
        // adapter agree on which item is current.
        if (this.playlist != null)  {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The item is read from the adapter, so with no adapter yet, or a null item at that
        // position, nothing is played.
        final PlaylistAdapter recyclerAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (recyclerAdapter != null)    {
            item = (AudioItem) recyclerAdapter.getItem(position);
        }
        // Without a service nothing happens, and nothing reports the failure.
        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setUseCache(true);
            // The intent names the service's own play action and class, so the service choice
            // stays with the audio service object.
            final Intent serviceIntent = new Intent(
                    this.audioService.getPlayAction(),
                    null, this,
                    this.audioService.getClass());
            // The service is told which index to play as well as being given the playlist.
            serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", position);
            if (this.cacheService != null)  {
                // The value the cache service holds for the URI is sent as the seek offset in
                // milliseconds; a negative value sends none, and the rewind action stores 0 so
                // playback starts from the beginning.
                final int offsetMS = this.cacheService.getSize(item.uri);
                if (offsetMS >= 0)
                    serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", offsetMS);
            }
            // startService keeps the service running on its own; the bind below only happens if
            // the activity is not bound yet.
            startService(serviceIntent);

            // The title view is looked up again on the next setStatusText call.
            titleView = null;

            // The same intent is used to bind, and servicePending stops startAudioService from
            // binding a second time.
            if (!this.serviceBound) {
                this.servicePending = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /* Set the item as a ringtone, notification sound or alarm sound. */

    private void setAsRingtone(final int position, final int type)    {
        // Ringtone files are written to external storage, so nothing is attempted unless it is
        // mounted.
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))  {
            if (this.playlist != null)   {
                AudioItem item = null;
                // An out-of-range position gives a null item and the error toast below.
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {

                    // Live streams cannot be set as ringtones.

                    if (item.type.isLiveStream())    {
                        // ringtoneTypeLabel needs type 1, 2 or 4, which the permission paths
                        // provide after mapping.
                        Toast.makeText(this, (getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeLabel(type))), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A null TelephonyManager counts as a phone, so the ringtone is allowed in
                    // that case.
                    TelephonyManager manager =
                            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    boolean isPhone = ((manager == null) ||
                            (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
                    // Only the ringtone type is refused on devices without a phone radio;
                    // notification and alarm sounds are still allowed.
                    if ((!isPhone) && (type == 1))   {
                        Toast.makeText(this, (R.string.unable_to_set_ringtone_on_wifi),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is handed to SetRingtoneService, and its results come back as
                    // broadcasts to SetRingtoneReceiver.
                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.AUDIO_FOLDER",
                            playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                // Reached when the position is invalid or the playlist returns a null item.
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Reached when no playlist has been loaded or built yet.
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // External storage is not mounted; the message names the kind of sound being set.
        Toast.makeText(this,
                (getString(R.string.unable_to_set_no_external_storage,
                ringtoneTypeLabel(type))),
                Toast.LENGTH_LONG).show();
    }

    private String ringtoneTypeLabel(int ringtoneType) {
        int resId;
        // Only codes 1, 2 and 4 are accepted; the menu group 3 must be mapped to 4 before calling,
        // or this throws.
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private Playlist.RepeatMode currentRepeatMode() {
        // The playlist's mode, or OFF without a playlist.
        return (((this.playlist != null) && (this.playlist.repeatMode != null)) ?
                this.playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    private static String eventName()    {
        // Always returns the lower-cased "podcast" followed by "_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /* Ask the playlist manager to expand the playlist from its resources. */

    private void loadPlaylist()  {
        // The EXPAND action asks the playlist manager to rebuild the playlist from the resource
        // arrays named below.
        Intent expandIntent =
                new Intent("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Podcast31763_PlaylistManager.class);
        // A base playlist carrying this activity's id, modes and episode activity is built and
        // handed over before the service starts, so the manager expands from it.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Podcast31763/podcast_playlist_794002_295341_31763";
        playlistExpander.loadMode = Playlist.LoadMode.MANUAL;
        // Shuffle keeps the current setting while repeat starts OFF; the receivers later copy the
        // activity's own modes over whatever the manager returns.
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.activityClassName = "com.mivorio.dev295341.app794002.Podcast31763_Episode";
        Podcast31763_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        // The manager gets resource ids rather than the arrays themselves.
        expandIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast31763_track_files);
        expandIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast31763_track_titles);
        expandIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast31763_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast31763_track_types);
        expandIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME",
                "Podcast31763_playlist.json");
        // The expanded playlist is saved to the JSON file, so the next LOAD can read it.
        expandIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
        // hideRefreshItem.
        showRefreshItem();
    }

    private void refreshList() {
        // onCreate sets the view before any call, but a null view simply returns.
        if (this.recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as both click and context menu
        // listener and with the current cache service, which may still be null.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast31763));
        }

        // Or just update the playlist and cache service.

        else    {
            // Later calls reuse the adapter and only swap in the new playlist; a null cache
            // service does not replace the adapter's existing one.
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.cacheService != null)  {
                    adapter.setCacheDataSource(this.cacheService);
                }
            }
        }

        // Restore the saved position in the list.

        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            // The index saved by savePosition, or 0 for a first run, scrolls the list back to
            // where the user was.
            int listIndex = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // A refresh requested before playback starts the first track, but only if the service and
        // playlist exist; otherwise it stays pending for onServiceConnected.
        if ((this.refreshPending) && (this.playlist != null) && (this.audioService != null)) {
            final boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Playback starts when the service is stopped, or paused on another playlist; a paused
            // track of this playlist, or any playing track, is left alone, and in every case the
            // request is then cleared.
            if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isPlaying))) {
                playTrack(0);
            }
            this.refreshPending = false;
        }
    }

    private Playlist.ShuffleMode currentShuffleMode()  {
        // The mode comes from the playlist first, then from the service, and SEQUENTIAL when
        // neither exists.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /* Save the current scroll position in the list UI. */

    private void savePosition()   {
        if (this.layoutManager != null)  {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row fits fully, and 0 is
            // stored then.
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = (pos != -1 ? pos : 0);
            SharedPreferences settings = getPreferences(0);
            if (settings != null)   {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null)  {
                        // Playback state and current index are stored beside the scroll position;
                        // playlist.state must be non-null here because name() is called on it.
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // Nothing is written when the layout manager is missing.
                    editor.commit();
                }
            }
        }
    }

    private void setCurrentTimeText(String text)    {
        // The view is found lazily and cached until the activity drops it.
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        if (this.currentTimeView != null)  {
            this.currentTimeView.setText(text);
        }
    }

    private boolean isPlaylistPlaying()    {
        // Callers rely on a true result meaning audioService is non-null and holds this same
        // playlist.
        return ((this.audioService != null) && (this.playlist != null) &&
                (this.playlist.isSamePlaylist(this.audioService.getPlaylist())));
    }

    private boolean canWriteSettings()    {
        // From API 23 the WRITE_SETTINGS grant is checked at runtime; earlier versions need no
        // extra step, so this returns true.
        if (Build.VERSION.SDK_INT >= 23)  {
            return (Settings.System.canWrite(this));
        }
        return (true);
    }

    private void showRefreshItem() {
        // The menu may not exist yet, because onCreate runs before onCreateOptionsMenu, so the
        // request is remembered and replayed there.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            // Replayed by onCreateOptionsMenu when it finds the refresh item.
            progressPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            // The progress view is removed and the pending flag cleared even when no menu item
            // exists.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /* Save the playlist through the playlist manager service. */

    private void savePlaylist()  {
        // The SAVE action writes the playlist to the same JSON file that LOAD reads.
        final Intent saveIntent = new Intent(
                "com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.action.SAVE",
                null, this,
                Podcast31763_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME",
                "Podcast31763_playlist.json");
        // The playlist is handed to the manager through a static field before the service starts,
        // so the service finds it waiting.
        Podcast31763_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(saveIntent);
    }

    private void startSyncTask()    {
        // A new task is started on each call. The previous one is cancelled first, so onStop
        // only has the latest to cancel.
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
        }
        this.syncTask = new CacheSyncTask();
        if (this.syncTask != null) {
            // execute runs the task on AsyncTask's default executor.
            this.syncTask.execute(new Void[0]);
        }
    }

    private void startAudioService()   {
        // Binding is skipped while a bind is already bound or pending, so repeated onStart or
        // broadcast calls make only one connection.
        if ((!serviceBound) && (!servicePending)) {
            servicePending = true;
            final Intent audioServiceStartIntent = new Intent(
                    "com.mivorio.dev295341.app794002.audio.action.START", null,
                    this, AudioService.class);
            // PLAYER_TYPE 2 matches the playerType set on the service elsewhere in this class.
            audioServiceStartIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
            // Only a bind is made here; BIND_AUTO_CREATE creates the service if needed, and it
            // stays alive while bound.
            bindService(audioServiceStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /* Open the episode screen for a list item. */

    @Override
    public final void onItemClick(int position)    {
        // Negative positions, such as a click on a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        // CLEAR_TOP reuses an episode screen already in the task instead of stacking another.
        final Intent intent = new Intent(this, Podcast31763_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen reads the playlist from the manager's static field, so it is set
        // before launching.
        Podcast31763_PlaylistManager.setLoadedPlaylist(this.playlist);
        // An interstitial ad is shown first, and the ActivityLauncher starts the episode screen
        // afterwards.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /* Build the context menu for a list item. */

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // No menu is built for positions outside the playlist, which also keeps the later getItem
        // calls in range.
        if ((this.playlist == null) || (!this.playlist.isValidIndex(pos)))
            return;
        final AudioItem item = this.playlist.getItem(pos);
        // The header falls back to a generic title when the playlist returns a null item.
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Every entry other than share needs the cache service, so without it only share is
        // offered.
        if (this.cacheService != null)  {
            boolean isCurrent = true;
            // The first branch covers remote items that are not local files and have no cached
            // copy; the else branch covers local or cached items.
            if ((item != null) && (item.isRemote()) &&
                    (!item.isLocalFile()) && (!this.cacheService.hasFile(item.uri)))    {
                // Download entries depend on the static offline flag.
                if (offlineEnabled) {
                    final CacheItem.CacheStatus status = this.cacheService.getStatus(item.uri);
                    // Downloading is offered unless the item is queued, downloading, downloaded or
                    // playing; download and play is also hidden while it streams.
                    final boolean canDownload = ((status != CacheItem.CacheStatus.QUEUED) &&
                            (status != CacheItem.CacheStatus.DOWNLOADING) &&
                            (status != CacheItem.CacheStatus.DOWNLOADED) &&
                            (status != CacheItem.CacheStatus.PLAYING));
                    if (canDownload) {
                        if (this.cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, pos, 0, R.string.audio_context_menu_download);
                    }
                }
                // Cancel only appears while a download is running.
                if (this.cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)    {
                    menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered unless the item is streaming, downloading, downloaded or
                // playing.
                final CacheItem.CacheStatus streamStatus = this.cacheService.getStatus(item.uri);
                final boolean canStream = ((streamStatus != CacheItem.CacheStatus.STREAMING) &&
                        (streamStatus != CacheItem.CacheStatus.DOWNLOADING) &&
                        (streamStatus != CacheItem.CacheStatus.DOWNLOADED) &&
                        (streamStatus != CacheItem.CacheStatus.PLAYING));
                if (canStream) {
                    menu.add(14, pos, 0, R.string.audio_context_menu_stream);
                }
                // isCurrent ends up true only when the service plays this playlist and pos is its
                // current index.
                if (!((this.audioService != null) &&
                        (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))) ||
                        (!this.playlist.isCurrentIndex(pos)))   {
                    isCurrent = false;
                }
                // isCurrent implies audioService is non-null, so it can be queried here.
                if ((isCurrent) && (this.audioService.isPlaying()))    {
                    menu.add(16, pos, 0, R.string.audio_context_menu_pause);
                }
                // Stop and rewind appear for the current item while it is playing or paused;
                // rewind also needs a position above 0.
                if ((isCurrent) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))   {
                    menu.add(17, pos, 0, R.string.audio_context_menu_stop);
                    if ((this.audioService != null) && (this.audioService.getPosition() > 0))    {
                        menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (this.cacheService.getSize(item.uri) > 0)    {
                    // For other items, rewind appears when the cache service holds a value above 0
                    // for the URI, the same value playTrack sends as the seek offset.
                    menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                }
            }
            else    {
                // Local and cached items use the same current-item test as remote ones.
                if (!((this.audioService != null) &&
                        (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))) ||
                        (!this.playlist.isCurrentIndex(pos)))   {
                    isCurrent = false;
                }
                // The playlist's recorded state is used here, not a live query of the service.
                final AudioService.PlaybackState playerState = this.playlist.state;
                // Play is offered for any item that is not current, or current but not playing.
                if ((!isCurrent) || (playerState != AudioService.PlaybackState.Playing))   {
                    menu.add(15, pos, 0, R.string.audio_context_menu_play);
                }
                // Pause covers preparing as well as playing, and stop appears for any state but
                // Stopped.
                if (isCurrent)  {
                    if ((playerState == AudioService.PlaybackState.Playing) ||
                            (playerState == AudioService.PlaybackState.Preparing))   {
                        menu.add(16, pos, 0, R.string.audio_context_menu_pause);
                    }
                    if (playerState != AudioService.PlaybackState.Stopped)   {
                        menu.add(17, pos, 0, R.string.audio_context_menu_stop);
                    }
                    if ((this.audioService != null) && (this.audioService.getPosition() > 0))    {
                        menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (this.cacheService.getSize(item.uri) > 0)    {
                    // Non-current items can be rewound when they hold a stored position above 0.
                    menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is only offered for items with a file in the cache.
                if ((item != null) && (this.cacheService.hasFile(item.uri)))    {
                    menu.add(19, pos, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // The item id of each entry is the list position, which onContextItemSelected reads back
        // as the playlist index.
        if (this.shareEnabled)  {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31763_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with a fixed key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /* Return to this activity after asking for WRITE_SETTINGS permission. */

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // 50 is the request code used when opening the system write settings screen.
        if (requestCode == 50) {
            // The result code is not trusted; the permission is checked again directly.
            if (canWriteSettings()) {
                // With write settings granted, the remembered request continues to the storage
                // permission step.
                if ((pendingType != -1) && (pendingItemId != -1)) {
                    ensureStoragePermission(pendingType, pendingItemId);
                }
            } else {
                // Without the grant the remembered request is dropped.
                pendingType = -1;
                pendingItemId = -1;
            }
        }
        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Each button is matched by view id; unknown ids are ignored.
        int id = v.getId();

        // Play hands over this activity's playlist, replacing whatever the service held.
        if (id == R.id.play) {
            if (this.audioService != null)  {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                Intent intent = new Intent(this.audioService.getPlayAction(),
                        null, this, this.audioService.getClass());
                // The current index of the playlist, or 0 when there is no playlist.
                int itemIndex = (this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", itemIndex);
                intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                // setUseCache is not called on this path, unlike playTrack.
                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast31763");
            }
        }

        else if (id == R.id.pause) {
            if (this.audioService != null)  {
                // Pause and stop send the service's own actions and assume the service plays
                // something.
                startService(new Intent(this.audioService.getPauseAction(),
                        null, this, this.audioService.getClass()));
            }
        }

        else if (id == R.id.stop) {
            if (this.audioService != null)  {
                startService(new Intent(this.audioService.getStopAction(),
                        null, this, this.audioService.getClass()));
            }
        }

        // Previous track: through the service if this playlist is playing,
        // otherwise just move the current position.

        else if (id == R.id.prev) {
            // When the service plays this playlist, the service changes tracks itself.
            if (isPlaylistPlaying()) {
                startService(new Intent(this.audioService.getPreviousAction(),
                        null, this, this.audioService.getClass()));
            }
            else    {
                // Otherwise only the playlist's current position moves, and nothing is played.
                if (this.playlist != null)  {
                    this.playlist.previous();
                    // The adapter is redrawn so the highlighted current row follows the new
                    // position.
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else    {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(this.audioService.getNextAction(),
                        null, this, this.audioService.getClass()));
            }
            else    {
                if (this.playlist != null)  {
                    // MANUAL advance is used for a user-driven move to the next item.
                    this.playlist.next(Playlist.Advance.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else    {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.indicator_shuffle)    {
            // The toggle is two-way: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
            // SEQUENTIAL.
            final Playlist.ShuffleMode shuffleMode =
                    (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE :
                            Playlist.ShuffleMode.SEQUENTIAL);
            // The toast text describes the new mode.
            final String msg =
                    (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                            getString(R.string.audio_shuffle_is_off) :
                            getString(R.string.audio_shuffle_is_on));
            setShuffleMode(shuffleMode, msg);
        }

        // Repeat mode indicator was clicked. Switch to the next mode.

        else if (id == R.id.indicator_repeat)    {
            // The cycle of modes is OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
            final Playlist.RepeatMode repeatMode = currentRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                // A null or unknown mode is ignored, though currentRepeatMode returns OFF for a
                // null playlist mode.
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu.
        final int id = item.getItemId();
        // An id of -1 is left to the base class.
        if (id == -1)  {
            return (super.onContextItemSelected(item));
        }
        // The group id selects the action; the numbers match those used in
        // onCreateItemContextMenu.
        switch (item.getGroupId()) {
            case 1:
                // Groups 1 to 3 do nothing unless their enabled flag is set; when set, write
                // settings permission is checked before the storage permission.
                if (this.ringtoneEnabled) {
                    // With write settings already allowed, the storage step runs at once,
                    // otherwise the settings dialog comes first and onActivityResult continues.
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, id);
                    } else {
                        ensureSettingsPermission(1, id);
                    }
                }
                // The selection counts as handled whether or not the flag allowed action.
                return (true);
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, id);
                    } else {
                        ensureSettingsPermission(2, id);
                    }
                }
                return (true);
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, id);
                    } else {
                        ensureSettingsPermission(3, id);
                    }
                }
                return (true);
            case 4:
                // Sharing sends plain text through ACTION_SEND and lets the user pick an app.
                if (this.shareEnabled)   {
                    Intent intent = null;
                    if (this.playlist != null)   {
                        // The id is passed to getItem without an index check here.
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)    {
                            String songString = buildTrackLabel(audioItem);
                            // An empty label is replaced by a listening-to line built from the
                            // activity's name.
                            String shareText =
                                    (songString.length() != 0 ?
                                            songString :
                                            getString(R.string.listening_to,
                                                    AppUtils.getActivityName(this, themeColor)));
                            // The intent is only built when an item was found, and only then
                            // started.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else    {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)    {
                        startActivity(intent);
                    }
                }
                return (true);

            // Track info.

            case 6:
                // Track info starts with the progress dialog; onPrepareDialog for id 3 reads
                // trackInfoItem and starts the fetch.
                if (this.playlist != null)   {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)  {
                        audioItem.type.isLiveStream();
                        // Set before showDialog because onPrepareDialog reads it.
                        this.trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return (true);

            // Download and play.

            case 11:
                if (this.playlist != null)   {
                    AudioItem audioItem = playlist.getItem(id);
                    // Only remote, non-live items can be downloaded.
                    if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))  {
                        // A bound service is called directly; otherwise an intent starts the cache
                        // service with the same request.
                        if (this.cacheService != null)   {
                            this.cacheService.download(audioItem.uri, false, true);
                        }
                        else    {
                            Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", audioItem.uri);
                            // AUTOPLAY true makes the DOWNLOADED or ALREADY_IN_CACHE broadcast
                            // start playback in AudioCacheServiceReceiver.
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast31763");
                    }
                }
                return (true);

            // Download only.

            case 12:
                if (this.playlist != null)   {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))  {
                        if (this.cacheService != null)   {
                            // Download only: the autoplay argument is false on both paths.
                            this.cacheService.download(audioItem.uri, false, false);
                        }
                        else    {
                            Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return (true);
            case 13:
                // Cancelling needs a bound cache service; without one the selection does nothing.
                if ((this.playlist != null) && (this.cacheService != null))   {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)  {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return (true);

            // Stream or play track.

            case 14:
            // Stream and play take the same path through playTrack.
            case 15:
                playTrack(id);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast31763");
                return (true);
            case 16:
                // Pause and stop act only on the current item of the playlist the service is
                // playing.
                if ((this.audioService != null) && (this.playlist != null) &&
                        (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
                        (this.playlist.isCurrentIndex(id))) {
                    // The player settings are applied again before the action.
                    this.audioService.playerType = 2;
                    this.audioService.setUseCache(true);
                    startService(new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass()));
                }
                return (true);
            case 17:
                if ((this.audioService != null) && (this.playlist != null) &&
                        (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
                        (this.playlist.isCurrentIndex(id))) {
                    this.audioService.playerType = 2;
                    this.audioService.setUseCache(true);
                    startService(new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass()));
                }
                return (true);

            // Rewind to the beginning of the track.

            case 18:
                // Rewind needs both the service and a playlist.
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean changed = false;
                    if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
                            (this.playlist.isCurrentIndex(id))) {
                        this.audioService.playerType = 2;
                        this.audioService.setUseCache(true);
                        // For the playing item the player seeks to 0 and the stored offset is
                        // cleared, so a later playTrack does not resume mid-track.
                        this.audioService.seekTo(0);
                        if (this.cacheService != null)    {
                            this.cacheService.setSize(this.playlist.getUri(id), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        // For other items only the stored offset is cleared.
                        this.cacheService.setSize(this.playlist.getUri(id), 0);
                        changed = true;
                    }
                    // The list is redrawn only when something was reset.
                    if (changed) {
                        final RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                        if (recyclerAdapter != null)    {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return (true);
            case 19:
                if (this.playlist != null)   {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)  {
                        // A bound cache service deletes directly; otherwise a DELETE intent starts
                        // the service; the DELETED broadcast then shows a toast.
                        if (this.cacheService != null)   {
                            this.cacheService.deleteItem(audioItem.uri);
                        }
                        else    {
                            Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return (true);
            default:
                return (super.onContextItemSelected(item));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast31763_activity_title);

        // The recycler and its layout manager are set up before the playlist code below, because
        // refreshList may run from here.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list, so the RecyclerView can skip layout passes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // themeColor keeps a value that is already set; -1 means it still has to be resolved.
        if (themeColor == -1) {
            themeColor = AppUtils.getActivityIndex(this, getClass().getName());
        }

        // Restore saved state, if any.

        boolean wasShowingTrackInfo = false;
        // State from a previous instance is restored before the playlist is requested.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as showing info, which affects the maximum
            // playlist age below.
            if (this.trackInfoItem != null) {
                wasShowingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is re-applied to the title view.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)    {
                setStatusText(this.statusText);
            }

            // These flags let the refresh spinner and refresh action come back before the playlist
            // manager reports again.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Refresh requests do not carry over from a previous instance.
        this.refreshPending = false;
        // When the manager is not already loading, this instance starts the work; otherwise it
        // waits for that load's broadcasts.
        if (!Podcast31763_PlaylistManager.isLoading(this))   {
            // The track types and files decide whether the playlist must be expanded through the
            // manager.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Podcast31763_track_types,
                            R.array.Podcast31763_track_files);
            // Expandable playlists are loaded from the JSON file by the manager, which replies
            // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {
                this.needRefreshAction = true;

                // Reload from the network after a day, or at once while track info is shown.

                final long maxAgeMillis = ((!this.showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L);
                final Intent loadIntent = new Intent(
                        "com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.action.LOAD",
                        null, this,
                        Podcast31763_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME",
                        "Podcast31763_playlist.json");
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; a maximum age of 0 makes any saved
                // file too old.
                loadIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(loadIntent);
            } else {
                // Non-expandable playlists are built here from the resource arrays and shown at
                // once, with no manager involved.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Podcast31763/podcast_playlist_794002_295341_31763";
                Playlist.PlaylistExpander expander = playlistExpander.fromResources(this,
                        R.array.Podcast31763_track_files,
                        R.array.Podcast31763_track_titles,
                        R.array.Podcast31763_track_descriptions,
                        R.array.Podcast31763_track_types);
                // Repeat starts OFF and shuffle follows currentShuffleMode, which falls back to
                // SEQUENTIAL before a playlist exists.
                expander.loadMode = Playlist.LoadMode.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = "com.mivorio.dev295341.app794002.Podcast31763_Episode";
                this.playlist = expander.build();
                // The list shows this playlist even before the services connect.
                refreshList();
            }
        }
        else    {
            // During a load already under way, a fresh start works out the flags again, while a
            // recreated activity keeps the saved ones.
            if (savedInstanceState == null)
                this.needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Podcast31763_track_types,
                                R.array.Podcast31763_track_files);
            // A running expansion shows the spinner, delayed until the menu exists if need be.
            if (Podcast31763_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into the layout's content ad container.
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The window manager is cast and used without a null check; only the display is checked.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)    {
            this.rotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched.
        switch(id)  {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog by OK or cancel clears the flag so it is not
                                // restored after recreation.
                                Podcast31763.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Podcast31763.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                // An indeterminate progress dialog, since the fetch reports no progress.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops a running fetch and discards the dialog; with no task running
                // the cancel changes nothing.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Podcast31763.this.infoTask != null)   {
                            Podcast31763.this.infoTask.cancel(true);
                            Podcast31763.this.infoTask = null;
                            Podcast31763.this.trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // All items come from the resource menu and are removed or adjusted below.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (this.shareMenuEnabled)   {
            // The share item is shown in the action bar with a share icon.
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null)    {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else    {
            // Without share enabled the item is removed altogether.
            menu.removeItem(R.id.share);
        }

        // Keep the refresh action only if the playlist can be refreshed.

        if (needRefreshAction)   {
            // The item is kept so showRefreshItem can put a progress view on it.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed is shown now.
            if (this.progressPending) {
                showRefreshItem();
            }
        }
        else    {
            // Without a refresh action there is no item for a spinner, and showRefreshItem only
            // sets the pending flag.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes building the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()        {
        super.onDelayedAdLoad();
        // Loads the ad again into the same container once the base class is ready.
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its result does not reach a destroyed activity.
        super.onDestroy();
        if (this.infoTask != null)   {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        // The service reference is dropped; the connection itself was already unbound in onStop.
        this.trackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // Go to current track needs this playlist to be the one playing and a current
                // index.
                if ((this.playlist != null) && (this.audioService != null))    {
                    final boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    final int index = this.playlist.getCurrentIndex();
                    if ((isPlaying) && (index != -1))  {
                        Intent intent = new Intent(this, Podcast31763_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        // The episode screen reads the playlist from the manager's static field.
                        Podcast31763_PlaylistManager.setLoadedPlaylist(this.playlist);
                        startActivity(intent);
                        return (true);
                    }
                }
                // The toast is shown when nothing from this playlist is current.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return (true);

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return (true);

            case R.id.refresh:
                // The scroll position is saved before the playlist is replaced, so refreshList can
                // restore it.
                savePosition();
                // Refreshing expands again from resources and resaves the JSON file.
                loadPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast31763");
                Analytics.trackEvent("Podcast", "Refresh", null);
                return (true);

            case R.id.repeat_mode_all:
                // The repeat options are handled only with a playlist; without one they fall
                // through to the base class.
                if (this.playlist != null)  {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return (true);
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)  {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return (true);
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)  {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return (true);
                }
                break;

            case R.id.share:
                String songString = "";
                // While the service is active the share text is its now playing text followed by
                // the current item's URI.
                if ((this.audioService != null) && (this.audioService.isActive()))  {
                    // The placeholder no_track text is not shared, only the URI; for example "Ep
                    // 5" and "ep5.mp3" give the listening line for "Ep 5" followed by " ep5.mp3".
                    String songTitle = this.audioService.getNowPlayingText();
                    if ((songTitle != null) && (songTitle.length() > 0) &&
                            (!songTitle.equals(getString(R.string.no_track))))    {
                        songString = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null)    {
                        if (songString.length() > 0)    {
                            songString += " ";
                        }
                        songString += currentItem.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    // With the service inactive, the label of this playlist's current item is
                    // used.
                    songString = buildTrackLabel(this.playlist.getCurrentItem());
                }
                // An empty result falls back to a line naming the activity.
                String shareText = (songString.length() != 0 ? songString : getString(R.string.listening_to,
                        AppUtils.getActivityName(this, themeColor)));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                return (true);

            case R.id.shuffle_mode_off:
                // The options menu sets shuffle without a toast.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return (true);
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return (true);

            case R.id.stop:
                // Stop sends the service's stop action, whatever playlist it plays.
                if (this.audioService != null)  {
                    startService(new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass()));
                }
                return (true);

            default:
                break;
        }
        return (super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause()    {
        // The scroll position and playback state are stored each time the activity leaves the
        // foreground.
        super.onPause();
        savePosition();
        // Cleared here and set again by onRetainCustomNonConfigurationInstance when the activity
        // is recreated for a configuration change.
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)   {
        // Runs on every showDialog, so the views are refreshed each time the dialog is shown.
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream info, description) is shown only when its text
        // is non-empty, and its heading, divider and text change visibility together.
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {

                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)  {
                    // An empty or missing title shows a placeholder string.
                    final String title = (this.trackInfoTitle != null) &&
                            (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                // Every view lookup is null-checked, so a layout without a section simply skips
                // it.
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))    {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null)  {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else    {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)  {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))    {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null)  {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else    {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)  {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))    {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null)  {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else    {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)  {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream info section holds the multi-line text built by fillTrackInfo.
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))    {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)  {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else    {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)  {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                // The description is the only section that restores a scroll offset.
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))    {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)  {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.

                        final ScrollView scrollview = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // The scroll is posted so it runs after layout, when the ScrollView
                            // knows its content height.
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, Podcast31763.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else    {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)  {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)   { // download track info
            // Id 3 starts the fetch that ends in showTrackInfo; the kind of task depends on the
            // item.
            final AudioItem item = this.trackInfoItem;
            if (item != null)  {
                // Live streams fetch stream metadata unless their URI matches lastBadHtml, in
                // which case the dialog opens with no metadata.
                if (item.type.isLiveStream())    {
                    if (isNewBadHtml(item.uri))  {
                        this.trackInfoItem = item;
                        InfoTask.Listener callback = new InfoTask.Listener() {
                            @Override
                            public void onResult(DownloadResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        // The task's result arrives through the listener, which calls
                        // showTrackInfo.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                // Non-live items get either an asset task or an HTML task, both reporting through
                // the same listener.
                this.trackInfoItem = item;
                InfoTask.Listener callback = new InfoTask.Listener() {
                    @Override
                    public void onResult(DownloadResult result) {
                        showTrackInfo(item, result);
                    }
                };
                // Assets are opened from the app's assets here on the UI thread and the task
                // receives the file descriptor.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.infoTask = task;
                    try   {
                        final String fileName = item.uri;
                        final String folder = this.playlist.audioFolder;
                        // A non-empty audio folder prefixes the file name; for folder "audio" and
                        // file "ep1.mp3" the path is "audio/ep1.mp3".
                        final String path = ((folder != null) && (!"".equals(folder)) ?
                                folder + "/" + fileName : fileName);
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)   {
                        // If the asset cannot be opened, the fetch state is cleared and the dialog
                        // still opens, with no metadata.
                        e.printStackTrace();
                        this.infoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null)   {
                            this.handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                }
                            );
                        }
                        return;
                    }
                }
                // Any other item is fetched as HTML from its URI.
                HtmlInfoTask task = new HtmlInfoTask(callback);
                this.infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no item the progress dialog is removed and the failure only goes to analytics.
            if (this.handler != null)   {
                this.handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    }
                );
            }
            Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is shown only when the service plays this playlist and it
        // has a current index.
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)   {
            item.setVisible(((this.playlist != null) &&
                    (this.audioService != null) &&
                    (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
                    (this.playlist.getCurrentIndex() != -1)));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request codes are the pending menu groups 1 to 3, with 3 mapped to the alarm type 4
        // as in ensureStoragePermission.
        switch (requestCode) {
            case 1:
                // Only a granted first result counts; an empty result array, such as an
                // interrupted request, does nothing.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, 4);
                }
                break;
            default:
                // Other request codes go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome.
        pendingType = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart()  {
        super.onRestart();
        // Expandable playlists reset the interstitial when the user returns to this activity.
        if (this.playlistExpandable) {
            AdLoader.resetInterstitial();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming recreation as a configuration change; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)    {
        super.onSaveInstanceState(outState);

        // A fetch still under way is saved so the new instance treats the dialog as showing.
        if (this.trackInfoItem != null)    {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is read only while the dialog is up; otherwise trackInfoScrollY
        // is not written to the bundle.
        if ((this.showingTrackInfo) && (this.trackInfoView != null))  {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // The spinner and refresh action flags are saved so the menu looks the same after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady",
                progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode is read on each start so changes made in the preferences screen apply on
        // return.
        this.streamMode = PodcastPreferences.getPlayMode(this);

        // Starts the audio service bind unless one is bound or pending.
        startAudioService();

        // The cache service is bound once per start, guarded like the audio service.
        if ((!this.cacheBound) && (!this.cacheBindPending))    {
            this.cacheBindPending = true;
            bindService(new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register with the audio cache service to receive broadcasts.

        if (this.cacheReceiver == null)  {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
            // Every receiver filter adds the default category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                registerReceiver(this.cacheReceiver, intentFilter);
            }
        }

        // Register with the audio service to receive updates.

        if (this.audioReceiver == null)  {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        // Register a receiver for ringtone events.

        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev295341.app794002.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        // Register a receiver for playlist events.

        if (this.playlistReceiver == null)  {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)  {
                registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are written back on each stop unless a save is already running.
        if (this.playlistExpandable) {
            if (!Podcast31763_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled so it does not finish after the activity stops.
        if (this.syncTask != null)   {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // A bind that was requested but not yet connected is unbound too, so the connection does
        // not outlive the stop.
        if ((this.serviceBound) || (this.servicePending)) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.servicePending = false;
        }
        // The adapter gives up its cache service before the service is unbound.
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (recyclerAdapter != null)  {
            recyclerAdapter.setCacheDataSource(null);
        }
        // Each receiver registered in onStart is unregistered and its field cleared, so the next
        // onStart registers it again.
        if ((this.cacheBound) || (this.cacheBindPending))   {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindPending = false;
        }
        if (this.cacheReceiver != null)   {
            unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null)  {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null)  {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)   {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached views are dropped and looked up again after restart.
        this.titleView = null;
        this.seekBar = null;
        // Any refresh spinner is removed when the activity stops.
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(
            int color, int titleTextColor)  {
        // -1 is ignored and the previous colour kept.
        if (color != -1)    {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint()    {
    }

    @Override
    protected void setContentView() {
        // Every instance uses the shared audio_main layout.
        setContentView(R.layout.audio_main);
    }

    /* Receive broadcasts for set ringtone service. Nothing to do for now. */

    public class SetRingtoneReceiver extends BroadcastReceiver    {

        @Override
        public void onReceive(Context context, Intent intent)   {
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_SET".equals(action))   {
            }
            else if ("com.mivorio.dev295341.app794002.SetRingtoneService.ERROR".equals(action))    {
            }
        }
    }

    /* Receive broadcasts from the playlist manager service. */

    public class PlaylistManagerReceiver extends BroadcastReceiver    {

        @Override
        public void onReceive(Context context, Intent intent)   {
            final String action = intent.getAction();

            // Playlist loaded from file.

            if ("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))    {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or plays the one being replaced.
                boolean isPlaying = ((Podcast31763.this.audioService != null) &&
                        ((Podcast31763.this.audioService.getPlaylist() == null) ||
                                (Podcast31763.this.audioService.getPlaylist().isSamePlaylist(Podcast31763.this.playlist))));
                // The activity's repeat and shuffle modes are captured before the swap, because
                // the loaded playlist carries its own.
                final Playlist.RepeatMode repeat = currentRepeatMode();
                final Playlist.ShuffleMode shuffle = currentShuffleMode();
                // The manager hands back the playlist through its static field.
                final Playlist newPlaylist =
                        Podcast31763_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)    {
                    // Repeat and shuffle come from this activity, not from the loaded file.
                    Podcast31763.this.playlist = newPlaylist;
                    // Repeat and shuffle come from this activity, not from the loaded file.
                    Podcast31763.this.playlist.repeatMode = repeat;
                    Podcast31763.this.playlist.shuffleMode = shuffle;
                    // The service is updated first so the list, built next, shows the service's
                    // current track.
                    syncServicePlaylist(Podcast31763.this.playlist);
                    refreshList();
                    // The loaded playlist, with the activity's modes, is saved back.
                    savePlaylist();
                    // A service that had no playlist or played the old one takes the new playlist.
                    if (isPlaying)    {
                        Podcast31763.this.audioService.setPlaylist(Podcast31763.this.playlist);
                        Podcast31763.this.audioService.playerType = 2;
                    }
                    Podcast31763.this.supportInvalidateOptionsMenu();
                }
            }

            // No saved playlist yet; expand it from the resources.

            else if ("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))  {
                // With no saved playlist the manager is asked to expand one from resources, which
                // starts the spinner.
                Podcast31763.this.loadPlaylist();
            }

            else if ("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))    {
                // Expansion is handled like a load, but it is not saved here because the EXPAND
                // request already asked the manager to save.
                boolean isPlaying = ((Podcast31763.this.audioService != null) &&
                        ((Podcast31763.this.audioService.getPlaylist() == null) ||
                                (Podcast31763.this.audioService.getPlaylist().isSamePlaylist(Podcast31763.this.playlist))));
                final Playlist.RepeatMode repeat = currentRepeatMode();
                final Playlist.ShuffleMode shuffle = currentShuffleMode();
                final Playlist newPlaylist =
                        Podcast31763_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)    {
                    Podcast31763.this.playlist = newPlaylist;
                    Podcast31763.this.playlist.repeatMode = repeat;
                    Podcast31763.this.playlist.shuffleMode = shuffle;
                    syncServicePlaylist(Podcast31763.this.playlist);
                    refreshList();
                    if (isPlaying)    {
                        Podcast31763.this.audioService.setPlaylist(Podcast31763.this.playlist);
                        Podcast31763.this.audioService.playerType = 2;
                    }
                    Podcast31763.this.supportInvalidateOptionsMenu();
                }
                // The spinner ends even when no playlist came back.
                Podcast31763.this.hideRefreshItem();
            }

            else if ("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))    {
            }

            else if ("com.mivorio.dev295341.app794002.Podcast31763.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must name a PlaylistStatus constant, since valueOf throws
                // IllegalArgumentException for any other name.
                String status = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Save and load errors are ignored; only an expansion error stops the
                        // spinner.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Podcast31763.this.hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /* Receive broadcasts from the audio cache service */

    public class AudioCacheServiceReceiver extends BroadcastReceiver   {

        @Override
        public void onReceive(Context context, Intent intent)   {
            final String action = intent.getAction();
            // Any status change redraws the list so the download indicators update.
            if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action))   {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)    {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action)) ||
                    ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))    {
                // Both results are handled the same way: a file ready for an item of this
                // playlist.
                final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))    {
                    int index = (playlist != null ? playlist.indexOfUri(fromUri) : -1);
                    // Playback starts only when the request asked for autoplay and the URI is in
                    // this playlist.
                    if ((index != -1) &&
                            (intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false)))    {
                        // The service gets this playlist first so the TRACK_INDEX in the play
                        // intent refers to it.
                        if (Podcast31763.this.audioService != null) {
                            Podcast31763.this.audioService.setPlaylist(Podcast31763.this.playlist);
                            Podcast31763.this.audioService.playerType = 2;
                            Podcast31763.this.audioService.setUseCache(true);
                        }

                        // The play intent goes through startService, so it works even before the
                        // bind completes.
                        Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY",
                                null, Podcast31763.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                        Podcast31763.this.startService(playIntent);
                        // Binds the audio service if it is not bound or pending, so the activity
                        // hears its broadcasts.
                        startAudioService();
                    }
                }
            }
            else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action))    {
                final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))    {
                    // The toast only appears for files that belong to this playlist.
                    if ((playlist != null) && (playlist.indexOfUri(fromUri) != -1)) {
                        Toast.makeText(Podcast31763.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action))  {
                final String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");

                // Make sure this is our cache file.

                if ((filename != null) && (filename.equals("Podcast31763_cache.dat")))   {
                    // A newly loaded cache index is synced again with the player and the list is
                    // redrawn.
                    startSyncTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action)) {
            }

            // Show the error message, whatever it is.

            else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action))   {
                // The cache service's error text is shown as is.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0))    {
                    Toast.makeText(Podcast31763.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /* Receive broadcasts from the audio service. */

    public class AudioServiceReceiver extends BroadcastReceiver    {

        @Override
        public void onReceive(Context context, Intent intent)   {
            final String action = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist or is missing, so
            // other screens' playback does not change this list.
            if (!Podcast31763.this.isPlaylistPlaying())
                return;

            // A state change redraws the list so the current row shows the new state.
            if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action))   {
                intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);

                final RecyclerView.Adapter recyclerAdapter = Podcast31763.this.recyclerView.getAdapter();
                if (recyclerAdapter != null)    {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }

            // Update the seek bar with the current position.

            else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action))    {
                if (Podcast31763.this.seekBar != null)   {
                    // The position defaults to 0 when the extra is missing.
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
                    Podcast31763.this.seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            }

            else if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))   {
            }

            else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action))    {
            }

            // Show the error message in the status text field.

            else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action))   {
                final String message =
                        intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                // Error text replaces the status text, which is also saved across recreation.
                if (message != null) {
                    Podcast31763.this.setStatusText(message);
                }
            }
        }
    }

    /* Syncs the cache service status of each playlist item with the
     * audio service's playback state. Result is TRUE if anything changed.
     */

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask()  {
        }

        /**
         * Runs off the UI thread and reads the activity's playlist and service fields once, at the
         * start, so a replacement on the UI thread does not affect this run.
         * Both loops check isCancelled on every item, so the cancel issued in onStop stops the
         * task between items.
         */
        @Override
        protected final Boolean doInBackground(Void... params)    {
            final Playlist playlist = Podcast31763.this.playlist;
            final AudioService audioService = Podcast31763.this.audioService;
            final AudioCacheService cacheService = Podcast31763.this.cacheService;
            boolean bChanged = false;

            // Nothing is checked without both a playlist and a cache service.
            if ((playlist != null) && (cacheService != null))     {
                // Readable storage decides whether downloaded files can still exist; available
                // storage decides whether queued downloads may start.
                final boolean storageMounted = StorageUtils.isExternalStorageReadable();
                final boolean downloadAllowed = StorageUtils.isExternalStorageAvailable();

                if (audioService != null)     {
                    // The playing item is only looked up when the service plays this playlist.
                    final boolean playlistIsPlaying =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist plays, AudioItem.empty() stands in so no item of this
                    // playlist matches.
                    final AudioItem itemPlaying = (playlistIsPlaying ?
                            audioService.getCurrentItem() : AudioItem.empty());

                    final int n = playlist.size();
                    // Each item is checked in order, and the loop stops early once the task is
                    // cancelled.
                    for (int i=0; (i<n) && (!isCancelled()); i++)   {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null)   {
                            final String fileName = item.uri;
                            final boolean isItemPlaying = item.isSameAs(itemPlaying);
                            // Status fixes apply only to items the cache already knows about.
                            if (cacheService.contains(fileName))     {
                                final CacheItem cacheItem = cacheService.getItem(fileName);
                                // A downloaded item whose file is gone, or whose storage is
                                // unreadable, is marked as having no file.
                                if ((cacheItem.downloaded) &&
                                        (!(storageMounted && cachedFileExists(fileName))))     {
                                    cacheService.setHasFile(fileName, false);
                                    bChanged = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;

                                // Start queued downloads if allowed.

                                if ((downloadAllowed) &&
                                        (status == CacheItem.CacheStatus.QUEUED))    {
                                    // A queued remote, non-live item starts downloading now that
                                    // storage allows it; for example, a queued item found while
                                    // storage is available starts here.
                                    if ((item.isRemote()) &&
                                            (!item.type.isLiveStream()))    {
                                        cacheService.download(item.uri, false, false);
                                    }
                                }

                                // Items marked playing that are not playing become stopped.

                                else if (((status == CacheItem.CacheStatus.PLAYING) ||
                                        (status == CacheItem.CacheStatus.STREAMING)) &&
                                        ((!playlistIsPlaying) || (!isItemPlaying)))     {
                                    // An item marked playing or streaming that the player is not
                                    // playing is reset to STOPPED.
                                    cacheService.setStatus(fileName, CacheItem.CacheStatus.STOPPED);
                                    bChanged = true;
                                }
                            }
                            // The playing item gets STREAMING, PLAYING or PAUSED from the service;
                            // stopped playback leaves its status alone.
                            if ((playlistIsPlaying) && (isItemPlaying))    {
                                // bChanged is set for these cases even when the status was already
                                // the same.
                                if (audioService.isPlaying())  {
                                    if (audioService.isStreaming())    {
                                        cacheService.setStatus(fileName, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else    {
                                        cacheService.setStatus(fileName, CacheItem.CacheStatus.PLAYING);
                                    }
                                    bChanged = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(fileName, CacheItem.CacheStatus.PAUSED);
                                    bChanged = true;
                                }
                            }
                        }
                    }
                }

                // No audio service: only check that downloaded files still exist.

                else    {
                    // Without a service no playback statuses are touched; only missing downloaded
                    // files are marked.
                    final int n = playlist.size();
                    for (int i=0; (i<n) && (!isCancelled()); i++)   {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null)   {
                            final String fileName = item.uri;
                            // Uses the same missing-file test as the branch above.
                            if ((cacheService.contains(fileName)) &&
                                    (cacheService.getItem(fileName).downloaded) &&
                                    (!(storageMounted && cachedFileExists(fileName))))     {
                                cacheService.setHasFile(fileName, false);
                                bChanged = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)    {
                final AudioCacheService cacheSrv = cacheService;
            }

            // The result is boxed for onPostExecute.
            return (new Boolean(bChanged));
        }

        @Override
        protected final void onCancelled()  {
        }

        @Override
        protected final void onPostExecute(Boolean changed)    {
            // Runs on the UI thread; the list is redrawn only when something changed and the task
            // was not cancelled.
            if ((!isCancelled()) && (changed) &&
                    (Podcast31763.this.recyclerView != null))   {
                final RecyclerView.Adapter recyclerAdapter =
                        Podcast31763.this.recyclerView.getAdapter();
                if (recyclerAdapter != null)    {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
