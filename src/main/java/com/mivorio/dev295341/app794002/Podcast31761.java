/*
 * Shows a podcast's episodes in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onStart binds both services and registers four
 * broadcast receivers. onStop saves the playlist when it is expandable, cancels the cache sync
 * task, unbinds the services and unregisters the receivers. The `playlist` field comes either
 * straight from resource arrays or from Podcast31761_PlaylistManager broadcasts; each new playlist
 * is pushed to the service and the adapter. A background task reconciles cache records with files
 * on storage and with the service's current track, and context-menu group ids select download,
 * stream, playback, rewind, delete, share and ringtone actions.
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
 * Acts as the adapter's row-click and row-context-menu listener. updateList passes `this` for both
 * roles when it creates the PlaylistAdapter, so row taps arrive in onItemClick and long presses
 * arrive in onCreateItemContextMenu.
 */
public class Podcast31761 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so the value is shared by every instance of this screen. When false,
     * onCreateItemContextMenu leaves out both download entries (groups 11 and 12) for remote
     * tracks that are not yet cached.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Consulted by isParentReachable, which passes it this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * -1 means the index has not been looked up yet; onCreate fills it from
     * AppUtils.getActivityIndex. It is later passed to AppUtils.getActivityName to build the
     * fallback share text.
     */
    int colorIndex = -1;

    /**
     * Background pass over the playlist that brings the cache service's per-uri records in line
     * with reality. It unmarks files that are missing from storage, re-submits queued downloads,
     * clears stale PLAYING/STREAMING marks and stamps the service's current track with the live
     * state. onPostExecute redraws the list only when something changed. Each start site cancels
     * the previous task first, so normally only one runs at a time.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, String, Boolean> {

        public PlaylistCacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {

            // Stays false; it is returned only by the early exit, so a missing playlist or cache
            // service reports "nothing changed".
            boolean result = false;

            // The activity fields are copied into locals once, so the whole background pass works
            // on the same objects even if the main thread replaces a field while the loop runs.
            Playlist playlist = Podcast31761.this.playlist;
            AudioCacheService audioCache = audioCacheService;
            if (playlist == null || audioCache == null) {
                return Boolean.valueOf(result);
            }

            // Read once before the loop. When storage is not readable the file-existence test is
            // skipped and the guard below becomes true for every downloaded entry. For example,
            // with removeUnused false and cacheItem.downloaded true, `!(false && ...)` is true, so
            // setHasFile(uri, false) runs.
            boolean removeUnused = StorageUtils.isExternalStorageReadable();
            // Queued downloads are re-submitted only when this check passes; otherwise QUEUED
            // entries are left as they are.
            boolean downloadQueued = StorageUtils.isExternalStorageAvailable();
            AudioService audioService = Podcast31761.this.audioService;

            // With a service reference, the pass also reconciles play status. Without one, only
            // the file check in the second loop below runs.
            if (audioService != null) {
                boolean audioServicePlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // When the service plays another playlist, AudioItem.empty() stands in for its
                // track, so the isSameAs test below has a non-null item to compare against.
                AudioItem audioServiceCurrentTrack = audioServicePlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                int i = 0;
                boolean syncResult = false;
                int listSize = playlist.size();
                // isCancelled is checked on every iteration, so cancel(true) from onStop or from a
                // new sync stops the walk at the next item.
                while (i < listSize && !isCancelled()) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isServiceCurrentTrack = item.isSameAs(audioServiceCurrentTrack);

                        if (audioCache.contains(uri)) {
                            CacheItem cacheItem = audioCache.getItem(uri);

                            // A file marked as downloaded is unmarked unless it can be found on storage
                            if (cacheItem.downloaded && !(removeUnused && isCachedFileExisting(uri))) {
                                audioCache.setHasFile(uri, false);
                                syncResult = true;
                            }

                            // This status comes from the CacheItem fetched before setHasFile was
                            // called, so the branch below acts on the status as it was at the
                            // start of this item.
                            CacheItem.CacheStatus status = cacheItem.status;
                            if (downloadQueued && status == CacheItem.CacheStatus.QUEUED) {
                                // Only remote, non-live items are downloadable; a queued live
                                // stream or local file is left in QUEUED.
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCache.download(item.uri, false, false);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                if (!audioServicePlayingPlaylist || !isServiceCurrentTrack) {
                                    audioCache.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    syncResult = true;
                                }
                            }
                        }

                        // The service's own current track then gets its status from the service's
                        // live state: STREAMING or PLAYING while playing, PAUSED while paused. Any
                        // other state leaves the record unchanged.
                        if (audioServicePlayingPlaylist && isServiceCurrentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCache.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    audioCache.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                syncResult = true;
                            } else if (audioService.isPaused()) {
                                audioCache.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                syncResult = true;
                            }
                        }
                    }
                    i++;
                }
                // true when at least one record changed, which is the only case in which
                // onPostExecute redraws the list.
                return Boolean.valueOf(syncResult);
            }

            // No-service path: only the downloaded-file check runs, with the same storage rule as
            // above.
            int i = 0;
            boolean syncResult = false;
            int listSize = playlist.size();
            while (i < listSize && !isCancelled()) {
                AudioItem item = playlist.getItem(i);
                if (item != null) {
                    String uri = item.uri;

                    if (audioCache.contains(uri) && audioCache.getItem(uri).downloaded
                            && !(removeUnused && isCachedFileExisting(uri))) {
                        audioCache.setHasFile(uri, false);
                        syncResult = true;
                    }
                }
                i++;
            }
            return Boolean.valueOf(syncResult);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {

            // Skips the redraw when the task was cancelled or found nothing to change.
            if (isCancelled() || !result.booleanValue()) {
                return;
            }

            // The view or adapter may be gone, or not yet created, by the time the task finishes,
            // hence the two null exits.
            RecyclerView recyclerView = Podcast31761.this.recyclerView;
            if (recyclerView == null) {
                return;
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                return;
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy; most of the methods
     * below test it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in cacheConnection.onServiceConnected and cleared in its onServiceDisconnected; the
     * adapter reads cache status through the same object.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Each receiver field is non-null only between onStart and onStop. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and clears the
     * field.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The list shown on screen. It is replaced by playlist-manager broadcasts, built from
     * resources in onCreate, or swapped for the service's own instance when the service is already
     * playing the same list.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * One Toast is reused by setRepeatMode and setShuffleMode, so rapid toggles replace the text
     * shown instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * serviceBinding marks a bind request that has been sent; serviceBound marks an established
     * connection. bindAudioService does nothing while either is true, and onStop unbinds when
     * either is true and then clears both.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    /**
     * Same pair for the cache service connection, checked in onStart and onStop.
     */
    private boolean cacheBinding;
    private boolean cacheBound;

    /**
     * Cleared together with the cache service when that connection drops.
     */
    private CacheIndex cacheListener;
    /**
     * The most recent sync task. Each start site cancels the previous one before creating a new
     * one, and onStop cancels it and sets this to null.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * These flags gate context-menu groups 1 (ringtone), 2 (notification sound) and 3 (alarm
     * sound) in onContextItemSelected; a group whose flag is false does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareItemEnabled gates the per-row share entry (group 4); shareMenuEnabled decides whether
     * the toolbar share action is kept in onCreateOptionsMenu.
     */
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * These trackInfo* values back the track-info dialog. They are written by showTrackInfo, saved
     * in onSaveInstanceState and restored in onCreate, so the dialog can be rebuilt after the
     * activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog to
     * pick a fetch task, and cleared once a result is shown or the fetch is abandoned.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task. It is kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    InfoTask trackInfoTask;
    /**
     * isNewBadHtml compares a stream URL against this value; when they are equal, the live-stream
     * fetch is skipped and an empty result is shown. It is saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * True when the track resources describe a list the playlist manager must load or expand. It
     * drives the save in onStop and the interstitial reset in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or updateList starts track 0 and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set while the activity is being retained for a configuration change and reset in onPause.
     */
    private boolean retainedForConfigChange;

    /**
     * Refresh action item, or null when the menu has not been built or has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Records a request for the refresh spinner that arrived before the menu existed;
     * onCreateOptionsMenu applies it once refreshItem is found.
     */
    private boolean progressWhenActionReady;
    /**
     * Decides whether the refresh item survives onCreateOptionsMenu; it is true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * The views below are looked up lazily and some are reset to null in onStop or playTrackAt, so
     * code that uses them looks them up again or checks for null first.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    /**
     * Last status or error message, kept so that it survives recreation through the "StatusText"
     * key.
     */
    private String statusText;
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Flipped on each blinkTask tick; the next tick shows the time if true and hides it if false.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity. showTrackInfo and onPrepareDialog rely on it to get back onto the
     * UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the AudioService binding requested by bindAudioService and playTrackAt.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceReference; the null check below covers
            // the case where get() yields no service.
            Podcast31761.this.audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, adopts this screen's list. If it
                // already plays the same list, this screen adopts the service's instance instead,
                // so the rows show the service's current index and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every path in this class that hands a playlist to the service sets the same
                    // player type, 2, next to it.
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        Podcast31761.this.audioService.playerType = 2;
                        Podcast31761.this.audioService.setUseCache(true);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast31761.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A new sync starts now that the service's current track is known, so the
                // PLAYING/PAUSED marks can be stamped.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new PlaylistCacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }

                // A refresh that finished before the service was bound is honoured here by
                // starting the first track.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show or hide "go to current
            // track" for the new connection.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Podcast31761.this.serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding requested in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            Podcast31761.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Points the cache service at this screen's own cache file. Its LOADED broadcast
            // carrying this same filename triggers a further sync in AudioCacheServiceReceiver.
            audioCacheService.switchCacheFile("Podcast31761_cache.dat");

            // The audio service is told to use the cache only when it is playing this screen's
            // playlist.
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    audioService.setUseCache(true);
                }
            }

            // The adapter is null until updateList has run, for example while an expandable
            // playlist is still loading; in that case the cache is attached later, in updateList.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast31761.this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheDataSource(audioCacheService);
            }

            // Syncs again now that cache records are reachable; any earlier task is cancelled
            // first.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new PlaylistCacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Clears all cache references and detaches the adapter, so rows no longer read status
            // from a service that has gone away.
            cacheBound = false;
            cacheListener = null;
            audioCacheService = null;

            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast31761.this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheDataSource(null);
            }
        }
    };

    /**
     * Each tick applies the current timeBlinkVisible value and then flips it, so the current-time
     * label alternates between visible and invisible on successive ticks.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service and re-posts itself after 1000 ms while
     * the service is playing. Once playback stops, the chain ends after one final update.
     */
    private Runnable progressUpdateTask = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // getPosition returning -1 means no position is available; the time text then
                // shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posted on the seek bar, so the callback runs on the UI thread.
                    seekBar.postDelayed(progressUpdateTask, 1000L);
                }
            }
        }
    };

    /**
     * Action type (1 ringtone, 2 notification, 3 alarm) and track index saved while a permission
     * prompt or the settings screen is open; -1 means nothing is pending. The action type doubles
     * as the permission request code, which is how onRequestPermissionsResult knows what to do.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    private int unsetFlagsPrimary = 0xdfffffff;
    private int unsetFlagsSecondary = 0xdfffffff;

    /**
     * Opens the episode screen for the tapped row after an interstitial. Only the index travels in
     * the intent; the playlist itself is handed over through the playlist manager's static setter.
     */
    @Override
    public final void onItemClick(int index) {

        // Negative indices, such as a row position that is no longer valid, are ignored.
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast31761_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the back stack instead of stacking a
        // second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        Podcast31761_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the track index and its
     * group id is the action code that onContextItemSelected switches on, so the two methods must
     * stay in step.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

        // Invalid indices get no menu at all, not even the share entry.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            // A null item at a valid index falls back to a generic header; the code below checks
            // item for null before reading its fields.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a bound cache service, only the share entry is offered.
        if (audioCacheService != null) {
            boolean isCurrentTrack = true;
            // This branch covers remote tracks that are not yet cached and offers download,
            // cancel, stream and play-state controls. The else branch covers local or
            // already-downloaded tracks and offers play, pause, stop, rewind and delete.
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.hasFile(item.uri)) {
                if (downloadOptionsEnabled) {
                    boolean canDownload = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(item.uri);
                        // Download is offered unless the track is already queued, downloading,
                        // downloaded or playing. For example, a STREAMING track passes this test,
                        // but the check below then hides "download and play" and shows only
                        // "download".
                        canDownload = cacheStatus != CacheItem.CacheStatus.QUEUED
                                && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                                && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                                && cacheStatus != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canDownload) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel is offered only while the cache reports DOWNLOADING for this uri.
                if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered unless the track is already streaming, downloading,
                // downloaded or playing.
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(item.uri);
                    canStream = cacheStatus != CacheItem.CacheStatus.STREAMING
                            && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                            && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                            && cacheStatus != CacheItem.CacheStatus.PLAYING;
                }
                if (canStream) {
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                }

                // The row is the current track only when the service exists, plays this same list,
                // and this list's current index equals the row.
                if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackIndex)) {
                    isCurrentTrack = false;
                }
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                }
                // Stop is shown while the current track is playing or paused. Rewind needs a
                // position past 0, or, for other rows, a cached size above 0; playTrackAt sends
                // that size as the resume position.
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getSize(item.uri) > 0) {
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackIndex)) {
                    isCurrentTrack = false;
                }
                // In this branch the playlist's own recorded state is used instead of querying the
                // service.
                AudioService.PlaybackState playState = playlist.state;
                // Play is shown for any row except the current track while it is playing.
                if (!isCurrentTrack || playState != AudioService.PlaybackState.Playing) {
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    // Pause is shown for the current track while it is playing or still preparing.
                    if (playState == AudioService.PlaybackState.Playing || playState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (playState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getSize(item.uri) > 0) {
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }

                // Delete appears only when the cache holds a file for this uri.
                if (item != null && audioCacheService.hasFile(item.uri)) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added last and does not depend on the cache service.
        if (shareItemEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles cache-service broadcasts: redraws on status changes, auto-starts playback after a
     * download-and-play request, reports deletions and errors, and re-syncs when this screen's
     * cache file has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Rows read status from the cache service, so a full redraw picks up the change.
                RecyclerView.Adapter adapter = Podcast31761.this.recyclerView.getAdapter();
                if (adapter == null) {
                    return;
                }

                adapter.notifyDataSetChanged();
                return;
            }

            // A finished or already-cached download starts playback only when the broadcast
            // carries AUTOPLAY true and its uri is in this playlist. indexOfUri returns -1 for a
            // uri that is not found.
            if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.indexOfUri(uri);
                    }
                    if (trackIndex != -1 && intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            // The service is given this playlist first, so the TRACK_INDEX sent
                            // below refers to the right list.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                        }

                        Intent playIntent;
                        playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
                                Podcast31761.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                        // The service is started before it is bound, so playback does not depend
                        // on this screen's binding.
                        startService(playIntent);

                        // Has no effect if a binding is already established or pending.
                        bindAudioService();
                    }
                }
                return;
            }

            if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                // The deletion toast appears only for uris that belong to this playlist.
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast31761.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
                return;
            }

            if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
                // Reacts only to the file name this screen switched to in cacheConnection; LOADED
                // broadcasts for other cache files are ignored.
                if (uri != null && uri.equals("Podcast31761_cache.dat")) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new PlaylistCacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return;
            }

            // Cancellations need no handling here; any row change comes through STATUS_CHANGE.
            if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                // Null or empty error messages are dropped instead of being shown as a blank
                // toast.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast31761.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles audio-service broadcasts. Every action is ignored unless the service is currently
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);
                // A state change redraws every row so the play-state indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    return;
                }

                // Defaults to 0 when the broadcast carries no position.
                int progressPosition = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
                seekBar.setProgress(progressPosition);
                if (currentTimeView == null) {
                    // Looked up again here because onStop does not keep this view and it may not
                    // have been fetched yet.
                    currentTimeView = (TextView) Podcast31761.this.findViewById(R.id.time_current);
                }

                TextView textView = currentTimeView;
                if (textView != null) {
                    textView.setText(TimeFormatter.formatTime(progressPosition));
                }
                return;
            }

            // Text and track changes need no handling here.
            if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                if (message == null) {
                    return;
                }
                // A service error replaces the title line through setStatusText, which also keeps
                // the message for recreation.
                setStatusText(message);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts from SetRingtoneService.
     */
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
     * Handles playlist-manager broadcasts: adopts a loaded or expanded playlist, falls back to
     * expanding when loading fails, and stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is true when the service has no playlist or holds one equal to the
                // current list. Only then is the new list also set on the service at the end of
                // this branch.
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist == null || playlist.isSamePlaylist(Podcast31761.this.playlist)) {
                        wasPlaying = true;
                    }
                }

                // Repeat and shuffle settings are read from the old list before it is replaced, so
                // the user's choices carry over to the new instance.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast31761_PlaylistManager.getCurrentPlaylist();
                // With no playlist in the manager, nothing changes.
                if (newPlaylist == null) {
                    return;
                }

                Podcast31761.this.playlist = newPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // Hands the list to the service, redraws the rows and writes the list back to the
                // playlist file, in that order.
                syncServicePlaylist(Podcast31761.this.playlist);
                updateList();
                savePlaylistToFile();

                if (wasPlaying) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                return;
            }

            else if ("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no saved playlist could be loaded, the list is rebuilt from the resource
                // arrays through the manager.
                expandPlaylist();
                return;
            }

            else if ("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED except for saving here; the expand request
                // itself asks the manager to save after expanding.
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist == null || playlist.isSamePlaylist(Podcast31761.this.playlist)) {
                        wasPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast31761_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast31761.this.playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Podcast31761.this.playlist);
                    updateList();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is stopped whether or not a playlist arrived.
                hideRefreshProgress();
                return;
            }

            else if ("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            else if ("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra holds a PlaylistStatus constant name. Enum valueOf throws
                // IllegalArgumentException for a name that does not match.
                String statusName = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS");
                if (statusName == null) {
                    return;
                }
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_SAVING:
                        return;
                    case ERROR_LOADING:
                        return;
                    case ERROR_EXPANDING:
                        // Only an expansion error needs UI work: the refresh spinner started by
                        // expandPlaylist is stopped.
                        hideRefreshProgress();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a list to hand over.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureInitialized();
            // When the service's list does not equal the field `playlist`, a different playlist
            // identity makes this method return without handing anything over. The same identity
            // means the service's position is carried into the new list.
            if (!servicePlaylist.equals(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's current index is trusted only if the item at that index is the
                // service's current item. Otherwise that item is searched in the new list, first
                // as an item and then by uri. For example, if the service's current item sits at
                // index 5 of the new list, index 5 is used.
                int currentTrackInService = servicePlaylist.getCurrentIndex();
                if (currentTrackInService == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(currentTrackInService), audioService.getCurrentItem())) {
                    int index = -1;
                    AudioItem serviceCurrentItem = audioService.getCurrentItem();
                    if (serviceCurrentItem != null) {
                        index = newPlaylist.indexOf(serviceCurrentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                        }
                    }
                    currentTrackInService = index;
                }
                // An index of -1 or out of range leaves the new list's current index as it was.
                if (newPlaylist.isValidIndex(currentTrackInService)) {
                    newPlaylist.setCurrentIndex(currentTrackInService);
                }
            }
            // Copies the service's playback state so the rows show playing or paused correctly.
            newPlaylist.state = audioService.getState();
        }
        // A service with no playlist at all also receives the new list.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    /**
     * False for a null or empty uri or when the cache service is not bound. Otherwise it checks
     * that the cache's local path exists on disk.
     */
    private boolean isCachedFileExisting(String uri) {
        AudioCacheService audioCache = audioCacheService;
        return audioCache != null && uri != null && uri.length() > 0
                && new File(audioCache.getLocalPath(uri)).exists();
    }

    /**
     * Looks the view up lazily, because onStop does not keep it.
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
     * Plays the given row. It marks the row as current, hands the playlist to the service, and
     * sends a play intent that resumes from the cached size.
     */
    private void playTrackAt(int trackIndex) {

        AudioItem item = null;
        if (playlist != null) {
            // The current index is set before the checks below, so it stays changed even when
            // nothing ends up being played.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setUseCache(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, Podcast31761.this, audioService.getClass());
        intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);

        if (audioCacheService != null) {
            // The cached size is used as the resume point. For example, a size of 42000 puts
            // SEEK_TO 42000 into the intent; any value of 0 or more is sent, and negative values
            // are left out.
            int position = audioCacheService.getSize(item.uri);
            if (position >= 0) {
                intent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", position);
            }
        }

        startService(intent);
        // Forces setStatusText to look the title view up again.
        titleView = null;
        // If no connection exists yet, the service is bound with the same play intent so that the
        // activity receives the service reference.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's list is the same
     * playlist as this one.
     */
    private boolean isServicePlayingPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        boolean isArrayMatch = playlist.isSamePlaylist(servicePlaylist);
        return isArrayMatch;
    }

    /**
     * On API 23 and above, changing system sounds needs the WRITE_SETTINGS grant; below that level
     * this always returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Performs a ringtone, notification or alarm action once storage write permission is held.
     * Without the permission, it shows a rationale dialog or asks directly, using the action type
     * as the request code, and onRequestPermissionsResult then finishes the job.
     */
    private void startStorageAction(final int actionType, final int trackIndex) {

        pendingPermissionRequest = actionType;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type saved above is used as the request code, so the
                                // result handler can dispatch on it.
                                ActivityCompat.requestPermissions(Podcast31761.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request, so nothing runs later.
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), permissionListener, cancelListener);
                return;
            } else {
                // The answer arrives in onRequestPermissionsResult, where the pending track index
                // is read.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionType);
                return;
            }
        }
        // 1, 2 and 3 map to the ringtone, notification and alarm types; any other value does
        // nothing but clear the pending state.
        switch (actionType) {
            case 1:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the user to grant system-settings write access first. The positive button opens the
     * system screen with request code 50, and onActivityResult then continues with
     * startStorageAction if the grant was given.
     */
    private void startWriteSettingsAction(final int actionType, final int trackIndex) {
        pendingPermissionRequest = actionType;
        pendingPermissionTrack = trackIndex;

        DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev295341.app794002"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), permissionListener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant. Cancelling
     * through back or an outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks storage, playlist, item, live-stream status and phone capability in that order,
     * showing a toast and stopping at the first failure; it then asks SetRingtoneService to apply
     * the sound.
     */
    private void setAsRingtoneOrSound(int position, int type) {
        String msg;
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so any other storage state aborts.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // The flag becomes false only when a TelephonyManager exists and reports phone type 0
        // (PHONE_TYPE_NONE). In that case type 1, RingtoneManager.TYPE_RINGTONE, is refused, while
        // notification and alarm sounds still go through.
        boolean isGsmPhone = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            isGsmPhone = true;
        }
        if (!isGsmPhone && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service receives the item, the playlist's audio folder and the sound type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other type. All callers here pass one of the three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Builds "podcast_event" from the lower-cased "Podcast" and the suffix.
     */
    private static String analyticsEventName() {
        StringBuilder builder = new StringBuilder();
        builder.append("Podcast".toLowerCase());
        builder.append("_event");
        return builder.toString();
    }

    /**
     * Binds to the audio service with a START intent. serviceBinding is set before bindService, so
     * a second call during a pending bind does nothing.
     */
    private void bindAudioService() {
        if (serviceBound || serviceBinding) {
            return;
        }

        serviceBinding = true;
        Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.START", null,
                Podcast31761.this, AudioService.class);
        intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Builds the share text for one track. A title with metadata gives "Title (artist, album,
     * date) uri"; a title alone gives "Title uri"; with no title, the uri alone is used. The
     * result is wrapped in the listening_to string, or is empty when there is nothing to show.
     */
    private String buildListeningText(AudioItem item) {

        boolean hasTerm;
        String trackName = "";

        if (item != null) {
            trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String artistName = item.artist;
                String albumTitle = item.album;
                String trackYear = item.date;

                hasTerm = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // The parenthesised part lists only the fields that are present, joined by ", ".
                // For example, an album and date with no artist give "Title (Album, <date>)".
                if (hasTerm || hasAlbum || hasYear) {
                    trackName = trackName + " (";
                    if (hasTerm) {
                        trackName = trackName + artistName;
                        if (hasAlbum) {
                            trackName = trackName + ", " + albumTitle;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(trackYear);
                            // The date is parsed and then formatted with abbreviated names and
                            // only the date part shown, in the device locale.
                            trackName = trackName + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        trackName = trackName + albumTitle;
                        if (hasYear) {
                            Date date = DateParser.parse(trackYear);
                            trackName = trackName + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(trackYear);
                        trackName = trackName + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    trackName = trackName + ")";
                }
                String trackText = trackName;
                if (trackName.length() > 0) {
                    // A space separates the descriptive text from the uri appended next.
                    trackText = trackName + " ";
                }
                trackName = trackText + item.uri;
            } else {
                // With no title, the uri alone is used when it is present.
                trackName = "";
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * Saves the first fully visible row (-1 becomes 0) plus the playlist's state and current index
     * into the activity's private preferences. updateList reads "listIndex" back to restore the
     * scroll position.
     */
    private void savePlaybackState() {

        int position;
        if (layoutManager == null) {
            return;
        }

        position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }

        SharedPreferences preferences = getPreferences(0);
        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", position);

        if (playlist != null) {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        // commit writes synchronously, so the values are on disk before onPause returns.
        editor.commit();
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores its name under
     * REPEAT_MODE in a named preferences file. A non-empty message is shown through the shared
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {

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

        if (toastMsg != null && toastMsg.length() > 0) {
            if (toastMsg == null) {
                return;
            }
            if (toastMsg.length() <= 0) {
                return;
            }
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * Applies the shuffle mode to this list and also to the service's list when the service plays
     * this playlist. Unlike repeat mode, it is not written to preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (isServicePlayingPlaylist()) {
            audioService.getPlaylist().shuffleMode = shuffleMode;
        }

        // A null or empty message, as passed from the options menu, skips the toast.
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(toastMsg);
            toast.show();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void setStatusText(String statusText) {
        // Stored before any view work, so onSaveInstanceState keeps the text even if the title
        // view is missing.
        this.statusText = statusText;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Inflates the list menu, decides whether the share and refresh items are kept, and applies a
     * refresh spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share stays in the toolbar.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here so showRefreshProgress and hideRefreshProgress can swap its
        // action view later.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Returns the playlist's shuffle mode if a playlist exists, otherwise the service's mode, and
     * otherwise SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Creates the list adapter the first time and updates it on later calls. It then restores the
     * saved scroll position and, if a refresh is pending, starts playback.
     */
    private void updateList() {

        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created once and wired to this activity as click and context-menu
        // listener; later calls only swap its playlist and cache source.
        if (null == adapter) {
            PlaylistAdapter.ContextMenuListener menuListener = this;
            PlaylistAdapter.ItemClickListener clickListener = this;
            Playlist playlist = this.playlist;
            AudioCacheService cacheService = this.audioCacheService;
            int itemRes = R.layout.podcast_list_row_podcast31761;
            adapter = new PlaylistAdapter(this, clickListener, menuListener, playlist, cacheService, itemRes);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
                // A null cache service is not passed on, so an adapter that has a source keeps it.
                if (audioCacheService != null) {
                    AudioCacheService cacheService = audioCacheService;
                    playlistAdapter.setCacheDataSource(cacheService);
                }
            }
        }

        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // Scrolls back to the row saved by savePlaybackState, or row 0 when nothing was saved.
            int index = preferences.getInt("listIndex", 0);
            LinearLayoutManager layoutManager = this.layoutManager;
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // A pending refresh starts track 0 when the service is stopped, or when it is paused on a
        // different playlist. A service that is playing, or paused on this list, is left alone.
        if (refreshPending && playlist != null && audioService != null) {

            Playlist audioPlaylist = audioService.getPlaylist();
            boolean serviceMatch = playlist.isSamePlaylist(audioPlaylist);
            if (audioService.isStopped()) {
                playTrackAt(0);
            } else if (audioService.isPaused()) {
                if (!serviceMatch) {
                    playTrackAt(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from this screen's resource arrays. A fresh
     * playlist with the screen's id, manual load mode and repeat off is registered in the manager
     * first; the manager then receives the array resource ids, the playlist file name and a
     * request to save after expanding. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Podcast31761_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Podcast31761/podcast_playlist_794002_295341_31761";
        builder.loadMode = Playlist.LoadMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev295341.app794002.Podcast31761_Episode";
        Playlist expandedPlaylist = builder.build();

        Podcast31761_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        int fileArrayId = R.array.Podcast31761_track_files;
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID", fileArrayId);
        int titleArrayId = R.array.Podcast31761_track_titles;
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID", titleArrayId);
        int descrArrayId = R.array.Podcast31761_track_descriptions;
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descrArrayId);
        int typeArrayId = R.array.Podcast31761_track_types;
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID", typeArrayId);

        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", "Podcast31761_playlist.json");
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until the PLAYLIST_EXPANDED or expansion-error broadcast hides it.
        showRefreshProgress();
    }

    /**
     * Writes the current list to the playlist file. The list is passed through the manager's
     * static setter and the SAVE intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.action.SAVE", null,
                this, Podcast31761_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", "Podcast31761_playlist.json");
        Podcast31761_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Swaps the refresh item for a progress view. When the menu is not built yet, it records the
     * request so onCreateOptionsMenu can apply it.
     */
    private void showRefreshProgress() {

        boolean deferredProgress = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            deferredProgress = false;
        }

        progressWhenActionReady = deferredProgress;
    }

    /**
     * Restores the plain refresh icon and drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenActionReady = false;
    }

    /**
     * Dispatches the long-press menu built in onCreateItemContextMenu: the item id is the track
     * index and the group id is the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        Intent browseIntent;

        int trackIndex = menuItem.getItemId();

        // -1 (RecyclerView.NO_POSITION) is never treated as a track; it goes straight to the
        // superclass.
        if (trackIndex != RecyclerView.NO_POSITION)
        {
            AudioItem item = null;
            switch (menuItem.getGroupId())
            {
            case 1:
                if (ringtoneEnabled)
                {
                    // The settings grant is checked first. Without it, the user is sent to the
                    // system settings screen, and the storage step runs afterwards from
                    // onActivityResult.
                    if (canWriteSettings())
                        startStorageAction(1, trackIndex);
                    else
                        startWriteSettingsAction(1, trackIndex);
                }
                break;

            case 2:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                        startStorageAction(2, trackIndex);
                    else
                        startWriteSettingsAction(2, trackIndex);
                }
                break;

            case 3:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                        startStorageAction(3, trackIndex);
                    else
                        startWriteSettingsAction(3, trackIndex);
                }
                break;

            case 4:
                if (shareItemEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        // getItem may return null for this index, which produces the error toast
                        // instead of a share.
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String trackInfo = buildListeningText(item);
                            // An item whose title and uri are both empty falls back to "listening
                            // to" plus this screen's name.
                            String msg = trackInfo.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getActivityName(this, colorIndex))
                                    : trackInfo;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Records the item and opens progress dialog 3; onPrepareDialog then starts the
            // matching info fetch.
            case 6:
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Only remote, non-live tracks are downloaded. Without a bound cache service, the
                // request goes out as a DOWNLOAD intent with AUTOPLAY true, and the DOWNLOADED
                // broadcast later starts playback.
                if ((playlist != null) && ((item = playlist.getItem(trackIndex)) != null) && (item.isRemote()) && (!item.type.isLiveStream()))
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(item.uri, false, true);
                    }
                    else
                    {
                        browseIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        browseIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", item.uri);
                        browseIntent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
                        startService(browseIntent);
                    }
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast31761");
                }
                break;

            case 12:
                // Same as download-and-play, but with AUTOPLAY false, so the track is only saved.
                if ((playlist != null) && ((item = playlist.getItem(trackIndex)) != null) && (item.isRemote()) && (!item.type.isLiveStream()))
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(item.uri, false, false);
                    }
                    else
                    {
                        browseIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        browseIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", item.uri);
                        browseIntent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                        startService(browseIntent);
                    }
                }
                break;

            case 13:
                // Cancel needs the bound service; there is no intent fallback for it.
                if ((playlist != null) && (audioCacheService != null) && ((item = playlist.getItem(trackIndex)) != null))
                {
                    audioCacheService.cancelDownload(item.uri);
                }
                break;

            // Stream (14) and play (15) both go through playTrackAt, which resumes from the cached
            // size.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast31761");
                break;

            case 16:
                // Pause is sent only when the row is the service's current track in this same
                // list.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Podcast31761.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast31761.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // For the service's current track, playback seeks to 0 and the saved size is reset.
            // For any other row, only the saved size is reset, so the next playTrackAt starts from
            // 0. A redraw follows only when something was actually reset.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(trackIndex), 0);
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
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            // Without a bound service, the deletion is sent as a DELETE intent;
                            // the DELETED broadcast then shows the toast.
                            audioCacheService.deleteItem(item.uri);
                        }
                        else
                        {
                            browseIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            browseIntent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", item.uri);
                            startService(browseIntent);
                        }
                    }
                }
                break;

            // Unknown groups go to the superclass; every handled group returns true even when its
            // guard skipped the action.
            default:
                return super.onContextItemSelected(menuItem);
            }

            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Called by the info tasks' listeners and by onPrepareDialog. The work is posted to the
     * handler so it runs on the UI thread: it closes progress dialog 3, fills the trackInfo fields
     * and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {

        // Cleared at once, so cancelling the progress dialog after this point has no task to
        // cancel.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean validHtml = false;

                    removeDialog(3);
                    // DownloadResult.empty() is compared by identity; that result and null both
                    // mean the fetch produced nothing beyond the item's own title.
                    if ((result == null) || (DownloadResult.empty() == result))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String break_token = System.getProperty("line.separator");
                        String shoutcastTitle = result.getStreamTitle();
                        // A non-empty stream title is appended below the item title after a blank
                        // line.
                        if (shoutcastTitle.length() > 0)
                        {
                            trackInfoTitle = item.title + break_token + break_token + shoutcastTitle;
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A serverStatus of 0 means offline; any other value means online.
                        // Listener counts and bitrate follow, one per line.
                        String streamStatus = getString(
                                result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
                        String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
                        String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
                        String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                        trackInfoShoutcast = streamStatus + break_token +
                                currentListeners + break_token +
                                peakListeners + break_token +
                                maxListeners + break_token + bitrate;
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label depends on whether this uri differs from lastBadHtml.
                    validHtml = isNewBadHtml(item.uri);
                    String activityName = validHtml ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Podcast", "Show Track Info", activityName);
                }
            });
        }
    }

    /**
     * Drops the reference without cancelling the task.
     */
    void stopDownloadingTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * Resets the saved scroll so the next info dialog opens at the top.
     */
    void setTrackInfoPositiveButtonEnabled() {
        trackInfoScrollY = 0;
    }

    /**
     * Forgets the item whose info was being fetched.
     */
    void stopRetrievingMediaMetadata() {
        pendingItem = null;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31761_activity_title);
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
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // 50 is the request code used by startWriteSettingsAction. If the grant was given and both
        // pending values are set, the storage step runs next; otherwise the pending action is
        // dropped.
        if (requestCode == 50)
        {
            boolean canWrite = canWriteSettings();
            if (canWrite)
            {
                if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1))
                {
                    startStorageAction(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; play, pause and stop do
     * nothing until the service is bound.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
            case R.id.play:
                if (audioService != null)
                {
                    // The service is given this list before the intent, so TRACK_INDEX refers to
                    // it; 0 is used when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast31761");
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent;
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // Previous goes through the service when it is playing this list. Otherwise only
                // the local current index moves and the rows are redrawn, with no audio started.
                if (isServicePlayingPlaylist())
                {
                    Intent intent;
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                // Next follows the same rule as previous, with a manual advance on the local list.
                if (isServicePlayingPlaylist())
                {
                    Intent intent;
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    currentShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(currentShuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(currentShuffleMode, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
                // playlist or mode counts as OFF.
                Playlist.RepeatMode currentRepeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (currentRepeatMode) {
                case OFF:
                    currentRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String singleMsg = getString(R.string.repeating_current_song);
                    setRepeatMode(currentRepeatMode, singleMsg);
                    break;
                case ONE_TRACK:
                    currentRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String repeatAllMsg = getString(R.string.repeating_all_songs);
                    setRepeatMode(currentRepeatMode, repeatAllMsg);
                    break;
                case ALL_TRACKS:
                    currentRepeatMode = Playlist.RepeatMode.OFF;
                    String repeatOffMsg = getString(R.string.repeat_is_off);
                    setRepeatMode(currentRepeatMode, repeatOffMsg);
                    break;
                default:
                    break;
                }
                break;
            }
        }
    }

    /**
     * Sets up the list view, restores track-info and menu state from a saved bundle, and then
     * either asks the playlist manager to load the list or builds it directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean isGettingTrackInfo = false;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast31761_activity_title);

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an index that has not been resolved yet.
        if (this.colorIndex == -1) {
            this.colorIndex = AppUtils.getActivityIndex(this, getClass().getName());
        }

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A track-info dialog that was showing, or an item whose info was being fetched,
            // counts as "getting track info" and affects the load max age below.
            isGettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Puts the restored status text back into the title view.
                setStatusText(statusText);
            }

            progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When the manager is idle, the playlist is loaded or built here. While it is still
        // loading or expanding from an earlier instance, only the menu state is restored and the
        // result arrives later by broadcast.
        if (!Podcast31761_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31761_track_types, R.array.Podcast31761_track_files);

            if (playlistExpandable) {
                Intent intent;
                needRefreshAction = true;
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !isGettingTrackInfo) {
                    // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int. While
                    // track info is involved the age stays 0 instead.
                    maxAgeMillis = 1000 * 60 * 60 * 24;
                }
                intent = new Intent("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.action.LOAD", null, this,
                        Podcast31761_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", "Podcast31761_playlist.json");
                intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(intent);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Podcast31761/podcast_playlist_794002_295341_31761";
                Playlist.PlaylistExpander loadedBuilder = builder.fromResources(this, R.array.Podcast31761_track_files,
                        R.array.Podcast31761_track_titles, R.array.Podcast31761_track_descriptions,
                        R.array.Podcast31761_track_types);
                loadedBuilder.loadMode = Playlist.LoadMode.MANUAL;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.activityClassName = "com.mivorio.dev295341.app794002.Podcast31761_Episode";
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once.
                playlist = loadedBuilder.build();
                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start, expandability is recomputed because there is no bundle to
                // restore it from.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31761_track_types, R.array.Podcast31761_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast31761_PlaylistManager.isExpanding(this)) {
                // Shows the spinner again for an expansion that is still running.
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stays -1 if no display is available.
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info and is filled in onPrepareDialog; dialog 3 is the progress dialog
     * shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK or cancel both clear the showing flag, so the dialog is not
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch only while a task is recorded; once showTrackInfo
                    // has cleared it, cancelling just closes the dialog.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Cancels any info fetch and drops the service reference; the bindings themselves were
     * released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Handles toolbar actions: jump to the current track, share, refresh, shuffle and repeat
     * modes, stop, and preferences.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {

        boolean result = true;
        Intent intent;
        switch (menuItem.getItemId())
        {
        case R.id.goto_current_track:
            if ((playlist != null) && (audioService != null))
            {
                boolean isServicePlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                // The jump is offered only when the service plays this list and it has a current
                // index; otherwise the no-current-track toast is shown.
                if ((isServicePlayingList) && (index != -1))
                {
                    intent = new Intent(this, Podcast31761_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);

                    Podcast31761_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                    return true;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;

        case R.id.share:
            String status = "";
            String trackName;

            // While the service is active, the share text comes from its now-playing text (unless
            // it is the no_track placeholder) followed by the current uri. Otherwise it comes from
            // the list's current item.
            if ((audioService != null) && (audioService.isActive()))
            {
                trackName = audioService.getNowPlayingText();
                if ((trackName != null) && (trackName.length() > 0) && (!(trackName
                        .equals(getString(R.string.no_track)))))
                {
                    status = getString(R.string.listening_to, trackName);
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null)
                {
                    if (status.length() > 0)
                    {
                        status = status + " ";
                    }
                    status = status + item.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                trackName = buildListeningText(playlist.getCurrentItem());
                status = trackName;
            }

            // With nothing else to say, the text falls back to "listening to" plus this screen's
            // name.
            if (status.length() == 0)
            {
                status = getString(R.string.listening_to,
                        AppUtils.getActivityName(this, colorIndex));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, status);
            startActivity(sendIntent);
            result = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before expanding, so updateList can restore it when the
            // new list arrives.
            savePlaybackState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast31761");
            // The same event is tracked twice, once with this screen's label and once with no
            // label.
            Analytics.trackEvent("Podcast", "Refresh", null);
            result = true;
            break;

        case R.id.shuffle_mode_on:
            Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
            // Menu-driven changes pass a null message, so no toast is shown.
            setShuffleMode(newShuffleMode, null);
            result = true;
            break;

        case R.id.shuffle_mode_off:
            newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(newShuffleMode, null);
            result = true;
            break;

        case R.id.repeat_mode_off:
            // Repeat items need a playlist; without one, the superclass handles the selection.
            if (playlist != null)
            {
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(newRepeatMode, null);
                result = true;
            }
            else
            {
                result = super.onOptionsItemSelected(menuItem);
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(newRepeatMode, null);
                result = true;
            }
            else
            {
                result = super.onOptionsItemSelected(menuItem);
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(newRepeatMode, null);
                result = true;
            }
            else
            {
                result = super.onOptionsItemSelected(menuItem);
            }
            break;

        case R.id.stop:
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
            break;

        case R.id.preferences:

            // Launch Preference activity
            intent = new Intent(Podcast31761.this, PodcastPreferences.class);
            startActivity(intent);
            result = true;
            break;

        default:
            result = super.onOptionsItemSelected(menuItem);
            break;
        }

        return result;
    }

    /**
     * Saves the scroll position and play state each time the screen leaves the foreground and
     * clears the retain flag.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        retainedForConfigChange = false;
    }

    /**
     * For dialog 3, it chooses and starts the fetch task for pendingItem; for dialog 2, it copies
     * the trackInfo fields into the inflated view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 3:
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URL equals lastBadHtml skips the network fetch and shows
                    // an empty result.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        InfoTask.Listener resultConsumer = new InfoTask.Listener() {
                            @Override
                            public void onResult(DownloadResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(resultConsumer);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    InfoTask.Listener resultConsumer = new InfoTask.Listener() {
                        @Override
                        public void onResult(DownloadResult result) {
                            showTrackInfo(item, result);
                        }
                    };
                    // Bundled asset tracks are read through an asset file descriptor. Any other
                    // track is fetched by HtmlInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(resultConsumer);
                        trackInfoTask = infoTask;
                        try {
                            String itemUri = item.uri;
                            String folder = this.playlist.audioFolder;
                            if ((folder != null) && (!("".equals(folder)))) {
                                // A non-empty audio folder is prefixed. For example, folder
                                // "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                                itemUri = folder + "/" + itemUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(itemUri);
                            infoTask.execute(new AssetFileDescriptor[] { afd });
                            return;
                        } catch (IOException eio) {
                            // If the asset cannot be opened, the fetch is abandoned and an empty
                            // result is posted, so the progress dialog still closes and dialog 2
                            // opens.
                            eio.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            Handler localHandler = handler;
                            if (localHandler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    HtmlInfoTask resultHandler = new HtmlInfoTask(resultConsumer);
                    trackInfoTask = resultHandler;
                    resultHandler.execute(new String[] { item.uri });
                }
            } else {
                if (handler != null) {
                    // With no item to fetch, the progress dialog is closed on the next handler
                    // turn and the case is recorded in analytics.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                String activityName = "Error (AudioItem null)";
                Analytics.trackEvent("Podcast", "Show Track Info", activityName);
            }
            break;

        case 2:
            // Dialog 2 is filled only while showingTrackInfo is set and the view exists. Each
            // section is shown with its text, or hidden together with its heading and divider line
            // when the value is empty.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // A missing title shows the track_has_no_title placeholder instead of a
                        // blank line.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling before layout would have no height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
            break;

        default:
            break;
        }
    }

    /**
     * True for any non-null URL other than the last one recorded as bad.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Shows "go to current track" only under the same condition that onOptionsItemSelected checks
     * before jumping.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null)
        {
            boolean enableGotoCurrent = false;
            if ((playlist != null) && (audioService != null))
            {
                boolean isServicePlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if ((isServicePlayingList) && (index != -1))
                {
                    enableGotoCurrent = true;
                }
            }

            menuItem.setVisible(enableGotoCurrent);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] results) {
        // The request code is the action type set in startStorageAction. A grant runs the matching
        // sound action for the pending track; a denial does nothing.
        switch (reqCode) {
        case 1:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(reqCode, permissions, results);
        }

        // The pending action is cleared after every result, granted or not.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, the interstitial state is reset when the screen comes back
        // from being stopped.
        if (playlistExpandable) {
            AdLoader.resetInterstitial();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; the two methods must use the same names.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingItem != null)
        {
            // The item being fetched is saved only when there is one; onCreate treats its presence
            // as a fetch in progress.
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The scroll offset is read from the live dialog view, so the restored dialog
                // reopens at the same place.
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the four receivers. The null checks on each
     * receiver field prevent a second registration of the same receiver.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on every start, so a preference change made on another screen takes effect here.
        playbackMode = PodcastPreferences.getPlayMode(this);

        bindAudioService();

        if ((!cacheBound) && (!cacheBinding))
        {
            // The flag is set before binding, so a repeated onStart during a pending bind does not
            // bind twice.
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null,
                    Podcast31761.this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
        if (audioCacheReceiver == null)
        {
            intentFilter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
            // Each filter also carries the default category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null)
        {
            intentFilter = new IntentFilter("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            intentFilter = new IntentFilter("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev295341.app794002.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.Podcast31761.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Releases in order: save an expandable list unless the manager is busy, cancel the sync,
     * unbind audio, detach the adapter from the cache before unbinding it, unregister receivers,
     * drop view references, and stop the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            // The save is skipped while the manager is already saving or expanding.
            if (!Podcast31761_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null)
        {
            // The adapter stops reading cache status before the cache binding is released.
            playlistAdapter.setCacheDataSource(null);
        }
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioCacheReceiver != null)
        {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are looked up again the next time they are needed.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int statusBarColor, int backgroundColor) {
        // -1 means no colour was found, so the previous toolbar colour is kept.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
