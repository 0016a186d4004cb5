/*
 * Shows one audio episode from a playlist and lets the user play, pause, seek, download, cancel or
 * delete its offline copy. Playback runs in a bound AudioService and cached files in a bound
 * AudioCacheService; three broadcast receivers turn their events, and those of a file downloader,
 * into updates of the status text, seek bar, play and pause buttons and menus. Those updates go
 * through shared helpers such as showTrack, updateSeekBar, setStatusText and updateMenuItems,
 * which read the playlist, the shown trackIndex and the two service fields. The service fields
 * stay null until their connection callbacks run and are cleared again in onStop, so each helper
 * checks them first. Seek positions are kept per item uri in the cache service with setSize and
 * read back with getSize, which lets a position survive between visits.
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
 * Services are bound and receivers registered in onStart and released in onStop, so between those
 * calls any of audioService, audioCacheService or the receivers may still be null. The shown track
 * is chosen from the saved state, the launching intent or a later new intent, and is always
 * applied through showTrack.
 */
public class Podcast31768_Episode extends MivorioActivity {

    /**
     * -1 until onCreate looks up this screen's index by class name; showTrack puts the resulting
     * activity name into its analytics category.
     */
    int categoryId = -1;

    /**
     * Index of the shown item in playlist, or -1 when none is shown. Only showTrack sets it after
     * a successful lookup, apart from the restore in onCreate, and onSaveInstanceState stores it
     * under "Track".
     */
    private int trackIndex = -1;
    /**
     * When true the share item is pinned to the toolbar with its icon; when false
     * onCreateOptionsMenu removes it. Nothing in this class changes the value.
     */
    private boolean shareEnabled = true;

    /**
     * Static, so it applies to every instance; when false the download, cancel and delete menu
     * items are hidden and the context menu offers no download entries.
     */
    private static boolean downloadsAllowed = true;

    /**
     * Mode used by the play button and context item 15. onStart reloads it from the preferences,
     * and until then it is STREAM. It only matters for remote items that are not cached: STREAM
     * streams them, any other mode starts a download with autoplay.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * Created on the thread that builds the activity, so the delayed status refresh after a delete
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the play and pause icons and the text views; applyThemeColor replaces it, and keeps
     * this initial value when no toolbar theme can be resolved.
     */
    private int themeColor = 0xdfffffff;

    /**
     * Shared by all instances because it is static; isParentReachable asks it whether the parent
     * screen can be navigated to.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Music Controls
    private MenuItem gotoCurrentTrackItem;
    /**
     * These three items, like gotoCurrentTrackItem, are found in onCreateOptionsMenu and stay null
     * until the options menu is first created, so the updaters skip them before that.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily by the receivers the first time a download event for the shown file
     * arrives.
     */
    private ProgressBar downloadProgress;

    private View buttonsView;
    /**
     * statusText and seekBar are looked up on demand and set back to null in onStop, so after a
     * restart they are found again in the current layout.
     */
    private TextView statusText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the blink; each tick first applies the current phase to the time text and then
     * flips it, so the text alternates between visible and invisible.
     */
    private boolean blinkVisible;
    // Blinks the current time text by toggling its visibility
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time text is found lazily, so ticks before it is known change nothing.
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Last swatch color received that was not the sentinel value handled in onToolbarSwatchReady.
     */
    private int swatchColor;

    // Playlist
    private Playlist playlist;

    // Service connections

    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Set when bindService is called and cleared in onStop; together with audioCacheBound it stops
     * onStart from binding a second time while a bind is still pending.
     */
    private boolean audioCacheBinding;
    /**
     * Set in onServiceConnected, cleared in onServiceDisconnected and onStop.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Same pairing as for the cache service; startAudioService also sets this flag when it binds.
     */
    private boolean audioServiceBinding;
    private boolean audioServiceBound;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Created once so setPlayingState can swap the same two instances on the buttons container
     * without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Helper methods

    private SeekBar getSeekBar() {
        // Finds the seek bar on first use; it stays null if the layout has no view with that id,
        // and callers check for that.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Asks the cache for the file's status and falls back to defaultStatus when the cache is
     * unbound or reports NONE. For example, while playing with no cache record the label is
     * PLAYING, but if the cache says STREAMING that label wins.
     */
    private CacheItem.CacheStatus getCacheStatus(String filename, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(filename);
        }
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }
        return defaultStatus;
    }

    private void applyThemeColor(int color) {
        // The value 0xffffffff is a sentinel meaning "use the toolbar theme": the text color of
        // that theme is turned into a control color. If the theme attribute resolves to 0,
        // themeColor keeps its previous value.
        if (color == 0xffffffff) {
            int theme_id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme_id != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, theme_id));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        // Each of the six views is tinted only if it exists in the current layout; missing ones
        // are skipped without error.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(themeColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(themeColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(themeColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // The same sentinel means no usable swatch, so the backgrounds are left as they are; the
        // title text color is still applied below, and a sentinel there falls back to the theme
        // color.
        if (swatchColor != 0xffffffff) {
            this.swatchColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
            ll = (LinearLayout) findViewById(R.id.episode_header);
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(titleTextColor);
    }

    /**
     * The service is started before binding so it keeps running as a started service after this
     * screen unbinds. When already bound, no new connection callback will fire, so the seek bar is
     * refreshed here instead.
     */
    private void startAudioService(Intent playIntent) {
        startService(playIntent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
        // The id is added only if absent, so calling this more than once for the same menu leaves
        // a single entry per id.
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
        }
    }

    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // STOPPED and READY show no label at all; every other status shows its own label text.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Play has three paths. Local and resource items always play. Remote items play from the cache
     * when cached. Otherwise they stream in STREAM mode, or download with autoplay in any other
     * mode. Nothing happens when trackIndex is not a valid index.
     */
    private void playTrack(PlayMode mode) {
        // Nothing happens unless a playlist exists and trackIndex is inside it.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // When bound, the service is given this playlist, player type 2 and cache use before
            // any PLAY intent is sent; the intent itself carries only an index into the playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets always play at once. A remote live stream matches neither
                // branch, so play does nothing for it.
                if (item.isLocalFile() || item.isAsset()) {
                    Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                    // Playback starts where the seek bar stands, so a position dragged while
                    // stopped becomes the start point.
                    int seek_to = getSeekProgress();
                    playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seek_to);

                    // set seek position for audio cache service, so it will update the cache item
                    if (audioCacheService != null) {
                        audioCacheService.setSize(item.uri, seek_to);
                    }

                    setStatusText(CacheItem.CacheStatus.PLAYING);

                    startAudioService(playIntent);

                } else if (!item.type.isLiveStream() && item.isRemote()) {

                    // Remote items need the cache service to decide between cached playback,
                    // streaming and download; without it the user gets a toast and nothing starts.
                    if (audioCacheService == null) {
                        Toast.makeText(Podcast31768_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (audioCacheService.hasFile(item.uri)) {
                        Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                        int seek_to = getSeekProgress();
                        playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seek_to);
                        // set seek position for audio cache service, so it will update the cache item
                        audioCacheService.setSize(item.uri, seek_to);

                        // The label is STREAMING only when the service is already on this same
                        // file and reports streaming; otherwise a cached file is shown as PLAYING.
                        CacheItem.CacheStatus seek_status = CacheItem.CacheStatus.PLAYING;
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                            seek_status = CacheItem.CacheStatus.STREAMING;
                        }

                        setStatusText(seek_status);

                        startAudioService(playIntent);
                    } else {
                        // Not cached yet: STREAM mode plays straight from the remote uri.
                        if (mode == PlayMode.STREAM) {
                            Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                            int seek_to = getSeekProgress();
                            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seek_to);

                            // set seek position for audio cache service, so it will update the cache item
                            audioCacheService.setSize(item.uri, seek_to);

                            CacheItem.CacheStatus seek_status = CacheItem.CacheStatus.STREAMING;
                            // The default label is STREAMING; it becomes PLAYING only if the
                            // service is already on this file and playing it from a local copy.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                if (audioService.isPlayingLocalFile()) {
                                    seek_status = CacheItem.CacheStatus.PLAYING;
                                } else {
                                    seek_status = CacheItem.CacheStatus.STREAMING;
                                }
                            }

                            setStatusText(seek_status);

                            startAudioService(playIntent);
                        } else {
                            // Any non-stream mode downloads with autoplay, but only when
                            // canDownload allows it, so a second tap while the file is queued or
                            // downloading starts nothing.
                            if (canDownload(item.uri)) {
                                String filename = item.uri;

                                // An item with an empty or null uri has nothing to download, so
                                // the method returns quietly.
                                if (filename == null || filename.length() <= 0) {
                                    return;
                                }

                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // The current seek position is saved before the download,
                                    // because the DOWNLOADED handler later starts playback with
                                    // SEEK_TO read back from the cache, so autoplay resumes from
                                    // this point.
                                    audioCacheService.setSize(item.uri, getSeekProgress());
                                    // The last argument asks for autoplay, matching context item
                                    // 11; a false result only shows a toast and leaves the status
                                    // as it was.
                                    if (!audioCacheService.download(filename, false, true)) {
                                        Toast.makeText(Podcast31768_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }

                                } else {
                                    Toast.makeText(Podcast31768_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of the two buttons; the whole buttons container also gets the listener of
     * the opposite action, so tapping it pauses while playing and plays otherwise.
     */
    private void setPlayingState(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a bound cache service. Otherwise true for any status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so items that are new, stopped, cancelled or in error
     * can be downloaded again.
     */
    private boolean canDownload(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(filename);

        return status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Fills every part of the screen for one item; an index the playlist cannot resolve leaves the
     * screen and trackIndex untouched, so passing -1 from a missing intent extra changes nothing.
     */
    private void showTrack(int trackIndex) {

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;

                String title = item.title;
                String categoryName = "";
                String description = item.description;

                // A date that parses is shown relative to now with abbreviated units, an
                // unparsable date is shown as the raw string, and a missing or empty date hides
                // the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        categoryName = relativeTime.toString();
                    } else {
                        categoryName = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The label is one-based: index 2 in a playlist of 10 items passes 3 and 10 to
                    // the x_of_y string.
                    String status = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(status);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (categoryName != null && categoryName.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(categoryName);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // Only null gets the placeholder text; an empty description is shown as an
                    // empty view.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }

                // fileSize is empty and nothing in this method assigns it, so the else branch
                // below runs and the artist heading, line and text are hidden.
                String fileSize = "";

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (fileSize.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(fileSize);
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

                // The cache status is drawn first and may be replaced below by the label for the
                // service's playback state.
                updateCacheStatus(item.uri);

                // A saved position for this uri moves the seek bar and time text; a saved 0 leaves
                // them as they are.
                restoreDownloadProgress(item.uri);

                // Duration is in seconds while the seek bar works in milliseconds: a 90-second
                // item sets a maximum of 90000, matching the millisecond positions used by the
                // service and the cache.
                if (item.duration > 0) {
                    String length = TimeFormatter.formatSeconds(item.duration);
                    setTotalTime(length);
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Both menu updaters run after trackIndex has changed, since the download, delete
                // and go-to items all depend on which item is shown.
                updateGotoItem();
                updateMenuItems();

                // The same per-state handling as the STATE_CHANGED branch of AudioServiceReceiver,
                // applied here to the service's current state when a track is shown.
                if (audioService != null) {
                    setPlayingState(audioService.isPlaying());

                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();

                        String filename = getCurrentFile();

                        CacheItem.CacheStatus seek_status = getCacheStatus(filename, CacheItem.CacheStatus.PLAYING);
                        setStatusText(seek_status);

                    } else if (state == AudioService.PlaybackState.Paused) {
                        // Paused makes the current time blink, while the other states stop the
                        // blink and leave the time visible.
                        startBlink();

                        CacheItem.CacheStatus seek_status = CacheItem.CacheStatus.PAUSED;
                        setStatusText(seek_status);

                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Stopped resets the bar to 0 before the cache status or STOPPED is shown.
                        resetProgress();
                        stopBlink();

                        String filename = getCurrentFile();
                        CacheItem.CacheStatus seek_status = getCacheStatus(filename, CacheItem.CacheStatus.STOPPED);
                        setStatusText(seek_status);

                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();

                        // Buffering is shown only for remote items that have no cached copy; local
                        // and cached items skip the message.
                        if (playlist != null) {
                            item = playlist.getItem(this.trackIndex);
                            if (item != null && item.isRemote()) {
                                boolean cached = false;
                                if (audioCacheService != null) {
                                    cached = audioCacheService.hasFile(item.uri);
                                }
                                if (!cached) {
                                    String buffering = getString(R.string.buffering);
                                    showStatus(buffering);
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                // The event category names this screen's activity as found through categoryId, and
                // the label is the item title.
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(Podcast31768_Episode.this, categoryId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True when the bound service holds the same playlist as this screen, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the shown track. Every caller
     * that then uses audioService relies on this returning false when the service is null.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * A download counts as pending only while QUEUED or DOWNLOADING; the cancel entries depend on
     * this.
     */
    private boolean isDownloadPending(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
        return status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * A null or empty name never matches, so the empty string from getCurrentFile cannot match an
     * event that carries no file.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    /**
     * Pauses only when the service is on this playlist and on the shown track; the cache records
     * PAUSED for the file before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex) {

            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }

            Intent pauseIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    private void showStatus(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * Returns 0 when no seek bar exists, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Without a bound cache service the status text is left unchanged.
     */
    private void updateCacheStatus(String filename) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
            setStatusText(status);
        }
    }

    /**
     * Returns an empty name when there is no playlist or item, which isCurrentFile never matches.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            // The item is looked up twice; both calls use the same trackIndex, so they resolve to
            // the same item.
            return (playlist.getItem(trackIndex) != null) ? playlist.getItem(trackIndex).uri : "";
        }
        return "";
    }

    private void restoreDownloadProgress(String filename) {
        if (audioCacheService != null) {
            // getSize holds the saved seek position for the file, in the same milliseconds as the
            // seek bar; only positive values are applied.
            int seek_pos = audioCacheService.getSize(filename);
            if (seek_pos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seek_pos);
                    String currentTime = TimeFormatter.formatTime(seek_pos);
                    setCurrentTime(currentTime);
                }
            }
        }
    }

    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean currentlyVisible = gotoCurrentTrackItem.isVisible();
            // The go-to item is shown when the service plays this playlist and its current index
            // differs from the shown one, for example shown track 2 while the player is on track
            // 5.
            boolean shouldBeVisible = audioService != null
                    && trackIndex != -1
                    && isPlaylistActive()
                    && (playlist == null || playlist.getCurrentIndex() != trackIndex);

            // The menu is rebuilt only when visibility actually changes, which avoids a rebuild on
            // every state broadcast.
            if (currentlyVisible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String timeTotal) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeTotal);
        }
    }

    /**
     * Applies the download, cancel and delete visibility rules to the cached items and rebuilds
     * the menu once, only if one of them changed. Unlike onPrepareOptionsMenu, the cancel item
     * here needs DOWNLOADING alone and downloadsAllowed is not consulted.
     */
    private void updateMenuItems() {
        boolean invalidateNeeded = false;
        if (audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            boolean downloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel are only meaningful for a remote item with no cached file.
            if (item != null && item.isRemote() && !audioCacheService.hasFile(filename)) {
                downloadable = true;
            }

            if (downloadItem != null) {
                boolean currentlyVisible = downloadItem.isVisible();
                boolean shouldBeVisible = downloadable && canDownload(filename);
                if (currentlyVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    invalidateNeeded = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean currentlyVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = downloadable;
                shouldBeVisible = shouldBeVisible && audioCacheService != null && audioCacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING;

                if (currentlyVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    invalidateNeeded = true;
                }
            }

            if (deleteItem != null) {
                boolean currentlyVisible = deleteItem.isVisible();
                // Delete needs a remote item that already has a cached file.
                boolean shouldBeVisible = item != null && item.isRemote();
                shouldBeVisible = shouldBeVisible && audioCacheService.hasFile(getCurrentFile());

                if (currentlyVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    invalidateNeeded = true;
                }
            }
        } else {
            // Without the cache service or a playlist all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateNeeded = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateNeeded = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateNeeded = true;
            }
        }

        if (invalidateNeeded) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * Puts the bar at 0 and the time text at "0:00", used when playback stops or moves to another
     * item.
     */
    private void resetProgress() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The seek bar is looked up again on each call, since onStop clears the field. When the
     * service is prepared and on the shown track the bar follows the live position; otherwise it
     * shows the position saved in the cache for the shown item.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean currentTrackActive = playlistActive && audioService.currentTrackIndex == trackIndex;
            // Live values are used only when the player is prepared and on this exact track, so
            // another track's position is never shown here.
            if (audioService.isPrepared() && currentTrackActive) {
                seekBar.setMax(audioService.getDuration());
                int seekPos = audioService.getPosition();
                // Positions of 0 or less show "0:00"; the total falls back to "0:00" when the
                // service has no positive duration yet.
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    String currentTime = TimeFormatter.formatTime(seekPos);
                    setCurrentTime(currentTime);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                String length = "0:00";
                int duration = audioService.getDuration();
                if (duration > 0) {
                    length = TimeFormatter.formatTime(duration);
                }
                setTotalTime(length);

                // While playing, positionUpdater is posted to run after one second and then
                // reposts itself.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                // Not the active track: the cache holds the last known position of the shown item,
                // so reopening a paused or stopped episode shows where it was left.
                if (audioCacheService != null && item != null) {
                    int seek_pos = audioCacheService.getSize(item.uri);
                    if (seek_pos > 0) {
                        seekBar.setProgress(seek_pos);
                        String currentTime = TimeFormatter.formatTime(seek_pos);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener is attached on each call and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act; programmatic setProgress calls from the updaters are
                    // ignored, so they do not seek the player.
                    if (!fromUser) {
                        return;
                    }
                    if (audioService != null) {
                        boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrackActive = playlistActive && audioService.currentTrackIndex == trackIndex;
                        // The player is moved only when it is on the shown track; the time text
                        // and the saved cache position change either way, so a drag on a stopped
                        // track sets where the next play starts.
                        if (currentTrackActive) {
                            audioService.seekTo(progress);
                        }
                        String currentTime = TimeFormatter.formatTime(progress);
                        setCurrentTime(currentTime);

                        if (audioCacheService != null) {
                            audioCacheService.setSize(getCurrentFile(), progress);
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

            // The pause button shows only when the service is playing and on the shown track.
            setPlayingState(audioService.isPlaying() && currentTrackActive);
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Stopping also forces the time text visible, so it never stays hidden at the off phase of
        // the blink; without a known time text the timer is left running.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // Activity methods used by the framework

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the "material" key.
        return parentChecker.isReachable(Podcast31768_Episode.this, "material");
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Activity lifecycle methods.

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent replaces the stored one so later getIntent calls see it. The manager's
        // current playlist is taken when it has one, and the requested track is shown only if the
        // extra is present.
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast31768_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                this.showTrack(trackIndex);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Builds the views, wires the buttons, then picks the shown track from saved state or the
     * launching intent. The services are not bound yet, so the cache and player parts of the
     * screen fill in later from the connection callbacks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast31768_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // With NO_ID the inflated controls keep the id from their own layout; if inflating
            // yields nothing the stub is hidden.
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // All three click targets also get a long-press context menu with the play, pause,
            // stop, download, delete and rewind actions.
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

        if (categoryId == -1) {
            categoryId = AppUtils.getActivityIndex(this, "com.mivorio.dev295341.app794002.Podcast31768");
        }

        if (savedInstanceState != null) {
            // playlist is not yet assigned during onCreate of a new instance, so the restored
            // index is only stored here; onStart, which finds trackIndex set, shows that track
            // once the playlist is loaded.
            this.trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                this.showTrack(trackIndex);
            }
        }

        // Same ordering as above: this branch needs a playlist, which is normally loaded only in
        // onStart.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                Playlist currentPlaylist = Podcast31768_PlaylistManager.getCurrentPlaylist();
                playlist = currentPlaylist;
                this.showTrack(trackIndex);
            }
        }
        LinearLayout contentAdPlaceHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdPlaceHolder);

        // Hardware volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The sentinel asks applyThemeColor to take the tint from the toolbar theme until a swatch
        // arrives.
        applyThemeColor(0xffffffff);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdPlaceHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdPlaceHolder);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Restored in onCreate under the same key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink timer and makes the time text visible, so the timer does not keep firing
        // for a destroyed screen.
        stopBlink();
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

    /**
     * Loads the playlist, shows the track, binds both services and registers the three receivers;
     * onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast31768_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast31768_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int trackIndex = -1;
            // A track already chosen in this instance wins over the launching intent's
            // TRACK_INDEX.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                this.showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        this.showTrack(trackIndex);
                    }
                }
            }
        }

        // Read on each start so a change made in the preferences screen applies when the user
        // returns.
        playerMode = PodcastPreferences.getPlayMode(Podcast31768_Episode.this);

        // The flags stop a second bind while one is pending; the START intent carries player type
        // 2, the same type every PLAY intent here uses.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            Intent startIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache connection switches the service to this screen's cache file as soon as it
        // connects.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;

            Intent startIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop unregisters them and sets them back to
        // null, so each start registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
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
                registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        // With the services not yet connected this mostly just finds the seek bar; the connection
        // callbacks call it again once audioService is available.
        updateSeekBar();
    }

    /**
     * Saves the cache to this screen's file, then unbinds both services and unregisters every
     * receiver. Service fields are cleared so callbacks and helpers running later see them as
     * unbound.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The bound service saves directly; without it a SAVE_CACHE intent with the same file name
        // does the save.
        if (audioCacheService != null) {
            audioCacheService.startSave("Podcast31768_cache.dat");
        } else {
            Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev295341.app794002.extra.FILENAME", "Podcast31768_cache.dat");
            startService(intent);
        }

        // A bind that is still pending is also undone, so a connection that would arrive after
        // stopping is released with it.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cleared so the next start looks these views up again.
        statusText = null;
        seekBar = null;
    }

    // Options and context menus

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Caches the four state-dependent items for the updaters; the base class receives the
        // inflater and finishes building the menu.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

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
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visible when this playlist is the service's playlist and its current index is set and
        // differs from the shown track.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean enable = currentlyPlaying && (currentTrack != -1 && currentTrack != trackIndex);
                gotoCurrentTrackItem.setVisible(enable);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // downloadsAllowed, the cache service and a playlist are all required; otherwise all three
        // items are hidden.
        if (downloadsAllowed && audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            boolean downloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.hasFile(filename)) {
                downloadable = true;
            }

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(filename));
            }

            if (cancelDownloadItem != null) {
                // Cancel appears for a remote, uncached item while its download is QUEUED or
                // DOWNLOADING.
                cancelDownloadItem.setVisible(downloadable && isDownloadPending(filename));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasFile(getCurrentFile()));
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
        Intent intent = null;
        // Most cases act and return at once; only preferences and share set intent and break to
        // startActivity below.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // The go-to action shows the playlist's current track. With a playlist but no
                // current index the message is no_current_track, and with no playlist it is
                // error_no_playlist.
                int messageId = R.string.no_current_track;
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        this.showTrack(currentTrack);
                        return true;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.rewind: {
                // rewind to the beginning of track
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem rew_item = playlist.getCurrentItem();
                        if (rew_item != null) {
                            audioCacheService.setSize(rew_item.uri, 0);
                        }
                    }

                    // The bar and time text are reset only when the shown track is the one that
                    // was rewound.
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.stop:
                // STOP is sent only when the service is playing from this playlist.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.download: {
                if (audioCacheService != null) {
                    // The download here never autoplays; without a bound cache service the same
                    // request goes out as a DOWNLOAD intent with AUTOPLAY false.
                    audioCacheService.download(getCurrentFile(), false, false);
                } else {
                    Intent downloadAudio = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadAudio.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
                    downloadAudio.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                    startService(downloadAudio);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    // Cancel needs the bound service; there is no intent fallback for it.
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    // Delete falls back to a DELETE intent when the cache service is unbound.
                    audioCacheService.deleteItem(getCurrentFile());
                } else {
                    Intent cancelDownload = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cancelDownload.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
                    startService(cancelDownload);
                }
                return true;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.share: {
                // Builds "title (artist, album, date) uri", where any of the three parts may be
                // missing. For example, title "Ep 5", artist "Host" and no album give "Ep 5 (Host,
                // <date>) <uri>". With none of them it is "Ep 5 <uri>". Without a playlist or an
                // item the screen title is used.
                String shareString = "";
                {
                    // build the string to share the current episode
                    String info = getTitle().toString();
                    // Without a playlist or a resolvable item the share text is just the screen
                    // title.
                    shareString = info;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            shareString = audioItem.title;
                            info = audioItem.artist;
                            String album = audioItem.album;
                            String releaseDate = audioItem.date;
                            boolean has_info = false;
                            boolean has_album = false;
                            boolean has_release_date = false;
                            if (info != null && info.length() > 0) {
                                has_info = true;
                            }
                            if (album != null && album.length() > 0) {
                                has_album = true;
                            }
                            // A release date is counted only if it parses, so an unparsable date
                            // is dropped from the text instead of printed raw.
                            if (releaseDate != null && releaseDate.length() > 0 && DateParser.parse(releaseDate) != null) {
                                has_release_date = true;
                            }

                            String info_str = "";
                            if (has_info || has_album || has_release_date) {
                                info_str = " (";
                                if (has_info) {
                                    info_str += info;
                                    if (has_album) {
                                        info_str += ", " + album;
                                    }
                                    if (has_release_date) {
                                        Date date = DateParser.parse(releaseDate);
                                        if (date != null) {
                                            info_str += ", " + DateUtils.formatDateTime(Podcast31768_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (has_album) {
                                    info_str += album;
                                    if (has_release_date) {
                                        Date date = DateParser.parse(releaseDate);
                                        if (date != null) {
                                            info_str += ", " + DateUtils.formatDateTime(Podcast31768_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (has_release_date) {
                                    Date date = DateParser.parse(releaseDate);
                                    if (date != null) {
                                        info_str += DateUtils.formatDateTime(Podcast31768_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                info_str += ")";
                            }

                            shareString += info_str + " " + audioItem.uri;
                        }
                    }
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                // The built text is inserted into the listening_to string and sent as plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareString));

                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        // Reached only from preferences and share, the two cases that set intent.
        startActivity(intent);

        return true;
    }

    /**
     * The menu is filled only when the cache service is bound and a playlist exists. Remote
     * uncached items get download, cancel and stream entries, while other items get play, pause
     * and stop depending on the player.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.hasFile(getCurrentFile())) {
                // Both download entries, with and without autoplay, need downloadsAllowed and a
                // status canDownload accepts.
                if (downloadsAllowed && this.canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isDownloadPending(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                boolean streamable = false;
                CacheItem.CacheStatus cacheStatus;
                String filename = getCurrentFile();
                if (audioCacheService != null) {
                    cacheStatus = audioCacheService.getStatus(filename);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded, playing or paused; a status such as NONE, QUEUED or CANCELLED
                    // allows it.
                    if (cacheStatus != CacheItem.CacheStatus.STREAMING
                            && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                            && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                            && cacheStatus != CacheItem.CacheStatus.PLAYING
                            && cacheStatus != CacheItem.CacheStatus.PAUSED) {
                        streamable = true;
                    }
                }

                if (streamable) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isCurrentTrackActive is false when audioService is null, so the service calls
                // after it run only when it is bound.
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // isCurrentTrackActive is false here because audioService is null, so the first
                // test is true, the second is never evaluated, and play is always added.
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Items that are local, assets or already cached get play unless this track is
                // playing, pause while it plays, and stop while it plays or is paused.
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind needs progress above 0; after onStop the seekBar field is null until looked
            // up again, so the entry is then left out.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever a cached copy of the shown item exists, whatever its
            // type.
            if (audioCacheService.hasFile(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 14, 15 and 11 break to the analytics event below; every other handled id returns at
        // once without it.
        switch (item.getItemId()) {
            case 14: {
                // 14 always streams, whatever the preferred play mode is.
                this.playTrack(PlayMode.STREAM);
            }
            break;
            case 15: {
                this.playTrack(playerMode);
            }
            break;

            case 11: {
                if (audioCacheService != null) {
                    // 11 downloads with autoplay, so playback starts when the DOWNLOADED broadcast
                    // arrives.
                    audioCacheService.download(getCurrentFile(), false, true);
                } else {
                    Intent downloadAudio = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadAudio.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
                    downloadAudio.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
                    startService(downloadAudio);
                }
            }
            break;
            case 12: {
                if (audioCacheService != null) {
                    // 12 downloads without autoplay.
                    audioCacheService.download(getCurrentFile(), false, false);
                } else {
                    Intent downloadAudio = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadAudio.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
                    downloadAudio.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                    startService(downloadAudio);
                }
            }
            return true;
            case 13: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
            }
            return true;
            case 16:
                // 16 pauses only when the service is on the shown track.
                if (this.isCurrentTrackActive()) {
                    this.pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case 18:
                // rewind to the beginning of track
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem rew_item = playlist.getCurrentItem();
                        if (rew_item != null) {
                            audioCacheService.setSize(rew_item.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && this.isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFile());
                } else {
                    Intent cancelDownload = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cancelDownload.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFile());
                    startService(cancelDownload);
                }
            }
            return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast31768");

        return true;
    }

    @Override
    public void onBackPressed() {
        // finish runs first, so this screen is closed rather than kept on the back stack.
        finish();
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31768_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Handles player broadcasts. State changes apply only when they concern this screen's shown
     * track, position updates only for the shown file, track changes follow the player within this
     * playlist, and errors set the error label.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev295341.app794002.extra.CURRENT_ITEM");

                // The event is treated as another player's unless it has player type 2, a current
                // item, and that item is this playlist's current item at the shown index. In that
                // case the controls are reset to a stopped look and nothing else changes.
                if (playerType != 2
                        || playlist == null
                        || item == null
                        || playlist.getCurrentIndex() != trackIndex
                        || !item.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    setPlayingState(false);
                    stopBlink();
                    return;
                }

                // From here the handling matches the per-state block in showTrack, driven by the
                // broadcast state instead of the service's state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                setPlayingState(state == AudioService.PlaybackState.Playing);
                if (state == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    stopBlink();

                    String filename = getCurrentFile();

                    CacheItem.CacheStatus seek_status = getCacheStatus(filename, CacheItem.CacheStatus.PLAYING);
                    setStatusText(seek_status);

                } else if (state == AudioService.PlaybackState.Paused) {
                    startBlink();

                    CacheItem.CacheStatus seek_status = CacheItem.CacheStatus.PAUSED;
                    setStatusText(seek_status);

                } else if (state == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    stopBlink();

                    String filename = getCurrentFile();
                    CacheItem.CacheStatus seek_status = getCacheStatus(filename, CacheItem.CacheStatus.STOPPED);
                    setStatusText(seek_status);

                } else if (state == AudioService.PlaybackState.Preparing) {
                    stopBlink();

                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote()) {
                            boolean cached = false;
                            if (audioCacheService != null) {
                                cached = audioCacheService.hasFile(item.uri);
                            }
                            if (!cached) {
                                String buffering = getString(R.string.buffering);
                                showStatus(buffering);
                            }
                        }
                    }
                }
                // The go-to item is refreshed only when playback has reached Playing.
                if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing) {
                    updateGotoItem();
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action)) {
                // Only the shown file's position moves the bar; the position is also saved to the
                // cache so it can be restored after the screen is left.
                String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
                if (isCurrentFile(filename)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        String currentTime = TimeFormatter.formatTime(seekPosition);
                        setCurrentTime(currentTime);
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setSize(filename, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action)) {
                int newIndex = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", -1);

                // Follows the player to its new track when it plays this playlist. A repeat of the
                // shown index is ignored.
                if (isPlaylistActive() && newIndex != trackIndex) {
                    showTrack(newIndex);
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. Except LOADED, which is keyed on this screen's cache file
     * name, each event counts only when its uri is the shown item's uri, and most then refresh the
     * status text and menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
                // LOADED is matched on the cache data file name, so cache loads for other screens
                // are ignored.
                if (filename != null && filename.equals("Podcast31768_cache.dat")) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    // A finished or already cached download hides the progress bar before the menu
                    // and status are updated.
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateMenuItems();

                    // With autoplay, playback starts with SEEK_TO set to the position saved in the
                    // cache item.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);

                    if (autoPlay) {
                        Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        setStatusText(CacheItem.CacheStatus.PLAYING);
                        if (audioCacheService != null && playlist != null) {
                            // -1 means the player is not on this track. Then only the status is
                            // stored and the saved position is kept.
                            int seek_pos = -1;
                            // When the player is on this track its live position is stored with
                            // the status; otherwise only the status changes and the saved position
                            // stays.
                            if (isCurrentTrackActive()) {
                                seek_pos = audioService.getPosition();
                            }

                            if (seek_pos != -1) {
                                audioCacheService.setSizeAndStatus(filename, seek_pos, CacheItem.CacheStatus.PLAYING);
                            } else {
                                audioCacheService.setStatus(filename, CacheItem.CacheStatus.PLAYING);
                            }
                            // SEEK_TO is read back after the update. For example, with the player
                            // elsewhere and 30000 saved earlier, playback starts at 30000; with
                            // the player on this track at 12000, that value is stored first and
                            // used.
                            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", audioCacheService.getSize(filename));
                        }

                        playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);

                        // Without a bound cache service or playlist the PLAY intent carries no
                        // SEEK_TO extra.
                        startAudioService(playIntent);

                    } else {
                        // No autoplay: the status becomes DOWNLOADED, stored with the live
                        // position when the player is on this track.
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        if (audioCacheService != null && playlist != null) {
                            int seek_pos = -1;
                            if (isCurrentTrackActive()) {
                                seek_pos = audioService.getPosition();
                            }

                            if (seek_pos != -1) {
                                audioCacheService.setSizeAndStatus(filename, seek_pos, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(filename, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {

                    // The deleted message stays for the delay below, after which the status is
                    // rebuilt from the player or the cache and the menus are refreshed.
                    showStatus(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                // Player state comes first: playing or paused wins over the cache
                                // status, which is used only when the player is idle or unbound.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentFile());
                                        setStatusText(cacheStatus);
                                    }
                                } else if (audioCacheService != null) {
                                    CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentFile());
                                    setStatusText(cacheStatus);
                                }

                                updateMenuItems();
                            }
                        };

                        int MESSAGE_DELETED_SHOW_DURATION = 4500;   // delay for 4.5 seconds.
                        handler.postDelayed(runnable, MESSAGE_DELETED_SHOW_DURATION);
                    }

                    // A toast also confirms the deletion right away, independent of the delayed
                    // refresh.
                    Toast.makeText(Podcast31768_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    // A cancelled download shows CANCELLED and brings back the download items
                    // through updateMenuItems.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {

                    String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                    // A message from the service is shown inside error_message; without one the
                    // generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatus(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names the file under FILE rather than FROM_URI and carries the
                // status by enum name, which valueOf turns back into a CacheStatus.
                String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    String statusString = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATUS");
                    if (statusString != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * On connect, the service from the binder's reference becomes audioService, and this screen's
     * playlist is reconciled with the player's. The screen then refreshes its seek bar, menu and
     * blink state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // If the reference is already empty the callback returns before setting
            // audioServiceBound.
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;

            updateSeekBar();

            if (playlist != null) {
                Playlist incomingPlaylist = audioService.getPlaylist();
                if (incomingPlaylist != null && incomingPlaylist.size() != 0) {
                    // When both hold the same playlist, the player's instance is adopted so its
                    // current index and state are used here.
                    if (playlist.isSamePlaylist(incomingPlaylist)) {
                        playlist = incomingPlaylist;
                    } else if (incomingPlaylist.state != AudioService.PlaybackState.Preparing
                            && incomingPlaylist.state != AudioService.PlaybackState.Playing
                            && incomingPlaylist.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilding the menu lets onPrepareOptionsMenu reevaluate the go-to item with the
                // service now bound.
                supportInvalidateOptionsMenu();

                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex) {
                    // A player that is paused on the shown track restarts the blink, which would
                    // otherwise be lost when the screen is recreated.
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // No playlist yet: take over the player's playlist if it belongs to this activity
                Playlist incomingPlaylist = audioService.getPlaylist();
                if (incomingPlaylist != null && incomingPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        // The player's playlist is taken over only if it came from this class, by
                        // exact class name or by its owner tag being part of the name; its current
                        // track is then shown.
                        String CLASS_NAME = getClass().getName();

                        // check if the playlist is from the same class
                        if (CLASS_NAME.equals(incomingPlaylist.activityClassName)
                                || CLASS_NAME.contains(incomingPlaylist.ownerTag)
                        ) {
                            playlist = incomingPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding flag stays set, so onStart does not bind again while the existing
            // binding waits for the service to return.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * On connect, the cache service is switched to this screen's cache file and the shown item's
     * status, position and menu items are refreshed.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // The bound flag is set even when the reference is empty, so onStop still unbinds.
            audioCacheBound = true;
            if (audioCacheService != null) {

                // All later status, size and file lookups refer to this cache file.
                audioCacheService.switchCacheFile("Podcast31768_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        boolean playing = false;

                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (audioService.currentTrackIndex == trackIndex) {
                                    playing = true;
                                }
                            }
                        }

                        // The saved position is restored only when the player is not on this
                        // track, so a live position set by updateSeekBar is not overwritten.
                        if (!playing) {
                            restoreDownloadProgress(item.uri);
                        }
                    }
                    // Runs for any playlist, even when trackIndex has no item, so the menu
                    // reflects the connected cache.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the mode read from the preferences in onStart and records a play event.
            playTrack(playerMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast31768");
        }
    }

    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Pausing is guarded inside pausePlayback, so this only acts when the player is on the
            // shown track.
            Podcast31768_Episode.this.pausePlayback();
        }
    }

    /**
     * Runs once per second while the player plays; when the player pauses or stops, or the seek
     * bar is gone after onStop, the chain ends without reposting.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean currentTrackActive = playlistActive && audioService.currentTrackIndex == trackIndex;
                // The bar moves only when the player is on the shown track, but the chain
                // continues either way while playing.
                if (currentTrackActive) {
                    int seekPos = audioService.getPosition();
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        String currentTime = TimeFormatter.formatTime(seekPos);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    /**
     * Shows download progress for the shown file as text and a progress bar, and hides the bar
     * when a download is cancelled or fails.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows bytes of total and the bar is scaled by
                    // toProgressValue; equal values, such as 500 of 500, hide the bar. With no
                    // total only the byte count is shown.
                    if (total > 0) {
                        String status = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatus(status);
                        int progressInt = TimeFormatter.toProgressValue(progress);
                        int totalInt = TimeFormatter.toProgressValue(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalInt);
                            downloadProgress.setProgress(progressInt);
                            downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String status = TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize));
                        showStatus(status);
                    }

                    // Menus are refreshed on each progress event, so the download and cancel items
                    // follow the status while bytes arrive.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatus(context.getString(R.string.error_message, errorMessage));
                    } else {
                        // Without an error message the generic ERROR label is shown; in both cases
                        // the progress bar is hidden and the menus refreshed.
                        setStatusText(CacheItem.CacheStatus.ERROR);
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
    }

}
