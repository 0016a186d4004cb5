/*
 * Shows one episode from the playlist held by Podcast31767_PlaylistManager, with play and pause
 * buttons, a seek bar, a status line, and menus for downloading, deleting, sharing and rewinding.
 * onStart picks the playlist and track, binds the audio and cache services, and registers three
 * broadcast receivers; onStop saves the cache file, unbinds, and unregisters them. Broadcasts from
 * the audio service, the file downloader and the cache service reach the nested receivers. Each
 * receiver ignores anything not about the shown track's URI from getCurrentUri, then updates the
 * status text, progress bar, seek bar and menu items. The fields playlist, trackIndex,
 * audioService and audioCacheService are shared by every path; the two service fields are null
 * whenever the matching service is unbound. Player type 2 tags this screen's playback in play
 * intents and in the state broadcasts it accepts.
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
import android.os.Build;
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
 * Activity for one episode page. trackIndex selects the item in playlist, and most helpers read
 * those two fields rather than taking parameters, so showTrack must run before getCurrentUri, the
 * menus or playTrack refer to a real item.
 */
public class Podcast31767_Episode extends MivorioActivity
{
    // ******************************************************************************
    // Nested types
    // ******************************************************************************
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Each branch reads a URI or file extra and acts only when it equals the shown track's
         * URI. The LOADED branch is the exception: it compares against the cache file name that
         * cacheConnection passed to switchCacheFile.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // LOADED names a cache data file, not a track, so a load of some other podcast's cache
            // file does not refresh this menu.
            if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action))
            {
                // If the file that was loaded is ours...
                String fileName = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
                if (fileName != null && fileName.equals("Podcast31767_cache.dat"))
                {
                    // Refresh things that depend on the cache
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // A download started.
                String fileName = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                // The length test keeps an empty extra from matching the empty string that
                // getCurrentUri returns when no track is shown.
                if (fileName != null && fileName.length()>0)
                {
                    if (fileName.equals(getCurrentUri()))
                    {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // A download finished.
                String completedFile = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                // DOWNLOADED and ALREADY_IN_CACHE share this path, so a file found already cached
                // ends in the same state as one just fetched: progress bar hidden, menus
                // refreshed, and either playback or a DOWNLOADED status.
                if (completedFile!=null && completedFile.length()>0)
                {
                    if (completedFile.equals(getCurrentUri()))
                    {
                        // The progress bar is looked up lazily and kept in the field. It stays
                        // null if the layout has no such view, and every later use checks for
                        // that.
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

                        if (downloadProgress != null)
                            downloadProgress.setVisibility(View.GONE);

                        updateMenuItems();

                        // If auto-play was requested for this download, play it now from the
                        // saved position.
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                        // AUTOPLAY is true when the download was asked for with play, as in the
                        // download-and-play context item or the download branch of playTrack.
                        if (autoplay)
                        {
                            // The play intent is addressed to AudioService. The extras added below
                            // tell it which item to play, for which player, and where to start.
                            Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            showStatus(CacheItem.CacheStatus.PLAYING);

                            if (completedFile != null)
                            {
                                // Without a bound cache service or a playlist, no SEEK_TO extra is
                                // added, and the cache status is not updated.
                                if (audioCacheService != null && playlist != null)
                                {
                                    // -1 means the audio service is not on this track. In that case
                                    // only the status is written, and any position already saved
                                    // in the cache is left as it is.
                                    int position = -1;
                                    // isCurrentTrackActive also guarantees audioService is
                                    // non-null, so getPosition is reached only when the service is
                                    // on this playlist and this track.
                                    if (isCurrentTrackActive())
                                        position = audioService.getPosition();
                                    else
                                        position = -1;
                                    if (position != -1)
                                        audioCacheService.setSizeAndStatus(completedFile, position, CacheItem.CacheStatus.PLAYING);
                                    else
                                        audioCacheService.setStatus(completedFile, CacheItem.CacheStatus.PLAYING);
                                    // The cache's size slot holds the playback position in
                                    // milliseconds, the same unit as the seek bar, whose maximum
                                    // is the duration in seconds times 1000. For example, if the
                                    // service reported 42000, setSizeAndStatus stored 42000 and
                                    // SEEK_TO becomes 42000, so playback resumes 42 seconds in.
                                    playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", audioCacheService.getSize(completedFile));
                                }
                            }

                            // PLAYER_TYPE 2 is the value AudioServiceReceiver requires before it
                            // reacts to a state change, so playback started here is the playback
                            // this screen follows.
                            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);

                            // startAudioService also binds the service if this activity is not
                            // bound yet; otherwise it refreshes the seek bar.
                            startAudioService(playIntent);
                        }
                        else
                        {
                            // Without auto-play, the file is only marked as downloaded. The saved
                            // position is refreshed when the audio service is on this track, and
                            // left as it is otherwise.
                            showStatus(CacheItem.CacheStatus.DOWNLOADED);

                            if (completedFile != null)
                            {
                                if (audioCacheService != null && playlist != null)
                                {
                                    // If we were successful in getting a position-in-file, then save
                                    // the position to the cache along with the status. Otherwise just
                                    // update the cache status.
                                    int position = -1;
                                    // Same position rule as the auto-play branch: -1 means the
                                    // service is elsewhere, so only the status is written.
                                    if (isCurrentTrackActive())
                                        position = audioService.getPosition();
                                    else
                                        position = -1;
                                    if (position != -1)
                                        audioCacheService.setSizeAndStatus(completedFile, position, CacheItem.CacheStatus.DOWNLOADED);
                                    else
                                        audioCacheService.setStatus(completedFile, CacheItem.CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action))
            {
                // A deletion of the shown track briefly shows a deleted message, then puts back a
                // status derived from the services.
                String fileName = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentUri()))
                    {
                        showStatusText(context.getString(R.string.status_deleted));

                        // handler is final and created with the activity, so this guard always
                        // passes here; the delayed restore runs after 4500 milliseconds.
                        if (handler != null)
                        {
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The services are read when the runnable runs, not when it
                                    // was posted, because onStop may have nulled either reference
                                    // in between. The audio service's playing or paused state
                                    // outranks the cached status.
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                            showStatus(CacheItem.CacheStatus.PLAYING);
                                        else if (audioService.isPaused())
                                            showStatus(CacheItem.CacheStatus.PAUSED);
                                        else if (audioCacheService != null)
                                            showStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        showStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast is shown whether or not the delayed restore was scheduled.
                        Toast.makeText(Podcast31767_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentUri()))
                    {
                        // A cancellation from the cache service shows the CANCELLED label. Unlike
                        // the downloader's CANCELLED broadcast, it does not touch the progress
                        // bar.
                        showStatus(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentUri()))
                    {
                        // A non-empty error message is shown through the error_message format;
                        // otherwise the generic ERROR label from the status enum is used.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        else
                            showStatus(CacheItem.CacheStatus.ERROR);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Reflect the status change and update our menu by enabling/disabling appropriate
                // items.
                String fileName = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentUri()))
                    {
                        // A missing STATUS extra is ignored. A string that is not a CacheStatus
                        // constant name makes valueOf throw IllegalArgumentException.
                        String statusString = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATUS");
                        if (statusString != null)
                        {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                            showStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles the downloader's progress, cancel and error broadcasts for the shown track. Each
         * of them keeps the inline progress bar and the status text in step with the transfer.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Update the download progress counter.
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        // Both extras default to 0. A total of 0 means the size is unknown, so the
                        // text shows only the bytes received and the bar is not touched.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.TOTAL_BYTES", 0);
                        if (totalBytes>0)
                        {
                            // With a known total the status reads as x of y through the
                            // downloading_x_of_y_bytesize format, filled in by
                            // TimeFormatter.formatProgress.
                            showStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

                            if (downloadProgress != null)
                            {
                                // Both byte counts go through the same
                                // TimeFormatter.toProgressValue conversion before reaching the
                                // int-based ProgressBar, so max and progress stay on one scale.
                                int scaledProgress = TimeFormatter.toProgressValue(progressBytes);
                                int scaledTotal = TimeFormatter.toProgressValue(totalBytes);
                                downloadProgress.setMax(scaledTotal);
                                downloadProgress.setProgress(scaledProgress);
                                // The bar stays visible only while scaled progress is below the
                                // scaled total. Once they are equal the transfer is treated as
                                // done and the bar is hidden.
                                downloadProgress.setVisibility(scaledProgress < scaledTotal ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            showStatusText(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // The download has been cancelled. 
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        // A cancelled download shows the CANCELLED label and hides the progress
                        // bar. The menu update then brings back the download item if the file is
                        // still downloadable.
                        showStatus(CacheItem.CacheStatus.CANCELLED);
    
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    
                        if (downloadProgress != null)
                            downloadProgress.setVisibility(View.GONE);
    
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR".equals(action))
            {
                // An error occurred during download.
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
		                // The error text is preferred over the generic ERROR label. The bar is
		                // hidden in both cases so a stalled value does not stay on screen.
		                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
		                if (errorMessage!=null && errorMessage.length()>0)
		                    showStatusText(context.getString(R.string.error_message, errorMessage));
		                else
		    			    showStatus(CacheItem.CacheStatus.ERROR);
	
		                if (downloadProgress == null)
	    				    downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	
		                if (downloadProgress != null)
	    				    downloadProgress.setVisibility(View.GONE);
	
		                updateMenuItems();
		            }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles playback broadcasts from AudioService: state changes, position ticks, track
         * changes and errors. Now-playing text changes are received but not used.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Update the state
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action))
            {
                // STATE carries a PlaybackState constant name, PLAYER_TYPE defaults to 0 when
                // absent, and CURRENT_ITEM is the parcelled item the service is on.
                String stateString = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev295341.app794002.extra.CURRENT_ITEM");
                // The broadcast counts as ours only if it comes from player type 2, the playlist's
                // current index is the shown track, and the broadcast item matches the playlist's
                // current item. Any other state change falls to the else branch and shows the idle
                // look.
                if (playerType == 2 &&
                        playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // A null or unknown state name makes valueOf throw, so this branch depends on
                    // the service always sending STATE.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    boolean playing = state == AudioService.PlaybackState.Playing;
                    updatePlayPauseButtons(playing);

                    // Playing restarts the position polling through updateProgress and starts the
                    // time blink. The cache status is shown when one exists, otherwise PLAYING.
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        updateProgress();
                        startBlink();
                        showStatus(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));

                    } else if (state == AudioService.PlaybackState.Paused)
                    {
                        // Paused stops the blink, so the current time stays steady while playback
                        // is held.
                        stopBlink();
                        showStatus(CacheItem.CacheStatus.PAUSED);

                    } else if (state == AudioService.PlaybackState.Stopped)
                    {
                        // Stopped puts the seek bar back to zero. The fallback status is STOPPED,
                        // which showStatus renders as blank text.
                        resetProgress();
                        startBlink();
                        showStatus(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));

                    } else if (state == AudioService.PlaybackState.Preparing)
                    {
                        startBlink();
                        
                        // If it's downloadable and not cached, show buffering. Otherwise we
                        // are probably playing from cache.
                        if (playlist!=null)
                        {
                            // Buffering text appears only for a remote item the cache does not
                            // hold. For local or cached items the status line is left unchanged
                            // while preparing.
                            AudioItem aitem = playlist.getItem(trackIndex);
                            if (aitem != null)
                            {
                                boolean downloadable = aitem.isRemote();
                                boolean bufferingRequired = downloadable && (audioCacheService == null || !audioCacheService.hasFile(aitem.uri));
                                if (bufferingRequired)
                                    showStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    // The state is parsed again here. Only the Playing state refreshes the
                    // go-to-track item.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                }
                else
                {
                    // Another player or another track owns the service, so this screen shows a
                    // stopped look: zero progress, play button visible, time blinking.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action))
            {
                // If we were informed that our progress has changed, then set the progress bar to
                // the new position.
                String completedFile = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
                // isCurrentFile rejects null and empty names and anything other than the shown
                // track's URI.
                if (isCurrentFile(completedFile))
                {
                    // SEEK_POSITION defaults to 0 and uses the same millisecond scale as the seek
                    // bar.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        // getSeekBar above has just filled the seekBar field, so it is non-null
                        // here.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                        
                    // Save the position in the cache so that if we come back later, or have
                    // to fail over to streaming, we can oblige.
                    if (audioCacheService!=null)
                        audioCacheService.setSize(completedFile, seekPosition);
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The "Now Playing" text is not shown on this screen, so there is nothing to do.
            } else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action))
            {
                // The track has changed. Show it if it is in our playlist and isn't the same as our
                // current one.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", -1);
                // The shown episode follows the service to a new track only while the service
                // plays this playlist. The same index is skipped to avoid redrawing the page.
                if (isPlaylistActive() && newTrackIndex != trackIndex)
                    showTrack(newTrackIndex);
            } else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action))
            {
                // If the audio service encountered an error, show that message in our status text.
                if (audioService != null)
                    showStatus(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    // ******************************************************************************
    // Private/protected properties
    // ******************************************************************************
    int podcastId = -1;

    /**
     * Static, so every instance of this activity shares one ParentChecker. It answers
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Lazily filled from R.id.download_progress by the downloader and cache receivers. It is never
     * cleared in onStop.
     */
    private ProgressBar downloadProgress;
    /**
     * Non-null only between audioConnection.onServiceConnected and onServiceDisconnected or
     * onStop. Every use checks for null.
     */
    private AudioService audioService;
    /**
     * Non-null only between cacheConnection.onServiceConnected and onServiceDisconnected or
     * onStop. Cache reads fall back to NONE or to intents when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receiver fields are created and registered in onStart, and unregistered and nulled
     * in onStop. The null test in onStart keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The four menu item fields are set in onCreateOptionsMenu. Before that they are null, and the
     * menu update helpers skip them.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * statusText and seekBar are cleared in onStop and looked up again on next use.
     */
    private TextView statusText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private View controlsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toggled on each run of blinkRunnable, so the current time text alternates between visible
     * and invisible.
     */
    private boolean blinkState;
    /**
     * Bound flags become true in onServiceConnected. Binding flags are raised before bindService
     * so onStart does not bind twice while a connection is pending. onStop clears both pairs after
     * unbinding.
     */
    private boolean audioBound;
    private boolean audioBinding;
    private boolean cacheBound;
    private boolean cacheBinding;

    private Playlist playlist;
    /**
     * -1 means no track is shown yet. The value is saved under "Track" in onSaveInstanceState and
     * read back in onCreate.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled = true;
    /**
     * Set by onToolbarSwatchReady and used as the background colour of the controls and the
     * episode header.
     */
    private int toolbarColor;

    // How to respond to a play option when it is selected.
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Runs the delayed status restore after a cache deletion on the thread that created the
     * activity.
     */
    private final Handler handler = new Handler();

    /**
     * Position polling loop: it copies the service position onto the seek bar once a second. It
     * reposts itself only while the service is playing, so a pause or stop ends the loop on its
     * own.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Nothing is drawn unless the service is playing or paused. The loop also ends here
            // when the seek bar has been cleared in onStop.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean playlistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                // The service's current index is compared with the shown track, so browsing
                // another episode of the same playlist does not move this seek bar.
                boolean trackActive = playlistActive && audioService.currentTrackIndex == trackIndex;
                if (trackActive)
                {
                    int progress = audioService.getPosition();
                    // Non-positive positions, such as 0 right after start, show as 0:00 instead of
                    // going through formatTime.
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // As long as we're playing, update our progress every second.
                // If we paused in the mean time, just cancel.
                if (audioService.isPlaying())
                    seekBar.postDelayed(positionUpdater, 1000);
            }
        }
    };

    // ******************************************************************************
    // Public methods
    // ******************************************************************************
    @Override
    protected boolean isParentReachable()
    {
        // Parent navigation is allowed only when the shared checker approves this activity under
        // the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The class names accepted as a parent come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Default colour for the controls and texts until applyAccentColor replaces it with a theme or
     * swatch colour.
     */
    private int accentColor = 0xDFFFFFFF;
    @Override
    protected void setContentView()
    {
        // Called by the base class to inflate the episode layout. onCreate's lookups depend on it
        // having run.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // false leaves the window colour to the base class defaults.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }


    /**
     * Builds the controls and hooks up listeners. It then tries to show a track from saved state
     * or from the intent, loads the ad, routes the volume keys to music, and applies the theme
     * accent colour.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The toolbar title is the podcast's activity title string, the same one
        // getActivityTitleForAnalytics returns.
        setToolbarTitle(R.string.Podcast31767_activity_title);

        // Intercept the creation of this podcast music control panel so that we can choose the
        // layout we want to show to the user.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The ViewStub is inflated only once; after inflate it is gone from the hierarchy. A null
        // result hides the stub so no empty space is left.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);           // we're choosing to not keep a reference to it
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Lazy lookups: the buttons may already be set by updatePlayPauseButtons, so they are only
        // looked up when still null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the controls area opens onCreateContextMenu, which
            // builds the download, stream and playback options.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (controlsView == null)
            controlsView = findViewById(R.id.buttons);
        if (controlsView != null)
            registerForContextMenu(controlsView);

        // podcastId is used only to build the analytics category in showTrack. AppUtils resolves
        // it from the activity's key string.
        if (podcastId == -1)
        {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev295341.app794002.Podcast31767");
        }

        // After a restore, trackIndex comes from the "Track" key, which holds -1 if no track was
        // shown. The track is drawn only if a playlist is already set.
        if (savedInstanceState != null)
        {
            // Restore the instance state here if necessary.
            trackIndex = savedInstanceState.getInt("Track");

            // If we've reactivated this album with the instance from a snapshot, then most likely the
            // playlist that belongs to this activity is still in memory, so show our track.
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // If our playlist is currently in memory, discover where we should be
        if (playlist != null && trackIndex == -1) {
            // TRACK_INDEX from the launching intent picks the track. showTrack ignores an index
            // with no item, such as the default -1.
            Intent passedIntent = getIntent();
            if(passedIntent != null)
            {
                int nextTrackIndex = passedIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31767_PlaylistManager.getCurrentPlaylist();
                showTrack(nextTrackIndex);
            }
        }

        // The ad is loaded into contentAdLayout here and again from onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the volume stream so that when the listener presses a volume button,
        // our app changes its volume and not our alarm clock.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // We are not showing any album, so set this to default.
        applyAccentColor(-1);
    }

    /**
     * Runs the base class's delayed-load step, then fills the same ad container again.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * When the audio service connects, this screen and the service agree on one playlist. A
     * service with no playlist, or an idle one, adopts ours. A service already on the same
     * playlist gives us its copy. With no playlist of our own, we adopt the service's playlist if
     * it belongs to this activity.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
        	// The binder must be a ServiceBinder. A null service reference ends the callback
        	// before audioBound is set, so onStart will not treat the connection as live.
        	audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
        	if (audioService == null)
        		return;
        	
            audioBound = true;

            // updateProgress runs before any playlist changes below, so it uses whatever playlist
            // this activity held at connect time.
            updateProgress();

            // If we have a playlist already in memory (probably from onStart) then make sure we've
            // got the right playlist associated with the service...
            if (playlist != null)
            {
                // Make sure the service and this screen agree on the playlist.
                Playlist aplaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by ours, and the service is
                // tagged as player type 2.
                if (aplaylist == null || aplaylist.size() == 0)
                {
                    // If there is no playlist in the service, then make sure it uses ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else
                {
                    // When both sides hold the same playlist, the service's instance replaces ours
                    // so the current index and state match the service.
                    if (playlist.isSamePlaylist(aplaylist))
                    {
                        // If the current playlist is the same as our playlist, then make sure our
                        // version is as up-to-date as possible.
                        playlist = aplaylist;
                    }
                    else
                    {
                        // If there is an existing playlist loaded which is not the same, then
                        // if it's not preparing or playing, make sure it reflects our playlist.
                        boolean preparing = aplaylist.state == AudioService.PlaybackState.Preparing;
                        // A different playlist that is preparing, playing or paused is left alone,
                        // so opening this page does not take over another player's playback.
                        boolean playing = aplaylist.state == AudioService.PlaybackState.Playing;
                        boolean paused = aplaylist.state == AudioService.PlaybackState.Paused;
                        if (!preparing && !playing && !paused)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Update the menu
                supportInvalidateOptionsMenu();
                
                // If we're showing the playlist we're currently listening to, and it has just been
                // paused, then update the blinking of the current time.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
                {
                    AudioItem aitem = playlist.getCurrentItem();
                    if (aitem != null && aitem.isSameAs(audioService.getCurrentItem()))
                        stopBlink();
                }
            } else
            {
                // If we don't have a playlist from some other source, then get whatever we're
                // currently listening to, if we have it (probably from onStart)
                Playlist aplaylist = audioService.getPlaylist();
                // A service playlist is adopted only when it is non-empty and was started by
                // player type 2.
                if (aplaylist != null && aplaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    // If this is the same playlist we are trying to show, then show it.
                    String className = getClass().getName();
                    // The playlist belongs here if it names this activity class, or if this class
                    // name contains the playlist's owner tag. The shown track then jumps to the
                    // playlist's current index.
                    if (className.equals(aplaylist.activityClassName) ||
                            className.contains(aplaylist.ownerTag))
                    {
                        playlist = aplaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The flags and reference are cleared so no later callback uses a dead service.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * When the cache service connects, it is pointed at this podcast's cache file. If a playlist
     * is set, the shown track's status, saved position and menu items are then refreshed.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
        	audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();

            // cacheBound is set even when the reference is null, so onStop still unbinds this
            // connection.
            cacheBound = true;

            if (audioCacheService != null)
            {
                // Make sure the service is using this podcast's cache file.
                audioCacheService.switchCacheFile("Podcast31767_cache.dat");
                
                // If we have a playlist and we got bound to the Cache service,
                // then initialize the menu item states.
                if (playlist != null)
                {
                    // playlist.getItem(trackIndex) gives null when no track is shown, which skips
                    // the status and progress refresh.
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        refreshCacheStatus(currentItem.uri);

                        // If we are showing the page for the currently playing track, do not
                        // restore its saved progress; the audio service is already reporting it.
                        boolean trackActive = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;

                        // The saved position is restored only when the audio service is not on
                        // this track; otherwise the live position already reported is kept.
                        if (!trackActive)
                            restoreDownloadProgress(currentItem.uri);
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Inflates the episode menu and keeps references to the four items whose visibility the
     * activity changes later. The share item is promoted to the action bar with an icon, or
     * removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These fields let updateMenuItems and updateGotoTrackItem toggle visibility without
        // waiting for a menu rebuild.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The base class's three-argument onCreateOptionsMenu finishes the menu and gives the
        // return value.
        return super.onCreateOptionsMenu(inflater, menu,true);
    }

    /**
     * Sets visibility each time the menu is prepared. Go-to-track needs an active playlist whose
     * current index differs from the shown track. The download items need downloading allowed, a
     * bound cache and a playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Example: the service plays index 3 of this playlist while index 5 is shown, so
                // the item is visible. With index 3 shown, or a current index of -1, it is hidden.
                gotoTrackItem.setVisible(playlistActive && currentTrackIndex!=-1 && currentTrackIndex!=trackIndex);
            }
            else
            {
                gotoTrackItem.setVisible(false);
            }
        }

        // If we've got a cache service, and we are able to show the items with no problem, then do so.
        boolean showDownloadMenus = downloadAllowed && audioCacheService != null && playlist != null;
        // downloadAllowed is a static switch set to true. When it is false or the cache is
        // unbound, all three download items are hidden.
        if (showDownloadMenus)
        {
            String currentUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // A track counts as downloadable only if it is remote and not yet held by the cache.
            // Local or cached items never show Download or Cancel.
            boolean downloadableTrack = item != null && item.isRemote() && !audioCacheService.hasFile(currentUri);
            if (downloadItem != null)
            {
                // If this is downloadable and not currently in the cache, then show the item.
                // Otherwise, do not show it.
                if (downloadableTrack && isDownloadable(currentUri))
                    downloadItem.setVisible(true);
                else
                    downloadItem.setVisible(false);
            }
            // Cancel is offered while isDownloadInProgress reports QUEUED or DOWNLOADING for the
            // URI.
            if (cancelDownloadItem != null)
            {
                // Only show the menu item if it's a track that is downloadable, and it fits into
                // one of the statuses which allow the download to be cancelled. Otherwise, hide it.
                if (downloadableTrack && isDownloadInProgress(currentUri))
                    cancelDownloadItem.setVisible(true);
                else
                    cancelDownloadItem.setVisible(false);
            }
            // Delete depends only on the item being remote and the cache holding its file,
            // whatever its status.
            if (deleteItem != null)
            {
                // Only show the menu item if it's a track that is downloadable and we are sitting
                // on top of a downloaded file. Otherwise, hide it.
                if (item != null && item.isRemote() && audioCacheService.hasFile(getCurrentUri()))
                    deleteItem.setVisible(true);
                else
                    deleteItem.setVisible(false);
            }
        } else {    // if download items are not allowed and/or the cache service is not bound.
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
     * Handles the options menu. Cache actions fall back to starting AudioCacheService with an
     * intent when the service is not bound. Playback actions act only when the audio service is on
     * this playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        switch (item.getItemId())
        {
            // Show the preferences screen.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.goto_current_track:
                // Jumps to the playlist's current index. When there is no current track or no
                // playlist, a toast names the reason instead.
                int currentTrackIndex = -1;
                int errorMessageId = 0;
                if (playlist != null)
                {
                    currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1)
                    {
                        showTrack(currentTrackIndex);
                        return true;
                    }
                    else
                        errorMessageId = R.string.no_current_track;
                }
                else
                    errorMessageId = R.string.error_no_playlist;
                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                return true;

            // Rewind seeks the service to 0 and clears the saved position of the playlist's
            // current item. The seek bar resets only when the shown track is the one playing.
            case R.id.rewind:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCacheService!=null && playlist!=null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setSize(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // Cancel the download...
            case R.id.cancel_download:
                // Cancel needs a bound cache service; without one the item does nothing.
                if (audioCacheService!=null)
                    audioCacheService.cancelDownload(getCurrentUri());
                return true;

            // Download the file
            case R.id.download:
                // Download without auto-play. The bound-service call and the DOWNLOAD intent with
                // AUTOPLAY false ask for the same thing.
                if (audioCacheService!=null)
                    audioCacheService.download(getCurrentUri(), false, false);
                else
                {
                    intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                    startService(intent);
                };
                return true;

            // Delete this file from the cache. Do this as an intent if we don't have the service
            // currently bound.
            case R.id.delete:
                // Delete uses the bound service when it can, otherwise a DELETE intent naming the
                // shown URI.
                if (audioCacheService!=null)
                    audioCacheService.deleteItem(getCurrentUri());
                else
                {
                    intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                };
                return true;

            case R.id.share:
                // Built as the title, optional author/album/date details in brackets, a space and
                // the item URI. Without a playlist or an item at trackIndex, the activity title is
                // shared instead.
                String shareString = "";        // initialize so that at least we've tried
                // Example: title T, author A, album B and a parseable date give "T (A, B,
                // <abbreviated date>) <uri>". With only album B it gives "T (B) <uri>". With no
                // details it gives "T <uri>".
                String sharedText = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String trackName = audioItem.title;
                        String trackAuthor = audioItem.artist;
                        String trackAlbum = audioItem.album;
                        String trackDate = audioItem.date;

                        boolean hasAlbum = trackAlbum!=null && trackAlbum.length()>0;
                        boolean hasAuthor = trackAuthor!=null && trackAuthor.length()>0;
                        // A date counts only when DateParser can parse it, so an unparseable date
                        // is left out instead of shown raw.
                        boolean hasTrackDate = trackDate!=null && trackDate.length()>0 && DateParser.parse(trackDate)!=null;
                        if (hasAlbum || hasAuthor || hasTrackDate)
                        {
                            trackName +=" (";

                            if (hasAuthor)
                            {
                                trackName += trackAuthor;

                                if (hasAlbum)
                                    trackName += ", " + trackAlbum;

                                if (hasTrackDate)
                                {
                                    Date parsedDate = DateParser.parse(trackDate);
                                    if (parsedDate != null)
                                        trackName += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasAlbum)
                            {
                                trackName += trackAlbum;

                                if (hasTrackDate)
                                {
                                    Date parsedDate = DateParser.parse(trackDate);
                                    if (parsedDate != null)
                                        trackName += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            else if (hasTrackDate)
                            {
                                Date parsedDate = DateParser.parse(trackDate);
                                if (parsedDate != null)
                                    trackName += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }

                            trackName +=")";
                        }

                        // The URI follows the title after one space, so the shared text lets the
                        // listener open the episode.
                        shareString = trackName + " ";
                        shareString = shareString + audioItem.uri;
                        sharedText = shareString;
                    }
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text is wrapped in the listening_to format and sent through an ACTION_SEND
                // chooser as plain text.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, sharedText));
                startActivity(shareIntent);
                return true;

            // Stop the current audio from playing.
            case R.id.stop:
                // Stop is sent as a STOP intent to AudioService, and only when the service holds
                // this playlist.
                if (isPlaylistActive())
                {
                    Intent stopIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Static switch read by onPrepareOptionsMenu and onCreateContextMenu; nothing shown changes
     * it.
     */
    private static boolean downloadAllowed = true;
    /**
     * Builds the long-press menu for the controls. With a bound cache and a playlist, the items
     * depend on whether the track is remote and uncached, on its cache status, and on whether the
     * service is playing this track.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // A null menu returns right after the base class call, before the header is set.
        if (menu == null)
        	return;
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // If we've got a cache service, and we are able to show the items with no problem, then do so.
        if (audioCacheService != null && playlist != null)
        {
            // Without a bound cache service or a playlist, only the header title is set.
            AudioItem item = playlist.getItem(trackIndex);
	        boolean downloadableTrack = item != null && item.isRemote() && !audioCacheService.hasFile(getCurrentUri());

		    // A remote, uncached track gets download, cancel and stream choices as well as pause
		    // and stop. Local or cached tracks get play, pause and stop.
		    if (downloadableTrack)
		    {
				if (downloadAllowed)
	            {
					// Only show the menu item if it's a track that is downloadable, and it is not in the cache already.
					// Otherwise, hide it.
					if (isDownloadable(getCurrentUri()))
					{
		                // addMenuItem skips ids already in the menu, so rebuilding the context
		                // menu does not add duplicates.
		                addMenuItem(menu, CONTEXTMENU_DOWNLOADANDPLAY, R.string.audio_context_menu_download_and_play);
		                addMenuItem(menu, CONTEXTMENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
				}
	                
				// Only show the menu item if it's a track that is downloadable, and it fits into
				// one of the statuses which allow the download to be cancelled. Otherwise, hide it.
				if (isDownloadInProgress(getCurrentUri()))
		            addMenuItem(menu, CONTEXTMENU_CANCEL, R.string.audio_context_menu_cancel_download);

                // Only change to streaming if we are in any status *other* than STREAMING
                // (while we are playing from the cache or already streaming)
                CacheItem.CacheStatus streamingStatus = resolveStatus(getCurrentUri(), CacheItem.CacheStatus.NONE);
                // Example: a cache status of NONE, CANCELLED or ERROR allows Stream; STREAMING,
                // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED hides it. With no cache status,
                // resolveStatus returns the NONE fallback.
                boolean canStream = streamingStatus != CacheItem.CacheStatus.STREAMING &&
                                    streamingStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                    streamingStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                    streamingStatus != CacheItem.CacheStatus.PLAYING &&
                                    streamingStatus != CacheItem.CacheStatus.PAUSED;

                if (canStream)
	                addMenuItem(menu, CONTEXTMENU_STREAM, R.string.audio_context_menu_stream);
            
                // Only show the PAUSE option if we are sitting on top of the track, and that
                // track is actually playing...
                if (isCurrentTrackActive() && audioService.isPlaying())
                    addMenuItem(menu, CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause);

                // Only show the STOP option if we are sitting on top of the track, and that
                // track is actually playing or paused.
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, CONTEXTMENU_STOP, R.string.audio_context_menu_stop);
        	}
        	else
        	{
		        // With no audio service, isCurrentTrackActive is false, so this branch always adds
		        // Play.
		        if (audioService == null)
		        {
		        	// This is a non-cached item, and we have no service. Schedule playback and we'll see
		        	// what happens.
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
		                addMenuItem(menu, CONTEXTMENU_PLAY, R.string.audio_context_menu_play);
		        }
		        else
		        {	
		            // Show PLAY if either we have no current track playing and we are sitting on the
		            // track for which play was requested, or if we are currently playing but we are
		            // sitting on some *other* track.
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
		                addMenuItem(menu, CONTEXTMENU_PLAY, R.string.audio_context_menu_play);
		
		            // Only show the PAUSE option if we are sitting on top of the track, and that
		            // track is actually playing...
                    if (isCurrentTrackActive() && audioService.isPlaying())
		                addMenuItem(menu, CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause);
		
		            // Only show the STOP option if we are sitting on top of the track, and that
		            // track is actually playing or paused.
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
		                addMenuItem(menu, CONTEXTMENU_STOP, R.string.audio_context_menu_stop);
		        }
        	}

            // Only show the REWIND option if we have a seek position above 0.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, CONTEXTMENU_REWIND, R.string.audio_context_menu_rewind);

            // Only show the DELETE option if we have the album in the cache.
	        if (audioCacheService.hasFile(getCurrentUri()))
	            addMenuItem(menu, CONTEXTMENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    // **********************************************************************************************
    // CONTEXT MENU IDS
    // **********************************************************************************************
    private static final int CONTEXTMENU_DOWNLOADANDPLAY = 11;
    /**
     * Context menu ids 11 to 19 are local to this activity and are matched in
     * onContextItemSelected.
     */
    private static final int CONTEXTMENU_DOWNLOAD = 12;
    private static final int CONTEXTMENU_CANCEL = 13;
    private static final int CONTEXTMENU_STREAM = 14;
    private static final int CONTEXTMENU_PLAY = 15;
    private static final int CONTEXTMENU_PAUSE = 16;
    private static final int CONTEXTMENU_STOP = 17;
    private static final int CONTEXTMENU_REWIND = 18;

    private static final int CONTEXTMENU_DELETE = 19;

    /**
     * Handles long-press choices. The play and stream choices also send an analytics event. Cache
     * choices fall back to intents when the cache service is not bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            // Download and play
            case CONTEXTMENU_DOWNLOADANDPLAY:
				// Download-and-play passes true as the third download argument, or AUTOPLAY true
				// in the intent. The cache receiver starts playback when the file lands.
				if (audioCacheService!=null)
	                audioCacheService.download(getCurrentUri(), false, true);
				else
				{
					intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
					startService(intent);
				};

                // The title lookup's result is not used; the event carries fixed strings.
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast31767");
                // break leaves the switch and reaches the final return true, the same result as
                // the other cases.
                break;

            // Download, do not play
            case CONTEXTMENU_DOWNLOAD:
				if (audioCacheService!=null)
                    audioCacheService.download(getCurrentUri(), false, false);
				else
				{
					intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
					startService(intent);
				};
                return true;

            // Cancel the download
            case CONTEXTMENU_CANCEL:
                if (audioCacheService!=null)
        		    audioCacheService.cancelDownload(getCurrentUri());
                return true;

            // Stream the current file
            case CONTEXTMENU_STREAM:
                // Stream ignores the preference mode and forces PlayMode.STREAM, so playTrack
                // plays the remote URI directly instead of downloading it first.
                playTrack(PlayMode.STREAM);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast31767");
                break;

            // Play the current track
            case CONTEXTMENU_PLAY:
                // Play uses playbackMode, which onStart reads from PodcastPreferences. For a
                // remote, uncached track that mode decides between streaming and
                // download-then-play.
                playTrack(playbackMode);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast31767");
                return true;

            // Pause the current track
            case CONTEXTMENU_PAUSE:
                // Pause is sent only when the service is on this exact track. pausePlayback checks
                // the same thing again.
                if (isCurrentTrackActive())
                    pausePlayback();
                return true;

            // Rewind the current track
            case CONTEXTMENU_REWIND:
                // Same rewind as the options menu: the service goes to 0, the current item's saved
                // position becomes 0, and the seek bar resets only for the active track.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCacheService!=null && playlist!=null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setSize(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // Stop the current track
            case CONTEXTMENU_STOP:
                if (isPlaylistActive())
                {
                    Intent stopIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            // Delete this file from the cache. Do this as an intent if we don't have the service
            // currently bound.
            case CONTEXTMENU_DELETE:
				if (audioCacheService!=null)
                    audioCacheService.deleteItem(getCurrentUri());
				else
				{
					intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
					startService(intent);
				};
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        // Reached only from the cases that use break.
        return true;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // ******************************************************************************
    // Private/protected methods
    // ******************************************************************************
    @Override
    public void onBackPressed()
    {
        // finish is called before the base handling, so the activity closes even if the base class
        // would otherwise do something else on Back.
        finish();
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics title, the same string resource as the toolbar title.
        return getString(R.string.Podcast31767_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }


    /**
     * Lazy lookup that also fills the seekBar field. Callers that go on to use seekBar directly
     * rely on this side effect.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns "" when there is no playlist or when trackIndex points at no item (e.g. -1 for an
     * adopted playlist without a current index). Receivers check for a non-empty URI
     * before comparing, so an empty extra never matches this "".
     */
    private String getCurrentUri()
    {
        return (playlist != null && playlist.getItem(trackIndex) != null) ? playlist.getItem(trackIndex).uri : "";
    }

    private int getSeekPosition()
    {
        // Gives 0 when the layout has no seek bar, so playback then starts from the beginning.
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * Find the status for the specified URI. If the cache service isn't ready, or has no status
     * for it, then fall back to the alternate cache status.
     * 
     * @param uri			The URI to find the status for.
     * @param fallback		The status to return if the cache has none for the URI.
     * @return				The status to show.
     */
	private CacheItem.CacheStatus resolveStatus(String uri, CacheItem.CacheStatus fallback)
	{
		// Example: the cache reports DOWNLOADED for the URI, so DOWNLOADED is shown. If it reports
		// NONE, or the service is unbound, the caller's fallback, such as PLAYING, is shown
		// instead.
		CacheItem.CacheStatus status = (audioCacheService!=null) ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
		if (status != CacheItem.CacheStatus.NONE)
	        return status;
		else	// a status of none is probably forgivable
			return fallback;
	}

	/**
	 * -1 means take the colour from the toolbar theme. Any other value is used as given. Either
	 * way the stored colour is then applied to the play and pause icons and to the time, status,
	 * track and date texts.
	 */
	private void applyAccentColor(int accentColor)
	{
		if (accentColor == -1)
		{
			// Look up the accent color from the toolbar theme
			int themedColor = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// If the theme has no toolbar_theme attribute, the stored colour is kept, which is the
			// field's default on first use.
			if (themedColor != 0)
			{
				int foundColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, themedColor));
				this.accentColor = foundColor;		// preserve
			}
		}
		else
		{
			this.accentColor = accentColor;
		}

		// Update the play/pause/status icons to reflect the accent color
		ImageView play = (ImageView) findViewById(R.id.play);
		// SRC_IN keeps the icon's shape and replaces its colours with the accent colour.
		if (play != null)
			play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		// Update the activity texts accent color
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(this.accentColor);
		TextView statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setTextColor(this.accentColor);
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(this.accentColor);

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(this.accentColor);
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(this.accentColor);
	}

    /**
     * Starts the service first so it keeps running after unbinding, then binds if not yet bound.
     * When already bound, it refreshes the seek bar and polling instead.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);
        // audioBinding stops onStart from binding again while this connection is pending.
        if (!audioBound)
        {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else updateProgress();
    }

    /**
     * From API level 33 the receiver is registered as not exported, so only this app's own
     * broadcasts reach it. Older levels use the plain two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Adds the item only when its id is not already present. The last argument is the string
     * resource for its title.
     */
    private static void addMenuItem(ContextMenu menu, int id, int contextMenu)
    {
        MenuItem existingItem = menu.findItem(id);
        if (existingItem == null)
            menu.add(Menu.NONE, id, Menu.NONE, contextMenu);
    }

    /**
     * Shows the status label. STOPPED and READY leave the text empty, so an idle track has no
     * status line.
     */
    private void showStatus(CacheItem.CacheStatus status)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
        {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Decides how to play the shown track. Local files and assets play directly. A remote,
     * non-live item plays from the cache if held there. Otherwise it streams in STREAM mode, or is
     * downloaded with auto-play in other modes. A remote item with no bound cache gets an error
     * toast.
     */
    private void playTrack(PlayMode playMode)
    {
        if (playlist != null)
        {
            // An index outside the playlist ends the call with no feedback.
            if (!playlist.isValidIndex(trackIndex))
                return;

            // Update the audio service to reflect our playlist.
            if (audioService!=null)
            {
                // The bound service is pointed at this playlist, tagged as player type 2, and
                // allowed to use the cache before the play intent goes out.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
            {
                // Local and asset items need no cache. Their seek position is still saved so the
                // cache holds the resume point.
                if (item.isLocalFile() || item.isAsset())
                {
                    // If this is a local file (on the SD card) or has already been cached, 
                	// then go ahead and play it. 
                    Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                    playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);

                    // The start point is whatever the seek bar shows. A user who dragged the bar
                    // before pressing play starts from there.
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) audioCacheService.setSize(item.uri, seekPosition);

                    // Since we're going to go play this file, we don't need status checking anymore.
                    showStatus(CacheItem.CacheStatus.PLAYING);

                    startAudioService(playIntent);
                } else {
                    // Live streams and other items that are neither local, asset nor remote fall
                    // through with no action.
                    if (!item.type.isLiveStream() && item.isRemote())
                    {
                        // If this isn't streamable and isn't a local SD file, then if it
                        // is downloadable and it's in the cache, then go ahead and play it...
                        if (audioCacheService != null)
                        {
                            if (audioCacheService.hasFile(item.uri))
                            {
                                // If we have a cache service and the file is downloaded,
                                // then go ahead and play it.
                                Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);

                                int seekPosition = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekPosition);
                                audioCacheService.setSize(item.uri, seekPosition);

                                // The status reads STREAMING only when the service's current item
                                // is this track and it is streaming. A cached file otherwise shows
                                // PLAYING.
                                showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

                                startAudioService(playIntent);
                            } else {
                                // STREAM mode plays the remote URI right away. In any other mode
                                // an uncached file is downloaded first and plays when the download
                                // finishes.
                                if (playMode == PlayMode.STREAM)
                                {
                                    // The user has specifically asked to stream. Enqueue streamOnly
                                    // playback.
                                    Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
                                    playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);

                                    int seekPosition = getSeekPosition();
                                    playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekPosition);
                                    audioCacheService.setSize(item.uri, seekPosition);

                                    // The reverse of the cached case: STREAMING unless the service
                                    // is already playing this file locally.
                                    showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);

                                    startAudioService(playIntent);
                                } else {
                                    // This is downloadable. Download it and mark it for play.
                                    if (isDownloadable(item.uri))
                                    {
                                        // The download is asked for only for a non-empty URI whose
                                        // status isDownloadable allows, so queued, downloading,
                                        // downloaded or playing files are not requested again.
                                        String fromUri = item.uri;
                                        if (fromUri != null && fromUri.length() > 0)
                                        {
                                            // External storage must be available to hold the
                                            // download; otherwise a toast explains why nothing
                                            // happened.
                                            if (StorageUtils.isExternalStorageAvailable())
                                            {
                                                // Enqueue this baby
                                                audioCacheService.setSize(item.uri, getSeekPosition());

                                                // The seek position is saved first, so the auto-play
                                                // started by the cache receiver resumes there. A
                                                // false return shows the start-failure toast.
                                                boolean downloadStarted = audioCacheService.download(fromUri, false, true);
                                                if (!downloadStarted)
                                                {
                                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    private void pausePlayback()
    {
    	// Pause is sent only when the service is on this playlist and the shown track. The cache
    	// status is set to PAUSED before the intent so the status survives leaving the page.
    	if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
    	{
            if (audioCacheService!=null)
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            Intent pauseIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
    		startService(pauseIntent);
    	}
    }

    /**
     * Shows exactly one of play or pause, and points the whole controls area at the matching click
     * listener, so a tap there toggles playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (controlsView == null)
            controlsView = findViewById(R.id.buttons);
        if (controlsView != null)
            controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility((!isPlaying) ? View.VISIBLE : View.GONE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * A file may be downloaded unless its status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
     * For example, NONE, CANCELLED or ERROR allow a new download. Without a bound cache the answer
     * is false.
     */
    private boolean isDownloadable(String fileName)
    {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
        return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * True only for QUEUED or DOWNLOADING, the two statuses from which a download can be
     * cancelled.
     */
    private boolean isDownloadInProgress(String fileName)
    {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
        return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Draws the item at index: title, position in the playlist, relative date and description. It
     * then refreshes the cache status, saved position, duration, menus and playback look, and
     * sends a Show Track event. An index with no item returns before trackIndex changes.
     */
    private void showTrack(int index)
    {
    	if (playlist == null)
    		return;
    	
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        else
            trackIndex = index;

        String title = item.title;

        String text = item.description;

        // artist stays empty in this method, so the artist heading, line and text are hidden.
        String artist = "";

        String track = "";
        if (trackIndex != -1 && playlist != null)
            track = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

        String date = "";
        if (item.date != null && item.date.length() > 0)
        {
            // A parseable date is shown relative to now with minute resolution and abbreviated
            // wording; an unparseable one is shown as given.
            Date parsedDate = DateParser.parse(item.date);
            Date now = new Date();
            if (parsedDate != null)
                date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                date = item.date;
        }

        // Show the item's details
        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null)
            titleText.setText(title);

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null)
        {
            if (trackText != null)
            {
                trackText.setText(track);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else if (trackText != null)
            trackText.setVisibility(View.GONE);

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0)
        {
            if (dateText != null)
            {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        }
        else if (dateText != null)
            dateText.setVisibility(View.GONE);

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        // A null description shows the no_description text; an empty one shows an empty view.
        if (descriptionText != null)
            descriptionText.setText((text == null) ? getString(R.string.no_description) : text);

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0)
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        // Show the cache status and the saved progress of this track.
        refreshCacheStatus(item.uri);
        // Status and saved position come from the cache when it is bound. Without it the previous
        // status and seek bar values remain.
        restoreDownloadProgress(item.uri);

        // Duration is in seconds, and the seek bar runs in milliseconds. For example, 1800 seconds
        // gives a maximum of 1800000. A zero duration leaves the total time and maximum unchanged.
        if (item.duration > 0)
        {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }

        updateGotoTrackItem();
        updateMenuItems();
            
        // If the audio service has this track loaded, then make sure progress
        // is updated, and start blinking as you should.
        if (audioService != null)
        {
            // The play and pause buttons follow the service's global playing flag, whatever track
            // it is on.
            updatePlayPauseButtons(audioService.isPlaying());

            // Same state handling as AudioServiceReceiver, but read from the service directly,
            // since no broadcast comes when a page is simply opened.
            AudioService.PlaybackState state = audioService.getState(); 
            if (state == AudioService.PlaybackState.Playing)
            {
                updateProgress();
                startBlink();
                showStatus(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));

            } else if (state == AudioService.PlaybackState.Paused)
            {
                stopBlink();
                showStatus(CacheItem.CacheStatus.PAUSED);

            } else if (state == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                startBlink();
                showStatus(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));

            } else if (state == AudioService.PlaybackState.Preparing)
            {
                startBlink();

                // If it's downloadable and not cached, show buffering. Otherwise we
                // are probably playing from cache.
                if (playlist!=null)
                {
                    AudioItem aitem = playlist.getItem(trackIndex);
                    if (aitem != null)
                    {
                        boolean downloadable = aitem.isRemote();
                        boolean bufferingRequired = downloadable && (audioCacheService == null || !audioCacheService.hasFile(aitem.uri));
                        if (bufferingRequired)
                            showStatusText(getString(R.string.buffering));
                    }
                }
            }
        }

        getActivityTitleForAnalytics();
        // The event category includes the activity name looked up from podcastId; the label is the
        // track title.
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
    }

    private boolean isPlaylistActive()
    {
        // True when the bound service holds this activity's playlist, whatever track it is on.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isCurrentTrackActive()
    {
        // Narrows isPlaylistActive to the shown track. Pause, the context menu and the auto-play
        // path use it to act only on the episode on screen.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }

    private boolean isCurrentFile(String fromUri)
    {
        String currentUri = getCurrentUri();
        // Null and empty names never match, even when no track is shown and getCurrentUri gives an
        // empty string.
        return (fromUri != null && fromUri.length() > 0 && fromUri.equals(currentUri));
    }

    private View.OnClickListener playClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Plays in the preference mode and records a Play analytics event with fixed labels.
            playTrack(playbackMode);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast31767");
        }
    };

    private View.OnClickListener pauseClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // pausePlayback does nothing unless the shown track is the one the service is playing.
            pausePlayback();
        }
    };

    private void showStatusText(String text)
    {
        // Unlike showStatus, this writes free text such as progress, errors or buffering,
        // bypassing the enum labels.
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(text);
    }

    private void refreshCacheStatus(String fromUri)
    {
        if (audioCacheService != null)
        {
            // Without a bound cache the status line is left as it was.
            CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
            showStatus(status);
        }
    }

    // Show the progress saved in the cache for this file on the seek bar, if there is any.
    private void restoreDownloadProgress(String fromUri)
    {
        if (audioCacheService != null)
        {
            // The cache's size slot holds the saved position. Zero or less means no saved
            // position, and the seek bar keeps its value.
            int progress = audioCacheService.getSize(fromUri);
            if (progress > 0)
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
        }
    }

    /**
     * The item should be visible when the service plays this playlist on a track other than the
     * shown one. The menu is invalidated only when visibility actually changes, to avoid needless
     * rebuilds.
     */
    private void updateGotoTrackItem()
    {
        if (gotoTrackItem != null)
        {
            boolean oldVisible = gotoTrackItem.isVisible();

            // Example: the service is on index 2 of this playlist while index 4 is shown, so the
            // item is visible; showing index 2 hides it. trackIndex -1 always hides it.
            boolean newVisible = audioService != null && trackIndex!=-1 && isPlaylistActive() && !(playlist!=null && playlist.getCurrentIndex() == trackIndex);
            if (oldVisible != newVisible)
            {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * The field is looked up once and reused. startBlink also needs it non-null before it will
     * blink.
     */
    private void setCurrentTime(String timeString)
    {
        if (currentTimeText == null)
            currentTimeText = ((TextView) findViewById(R.id.time_current));
        if (currentTimeText != null)
            currentTimeText.setText(timeString);
    }

    private void setTotalTime(String timeString)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(timeString);
    }

    /**
     * Brings the download, cancel and delete items into line with the cache for the shown track,
     * and invalidates the menu only if one of them changed. Without a bound cache or a playlist,
     * all three are hidden.
     */
    private void updateMenuItems()
    {
        boolean mustInvalidateOptions = false;
        if (audioCacheService != null && playlist != null)
        {
            String currentUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
	        boolean downloadableTrack = item != null && item.isRemote() && !audioCacheService.hasFile(currentUri);

	        if (downloadItem != null)
            {
                boolean oldVisible = downloadItem.isVisible();

                // Only show the menu item if it's a track that is downloadable, and it is not in the cache already.
                boolean newVisible = downloadableTrack && isDownloadable(currentUri);
                if (oldVisible != newVisible)
                {
                    downloadItem.setVisible(newVisible);
                    mustInvalidateOptions = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean oldVisible = cancelDownloadItem.isVisible();

                // Only show the menu item if it's a track that is downloadable and is currently
                // downloading. Otherwise, hide it.
                CacheItem.CacheStatus cacheStatus = audioCacheService!=null ? audioCacheService.getStatus(currentUri) : CacheItem.CacheStatus.NONE;
                // Here only DOWNLOADING counts, while onPrepareOptionsMenu's isDownloadInProgress
                // also counts QUEUED, so a queued file shows Cancel only after a menu rebuild.
                boolean downloadInProgress = cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
                boolean newVisible = downloadableTrack && downloadInProgress;
                if (oldVisible != newVisible)
                {
                    cancelDownloadItem.setVisible(newVisible);
                    mustInvalidateOptions = true;
                }
            }
            if (deleteItem != null)
            {
                boolean oldVisible = deleteItem.isVisible();
                // Only show the menu item if it's a track that is downloadable and we are sitting
                // on top of a downloaded file. Otherwise, hide it.
                boolean newVisible = item != null && item.isRemote() && audioCacheService.hasFile(getCurrentUri());
                if (oldVisible != newVisible)
                {
                    deleteItem.setVisible(newVisible);
                    mustInvalidateOptions = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                mustInvalidateOptions = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                mustInvalidateOptions = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                mustInvalidateOptions = true;
            }
        }

        if (mustInvalidateOptions)
            supportInvalidateOptionsMenu();
    }

    /**
     * Puts the seek bar and current time back to zero. The stored position in the cache is not
     * changed.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Refreshes the seek bar from the service when it has this track prepared, and otherwise from
     * the position saved in the cache. It also installs the user-seek listener and sets the play
     * and pause buttons. Nothing happens while the audio service is unbound.
     */
    private void updateProgress()
    {
        // The seek bar is looked up again each time, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
        	boolean playlistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        	boolean trackActive = playlistActive && audioService.currentTrackIndex == trackIndex;
        	
            if (audioService.isPrepared() && trackActive)
            {
                // The service's duration replaces the maximum set from the item's metadata in
                // showTrack, so the bar matches the real media length.
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getPosition();
                String label = "0:00";
                if (progress > 0)
                {
                    seekBar.setProgress(progress);
                    label = TimeFormatter.formatTime(progress);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                setCurrentTime(label);

                int duration = audioService.getDuration();
                label = duration>0 ? TimeFormatter.formatTime(duration) : "0:00";
                setTotalTime(label);

                // Starts the one-second polling loop. A second call while playing posts another
                // copy of the same runnable.
                if (audioService.isPlaying())
                    seekBar.postDelayed(positionUpdater, 1000);
    		} else {
                // With the track not loaded in the service, the position saved in the cache is
                // shown. With no cache or no item, the bar is zero.
                AudioItem item = playlist!=null ? playlist.getItem(trackIndex) : null;
    		    if (audioCacheService != null && item != null)
                {
    		        // Reflect the progress saved in the cache for this track.
                    int progress = audioCacheService.getSize(item.uri);
                    String label;
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        label = TimeFormatter.formatTime(progress);
                    }
                    else
                    {   
                        seekBar.setProgress(0);
                        label = "0:00";
                    }
                    setCurrentTime(label);
    		    } else {
    	            seekBar.setProgress(0);
    		    }
    		}

            // Replaced on every call. User drags seek the service only when the shown track is
            // active, but always update the time text and the saved position in the cache.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                // When the progress changes, only inform the service if it's the user.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
                {
                    // Changes made by setProgress in code have fromUser false and are ignored, so
                    // polling updates do not feed back into the service.
                    if (fromUser && audioService!=null)
                    {
                        // If the user is browsing after the file and we're playing a track, then
                        // go contact the audio and tell it to change position.
                	    boolean playlistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                	    boolean trackActive = playlistActive && audioService.currentTrackIndex == trackIndex;
                        if (trackActive)
                            audioService.seekTo(progress);
    
                        // Now update the position...
                        setCurrentTime(TimeFormatter.formatTime(progress));
    
                        if (audioCacheService!=null)
                        {
                            String currentUri = getCurrentUri();
                            audioCacheService.setSize(currentUri, progress);
                        }
                    }
                }
        
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }
        
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }                       
            });        

            // The pause button shows only when the service is playing and the shown track is the
            // active one.
            updatePlayPauseButtons(audioService.isPlaying() && trackActive);
        }
    }

    private void stopBlink()
    {
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    private void startBlink()
    {
        // Blinking needs the current time view already looked up by setCurrentTime. Before that
        // this call does nothing. The view is made visible at start so the cycle begins from
        // shown.
        if (blinkTimer != null && currentTimeText != null)
        {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // Blink the CurrentTime text on the screen.
    private Runnable blinkRunnable = new Runnable()
    {
        // Each tick flips the visibility of the current time text. BlinkTimer decides the tick
        // interval.
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    };

    /**
     * Built from blinkRunnable when the instance is created; onDestroy stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(blinkRunnable);

    // ******************************************************************************
    // Overrides
    // ******************************************************************************
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
    {
        // -1 means no swatch colour. The controls and header backgrounds are then left alone, but
        // the accent colour is still applied.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout head = (LinearLayout) findViewById(R.id.episode_header);
            if (head != null)
            {
                head.setBackgroundColor(this.toolbarColor);
            }
        }
        // Passing a swatch accent of -1 makes applyAccentColor fall back to the theme colour.
        applyAccentColor(accentColor);
    }

    /**
     * Chooses the playlist and track, reads the play mode preference, binds both services unless
     * already bound or binding, registers the three receivers if needed, and refreshes the seek
     * bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The manager's current playlist is adopted only when this activity holds none. A playlist
        // set by the audio service connection is kept.
        if (playlist==null)
        {
            playlist = Podcast31767_PlaylistManager.getCurrentPlaylist();
	        playlist = Podcast31767_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
        {
            // A known track is redrawn; otherwise the launching intent's TRACK_INDEX is tried. An
            // index of -1 shows nothing.
            if (trackIndex != -1)
                showTrack(trackIndex);
            else
            {
                Intent intent = getIntent();
                if(intent != null)
                {
                    int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if(requestedIndex != -1)
                        showTrack(requestedIndex);
                }
            }
        }

        // Re-read on every start, so a mode changed in the preferences screen applies on return.
        playbackMode = PodcastPreferences.getPlayMode(this);
        if (!audioBound && !audioBinding)
        {
            audioBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.START", null, getApplicationContext(), AudioService.class);

            startIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
            // Binding with an intent carrying the START action and player type 2 gives
            // audioConnection the service; BIND_AUTO_CREATE creates it if needed.
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            // The cache service is bound through its own START action; cacheConnection then
            // switches it to this podcast's cache file.
            Intent startIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app794002.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so broadcasts without that category still
            // match, as they do for filters.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerAppReceiver(audioReceiver, filter);
        }
        if (downloadReceiver == null)
        {
            // DOWNLOADED is registered for the downloader, though FileDownloaderReceiver reacts
            // only to PROGRESS, CANCELLED and ERROR.
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                registerAppReceiver(downloadReceiver, filter);
        }
        if (cacheReceiver == null)
        {
            // The cache filter covers every action AudioCacheServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                registerAppReceiver(cacheReceiver, filter);
        }

        // We need to populate the progress bar with the current status. This may have changed
        // while we theoretically dropped off the face of the earth.
        updateProgress();
    }

    /**
     * Saves the cache file, then unbinds both services, unregisters the receivers, and drops the
     * cached status and seek bar views so onStart looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the current cache file to disk.
        if (audioCacheService!=null)
            audioCacheService.startSave("Podcast31767_cache.dat");
        else
        {
        	// If we don't have the cache service, ask the service to save the cache file. 
            Intent saveCacheIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            // Without a bound cache service, a SAVE_CACHE intent naming the same file asks
            // AudioCacheService to save it.
            saveCacheIntent.putExtra("com.mivorio.dev295341.app794002.extra.FILENAME", "Podcast31767_cache.dat");
            startService(saveCacheIntent);
        }

        // Unbind here
        if (audioBound || audioBinding)
        {
            // Unbinding also covers a pending binding, and both flags are cleared so the next
            // onStart binds again.
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null; 
        }
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // Each receiver is unregistered and nulled, which lets onStart create and register a fresh
        // one.
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null)
        {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the next use looks them up again through the lazy getters.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only trackIndex is saved. The playlist is found again through the playlist manager or
        // the audio service.
        super.onSaveInstanceState(outState);

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Stops the blink timer when the activity is destroyed.
        super.onDestroy();
        stopBlink();
    }

    /**
     * Reuses this activity for a new episode request. The intent replaces the one getIntent
     * returns, the manager's playlist is adopted if there is one, and a valid TRACK_INDEX is shown
     * at once.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);

            Playlist plistTmp = Podcast31767_PlaylistManager.getCurrentPlaylist();
            // A null playlist from the manager keeps the current one instead of clearing it.
            if (plistTmp != null) playlist = plistTmp;

            int trackIndexTmp = intent.getIntExtra("TRACK_INDEX", -1);

            // An intent without TRACK_INDEX leaves the shown track as it was.
            if (trackIndexTmp != -1) showTrack(trackIndexTmp);
        }
    }
}
