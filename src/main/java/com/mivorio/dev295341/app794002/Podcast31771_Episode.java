/*
 * Shows one episode of the current podcast playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, cancel or delete it. These actions come from the buttons, the options
 * menu and a long-press context menu. While started, it binds to AudioService for playback and to
 * AudioCacheService for download state and a saved position per URI, and it listens to three
 * groups of broadcasts that keep the status text, seek bar, download bar, play/pause buttons and
 * menu items in step. The fields playlist and currentTrack are the shared state: loadTrack fills
 * the views from the item at currentTrack, and each handler checks incoming URIs or indices
 * against it. Playback is requested by PLAY, PAUSE and STOP intents to AudioService, where PLAY
 * carries the track index, player type 2 and a seek position read from the seek bar. onStart binds
 * and registers everything; onStop saves the cache file, unbinds, unregisters and drops those
 * references again.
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
 * The service references and receivers exist only between onStart and onStop, so every handler
 * here tests audioService and cacheService for null before using them.
 */
public class Podcast31771_Episode extends MivorioActivity {
    /**
     * Gates the Download items in the context menu and in onPrepareOptionsMenu. It is private and
     * static and nothing in this class assigns it, so it keeps its initial value.
     */
    private static boolean downloadEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached under the "material" key.
     */
    private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet looked up. onCreate fills it from AppUtils.getActivityIndex, and loadTrack
     * passes it to AppUtils.getActivityName to build the analytics category.
     */
    int themeId = -1;

    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * These ids are compared in onContextItemSelected, so each must stay unique among the context
     * items and distinct from the options-menu resource ids handled there.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Set from Podcast31771_PlaylistManager in onStart or onNewIntent, or replaced by the
     * service's own copy when that copy is the same playlist or belongs to this activity.
     */
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen, where -1 means nothing is loaded. loadTrack
     * changes it only when the index resolves to an item, and onCreate restores it from the saved
     * state.
     */
    private int currentTrack = -1;

    /**
     * Non-null only while the matching connection is live; onServiceDisconnected and onStop reset
     * both references to null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * The "Requested" flags are set before bindService returns, so a second onStart while the
     * connection is still pending does not bind twice. The "Bound" flags are set only once
     * onServiceConnected has a real service. onStop unbinds if either flag is set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private boolean audioBound;
    private boolean audioBindRequested;

    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusView;
    private ProgressBar downloadProgressBar;

    private boolean showShareItem = true;

    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Starts as STREAM and is replaced in onStart from PodcastPreferences. It is the mode used by
     * the play button and the Play context item, whereas the Stream item always passes STREAM.
     */
    private PlayMode playMode = PlayMode.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Created during construction, so it posts to the thread that built the activity; it runs the
     * delayed status reset after a Deleted broadcast.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Flipped on each BlinkTimer tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkOn;
    private int toolbarColor;
    /**
     * Used to tint the controls until applyThemeColor replaces it. It is kept when the toolbar
     * theme attribute cannot be resolved.
     */
    private int themeColor = -536870913;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private SeekBar seekBar;
    /**
     * Looks the seek bar up once and caches it in seekBar. Many callers check getSeekBar() != null
     * and then use the field directly, which relies on this caching. onStop clears the field, so
     * the view is looked up again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's own status for the URI and falls back only when the cache says NONE or
     * is unbound. For example, with no cache entry and a Playing state the caller passes PLAYING
     * and gets PLAYING, while a DOWNLOADED entry wins over that fallback.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus statusFallback) {
        CacheItem.CacheStatus status =
                cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;

        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        } else {
            return statusFallback;
        }
    }

    /**
     * A value of -1 means to derive the colour from the toolbar_theme attribute's text colour
     * through ThemeUtils.getControlColor. When that attribute resolves to 0 the field keeps its
     * previous value. The resulting colour then tints the play and pause icons and colours five
     * text views. onCreate calls this with -1, and onToolbarSwatchReady calls it with the swatch's
     * secondary colour.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, resId));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
    }

    /**
     * startService makes the service a started service, so it keeps playing after this activity
     * unbinds. The bind is only needed the first time: once bound the seek bar can refresh at
     * once, and otherwise onServiceConnected calls updateSeekBar when the connection arrives.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }


    /**
     * Installed on the play button and, while not playing, on the buttons container; it plays in
     * the preferred playMode and records a "Play" analytics event.
     */
    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            startPlayback(playMode);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast31771");
        }
    }

    /**
     * The RECEIVER_NOT_EXPORTED flag exists only from API 33, and it keeps broadcasts from other
     * apps away from these receivers; older versions take the two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Skips ids already in the menu, so adding the same item twice in one build leaves a single
     * entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, 0, titleResId);
        }
    }

    /**
     * STOPPED and READY clear the text instead of showing a label; every other status shows the
     * text returned by its getLabel for this context.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status == CacheItem.CacheStatus.STOPPED ||
                status == CacheItem.CacheStatus.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Nothing happens unless the playlist exists and currentTrack is a valid index. Local files
     * and assets play directly. Remote items that are not live streams play from the cached file
     * if one exists, stream when mode is STREAM, and otherwise start a download that plays once it
     * finishes. Remote live streams and other kinds of item are not handled here. Each PLAY intent
     * carries the seek bar position, which is also saved as the item's position in the cache.
     */
    private void startPlayback(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            // When bound, the service is handed this playlist first, so the TRACK_INDEX in the
            // intent is read against the same list this activity indexes.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Player type 2 is the value this activity checks in STATE_CHANGED broadcasts and
                // when it adopts a service playlist; the PLAY intents below carry the same value.
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }
            AudioItem item = playlist.getItem(currentTrack);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                    // The play intent starts from the seek bar position, which the user may have
                    // dragged before pressing play, and storing it per URI lets a later visit
                    // resume there.
                    int pos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", pos);
                    if (cacheService != null) {
                        cacheService.setSize(item.uri, pos);
                    }
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAudioService(intent);
                } else {
                    // This branch runs for remote items that are not live streams. Its three
                    // outcomes are a cached file, streaming, or a download in download mode.
                    if (!item.type.isLiveStream() && item.isRemote()) {
                        if (cacheService != null) {
                            if (cacheService.hasFile(item.uri)) {
                                Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", currentTrack);
                                intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                                int pos = getSeekPosition();
                                intent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", pos);
                                cacheService.setSize(item.uri, pos);
                                // STREAMING is shown only when the service is already on this same
                                // URI and reports streaming; any other case, including an unbound
                                // service, shows PLAYING.
                                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                startAudioService(intent);

                            } else if (mode == PlayMode.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", currentTrack);
                                intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                                int pos = getSeekPosition();
                                intent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", pos);
                                cacheService.setSize(item.uri, pos);
                                // This is the reverse of the cached case: it shows PLAYING only if
                                // the service is already on this URI and playing a local file, and
                                // STREAMING otherwise.
                                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                startAudioService(intent);
                            } else {
                                // Download mode with no cached file: canDownload blocks a second
                                // download while one is queued, running, done or playing. The uri
                                // must be non-empty and external storage must be present.
                                if (canDownload(item.uri)) {
                                    String uri = item.uri;
                                    if (uri != null && uri.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            // Remember the playback position before downloading
                                            cacheService.setSize(item.uri, getSeekPosition());
                                            // These are the same arguments as the "Download and
                                            // Play" context item, whose intent fallback sets
                                            // AUTOPLAY to true, so the DOWNLOADED broadcast
                                            // handler starts playback once the file is complete.
                                            if (!cacheService.download(uri, false, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        } else {
                            // A remote item can be neither checked for a cached file nor
                            // downloaded until the cache service is bound, so the user is told
                            // instead.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false when the cache is unbound, and also when the status is QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. Any other status, such as NONE, CANCELLED or ERROR, allows a new
     * download.
     */
    private boolean canDownload(String uri) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            return status != CacheItem.CacheStatus.QUEUED &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING;
        } else {
            return false;
        }
    }

    /**
     * True only when the service holds the same playlist and its current index equals the track
     * shown here.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == currentTrack;
    }

    /**
     * A looser check than isCurrentTrackActive: the service plays from this playlist, though
     * possibly a different track.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Pauses only when the service is on this very track, so a pause here cannot stop another
     * episode. PAUSED is written to the cache first so the stored status is already correct when
     * the service reports the change.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.currentTrackIndex == currentTrack) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }
    /**
     * Shows exactly one of play and pause. The container's click action follows the state, so a
     * tap on the bar pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Falls back to 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        return getSeekBar() != null? seekBar.getProgress() : 0;
    }

    /**
     * Shows the cache's status for the URI. Without a bound cache service the status text is left
     * as it was.
     */
    private void updateCacheStatus(String uri) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            setStatusText(status);
        }
    }

    /**
     * Both queued and running downloads count, because either one can be cancelled from the menus.
     */
    private boolean isQueued(String uri) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
        } else {
            return false;
        }
    }


    /**
     * Returns an empty string, never null, when there is no playlist or no item at currentTrack.
     * URI comparisons against it then fail, because callers first require a non-empty URI.
     */
    private String getCurrentUri() {
        AudioItem item = playlist != null? playlist.getItem(currentTrack) : null;
        return item != null? item.uri : "";
    }

    /**
     * Reads the position saved in the cache under this URI and moves the seek bar and time text to
     * it. A stored 0 or less leaves both untouched, so a fresh item keeps whatever was shown
     * before.
     */
    private void updateDownloadProgress(String uri) {
        if (cacheService != null) {
            int pos = cacheService.getSize(uri);
            if (pos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                }
            }
        }
    }

    /**
     * Null and empty URIs never match, even when getCurrentUri returns an empty string.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31771_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this,"material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * finish is called before the default back handling, so the activity closes even if a base
     * class would otherwise handle back differently.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * The goto item should be visible when the service is bound, a track is loaded, the service
     * uses this playlist and that playlist's current index is a different track.
     * newVisibilityNeeded holds the item's present visibility, and the menu is invalidated only
     * when that differs from the required value.
     */
    private void updateGotoMenuItem() {
        if (gotoTrackItem != null) {
            boolean newVisibilityNeeded = gotoTrackItem.isVisible();
            boolean currentVisibilityNeeded = audioService != null && currentTrack != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == currentTrack);

            boolean updated = newVisibilityNeeded != currentVisibilityNeeded;

            if (updated) {
                gotoTrackItem.setVisible(currentVisibilityNeeded);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Recomputes the Download, Cancel and Delete items from the cache status of the current URI,
     * and hides all three when the cache or the playlist is missing. supportInvalidateOptionsMenu
     * is called only when something changed.
     */
    private void refreshOptionsMenu() {
        boolean updated = false;
        if (cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);
            // An item counts as downloadable only if it is remote and not yet cached; Cancel and
            // Download both depend on this flag.
            boolean isDownloadable = item != null && item.isRemote() && !cacheService.hasFile(uri);
            if (downloadItem != null) {
                boolean currentVisibilityNeeded = downloadItem.isVisible();
                boolean newVisibilityNeeded = isDownloadable && canDownload(uri);
                updated = currentVisibilityNeeded != newVisibilityNeeded;
                if (updated) {
                    downloadItem.setVisible(newVisibilityNeeded);
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisibilityNeeded = cancelDownloadItem.isVisible();
                // Cancel shows here only while DOWNLOADING, whereas onPrepareOptionsMenu also
                // shows it for QUEUED.
                boolean newVisibilityNeeded = isDownloadable && (cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
                // The flag accumulates with |=, so once an earlier item changed, the later ones
                // are set as well even if their own visibility is unchanged.
                updated |= currentVisibilityNeeded != newVisibilityNeeded;
                if (updated) {
                    cancelDownloadItem.setVisible(newVisibilityNeeded);
                }
            }
            if (deleteItem != null) {
                boolean currentVisibilityNeeded = deleteItem.isVisible();
                // Delete follows the cached file alone, regardless of whether the download flag is
                // set.
                boolean newVisibilityNeeded = item != null && item.isRemote() && cacheService.hasFile(getCurrentUri());
                updated |= currentVisibilityNeeded != newVisibilityNeeded;
                if (updated) {
                    deleteItem.setVisible(newVisibilityNeeded);
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    updated = true;
                    downloadItem.setVisible(false);
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    updated = true;
                    cancelDownloadItem.setVisible(false);
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    updated = true;
                    deleteItem.setVisible(false);
                }
            }
        }

        if (updated) {
            supportInvalidateOptionsMenu();
        }
    }


    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Called when playback stops or a broadcast is for another item: the bar goes to 0 and the
     * text to "0:00". The duration and total time are left as they were.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again, because onStop clears the cached field. If the service
     * is prepared and on this track, the bar takes the player's duration and position. If it is
     * playing, seekUpdater is posted after one second. Otherwise the bar shows the position saved
     * in the cache. The change listener and the play/pause buttons are then updated, but only when
     * a service is bound.
     */
    private void updateSeekBar() {
        boolean playImageShown = false;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrackActive = isPlaylistActive && audioService.currentTrackIndex == currentTrack;
            // The player's duration, in the same unit as getPosition, replaces the maximum that
            // loadTrack derived from item.duration.
            if (audioService.isPrepared() && isCurrentTrackActive) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int dur = audioService.getDuration();
                setTotalTimeText(dur > 0 ? TimeFormatter.formatTime(dur) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }

            } else {
                // Off this track, the bar shows the saved position, so a paused or unplayed
                // episode displays where it will resume.
                AudioItem item = playlist != null? playlist.getItem(currentTrack) : null;
                if (cacheService != null && item != null) {
                    // Show the download progress.
                    int pos = cacheService.getSize(item.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Only drags by the user act. The service seeks only if it is on this track; otherwise
            // the new position is just saved in the cache, and startPlayback later reads it from
            // the seek bar.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrackActive = isPlaylistActive && audioService.currentTrackIndex == currentTrack;
                        if (isCurrentTrackActive) {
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
                    // Do nothing
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Do nothing
                }
            });
            // Pause shows only when the service is playing this very track; another playing
            // episode leaves the play button visible.
            playImageShown = audioService.isPlaying() && isCurrentTrackActive;
            updatePlayPauseButtons(playImageShown);
        }
    }

    /**
     * BlinkTimer is created with the instance, so the null check only guards against use during
     * construction.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * The blink needs the current-time view, which setCurrentTimeText looks up lazily; until then
     * the timer is not started. The view is made visible so a blink cycle starts from shown.
     */
    private void startBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the screen, then loads the track from saved state or from the launching intent. The
     * playlist field is still null at this stage, so onStart takes care of loading when a playlist
     * becomes available. The ad is loaded last, music volume keys are routed, and the controls are
     * tinted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast31771_activity_title);

        // The episode_controls layout fills the music_controls stub. NO_ID keeps the inflated root
        // from taking a new id, and the stub is hidden if nothing inflated.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Registering the play button, the pause button and the bar for a context menu is what
        // makes a long press open the menu built in onCreateContextMenu.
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
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolves this activity's index once and keeps it, since the field survives for the life
        // of the instance.
        if (themeId == -1) {
            themeId = AppUtils.getActivityIndex(this, "com.mivorio.dev295341.app794002.Podcast31771");
        }

        // Restores the index under the TRACK key; onStart loads it later, because it reloads any
        // index other than -1.
        if (savedInstanceState != null) {
            currentTrack = savedInstanceState.getInt(TRACK);
            if (playlist != null && currentTrack != -1) {
                loadTrack(currentTrack);
            }
        }

        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // TRACK_INDEX defaults to -1, which loadTrack ignores because getItem(-1) returns
                // no item for it to show.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31771_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, layout);

        // Tell the stream that volume change buttons should control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyThemeColor(-1);
    }

    /**
     * Builds the long-press menu only when the cache service is bound and a playlist exists;
     * otherwise only the header title appears. A remote, uncached item gets download, cancel,
     * stream, pause and stop options. Any other item gets play, pause and stop. Rewind and Delete
     * are added for both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (cacheService != null && playlist != null) {
                AudioItem currentItem = playlist.getItem(currentTrack);
                boolean isDownloadable = currentItem != null && currentItem.isRemote() && !cacheService.hasFile(getCurrentUri());
                if (isDownloadable) {
                    // Both download items depend on downloadEnabled and on canDownload; Cancel
                    // appears only for a queued or running download.
                    if (downloadEnabled && canDownload(getCurrentUri())) {
                        addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                    if (isQueued(getCurrentUri())) {
                        addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = true;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(getCurrentUri());
                        // Stream is hidden while the item is already streaming, downloading,
                        // downloaded, playing or paused, so only an idle, cancelled or failed item
                        // can start a new stream.
                        canStream = !(status == CacheItem.CacheStatus.STREAMING ||
                                status == CacheItem.CacheStatus.DOWNLOADING ||
                                status == CacheItem.CacheStatus.DOWNLOADED ||
                                status == CacheItem.CacheStatus.PLAYING ||
                                status == CacheItem.CacheStatus.PAUSED);

                    }
                    if (canStream) {
                        addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                    }
                    // Pause needs this track to be playing. Stop also covers the paused state, so
                    // a paused episode can still be stopped.
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                } else {
                    // With the service unbound, isCurrentTrackActive is false, so the first test
                    // short-circuits, Play is added and audioService is never dereferenced.
                    if (audioService == null) {
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                        }
                    } else {
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                        }
                    }
                }
                // Rewind appears only when the bar is past 0; Delete appears whenever a cached
                // file exists for the current URI.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
                }
                if (cacheService.hasFile(getCurrentUri())) {
                    addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so that the refresh methods
     * can toggle them later without a menu in hand. Share is either forced onto the toolbar with
     * its own icon or removed, depending on showShareItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareItem) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs each time the menu is about to show and sets every toggled item from the current state.
     * Goto needs the service on this playlist with a current index that differs from this track.
     * Download, Cancel and Delete follow the cache, and all three are hidden when downloads are
     * disabled or the cache or playlist is missing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean showItem = isPlaylistActive && currentIndex != -1 && currentIndex != currentTrack;
                gotoTrackItem.setVisible(showItem);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);
            boolean isDownloadable = item != null && item.isRemote() && !cacheService.hasFile(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueued(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.hasFile(getCurrentUri()));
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
     * Playback and cache actions return early. Share and Preferences build an intent and fall
     * through to the single startActivity at the end, and unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                String text;
                if (playlist != null) {
                    // This local variable shadows the field and holds the playlist's current
                    // index, meaning the track the service is on when it shares this playlist;
                    // loadTrack then makes it the displayed track.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                        return true;
                    } else {
                        text = getString(R.string.no_current_track);
                    }
                } else {
                    text = getString(R.string.error_no_playlist);
                }
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.stop: {
                if (isPlaylistActive()) {
                    // Stop is sent whenever the service uses this playlist, even if it is on
                    // another track of it.
                    intent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            // Seeks the player to 0 and clears the saved position of the playlist's current item.
            // The seek bar is reset only if that is also the track on screen.
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setSize(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            }
            // Downloads without autoplay. When the cache is unbound, an intent asks the service to
            // start and perform the download itself.
            case R.id.download: {
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false, false);
                } else {
                    intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            // With the cache unbound there is no intent fallback here, so the item does nothing.
            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
            // Builds "title (artist, album, date) uri" from the parts that exist: with artist A,
            // album B and no date the text is "T (A, B) uri". The date is formatted as an
            // abbreviated date when it parses, and is left out otherwise. Without an item, the
            // activity title is shared.
            case R.id.share: {
                String shareText = "";

                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String artist = audioItem.artist;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        String album = audioItem.album;
                        boolean hasAlbum = album != null && album.length() > 0;
                        String date = audioItem.date;
                        boolean hasDate = date != null && date.length() > 0;
                        // The parentheses are opened whenever any of the three fields is
                        // non-empty, so a date that fails to parse, with no artist or album,
                        // leaves "T () uri".
                        if (hasArtist || hasAlbum || hasDate) {
                            itemTitle += " (";
                            if (hasArtist) {
                                itemTitle += artist;
                                if (hasAlbum) {
                                    itemTitle += ", " + album;
                                }
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                itemTitle += album;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date pubDate = DateParser.parse(date);
                                if (pubDate != null) {
                                    itemTitle += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            itemTitle += ")";
                        }
                        shareText = itemTitle + " " + audioItem.uri;
                        title = shareText;
                    }
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The chosen text is wrapped in the listening_to string, and the share goes out as
                // a plain-text ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    /**
     * Download-and-play, Stream and Play break out of the switch and log a "Play" analytics event;
     * every other case returns directly without logging.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case MENU_DOWNLOAD_AND_PLAY:
                if (cacheService != null) {
                    // The third argument true matches the AUTOPLAY extra of the fallback intent
                    // below: playback starts when the DOWNLOADED broadcast arrives.
                    cacheService.download(getCurrentUri(), false, true);
                } else {
                    intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;
            case MENU_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false, false);
                } else {
                    intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case MENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case MENU_STREAM:
                startPlayback(PlayMode.STREAM);
                break;
            case MENU_PLAY:
                startPlayback(playMode);
                break;
            case MENU_PAUSE:
                // pausePlayback repeats this check; both require the service to be on this track.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case MENU_STOP:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case MENU_REWIND:
                if (isPlaylistActive()) {
                    // This is the same as the options-menu rewind: the saved position of the
                    // playlist's current item is cleared, and the bar moves only for the track on
                    // screen.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setSize(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case MENU_DELETE:
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast31771");
        return true;
    }

    /**
     * Obtains the playlist, loads the track, reads the play mode and starts binding to both
     * services. It then registers the three receivers and updates the seek bar. The seek bar
     * update does nothing until audioService is set, so the connection callback repeats it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast31771_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast31771_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A known index is reloaded so the views show current cache state; otherwise the
            // launching intent's TRACK_INDEX is used, and -1 loads nothing.
            if (currentTrack != -1) {
                loadTrack(currentTrack);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the Requested flag prevents
        // a second bind while the first connection is pending.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.START", null, getApplicationContext(), AudioService.class);
            // The player type travels with the START intent so the service can tell which kind of
            // player is binding.
            intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are dropped to null in onStop, so each start registers a new set and no
        // receiver stays registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app794002.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerAppReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                registerAppReceiver(cacheServiceReceiver, intentFilter);
            }
        }
        // With services not yet connected this call changes nothing; it matters when onStart runs
        // while still bound.
        updateSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Saves the cache so positions and statuses survive, then unbinds both services, unregisters
     * the receivers and drops the cached views. Playback started through startService keeps
     * running after the unbind.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (cacheService != null) {
            // Each activity uses its own cache file name; the same name is selected in
            // switchCacheFile when the cache connects and checked in the LOADED broadcast.
            cacheService.startSave("Podcast31771_cache.dat");
        } else {
            // Cache service not bound, so ask it to save through an intent
            Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev295341.app794002.extra.FILENAME", "Podcast31771_cache.dat");
            startService(intent);
        }

        // Unbinding also runs when a bind was only requested, because bindService was already
        // called; resetting both flags lets the next onStart bind again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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

        // These views are looked up again on the next use, so lookups after a restart find the
        // current layout's views.
        statusView = null;
        seekBar = null;
    }

    /**
     * setIntent makes later getIntent calls, such as in onStart, see the new extras. The playlist
     * is replaced only when the manager has one, and -1 keeps the shown track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast31771_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int currentTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (currentTrack != -1) {
                loadTrack(currentTrack);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The blink timer is stopped before teardown so no further ticks run after the activity is
        // destroyed.
        stopBlink();
        super.onDestroy();
    }

    /**
     * Bundle key under which onSaveInstanceState stores currentTrack and onCreate reads it back.
     */
    private static final String TRACK = "Track";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TRACK, currentTrack);
    }

    /**
     * Reconciles this activity's playlist with the service's playlist. An empty service gets ours,
     * an identical one is adopted, and a different one is replaced only when it is not preparing,
     * playing or paused. Without a playlist of its own, the activity adopts the service's list if
     * it was created for this activity.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through a reference that can be empty. In that case the
            // method returns without setting audioBound, so the UI keeps treating the service as
            // unbound.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) return;

            audioBound = true;
            updateSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service doesn't have a playlist so offer up the one we're displaying
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Service has identical playlist so switch to using the service's copy
                    playlist = servicePlaylist;
                } else {
                    // Service has a different playlist; replace it only if it isn't active
                    if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.state != AudioService.PlaybackState.Playing &&
                            servicePlaylist.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // The goto item depends on the service's playlist, so the menu is rebuilt now that
                // the service is known.
                supportInvalidateOptionsMenu();
                // When the service is paused on the same item this screen shows, the time text
                // stops blinking.
                if (audioService != null &&
                    playlist.getCurrentIndex() == currentTrack &&
                    audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // Adopt the service's podcast playlist if it belongs to this activity
                Playlist newPlaylist = audioService.getPlaylist();

                // Only player type 2 playlists are adopted, and only when this class name equals
                // the playlist's activityClassName or contains its ownerTag; the playlist's
                // current index then becomes the displayed track.
                if (newPlaylist != null && newPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityName = Podcast31771_Episode.this.getClass().getName();
                    if (activityName.equals(newPlaylist.activityClassName) || activityName.contains(newPlaylist.ownerTag)) {
                        playlist = newPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Selects this activity's cache file, then shows the status of the current item. The saved
     * position is shown only when the audio service is not on this track, because otherwise the
     * seek bar follows the player. Last, the menus are refreshed.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // cacheBound is set even if the reference is empty, so onStop still unbinds in that
            // case.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.switchCacheFile("Podcast31771_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrack);
                    if (currentItem != null) {
                        updateCacheStatus(currentItem.uri);
                        boolean isOwnsAudio = audioService != null &&
                                              playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack;
                        if (!isOwnsAudio) {
                            updateDownloadProgress(currentItem.uri);
                        }
                    }
                    refreshOptionsMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheService = null;
        }
    };

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A primary colour of -1 leaves the controls and header backgrounds as they are. The secondary
     * colour always goes to applyThemeColor, where -1 again means to derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(secondaryColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Follows the audio service's broadcasts: playback state, position, track changes and errors,
     * each matched against the track shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev295341.app794002.extra.CURRENT_ITEM");
                // State updates count only for player type 2, when the playlist's current index is
                // this track and the broadcast item is the same item. Any other state broadcast
                // resets this screen to idle.
                if (playerType == 2 && playlist != null &&
                        item != null &&
                        playlist.getCurrentIndex() == currentTrack &&
                        item.isSameAs(playlist.getCurrentItem())) {
                    AudioService.PlaybackState state;
                    try {
                        // An unknown or missing state name makes valueOf throw, and the broadcast
                        // is then ignored.
                        state = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }

                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    // Playing refreshes the seek bar and shows the cache status, with PLAYING as
                    // the fallback. Paused stops the blink and shows PAUSED. Preparing shows
                    // buffering for an uncached remote item. Stopped resets progress and shows the
                    // cache status, with STOPPED as the fallback.
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        String uri = getCurrentUri();
                        CacheItem.CacheStatus statusFallback = CacheItem.CacheStatus.PLAYING;
                        CacheItem.CacheStatus status = resolveCacheStatus(uri, statusFallback);
                        setStatusText(status);

                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                        setStatusText(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(currentTrack);
                            if (currentItem != null && currentItem.isRemote()) {
                                if (cacheService == null || !cacheService.hasFile(currentItem.uri)) {
                                    // Not cached, so the stream is buffering
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        String uri = getCurrentUri();
                        CacheItem.CacheStatus statusFallback = CacheItem.CacheStatus.STOPPED;
                        CacheItem.CacheStatus status = resolveCacheStatus(uri, statusFallback);
                        setStatusText(status);
                    }

                    AudioService.PlaybackState playbackState = state;
                    // The goto item needs updating only once playback runs, since only then can
                    // the service's current index differ from this track.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    // Another item or player is active, so this screen shows idle controls with a
                    // blinking time.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
                // A position is applied only for the displayed item's URI, and it is saved in the
                // cache so a later visit resumes there.
                if (isCurrentFile(uri)) {
                    int position = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }

                    // Save position in the cache
                    if (cacheService != null) {
                        cacheService.setSize(uri, position);
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action)) {
                int currentTrack = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", -1);
                // The new index is loaded only if the service plays this playlist with player type
                // 2 and the index differs from what is shown; a reload of the same track is
                // skipped.
                if (isPlaylistActive() && audioService.getPlayerType() == 2 &&
                        currentTrack != Podcast31771_Episode.this.currentTrack) {
                    loadTrack(currentTrack);
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the service is bound; with no binding the
                // status stays as it was.
                if (audioService != null) {
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.ERROR;
                    setStatusText(status);
                }
            }
        }
    }

    /**
     * Installed on the pause button and, while playing, on the buttons container.
     */
    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Does nothing unless the playlist has an item at idx. It then makes idx the current track,
     * fills the title, position, date and description, and shows the cache status and saved
     * position. It also sets the duration and refreshes both menus, matches the controls to the
     * service state and logs a "Show Track" event.
     */
    private void loadTrack(int idx) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(idx);
            if (item != null) {
                currentTrack = idx;
                String title = item.title;
                String desc = item.description;
                String date = "";
                if (item.date != null && item.date.length() > 0) {
                    Date pubDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (pubDate != null) {
                        // A parsable date is shown relative to now at minute resolution; a date
                        // that does not parse is shown as it was given.
                        date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, 327680).toString();
                    } else {
                        date = item.date;
                    }
                }
                TextView tv = (TextView)findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(title);
                }
                tv = (TextView)findViewById(R.id.track_text);
                // The position is 1-based, so index 2 in a playlist of 10 passes 3 and 10 to the
                // x_of_y string.
                String track = currentTrack != -1 && playlist != null? (getString(R.string.x_of_y, currentTrack + 1,playlist.size())) : "";
                if (track != null && track.length() > 0) {
                    if (tv != null) {
                        tv.setText(track);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                tv = (TextView)findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (tv != null) {
                        tv.setText(date);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                tv = (TextView)findViewById(R.id.description_text);
                if (tv != null) {
                    // A null description shows the no_description text, while an empty one is
                    // shown as empty.
                    tv.setText(desc == null? getString(R.string.no_description) : desc);
                }
                String artist = "";
                TextView headingView = (TextView)findViewById(R.id.artist_heading);
                View view = findViewById(R.id.artist_line);
                tv = (TextView)findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(artist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(item.uri);
                updateDownloadProgress(item.uri);
                // item.duration is in seconds and the seek bar in milliseconds, so 90 seconds sets
                // a maximum of 90000 and the total-time text from formatSeconds(90). A duration of
                // 0 or less leaves both untouched.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);   // Seekbar works in ms
                    }
                }
                updateGotoMenuItem();
                refreshOptionsMenu();

                // The buttons follow the service even when it plays another item. The state
                // branches match those of the STATE_CHANGED handler, but are applied without its
                // same-item check.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());

                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();

                        String uri = getCurrentUri();
                        CacheItem.CacheStatus statusFallback = CacheItem.CacheStatus.PLAYING;
                        CacheItem.CacheStatus status = resolveCacheStatus(uri, statusFallback);
                        setStatusText(status);

                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                        setStatusText(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(currentTrack);
                            if (currentItem != null && currentItem.isRemote()) {
                                if (cacheService == null || !cacheService.hasFile(currentItem.uri)) {
                                    // Not cached, so the stream is buffering
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        String uri = getCurrentUri();
                        CacheItem.CacheStatus statusFallback = CacheItem.CacheStatus.STOPPED;
                        CacheItem.CacheStatus status = resolveCacheStatus(uri, statusFallback);
                        setStatusText(status);
                    }
                }

                getActivityTitleForAnalytics();
                AudioItem currentItem = item;
                String title2 = currentItem.title;
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, themeId) + ")", "Show Track", title2);
            }
        }
    }

    /**
     * Follows the cache service's broadcasts for load, download, cache hit, delete, cancel, error
     * and status changes, acting only on the displayed URI, apart from LOADED, which is matched by
     * cache file name.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
                // Only this activity's cache file counts; a load of another file leaves the menus
                // unchanged.
                if (cacheFilename != null && cacheFilename.equals("Podcast31771_cache.dat")) {
                    refreshOptionsMenu();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    refreshOptionsMenu();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    if (downloadProgressBar == null) {
                        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgressBar != null) {
                        downloadProgressBar.setVisibility(View.GONE);
                    }
                    refreshOptionsMenu();

                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // If the user requested "Download and Play" perform that
                        // action now that the download is complete.
                        Intent serviceIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        setStatusText(CacheItem.CacheStatus.PLAYING);
                        if (uri != null && cacheService != null && playlist != null) {
                            // -1 means the audio service is not on this track. Then only the
                            // status is stored and the saved position stays as it was.
                            int seekPosition = isCurrentTrackActive() ? audioService.getPosition() : -1;
                            if (seekPosition != -1) {
                                cacheService.setSizeAndStatus(uri, seekPosition, CacheItem.CacheStatus.PLAYING);
                            } else {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                            }
                            // The PLAY intent starts from the position stored for this URI, which
                            // is the live position when the player was on this track, or the
                            // earlier saved one.
                            serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", cacheService.getSize(uri));
                        }

                        // currentTrack is taken as the service's track index, and player type 2
                        // marks this activity's player as with every PLAY intent here.
                        serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", currentTrack);
                        serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                        startAudioService(serviceIntent);
                    } else {
                        // Download only: mark as downloaded without starting playback.
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        if (uri != null && cacheService != null && playlist != null) {
                            // As in the autoplay path, the live position is stored only when the
                            // player is on this track; otherwise only the DOWNLOADED status
                            // changes.
                            int seekPosition = isCurrentTrackActive() ? audioService.getPosition() : -1;
                            if (seekPosition != -1) {
                                cacheService.setSizeAndStatus(uri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows the Deleted notice and a toast, then after 4.5 seconds puts back a status:
                // the service's playing or paused state if it has one, else the cache's status,
                // and refreshes the menus.
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Remove the "Deleted" notice after 4.5 seconds
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            setStatusText(cacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                refreshOptionsMenu();
                            }
                        }, 4500);
                    }
                    // Notify the user that the downloaded file was deleted
                    Toast.makeText(Podcast31771_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                // A cancelled download clears to the CANCELLED status and refreshes the menus, so
                // Download can become visible again.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.CANCELLED;
                    setStatusText(status);
                    refreshOptionsMenu();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                    // The service's message is shown when it sent a non-empty one; otherwise the
                    // status shows the generic ERROR label.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    refreshOptionsMenu();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action names the URI in the FILE extra, not FROM_URI, and the status
                // arrives as an enum constant name.
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATUS");
                    if (statusName != null) {
                        CacheItem.CacheStatus status;
                        try {
                            // A status name that is not a constant is ignored; null was already
                            // excluded above, so only IllegalArgumentException needs handling.
                            status = CacheItem.CacheStatus.valueOf(statusName);
                        } catch (IllegalArgumentException e) {
                            return;
                        }
                        setStatusText(status);
                        refreshOptionsMenu();
                    }
                }
            }

        }
    }

    /**
     * Polls the player once a second while it plays and moves the bar only when the service is on
     * this track. The next tick is posted only while playing, so pausing or unbinding ends the
     * loop until updateSeekBar posts it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (getSeekBar() != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrackActive = isPlaylistActive && audioService.currentTrackIndex == currentTrack;
                if (isCurrentTrackActive) {
                    int pos = audioService.getPosition();

                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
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
    };

    /**
     * Each tick sets the time text visible or invisible from blinkOn and then flips the flag; the
     * tick interval is set inside BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Follows the file downloader's broadcasts for progress, cancellation and errors, acting only
     * on the displayed URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long completedSize = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.PROGRESS_BYTES", 0L);
                    long totalFileSize = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.TOTAL_BYTES", 0L);
                    // With a known total, the text shows "x of y" and the bar shows progress; a
                    // total of 0 means unknown, so only the downloaded size is shown.
                    if (totalFileSize > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, completedSize, totalFileSize, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both byte counts go through the same toProgressValue conversion before
                        // reaching the int-based ProgressBar, so their ratio is kept.
                        int current = TimeFormatter.toProgressValue(completedSize);
                        int max = TimeFormatter.toProgressValue(totalFileSize);
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(max);
                            downloadProgressBar.setProgress(current);
                            // The bar hides itself once current reaches max, so a finished
                            // transfer leaves no full bar behind.
                            downloadProgressBar.setVisibility(current < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatSize(context, completedSize, context.getString(R.string.downloading_x_bytesize)));
                    }

                    refreshOptionsMenu();
                }
            } else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.CANCELLED;
                    setStatusText(status);
                    if (downloadProgressBar == null) {
                        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgressBar != null) {
                        downloadProgressBar.setVisibility(View.GONE);
                    }
                    refreshOptionsMenu();
                }
            } else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    // The progress bar is hidden on error as well as on cancel, so a failed
                    // download leaves no partial bar.
                    if (downloadProgressBar == null) {
                        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgressBar != null) {
                        downloadProgressBar.setVisibility(View.GONE);
                    }
                    refreshOptionsMenu();
                }
            }
        }
    }
}
