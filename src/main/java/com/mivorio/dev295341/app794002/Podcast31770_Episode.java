/*
 * Shows one episode of a podcast playlist and controls its playback and offline caching. It binds
 * to AudioService for playback and to AudioCacheService for per-URI cache status, stored position
 * ("size") and downloads. Three broadcast receivers registered in onStart feed playback state,
 * position, track changes, download progress and cache events into a shared set of helpers: status
 * text, seek bar, play/pause buttons and menu visibility. showTrack fills the views for
 * trackIndex, and startPlayback chooses local play, cached play, streaming or a download from the
 * item type, the cache contents and the play mode. Bindings and receivers are created in onStart
 * and released in onStop, which also asks the cache to save its list.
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

import com.mivorio.dev295341.app794002.AudioService.PlaybackState;
import com.mivorio.dev295341.app794002.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Detail screen whose state centres on playlist plus trackIndex. Almost every helper resolves "the
 * shown episode" through getCurrentUri() or playlist.getItem(trackIndex), and compares it with the
 * service's playlist and currentTrackIndex.
 */
public class Podcast31770_Episode extends MivorioActivity {

    // Context menu item ids
    private static final int DOWNLOAD_ID = 11;
    private static final int DOWNLOAD2_ID = 12;
    private static final int CANCEL_DOWNLOAD_ID = 13;
    private static final int STREAM_ID = 14;
    private static final int PLAY_ID = 15;
    private static final int PAUSE_ID = 16;
    private static final int STOP_ID = 17;
    private static final int REWIND_ID = 18;
    private static final int DELETE_ID = 19;

    /**
     * Gates the download entries in both the context menu and onPrepareOptionsMenu; the shown code
     * only reads it.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" theme.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Set from the binder in onServiceConnected and cleared on disconnect or in onStop, so every
     * use must allow for null.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Set to true before bindService so onStart does not issue a second bind while the first
     * connection is pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding;
    /**
     * Cache service reference; while it is null, status lookups fall back to defaults and the menu
     * actions send intents instead of making direct calls.
     */
    private AudioCacheService audioCache;
    private boolean cacheBound;
    /**
     * Same pending-bind guard as serviceBinding, for the cache connection.
     */
    private boolean cacheBindPending;

    /**
     * Stays -1 until onCreate looks up the podcast's activity index; showTrack uses it to build
     * the analytics category.
     */
    int sourceId = -1;
    private Playlist playlist;
    /**
     * Index of the shown episode in playlist, or -1 when none is shown. It is saved under "Track"
     * and restored in onCreate.
     */
    private int trackIndex = -1;
    private boolean showShareItem = true;
    /**
     * Decides in startPlayback whether an uncached remote episode streams or downloads. It is
     * reloaded from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Posts the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Starting colour until applyTint resolves one from the toolbar theme or the toolbar swatch.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Background colour from the toolbar swatch, applied to the controls and the episode header.
     */
    private int accentColor;

    /**
     * Looks the seek bar up lazily, because onStop clears the field and it has to be found again
     * after a restart. Callers test this result and then use the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private AudioServiceReceiver audioReceiver;

    private FileDownloaderReceiver downloadReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Flips on every blink tick, so the elapsed time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;

    private ProgressBar downloadProgress;
    /**
     * The menu item fields are captured in onCreateOptionsMenu and stay null until the menu
     * exists, so every visibility helper checks them for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;

    private MenuItem deleteItem;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Both listeners are created once; updatePlayPauseButtons swaps which one the buttons
     * container uses, so a tap on the container toggles play and pause.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Skips ids that are already present, so an entry whose condition is true in more than one
     * branch of onCreateContextMenu is added only once.
     */
    private final static void addMenuItem(ContextMenu menu, int id, int string) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, string);
        }
    }

    /**
     * The cache's status wins unless the cache is unbound or reports NONE. For example, if the
     * cache says DOWNLOADED while the service is playing, DOWNLOADED is shown; with no cache
     * bound, the caller's default such as PLAYING is shown.
     */
    private CacheStatus resolveStatus(String file, CacheStatus defValue) {
        CacheStatus status = CacheStatus.NONE;
        if (audioCache != null) {
            status = audioCache.getStatus(file);
        }
        if (status != CacheStatus.NONE) {
            return status;
        } else {
            return defValue;
        }
    }

    /**
     * Starts the service so it keeps running after this activity unbinds. It binds only when not
     * yet bound; when already bound, onServiceConnected will not fire again, so the seek bar is
     * refreshed here instead.
     */
    private void startAndBind(Intent svc) {
        startService(svc);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }

    }

    /**
     * Shows free text such as download progress or "buffering", whereas setStatusText shows a
     * cache status label.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the text, so an idle episode shows no status; every other status
     * shows its label.
     */
    private void setStatusText(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Returns false while the cache is unbound. Otherwise it returns true for any status other
     * than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new
     * download attempt.
     */
    private boolean canDownload(String url) {
        if (audioCache == null) {
            return false;
        }
        CacheStatus status = audioCache.getStatus(url);
        return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
                && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
    }

    /**
     * Decides whether the cancel-download entries are offered; returns false while the cache is
     * unbound.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCache == null) {
            return false;
        }
        CacheStatus status = audioCache.getStatus(url);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * Compares with isSamePlaylist, not by identity, so a separately loaded copy of the same
     * podcast list still counts as active in the service.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Matches a broadcast's file against the shown episode's URI. A null or empty file never
     * matches, so broadcasts without a file are ignored.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0
                && file.equals(getCurrentUri());
    }

    /**
     * True only when the service holds this playlist and is positioned on the shown index, whether
     * it is playing, paused or stopped.
     */
    private boolean isCurrentTrack() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Returns an empty string rather than null when there is no playlist or no item at trackIndex,
     * so callers can call equals and length on the result without a null check.
     */
    private String getCurrentUri() {
        String file = "";
        if (playlist != null) {
            file = playlist.getItem(trackIndex) != null ? playlist.getItem(trackIndex).uri : "";
        }
        return file;
    }

    /**
     * Branch order matters: local or asset files play directly; live streams and items that are
     * not remote do nothing; an unbound cache shows an error; an already cached file plays from
     * the cache in any mode; STREAM mode streams; otherwise a download is queued if canDownload
     * allows it. Each playing branch sends the shown index and the seek bar position to the
     * service.
     */
    private void startPlayback(PlayMode mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        if (audioService != null) {
            // Gives the service this playlist before the PLAY intent arrives, so the TRACK_INDEX
            // extra resolves against the same list that is shown here.
            audioService.setPlaylist(playlist);
            // Uses the same player type value as the PLAY extras; AudioServiceReceiver ignores
            // state broadcasts that carry any other value.
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
        } else if (audioItem.isLocalFile() || audioItem.isAsset()) {
            Intent svc = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            svc.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
            svc.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
            // The seek bar position becomes the start offset and is also stored as the cache
            // "size" for this URI, which later restores it as the saved position.
            int start = getSeekPosition();
            svc.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", start);
            if (audioCache != null) {
                audioCache.setSize(audioItem.uri, start);
            }
            setStatusText(CacheStatus.PLAYING);
            startAndBind(svc);
        } else if (audioItem.type.isLiveStream() || !audioItem.isRemote()) {
        } else if (audioCache == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache,
                    Toast.LENGTH_LONG).show();
        } else if (audioCache.hasFile(audioItem.uri)) {
            Intent svc = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            svc.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
            svc.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
            int start = getSeekPosition();
            svc.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", start);
            audioCache.setSize(audioItem.uri, start);
            CacheStatus status = CacheStatus.PLAYING;
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                if (audioService.isStreaming()) {
                    status = CacheStatus.STREAMING;
                }
            }
            setStatusText(status);
            startAndBind(svc);
        } else if (mode == PlayMode.STREAM) {
            Intent svc = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            svc.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
            svc.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
            int start = getSeekPosition();
            svc.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", start);
            audioCache.setSize(audioItem.uri, start);
            CacheStatus status = CacheStatus.STREAMING;
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                if (audioService.isPlayingLocalFile()) {
                    status = CacheStatus.PLAYING;
                }
            }
            setStatusText(status);
            startAndBind(svc);
        } else if (canDownload(audioItem.uri)) {
            String fromUri = audioItem.uri;
            if (fromUri != null && fromUri.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    // Saves the resume position first so the DOWNLOADED handler can seek to it
                    // when autoplay starts playback.
                    audioCache.setSize(audioItem.uri, getSeekPosition());
                    // The third argument matches the one used by the "download and play" context
                    // entry, so playback is started by the cache broadcast once the download
                    // finishes.
                    boolean queued = audioCache.download(fromUri, false, true);
                    if (!queued) {
                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Pauses only when the service is on this very track, so a tap on a different episode's pause
     * control does not pause whatever is playing.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null) {
            return;
        }
        boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex);
        if (!isCurrentTrack) return;
        // Marks the cache entry PAUSED before the PAUSE intent goes out, so status lookups agree
        // with the state broadcast that follows.
        if (audioCache != null) {
            audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);
        }
        Intent svc = new Intent("com.mivorio.dev295341.app794002.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class);
        startService(svc);
    }

    /**
     * Keeps exactly one of play and pause visible, and points the container's click at the
     * matching action.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A colour of -1 means resolve the tint from the toolbar theme's text colour; if the theme
     * attribute is missing (0), the previous tintColor is kept. Any other value is used as given.
     * The tint then goes to both button icons and all five text views.
     */
    private void applyTint(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, toolbarTheme));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        ImageView playButtonIcon = (ImageView) findViewById(R.id.play);
        if (playButtonIcon != null) {
            playButtonIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonIcon = (ImageView) findViewById(R.id.pause);
        if (pauseButtonIcon != null) {
            pauseButtonIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Returns the seek bar progress, which is in milliseconds given the max set in showTrack, or 0
     * when the bar is not in the layout.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void updateStatus(String file) {
        if (audioCache != null) {
            setStatusText(audioCache.getStatus(file));
        }
    }

    /**
     * The cache "size" is used as the saved playback position. Only a positive value moves the
     * seek bar, so a zero or missing entry leaves the current bar untouched.
     */
    private void updateDownloadProgress(String file) {
        if (audioCache != null) {
            int position = audioCache.getSize(file);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            }
        }
    }

    /**
     * Returns before changing trackIndex when there is no playlist or no item at that index, so an
     * invalid index keeps the previous episode on screen. Otherwise it fills the title, date,
     * description, status, times and menus, and then mirrors the service's state.
     */
    private void showTrack(int track) {
        if (playlist == null) {
            return;
        }
        AudioItem audioItem = playlist.getItem(track);
        if (audioItem == null) {
            return;
        }
        trackIndex = track;
        String title = audioItem.title;
        String dateText = "";
        String description = audioItem.description;
        String artistText = "";
        // A parsable date becomes relative text with one-minute resolution, for example "5 min.
        // ago"; an unparsable date is shown exactly as given; an empty date hides the row.
        String dateString = audioItem.date;
        if (dateString != null && dateString.length() > 0) {
            Date date = DateParser.parse(dateString);
            Date dateNow = new Date();
            if (date != null) {
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(),
                        dateNow.getTime(), 60 * 1000L,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = dateString;
            }
        }
        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }
        boolean showTrack = trackIndex != -1 && playlist != null;
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (showTrack) {
            // The index is shown 1-based; the shown track 0 of a 12-item playlist passes 1 and 12
            // into the x_of_y string.
            String trackTextStr = getString(R.string.x_of_y, trackIndex + 1,
                    playlist.size());
            if (trackText != null) {
                trackText.setText(trackTextStr);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateText == null || dateText.length() <= 0) {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        }
        // A null description shows a placeholder; an empty one is shown as empty.
        if (description == null) {
            description = getString(R.string.no_description);
        }
        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            descriptionText.setText(description);
        }
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        if (artistText.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artistText);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }
        String uri = audioItem.uri;
        // The cache status and the saved position are shown first; if the service is on this
        // track, updateSeekBar below replaces them with live values.
        updateStatus(uri);
        updateDownloadProgress(uri);
        // The item duration is in seconds and the seek bar works in milliseconds, so 1800 s gives
        // a max of 1,800,000. A zero or unknown duration keeps the previous max.
        if (audioItem.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }
        updateMenuVisibility();
        updateMenuItems();
        // Mirrors the state handling in AudioServiceReceiver, so the screen is correct right away
        // instead of waiting for the next broadcast.
        if (audioService != null) {
            boolean showPlay = audioService.isPlaying();
            updatePlayPauseButtons(showPlay);
            PlaybackState state = audioService.getState();
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                setStatusText(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
            } else if (state == PlaybackState.Paused) {
                startBlink();
                setStatusText(CacheStatus.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                setStatusText(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
            } else if (state == PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem curAudioItem = playlist.getItem(trackIndex);
                    if (curAudioItem != null && curAudioItem.isRemote()) {
                        if (audioCache == null || !audioCache.hasFile(curAudioItem.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
        // The result is not used here; the analytics category is built from the source activity's
        // name instead.
        getActivityTitleForAnalytics();
        String analyticsCategory = "Podcast (" + AppUtils.getActivityName(this, sourceId) + ")";
        Analytics.trackEvent(analyticsCategory, "Show Track", title);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Resets the bar and time to the start; the cached position is left as it is.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up again on every call. When the service is prepared on this track, it
     * shows the live position and duration and, while playing, schedules seekUpdater one second
     * later. Otherwise it shows the position saved in the cache. It returns early while the
     * service is unbound; onServiceConnected calls it again.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }
        boolean isCurrentTrack = (playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex);
        if (audioService.isPrepared() && isCurrentTrack) {
            seekBar.setMax(audioService.getDuration());
            int elapsedTime = audioService.getPosition();
            String currentTimeString;
            if (elapsedTime > 0) {
                seekBar.setProgress(elapsedTime);
                currentTimeString = TimeFormatter.formatTime(elapsedTime);
            } else {
                seekBar.setProgress(0);
                currentTimeString = "0:00";
            }
            setCurrentTimeText(currentTimeString);
            int maxDuration = audioService.getDuration();
            String totalTimeString = maxDuration > 0 ? TimeFormatter.formatTime(maxDuration)
                    : "0:00";
            setTotalTimeText(totalTimeString);
            if (audioService.isPlaying()) {
                // Each call posts one more update; seekUpdater then reposts itself every second
                // while playback continues.
                seekBar.postDelayed(seekUpdater, 1000);
            }
        } else {
            AudioItem audioItem = null;
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioCache != null && audioItem != null) {
                int position = audioCache.getSize(audioItem.uri);
                String currentTimeString;
                if (position > 0) {
                    seekBar.setProgress(position);
                    currentTimeString = TimeFormatter.formatTime(position);
                } else {
                    seekBar.setProgress(0);
                    currentTimeString = "0:00";
                }
                setCurrentTimeText(currentTimeString);
            } else {
                seekBar.setProgress(0);
            }
        }
        // The listener is installed again on each call. A user drag seeks the service only when it
        // is on this track, but the position is always written to the cache, so a later play of
        // this episode starts from the dragged point.
        seekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                boolean isCurrentTrack = (playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && audioService.currentTrackIndex == trackIndex);
                                if (isCurrentTrack) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.formatTime(progress));
                                if (audioCache != null) {
                                    audioCache.setSize(getCurrentUri(), progress);
                                }
                            }
                        }
                    }
                });
        // The pause button is shown only when the service is playing this track, not some other
        // episode.
        updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
    }

    /**
     * On connect, the service's playlist is reconciled with ours. An empty service list gets ours;
     * the same list is adopted so the current index and state agree; a different list is replaced
     * only when it is not preparing, playing or paused, so another podcast that is playing is not
     * interrupted.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The binder holds a reference that may already be empty; in that case serviceBound
            // stays false and nothing else runs.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            updateSeekBar();
            if (playlist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(svcPlaylist) == true) {
                    // Uses the service's own instance, so getCurrentIndex and state read here
                    // follow the service.
                    playlist = svcPlaylist;
                } else {
                    if (svcPlaylist.state != PlaybackState.Preparing &&
                        svcPlaylist.state != PlaybackState.Playing &&
                        svcPlaylist.state != PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                supportInvalidateOptionsMenu();
                boolean isCurrentTrack = false;
                if (audioService != null && playlist != null) {
                    // Resumes the blinking time display when the service is paused on the shown
                    // track and holds the same item.
                    isCurrentTrack = playlist.getCurrentIndex() == trackIndex
                            && audioService.state == PlaybackState.Paused;
                }
                if (isCurrentTrack) {
                    AudioItem thisAudioItem = playlist.getCurrentItem();
                    if (thisAudioItem != null) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (thisAudioItem.isSameAs(currentAudioItem)) {
                            startBlink();
                        }
                    }
                }
            } else {
                // Without a playlist of our own, the service's list is adopted only when it uses
                // this player type and was opened by this class, or by a class whose name contains
                // its owner tag; its current track is then shown.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String ourClass = getClass().getName();
                    boolean isOurPlaylist = ourClass.equals(svcPlaylist.activityClassName);
                    if (isOurPlaylist || ourClass.contains(svcPlaylist.ownerTag)) {
                        playlist = svcPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * The cache is switched to this podcast's cache file before any status query, so statuses come
     * from the right list. The saved position is shown only when the service is not on this track,
     * because updateSeekBar already shows the live position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCache = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (audioCache != null) {
                audioCache.switchCacheFile(
                        "Podcast31770_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateStatus(audioItem.uri);
                        boolean isCurIndex = (audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex);
                        if (!isCurIndex) {
                            updateDownloadProgress(audioItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * The "go to current track" item is shown when the service holds this playlist and its current
     * index differs from the shown one. The menu is invalidated only when the visibility actually
     * changes.
     */
    private void updateMenuVisibility() {
        if (gotoTrackItem != null) {
            boolean wasVisible = gotoTrackItem.isVisible();
            boolean show = (audioService != null && trackIndex != -1
                    && isPlaylistActive() && (playlist == null || playlist
                    .getCurrentIndex() != trackIndex));
            if (wasVisible != show) {
                gotoTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates the download, cancel and delete items from the cache state and invalidates the menu
     * only if one of them changed, so frequent progress broadcasts do not redraw it each time.
     * With no cache or no playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean needToUpdate = false;
        if (audioCache != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Download and cancel apply only to a remote item not yet cached; delete applies only
            // to a remote item that is cached. Cancel here tracks DOWNLOADING only, while
            // onPrepareOptionsMenu also counts QUEUED.
            boolean showDownloadAndDelete = (audioItem != null
                    && audioItem.isRemote() && !audioCache.hasFile(uri));
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newvisible = showDownloadAndDelete && canDownload(uri);
                if (visible != newvisible) {
                    downloadItem.setVisible(newvisible);
                    needToUpdate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newvisible = showDownloadAndDelete && audioCache != null
                        && audioCache.getStatus(uri) == CacheStatus.DOWNLOADING;
                if (visible != newvisible) {
                    cancelDownloadItem.setVisible(newvisible);
                    needToUpdate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean showDelete = audioItem != null && audioItem.isRemote() && audioCache.hasFile(getCurrentUri());
                if (visible != showDelete) {
                    deleteItem.setVisible(showDelete);
                    needToUpdate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needToUpdate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needToUpdate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needToUpdate = true;
            }
        }
        if (needToUpdate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Persists the cache list under the same file name used in switchCacheFile and in the LOADED
     * check. When the cache is unbound, the save request goes to the service as an intent.
     */
    private void updateSavedCacheList() {
        if (audioCache == null) {
            Intent svc = new Intent(
                    "com.mivorio.dev295341.app794002.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            svc.putExtra(
                    "com.mivorio.dev295341.app794002.extra.FILENAME",
                    "Podcast31770_cache.dat");
            startService(svc);
        } else {
            audioCache.startSave(
                    "Podcast31770_cache.dat");
        }
    }

    private void startBlink() {
        if (blinkTask != null) blinkTask.start();
    }

    /**
     * Acts only when the time text has been found; it forces the text visible so stopping in the
     * middle of a blink does not leave it hidden.
     */
    private void stopBlink() {
        if (blinkTask != null && currentTimeText != null) {
            blinkTask.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Handles AudioService broadcasts. State changes reach the views only when they concern the
     * shown episode; any other state change resets the controls to idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent
                        .getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent
                        .getParcelableExtra("com.mivorio.dev295341.app794002.extra.CURRENT_ITEM");
                // The event counts as ours only when it carries this player type, our playlist's
                // current index is the shown track, and the broadcast item is the same as that
                // current item. A state broadcast about another episode therefore clears our play
                // state.
                boolean isCurrentFile = (playerType == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex && currentItem
                        .isSameAs(playlist.getCurrentItem()));
                if (!isCurrentFile) {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    return;
                }
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for null
                // or unknown names.
                PlaybackState newState = PlaybackState.valueOf(stateName);
                boolean playing = (newState == PlaybackState.Playing);
                updatePlayPauseButtons(playing);
                if (newState == PlaybackState.Playing) {
                    updateSeekBar();
                    stopBlink();
                    setStatusText(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
                } else if (newState == PlaybackState.Paused) {
                    startBlink();
                    setStatusText(CacheStatus.PAUSED);
                } else if (newState == PlaybackState.Stopped) {
                    resetSeekBar();
                    stopBlink();
                    setStatusText(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
                } else if (newState == PlaybackState.Preparing) {
                    stopBlink();
                    if (playlist != null) {
                        AudioItem curAudioItem = playlist.getItem(trackIndex);
                        if (curAudioItem != null && curAudioItem.isRemote()) {
                            if (audioCache == null || !audioCache.hasFile(curAudioItem.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                // The goto item can change only when playback starts on another track, so the menu
                // is refreshed only for Playing.
                if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                    updateMenuVisibility();
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
                if (!isCurrentFile(uri)) {
                    return;
                }
                final int seekPosition = intent.getIntExtra(
                        "com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter
                            .formatTime(seekPosition));
                }
                if (audioCache != null) {
                    audioCache.setSize(uri, seekPosition);
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra(
                        "com.mivorio.dev295341.app794002.extra.TRACK_INDEX", -1);
                if (isPlaylistActive() && newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    setStatusText(CacheStatus.ERROR);
                }
            }

        }
    }

    /**
     * Handles download events. Each branch first drops events whose source URI is missing or is
     * not the shown episode, so downloads of other episodes never touch this screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!fromUri.equals(getCurrentUri())) {
                    return;
                }
                final long downloadedBytes = intent.getLongExtra(
                        "com.mivorio.dev295341.app794002.extra.PROGRESS_BYTES", 0);
                final long totalBytes = intent.getLongExtra(
                        "com.mivorio.dev295341.app794002.extra.TOTAL_BYTES", 0);
                // With a known total, the message shows downloaded and total sizes and the
                // progress bar uses both values converted by toProgressValue; the bar hides once
                // progress reaches max. An unknown total (0) shows only the downloaded size.
                if (totalBytes > 0) {
                    String progressMessage = TimeFormatter.formatProgress(context,
                            downloadedBytes, totalBytes,
                            context.getString(R.string.downloading_x_of_y_bytesize));
                    setStatusMessage(progressMessage);
                    int progress = TimeFormatter.toProgressValue(downloadedBytes);
                    int max = TimeFormatter.toProgressValue(totalBytes);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setMax(max);
                        downloadProgress.setProgress(progress);
                        downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                    }
                } else {
                    String progressMessage = TimeFormatter.formatSize(context,
                            downloadedBytes, context.getString(R.string.downloading_x_bytesize));
                    setStatusMessage(progressMessage);
                }
                // Progress can move an item from queued to downloading, which changes which
                // download entries apply.
                updateMenuItems();
            } else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!fromUri.equals(getCurrentUri())) {
                    return;
                }
                setStatusText(CacheStatus.CANCELLED);
                if (downloadProgress == null) {
                    downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                }
                if (downloadProgress != null) {
                    downloadProgress.setVisibility(View.GONE);
                }
                updateMenuItems();
            } else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!fromUri.equals(getCurrentUri())) {
                    return;
                }
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    String notificationMessage = context.getString(
                            R.string.error_message, errorMessage);
                    setStatusMessage(notificationMessage);
                } else {
                    setStatusText(CacheStatus.ERROR);
                }
                if (downloadProgress == null) {
                    downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                }
                if (downloadProgress != null) {
                    downloadProgress.setVisibility(View.GONE);
                }
                updateMenuItems();
            }
        }
    }

    /**
     * Handles cache events and, like the download receiver, ignores events for other URIs, except
     * LOADED, which is matched by cache file name.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!fromUri.equals(getCurrentUri())) {
                    return;
                }
                // Finishing or finding the file already cached ends any visible download progress
                // for this episode.
                if (downloadProgress == null) {
                    downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                }
                if (downloadProgress != null) {
                    downloadProgress.setVisibility(View.GONE);
                }
                updateMenuItems();
                // When an episode was downloaded with autoplay, it starts playing here. The cache
                // entry records the service's current position when the service is on this track.
                // Otherwise position stays -1 and only the status is set.
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                if (autoplay) {
                    Intent svc = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    setStatusText(CacheStatus.PLAYING);
                    if (audioCache != null && playlist != null) {
                        int position = -1;
                        if (isCurrentTrack()) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            audioCache.setSizeAndStatus(fromUri, position, CacheStatus.PLAYING);
                        } else {
                            audioCache.setStatus(fromUri, CacheStatus.PLAYING);
                        }
                        // SEEK_TO is read back from the cache, so it is the live position just
                        // stored or, when the service was elsewhere, the position saved earlier
                        // for this URI.
                        svc.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", audioCache.getSize(fromUri));
                    }
                    // Starts the shown track, matching the index handed to the service in
                    // startPlayback.
                    svc.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
                    svc.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                    startAndBind(svc);
                } else {
                    // Without autoplay, the entry is marked DOWNLOADED, keeping the live position
                    // when the service is on this track.
                    setStatusText(CacheStatus.DOWNLOADED);
                    if (audioCache != null && playlist != null) {
                        int position = -1;
                        if (isCurrentTrack()) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            audioCache.setSizeAndStatus(fromUri, position, CacheStatus.DOWNLOADED);
                        } else {
                            audioCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!fromUri.equals(getCurrentUri())) {
                    return;
                }
                // The deleted message stays until the delayed task below puts the regular status
                // back.
                setStatusMessage(context
                        .getString(R.string.status_deleted));
                if (handler != null) {
                    // Restore the regular status after showing the deleted message
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // Playing or paused service state takes precedence; otherwise the
                            // cache status is shown, which after a delete is typically no longer
                            // DOWNLOADED.
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    setStatusText(CacheStatus.PLAYING);
                                } else if (audioService.isPaused()) {
                                    setStatusText(CacheStatus.PAUSED);
                                } else if (audioCache != null) {
                                    setStatusText(audioCache
                                            .getStatus(getCurrentUri()));
                                }
                            } else if (audioCache != null) {
                                setStatusText(audioCache
                                        .getStatus(getCurrentUri()));
                            }
                            updateMenuItems();
                        }
                    }, 4500);
                }
                Toast.makeText(Podcast31770_Episode.this,
                        context.getString(R.string.downloaded_file_deleted),
                        Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!fromUri.equals(getCurrentUri())) {
                    return;
                }
                setStatusText(CacheStatus.CANCELLED);
                updateMenuItems();
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!fromUri.equals(getCurrentUri())) {
                    return;
                }
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    String notificationMessage = context.getString(
                            R.string.error_message, errorMessage);
                    setStatusMessage(notificationMessage);
                } else {
                    setStatusText(CacheStatus.ERROR);
                }
                updateMenuItems();
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!fromUri.equals(getCurrentUri())) {
                    return;
                }
                String statusName = intent
                        .getStringExtra("com.mivorio.dev295341.app794002.extra.STATUS");
                if (statusName != null) {
                    CacheStatus newStatus = CacheStatus
                            .valueOf(statusName);
                    setStatusText(newStatus);
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
                // Only a load of this podcast's cache file can change its menu state.
                if (filename != null && filename.equals("Podcast31770_cache.dat")) {
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Runs every second while the service plays; it stops reposting on pause, so a pending tick
     * during a pause updates once and ends. The bar moves only when the service is on the shown
     * track; otherwise the tick just keeps the loop going.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean curItem = (playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.currentTrackIndex == trackIndex);
                    if (curItem) {
                        int seekPosition = audioService.getPosition();
                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter
                                    .formatTime(seekPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // Toggles the elapsed time text on each tick while blinking
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                // The next tick reverses the state, so with a steady timer the text is visible
                // half of the time.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The pause click does nothing unless the service is on this track; pausePlayback checks that.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the preferred play mode, so a tap on an uncached remote episode either streams
            // or downloads it, depending on the setting.
            startPlayback(playMode);
            String analyticsCategory = "Podcast Episode";
            getActivityTitleForAnalytics();
            Analytics.trackEvent(analyticsCategory, "Play", "Podcast31770");
        }
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * The parent classes come from a string-array resource rather than code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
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
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Inflates the episode controls into the stub, wires play and pause, and registers the buttons
     * for long-press context menus. It then picks a track from saved state or the launch intent,
     * loads the ad and applies the theme tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast31770_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of
            // giving it a new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (sourceId == -1) {
            sourceId = AppUtils.getActivityIndex(this,
                    "com.mivorio.dev295341.app794002.Podcast31770");
        }
        // Restores the index written by onSaveInstanceState, so a recreated screen shows the same
        // episode.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }

        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31770_PlaylistManager.getLoadedPlaylist();
                showTrack(track);
            }
        }
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
        // Makes the hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyTint(-1);
    }

    /**
     * Entries are built only while the cache is bound and a playlist is set; otherwise just the
     * header is shown. Local or cached episodes get Play, Pause and Stop by service state.
     * Uncached remote ones get download, cancel, stream, pause and stop entries. Rewind and Delete
     * are added in both cases when they apply.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCache != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean showStreamAndDownload = (audioItem != null
                    && audioItem.isRemote() && !audioCache.hasFile(getCurrentUri()));
            if (!showStreamAndDownload) {
                // While unbound, isCurrentTrack() is false, so the first condition short-circuits
                // and audioService is never dereferenced; Play is offered.
                if (audioService == null) {
                    boolean isCurrentTrack = isCurrentTrack();
                    if (!isCurrentTrack || !audioService.isPlaying()) {
                        addMenuItem(menu, PLAY_ID,
                                R.string.audio_context_menu_play);
                    }
                } else {
                    boolean isCurrentTrack = isCurrentTrack();
                    if (!isCurrentTrack || !audioService.isPlaying()) {
                        addMenuItem(menu, PLAY_ID,
                                R.string.audio_context_menu_play);
                    }
                    isCurrentTrack = isCurrentTrack();
                    if (isCurrentTrack && audioService.isPlaying()) {
                        addMenuItem(menu, PAUSE_ID,
                                R.string.audio_context_menu_pause);
                    }
                    isCurrentTrack = isCurrentTrack();
                    if (isCurrentTrack
                            && (audioService.isPlaying() || audioService
                            .isPaused())) {
                        addMenuItem(menu, STOP_ID,
                                R.string.audio_context_menu_stop);
                    }
                }
            } else {
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, DOWNLOAD_ID,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, DOWNLOAD2_ID,
                            R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, CANCEL_DOWNLOAD_ID,
                            R.string.audio_context_menu_cancel_download);
                }
                String uri = getCurrentUri();
                boolean streaming = false;
                if (audioCache != null) {
                    CacheStatus status = audioCache.getStatus(uri);
                    // Stream is offered for any status except those listed, so NONE, QUEUED,
                    // CANCELLED or ERROR all allow streaming, while a paused, playing or finished
                    // download does not.
                    if (status != CacheStatus.STREAMING
                            && status != CacheStatus.DOWNLOADING
                            && status != CacheStatus.DOWNLOADED
                            && status != CacheStatus.PLAYING
                            && status != CacheStatus.PAUSED) {
                        streaming = true;
                    }
                }
                if (streaming) {
                    addMenuItem(menu, STREAM_ID,
                            R.string.audio_context_menu_stream);
                }
                boolean isCurrentTrack = isCurrentTrack();
                if (isCurrentTrack && (audioService.isPlaying())) {
                    addMenuItem(menu, PAUSE_ID,
                            R.string.audio_context_menu_pause);
                }
                isCurrentTrack = isCurrentTrack();
                if (isCurrentTrack
                        && (audioService
                        .isPlaying() || audioService
                        .isPaused())) {
                    addMenuItem(menu, STOP_ID,
                            R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears when the bar is past 0, whether that position is live or restored
            // from the cache.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, REWIND_ID, R.string.audio_context_menu_rewind);
            }
            if (audioCache.hasFile(getCurrentUri())) {
                addMenuItem(menu, DELETE_ID, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * PLAY, STREAM and DOWNLOAD break out of the switch to log a "Play" analytics event; every
     * other entry returns early without logging.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case PLAY_ID:
                startPlayback(playMode);
                break;
            case PAUSE_ID:
                boolean isCurrentTrack = isCurrentTrack();
                if (isCurrentTrack) {
                    pausePlayback();
                }
                return true;
            case STOP_ID:
                if (isPlaylistActive()) {
                    Intent svc = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(svc);
                }
                return true;
            case REWIND_ID:
                // Rewind acts on the playlist's current item, which is the service's track, and
                // resets the on-screen bar only when that track is the one shown.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCache.setSize(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case STREAM_ID:
                startPlayback(PlayMode.STREAM);
                break;
            case DOWNLOAD_ID:
                // A bound cache gets a direct download call with autoplay; otherwise the same
                // request goes to the cache service as an intent with AUTOPLAY set to true.
                if (audioCache != null) {
                    audioCache.download(getCurrentUri(), false, true);
                } else {
                    Intent svc = new Intent(
                            "com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    svc.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI",
                            getCurrentUri());
                    svc.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
                    startService(svc);
                }
                break;
            // Cancelling needs a bound cache; unbound, this entry does nothing.
            case CANCEL_DOWNLOAD_ID:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUri());
                }
                return true;
            // Same as download-and-play, but without autoplay, so the DOWNLOADED handler only
            // marks the entry as downloaded.
            case DOWNLOAD2_ID:
                if (audioCache != null) {
                    audioCache.download(getCurrentUri(), false, false);
                } else {
                    Intent svc = new Intent(
                            "com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    svc.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI",
                            getCurrentUri());
                    svc.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                    startService(svc);
                }
                return true;
            case DELETE_ID:
                if (audioCache != null) {
                    audioCache.deleteItem(getCurrentUri());
                } else {
                    Intent svc = new Intent(
                            "com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    svc.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI",
                            getCurrentUri());
                    startService(svc);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        String analyticsCategory = "Podcast Episode";
        getActivityTitleForAnalytics();
        Analytics.trackEvent(analyticsCategory, "Play", "Podcast31770");
        return true;
    }

    /**
     * Keeps references to the items whose visibility later depends on cache and playback state.
     * Share is pinned to the action bar with its own icon when enabled, and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu,
                menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareItem == true) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            {
                menu.removeItem(R.id.share);
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent svc = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(svc);
                }
                return true;
            case R.id.share:
                // Falls back to the activity title when there is no episode to describe.
                String shareText = getTitle().toString();
                if (playlist != null) {
                    String itemText = "";
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String titleText = audioItem.title;
                        String artistText = audioItem.artist;
                        String albumText = audioItem.album;
                        String dateText = audioItem.date;
                        boolean hasArtist = (artistText != null && artistText
                                .length() > 0);
                        boolean hasAlbum = (albumText != null && albumText
                                .length() > 0);
                        boolean hasDate = (dateText != null && dateText.length() > 0);
                        // Appends the details in parentheses in the order artist, album, date. For
                        // example, title "Ep 5" with artist "Host", no album and a parsable date
                        // gives "Ep 5 (Host, <formatted date>)", followed by a space and the
                        // episode URI. A date that cannot be parsed is left out.
                        if (hasArtist || hasAlbum || hasDate) {
                            titleText += " (";
                            if (hasArtist) {
                                titleText += artistText;
                                if (hasAlbum) {
                                    titleText += ", " + albumText;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        titleText += ", "
                                                + DateUtils
                                                .formatDateTime(
                                                        this,
                                                        date.getTime(),
                                                        DateUtils.FORMAT_ABBREV_ALL
                                                                | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                titleText += albumText;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        titleText += ", "
                                                + DateUtils
                                                .formatDateTime(
                                                        this,
                                                        date.getTime(),
                                                        DateUtils.FORMAT_ABBREV_ALL
                                                                | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateText);
                                if (date != null) {
                                    titleText += DateUtils
                                            .formatDateTime(
                                                    this,
                                                    date.getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL
                                                            | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            titleText += ")";
                        }
                        String urlText = audioItem.uri;
                        itemText = titleText + " " + urlText;
                        shareText = itemText;
                    }
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string before it goes to the system
                // share chooser.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the playlist's current index; -1 means no track is current, and a
                    // toast says so.
                    final int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCache.setSize(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // The options-menu download never autoplays, unlike the download-and-play context
            // entry.
            case R.id.download:
                if (audioCache != null) {
                    audioCache.download(getCurrentUri(), false, false);
                } else {
                    Intent svc = new Intent(
                            "com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    svc.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI",
                            getCurrentUri());
                    svc.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                    startService(svc);
                }
                return true;
            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteItem(getCurrentUri());
                } else {
                    Intent svc = new Intent(
                            "com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    svc.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI",
                            getCurrentUri());
                    startService(svc);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Recomputes every item's visibility whenever the menu is prepared, so it catches changes that
     * updateMenuItems missed while the menu was closed. Download, cancel and delete also need
     * downloadsEnabled here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean curPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistIndex = playlist.getCurrentIndex();
                // Hidden when the playlist is not the service's, when there is no current index
                // (-1), or when the current track is already shown.
                gotoTrackItem.setVisible(curPlaylist && playlistIndex != -1
                        && playlistIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (downloadsEnabled && audioCache != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean showDownloadAndDelete = (audioItem != null
                    && audioItem.isRemote() && !audioCache.hasFile(uri));
            if (downloadItem != null) {
                downloadItem.setVisible(showDownloadAndDelete
                        && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showDownloadAndDelete
                        && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote()
                        && audioCache.hasFile(getCurrentUri()));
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

    /**
     * Reuses this screen for a new episode. A loaded playlist replaces ours, and the track changes
     * only when the intent carries a TRACK_INDEX.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
        } else {
            return;
        }
        Playlist loadedPlaylist = Podcast31770_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
            playlist = loadedPlaylist;
        }
        int track = intent.getIntExtra("TRACK_INDEX", -1);
        if (track != -1) {
            showTrack(track);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved under "Track", the key onCreate reads back.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Reloads the playlist when none is held and shows the saved or requested track. It then reads
     * the play mode, binds each service once thanks to the bound and pending flags, and registers
     * each receiver once thanks to the null checks.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast31770_PlaylistManager.getLoadedPlaylist();
            playlist = Podcast31770_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding with BIND_AUTO_CREATE creates the service without a startService call; PLAY
            // intents in startAndBind start it explicitly later.
            Intent svc = new Intent("com.mivorio.dev295341.app794002.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            svc.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
            bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent svc = new Intent(
                    "com.mivorio.dev295341.app794002.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            bindService(svc, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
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
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                registerReceiver(downloadReceiver, filter);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, filter);
        }
        // Returns early until the audio service is bound; onServiceConnected runs it again once
        // the binding completes.
        updateSeekBar();
    }

    /**
     * Saves the cache list first, while audioCache may still be bound for a direct call. It then
     * unbinds both services, drops their references and unregisters every receiver, so no
     * broadcast reaches this screen while it is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        updateSavedCacheList();
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCache = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // These two views are looked up again after a restart; the other cached views are kept.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31770_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A background of -1 means no swatch colour, so the backgrounds stay as they are. A text
     * colour of -1 makes applyTint resolve the tint from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            accentColor = bgColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(accentColor);
            }
            view = (LinearLayout) findViewById(R.id.episode_header);
            if (view != null) {
                view.setBackgroundColor(accentColor);
            }
        }
        applyTint(textColor);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Loads the ad into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Stops the blink timer so its runnable no longer toggles views of a destroyed screen.
        blinkTask.stop();
        super.onDestroy();
    }
}
