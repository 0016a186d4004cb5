/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download or
 * delete it. onStart binds to two services: an audio playback service and an audio cache service.
 * onStart also registers three broadcast receivers, and onStop undoes all of this. The receivers
 * and the two service connections push playback, download and cache status into the seek bar, time
 * labels, status text and menu items. trackIndex selects the shown item of playlist, and most
 * handlers act only when a broadcast's URL equals getCurrentFileUrl() or when the service plays
 * this playlist at that index. Saved positions are kept per URL in the cache service through
 * setSize and getSize, and onStop asks that service to save them to this podcast's cache file.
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

public class Podcast31757_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate looks up the activity index; its only use is building the analytics
     * category in showTrack.
     */
    int podcastId = -1;
    private int toolbarColor;
    /**
     * -1 means no track is shown yet. showTrack sets it only when the playlist returns an item for
     * the index, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;  // Index of the displayed track
    /**
     * Nothing in this class reassigns it, so onCreateOptionsMenu keeps the share item and pins it
     * to the toolbar instead of removing it.
     */
    private boolean shareEnabled = true;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private Playlist playlist;  // Current playlist
    /**
     * Starts as STREAM and is replaced from PodcastPreferences on every onStart. The play button
     * and context item 15 pass it to playEpisode, where it decides whether an uncached remote
     * episode is streamed or downloaded first.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * These four menu items are null until onCreateOptionsMenu runs; refreshMenuItems,
     * updateGotoItem and onPrepareOptionsMenu skip any that are still null.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoCurrentItem;
    /**
     * Looked up lazily by the receivers the first time a download broadcast for the shown file
     * arrives, then reused.
     */
    private ProgressBar downloadProgress;

    /**
     * Created during activity construction on the main thread, so its posted runnables run there
     * too; here it only delays the status restore after a file is deleted.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;

    /**
     * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep a
     * receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * audioService is set by audioConnection. serviceBound becomes true once the service is
     * connected, and serviceBinding becomes true as soon as bindService is requested, so onStart
     * and onStop can tell that a bind is pending.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * The same three-part state for the cache service, driven by cacheConnection, onStart and
     * onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * Toggled on each tick of blinker to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible;

    /**
     * Static and never reassigned here; it gates the download entries in both the context menu and
     * onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;

    /**
     * Shared by all instances; isParentReachable passes it this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Broadcast receiver for status updates from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles five registered actions from the audio service. NOW_PLAYING_TEXT_CHANGED has
            // an empty branch, so it is received but changes nothing. STATE_CHANGED and
            // TRACK_CHANGED drive the controls, POSITION_CHANGED moves the seek bar, and ERROR
            // sets the error status.
            String action = intent.getAction();

            // The STATE_CHANGED extras are the state name, the player type, and the service's
            // current item as a Parcelable AudioItem.
            if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev295341.app794002.extra.CURRENT_ITEM");
                // All five conditions must hold. Example: the service reports player type 2 and is
                // at index 3 of this playlist, but trackIndex is 5. isCurrentTrack is then false,
                // and the else branch resets the bar to 0:00 and shows the play button.
                boolean isCurrentTrack = (type == 2) && (playlist != null) &&
                        (item != null) && (playlist.getCurrentIndex() == trackIndex) &&
                        item.isSameAs(playlist.getCurrentItem());

                if (isCurrentTrack) {
                    // Enum.valueOf requires the exact constant name: a null string throws
                    // NullPointerException and an unknown name throws IllegalArgumentException.
                    AudioService.PlaybackState playbackState =
                            AudioService.PlaybackState.valueOf(state);

                    // The pause button is shown only for the Playing state; every other state
                    // shows the play button.
                    updatePlaybackButtons(playbackState == AudioService.PlaybackState.Playing);

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        String fileUrl = getCurrentFileUrl();
                        // Prefers the cache's own status, such as STREAMING, and falls back to
                        // PLAYING only when the cache reports NONE or is not bound.
                        CacheItem.CacheStatus status = getCacheState(fileUrl, CacheItem.CacheStatus.PLAYING);
                        setStatus(status);
                        // The shown track is now the playing one, so the "go to current track"
                        // item may need hiding.
                        updateGotoItem();
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        // Stopping the blinker leaves the time label with whatever visibility its
                        // last tick set.
                        stopBlinking();
                        setStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        // A stopped player puts the bar back at 0:00 and blinks the time; the
                        // status falls back to STOPPED, which setStatus shows as blank.
                        resetProgress();
                        startBlinking();
                        String fileUrl = getCurrentFileUrl();
                        CacheItem.CacheStatus status = getCacheState(fileUrl, CacheItem.CacheStatus.STOPPED);
                        setStatus(status);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        // "Buffering" is shown only for a remote item whose file the cache does
                        // not hold; with no bound cache service, every remote item counts as not
                        // held.
                        startBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if ((currentItem != null) && currentItem.isRemote() &&
                                    ((cacheService == null) || !cacheService.hasFile(currentItem.uri))) {
                                String text = getString(R.string.buffering);
                                showStatusMessage(text);
                            }
                        }
                    }
                } else {
                    // A state change for another track or playlist clears this screen's progress
                    // and shows play, so the controls never claim another track's playback.
                    resetProgress();
                    updatePlaybackButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same unit as the seek bar, whose maximum showTrack sets
                // to the duration in seconds times 1000.
                String fileUrl = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
                if (isCurrentFile(fileUrl)) {
                    int position = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
                    // getSeekBar also stores the found view in the seekBar field, so the field is
                    // non-null on the next line.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    // Storing each reported position in the cache lets updateSeekBar and
                    // restoreProgress show it later, even after the service has moved on.
                    if (cacheService != null) {
                        cacheService.setSize(fileUrl, position);
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action)) {
                // This local shadows the field, so the comparison below reaches the field through
                // the outer-class reference.
                int trackIndex = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", -1);
                // The track is redrawn only when the service plays this playlist and has moved to a
                // different index from the one shown.
                if (isPlaylistActive() && (trackIndex != Podcast31757_Episode.this.trackIndex)) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action)) {
                // ERROR carries no URL check, so any player error while bound marks the shown
                // episode's status as ERROR.
                if (audioService != null) {
                    setStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    // Broadcast receiver for status updates from the file downloader
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles PROGRESS, CANCELLED and ERROR, each only for a non-empty FROM_URI equal to
            // the shown file's URL. DOWNLOADED is registered in onStart but has no branch here.
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    long bytesRead = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the downloader does not know the size. Then only the
                    // bytes-so-far text is shown and the progress bar is left as it was.
                    if (totalBytes > 0) {
                        showStatusMessage(TimeFormatter.formatProgress(context, bytesRead, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // ProgressBar takes int values while the byte counts are long, so both
                        // counts pass through the same toProgressValue conversion before use.
                        int kisoFinished = TimeFormatter.toProgressValue(bytesRead);
                        int kisoTotal = TimeFormatter.toProgressValue(totalBytes);
                        // Lazily found and kept, because this receiver can run before anything
                        // else has looked the bar up.
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            // Example: if the converted read count is still below the converted
                            // total, the bar stays visible. Once the two are equal, the bar is
                            // hidden even before the DOWNLOADED broadcast arrives.
                            downloadProgress.setMax(kisoTotal);
                            downloadProgress.setProgress(kisoFinished);
                            downloadProgress.setVisibility((kisoFinished < kisoTotal) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        showStatusMessage(TimeFormatter.formatSize(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));  // Unknown total bytes
                    }
                    // Progress for the shown file can turn the download item off and the cancel
                    // item on, so the menu is re-evaluated on every tick.
                    refreshMenuItems();
                }
            } else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    // A cancelled download hides the bar and refreshes the menu so Download can be
                    // offered again.
                    setStatus(CacheItem.CacheStatus.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    refreshMenuItems();
                }
            } else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    // A non-empty error message replaces the status text verbatim inside the
                    // error_message format; without one, the generic ERROR label is used.
                    String message = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        showStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatus(CacheItem.CacheStatus.ERROR);
                    }
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    refreshMenuItems();
                }
            }
        }
    }

    // Broadcast receiver for status updates from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch except LOADED checks that the URL extra names the shown file.
            String action = intent.getAction();
            // LOADED is acted on only when the loaded file is this podcast's cache file, the same
            // name passed to switchCacheFile and startSave.
            if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
                if ((filename != null) && filename.equals("Podcast31757_cache.dat")) {
                    refreshMenuItems();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download that has just started for the shown file changes which menu items
                // apply.
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    refreshMenuItems();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the bar is hidden and the
                // menu refreshed, and the AUTOPLAY extra then decides whether playback starts.
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    refreshMenuItems();
                    // With AUTOPLAY off, the file is only marked DOWNLOADED and the status is
                    // stored with the player position. With AUTOPLAY on, playback of the shown
                    // track starts at once from the saved position, and the stored status is
                    // PLAYING.
                    if (!intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false)) {
                        setStatus(CacheItem.CacheStatus.DOWNLOADED);
                        applyCacheStatusToPosition(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    } else {
                        // The play intent is built before the status is set, and the SEEK_TO extra
                        // is added only when the cache service is bound.
                        Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        setStatus(CacheItem.CacheStatus.PLAYING);
                        // The status is stored before playback starts. A position is saved with it
                        // only if the service is already on the shown track.
                        applyCacheStatusToPosition(fromUri, CacheItem.CacheStatus.PLAYING);
                        if (cacheService != null) {
                            // getSize returns the position stored before the download. Example:
                            // playEpisode's download path calls setSize(url, 90000) from the seek
                            // bar, so autoplay here sends SEEK_TO 90000.
                            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", cacheService.getSize(fromUri));
                        }
                        playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                        // Goes through startPlayback so that the service is bound if it was not
                        // already.
                        startPlayback(playIntent);
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action)) {
                // The status text first shows "deleted"; 4500 ms later the runnable works out the
                // real status again.
                final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        fromUri.equals(getCurrentFileUrl())) {
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The runnable reads the services when it runs, not when it is posted. If
                        // onStop has cleared both in the meantime, only refreshMenuItems runs, and
                        // it hides the cache items.
                        handler.postDelayed(new Runnable() {

                            public void run() {
                                // A live playing or paused state from the service takes priority
                                // over the cache's stored status for the shown file.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatus(cacheService.getStatus(getCurrentFileUrl()));
                                    }
                                } else {
                                    if (cacheService != null) {
                                        setStatus(cacheService.getStatus(getCurrentFileUrl()));
                                    }
                                }
                                refreshMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, independent of the delayed status restore.
                    CharSequence msg = context.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast31757_Episode.this, msg, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Cancellation from the cache service only sets the status and menu; the progress
                // bar visibility is left to the FileDownloader broadcasts.
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    setStatus(CacheItem.CacheStatus.CANCELLED);
                    refreshMenuItems();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action)) {
                // Same message-or-generic rule as the downloader's ERROR branch, without touching
                // the progress bar.
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    String message = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        showStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatus(CacheItem.CacheStatus.ERROR);
                    }
                    refreshMenuItems();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the URL in the FILE extra rather than FROM_URI.
                String fileUrl = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
                if ((fileUrl != null) && (fileUrl.length() > 0) &&
                        fileUrl.equals(getCurrentFileUrl())) {
                    String statusString = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATUS");
                    // A null status is ignored. Any other value must be an exact CacheStatus name,
                    // or valueOf throws.
                    if (statusString != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                        setStatus(status);
                        refreshMenuItems();
                    }
                }
            }
        }
    }

    // ServiceConnection methods for the audio service.
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Receives the service through the binder's serviceReference. If get() returns null, the
        // method returns with serviceBound still false and serviceBinding still true, so onStop
        // will still unbind.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // called when the connection is made
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            if (audioService == null) {
                return;
            }

            // Set before the playlist reconciliation, so updateSeekBar and later calls in this
            // callback see a bound service.
            serviceBound = true;

            // Syncs the seek bar, time labels and play/pause buttons with the service's state
            // before the playlists are compared.
            updateSeekBar();

            // With a playlist of its own, the activity reconciles it with the service's playlist.
            // An empty service gets ours, the same playlist is adopted from the service, and a
            // different playlist is replaced only while the service is neither preparing, playing
            // nor paused.
            if (playlist != null) {
                Playlist playlist = audioService.getPlaylist();

                // A missing or empty service playlist is replaced by this one with player type 2.
                if ((playlist == null) || (playlist.size() == 0)) {
                    audioService.setPlaylist(Podcast31757_Episode.this.playlist);
                    audioService.playerType = 2;
                } else if (Podcast31757_Episode.this.playlist.isSamePlaylist(playlist)) {
                    // Taking the service's instance means current index and state read from it
                    // match what the service is doing.
                    Podcast31757_Episode.this.playlist = playlist;
                } else if ((playlist.state != AudioService.PlaybackState.Preparing) &&
                        (playlist.state != AudioService.PlaybackState.Playing) &&
                        (playlist.state != AudioService.PlaybackState.Paused)) {
                    // Another playlist that is preparing, playing or paused is left alone, so this
                    // activity never interrupts it just by connecting.
                    audioService.setPlaylist(Podcast31757_Episode.this.playlist);
                    audioService.playerType = 2;
                }

                // Forces onPrepareOptionsMenu to run again so the "go to current track" item
                // reflects the new service state.
                supportInvalidateOptionsMenu();

                // When the service is paused on the shown track, the time label is held instead of
                // blinking.
                if ((audioService != null) &&
                        (Podcast31757_Episode.this.playlist.getCurrentIndex() == trackIndex) &&
                        (audioService.state == AudioService.PlaybackState.Paused)) {
                    AudioItem currentItem = Podcast31757_Episode.this.playlist.getCurrentItem();
                    if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // Without a playlist of its own, the activity adopts the service's non-empty
                // playlist of player type 2 and shows its current index.
                Playlist playlist = audioService.getPlaylist();
                if ((playlist != null) && (playlist.size() > 0) &&
                        (audioService.getPlayerType() == 2)) {
                    // Only adopt the service's playlist if it belongs to this activity
                    String myClassName = Podcast31757_Episode.this.getClass().getName();
                    // Matches either the exact class name stored with the playlist, or a class
                    // name that contains the playlist's ownerTag.
                    if (myClassName.equals(playlist.activityClassName) ||
                            myClassName.contains(playlist.ownerTag)) {
                        Podcast31757_Episode.this.playlist = playlist;
                        showTrack(Podcast31757_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // called when the unbindService method is called
            serviceBound = false;
            // onStop clears these fields itself after unbindService; this callback covers the
            // connection dropping while still bound, and it leaves serviceBinding unchanged.
            audioService = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31757_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed label used as the activity type for analytics.
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability check is delegated to the shared helper with the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Set the status in the TextView
    private void setStatus(CacheItem.CacheStatus status) {
        // Looked up lazily; onStop clears the cached view, so after a restart it is found again.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // STOPPED and READY show a blank line rather than a label; every other status shows
            // its own getLabel text.
            if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Puts free text in the same view setStatus uses; the text stays until the next setStatus or
     * showStatusMessage call.
     */
    private void showStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private String getCurrentFileUrl() {
        // This returns "" when there is no playlist or no shown item. Every URL comparison in this class
        // requires a non-empty string, so "" never matches a broadcast.
        String result = "";
        // Calls getItem twice with the same trackIndex; the result is the item's uri, which may
        // itself be null.
        if (playlist != null) {
            result = playlist.getItem(trackIndex) != null ? playlist.getItem(trackIndex).uri : "";
        }
        return result;
    }

    /**
     * Only a positive stored position is applied. A stored 0 or less leaves the bar and label
     * unchanged, unlike updateSeekBar, which resets to 0:00.
     */
    private void restoreProgress(String url) {
        if (cacheService != null) {
            // Restore saved position
            int position = cacheService.getSize(url);
            // getSeekBar stores the view in the field used on the next line.
            if ((position > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
        }
    }

    // Store the status in the cache, with the player's position when one is known
    private void applyCacheStatusToPosition(String url, CacheItem.CacheStatus status) {
        // This does nothing unless a URL, a bound cache service and a playlist all exist. A
        // position of -1 stands for "not known", which is always the case unless the audio
        // service is on the shown track. In that case only the status is stored.
        if ((url != null) && (cacheService != null) && (playlist != null)) {
            int position;
            // isPlayingTrack already requires audioService to be non-null, so it can be
            // dereferenced here.
            if (isPlayingTrack()) {
                position = audioService.getPosition();
            } else {
                position = -1;
            }
            // Example: if the service is at 42,000 on the shown track, setSizeAndStatus stores
            // 42000 with the status. If another track is playing, the position is -1 and only
            // setStatus runs, keeping the earlier stored position.
            if (position != -1) {
                cacheService.setSizeAndStatus(url, position, status);
            } else {
                cacheService.setStatus(url, status);
            }
        }
    }

    /**
     * Sends the intent to the service first, so that the service runs even without a bound client.
     * It then binds with the same intent only if not yet bound, and sets serviceBinding so that
     * onStop unbinds it.
     */
    private void startPlayback(Intent startIntent) {
        startService(startIntent);
        // When already bound, only the seek bar needs syncing; the playback UI then follows the
        // service's STATE_CHANGED broadcasts.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Picks how to play the shown item. Assets and local files play directly. Remote items need a
     * bound cache service: a file the cache holds plays from it; otherwise STREAM mode streams it,
     * and any other mode starts a download with autoplay if canDownload allows. A live stream, or
     * an item that is neither remote nor local, starts nothing.
     */
    private void playEpisode(PlayMode startAction) {
        // Nothing happens unless the playlist exists and trackIndex is a valid index in it.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            // The playlist is handed to the service before the play intent, so TRACK_INDEX refers
            // to this playlist; caching is switched on for it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }
            // An index that isValidIndex accepted can still give a null item, which ends the call
            // here.
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                // Asset and local-file items skip all cache handling and go to the final else
                // branch.
                if (!currentItem.isAsset() && !currentItem.isLocalFile()) {
                    // Live streams, and items that are neither remote, asset nor local, fall
                    // through without any feedback.
                    if (!currentItem.type.isLiveStream() && currentItem.isRemote()) {
                        // Without the cache service no remote path can run, so the user is told
                        // the cache is unavailable instead.
                        if (cacheService == null) {
                            Toast.makeText(Podcast31757_Episode.this,
                                    R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        } else if (cacheService.hasFile(currentItem.uri)) {
                            // All three play intents carry the same three extras: the shown index,
                            // player type 2, and the seek bar's current position.
                            Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);

                            // Get position in current SeekBar
                            int seek = getSeekPosition();
                            // Example: with the bar dragged to 90,000, the service starts at
                            // 90,000 and the cache remembers that value for this URL.
                            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seek);

                            // Storing the start position also keeps later restoreProgress and
                            // updateSeekBar calls consistent with where playback begins.
                            cacheService.setSize(currentItem.uri, seek);

                            // STREAMING is shown only if the service is already on this file and
                            // streaming it; otherwise PLAYING.
                            if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming()) {
                                setStatus(CacheItem.CacheStatus.STREAMING);
                            } else {
                                setStatus(CacheItem.CacheStatus.PLAYING);
                            }
                            startPlayback(playIntent);
                        } else if (startAction == PlayMode.STREAM) {
                            Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);

                            // Get position in current SeekBar
                            int seek = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seek);

                            // The position is stored before streaming starts, as in the
                            // cached-file branch.
                            cacheService.setSize(currentItem.uri, seek);

                            // The mirror rule of the cached branch: PLAYING only if the service is
                            // already on this file as a local file, STREAMING otherwise.
                            if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingLocalFile()) {
                                setStatus(CacheItem.CacheStatus.PLAYING);
                            } else {
                                setStatus(CacheItem.CacheStatus.STREAMING);
                            }
                            startPlayback(playIntent);
                        } else if (canDownload(currentItem.uri)) {
                            // File is downloadable
                            String toPlayUrl = currentItem.uri;
                            // Reached only when the mode is not STREAM and canDownload allows it;
                            // an empty or null URL does nothing.
                            if ((toPlayUrl != null) && (toPlayUrl.length() > 0)) {
                                // Downloads need external storage; without it the user gets a
                                // toast and no download is requested.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // Get position in current SeekBar
                                    int seek = getSeekPosition();
                                    // The seek position is saved first, so the autoplay triggered
                                    // by DOWNLOADED resumes from it. The download call uses the
                                    // same arguments as the Download & Play context item.
                                    cacheService.setSize(currentItem.uri, seek);

                                    // Start download
                                    if (!cacheService.download(toPlayUrl, false, true)) {
                                        CharSequence msg = getString(R.string.error_unable_to_start_download);
                                        Toast.makeText(Podcast31757_Episode.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    // Shown instead of a download when external storage is
                                    // unavailable.
                                    CharSequence msg = getString(R.string.error_external_storage_not_available);
                                    Toast.makeText(Podcast31757_Episode.this, msg, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } else {
                    // Assets and local files start straight away with no download or cache check.
                    Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);

                    playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);

                    // Get position in current SeekBar
                    int seek = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seek);

                    // Here the cache service is optional; without it the start position simply is
                    // not stored.
                    if (cacheService != null) {
                        cacheService.setSize(currentItem.uri, seek);
                    }

                    // Assets and local files always show PLAYING, never STREAMING.
                    setStatus(CacheItem.CacheStatus.PLAYING);
                    startPlayback(playIntent);
                }
            }
        }
    }

    /**
     * Shows the item at index and makes it the current track. It fills the header texts, reloads
     * status and saved position from the cache, sets the total time, refreshes menus, and then
     * syncs the controls with the service's state. An index with no item changes nothing,
     * trackIndex included.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(index);
            // trackIndex changes only after the item is known to exist, so a bad index leaves the
            // previous track shown.
            if (audioItem != null) {
                trackIndex = index;

                String title = audioItem.title;
                String artist = "";
                String description = audioItem.description;
                String dateText = "";
                // artist is the empty literal, so hasArtist is false and the artist heading,
                // divider and text are always hidden here.
                boolean hasArtist = (artist != null) && (artist.length() > 0);

                // A missing or empty date leaves dateText empty, and the date row is then hidden.
                if ((audioItem.date != null) && (audioItem.date.length() > 0)) {
                    Date dt = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    // A parsed date becomes an abbreviated span relative to now at minute
                    // resolution. A string DateParser cannot read is shown as given.
                    if (dt != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = audioItem.date;  // Can't parse, just use the given string
                    }
                }
                boolean hasDate = (dateText != null) && (dateText.length() > 0);

                TextView txt = (TextView) findViewById(R.id.title_text);
                if (txt != null) {
                    txt.setText(title);
                }

                txt = (TextView) findViewById(R.id.track_text);
                // The counter is 1-based. Example: index 0 in a 12-item playlist passes 1 and 12
                // to the x_of_y string.
                if ((trackIndex != -1) && (playlist != null)) {
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (txt != null) {
                        txt.setText(trackText);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                txt = (TextView) findViewById(R.id.date_text);
                if (hasDate) {
                    if (txt != null) {
                        txt.setText(dateText);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                txt = (TextView) findViewById(R.id.description_text);
                if (txt != null) {
                    // Only null falls back to the no_description text; an empty description is
                    // shown empty.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    txt.setText(description);
                }

                TextView artistHTxt = (TextView) findViewById(R.id.artist_heading);
                View artistDivider = findViewById(R.id.artist_line);
                txt = (TextView) findViewById(R.id.artist_text);
                if (hasArtist) {
                    if (artistHTxt != null) {
                        artistHTxt.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(artist);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHTxt != null) {
                        artistHTxt.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                // Both calls need the cache service. If it is not bound yet, cacheConnection
                // repeats the status update and position restore once it connects.
                updateStatus(audioItem.uri);

                // Restore saved position
                restoreProgress(audioItem.uri);

                // The duration is in seconds. It is formatted with formatSeconds, while positions
                // use formatTime.
                int totalDuration = audioItem.duration;

                // Example: 1800 seconds sets the bar maximum to 1,800,000 and the total label to
                // formatSeconds(1800). A duration of 0 leaves the previous maximum and total text
                // in place.
                if (totalDuration > 0) {
                    String totalDurationText = TimeFormatter.formatSeconds(totalDuration);
                    setTotalTime(totalDurationText);
                    if (getSeekBar() != null) {
                        // updateSeekBar later replaces this maximum with the service's own
                        // duration when the service is prepared on this track.
                        seekBar.setMax(totalDuration * 1000);
                    }
                }

                // Both refresh calls happen after trackIndex changes, since each depends on it.
                updateGotoItem();

                refreshMenuItems();

                // Unlike the receiver, this does not check that the service is on the shown track.
                // The buttons follow audioService.isPlaying() for whatever the service is playing.
                if (audioService != null) {
                    updatePlaybackButtons(audioService.isPlaying());
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        String fileUrl = getCurrentFileUrl();
                        CacheItem.CacheStatus status = getCacheState(fileUrl, CacheItem.CacheStatus.PLAYING);
                        setStatus(status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        String fileUrl = getCurrentFileUrl();
                        CacheItem.CacheStatus status = getCacheState(fileUrl, CacheItem.CacheStatus.STOPPED);
                        setStatus(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if ((currentItem != null) && currentItem.isRemote() &&
                                    ((cacheService == null) || !cacheService.hasFile(currentItem.uri))) {
                                String text = getString(R.string.buffering);
                                showStatusMessage(text);
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                // The category joins "Podcast (" with the activity name found by podcastId; the
                // label is the episode title.
                com.mivorio.dev295341.app794002.Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(Podcast31757_Episode.this, podcastId) + ")",
                        "Show Track", title);
            }
        }
    }

    /**
     * Visible when the service is bound, a track is shown, the service plays this playlist, and
     * the playlist's current index is not the shown one. The menu is invalidated only when
     * visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean wasVisible = gotoCurrentItem.isVisible();
            boolean isVisible = (audioService != null) && (trackIndex != -1) &&
                    isPlaylistActive() &&
                    !((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
            if (wasVisible != isVisible) {
                gotoCurrentItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True when the service's playlist is this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Narrower than isPlaylistActive: the service's own currentTrackIndex must also equal the
     * shown index.
     */
    private boolean isPlayingTrack() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.currentTrackIndex == trackIndex);
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Finds the bar itself if needed and sets both the bar and the label to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Cached lazily, and cleared in onStop so the next start looks the view up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Returns 0 when the bar cannot be found, so play intents then start from the beginning.
     */
    private int getSeekPosition() {
        int result = 0;
        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        }
        return result;
    }

    /**
     * Refreshes the bar once, then reposts itself every 1000 ms through seekBar while the service
     * is playing. The chain ends when the service pauses or stops, or when seekBar becomes null.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // onStop sets seekBar to null, so a tick after the activity stops does nothing and
            // does not repost.
            if (seekBar != null) {
                if ((audioService != null) &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    // Progress is copied only while the service is on this playlist at the shown
                    // index; for other tracks the loop still reposts but leaves the bar alone.
                    boolean correctPlayer = (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            (audioService.currentTrackIndex == trackIndex);
                    if (correctPlayer) {
                        int pos = audioService.getPosition();
                        // A position of 0 or less shows 0:00.
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.formatTime(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // Run again in 1 second, if playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Always looks the bar up again. If the service is not prepared or is on another track, the
     * bar shows the position saved in the cache. Otherwise it shows the service's live duration
     * and position and starts progressUpdater. In both cases the drag listener and the play/pause
     * buttons are then set.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean correctPlayer = (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    (audioService.currentTrackIndex == trackIndex);

            // Either condition means the service has no live position for the shown track, so the
            // saved position is used instead.
            if (!audioService.isPrepared() || !correctPlayer) {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                // Example: a stored 65,000 for the shown URL puts the bar at 65,000 and the label
                // at formatTime(65000); no stored value gives 0:00.
                if ((cacheService != null) && (item != null)) {
                    // Restore saved position
                    int position = cacheService.getSize(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or an item, only the bar is zeroed; the time label
                    // keeps its text.
                    seekBar.setProgress(0);
                }
            } else {
                // The service's duration becomes the maximum, replacing the duration-times-1000
                // value set by showTrack.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // A non-positive duration shows 0:00 as the total.
                int totalDuration = audioService.getDuration();
                String totalDurationText = totalDuration > 0 ? TimeFormatter.formatTime(totalDuration) : "0:00";
                setTotalTime(totalDurationText);

                // Starts the one-second progress loop only while playing; a paused track just
                // shows its position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }

            // Each call installs a new listener, replacing the earlier one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar sb, int position, boolean fromUser) {
                    // Only user drags are handled; progress set from code, such as by
                    // progressUpdater, is ignored here.
                    if (fromUser && (audioService != null)) {
                        // A drag seeks the service only when it is on the shown track. Otherwise
                        // it only moves the label and saves the position.
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                (audioService.currentTrackIndex == trackIndex)) {
                            audioService.seekTo(position);
                        }
                        String time = TimeFormatter.formatTime(position);
                        setCurrentTime(time);

                        // Example: dragging to 120,000 while another track plays stores 120000 for
                        // the shown URL. A later play sends SEEK_TO 120000, because playEpisode
                        // reads the bar.
                        if (cacheService != null) {
                            cacheService.setSize(getCurrentFileUrl(), position);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekbar) {
                }

                public void onStopTrackingTouch(SeekBar seekbar) {
                }
            });

            // The pause button shows only if the service is playing and on the shown track.
            boolean playingThisTrack = audioService.isPlaying() && correctPlayer;
            updatePlaybackButtons(playingThisTrack);
        }
    }

    /**
     * Pauses only when the service is on the shown track of this playlist.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)) {
            boolean correctPlayer = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    (audioService.currentTrackIndex == trackIndex);
            if (correctPlayer) {
                // The cache status is set to PAUSED before the pause request. The buttons change
                // later, when STATE_CHANGED reports Paused.
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
                }
                Intent pauseIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                // Sent with startService rather than a call on the bound service.
                startService(pauseIntent);
            }
        }
    }

    /**
     * Without a bound cache service the status text is left as it is.
     */
    private void updateStatus(String url) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(url);
            setStatus(status);
        }
    }

    /**
     * A null or empty URL never matches; this avoids matching the empty string that
     * getCurrentFileUrl returns when nothing is shown.
     */
    private boolean isCurrentFile(String fileUrl) {
        return (fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl());
    }

    /**
     * Example: if the cache says STREAMING, that is returned. If it says NONE, or no cache is
     * bound, defVal is returned.
     */
    private CacheItem.CacheStatus getCacheState(String fileUrl, CacheItem.CacheStatus defVal) {
        CacheItem.CacheStatus status = (cacheService != null) ?
                cacheService.getStatus(fileUrl) : CacheItem.CacheStatus.NONE;
        if (status == CacheItem.CacheStatus.NONE) {
            status = defVal;
        }
        return status;
    }

    /**
     * Requires currentTimeText to have been looked up already by setCurrentTime; until then this
     * does nothing. The label is made visible as blinking starts.
     */
    private void startBlinking() {
        if ((blinker != null) && (currentTimeText != null)) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * BlinkTimer.stop is called whenever blinker is set, even if it is not running.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Each tick toggles the label between visible and invisible, using blinkVisible to alternate.
     */
    private BlinkTimer blinker = new BlinkTimer (new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Returns false without a cache service. Otherwise any status except QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING allows a download; for example NONE, PAUSED, CANCELLED and ERROR all
     * return true.
     */
    private boolean canDownload(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(url);
        return (status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING) &&
                (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Counts both queued and active downloads; used by the cancel items in the context menu and
     * onPrepareOptionsMenu.
     */
    private boolean isDownloading(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(url);
        return (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Views are looked up lazily and kept.
     */
    private void updatePlaybackButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }

        // The whole buttons area gets the listener for the current state, so a tap anywhere in it
        // pauses while playing and plays otherwise.
        if (buttonsLayout != null) {
            buttonsLayout.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        // Exactly one of the play and pause icons is visible at a time.
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Created once per activity and reused, so updatePlaybackButtons can swap listeners without
     * allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Play Listener class
    private final class PlayClickListener implements View.OnClickListener {

        /**
         * Uses the play mode read from preferences in onStart.
         */
        public void onClick(View view) {
            playEpisode(playerType);
            getActivityTitleForAnalytics();
            com.mivorio.dev295341.app794002.Analytics.trackEvent("Podcast Episode", "Play", "Podcast31757");
        }
    }

    // Pause Listener class
    private final class PauseClickListener implements View.OnClickListener {

        /**
         * Pause has effect only when the service is on the shown track; see pausePlayback.
         */
        public void onClick(View view) {
            pausePlayback();
        }
    }

    // ServiceConnection methods for the audio cache service.
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Takes the service from the binder, points it at this podcast's cache file, and refreshes
        // the shown track's status, position and menu items.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // called when the connection is made
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // Set even when get() returned null, so onStop still unbinds.
            cacheBound = true;
            if (cacheService != null) {
                // Each podcast keeps its own cache file, so later status and size lookups refer to
                // this podcast's entries.
                cacheService.switchCacheFile("Podcast31757_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);
                        // When the service is already on the shown track, updateSeekBar supplies
                        // the live position, so the saved one is not restored over it.
                        boolean correctPlayer = (audioService != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                (audioService.currentTrackIndex == trackIndex);
                        if (!correctPlayer) {
                            restoreProgress(item.uri);
                        }
                    }
                    refreshMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // called when the unbindService method is called
            cacheBound = false;
            // onStop also clears these after unbinding.
            cacheService = null;
        }
    };

    /**
     * Shows or hides the download, cancel and delete items for the shown episode, and invalidates
     * the options menu only if one of them changed.
     */
    private void refreshMenuItems() {
        boolean invalidateMenu = false;
        // Without a cache service or playlist, every cache item is hidden.
        if ((cacheService != null) && (playlist != null)) {
            String currentUrl = getCurrentFileUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // isCached is true when the item is remote and the cache does not hold its file; it is
            // the precondition for Download and Cancel.
            boolean isCached = (currentItem != null) && currentItem.isRemote() &&
                    !cacheService.hasFile(currentUrl);

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean isVisible = isCached && canDownload(currentUrl);
                if (wasVisible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    invalidateMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                // Here Cancel needs the status to be exactly DOWNLOADING. onPrepareOptionsMenu
                // uses isDownloading, which also accepts QUEUED.
                boolean isVisible = isCached &&
                        ((cacheService != null) ? (cacheService.getStatus(currentUrl) == CacheItem.CacheStatus.DOWNLOADING) : false);
                if (wasVisible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    invalidateMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                // Delete is offered for any remote item whose file the cache holds.
                boolean isVisible = (currentItem != null) && currentItem.isRemote() && cacheService.hasFile(getCurrentFileUrl());
                if (wasVisible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    invalidateMenu = true;
                }
            }
        } else {
            // Only items that are currently visible are touched, so repeated calls do not
            // invalidate the menu.
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        }

        // A single invalidation covers any number of changed items.
        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /*
        ContextMenu
     */

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Built for the play, pause and buttons views registered in onCreate. Beyond the header,
        // entries appear only when both the cache service and the playlist exist.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        // The header is set even when no entries follow.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Entries use fixed ids: 11 Download & Play, 12 Download, 13 Cancel, 14 Stream, 15 Play,
        // 16 Pause, 17 Stop, 18 Rewind and 19 Delete. onContextItemSelected handles them.
        if ((cacheService != null) && (playlist != null)) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            // True when the item is remote and the cache does not hold its file. False covers held
            // files as well as asset and local items.
            boolean itemIsCached = (currentItem != null) && currentItem.isRemote() &&
                    !cacheService.hasFile(getCurrentFileUrl());
            // Playable-now options: Play unless this track is already playing, plus Pause and Stop
            // when it is the service's current track.
            if (!itemIsCached) {
                // Cached file options:
                // Play (Not already playing track)
                if (audioService == null) {
                    // With no service, isPlayingTrack is false, so the OR ends there and
                    // audioService is never dereferenced; Play is always offered.
                    if (!isPlayingTrack() || (!audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Play is offered when the service is on another track, or on this one but not
                    // playing.
                    if (!isPlayingTrack() || (!audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    // Pause (Already playing track)
                    if (isPlayingTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    // Stop (Already playing track)
                    if (isPlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // Streaming / Downloadable file options:
                // Download & Play (Not already cached, not in download queue)
                if (downloadEnabled && canDownload(getCurrentFileUrl())) {
                    // Both download entries need downloadEnabled and a status that canDownload
                    // accepts.
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                }
                // Download (Not already cached, not in download queue)
                if (downloadEnabled && canDownload(getCurrentFileUrl())) {
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                // Cancel download (Download queued or started)
                if (isDownloading(getCurrentFileUrl())) {
                    // Shown for queued as well as active downloads.
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Stream (and play) (Not cached & not in download queue)
                CacheItem.CacheStatus cacheState = (cacheService != null) ?
                        cacheService.getStatus(getCurrentFileUrl()) :
                        CacheItem.CacheStatus.NONE;
                // Stream is offered unless the cache status is STREAMING, DOWNLOADING, DOWNLOADED,
                // PLAYING or PAUSED. It is offered for QUEUED.
                boolean canStream = (cacheState != CacheItem.CacheStatus.STREAMING) &&
                        (cacheState != CacheItem.CacheStatus.DOWNLOADING) &&
                        (cacheState != CacheItem.CacheStatus.DOWNLOADED) &&
                        (cacheState != CacheItem.CacheStatus.PLAYING) &&
                        (cacheState != CacheItem.CacheStatus.PAUSED);
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause (Already playing track)
                if (isPlayingTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                // Stop (Already playing track)
                if (isPlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only when the bar shows progress. seekBar may be null after onStop,
            // which hides the entry.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                // Rewind
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete (Is cached)
            if (cacheService.hasFile(getCurrentFileUrl())) {
                // Delete depends only on the cache holding the file, whichever branch ran above.
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an entry only if its id is not already in the menu.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int menuItemTitleId) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(0, menuItemId, 0, menuItemTitleId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent startIntent;
        // The ids match those added in onCreateContextMenu.
        switch (item.getItemId()) {
            case 15:
                playEpisode(playerType);
                getActivityTitleForAnalytics();
                com.mivorio.dev295341.app794002.Analytics.trackEvent("Podcast Episode", "Play", "Podcast31757");
                return true;

            case 14:
                playEpisode(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                com.mivorio.dev295341.app794002.Analytics.trackEvent("Podcast Episode", "Play", "Podcast31757");
                return true;

            case 16:
                // Pause is ignored unless the shown track is the one playing.
                if (isPlayingTrack()) {
                    pausePlayback();
                }
                return true;

            case 17:
                // Stop is sent whenever the service plays this playlist, even on another track.
                if (isPlaylistActive()) {
                    startIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(startIntent);
                }
                return true;

            case 18:
                // Rewind seeks the service to 0 and clears the saved position of the playlist's
                // current item, which may not be the shown one.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setSize(currentItem.uri, 0);
                        }
                    }
                    // The shown bar is reset only when the shown track is the one playing.
                    if ((getSeekBar() != null) && isPlayingTrack()) {
                        seekBar.setProgress(0);
                        String time = "0:00";
                        setCurrentTime(time);
                    }
                }
                return true;

            case 12:
                // Download without autoplay. Without a bound service, a DOWNLOAD intent with
                // AUTOPLAY false starts the cache service instead.
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUrl(), false, false);
                } else {
                    startIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFileUrl());
                    startIntent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                    startService(startIntent);
                }
                return true;

            case 13:
                // Cancel needs a bound cache service; otherwise it does nothing.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            case 11:
                // The same as 12 but with autoplay, so the cache receiver starts playback at the
                // saved position once the file is in.
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUrl(), false, true);
                } else {
                    startIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFileUrl());
                    startIntent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
                    startService(startIntent);
                }
                getActivityTitleForAnalytics();
                com.mivorio.dev295341.app794002.Analytics.trackEvent("Podcast Episode", "Play", "Podcast31757");
                return true;

            case 19:
                // The DELETED broadcast then drives the status message and toast.
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFileUrl());
                } else {
                    startIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFileUrl());
                    startService(startIntent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /*
        Options Menu
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu and keeps references to the items whose visibility changes later;
        // their first visibility is set in onPrepareOptionsMenu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references let refreshMenuItems and updateGotoItem change visibility outside the
        // menu callbacks.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is always shown as a toolbar action with the share icon.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Not reached while shareEnabled stays true.
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Visible when the service plays this playlist and the playlist has a current index (not
        // -1) that differs from the shown one.
        if (gotoCurrentItem != null) {
            boolean visible = false;
            if ((playlist != null) && (audioService != null)) {
                visible = playlist.isSamePlaylist(audioService.getPlaylist());
                int curIndex = playlist.getCurrentIndex();
                // Example: the service on index 2 while index 5 is shown makes the item visible;
                // showing index 2 hides it.
                visible = visible && (curIndex != -1) && (curIndex != trackIndex);
            }
            gotoCurrentItem.setVisible(visible);
        }

        // The same rules as refreshMenuItems, except that downloadEnabled must be set and Cancel
        // also shows for QUEUED.
        if (downloadEnabled && (cacheService != null) && (playlist != null)) {
            String currentUrl = getCurrentFileUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isCached = (currentItem != null) && currentItem.isRemote() &&
                    !cacheService.hasFile(currentUrl);

            if (downloadItem != null) {
                downloadItem.setVisible(isCached && canDownload(currentUrl));
            }
            if (cancelDownloadItem != null) {
                // isDownloading accepts QUEUED and DOWNLOADING.
                cancelDownloadItem.setVisible(isCached && isDownloading(currentUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((currentItem != null) && currentItem.isRemote() && cacheService.hasFile(getCurrentFileUrl()));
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
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent startIntent;
        // Options items mirror several context entries, but by resource id.
        switch (item.getItemId()) {
            case R.id.rewind:
                // The same rewind logic as context item 18.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setSize(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingTrack()) {
                        seekBar.setProgress(0);
                        String time = "0:00";
                        setCurrentTime(time);
                    }
                }
                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    startIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(startIntent);
                }
                return true;

            case R.id.goto_current_track:
                // Jumps to the playlist's current index; -1 or no playlist shows a toast instead.
                if (playlist != null) {
                    int curTrackIndex = playlist.getCurrentIndex();
                    // showTrack also updates trackIndex, the header and the menu.
                    if (curTrackIndex != -1) {
                        showTrack(curTrackIndex);
                    } else {
                        CharSequence msg = getString(R.string.no_current_track);
                        Toast.makeText(Podcast31757_Episode.this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    CharSequence msg = getString(R.string.error_no_playlist);
                    Toast.makeText(Podcast31757_Episode.this, msg, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.download:
                // The same as context item 12: download without autoplay.
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUrl(), false, false);
                } else {
                    startIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFileUrl());
                    startIntent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                    startService(startIntent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFileUrl());
                } else {
                    startIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFileUrl());
                    startService(startIntent);
                }
                return true;

            case R.id.share:
                CharSequence shareText = "";
                // Without a playlist or an item, the shared text falls back to the window title.
                CharSequence itemTitle = getTitle().toString();

                // Example: title "T", artist "A", album "B" and a parseable date give "T (A, B,
                // <date>) <uri>". Album only gives "T (B) <uri>". No parts give "T <uri>".
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String dateText = audioItem.date;
                        // Each part counts only when non-empty; an unparseable date is dropped.
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        // The date must parse to count, so an unreadable date never adds an empty
                        // pair of brackets.
                        boolean hasDate = (dateText != null) && (dateText.length() > 0) && (DateParser.parse(dateText) != null);
                        // Artist comes first, then album, then date, each after a comma.
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date dt = DateParser.parse(dateText);
                                    if (dt != null) {
                                        title += ", " + DateUtils.formatDateTime(Podcast31757_Episode.this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date dt = DateParser.parse(dateText);
                                    if (dt != null) {
                                        title += ", " + DateUtils.formatDateTime(Podcast31757_Episode.this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date dt = DateParser.parse(dateText);
                                if (dt != null) {
                                    title += DateUtils.formatDateTime(Podcast31757_Episode.this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        // A space always separates the title part from the episode URL.
                        title += " ";
                        title += audioItem.uri;

                        shareText = title;
                        itemTitle = shareText;
                    }
                }

                // A plain-text ACTION_SEND; the system lets the user choose the target app.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The built text, or the window title when there is no item, is wrapped in the
                // listening_to string.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, itemTitle));
                startActivity(shareIntent);
                return true;

            case R.id.preferences:
                // Opens the preferences screen; the play mode chosen there is read again in the
                // next onStart.
                startIntent = new Intent(Podcast31757_Episode.this, PodcastPreferences.class);
                startActivity(startIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*
        Overrides
     */

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the content ad layout after the base class's delayed-ad handling.
        super.onDelayedAdLoad();
        AdLoader.loadAd(Podcast31757_Episode.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Keeps the new intent as the activity's intent, so later getIntent calls in onStart read
        // its TRACK_INDEX.
        if (intent != null) {
            setIntent(intent);
            // The current playlist is kept if the manager has none.
            Playlist newPlaylist = Podcast31757_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            // -1, or a missing extra, leaves the shown track unchanged.
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires the click listeners and context menus, finds the podcast
        // index, restores the track, loads the ad, and applies the default toolbar colors.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast31757_activity_title);

        // If the controls layout fails to inflate, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 equals View.NO_ID, so the inflated layout keeps its own root id rather than
            // taking one from the stub.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All three views also open the context menu, so a long press anywhere on the controls
        // shows the same entries.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }

        // Looked up once per instance by the activity's fully qualified name.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev295341.app794002.Podcast31757");
        }

        // Restore previous state
        if (savedInstanceState != null) {
            // The restored index is shown at once only if a playlist already exists. Otherwise
            // onStart shows it after loading the playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        // This block runs only when a playlist exists but no index was restored; it then takes the
        // index from the launching intent.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                // The manager's playlist replaces the current one before the index from the intent
                // is applied.
                playlist = Podcast31757_PlaylistManager.getPlaylist();
                showTrack(index);
            }
        }

        AdLoader.loadAd(Podcast31757_Episode.this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Volume keys control the music stream while this activity is in front.
        // applyToolbarColor(-1) below then sets the theme-derived icon color.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply default toolbar color
        applyToolbarColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt("Track", trackIndex);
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
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        // Loads the playlist, shows the track, reads the play mode, binds both services, registers
        // the receivers, and syncs the seek bar. showTrack runs before the services connect, so
        // the connection callbacks repeat the parts that need them.
        super.onStart();

        // A playlist kept from an earlier start is reused; only a null one is fetched from the
        // manager.
        if (playlist == null) {
            playlist = Podcast31757_PlaylistManager.getPlaylist();
            playlist = Podcast31757_PlaylistManager.getPlaylist();
        }

        if (playlist != null) {
            // A restored or already shown index wins over the intent's TRACK_INDEX.
            int index = -1;
            if (trackIndex != -1) {
                index = trackIndex;
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                }
            }
            if (index != -1) {
                showTrack(index);
            }
        }

        // Read on every start, so changes made in the preferences screen apply when returning.
        playerType = PodcastPreferences.getPlayMode(this);

        // Skips binding while a bind is pending or done; onStop clears both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
            // bindService only binds; it does not call the service's onStartCommand, so this START
            // intent does not itself start playback.
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The same guarded bind for the cache service; cacheConnection then switches it to this
        // podcast's cache file.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only once per start; onStop unregisters them and
        // sets them back to null.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev295341.app794002.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            // DOWNLOADED is in this filter, but FileDownloaderReceiver has no branch for it;
            // completion reaches the screen through the cache service's DOWNLOADED broadcast.
            IntentFilter filedownloaderFilter = new IntentFilter("com.mivorio.dev295341.app794002.FileDownloader.broadcast.DOWNLOADED");
            filedownloaderFilter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS");
            filedownloaderFilter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED");
            filedownloaderFilter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR");
            filedownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, filedownloaderFilter);
            }
        }

        // This filter lists every action AudioCacheServiceReceiver handles.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Binding completes after onStart returns, so audioService is still null here and this
        // call only finds the seek bar view. audioConnection calls updateSeekBar again on connect.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves the cache, unbinds both services, unregisters the receivers, and drops the cached
        // views, so the next onStart begins from a clean state.
        super.onStop();

        // The positions and statuses are saved to this podcast's cache file, directly when bound
        // or through a SAVE_CACHE intent when not.
        if (cacheService != null) {
            cacheService.startSave("Podcast31757_cache.dat");
        } else {
            Intent saveIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.mivorio.dev295341.app794002.extra.FILENAME", "Podcast31757_cache.dat");
            startService(saveIntent);
        }

        // A pending bind is also unbound, because bindService was already called. The fields are
        // cleared here since onServiceDisconnected is not called for an unbind.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        // Each receiver is unregistered once and set to null, so onStart can register a new one.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing these views makes the lazy getters look them up again, and stops
        // progressUpdater at its next tick.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onBackPressed() {
        // finish is called before the base handling of the back press.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The blinker is stopped before the base teardown.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int iconColor) {
        // -1 means no swatch color: backgrounds are left as they are, but the icon color is still
        // applied.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout cmLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (cmLayout != null) {
                cmLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        // Passing -1 here makes applyToolbarColor use the theme's color instead.
        applyToolbarColor(iconColor);
    }

    /**
     * The initial icon color, used until applyToolbarColor replaces it. If the theme attribute is
     * missing, it stays in use.
     */
    private int iconColor = 0xDFFFFFFF;

    private void applyToolbarColor(int color) {
        // -1 takes the control color from the theme's toolbar text color; any other value is used
        // directly.
        if (color == -1) {
            int appToolbarStyleResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A missing toolbar_theme attribute (resource id 0) keeps the previous iconColor.
            if (appToolbarStyleResId != 0) {
                iconColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, appToolbarStyleResId));
            }
        } else {
            iconColor = color;
        }

        // The play and pause icons are tinted with SRC_IN; the time, status, track and date texts
        // get the same color.
        ImageView playImg = (ImageView) findViewById(R.id.play);
        if (playImg != null) {
            playImg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImg = (ImageView) findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView s = (TextView) findViewById(R.id.time_current);
        if (s != null) {
            s.setTextColor(iconColor);
        }
        s = (TextView) findViewById(R.id.status_text);
        if (s != null) {
            s.setTextColor(iconColor);
        }
        s = (TextView) findViewById(R.id.time_total);
        if (s != null) {
            s.setTextColor(iconColor);
        }

        s = (TextView) findViewById(R.id.track_text);
        if (s != null) {
            s.setTextColor(iconColor);
        }
        s = (TextView) findViewById(R.id.date_text);
        if (s != null) {
            s.setTextColor(iconColor);
        }
    }
}
