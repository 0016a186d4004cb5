/*
 * Shows one podcast episode from the loaded playlist and drives its playback, download and cache
 * status through two bound services, AudioService and AudioCacheService. onStart loads the track,
 * binds both services and registers three broadcast receivers; onStop saves the cache file,
 * unbinds the services and unregisters the receivers. User actions from the play and pause
 * buttons, the context menu, the options menu and the seek bar become direct calls on a bound
 * service, or intents passed to startService while a service is not bound. Incoming broadcasts are
 * filtered to the shown track's URI or index, then update the status label, seek bar, buttons and
 * menu items. The fields trackIndex, playlist, audioService and cacheService are the shared state
 * that nearly every method reads before acting.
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

public class Podcast31766_Episode extends MivorioActivity {

    /**
     * Cache file name for this activity: it is passed to switchCacheFile when the cache service
     * connects, to startSave or the SAVE_CACHE intent in onStop, and LOADED broadcasts are acted
     * on only when their filename equals it.
     */
    private static final String AUDIO_CACHE_FILE = "Podcast31766_cache.dat";

    /**
     * Item ids for the context menu built in onCreateContextMenu; onContextItemSelected switches
     * on them, and addMenuItem looks them up so that no id is added twice.
     */
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ITEM_STREAM = 14;
    private static final int CONTEXT_MENU_ITEM_PLAY = 15;
    private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
    private static final int CONTEXT_MENU_ITEM_STOP = 17;
    private static final int CONTEXT_MENU_ITEM_REWIND = 18;
    private static final int CONTEXT_MENU_ITEM_DELETE = 19;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Service references taken from the binders in the connection callbacks; each is null until
     * its service connects, after a disconnect, and after onStop, so every use is guarded by a
     * null check or by isCurrentPlaylistActive or isCurrentTrackPlaying.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Each receiver is non-null only while registered, from onStart to onStop; onStart creates one
     * only when the field is null, which keeps a second registration from happening.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Playlist shown by this screen; it can be replaced by the audio service's own instance when
     * isSamePlaylist reports that both are the same list, so index and state come from the
     * service.
     */
    private Playlist playlist;

    /**
     * Options menu items captured in onCreateOptionsMenu; they stay null until the menu is built,
     * which is why every method that toggles them checks for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * View lookups cached lazily through findViewById; statusText and seekBar are set back to null
     * in onStop so the next use looks them up again.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Bind flags: the pending flag is set just before bindService and the bound flag when the
     * connection arrives; onStop unbinds when either is set and then clears both, so a bind still
     * in flight is undone too.
     */
    private boolean audioBound;
    private boolean audioBindPending;
    private boolean cacheServiceBound;
    private boolean cacheServiceBindPending;

    /**
     * Stays -1 until onCreate resolves it with AppUtils.getActivityIndex; loadTrack uses it to
     * build the analytics event category.
     */
    int analyticsId = -1;
    /**
     * Index of the shown item in playlist, or -1 while none is shown; only loadTrack sets it, and
     * only when the playlist has an item there. It is saved under "Track" and read back in
     * onCreate.
     */
    private int trackIndex = -1;
    private boolean showShareAction = true;
    /**
     * Starts as STREAM and is replaced in onStart by the stored preference; the play button and
     * the Play context item pass it to playTrack, while the Stream item forces STREAM.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private final Handler handler = new Handler();
    /**
     * Static switch shared by all instances; it gates the Download items in the context menu and
     * the download, cancel and delete items in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    private int toolbarColor;
    /**
     * Default tint for the control icons and time labels; applyTintColor replaces it with the
     * toolbar or theme color.
     */
    private int tintColor = 0xDFFFFFFF;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31766_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Connection to the audio service: on connect it stores the service, syncs the seek bar and
     * reconciles this screen's playlist with the one the service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder obj) {
            // When the reference yields null the method returns before audioBound is set, so the
            // activity behaves as if it were still unbound.
            audioService = (AudioService) ((ServiceBinder) obj).serviceReference.get();
            if (audioService == null)
                return;
            audioBound = true;
            // Called before the playlist is reconciled so the seek bar at once shows the service's
            // position for this track, or the stored position when the service is elsewhere.
            syncSeekBar();
            // With no playlist yet, the service's playlist is adopted only if it is non-empty,
            // uses player type 2 and belongs to this screen: its activityClassName equals this
            // class name or this class name contains its ownerTag. The track shown is then the
            // service's current index.
            if (playlist == null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() > 0 && audioService.getPlayerType() == 2) {
                    String focusedItemClass = getClass().getName();
                    if (focusedItemClass.equals(pl.activityClassName) || focusedItemClass.contains(pl.ownerTag)) {
                        playlist = pl;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            } else {
                // We have a playlist.  Did the audio service change playlists?
                Playlist pl = audioService.getPlaylist();
                // The service holds nothing, so this screen's playlist is handed to it with player
                // type 2, ready for a later PLAY intent that refers to trackIndex.
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(pl)) {
                    playlist = pl;
                } else if (pl.state != AudioService.PlaybackState.Preparing && pl.state != AudioService.PlaybackState.Playing && pl.state != AudioService.PlaybackState.Paused) {
                    // The other playlist is idle, so hand ours to the audio service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The goto-current-track item depends on which playlist the service holds, so the
                // options menu is rebuilt after the reconciliation above.
                supportInvalidateOptionsMenu();
                // When the service is paused on the very item shown here, the blinking time label
                // is stopped, matching the Paused case of the state broadcast.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag and reference are cleared; audioBindPending stays set, so onStop
            // still calls unbindService for this connection.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Connection to the cache service: on connect it switches the service to this activity's cache
     * file and then refreshes the status label, stored position and menu items for the shown
     * track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder obj) {
            cacheService = (AudioCacheService) ((ServiceBinder) obj).serviceReference.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                // The switch comes first, so every status and size lookup below and afterwards
                // reads entries from this activity's cache file.
                cacheService.switchCacheFile(AUDIO_CACHE_FILE);
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // The label is set from the cached status of the shown track's URI before
                        // any playback broadcast arrives.
                        updateCacheStatus(currentItem.uri);
                        if (audioService == null || (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) == false) { // If the audio service is not playing this track then we fall back to the stored position
                            updateDownloadProgress(currentItem.uri);
                        }
                    }
                    // Download, cancel and delete visibility all depend on the cache, which was
                    // unknown until now, so the items are recomputed.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Receives the audio service's STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
     * TRACK_CHANGED and ERROR broadcasts and mirrors them on the controls when they concern the
     * shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev295341.app794002.extra.CURRENT_ITEM");
                // A state broadcast counts as this screen's only if the player type is 2, the
                // broadcast item matches the playlist's current item and that current index equals
                // trackIndex. For example, with the service playing index 3 while index 5 is
                // shown, the time resets to 0:00, the play button shows and the label blinks.
                if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    updateButtons(false);
                    startBlinking();
                    return;
                }
                // valueOf needs the STATE extra to be the exact name of a PlaybackState constant;
                // a missing or unknown name throws instead of reaching the branches below.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                // The pause button is shown only in the Playing state; every other state shows the
                // play button.
                updateButtons(playbackState == AudioService.PlaybackState.Playing);
                if (playbackState == AudioService.PlaybackState.Playing) {
                    syncSeekBar();
                    startBlinking();
                    String uri = getCurrentUri();
                    // The cached status wins over the fallback: a track whose cache status is
                    // DOWNLOADED keeps that label while playing, and only a status of NONE turns
                    // into PLAYING.
                    CacheItem.CacheStatus status = resolveCacheStatus(uri, CacheItem.CacheStatus.PLAYING);
                    setStatusText(status);
                } else if (playbackState == AudioService.PlaybackState.Paused) {
                    stopBlinking();
                    setStatusText(CacheItem.CacheStatus.PAUSED);
                } else if (playbackState == AudioService.PlaybackState.Stopped) {
                    // Stopped resets the seek bar and time to zero; the label is then the cached
                    // status or STOPPED, which setStatusText shows as an empty label.
                    resetProgress();
                    startBlinking();
                    String uri = getCurrentUri();
                    CacheItem.CacheStatus status = resolveCacheStatus(uri, CacheItem.CacheStatus.STOPPED);
                    setStatusText(status);
                } else if (playbackState == AudioService.PlaybackState.Preparing) {
                    startBlinking();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote()) {
                            if (cacheService == null || cacheService.hasFile(item.uri) == false)
                                setStatusMessage(getString(R.string.buffering));
                        }
                    }
                    // Preparing and unknown states return early, so updateMenuVisibility below
                    // runs only after Playing, Paused or Stopped, and then only for Playing.
                    return;
                } else {
                    return;
                }
                if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                    updateMenuVisibility();
            } else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action)) {
                // The URI must equal the shown track's URI and be non-empty; the position goes to
                // the seek bar and time label and is also stored with setSize, where getSize later
                // reads it back as the resume point.
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
                if (isCurrentTrack(uri)) {
                    int position = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (cacheService != null) {
                        cacheService.setSize(uri, position);
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text.
            } else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action)) {
                int track = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", -1);
                // A change to the track already shown, or in another playlist, is ignored, which
                // avoids reloading views and logging another "Show Track" event.
                if (isCurrentPlaylistActive() && track != trackIndex)
                    loadTrack(track);
            } else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound; the label uses the ERROR
                // status text.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receives the file downloader's progress, cancel and error broadcasts and shows them for the
     * shown track only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                // An empty URI is rejected first because getCurrentUri returns "" when no track is
                // shown, and "" would otherwise match it.
                if (uri == null || uri.length() == 0 || uri.equals(getCurrentUri()) == false)
                    return;
                long progressBytes = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.TOTAL_BYTES", 0);
                // With a known total the label reads as "x of y" and the progress bar is set; with
                // a total of 0 only the downloaded byte count is shown and the bar is left as it
                // was.
                if (totalBytes > 0) {
                    setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both byte counts pass through the same toProgressValue conversion before
                    // serving as the bar's progress and max.
                    int progress = TimeFormatter.toProgressValue(progressBytes);
                    int total = TimeFormatter.toProgressValue(totalBytes);
                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgress != null) {
                        downloadProgress.setMax(total);
                        downloadProgress.setProgress(progress);
                        // The bar is visible only while progress is below total, so it disappears
                        // by itself on the final progress broadcast.
                        downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                    }
                } else {
                    setStatusMessage(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }
                // Progress can move the cache status to DOWNLOADING, which changes the cancel and
                // download items.
                updateMenuItems();
            } else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (uri == null || uri.length() == 0 || uri.equals(getCurrentUri()) == false)
                    return;

                // A cancelled download shows the CANCELLED label and hides the bar; menu items are
                // recomputed so Download comes back when canDownload allows it.
                setStatusText(CacheItem.CacheStatus.CANCELLED);
                if (downloadProgress == null)
                    downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                if (downloadProgress != null) {
                    downloadProgress.setVisibility(View.GONE);
                }
                updateMenuItems();
            } else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (uri == null || uri.length() == 0 || uri.equals(getCurrentUri()) == false)
                    return;

                String message = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                // The service's own error text is used when present, wrapped in the error_message
                // string; otherwise the generic ERROR label is shown.
                if (message != null && message.length() > 0) {
                    setStatusMessage(context.getString(R.string.error_message, message));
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

    /**
     * Receives cache service broadcasts: loading of the cache file, download start and completion,
     * status changes, deletion, cancellation and errors, each acted on only for this activity's
     * cache file or the shown track's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
                // LOADED means the cache file's entries are now known, so the download, cancel and
                // delete items can be computed correctly.
                if (filename != null && filename.equals(AUDIO_CACHE_FILE))
                    updateMenuItems();
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                    // With autoplay, the finished download starts the shown track through the
                    // audio service from the saved position. The status is marked PLAYING in both
                    // the label and the cache before the PLAY intent is sent.
                    if (intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false)) {
                        Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, Podcast31766_Episode.this.getApplicationContext(), AudioService.class);
                        setStatusText(CacheItem.CacheStatus.PLAYING);
                        if (cacheService != null && playlist != null) {
                            // A position of -1 means the audio service is not on this track; then
                            // only the status is written and the stored position is kept.
                            int currentPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                            if (currentPosition != -1)
                                cacheService.setSizeAndStatus(uri, currentPosition, CacheItem.CacheStatus.PLAYING);
                            else
                                cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                            // SEEK_TO reads the stored size just written above, so playback
                            // resumes at the last known position; for example, a track stopped at
                            // 42000 seeks to 42000. Without a cache service or playlist no SEEK_TO
                            // extra is added.
                            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", cacheService.getSize(uri));
                        }
                        playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                        // startAudioService starts the service and binds it when this activity is
                        // not yet bound, so later broadcasts find a live connection.
                        startAudioService(playIntent);
                    } else {
                        // Without autoplay only the label and cached status become DOWNLOADED, and
                        // the current position is saved the same way as in the autoplay branch.
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        if (cacheService != null && playlist != null) {
                            int currentPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                            if (currentPosition != -1)
                                cacheService.setSizeAndStatus(uri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                            else
                                cacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the track in the FILE extra rather than FROM_URI; valueOf
                // throws if the STATUS extra is not a CacheStatus constant name.
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String status = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATUS");
                    if (status != null) {
                        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
                        setStatusText(cacheStatus);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // The deleted message stays for 4500 ms; the delayed task then restores the
                    // label from the playback state or the cached status and refreshes the menu.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // audioService and cacheService are read when the task runs, not
                                // when it is posted, since either may have been unbound during the
                                // delay. Playing wins over paused, and paused over the cached
                                // status.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusText(cacheService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    // The toast is shown at once, alongside the temporary status message.
                    Toast.makeText(Podcast31766_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Polls the audio service once a second while it plays this screen's playlist and track,
     * writing the position to the seek bar and time label; a position of 0 or less shows 0:00.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playlistIsPlaying = playlist == null ? false : playlist.isSamePlaylist(audioService.getPlaylist());
                if (playlistIsPlaying && audioService.currentTrackIndex == trackIndex) {
                    int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // The task reposts itself only while playing, so pause or stop ends the loop after
                // one last update; syncSeekBar starts it again.
                if (audioService.isPlaying())
                    seekBar.postDelayed(seekUpdater, 1000);
            }
        }
    };

    /**
     * Plays the shown track in the preferred play mode and logs a Play analytics event.
     */
    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            playTrack(playMode);

            Podcast31766_Episode.this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast31766");
        }

    }

    /**
     * Pauses playback; pausePlayback acts only when the service is on this track.
     */
    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            pausePlayback();
        }

    }


    /**
     * Menu.NONE is used for both group and order, so items appear in the order they are added.
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int resId) {
        // Make sure the menu item hasn't already been added.
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(Menu.NONE, itemId, Menu.NONE, resId);
        }
    }

    /**
     * Builds the long-press menu for the play, pause and button-area views; which items appear
     * depends on whether the track can play without a download and on the service's state for this
     * track.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(contextMenu, v, menuInfo);

        if (contextMenu == null) {
            return;
        }

        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without the cache service or a playlist the menu has only its header title.
        if (cacheService == null || playlist == null) {
            return;
        }
        AudioItem currentItem = playlist.getItem(trackIndex);
        // This branch covers tracks playable now: a non-remote item, a remote item already in the
        // cache, or no item at trackIndex at all.
        if (currentItem == null || !currentItem.isRemote() || cacheService.hasFile(getCurrentUri())) {
            // When the audio service is unbound isCurrentTrackPlaying is false, so the condition
            // holds at its first operand and only Play is offered.
            if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(contextMenu, CONTEXT_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                // With the service bound: Play unless this track is playing, Pause while it plays,
                // Stop while it plays or is paused. For example, this track paused gives Play and
                // Stop.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(contextMenu, CONTEXT_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(contextMenu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(contextMenu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Remote, uncached branch: the download items need downloadEnabled and a status that
            // canDownload allows, and Cancel appears while the download is queued or running.
            if (downloadEnabled && canDownload(getCurrentUri())) {
                addMenuItem(contextMenu, CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(contextMenu, CONTEXT_MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isDownloadPending(getCurrentUri())) {
                addMenuItem(contextMenu, CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            String currentUri = getCurrentUri();
            CacheItem.CacheStatus status = cacheService != null ? cacheService.getStatus(currentUri) : CacheItem.CacheStatus.NONE;
            // Streaming is offered only when the cache is not already streaming, downloading,
            // holding, playing or pausing this URI; for example NONE, QUEUED or CANCELLED allow
            // it.
            boolean canStream = cacheService != null && status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED;
            if (canStream) {
                addMenuItem(contextMenu, CONTEXT_MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
            }
            // Both checks short-circuit on isCurrentTrackPlaying, which is false when audioService
            // is null, so isPlaying is reached only on a bound service.
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(contextMenu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(contextMenu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
            }
        }
        // Rewind appears whenever the seek bar is past 0, whether that position came from the
        // service or from the stored cache position.
        if (seekBar != null) {
            if (seekBar.getProgress() > 0)
                addMenuItem(contextMenu, CONTEXT_MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
        }
        // cacheService is non-null here because of the early return above; Delete is offered when
        // the URI has a cached file.
        if (cacheService.hasFile(getCurrentUri())) {
            addMenuItem(contextMenu, CONTEXT_MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Play, Stream and Download-and-play break out of the switch to log a Play event; every other
     * handled item returns true without logging.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        PlayMode pm;

        switch (item.getItemId()) {
            case CONTEXT_MENU_ITEM_PLAY:
                // Play uses the preferred mode, which may start a download first, while Stream
                // forces STREAM and plays from the network.
                pm = playMode;
                playTrack(pm);
                break;
            case CONTEXT_MENU_ITEM_STREAM:
                pm = PlayMode.STREAM;
                playTrack(pm);
                break;
            case CONTEXT_MENU_ITEM_PAUSE:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case CONTEXT_MENU_ITEM_STOP:
                // Stop is sent only when the service holds this screen's playlist, so playback
                // started from another list is left alone.
                if (isCurrentPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_ITEM_DELETE:
                // With the service bound the item is deleted directly; otherwise a DELETE intent
                // carrying FROM_URI starts the cache service to do it.
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_ITEM_REWIND:
                // Rewind seeks the service to 0 and stores 0 for the playlist's current item, the
                // one the service is on; the seek bar is reset only when that item is the shown
                // track.
                if (isCurrentPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            cacheService.setSize(item2.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case CONTEXT_MENU_ITEM_DOWNLOAD:
                if (cacheService != null) {
                    // Autoplay is off.
                    cacheService.download(getCurrentUri(), false, false);
                } else {
                    // Fallback when the cache service is not bound: the DOWNLOAD intent carries
                    // the URI and AUTOPLAY false, matching the direct call.
                    intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (cacheService != null) {
                    // Autoplay is on.
                    cacheService.download(getCurrentUri(), false, true);
                } else {
                    // Same fallback with AUTOPLAY true, so the DOWNLOADED broadcast later starts
                    // playback of the shown track.
                    intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        Podcast31766_Episode.this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast31766");
        return true;
    }

    /**
     * Returns the cache status for uri, or the given fallback when the status is NONE or the cache
     * service is unbound. For example, DOWNLOADED returns DOWNLOADED, while NONE with fallback
     * PLAYING returns PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus playingIfNoCache) {
        CacheItem.CacheStatus status = cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
        if (status != CacheItem.CacheStatus.NONE)
            return status;
        return playingIfNoCache;
    }

    /**
     * Tints the play and pause icons and the time, status, track and date labels with one color;
     * an input of -1 means no toolbar color was applied.
     */
    private void applyTintColor(int tintColorInput) {
        // If a toolbar color had not been applied then we resort to the default theme
        if (tintColorInput == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // The theme lookup returns 0 when the attribute is absent; then tintColor keeps its
            // previous value.
            if (toolbarThemeId != 0) {
                tintColorInput = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, toolbarThemeId));
                tintColor = tintColorInput;
            }
        } else {
            tintColor = tintColorInput;
        }

        // SRC_IN keeps the icon's shape and replaces its pixels with the tint color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(tintColor);
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache, and rebuilds the options
     * menu only when at least one item actually changed, to avoid needless invalidation.
     */
    private void updateMenuItems() {
        // Without the cache service or a playlist nothing can be computed, so all three items are
        // hidden.
        if (cacheService == null || playlist == null) {
            boolean updateOptions = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updateOptions = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updateOptions = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updateOptions = true;
            }
            if (updateOptions)
                supportInvalidateOptionsMenu();
            return;
        }
        String currentUri = getCurrentUri();
        AudioItem currentItem = playlist.getItem(trackIndex);
        // Download and Cancel apply only to a remote item whose file is not cached yet; Delete,
        // below, needs a remote item whose file is cached.
        boolean visible = currentItem != null && currentItem.isRemote() && (cacheService.hasFile(currentUri) == false);
        boolean updateOptions = false;
        if (downloadItem != null) {
            boolean newVisible = visible && canDownload(currentUri);
            if (downloadItem.isVisible() != newVisible) {
                downloadItem.setVisible(newVisible);
                updateOptions = true;
            }
        }
        if (cancelDownloadItem != null) {
            // Here Cancel is visible only while the cached status is DOWNLOADING.
            boolean newVisible = visible && cacheService.getStatus(currentUri) == CacheItem.CacheStatus.DOWNLOADING;
            if (cancelDownloadItem.isVisible() != newVisible) {
                cancelDownloadItem.setVisible(newVisible);
                updateOptions = true;
            }
        }
        if (deleteItem != null) {
            boolean newVisible = currentItem != null && currentItem.isRemote() && cacheService.hasFile(getCurrentUri());
            if (deleteItem.isVisible() != newVisible) {
                deleteItem.setVisible(newVisible);
                updateOptions = true;
            }
        }
        if (updateOptions)
            supportInvalidateOptionsMenu();
    }

    /**
     * Inflates the episode options menu and keeps the goto, download, cancel and delete items so
     * other methods can toggle them without a menu argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // The share item is forced to show as an action with a share icon when enabled, and
        // removed from the menu otherwise.
        if (showShareAction) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Sets item visibility each time the menu is shown. Goto current track appears only when the
     * service holds this playlist and its current index is set and differs from the shown one; for
     * example, the service on index 2 while index 4 is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // If we're not on the current track then enable button
                if (active && currentTrackIndex != -1 && currentTrackIndex != trackIndex) {
                    gotoCurrentItem.setVisible(true);
                } else {
                    gotoCurrentItem.setVisible(false);
                }
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Download items need downloadEnabled as well as the cache service and playlist; Cancel
        // here counts a queued download as well as a running one.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean visible = currentItem != null && currentItem.isRemote() && (cacheService.hasFile(currentUri) == false);
            if (downloadItem != null) {
                downloadItem.setVisible(visible && canDownload(currentUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(visible && isDownloadPending(currentUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && cacheService.hasFile(getCurrentUri()));
            }
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu: stop, rewind, goto current track, preferences, share, delete,
     * download and cancel download.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        String message;
        switch (item.getItemId()) {
            case R.id.stop:
                // As in the context menu, Stop is sent only when the service holds this screen's
                // playlist.
                if (isCurrentPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null, Podcast31766_Episode.this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isCurrentPlaylistActive()) {
                    // Rewind mirrors the context menu item: the service seeks to 0, the stored
                    // position of the service's current item becomes 0, and the seek bar resets
                    // only when that item is shown here.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            cacheService.setSize(item2.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.goto_current_track:
                // Goto loads the playlist's current index; an index of -1 or a missing playlist
                // yields a toast instead.
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                        return true;
                    } else {
                        message = getString(R.string.no_current_track);
                    }
                } else {
                    message = getString(R.string.error_no_playlist);
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.share: {
                // Builds "title (artist, album, date) uri", dropping absent parts. For example,
                // title "Ep 1", artist "Ann", no album and a parseable date give "Ep 1 (Ann,
                // <short date>) <uri>". Without a playlist or an item at the index, the activity
                // title is shared.
                String title = "";
                String shareText = Podcast31766_Episode.this.getTitle().toString();
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        title = item2.title;
                        String artist = item2.artist;
                        String album = item2.album;
                        String publishDate = item2.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        // A date that DateParser cannot parse counts as absent, so it is dropped
                        // from the shared text.
                        boolean hasPublishDate = publishDate != null && publishDate.length() > 0 && DateParser.parse(publishDate) != null;
                        if (hasArtist || hasAlbum || hasPublishDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasPublishDate) {
                                    Date date = DateParser.parse(publishDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasPublishDate) {
                                    Date date = DateParser.parse(publishDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPublishDate) {
                                Date date = DateParser.parse(publishDate);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += item2.uri;
                        shareText = title;
                    }
                }
                // The share text goes through the listening_to string as its argument and is sent
                // as plain text to any app that handles ACTION_SEND.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
            }
            return true;
            case R.id.delete:
                // Delete, download and cancel use the bound cache service when present; without
                // it, delete and download fall back to intents, while cancel does nothing.
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, Podcast31766_Episode.this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    // Autoplay is off.
                    cacheService.download(getCurrentUri(), false, false);
                } else {
                    intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, Podcast31766_Episode.this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Inflates the playback controls, wires the play and pause buttons, registers the buttons and
     * their container for the context menu, and restores the saved track index.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast31766_activity_title);

        // Inflate the playback controls into their stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID makes the inflated view keep the id set in its own layout, so findViewById for
            // the controls works after inflation.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons and their container for the context menu gives a long-press
            // on any of them the same menu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (analyticsId == -1) {
            analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev295341.app794002.Podcast31766");
        }

        // The index read here is shown by onStart, which calls loadTrack with it once a playlist
        // is found.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        // Check to see if a playlist is being requested
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int playlistTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31766_PlaylistManager.getLoadedPlaylist();
                loadTrack(playlistTrackIndex);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects the theme's control color until onToolbarSwatchReady supplies a toolbar
        // color.
        applyTintColor(-1);
    }

    /**
     * Each start loads the playlist, shows the saved track or the intent's TRACK_INDEX, reads the
     * play mode, binds both services and registers the receivers; onStop undoes the binding and
     * registration.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast31766_PlaylistManager.getLoadedPlaylist();
            playlist = Podcast31766_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int playlistTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (playlistTrackIndex != -1) {
                        loadTrack(playlistTrackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences applies when this screen
        // comes back.
        playMode = PodcastPreferences.getPlayMode(this);

        // The pending flag keeps a second bind from being issued while the first has not yet
        // connected.
        if (audioBound == false && audioBindPending == false) {
            audioBindPending = true;
            // The START action carries player type 2; BIND_AUTO_CREATE creates the service if it
            // is not running.
            Intent audioIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheServiceBound == false && cacheServiceBindPending == false) {
            cacheServiceBindPending = true;
            Intent cacheIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app794002.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to every filter, so the broadcasts these receivers get
            // must match it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                registerReceiver(fileDownloaderReceiver, filter);
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
                registerReceiver(cacheServiceReceiver, filter);
        }

        // syncSeekBar acts only once audioService is set; binding completes asynchronously, so
        // onServiceConnected calls it again when the service arrives.
        syncSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Saves the cache file, then unbinds both services and unregisters all three receivers;
     * clearing statusText and seekBar makes the next start look the views up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save goes through the bound service when present; otherwise a SAVE_CACHE intent with
        // this activity's file name starts the service to write it.
        if (cacheService != null) {
            cacheService.startSave(AUDIO_CACHE_FILE);
        } else {
            Intent cacheIntent1 = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent1.putExtra("com.mivorio.dev295341.app794002.extra.FILENAME", AUDIO_CACHE_FILE);
            startService(cacheIntent1);
        }
        // A bind that has not connected yet still has to be undone with unbindService, so either
        // flag triggers the unbind.
        if (audioBound || audioBindPending) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBindPending) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBindPending = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blink timer is stopped so it does not keep toggling the time label after the
        // activity is gone.
        stopBlinking();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The index is read back under the same "Track" key in onCreate.
        bundle.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles a new launch of this screen: the playlist is refreshed from the manager when one is
     * loaded, and a TRACK_INDEX other than -1 switches the shown track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist pl = Podcast31766_PlaylistManager.getLoadedPlaylist();
            if (pl != null) {
                playlist = pl;
            }
            int playlistTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (playlistTrackIndex != -1) {
                loadTrack(playlistTrackIndex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * A background of -1 means no toolbar color; otherwise it fills the controls and the episode
     * header. The tint is applied in either case, and -1 there selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tintColorInput) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            controls = (LinearLayout) findViewById(R.id.episode_header);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(tintColorInput);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * True when the service holds this screen's playlist, on any track.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True when the service holds this playlist and its current track index equals trackIndex,
     * whatever the playback state; callers check isPlaying or isPaused separately.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * False without the cache service; otherwise download is allowed unless the status is QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING, so for example NONE, CANCELLED or ERROR allow it.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null)
            return false;
        CacheItem.CacheStatus status = cacheService.getStatus(uri);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * A download counts as pending while its cached status is QUEUED or DOWNLOADING; false without
     * the cache service.
     */
    private boolean isDownloadPending(String uri) {
        if (cacheService == null)
            return false;
        CacheItem.CacheStatus status = cacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Empty URIs are rejected so that the "" returned when no track is shown never matches.
     */
    private boolean isCurrentTrack(String uri) {
        return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
    }

    /**
     * Starting the service keeps it running after onStop unbinds; a bind is issued only while
     * unbound, and when already bound the seek bar is synced at once instead.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (audioBound == false) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncSeekBar();
        }
    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Starts the shown track by source: local files and assets play directly, cached remote files
     * play from the cache, STREAM mode plays from the network, and otherwise a download with
     * autoplay is started. Each path stores the seek bar position as the resume point.
     */
    private void playTrack(PlayMode mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        // The playlist is handed to the service before any PLAY intent, so the TRACK_INDEX extra
        // refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;
        if (item.isLocalFile() || item.isAsset()) {
            Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, Podcast31766_Episode.this.getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekProgress();
            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekPosition);
            if (cacheService != null) {
                cacheService.setSize(item.uri, seekPosition);
            }
            setStatusText(CacheItem.CacheStatus.PLAYING);
            startAudioService(playIntent);
            return;
        }
        // Live streams and items that are neither local, asset nor remote get no action here.
        if (item.type.isLiveStream() || !item.isRemote())
            return;
        // Every remaining path needs the cache service, for a status lookup, a stored position or
        // a download.
        if (cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        if (cacheService.hasFile(item.uri)) {
            Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, Podcast31766_Episode.this.getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekProgress();
            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekPosition);
            cacheService.setSize(item.uri, seekPosition);
            // The label reads STREAMING when the service is already streaming this track and
            // PLAYING otherwise.
            setStatusText(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            startAudioService(playIntent);
            return;
        }
        if (mode == PlayMode.STREAM) {
            Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, Podcast31766_Episode.this.getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekProgress();
            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekPosition);
            cacheService.setSize(item.uri, seekPosition);
            // The label reads PLAYING when the service is already playing this track from a local
            // file, and STREAMING otherwise.
            setStatusText(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
            startAudioService(playIntent);
            return;
        }
        // The position is stored before the download, so the autoplay path in
        // AudioCacheServiceReceiver seeks there once the file arrives; for example, a seek bar at
        // 30000 gives SEEK_TO 30000.
        if (canDownload(item.uri)) {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    cacheService.setSize(item.uri, getSeekProgress());
                    // A false return from download means it did not start, which is reported with
                    // a toast.
                    if (!cacheService.download(uri, false, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // Reached only when external storage is unavailable; a status that canDownload
                // rejects returns silently.
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Pauses only when the service is on this playlist and track; the cache status becomes PAUSED
     * before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (cacheService != null) {
                CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                cacheService.setStatus(getCurrentUri(), status);
            }
            Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PAUSE", null, Podcast31766_Episode.this.getApplicationContext(), AudioService.class);
            startService(playIntent);
        }
    }

    /**
     * Shows the item at the given index and syncs status, position, menus and buttons; when the
     * playlist has no item there, nothing changes, not even trackIndex.
     */
    private void loadTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                String publishDate = "";
                // A parseable date is shown as a relative span to now at minute resolution; an
                // unparseable one is shown as its raw text, and an absent one hides the date
                // label.
                if (item.date != null && item.date.length() > 0) {
                    Date mpublishDate = DateParser.parse(item.date);
                    Date dateNow = new Date();
                    if (mpublishDate != null) {
                        publishDate = DateUtils.getRelativeTimeSpanString(mpublishDate.getTime(), dateNow.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        publishDate = item.date;
                    }
                }
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                textView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The indicator is one-based: index 0 of a 12-item playlist passes 1 and 12 to
                    // the x_of_y string.
                    String indicator = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(indicator);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
                textView = (TextView) findViewById(R.id.date_text);
                if (publishDate != null && publishDate.length() > 0) {
                    if (textView != null) {
                        textView.setText(publishDate);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    String descriptionText;
                    // Only a null description gets the placeholder text; an empty one is shown as
                    // is.
                    if (description == null) {
                        descriptionText = getString(R.string.no_description);
                    } else {
                        descriptionText = description;
                    }
                    textView.setText(descriptionText);
                }
                boolean hasArtist = "".length() > 0;
                TextView labelView = (TextView) findViewById(R.id.artist_heading);
                if (labelView != null)
                    labelView.setVisibility(hasArtist ? View.VISIBLE : View.GONE);
                View lineView = findViewById(R.id.artist_line);
                if (lineView != null)
                    lineView.setVisibility(hasArtist ? View.VISIBLE : View.GONE);
                labelView = (TextView) findViewById(R.id.artist_text);
                if (labelView != null) {
                    if (hasArtist) {
                        labelView.setText("");
                        labelView.setVisibility(View.VISIBLE);
                    } else {
                        labelView.setVisibility(View.GONE);
                    }
                }
                // The cached status and stored position are applied first; the playback-state
                // branches below then overwrite the label when the service reports a state.
                updateCacheStatus(item.uri);
                updateDownloadProgress(item.uri);
                // The duration is shown as formatted seconds, and the seek bar max is that value
                // times 1000, so 1800 gives 1800000. An item with no positive duration leaves both
                // unchanged.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                updateMenuVisibility();
                updateMenuItems();
                // Mirrors the state handling of AudioServiceReceiver so a newly shown track
                // reflects the service at once, without waiting for the next broadcast.
                if (audioService != null) {
                    updateButtons(audioService.isPlaying());
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        syncSeekBar();
                        startBlinking();
                        String uri = getCurrentUri();
                        CacheItem.CacheStatus status = resolveCacheStatus(uri, CacheItem.CacheStatus.PLAYING);
                        setStatusText(status);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        String uri = getCurrentUri();
                        CacheItem.CacheStatus status = resolveCacheStatus(uri, CacheItem.CacheStatus.STOPPED);
                        setStatusText(status);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem preparingItem = playlist.getItem(this.trackIndex);
                            if (preparingItem != null && preparingItem.isRemote()) {
                                if (cacheService == null || cacheService.hasFile(preparingItem.uri) == false)
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                // The event category names the activity resolved from analyticsId, and the label
                // is the track title.
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * The URI of the shown track, or "" without a playlist or item. Matching callers reject empty URIs
     * before comparing.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            return playlist.getItem(trackIndex) != null ? playlist.getItem(trackIndex).uri : "";
        }
        return "";
    }

    /**
     * Moves the seek bar and time label to the stored position for uri when it is above 0; a
     * stored 0 leaves both as they were.
     */
    private void updateDownloadProgress(String uri) {
        if (cacheService != null) {
            int progress = cacheService.getSize(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible, and a tap on the container acts as the
     * visible button: pause while playing, play otherwise.
     */
    private void updateButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Goto current track is shown only when the service holds this playlist on a different index;
     * the menu is rebuilt only when visibility changed.
     */
    private void updateMenuVisibility() {
        if (gotoCurrentItem != null) {
            boolean originalVisible = gotoCurrentItem.isVisible();
            boolean newVisible = audioService != null && trackIndex != -1 && isCurrentPlaylistActive() && playlist != null && (playlist.getCurrentIndex() != trackIndex);
            if (originalVisible != newVisible) {
                gotoCurrentItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Looks the seek bar up afresh, then shows the live position when the service is prepared on
     * this track and the stored position otherwise, and installs the listener for user drags.
     */
    private void syncSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isSelectedSong = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            // Max, position and total time come from the service, and the one-second updater
            // starts only while it plays.
            if (audioService.isPrepared() && isSelectedSong) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                String totalTime = "0:00";
                int duration = audioService.getDuration();
                if (duration > 0)
                    totalTime = TimeFormatter.formatTime(duration);
                setTotalTime(totalTime);
                if (audioService.isPlaying())
                    seekBar.postDelayed(seekUpdater, 1000);
            } else {
                // Falls back to the stored position; with no cache service or no item the bar goes
                // to 0 and the time label is left unchanged.
                AudioItem item = (playlist != null ? playlist.getItem(this.trackIndex) : null);
                if (cacheService != null && item != null) {
                    int progress = cacheService.getSize(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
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
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act: the service seeks only when on this track, while the
                    // time label and stored position update either way, so a later play starts
                    // from the dragged point.
                    if (fromUser && audioService != null) {
                        if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex)
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setSize(getCurrentUri(), progress);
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
            // The pause button is shown only when the service is playing and on this track.
            updateButtons(audioService.isPlaying() && isSelectedSong);
        }

    }

    private void setCurrentTime(String time) {
        if (timeCurrent == null)
            timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setText(time);
    }

    private void setTotalTime(String time) {
        if (timeTotal == null)
            timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setText(time);
    }

    /**
     * Puts the seek bar and time label back to zero, looking the seek bar up if it was cleared.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Needs timeCurrent to be looked up already; otherwise nothing starts. The label is made
     * visible so blinking begins from a shown state.
     */
    private void startBlinking() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    private void updateCacheStatus(String uri) {
        if (cacheService != null) {
            setStatusText(cacheService.getStatus(uri));
        }
    }

    /**
     * STOPPED and READY show an empty label; every other status shows its own label text.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Shows free text such as buffering, progress or errors in the same label that setStatusText
     * uses.
     */
    private void setStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Each tick flips the time label between visible and invisible, and does nothing while
     * timeCurrent is null.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the label and sets it to true, and the next tick shows
     * it again.
     */
    private boolean blinkVisible;
}
