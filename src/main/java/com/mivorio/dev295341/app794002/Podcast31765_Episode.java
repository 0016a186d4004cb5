/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stream, download,
 * cancel, delete and share it through a bound audio service and a bound audio cache service.
 * onStart binds both services and registers three broadcast receivers, and onStop saves the cache
 * file, unbinds and unregisters them, so the service fields are null whenever the page is stopped.
 * Commands go to the services as intents or direct calls. The services answer through broadcasts,
 * and the receivers filter these to the shown track's URI before touching the status line, seek
 * bar, play buttons or menu items. trackIndex and playlist name the shown track, and the cache
 * service's stored size for a URI serves as that track's saved playback position in milliseconds.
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

/**
 * The hook overrides after the fields tell the base activity that this is a toolbar detail page
 * with its own layout, parent list and analytics names.
 */
public class Podcast31765_Episode extends MivorioActivity {

    /**
     * Broadcasts arrive only for the actions in the filter built in onStart; each branch below
     * picks one action by exact string comparison.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {    // Custom broadcast receiver class that will receive messages from the audio service
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check the intent action (or type of message)
            String action = intent.getAction();
            // A state change is applied only when three facts agree: the sender is player type 2,
            // the playlist's current index equals trackIndex, and the broadcast item isSameAs the
            // playlist's current item. Otherwise the page shows an idle, zeroed track even while
            // the service plays something else.
            if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev295341.app794002.extra.CURRENT_ITEM");
                boolean matchFound = false;
                if (playerType == 2 && playlist != null && currentItem != null) {
                    // The playlist's own current index is compared here; after a matching
                    // connection this playlist is the service's instance, so that index follows
                    // the service.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        AudioItem episodeItem = playlist.getCurrentItem();
                        if (currentItem.isSameAs(episodeItem) == true)
                            matchFound = true;
                    }
                }

                if (matchFound) {
                    // Enum valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for a missing STATE extra, so the sender has to supply
                    // an exact PlaybackState name.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                    updatePlayButtons(newState == AudioService.PlaybackState.Playing);
                    if (newState == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();
                        startBlink();
                        String fileUri = getCurrentUri();
                        // A known cache status wins; NONE falls back to PLAYING, so a streamed
                        // track with no cache entry still reads as playing.
                        CacheItem.CacheStatus cacheStatus = getCacheStatus(fileUri, CacheItem.CacheStatus.PLAYING);
                        setStatusText(cacheStatus);
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        // stopBlink starts the blink timer, so the current time flashes while
                        // paused; startBlink in the other branches stops it and leaves the time
                        // visible.
                        stopBlink();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetProgressUi();
                        startBlink();
                        String fileUri = getCurrentUri();
                        CacheItem.CacheStatus cacheStatus = getCacheStatus(fileUri, CacheItem.CacheStatus.STOPPED);
                        setStatusText(cacheStatus);
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                // Buffering is shown only for a remote item that the cache does
                                // not hold; a cached or local item is prepared without that
                                // message.
                                boolean isStreaming = item.isRemote();
                                boolean isLoading = cacheService != null && cacheService.hasFile(item.uri);
                                if (isStreaming && !isLoading) {
                                    String statusMessage = getString(R.string.buffering);
                                    showStatusMessage(statusMessage);
                                }
                            }
                        }
                    }
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {    // Refresh the go to current track menu item
                        updateGotoTrackMenu();
                    }
                } else {
                    // Reached for any other player type, playlist or track, so this page falls
                    // back to position 0:00 and the play button.
                    resetProgressUi();
                    updatePlayButtons(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
                // isPlayingFile compares against the shown track's URI, so position updates for
                // any other file are ignored even when they belong to this playlist.
                if (isPlayingFile(fileUri)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    if (cacheService != null) {
                        // The position is also written to the cache as the item's size value,
                        // which refreshSeekBar and updateDownloadProgress read back as the saved
                        // position when the page shows this track again.
                        cacheService.setSize(fileUri, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing TRACK_INDEX extra reads as -1.
                int trackIdx = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", -1);
                // The page follows the service to the new track only if the service plays this
                // playlist and the page is not already showing that track.
                if (isPlaylistActive() && trackIdx != trackIndex)
                    loadTrack(trackIdx);
            } else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound to this page.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Every branch except LOADED requires a non-empty URI equal to the shown track's URI, so work
     * on other files in the same cache leaves this page untouched.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {    // Custom broadcast receiver class that will receive messages from the audio cache service
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
                // LOADED names a cache file, and only this page's own file triggers a menu
                // refresh.
                if (cacheFileName != null && cacheFileName.equals(CACHE_FILE_NAME)) {
                    refreshMenuItems();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                // A download start changes only which menu items apply, so the menu is refreshed
                // and the status text is left alone.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    refreshMenuItems();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // The progress bar is looked up on first use because a completion can arrive
                    // before any progress broadcast has stored the view.
                    if (downloadProgressBar == null)
                        downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
                    if (downloadProgressBar != null)
                        downloadProgressBar.setVisibility(View.GONE);
                    refreshMenuItems();
                    // The AUTOPLAY flag comes from the download request. Autoplay starts PLAY for
                    // this page's track as player type 2, from the saved position. The status and
                    // the position are saved before the service starts.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                    if (autoplay) {
                        Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);

                        setStatusText(CacheItem.CacheStatus.PLAYING);
                        saveCachePosition(fromUri, CacheItem.CacheStatus.PLAYING);

                        playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                        // The seek position is the cache size value that playTrack stored just
                        // before requesting the download, so playback resumes where the seek bar
                        // stood; without a bound cache service SEEK_TO is left out.
                        if (cacheService != null)
                            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", cacheService.getSize(fromUri));
                        startAndBindService(playIntent);
                    } else {
                        // Without autoplay the file is only marked downloaded; saveCachePosition
                        // writes a position as well only when the service is already on this
                        // track.
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        saveCachePosition(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // The deleted message stays for 4500 ms. The runnable then replaces it with
                    // the live status: PLAYING or PAUSED from the audio service, or else the cache
                    // status, which also covers an unbound audio service.
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentUri()));
                                    }
                                } else {
                                    if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                refreshMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast31765_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    refreshMenuItems();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errMessage = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                    // A non-empty message is shown through the error_message template; an empty or
                    // missing one falls back to the generic ERROR label.
                    if (errMessage != null && errMessage.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    refreshMenuItems();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATUS");
                    if (statusName != null) {
                        // valueOf throws for a name that is not a CacheStatus constant, so the
                        // cache service has to send exact constant names.
                        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(statusName);
                        setStatusText(cacheStatus);
                        refreshMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles progress, cancellation and errors from the file downloader for the shown URI. The
     * FileDownloader DOWNLOADED action in the filter has no branch here and is ignored; completion
     * is handled by the cache receiver's DOWNLOADED branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {    // Custom broadcast receiver class that will receive messages from the file downloader service
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long bytesDownloaded = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.TOTAL_BYTES", 0);
                    // With a known total, both the text and the bar are updated, and the bar hides
                    // itself once progress reaches the total. A total of 0, which is also what a
                    // missing extra reads as, shows only the downloaded byte count.
                    if (bytesTotal > 0) {
                        String statusTemplate = context.getString(R.string.downloading_x_of_y_bytesize);
                        String statusMessage = TimeFormatter.formatProgress(context, bytesDownloaded, bytesTotal, statusTemplate);
                        showStatusMessage(statusMessage);

                        showDownloadProgress(TimeFormatter.toProgressValue(bytesDownloaded), TimeFormatter.toProgressValue(bytesTotal));
                    } else {
                        String statusMessage = TimeFormatter.formatSize(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize));
                        showStatusMessage(statusMessage);
                    }
                    refreshMenuItems();
                }
            } else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    // The bar is hidden on cancel and on error, so a partial bar does not remain
                    // after the download ends.
                    if (downloadProgressBar == null)
                        downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
                    if (downloadProgressBar != null)
                        downloadProgressBar.setVisibility(View.GONE);
                    refreshMenuItems();
                }
            } else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errMessage = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                    if (errMessage != null && errMessage.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    if (downloadProgressBar == null)
                        downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
                    if (downloadProgressBar != null)
                        downloadProgressBar.setVisibility(View.GONE);
                    refreshMenuItems();
                }
            }
        }
    }

    /**
     * Used by the pause button and, while playing, by the whole button container; see
     * updatePlayButtons.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View src) {
            pausePlayback();
        }
    }

    /**
     * Plays in the mode read from preferences in onStart, then sends a Play analytics event.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View src) {
            playTrack(playMode);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast31765");
        }
    }

    /**
     * Item ids for the context menu built in onCreateContextMenu and handled in
     * onContextItemSelected; each id has to stay unique within that menu.
     */
    private static final int ACTION_DOWNLOAD_AND_PLAY = 11;
    private static final int ACTION_DOWNLOAD_FILE = 12;
    private static final int ACTION_CANCEL_DOWNLOAD = 13;
    private static final int ACTION_STREAM_FILE = 14;
    private static final int ACTION_PLAY_FILE = 15;
    private static final int ACTION_PAUSE_SELECTED = 16;
    private static final int ACTION_STOP_SELECTED = 17;
    private static final int ACTION_REWIND_SELECTED = 18;
    private static final int ACTION_DELETE_FILE = 19;

    /**
     * Static, so every instance of this page shares it. When false, onPrepareOptionsMenu hides the
     * download, cancel and delete items and the context menu leaves out both download choices.
     */
    private static boolean downloadEnabled = true;
    /**
     * One checker shared by all instances and used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Flipped by blinkTick on each tick; it decides whether the next tick shows or hides the
     * current time.
     */
    private boolean blinkVisible;

    /**
     * Name of the cache file this page loads on bind, saves on stop and matches in LOADED
     * broadcasts.
     */
    private static final String CACHE_FILE_NAME = "Podcast31765_cache.dat";

    /**
     * The playlist of the shown track. It is swapped for the audio service's own instance when
     * both describe the same playlist, so index lookups agree with the service.
     */
    private Playlist playlist;
    /**
     * Default until onStart reads the preference.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * -1 means no track is shown yet; the value is saved under "Track" across recreation.
     */
    private int trackIndex  = -1;

    /**
     * Main-thread handler for the delayed status reset after a delete.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate looks up the activity index; loadTrack uses it to name the analytics
     * category.
     */
    int podcastId = -1;

    /**
     * Set by the connection callbacks and cleared on disconnect and in onStop, so every use has to
     * allow null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * The bound flags are set when a connection arrives and the requested flags when bindService
     * is called. This keeps onStart from binding twice while a connection is pending and lets
     * onStop unbind even if the connection never arrived.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean serviceBindRequested;
    private boolean cacheBindRequested;

    /**
     * View references are looked up on first use and kept; onStop clears statusText and seekBar so
     * they are found again on the next start.
     */
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Hidden on completion, cancellation and error; shown by showDownloadProgress while progress
     * is below its max.
     */
    private ProgressBar downloadProgressBar;

    /**
     * One listener instance each, so updatePlayButtons can swap the container's listener without
     * creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Non-null exactly while registered: onStart creates and registers each receiver, and onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;

    private FileDownloaderReceiver downloadReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Created by the instance initializer at the end of the class, so it exists before onCreate
     * runs.
     */
    private BlinkTimer blinker;

    /**
     * Set from the toolbar swatch; a swatch of 0xffffffff is treated as no colour and leaves this
     * field unchanged.
     */
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and the time, status, track and date texts;
     * applyToolbarColor replaces it with a theme-derived or body colour.
     */
    private int tintColor = 0xdfffffff;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, which is why every updater
     * checks them.
     */
    private MenuItem cancelDownloadItem;
    private MenuItem downloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoTrackItem;

    /**
     * When false, the share item is removed from the options menu.
     */
    private boolean shareEnabled = true;
    /**
     * Clickable container around the buttons; it receives the play or the pause listener depending
     * on the playback state.
     */
    private View controlsView;

    /**
     * Looks the view up on first use; callers then use the seekBar field directly after a non-null
     * check.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Reconciles this page's playlist with the service's when the connection arrives and restores
     * the shown track's paused state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {    // Connection to the audio service
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If the binder's reference yields no service, the callback returns before
            // serviceBound is set, so the page keeps acting as unbound.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null)
                return;
            serviceBound = true;

            refreshSeekBar();

            if (playlist != null) {
                // If we just loaded a playlist, check if it matches
                // the playlist assigned to the current player.
                Playlist listFromService = audioService.getPlaylist();
                if (listFromService != null && listFromService.size() != 0) {
                    // For the same playlist, the service's instance is adopted so getCurrentIndex
                    // and getCurrentItem follow the service. A different playlist replaces the
                    // service's only when the service is not preparing, playing or paused, so
                    // another page's active playback is not taken over.
                    if (playlist.isSamePlaylist(listFromService)) {
                        playlist = listFromService;
                    } else if (listFromService.state != AudioService.PlaybackState.Preparing &&
                            listFromService.state != AudioService.PlaybackState.Playing &&
                            listFromService.state != AudioService.PlaybackState.Paused) {
                        // The playlist selected is different than the one in the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // there's no playlist assigned to the service, so assign the selected one there
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The options menu is rebuilt so the go-to-track item reflects the newly connected
                // service.
                supportInvalidateOptionsMenu();
                // see if we already have a local obj reference for the audio service
                if (audioService != null) {
                    // Checking that the playlist's current index is the shown track, and that its
                    // item matches the service's item, comes before stopBlink, which starts the
                    // flashing time used for the paused state.
                    int currentTrackIdx = playlist.getCurrentIndex();
                    if (currentTrackIdx == trackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                                stopBlink();
                            }
                        }
                    }
                }
            } else {
                // Check if the playlist previously selected matches the audio player
                Playlist listFromService = audioService.getPlaylist();
                // With no playlist yet, the page takes the service's list only if player type 2
                // owns it and its activityClassName equals this class name or this class name
                // contains its ownerTag; it then shows the service's current track.
                if (listFromService != null && listFromService.size() > 0) {
                    int playerType = audioService.getPlayerType();
                    if (playerType == 2) {
                        String className = Podcast31765_Episode.this.getClass().getName();
                        if (className.equals(listFromService.activityClassName) || className.contains(listFromService.ownerTag)) {
                            playlist = listFromService;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the connection is lost rather than on a normal unbind;
            // onStop clears the same fields itself.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Unlike the audio connection, cacheBound is set here even when the reference yields
            // no service.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.switchCacheFile(CACHE_FILE_NAME);    // start loading the cache file
                // Returning here also skips refreshMenuItems, so the download items keep their
                // previous visibility until another refresh.
                if (playlist == null)
                    return;

                AudioItem currentItem = playlist.getItem(trackIndex);
                boolean isPlaying = false;
                if (currentItem != null) {
                    String fileName = currentItem.uri;
                    updateCacheStatus(fileName);
                    // is item playing?
                    if (audioService != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        // When the audio service is on this playlist at the shown track, its own
                        // position updates drive the seek bar, so the stored cache position is not
                        // applied.
                        if (playlist.isSamePlaylist(serviceList)) {
                            if (audioService.currentTrackIndex == trackIndex) {
                                isPlaying = true;
                            }
                        }
                    }
                    if (!isPlaying)
                        updateDownloadProgress(fileName);
                }
                refreshMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent page is decided by the shared checker, which is given the
        // string "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Information about the parent activities, up the hierarchy
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The title and type below label this page's analytics events.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31765_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Inflates the controls, wires the buttons to their listeners and the context menu, resolves
     * the podcast index, starts the ad load and applies the default tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast31765_activity_title);

        // inflate the music controls
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            // setInflatedId(-1) leaves the inflated layout's own root id in place, so the
            // findViewById calls for its children below still work.
            controlsViewStub.setLayoutResource(R.layout.episode_controls);
            controlsViewStub.setInflatedId(-1);
            View controlsView = controlsViewStub.inflate();
            if (controlsView == null)
                controlsViewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the container opens the episode context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // register the button container for the context menu (may be part of view stub)
        if (controlsView == null) {
            controlsView = (View)findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        // The activity index is resolved once per instance and then kept.
        if (podcastId == -1)
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev295341.app794002.Podcast31765");

        // A restored "Track" value replaces trackIndex. The track is shown here only if a playlist
        // is already set; otherwise onStart shows it after fetching the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            // we're not playing this page - check parameters
            Intent intent = getIntent();
            if (intent != null) {
                // check to see if we were given track number
                int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31765_PlaylistManager.getPlaylist();
                loadTrack(trackIdx);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        // The hardware volume keys control music volume while this page is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 0xffffffff asks applyToolbarColor for a theme-derived tint until onToolbarSwatchReady
        // supplies colours.
        applyToolbarColor(0xffffffff);
    }

    /**
     * Reuses the page for a new request. setIntent makes later getIntent calls in onStart see the
     * new intent, the manager's playlist replaces the current one when available, and a
     * TRACK_INDEX other than -1 shows that track at once.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // getIntent will still see the original intent
            setIntent(intent);
            Playlist listFromIntent = Podcast31765_PlaylistManager.getPlaylist();
            if (listFromIntent != null)
                playlist = listFromIntent;
            int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIdx != -1)
                loadTrack(trackIdx);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {

        super.onSaveInstanceState(savedState);

        // Only the track index is saved; onStart fetches the playlist again from the playlist
        // manager.
        savedState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {    // Called each time the activity goes from background to foreground

        super.onStart();
        // The playlist comes from the playlist manager whenever the page has none.
        if (playlist == null) {
            playlist = Podcast31765_PlaylistManager.getPlaylist();
            playlist = Podcast31765_PlaylistManager.getPlaylist();
        }

        if (playlist != null) {
            // make sure the loaded playlist is the one that was selected
            int trackIdx;
            // An existing trackIndex takes precedence over the intent, so returning to the page
            // keeps the track the user moved to rather than the one the page was opened with.
            if (this.trackIndex != -1) {
                // Maintain the current track if not in an Intent
                trackIdx = trackIndex;
                loadTrack(trackIdx);
            } else {
                // we're not playing this page - check parameters
                Intent intent = getIntent();
                if (intent != null) {
                    // check to see if we were given track number
                    trackIdx = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIdx != -1)
                        loadTrack(trackIdx);
                }
            }
        }

        // Read on every start, so a play mode changed in PodcastPreferences applies when the user
        // comes back.
        playMode = PodcastPreferences.getPlayMode(this);
        if (serviceBound == false && serviceBindRequested == false){ // Bind audio service when entering the activity
            serviceBindRequested = true;
            // Binding uses the START action with player type 2; BIND_AUTO_CREATE creates the
            // service if needed, and audioServiceConnection fills audioService later.
            Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheBound == false && cacheBindRequested == false){ // Bind cache service when entering the activity
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, so each start
        // registers at most one of each.
        if (audioReceiver == null) {    // Set up a broadcast receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app794002.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (downloadReceiver == null) {    // Set up a broadcast downloadReceiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                registerReceiver(downloadReceiver, filter);
        }

        if (cacheReceiver == null) {    // Set up a broadcast cacheReceiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, filter);
        }

        // Finds the seek bar again; it changes progress only if the audio service is already bound
        // at this point.
        refreshSeekBar();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {

        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onStop() {    // Called each time the activity goes from foreground to background

        super.onStop();

        // Save the cache file and unbind services when leaving the activity
        if (cacheService != null) {
            cacheService.startSave(CACHE_FILE_NAME);    // start saving the cache file now
        } else {
            // Without a bound cache service, a SAVE_CACHE intent carrying the file name asks the
            // cache service to save it.
            Intent saveIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.mivorio.dev295341.app794002.extra.FILENAME", CACHE_FILE_NAME);
            startService(saveIntent);
        }

        // Unbinding is done even when only a request is pending because bindService has already
        // registered the connection; both flags are reset so the next onStart binds again.
        if (serviceBound == true || serviceBindRequested == true){
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheBound == true || cacheBindRequested == true){
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {    // Unregister the broadcast receiver
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {    // Unregister the broadcast receiver
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {    // Unregister the broadcast receiver
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the next start looks these views up again.
        statusText = null;
        seekBar = null;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The item references are kept so refreshMenuItems, updateGotoTrackMenu and
        // onPrepareOptionsMenu can change their visibility later.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        switch (item.getItemId()) {
            // Stop is sent only when the service holds this playlist, so another page's playback
            // is left alone.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.preferences:    // Show the preferences activity
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.share:
                // The share text is the title, an optional bracket with author, album and parsed
                // date joined by commas, then a space and the item URI. For title T, no author,
                // album S and an unparsable date it reads "T (S) " followed by the URI. Without a
                // playlist or item, the activity title is shared.
                String shareTitle = "";
                String albumTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        shareTitle = item1.title;
                        String authorName = item1.artist;
                        String albumName = item1.album;
                        String dateString = item1.date;
                        boolean hasAuthorName = authorName != null && authorName.length() > 0;
                        boolean hasAlbumName = albumName != null && albumName.length() > 0;
                        boolean hasDateString = dateString != null && dateString.length() > 0 && DateParser.parse(dateString) != null;
                        if (hasAuthorName || hasAlbumName || hasDateString) {
                            shareTitle += " (";
                            Date releaseDate;
                            if (hasAuthorName) {
                                shareTitle += authorName;
                                if (hasAlbumName)
                                    shareTitle += ", " + albumName;
                                if (hasDateString) {
                                    releaseDate = DateParser.parse(dateString);
                                    if (releaseDate != null) {
                                        shareTitle += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbumName) {
                                shareTitle += albumName;
                                if (hasDateString) {
                                    releaseDate = DateParser.parse(dateString);
                                    if (releaseDate != null) {
                                        shareTitle += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDateString) {
                                releaseDate = DateParser.parse(dateString);
                                if (releaseDate != null) {
                                    shareTitle += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            shareTitle += ")";
                        }
                        shareTitle += " ";
                        shareTitle += item1.uri;
                        // With no playlist or item, the share text stays the activity title.
                        albumTitle = shareTitle;
                    }
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, albumTitle));

                startActivity(intent);
                return true;
            case R.id.rewind:
                // Rewinds whatever track the service is on in this playlist and clears that item's
                // stored position; the seek bar is zeroed only when that track is the one shown.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem item1 = playlist.getCurrentItem();
                            if (item1 != null) {
                                cacheService.setSize(item1.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.goto_current_track:
                String errorMessage = null;
                if (playlist != null) {
                    // This local shadows the field: it holds the playlist's current index, and
                    // loadTrack then makes it the shown track.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    } else {
                        errorMessage = getResources().getString(R.string.no_current_track);
                    }
                } else {
                    errorMessage = getResources().getString(R.string.error_no_playlist);
                }
                if (errorMessage != null) {
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    // The third argument is the autoplay flag, as the download-and-play context
                    // item shows; without a bound service the same request goes out as a DOWNLOAD
                    // intent.
                    cacheService.download(getCurrentUri(), false, false);
                } else {
                    intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    // Cancelling needs a bound cache service; without one the item does nothing.
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shown when the service holds this playlist and the playlist's current index is a valid
        // track other than the one shown.
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
            } else {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int origTrackIndex = playlist.getCurrentIndex();
                boolean visible = isActive && origTrackIndex != -1 && origTrackIndex != trackIndex;
                gotoTrackItem.setVisible(visible);
            }
        }

        // Download shows for a remote item that is not cached and is not queued, downloading,
        // downloaded or playing. Cancel shows while the file is queued or downloading, and delete
        // shows once a remote item is cached.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String currentFileName = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !cacheService.hasFile(currentFileName);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isDownloadable(currentFileName));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isDownloading(currentFileName));
            }
            if (deleteItem != null) {
                String cacheFilePath = getCurrentUri();
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.hasFile(cacheFilePath));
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
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {

        // The blink timer runs while paused; it is stopped so it does not outlive the page.
        if (blinker != null)
            blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a bound cache service or a playlist, only the header title is set.
        if (cacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            // There are three cases. A remote item not yet cached gets the download, cancel,
            // stream, pause and stop choices; with no audio service only Play is offered;
            // otherwise Play, Pause and Stop follow the service state.
            boolean isDownloadable = currentItem != null && currentItem.isRemote()
                    && !cacheService.hasFile(getCurrentUri());
            if (isDownloadable) {
                if (downloadEnabled && isDownloadable(getCurrentUri())) {
                    addContextMenuItem(menu, ACTION_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(menu, ACTION_DOWNLOAD_FILE, R.string.audio_context_menu_download);
                }
                if (isDownloading(getCurrentUri())) {
                    addContextMenuItem(menu, ACTION_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                boolean fileAvailable = true;
                String fileName = getCurrentUri();
                if (cacheService != null) {
                    CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fileName);
                    // A file already streaming, downloading, downloaded, playing or paused counts
                    // as available, so Stream is offered only in other states.
                    fileAvailable = cacheStatus == CacheItem.CacheStatus.STREAMING ||
                            cacheStatus == CacheItem.CacheStatus.DOWNLOADING ||
                            cacheStatus == CacheItem.CacheStatus.DOWNLOADED ||
                            cacheStatus == CacheItem.CacheStatus.PLAYING ||
                            cacheStatus == CacheItem.CacheStatus.PAUSED;
                }
                if (!fileAvailable)
                    addContextMenuItem(menu, ACTION_STREAM_FILE, R.string.audio_context_menu_stream);
                // isCurrentTrackActive is false for a null audioService, so isPlaying is reached
                // only with a bound service.
                if (isCurrentTrackActive() && audioService.isPlaying())
                    addContextMenuItem(menu, ACTION_PAUSE_SELECTED, R.string.audio_context_menu_pause);
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, ACTION_STOP_SELECTED, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // isCurrentTrackActive is false when audioService is null, so in this branch the
                // play choice is always added and isPlaying is never called.
                if (!(isCurrentTrackActive() && audioService.isPlaying()))
                    addContextMenuItem(menu, ACTION_PLAY_FILE, R.string.audio_context_menu_play);
            } else {
                if (!(isCurrentTrackActive() && audioService.isPlaying()))
                    addContextMenuItem(menu, ACTION_PLAY_FILE, R.string.audio_context_menu_play);
                if (isCurrentTrackActive() && audioService.isPlaying())
                    addContextMenuItem(menu, ACTION_PAUSE_SELECTED, R.string.audio_context_menu_pause);
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, ACTION_STOP_SELECTED, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only once the seek bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextMenuItem(menu, ACTION_REWIND_SELECTED, R.string.audio_context_menu_rewind);
            }
            if (cacheService.hasFile(getCurrentUri())) {
                addContextMenuItem(menu, ACTION_DELETE_FILE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Skips an id that is already present, so repeated adds from the branches above never create
     * duplicate items.
     */
    private static void addContextMenuItem(ContextMenu menu, int itemId, int resourceId) {
        if (menu.findItem(itemId) == null)
            menu.add(Menu.NONE, itemId, Menu.NONE, resourceId);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent;
        // Cases that break (play, stream, download and play) fall through to the analytics event
        // after the switch; cases that return skip it.
        switch (item.getItemId()) {
            case ACTION_PLAY_FILE:
                // Uses the preference play mode, whereas the stream choice forces STREAM.
                playTrack(playMode);
                break;
            case ACTION_PAUSE_SELECTED:
                // Pause is sent only while the service is on the shown track.
                if (isCurrentTrackActive())
                    pausePlayback();
                return true;
            case ACTION_STOP_SELECTED:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case ACTION_REWIND_SELECTED:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null) {
                            cacheService.setSize(item1.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case ACTION_STREAM_FILE:
                playTrack(PlayMode.STREAM);
                break;
            case ACTION_DOWNLOAD_AND_PLAY:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false, true);    // True = autoplay
                } else {
                    intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;
            case ACTION_DOWNLOAD_FILE:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false, false);
                } else {
                    intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case ACTION_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case ACTION_DELETE_FILE:
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast31765");

        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    /**
     * An index with no item leaves the page unchanged, trackIndex included.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // trackIndex changes only after the item is found, so getCurrentUri and the status
                // calls below refer to this item.
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                // A date that parses is shown as an abbreviated relative span with minute
                // resolution; an unparsable date string is shown as it is, and a missing date
                // hides the view.
                if (item.date != null && item.date.length() > 0) {
                    Date releaseDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (releaseDate != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.date;
                    }
                }

                TextView titleView = (TextView)findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(title);

                TextView trackView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Track numbers are shown 1-based: index 0 in a 12-item playlist fills the
                    // template with 1 and 12.
                    String trackText = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1),
                            Integer.valueOf(playlist.size()));
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }

                TextView dateView = (TextView)findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }

                TextView descriptionView = (TextView)findViewById(R.id.description_text);
                // A null description shows the no_description text; an empty one shows nothing.
                if (descriptionView != null)
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);

                // the artist name is empty here, so the artist views stay hidden
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView)findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText("");
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                // The cached status and stored position are shown first; the service state below
                // then overrides them when a service is bound.
                updateCacheStatus(item.uri);
                updateDownloadProgress(item.uri);

                // Durations are in seconds and the seek bar in milliseconds, so 90 s gives a max
                // of 90000. A duration of 0 leaves the previous max and total text in place.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }

                updateGotoTrackMenu();
                refreshMenuItems();

                // This mirrors the STATE_CHANGED handling, but the state is read directly from the
                // service rather than matched to the shown track.
                if (audioService != null) {
                    updatePlayButtons(audioService.isPlaying());
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();
                        startBlink();
                        String fileUri = getCurrentUri();
                        CacheItem.CacheStatus cacheStatus = getCacheStatus(fileUri, CacheItem.CacheStatus.PLAYING);
                        setStatusText(cacheStatus);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgressUi();
                        startBlink();
                        String fileUri = getCurrentUri();
                        CacheItem.CacheStatus cacheStatus = getCacheStatus(fileUri, CacheItem.CacheStatus.STOPPED);
                        setStatusText(cacheStatus);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote()
                                    && (cacheService == null || !cacheService.hasFile(currentItem.uri))) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                // The analytics category carries the podcast's activity name found through
                // podcastId, and the label is the episode title.
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    private void playTrack(PlayMode mode) {
        // A trackIndex that is not valid in the playlist makes this a no-op.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Giving the service this playlist first lets TRACK_INDEX in the PLAY intent refer to
            // this list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item == null)
                return;
            // Local files and assets start at the seek bar position, which is also stored as the
            // item's position.
            if (item.isLocalFile() || item.isAsset()) {
                // local items are played directly
                Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekPosition);
                if (cacheService != null)
                    cacheService.setSize(item.uri, seekPosition);
                setStatusText(CacheItem.CacheStatus.PLAYING);
                startAndBindService(playIntent);
            } else if (!item.type.isLiveStream() && item.isRemote()) {
                if (cacheService == null) {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }
                // A cached copy is played whatever the play mode.
                if (cacheService.hasFile(item.uri)) {
                    // play the downloaded copy
                    Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekPosition);
                    cacheService.setSize(item.uri, seekPosition);
                    // The status reads STREAMING only if the service is already on this URI and
                    // streaming; otherwise it reads PLAYING.
                    setStatusText(audioService != null && isPlayingFile(audioService.getCurrentItem().uri)
                            && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                    startAndBindService(playIntent);
                    return;
                }
                if (mode == PlayMode.STREAM) {
                    Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekPosition);
                    cacheService.setSize(item.uri, seekPosition);
                    // Here the reverse holds: the status reads PLAYING only if the service is
                    // already on this URI and playing a local file, otherwise STREAMING.
                    setStatusText(audioService != null && isPlayingFile(audioService.getCurrentItem().uri)
                            && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                    startAndBindService(playIntent);
                    return;
                }
                // download first, then play
                if (isDownloadable(item.uri)) {
                    String fileUri = item.uri;
                    if (fileUri != null && fileUri.length() > 0) {
                        if (StorageUtils.isExternalStorageAvailable()) {
                            // In download mode the position is stored first and the download is
                            // requested with autoplay, so the cache receiver's DOWNLOADED branch
                            // starts playback from that position.
                            cacheService.setSize(item.uri, getSeekPosition());
                            if (!cacheService.download(fileUri, false, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                        // Reached when external storage is unavailable, and nothing is downloaded.
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Marks the cache entry PAUSED before sending the PAUSE action, and does both only while the
     * service is on the shown track.
     */
    private void pausePlayback() {
        if (isCurrentTrackActive()) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }
            startService(new Intent("com.mivorio.dev295341.app794002.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
    }

    /**
     * One of play and pause is shown and the other hidden, and a tap on the container does what
     * the visible button does.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (controlsView == null)
            controlsView = findViewById(R.id.buttons);
        if (controlsView != null)
            controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * With progress 40 and max 100 the bar is shown; with 100 of 100 it is hidden.
     */
    private void showDownloadProgress(int progress, int max) {
        if (downloadProgressBar == null)
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgressBar != null) {
            downloadProgressBar.setMax(max);
            downloadProgressBar.setProgress(progress);
            downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the service holds this page's playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Narrower than isPlaylistActive: the service must also be on the shown track.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    private boolean isPlayingFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri());
    }

    /**
     * Empty when no playlist is set or trackIndex holds no item, so the non-empty URI checks in
     * the receivers reject every broadcast.
     */
    private String getCurrentUri() {
        String fileUri = "";
        if (playlist != null)
            fileUri = playlist.getItem(trackIndex) != null ? playlist.getItem(trackIndex).uri : "";
        return fileUri;
    }

    /**
     * For example, a status of NONE, or an unbound cache, with default STOPPED gives STOPPED,
     * while DOWNLOADED stays DOWNLOADED.
     */
    private CacheItem.CacheStatus getCacheStatus(String fileUri, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
        if (cacheService != null)
            cacheStatus = cacheService.getStatus(fileUri);
        if (cacheStatus == CacheItem.CacheStatus.NONE)
            cacheStatus = defaultStatus;
        return cacheStatus;
    }

    /**
     * A position of -1 means the audio service is not on this page's track. In that case only the
     * status is written, and the stored position stays as it was.
     */
    private void saveCachePosition(String fileUri, CacheItem.CacheStatus cacheStatus) {
        if (fileUri != null && cacheService != null && playlist != null) {
            int positionInMilliseconds;
            if (isCurrentTrackActive()) {
                positionInMilliseconds = audioService.getPosition();
            } else {
                positionInMilliseconds = -1;
            }
            if (positionInMilliseconds != -1) {
                cacheService.setSizeAndStatus(fileUri, positionInMilliseconds, cacheStatus);
            } else {
                cacheService.setStatus(fileUri, cacheStatus);
            }
        }
    }

    /**
     * startService delivers the intent's action. Binding reuses the same intent and is requested
     * only when not already bound; otherwise the seek bar is refreshed at once.
     */
    private void startAndBindService(Intent playIntent) {
        startService(playIntent);

        // Bind to the audio service if it isn't bound yet
        if (serviceBound == false) {
            serviceBindRequested = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshSeekBar();
        }
    }

    private void updateCacheStatus(String fromUri) {
        if (cacheService != null) {
            // Shows the raw cache status; unlike getCacheStatus, NONE does not fall back to
            // another value.
            CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
            setStatusText(status);
        }
    }

    /**
     * Shows the stored position only when it is above 0, so an item with nothing stored leaves the
     * seek bar where it was.
     */
    private void updateDownloadProgress(String fromUri) {
        if (cacheService != null) {
            int positionInMilliseconds = cacheService.getSize(fromUri);
            if (positionInMilliseconds > 0 && getSeekBar() != null) {
                seekBar.setProgress(positionInMilliseconds);
                setCurrentTimeText(TimeFormatter.formatTime(positionInMilliseconds));
            }
        }
    }

    /**
     * 0xffffffff is the no-colour value: the tint then comes from the toolbar theme's text colour,
     * and if the theme attribute is missing the previous tint stays.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == 0xffffffff) {
            // no color - determine an appropriate tint color
            int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                tintColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, themeAttr));
            }
        } else {
            tintColor = toolbarColor;
        }

        // The views are looked up directly rather than through the stored fields, so the tint
        // applies even before those fields are set.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(tintColor);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
        // A real swatch colours the controls and header backgrounds; the body colour then sets the
        // tint, with 0xffffffff falling back to the theme.
        if (swatchColor != 0xffffffff) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(bodyColor);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    /**
     * False for QUEUED, DOWNLOADING, DOWNLOADED or PLAYING and when the cache is unbound; any
     * other status, NONE included, allows a download.
     */
    private boolean isDownloadable(String uri) {
        if (cacheService == null)
            return false;
        CacheItem.CacheStatus cacheStatus = cacheService.getStatus(uri);
        return cacheStatus != CacheItem.CacheStatus.QUEUED && cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * True only for QUEUED or DOWNLOADING, and false when the cache is unbound.
     */
    private boolean isDownloading(String uri) {
        if (cacheService == null)
            return false;
        CacheItem.CacheStatus cacheStatus = cacheService.getStatus(uri);
        return cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Changes visibility in place and invalidates the menu only when some item actually changed,
     * which avoids rebuilding it on every progress broadcast.
     */
    private void refreshMenuItems() {
        boolean needRedraw = false;
        if (cacheService != null && playlist != null) {
            String currentFileName = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !cacheService.hasFile(currentFileName);

            if (downloadItem != null) {
                boolean visible = isDownloadable && isDownloadable(currentFileName);
                if (downloadItem.isVisible() != visible) {
                    downloadItem.setVisible(visible);
                    needRedraw = true;
                }
            }
            if (cancelDownloadItem != null) {
                // Here only DOWNLOADING shows the cancel item, while onPrepareOptionsMenu also
                // shows it for QUEUED through isDownloading.
                boolean visible = isDownloadable && cacheService != null &&
                        cacheService.getStatus(currentFileName) == CacheItem.CacheStatus.DOWNLOADING;
                if (cancelDownloadItem.isVisible() != visible) {
                    cancelDownloadItem.setVisible(visible);
                    needRedraw = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = item != null && item.isRemote() && cacheService.hasFile(getCurrentUri());
                if (deleteItem.isVisible() != visible) {
                    deleteItem.setVisible(visible);
                    needRedraw = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needRedraw = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needRedraw = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needRedraw = true;
            }
        }
        if (needRedraw) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Applies the same rule as onPrepareOptionsMenu, but invalidates only when the visibility
     * differs, so repeated state broadcasts do not rebuild the menu.
     */
    private void updateGotoTrackMenu() {
        if (gotoTrackItem != null) {
            boolean wasVisible = gotoTrackItem.isVisible();
            boolean isVisible = audioService != null && trackIndex != -1 && isPlaylistActive() &&
                    playlist != null && playlist.getCurrentIndex() != trackIndex;
            if (wasVisible != isVisible) {
                gotoTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns the seek bar progress in milliseconds, or 0 when the seek bar is missing; playTrack
     * sends it as SEEK_TO.
     */
    private int getSeekPosition() {
        int seekPosition;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        } else {
            seekPosition = 0;
        }
        return seekPosition;
    }

    /**
     * STOPPED and READY clear the line; every other status shows its own label.
     */
    private void setStatusText(CacheItem.CacheStatus cacheStatus) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            if (cacheStatus != CacheItem.CacheStatus.STOPPED && cacheStatus != CacheItem.CacheStatus.READY) {
                String statusMessage = cacheStatus.getLabel(this);
                statusText.setText(statusMessage);
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Shows free text that the next setStatusText call replaces.
     */
    private void showStatusMessage(String statusMessage) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(statusMessage);
    }

    private void resetProgressUi() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reschedules itself every 1000 ms while the service plays. A pause or stop ends the loop
     * after one last update, and refreshSeekBar starts it again.
     */
    private Runnable seekUpdate = new Runnable() {    // Make sure the seek bar progress is updated with the position in the track
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                if (isCurrentTrackPlaying) {
                    int positionInMilliseconds = audioService.getPosition();
                    // A position of 0 or less shows 0:00.
                    if (positionInMilliseconds > 0) {
                        seekBar.setProgress(positionInMilliseconds);
                        setCurrentTimeText(TimeFormatter.formatTime(positionInMilliseconds));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdate, 1000); // Update the progress bar approximately 1000 milliseconds from now
                }
            }
        }
    };

    private void refreshSeekBar() {
        // make sure we're connected to the bound service
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up again on every call, so a reference cleared in onStop is found
        // once more; nothing else happens without a bound audio service.
        if (seekBar != null && audioService != null) {
            boolean isCurrentTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

            // Only a prepared service on the shown track supplies duration and position; otherwise
            // the stored cache position is shown.
            if (audioService.isPrepared() && isCurrentTrackPlaying == true) {
                // The max comes from the service in milliseconds and replaces the max that
                // loadTrack derived from the item duration.
                seekBar.setMax(audioService.getDuration());

                int positionInMilliseconds = audioService.getPosition();
                if (positionInMilliseconds > 0) {
                    seekBar.setProgress(positionInMilliseconds);
                    setCurrentTimeText(TimeFormatter.formatTime(positionInMilliseconds));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalTime = audioService.getDuration();
                String timeString;
                if (totalTime > 0) {
                    timeString = TimeFormatter.formatTime(totalTime);
                } else {
                    timeString = "0:00";
                }
                setTotalTimeText(timeString);
                // Sync the seek bar with the media file
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdate, 1000);    // Start the seekUpdate Runnable described above
                }
            } else {
                AudioItem item = null;
                if (playlist != null)
                    item = playlist.getItem(trackIndex);
                if (cacheService != null && item != null) {
                    int positionInMilliseconds = cacheService.getSize(item.uri);
                    if (positionInMilliseconds > 0) {
                        seekBar.setProgress(positionInMilliseconds);
                        setCurrentTimeText(TimeFormatter.formatTime(positionInMilliseconds));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // With no cache or item the bar is zeroed, but the time text is left as it
                    // was.
                    seekBar.setProgress(0);
                }
            }
            // The listener is set again on every refresh. A drag by the user seeks the service
            // only when it is on the shown track, but it always updates the time text and stores
            // the position, so the next play starts from there.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {    // Register listener for when the user manually changes the seek bar value
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isCurrentTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (isCurrentTrackPlaying) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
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

            // Pause is shown only when the service is playing the shown track.
            updatePlayButtons(audioService.isPlaying() && isCurrentTrackPlaying);
        }
    }

    /**
     * Starts the blink timer, so the time text flashes; the paused state uses this.
     */
    private void stopBlink() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops the blink timer and makes the time text visible again; it does nothing until
     * currentTimeText has been looked up.
     */
    private void startBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the time text between visible and invisible; ticks do nothing until
     * currentTimeText is set.
     */
    private Runnable blinkTick = new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };

    {
        // This instance initializer gives every page its own timer driven by blinkTick, so blinker
        // is set before onCreate runs.
        blinker = new BlinkTimer(blinkTick);
    }
}
