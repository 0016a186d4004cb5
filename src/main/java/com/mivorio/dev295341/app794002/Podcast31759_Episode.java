/*
 * Shows one episode of the current playlist, with play, pause, download, delete and share actions,
 * as an activity screen. Playback runs in the bound AudioService and downloads and saved positions
 * in the bound AudioCacheService; both are bound in onStart and released in onStop, with start
 * intents used whenever a service is not bound yet. Three broadcast receivers, also paired between
 * onStart and onStop, keep the status line, seek bar, download bar and menus in step with both
 * services. The shown item is trackIndex in playlist, and most checks compare it with the
 * service's playlist and currentTrackIndex before acting.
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
 * Lifecycle, toolbar, ads and analytics hooks come from MivorioActivity; this class supplies the
 * layout, titles and parent checks through the overrides further down.
 */
public class Podcast31759_Episode extends MivorioActivity {
  /**
   * Created with the activity on the main thread, so posted runnables run there; here it only
   * delays restoring the status text after a cached file is deleted.
   */
  private final Handler handler = new Handler();

  /**
   * Static, so every instance of this screen shares it; when false, the context and options menus
   * offer no download, cancel or delete actions for remote items.
   */
  private static boolean downloadEnabled = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the "material" parent can be
   * reached from this activity.
   */
  private static ParentChecker parentRefChecker = new ParentChecker();

  private ProgressBar downloadProgress;
  private TextView timeCurrentText;
  private TextView timeTotalText;
  private TextView statusText;

  /**
   * ARGB default used for icons and time texts until applyTint replaces it, either from the
   * toolbar theme or from the swatch title colour.
   */
  private int tintColor = 0xdfffffff;

  /**
   * Holds the last swatch colour that was not -1; onToolbarSwatchReady paints the controls and
   * episode header with it.
   */
  private int toolbarSwatchColor;

  /**
   * Stays -1 until onCreate looks up this activity's index, and showTrack turns it into the
   * category name used in the "Podcast (...)" analytics event.
   */
  int categoryId = -1;

  /**
   * Plays the shown track with the mode read from preferences in onStart and logs a Play event;
   * the Play context menu item takes the same path.
   */
  private class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      playWithMode(playerMode);
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast31759");
    }
  }

  /**
   * Pausing only has an effect when the shown track is the one the audio service is on; see
   * pausePlayback.
   */
  private class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      pausePlayback();
    }
  }

  /**
   * Kept as single instances so updateControlButtons can swap the buttons area's click handler
   * between play and pause without allocating new listeners.
   */
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Podcast31759_activity_title);

    // The episode controls layout is inflated into the stub; with NO_ID the inflated root keeps
    // the id from its own layout, and the stub is hidden if inflation gives no view.
    ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
    if (null != controls) {
      controls.setLayoutResource(R.layout.episode_controls);
      controls.setInflatedId(View.NO_ID);
      View inflatedView = controls.inflate();
      if (null == inflatedView) {
        controls.setVisibility(View.GONE);
      }
    }
    // Each control is looked up only if not already set and registered for the context menu, so a
    // long press opens the menu built in onCreateContextMenu.
    if (null == playButton) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (null != playButton) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (null == pauseButton) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (null != pauseButton) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (null == buttonsView) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (null != buttonsView) {
      registerForContextMenu(buttonsView);
    }

    if (categoryId == -1) {
      categoryId = AppUtils.getActivityIndex(this, "com.mivorio.dev295341.app794002.Podcast31759");
    }

    // The index saved under "Track" is restored into trackIndex so onStart can show it once a
    // playlist is at hand; Bundle.getInt gives 0 when the key is missing.
    if (null != savedInstanceState) {
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }

    // With no restored index, the TRACK_INDEX extra picks the item; -1 means the intent named none
    // and showTrack then leaves the screen unchanged.
    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast31759_PlaylistManager.getCurrentPlaylist();
        showTrack(index);
      }
    }

    LinearLayout parentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, parentLayout);

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 asks applyTint to take the tint from the toolbar theme; the swatch callback may later
    // replace it.
    applyTint(-1);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The playlist comes from the playlist manager whenever this screen has none, so a screen
    // restarted after onStop still finds its items.
    if (null == playlist) {
      playlist = Podcast31759_PlaylistManager.getCurrentPlaylist();
      playlist = Podcast31759_PlaylistManager.getCurrentPlaylist();
    }
    // A known trackIndex wins over the intent extra, so returning to the screen keeps the episode
    // that was shown rather than the one first opened.
    if (null != playlist) {
      if (trackIndex != -1) {
        showTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1) {
            showTrack(index);
          }
        }
      }
    }

    // Read on every start, so a play mode changed in the preferences screen applies as soon as the
    // user returns.
    playerMode = PodcastPreferences.getPlayMode(this);

    // The requested flag blocks a second bindService while a bind is pending; startAudioIntent and
    // onStop use the same pair of flags. PLAYER_TYPE 2 is the value this class sends everywhere
    // and checks again in the state receiver and the audio connection.
    if (!audioBound && !audioBindRequested) {
      audioBindRequested = true;
      Intent audioIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.START", null, getApplicationContext(), AudioService.class);
      audioIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
      bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache connection switches the service to this screen's cache file once connected; see
    // cacheConnection.
    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent cacheIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only while its field is null, and onStop unregisters
    // it and clears the field, so every start is matched by exactly one unregister.
    if (null == audioServiceReceiver) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev295341.app794002.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (null != audioServiceReceiver) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (null == fileDownloaderReceiver) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (null != fileDownloaderReceiver) {
        registerReceiver(fileDownloaderReceiver, filter);
      }
    }

    if (null == audioCacheServiceReceiver) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (null != audioCacheServiceReceiver) {
        registerReceiver(audioCacheServiceReceiver, filter);
      }
    }

    // Services are usually not connected yet here, so this mainly finds the seek bar; the audio
    // connection calls updateSeekBar again once the service is bound.
    updateSeekBar();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the shown index under the key read back in onCreate.
    outState.putInt("Track", trackIndex);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);
      Playlist playlist = Podcast31759_PlaylistManager.getCurrentPlaylist();
      if (playlist != null) {
        this.playlist = playlist;
      }
      int index = intent.getIntExtra("TRACK_INDEX", -1);
      if (index != -1) {
        showTrack(index);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The cache is saved to this screen's file before the services are released, through the bound
    // service if possible or else through a SAVE_CACHE start intent.
    if (null != audioCacheService) {
      String cacheFileName = "Podcast31759_cache.dat";
      audioCacheService.startSave(cacheFileName);
    } else {
      Intent cacheIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
      cacheIntent.putExtra("com.mivorio.dev295341.app794002.extra.FILENAME", "Podcast31759_cache.dat");
      startService(cacheIntent);
    }

    // A bind that was requested but not yet connected is unbound as well, so a pending connection
    // is dropped and the flags start clean for the next onStart.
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
      audioCacheService = null;
    }

    // Unregistering here pairs with the registrations in onStart, so no broadcast reaches this
    // screen while it is stopped.
    if (null != audioServiceReceiver) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (null != fileDownloaderReceiver) {
      unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if (null != audioCacheServiceReceiver) {
      unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    // Cleared so the next use finds the views again through findViewById; getSeekBar,
    // updateSeekBar and the status setters all look them up lazily.
    statusText = null;
    seekBar = null;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (null == menu) {
      return;
    }

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (null != audioCacheService && null != playlist) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null && audioItem.isRemote() && !audioCacheService.hasFile(getCurrentFileUri())) {
        // Download choices need downloads enabled and a status other than QUEUED, DOWNLOADING,
        // DOWNLOADED or PLAYING; for example an item in CANCELLED status offers both again.
        if (downloadEnabled) {
          if (isDownloadable(getCurrentFileUri())) {
            addMenuItem(menu, DOWNLOAD_AND_PLAY_CONTEXT_MENU_ITEM_ID, R.string.audio_context_menu_download_and_play);
            addMenuItem(menu, DOWNLOAD_CONTEXT_MENU_ITEM_ID, R.string.audio_context_menu_download);
          }
        }
        if (isQueuedOrDownloading(getCurrentFileUri())) {
          addMenuItem(menu, CANCEL_CONTEXT_MENU_ITEM_ID, R.string.audio_context_menu_cancel_download);
        }
        boolean showStream;
        CacheStatus cacheStatus;
        if (null != audioCacheService) {
          cacheStatus = audioCacheService.getStatus(getCurrentFileUri());
          // Stream is hidden while the item is already streaming, downloading, downloaded, playing
          // or paused; a QUEUED item, for example, still offers Stream.
          showStream = cacheStatus != CacheStatus.STREAMING &&
                  cacheStatus != CacheStatus.DOWNLOADING &&
                  cacheStatus != CacheStatus.DOWNLOADED &&
                  cacheStatus != CacheStatus.PLAYING &&
                  cacheStatus != CacheStatus.PAUSED;
        } else {
          showStream = false;
        }
        if (showStream) {
          addMenuItem(menu, STREAM_CONTEXT_MENU_ITEM_ID, R.string.audio_context_menu_stream);
        }
      } else {
        // Play is offered unless the shown track is active in the service and playing; with no
        // service bound, isCurrentTrackActive is false and the check stops there.
        if (audioService == null) {
          if (!isCurrentTrackActive() || !audioService.isPlaying()) {
            addMenuItem(menu, PLAY_CONTEXT_MENU_ITEM_ID, R.string.audio_context_menu_play);
          }
        } else {
          if (!isCurrentTrackActive() || !audioService.isPlaying()) {
            addMenuItem(menu, PLAY_CONTEXT_MENU_ITEM_ID, R.string.audio_context_menu_play);
          }
        }
      }
      // Pause and stop appear only for the track the service is on, so long-pressing another
      // episode of the same playlist cannot pause the one that plays.
      if (isCurrentTrackActive() && audioService.isPlaying()) {
        addMenuItem(menu, PAUSE_CONTEXT_MENU_ITEM_ID, R.string.audio_context_menu_pause);
      }
      if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
        addMenuItem(menu, STOP_CONTEXT_MENU_ITEM_ID, R.string.audio_context_menu_stop);
      }
      // Rewind is offered once the seek bar has moved past zero, whether the position came from
      // playback or from the cache.
      if (null != seekBar && seekBar.getProgress() > 0) {
        addMenuItem(menu, REWIND_CONTEXT_MENU_ITEM_ID, R.string.audio_context_menu_rewind);
      }
      if (audioCacheService.hasFile(getCurrentFileUri())) {
        addMenuItem(menu, DELETE_CONTEXT_MENU_ITEM_ID, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Adds an item only when its id is not already in the menu, so building the menu twice never
   * shows the same action twice; group and order are both 0.
   */
  private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
    if (menu.findItem(itemId) == null) {
      menu.add(0, itemId, 0, titleRes);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case PLAY_CONTEXT_MENU_ITEM_ID:
        playWithMode(playerMode);
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast31759");
        return true;
      case STREAM_CONTEXT_MENU_ITEM_ID:
        // Stream ignores the saved play mode and forces STREAM for this one play.
        playWithMode(PlayMode.STREAM);
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast31759");
        return true;
      case DOWNLOAD_AND_PLAY_CONTEXT_MENU_ITEM_ID:
        // Starts a download with autoplay; the direct call's third argument matches the AUTOPLAY
        // extra of the intent form. When the DOWNLOADED broadcast comes back with AUTOPLAY set,
        // the cache receiver starts playback.
        if (null != audioCacheService) {
          audioCacheService.download(getCurrentFileUri(), false, true);
        } else {
          Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFileUri());
          intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
          startService(intent);
        }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast31759");
        return true;
      case DOWNLOAD_CONTEXT_MENU_ITEM_ID:
        if (null != audioCacheService) {
          audioCacheService.download(getCurrentFileUri(), false, false);
        } else {
          Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFileUri());
          intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      case CANCEL_CONTEXT_MENU_ITEM_ID:
        // Cancel works only while the cache service is bound; there is no intent fallback here.
        if (null != audioCacheService) {
          audioCacheService.cancelDownload(getCurrentFileUri());
        }
        return true;
      case PAUSE_CONTEXT_MENU_ITEM_ID:
        if (isCurrentTrackActive()) {
          pausePlayback();
        }
        return true;
      case STOP_CONTEXT_MENU_ITEM_ID:
        // Stop needs only the same playlist in the service, not the same track, so it stops
        // whichever episode of this playlist is playing.
        if (isPlaylistActive()) {
          Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      case REWIND_CONTEXT_MENU_ITEM_ID:
        // Rewind seeks the service to 0 and clears the stored position of the playlist's current
        // item; the seek bar is reset only when the shown track is the active one.
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (null != audioCacheService && null != playlist) {
            AudioItem audioItem = playlist.getCurrentItem();
            if (null != audioItem) {
              audioCacheService.setSize(audioItem.uri, 0);
            }
          }
          if (null != getSeekBar() && isCurrentTrackActive()) {
            seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }
        }
        return true;
      case DELETE_CONTEXT_MENU_ITEM_ID:
        // Delete goes through the bound service or a DELETE start intent, and the DELETED
        // broadcast later updates the status and menus.
        if (null != audioCacheService) {
          audioCacheService.deleteItem(getCurrentFileUri());
        } else {
          Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFileUri());
          startService(intent);
        }
        return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // References to the goto, download, cancel and delete items are kept so updateGotoTrackItem
    // and updateMenuItems can toggle them later without the menu object.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // With sharing on, the item is pinned to the action bar with a share icon; otherwise it is
    // removed from the menu.
    if (showShareItem) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (null != shareItem) {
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
    // Goto current track is shown only when the service holds this playlist and its current index
    // is set and differs from the shown one; for example current 4 with shown 2 shows it.
    if (null != gotoTrackItem) {
      if (null != playlist && null != audioService) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int current = playlist.getCurrentIndex();
        gotoTrackItem.setVisible(samePlaylist && current != -1 && current != trackIndex);
      } else {
        gotoTrackItem.setVisible(false);
      }
    }

    // Download shows for a remote, uncached item in a downloadable status; cancel while it is
    // queued or downloading; delete once a remote item is cached. Without downloads, the cache
    // service or a playlist, all three are hidden.
    if (downloadEnabled && null != audioCacheService && null != playlist) {
      String currentUri = getCurrentFileUri();
      AudioItem currentItem = playlist.getItem(trackIndex);
      boolean downloadable = currentItem != null && currentItem.isRemote() && !audioCacheService.hasFile(currentUri);
      if (null != downloadItem) {
        downloadItem.setVisible(downloadable && isDownloadable(currentUri));
      }
      if (null != cancelDownloadItem) {
        cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentUri));
      }
      if (null != deleteItem) {
        deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.hasFile(getCurrentFileUri()));
      }
    } else {
      if (null != downloadItem) {
        downloadItem.setVisible(false);
      }
      if (null != cancelDownloadItem) {
        cancelDownloadItem.setVisible(false);
      }
      if (null != deleteItem) {
        deleteItem.setVisible(false);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
    if (swatchColor != -1) {
      toolbarSwatchColor = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarSwatchColor);
      }
      layout = (LinearLayout) findViewById(R.id.episode_header);
      if (layout != null) {
        layout.setBackgroundColor(toolbarSwatchColor);
      }
    }
    applyTint(titleTextColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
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
   * Returns the screen title string; the click handlers call it but use a fixed label in their
   * Play events.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast31759_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Delegates to the shared checker with the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return parentRefChecker.isReachable(this, "material");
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
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Returns 0 when no seek bar is found; playWithMode sends this value as SEEK_TO, so playback
   * then starts from the beginning.
   */
  private int getSeekProgress() {
    if (null != getSeekBar()) {
      return seekBar.getProgress();
    }
    return 0;
  }

  @Override
  protected void onDestroy() {
    stopBlinking();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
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
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;
    switch (item.getItemId()) {
      // Jumps to the playlist's current index, or shows a toast when no track is current or no
      // playlist is loaded.
      case R.id.goto_current_track:
        int currentTrack = -1;
        if (null != playlist) {
          currentTrack = playlist.getCurrentIndex();
          if (currentTrack != -1) {
            showTrack(currentTrack);
            return true;
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return true;
        }

      // Same steps as the rewind context item: seek the service to 0, clear the stored position of
      // the playlist's current item, and reset the seek bar only for the active track.
      case R.id.rewind:
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (null != audioCacheService && null != playlist) {
            AudioItem audioItem = playlist.getCurrentItem();
            if (null != audioItem) {
              audioCacheService.setSize(audioItem.uri, 0);
            }
          }
          if (null != getSeekBar() && isCurrentTrackActive()) {
            seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }
        }
        return true;

      case R.id.stop:
        if (isPlaylistActive()) {
          intent = new Intent("com.mivorio.dev295341.app794002.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;

      // Plain download with no autoplay, through the bound service or a DOWNLOAD start intent with
      // AUTOPLAY false.
      case R.id.download:
        if (null != audioCacheService) {
          audioCacheService.download(getCurrentFileUri(), false, false);
        } else {
          intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
              AudioCacheService.class);
          intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFileUri());
          intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;

      case R.id.cancel_download:
        if (null != audioCacheService) {
          audioCacheService.cancelDownload(getCurrentFileUri());
        }
        return true;

      case R.id.delete:
        if (null != audioCacheService) {
          audioCacheService.deleteItem(getCurrentFileUri());
        } else {
          intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", getCurrentFileUri());
          startService(intent);
        }
        return true;

      // Builds "title (authors, publisher, date) uri" from the shown item, leaving out empty
      // parts; for example title "Ep", artist "Ann", empty album and a readable date give "Ep
      // (Ann, <formatted date>) <uri>". With no item, only the window title is shared.
      case R.id.share:
        String text = "";
        String title = getTitle().toString();
        if (null != playlist) {
          AudioItem episodeItem = playlist.getItem(trackIndex);
          if (null != episodeItem) {
            String itemTitle = episodeItem.title;
            String authors = episodeItem.artist;
            String publisher = episodeItem.album;
            String timestamp = episodeItem.date;
            boolean hasAuthors = null != authors && authors.length() > 0;
            boolean hasPublisher = null != publisher && publisher.length() > 0;
            // A timestamp counts only if DateParser can read it, so an unreadable date string is
            // left out rather than shared raw.
            boolean hasTimestamp = null != timestamp && timestamp.length() > 0 && DateParser.parse(timestamp) != null;
            if (hasAuthors || hasPublisher || hasTimestamp) {
              itemTitle += " (";
              if (hasAuthors) {
                itemTitle += authors;
                if (hasPublisher) {
                  itemTitle += ", " + publisher;
                }
                if (hasTimestamp) {
                  Date date = DateParser.parse(timestamp);
                  if (date != null) {
                    itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              } else {
                if (hasPublisher) {
                  itemTitle += publisher;
                  if (hasTimestamp) {
                    Date date = DateParser.parse(timestamp);
                    if (date != null) {
                      itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                  }
                }
              }
              // With only a date, it follows the opening bracket with no comma, giving "Ep
              // (<formatted date>)".
              if (hasTimestamp && !hasAuthors && !hasPublisher) {
                Date date = DateParser.parse(timestamp);
                if (date != null) {
                  itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
              }
              itemTitle += ")";
            }
            text = itemTitle + " " + episodeItem.uri;
            title = text;
          }
        }
        // The text goes into a plain-text send intent, wrapped by the listening_to format string.
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
        startActivity(intent);
        return true;

      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * False when the cache service is not bound; otherwise true unless the item is already QUEUED,
   * DOWNLOADING, DOWNLOADED or PLAYING, so a PAUSED or CANCELLED item can be downloaded.
   */
  private boolean isDownloadable(String filePath) {
    if (null == audioCacheService) {
      return false;
    }
    CacheStatus cacheStatus = audioCacheService.getStatus(filePath);
    return cacheStatus != CacheStatus.QUEUED &&
        cacheStatus != CacheStatus.DOWNLOADING &&
        cacheStatus != CacheStatus.DOWNLOADED &&
        cacheStatus != CacheStatus.PLAYING;
  }

  /**
   * True only for QUEUED or DOWNLOADING, the states in which cancelling means anything; false when
   * unbound.
   */
  private boolean isQueuedOrDownloading(String filePath) {
    if (null == audioCacheService) {
      return false;
    }
    CacheStatus cacheStatus = audioCacheService.getStatus(filePath);
    return cacheStatus == CacheStatus.QUEUED ||
        cacheStatus == CacheStatus.DOWNLOADING;
  }

  /**
   * -1 means no episode is shown; showTrack sets it only after finding an item at the new index.
   */
  private int trackIndex = -1;
  private boolean showShareItem = true;
  /**
   * Replaced from preferences in each onStart; STREAM applies only before the first start.
   */
  private PlayMode playerMode = PlayMode.STREAM;

  /**
   * An index with no item, such as -1 or one past the end, changes nothing, and trackIndex keeps
   * its old value. Otherwise it fills the title, position, date and description, then status,
   * progress, menus and controls from both services.
   */
  private void showTrack(int trackIndex) {
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        this.trackIndex = trackIndex;
        String title = item.title;
        String details = item.description;
        String releaseDate = "";
        // The publication date is shown as relative time with minute granularity. If DateParser
        // cannot read the date, the raw string is shown instead.
        if (item.date != null && item.date.length() > 0) {
          Date timePublished = DateParser.parse(item.date);
          Date now = new Date();
          if (timePublished != null) {
            releaseDate = DateUtils.getRelativeTimeSpanString(
              timePublished.getTime(),
              now.getTime(),
              DateUtils.MINUTE_IN_MILLIS,
              DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          } else {
            releaseDate = item.date;
          }
        }
        TextView textView = (TextView) findViewById(R.id.title_text);
        if (null != textView) {
          textView.setText(title);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (-1 == this.trackIndex || playlist == null) {
          if (null != textView) {
            textView.setVisibility(View.GONE);
          }
        } else {
          // The position text is 1-based: index 2 in a playlist of 10 gives the x_of_y string with
          // 3 and 10.
          String text = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
          if (null != textView) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
          }
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (null == releaseDate || releaseDate.length() <= 0) {
          if (null != textView) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (null != textView) {
            textView.setText(releaseDate);
            textView.setVisibility(View.VISIBLE);
          }
        }
        textView = (TextView) findViewById(R.id.description_text);
        if (null != textView) {
          // Only a null description falls back to the no_description string; an empty one is shown
          // as it is.
          textView.setText(null == details ? getString(R.string.no_description) : details);
        }

        // The artist heading, divider line and text are shown together or hidden together.
        TextView heading = (TextView) findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);
        textView = (TextView) findViewById(R.id.artist_text);
        String artists = "";
        if (artists.length() > 0) {
          if (null != heading) {
            heading.setVisibility(View.VISIBLE);
          }
          if (null != line) {
            line.setVisibility(View.VISIBLE);
          }
          if (null != textView) {
            textView.setText(artists);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (null != heading) {
            heading.setVisibility(View.GONE);
          }
          if (null != line) {
            line.setVisibility(View.GONE);
          }
          if (null != textView) {
            textView.setVisibility(View.GONE);
          }
        }

        // The status and stored position come from the cache; the total time comes from the item,
        // whose duration is in seconds, so 90 gives a seek bar max of 90000 in the units of the
        // progress values.
        updateStatusFor(item.uri);
        updateProgressFromCache(item.uri);
        if (item.duration > 0) {
          setTimeTotal(TimeFormatter.formatSeconds(item.duration));
          if (null != getSeekBar()) {
            seekBar.setMax(item.duration * 1000);
          }
        }
        updateGotoTrackItem();
        updateMenuItems();
        // Applies the same per-state UI as the STATE_CHANGED receiver, so switching episodes shows
        // the service's real state for the shown track.
        if (null != audioService) {
          updateControlButtons(audioService.isPlaying());
          PlaybackState state = audioService.getState();
          if (state == PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            // resolveCacheStatus keeps a more specific cache label such as STREAMING and falls
            // back to PLAYING only when the cache reports NONE.
            updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING));
          } else if (state == PlaybackState.Paused) {
            stopBlinking();
            updateStatusText(CacheStatus.PAUSED);
          } else if (state == PlaybackState.Stopped) {
            resetProgress();
            startBlinking();
            updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED));
          } else if (state == PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
              AudioItem currentAudioItem = playlist.getItem(this.trackIndex);
              if (null != currentAudioItem) {
                // Buffering is shown only for remote items that are not cached, since a cached or
                // local file plays without buffering.
                if (currentAudioItem.isRemote() && (null == audioCacheService || !audioCacheService.hasFile(currentAudioItem.uri))) {
                  showStatusMessage(getString(R.string.buffering));
                }
              }
            }
          }
        }
        // Logs a Show Track event whose category reads "Podcast (<name>)", built from the index
        // found in onCreate.
        getActivityTitleForAnalytics();
        String categoryName = AppUtils.getActivityName(this, categoryId);
        String activityType = "Podcast (" + categoryName + ")";
        Analytics.trackEvent(activityType, "Show Track", title);
      }
    }
  }

  /**
   * True when the service holds this playlist, whatever track it is on; stop and rewind use this
   * weaker check.
   */
  private boolean isPlaylistActive() {
    return null != audioService && null != playlist &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * True only when the service holds this playlist and is on the shown index; pause, stop
   * visibility and position updates use it.
   */
  private boolean isCurrentTrackActive() {
    return null != audioService && null != playlist &&
        (playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.currentTrackIndex == trackIndex);
  }

  /**
   * Compares with the shown item's URI, not with the service; null or empty is always false, so
   * nothing matches while no episode is shown.
   */
  private boolean isPlayingFile(String filePath) {
    return null != filePath && filePath.length() > 0
        && filePath.equals(getCurrentFileUri());
  }

  /**
   * Exactly one of play and pause is visible, and tapping the buttons area does the opposite of
   * the current state.
   */
  private void updateControlButtons(boolean isPlaying) {
    if (null == playButton) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (null == pauseButton) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (null == buttonsView) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (null != buttonsView) {
      buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    }
    if (null != playButton) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (null != pauseButton) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Shows free text such as "buffering" or download progress, unlike updateStatusText, which shows
   * a cache status label.
   */
  private void showStatusMessage(String message) {
    if (null == statusText) {
      statusText = (TextView)findViewById(R.id.status_text);
    }
    if (null != statusText) {
      statusText.setText(message);
    }
  }

  /**
   * Returns the cache's status for the URI unless it is NONE or the cache is unbound; for example
   * DOWNLOADED stays DOWNLOADED, while NONE with default STOPPED gives STOPPED.
   */
  private CacheStatus resolveCacheStatus(String uri, CacheStatus defaultValue) {
    CacheStatus status;
    if (null != audioCacheService) {
      status = audioCacheService.getStatus(uri);
    } else {
      status = CacheStatus.NONE;
    }
    return status != CacheStatus.NONE ? status : defaultValue;
  }

  /**
   * Uses the same visibility rules as onPrepareOptionsMenu, except that cancel here needs
   * DOWNLOADING, and it invalidates the menu only when at least one item changed.
   */
  private void updateMenuItems() {
    boolean itemsVisibilityChanged = false;
    boolean downloadable;
    String uri;
    boolean oldVisibility;
    if (null != audioCacheService && null != playlist) {
      uri = getCurrentFileUri();
      AudioItem currentItem = playlist.getItem(trackIndex);
      downloadable = currentItem != null && currentItem.isRemote() && !audioCacheService.hasFile(uri);
      if (null != downloadItem) {
        oldVisibility = downloadItem.isVisible();
        boolean newVisibility = downloadable && isDownloadable(uri);
        if (oldVisibility != newVisibility) {
          downloadItem.setVisible(newVisibility);
          itemsVisibilityChanged = true;
        }
      }
      if (null != cancelDownloadItem) {
        oldVisibility = cancelDownloadItem.isVisible();
        boolean newVisibility = downloadable && (null != audioCacheService && audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING);
        if (oldVisibility != newVisibility) {
          cancelDownloadItem.setVisible(newVisibility);
          itemsVisibilityChanged = true;
        }
      }
      if (null != deleteItem) {
        oldVisibility = deleteItem.isVisible();
        boolean newVisibility = currentItem != null && currentItem.isRemote() && audioCacheService.hasFile(getCurrentFileUri());
        if (oldVisibility != newVisibility) {
          deleteItem.setVisible(newVisibility);
          itemsVisibilityChanged = true;
        }
      }
    } else {
      if (null != downloadItem && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        itemsVisibilityChanged = true;
      }
      if (null != cancelDownloadItem && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        itemsVisibilityChanged = true;
      }
      if (null != deleteItem && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        itemsVisibilityChanged = true;
      }
    }
    // Invalidating makes the system call onPrepareOptionsMenu, which works out visibility again
    // from the current state.
    if (itemsVisibilityChanged) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * With no playlist, or no item at trackIndex, this returns "". Receivers compare incoming URIs
   * against this value and also require a non-empty URI.
   */
  private String getCurrentFileUri() {
    // The playlist's getItem result decides the URI, so an out-of-range trackIndex also gives "".
    String uri = "";
    if (null != playlist) {
      AudioItem item = playlist.getItem(trackIndex);
      uri = item != null ? item.uri : "";
    }
    return uri;
  }

  /**
   * Does nothing until the cache service is bound; the cache connection calls it again once it is.
   */
  private void updateStatusFor(String filePath) {
    if (null != audioCacheService) {
      CacheStatus cacheStatus = audioCacheService.getStatus(filePath);
      updateStatusText(cacheStatus);
    }
  }

  /**
   * STOPPED and READY clear the status line, and every other status shows its own label.
   */
  private void updateStatusText(CacheStatus cacheStatus) {
    if (null == statusText) {
      statusText = (TextView)findViewById(R.id.status_text);
    }
    if (null != statusText) {
      if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
        statusText.setText("");
      } else {
        statusText.setText(cacheStatus.getLabel(this));
      }
    }
  }

  /**
   * Restores the seek bar to the stored position only when that value is above 0, leaving the bar
   * as it was otherwise.
   */
  private void updateProgressFromCache(String filePath) {
    if (null != audioCacheService) {
      int progress = audioCacheService.getSize(filePath);
      if (progress > 0 && null != getSeekBar()) {
        seekBar.setProgress(progress);
        setTimeCurrent(TimeFormatter.formatTime(progress));
      }
    }
  }

  /**
   * Visible when a track is shown, the service holds this playlist and the playlist's current
   * index is another episode; the menu is invalidated only when visibility flips.
   */
  private MenuItem gotoTrackItem;
  private void updateGotoTrackItem() {
    if (null != gotoTrackItem) {
      boolean oldVisibility = gotoTrackItem.isVisible();
      boolean newVisibility = audioService != null && trackIndex != -1 && isPlaylistActive() &&
          (playlist == null || playlist.getCurrentIndex() != trackIndex);
      if (oldVisibility != newVisibility) {
        gotoTrackItem.setVisible(newVisibility);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * The text view is looked up once and kept; a missing view is simply skipped.
   */
  private void setTimeTotal(String timeTotal) {
    if (null == timeTotalText) {
      timeTotalText = (TextView)findViewById(R.id.time_total);
    }
    if (null != timeTotalText) {
      timeTotalText.setText(timeTotal);
    }
  }

  private void setTimeCurrent(String currentTime) {
    if (null == timeCurrentText) {
      timeCurrentText = (TextView)findViewById(R.id.time_current);
    }
    if (null != timeCurrentText) {
      timeCurrentText.setText(currentTime);
    }
  }

  /**
   * Only runs once the time text view has been found, and makes it visible before the timer starts
   * toggling it.
   */
  private void startBlinking() {
    if (null != blinkHandler && null != timeCurrentText) {
      blinkHandler.start();
      timeCurrentText.setVisibility(View.VISIBLE);
    }
  }

  private void stopBlinking() {
    if (null != blinkHandler) {
      blinkHandler.stop();
    }
  }

  /**
   * Returns both the seek bar and the elapsed time to zero, as for a stopped track.
   */
  private void resetProgress() {
    if (null != getSeekBar()) {
      seekBar.setProgress(0);
    }
    setTimeCurrent("0:00");
  }

  /**
   * Always finds the seek bar again, since onStop clears it. For the active, prepared track it
   * shows the service's live position and duration; otherwise it shows the position stored in the
   * cache. Nothing happens until the audio service is bound.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
      boolean currentTrackActive = samePlaylist && audioService.currentTrackIndex == trackIndex;
      if (audioService.isPrepared() && currentTrackActive) {
        seekBar.setMax(audioService.getDuration());
        int currentPosition = audioService.getPosition();
        if (currentPosition > 0) {
          seekBar.setProgress(currentPosition);
          setTimeCurrent(TimeFormatter.formatTime(currentPosition));
        } else {
          seekBar.setProgress(0);
          setTimeCurrent("0:00");
        }
        int duration = audioService.getDuration();
        String timeTotal = "0:00";
        if (duration > 0) {
          timeTotal = TimeFormatter.formatTime(duration);
        }
        setTimeTotal(timeTotal);
        // Starts the once-a-second refresh loop in seekUpdater, which keeps posting itself while
        // playback continues.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(seekUpdater, 1000);
        }
      } else {
        AudioItem currentItem = null;
        if (playlist != null) {
          currentItem = playlist.getItem(trackIndex);
        }
        if (null != audioCacheService && null != currentItem) {
          int progress = audioCacheService.getSize(currentItem.uri);
          if (progress > 0) {
            seekBar.setProgress(progress);
            setTimeCurrent(TimeFormatter.formatTime(progress));
          } else {
            seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }
        } else {
          seekBar.setProgress(0);
        }
      }
      // A user drag seeks the service only for the active track, but always stores the new
      // position in the cache, so a later play starts from it through getSeekProgress.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean currentTrackActive = samePlaylist && audioService.currentTrackIndex == trackIndex;
            if (currentTrackActive) {
              audioService.seekTo(progress);
            }
            setTimeCurrent(TimeFormatter.formatTime(progress));
            if (null != audioCacheService) {
              audioCacheService.setSize(getCurrentFileUri(), progress);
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
      // Pause is shown only when the service is playing and the shown track is its current one.
      updateControlButtons(audioService.isPlaying() && currentTrackActive);
    }
  }

  /**
   * The cache status is set to PAUSED before the PAUSE action goes to the service, so the label is
   * already right when the state broadcast arrives.
   */
  private void pausePlayback() {
    if (null != audioService && null != playlist &&
        (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) {

      if (null != audioCacheService) {
        audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
      }

      Intent pauseIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(pauseIntent);

    }
  }

  /**
   * Hands this playlist to the bound service, then picks a route: local and asset items play at
   * once; remote non-live items play from the cache when present, stream in STREAM mode, or else
   * download with autoplay. Each play sends the seek bar position as SEEK_TO.
   */
  private void playWithMode(PlayMode mode) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setUseCache(true);
      }
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        if (item.isLocalFile() || item.isAsset()) {
          Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
          int position = getSeekProgress();
          playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", position);
          if (null != audioCacheService) {
            audioCacheService.setSize(item.uri, position);
          }
          updateStatusText(CacheStatus.PLAYING);
          startAudioIntent(playIntent);
        } else if (!item.type.isLiveStream() && item.isRemote()) {
          if (null == audioCacheService) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
          }
          if (audioCacheService.hasFile(item.uri)) {
            Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
            int position = getSeekProgress();
            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", position);
            audioCacheService.setSize(item.uri, position);
            // Shows STREAMING when the service is already streaming this file, and PLAYING
            // otherwise.
            updateStatusText(audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                ? CacheStatus.STREAMING : CacheStatus.PLAYING);
            startAudioIntent(playIntent);
            return;
          }
          if (mode == PlayMode.STREAM) {
            Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
            int position = getSeekProgress();
            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", position);
            audioCacheService.setSize(item.uri, position);
            // Shows PLAYING when the service is already playing this file from a local copy, and
            // STREAMING otherwise.
            updateStatusText(audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                ? CacheStatus.PLAYING : CacheStatus.STREAMING);
            startAudioIntent(playIntent);
            return;
          }
          if (isDownloadable(item.uri)) {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
              if (StorageUtils.isExternalStorageAvailable()) {
                // The position is stored before the download starts because the DOWNLOADED handler
                // reads it back as SEEK_TO when autoplay starts playback.
                audioCacheService.setSize(item.uri, getSeekProgress());
                // A false return from download is reported as a toast; a missing external storage
                // gets its own toast below.
                if (!audioCacheService.download(uri, false, true)) {
                  Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
                return;
              }
              Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
          }
        }
      }
    }
  }

  /**
   * Starting the service before binding lets it keep playing after this screen unbinds in onStop.
   * When the service is not bound yet, the connection callback refreshes the seek bar; otherwise
   * it is refreshed here.
   */
  private void startAudioIntent(Intent startIntent) {
    startService(startIntent);
    if (!audioBound) {
      audioBindRequested = true;
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      updateSeekBar();
    }
  }

  /**
   * The requested flags are set when bindService is called and the bound flags when the connection
   * arrives; onStop clears both.
   */
  private boolean audioBound;
  private boolean audioBindRequested;
  private boolean cacheBound;
  private boolean cacheBindRequested;
  /**
   * Connects to the audio service and brings its playlist and this screen's playlist into line.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // If the binder's reference gives no service, the screen stays unbound and keeps waiting.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      if (audioService == null) {
        return;
      }
      audioBound = true;
      updateSeekBar();
      // An empty service gets this playlist; the same playlist is adopted from the service so both
      // share one instance; a different playlist is replaced only when it is not preparing,
      // playing or paused.
      if (playlist != null) {
        Playlist playlist = audioService.getPlaylist();
        if (playlist == null || playlist.size() == 0) {
          audioService.setPlaylist(Podcast31759_Episode.this.playlist);
          audioService.playerType = 2;
        } else {
          if (Podcast31759_Episode.this.playlist.isSamePlaylist(playlist)) {
            Podcast31759_Episode.this.playlist = playlist;
          } else if (playlist.state != PlaybackState.Preparing &&
              playlist.state != PlaybackState.Playing &&
              playlist.state != PlaybackState.Paused) {
            audioService.setPlaylist(Podcast31759_Episode.this.playlist);
            audioService.playerType = 2;
          }
        }
        supportInvalidateOptionsMenu();
        // When the shown track is the paused current item, the time text stops blinking and stays
        // steady.
        if (audioService != null && Podcast31759_Episode.this.playlist.getCurrentIndex() == trackIndex &&
                audioService.state == PlaybackState.Paused) {
          AudioItem item = Podcast31759_Episode.this.playlist.getCurrentItem();
          if (item != null) {
            if (item.isSameAs(audioService.getCurrentItem())) {
              stopBlinking();
            }
          }
        }
      } else {
        // With no playlist of its own, the screen adopts the service's playlist only for player
        // type 2 when it belongs to this activity, by exact class name or owner tag, and shows its
        // current index.
        Playlist playlist = audioService.getPlaylist();
        if (playlist != null && playlist.size() > 0 &&
            audioService.getPlayerType() == 2) {
          String contextActivityClassName = Podcast31759_Episode.this.getClass().getName();
          if (contextActivityClassName.equals(playlist.activityClassName) ||
              contextActivityClassName.contains(playlist.ownerTag)) {
            Podcast31759_Episode.this.playlist = playlist;
            showTrack(Podcast31759_Episode.this.playlist.getCurrentIndex());
          }
        }

      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      audioBound = false;
      audioService = null;
    }
  };


  /**
   * Switches the cache service to this screen's file, the same name saved in onStop and matched by
   * the LOADED broadcast. The stored position is restored only when the service is not already
   * playing this track, whose live position updateSeekBar shows.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      if (null != audioCacheService) {
        String cacheFileName = "Podcast31759_cache.dat";
        audioCacheService.switchCacheFile(cacheFileName);
        if (null != playlist) {
          AudioItem item = playlist.getItem(trackIndex);
          if (null != item) {
            updateStatusFor(item.uri);
            boolean playingThis = audioService != null &&
                (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
            if (!playingThis) {
              updateProgressFromCache(item.uri);
            }
          }
          updateMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      audioCacheService = null;
    }
  };

  /**
   * Registered in onStart, so it runs on the main thread and can update views directly.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();

      if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(intentAction)) {
        String stateName = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev295341.app794002.extra.CURRENT_ITEM");
        // A state change applies only for player type 2 when the playlist's current index is the
        // shown one and the broadcast item is that current item; anything else resets the controls
        // below.
        if (playerType == 2 && playlist != null && currentItem != null &&
            playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
          // stateName must be the exact name of a PlaybackState constant, since enum valueOf
          // rejects any other string.
          PlaybackState newState = PlaybackState.valueOf(stateName);
          updateControlButtons(newState == PlaybackState.Playing);
          if (newState == PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING));
          } else if (newState == PlaybackState.Paused) {
            stopBlinking();
            updateStatusText(CacheStatus.PAUSED);
          } else if (newState == PlaybackState.Stopped) {
            resetProgress();
            startBlinking();
            updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED));
          } else if (newState == PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
              AudioItem currentAudioItem = playlist.getItem(trackIndex);
              if (null != currentAudioItem) {
                if (currentAudioItem.isRemote() && (null == audioCacheService || !audioCacheService.hasFile(currentAudioItem.uri))) {
                  showStatusMessage(getString(R.string.buffering));
                }
              }
            }
          }
          if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
            updateGotoTrackItem();
          }
        } else {
          // Any state broadcast for another player, track or item shows the play button, zero
          // progress and a blinking time.
          resetProgress();
          updateControlButtons(false);
          startBlinking();
        }
      } else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(intentAction)) {
        String fileUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
        // Only positions for the shown file move the seek bar, and each one is also stored so the
        // screen can resume from it later.
        if (isPlayingFile(fileUri)) {
          int position = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
          if (null != getSeekBar()) {
            seekBar.setProgress(position);
            setTimeCurrent(TimeFormatter.formatTime(position));
          }
          if (null != audioCacheService) {
            audioCacheService.setSize(fileUri, position);
          }
        }
      } else if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
      } else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(intentAction)) {
        int track = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", -1);
        // A track change is followed only when it is in this playlist and differs from the shown
        // index. An index of -1 is ignored by showTrack.
        if (isPlaylistActive() && track != trackIndex) {
          showTrack(track);
        }
      } else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(intentAction)) {
        // An error changes the label only while the audio service is bound.
        if (null != audioService) {
          updateStatusText(CacheStatus.ERROR);
        }
      }
    }
  }

  /**
   * Tracks download progress for the shown URI only, and hides the download bar when a download is
   * cancelled or fails.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();

      if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {

        String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          long progress = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("com.mivorio.dev295341.app794002.extra.TOTAL_BYTES", 0);
          String status;
          // With a known total the text reads "x of y" and the bar stays visible until progress
          // reaches total; with a total of 0 only the bytes so far are shown.
          if (total > 0) {
            status = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
            showStatusMessage(status);
            int progressValue = TimeFormatter.toProgressValue(progress);
            int totalValue = TimeFormatter.toProgressValue(total);
            if (null == downloadProgress) {
              downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            }
            if (null != downloadProgress) {
              downloadProgress.setMax(totalValue);
              downloadProgress.setProgress(progressValue);
              downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
            }
          } else {
            status = TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize));
            showStatusMessage(status);
          }
          updateMenuItems();
        }
      } else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {

        String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          updateStatusText(CacheStatus.CANCELLED);
          if (null == downloadProgress) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
          }
          if (null != downloadProgress) {
            downloadProgress.setVisibility(View.GONE);
          }
          updateMenuItems();
        }
      } else if ("com.mivorio.dev295341.app794002.FileDownloader.broadcast.ERROR".equals(intentAction)) {

        String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
          if (null != errorMessage && errorMessage.length() > 0) {
            // A non-empty error message is shown inside the error_message format; otherwise the
            // generic ERROR label is used.
            showStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            updateStatusText(CacheStatus.ERROR);
          }
          if (null == downloadProgress) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
          }
          if (null != downloadProgress) {
            downloadProgress.setVisibility(View.GONE);
          }
          updateMenuItems();
        }
      }
    }
  }

  /**
   * Reacts to cache service broadcasts, acting on the shown URI for all of them except LOADED,
   * which is matched by cache file name.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();

      if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(intentAction)) {

        String cacheFileName = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
        // Only the load of this screen's cache file refreshes the menus, so loads of other
        // screens' caches are ignored.
        if (cacheFileName != null && cacheFileName.equals("Podcast31759_cache.dat")) {
          updateMenuItems();
        }
      } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {

        String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          updateMenuItems();
        }
      } else if (
          "com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
              "com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          if (null == downloadProgress) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
          }
          if (null != downloadProgress) {
            downloadProgress.setVisibility(View.GONE);
          }
          updateMenuItems();
          // With autoplay, the cache entry is marked PLAYING and the service plays the shown
          // track from the stored position. Otherwise it is marked DOWNLOADED. If the audio
          // service is on the shown track, its current position is stored along with the status.
          boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
          if (autoPlay) {
            Intent playIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            updateStatusText(CacheStatus.PLAYING);
            if (null != fromUri && null != audioCacheService && null != playlist) {
              // -1 stands for "service not on this track": the stored position is kept, and only
              // the status changes.
              int currentPosition = -1;
              if (isCurrentTrackActive()) {
                currentPosition = audioService.getPosition();
              }
              if (currentPosition != -1) {
                audioCacheService.setSizeAndStatus(fromUri, currentPosition, CacheStatus.PLAYING);
              } else {
                audioCacheService.setStatus(fromUri, CacheStatus.PLAYING);
              }
              // If the cache or playlist is missing, no SEEK_TO extra is sent; trackIndex and
              // player type 2 are always added.
              playIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", audioCacheService.getSize(fromUri));
            }
            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
            startAudioIntent(playIntent);
          } else {
            updateStatusText(CacheStatus.DOWNLOADED);
            if (null != fromUri && null != audioCacheService && null != playlist) {
              int currentPosition = -1;
              if (isCurrentTrackActive()) {
                currentPosition = audioService.getPosition();
              }
              if (currentPosition != -1) {
                audioCacheService.setSizeAndStatus(fromUri, currentPosition, CacheStatus.DOWNLOADED);
              } else {
                audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
              }
            }
          }
        }
      } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(intentAction)) {

        // The "deleted" text stays for 4500 ms, after which the label comes back from the service
        // state or the cache status and the menus are refreshed.
        String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          showStatusMessage(context.getString(R.string.status_deleted));
          if (null != handler) {
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    updateStatusText(CacheStatus.PLAYING);
                  } else if (audioService.isPaused()) {
                    updateStatusText(CacheStatus.PAUSED);
                  } else if (null != audioCacheService) {
                    updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                  }
                } else if (null != audioCacheService) {
                  updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                }
                updateMenuItems();
              }
            }, 4500);
          }
          Toast.makeText(Podcast31759_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(intentAction)) {

        String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          updateStatusText(CacheStatus.CANCELLED);
          updateMenuItems();
        }
      } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(intentAction)) {

        String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
          if (null != errorMessage && errorMessage.length() > 0) {
            showStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            updateStatusText(CacheStatus.ERROR);
          }
          updateMenuItems();
        }
      } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {

        // STATUS_CHANGE carries its URI in the FILE extra rather than FROM_URI, and its STATUS
        // must be the exact name of a CacheStatus constant.
        String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILE");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
          String status = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATUS");
          if (null != status) {
            CacheStatus statusValue = CacheStatus.valueOf(status);
            updateStatusText(statusValue);
            updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * The runnable flips the elapsed time text between visible and invisible on each tick;
   * statusVisible starts false, so the first tick hides it.
   */
  private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (null != timeCurrentText) {
        timeCurrentText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
        statusVisible = !statusVisible;
      }
    }
  });

  private boolean statusVisible;		// For blinking time

  private SeekBar seekBar;
  /**
   * Looks the seek bar up only when the field is null, which happens at first use and after
   * onStop.
   */
  private SeekBar getSeekBar() {
    if (null == seekBar) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * -1 takes the control colour from the toolbar theme's text colour, and a theme id of 0 keeps
   * the previous tint. SRC_IN makes the play and pause icons take the tint while keeping their
   * shapes, and the five text views take it as their text colour.
   */
  private void applyTint(int tint) {
    if (tint == -1) {
			/* Find the toolbar theme */
      int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        tintColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, themeId));
      }
    } else {
      tintColor = tint;
    }
    ImageView playImage = (ImageView) findViewById(R.id.play);
    if (null != playImage) {
      playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (null != pauseImage) {
      pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);
    if (null != timeCurrentTextView) {
      timeCurrentTextView.setTextColor(tintColor);
    }
    timeCurrentTextView = (TextView)findViewById(R.id.status_text);
    if (null != timeCurrentTextView) {
      timeCurrentTextView.setTextColor(tintColor);
    }
    timeCurrentTextView = (TextView)findViewById(R.id.time_total);
    if (null != timeCurrentTextView) {
      timeCurrentTextView.setTextColor(tintColor);
    }
    timeCurrentTextView = (TextView)findViewById(R.id.track_text);
    if (null != timeCurrentTextView) {
      timeCurrentTextView.setTextColor(tintColor);
    }
    timeCurrentTextView = (TextView)findViewById(R.id.date_text);
    if (null != timeCurrentTextView) {
      timeCurrentTextView.setTextColor(tintColor);
    }
  }

	/**
	 * Refreshes the position every 1000 ms for the active track, and posts itself again only while
	 * playing, so pause or stop ends the loop until updateSeekBar starts it again.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (null != seekBar && audioService != null &&
				(audioService.isPlaying() || audioService.isPaused())) {
        boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean currentTrackActive = samePlaylist && audioService.currentTrackIndex == trackIndex;
        if (currentTrackActive) {
          int position = audioService.getPosition();
          if (position > 0) {
            seekBar.setProgress(position);
            setTimeCurrent(TimeFormatter.formatTime(position));
          } else {
            seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(seekUpdater, 1000);
        }
			}
		}
	};

  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;

  private Playlist playlist;
  private AudioCacheService audioCacheService;

  /**
   * Ids for the context menu items; they must stay distinct, since addMenuItem skips an id that is
   * already present and onContextItemSelected switches on them.
   */
  private static final int REWIND_CONTEXT_MENU_ITEM_ID = 18;
  private static final int PLAY_CONTEXT_MENU_ITEM_ID = 15;
  private static final int PAUSE_CONTEXT_MENU_ITEM_ID = 16;
  private static final int STOP_CONTEXT_MENU_ITEM_ID = 17;
  private static final int DOWNLOAD_AND_PLAY_CONTEXT_MENU_ITEM_ID = 11;
  private static final int DOWNLOAD_CONTEXT_MENU_ITEM_ID = 12;
  private static final int CANCEL_CONTEXT_MENU_ITEM_ID = 13;
  private static final int DELETE_CONTEXT_MENU_ITEM_ID = 19;
  private static final int STREAM_CONTEXT_MENU_ITEM_ID = 14;
  /**
   * Set in onCreateOptionsMenu and null until the options menu has been created; every use checks
   * for null.
   */
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
}
