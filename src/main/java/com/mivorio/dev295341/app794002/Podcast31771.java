/*
 * Shows one podcast playlist in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. Both services are bound in onStart and released
 * in onStop, together with four broadcast receivers. onCreate either asks
 * Podcast31771_PlaylistManager to load or expand the stored playlist, whose broadcasts later
 * replace the playlist field and push it to the service, or builds the list straight from resource
 * arrays. The playlist field, the two service references and the cache entries are shared by the
 * buttons, the row context menus, the receivers and the background CacheStatusTask, which keeps
 * each track's cache status in step with files on disk and with the player. Track details use a
 * two-dialog flow: the progress dialog's prepare step starts a fetch, and its result fills fields
 * that the info dialog shows and the saved Bundle keeps across recreation.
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
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener, row-click listener and row context-menu listener, and
 * refreshAdapter passes it to PlaylistAdapter in all three roles. The service references stay null
 * until the matching ServiceConnection fires, and the cache reference becomes null again on
 * disconnect, so almost every method checks them before use.
 */
public class Podcast31771 extends MivorioActivity
                    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The same name goes to the playlist manager for LOAD, EXPAND and SAVE, so all three requests
     * work on one stored playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Podcast31771_playlist.json";
    /**
     * Passed to switchCacheFile when the cache service connects. The cache receiver acts on a
     * LOADED broadcast only when its FILENAME extra equals this name.
     */
    private static final String CACHE_FILENAME = "Podcast31771_cache.dat";
    /**
     * Stored as activityClassName on every playlist this activity builds, both in onCreate and in
     * refreshPlaylist.
     */
    private static final String EPISODE_DETAIL_CLASS_NAME = "com.mivorio.dev295341.app794002.Podcast31771_Episode";

    /**
     * Managed dialog ids. onCreateDialog builds each dialog and onPrepareDialog fills it on every
     * showDialog call; the prepare step of DIALOG_GETTING_TRACK_INFO starts the fetch whose result
     * opens DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Each row context-menu entry uses one of these as its group id and the row position as its
     * item id, so onContextItemSelected recovers the action and the track from a single MenuItem.
     * The switch there also matches the numbers 1 to 3 as separate set-as-sound groups.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list's playlist. It is replaced as a whole when the manager reports a loaded or expanded
     * playlist, or by the service's own instance when that instance matches on connect. In that
     * case the activity and the service hold the same object, and changes to the current index or
     * modes show in both.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in audioServiceConnection and cleared in onDestroy. It is null before
     * the first connection completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * While true, the next service connection, or the next refreshAdapter call with the service
     * bound, plays track 0 and clears the flag. onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Each service has a bound/pending pair: pending is set when bindService is called and bound
     * when onServiceConnected runs. onStop unbinds if either flag is set, so a bind still in
     * flight is released too, and then clears both.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindPending = false;
    private boolean cacheServiceBound;
    private boolean cacheBindPending;
    /**
     * Static, so all instances share it. isParentReachable asks it about this activity with the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Result of Playlist.isExpandable on this activity's resource arrays. It decides whether
     * onCreate loads through the manager or builds the list itself, whether onStop saves, and
     * whether onRestart resets the interstitial. It is also kept in the saved Bundle.
     */
    private boolean playlistExpandable;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configurationChanging;
    /**
     * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL. With neither
     * ready, the first shuffle tap therefore switches to SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode playbackOrder = null;
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackOrder = audioService.getShuffleMode();
            } else {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Reads the repeat-mode name that setRepeatMode stores in the same preferences file. A missing
     * value, or a name that RepeatMode.valueOf rejects with IllegalArgumentException, gives OFF; a
     * stored "ALL_TRACKS" gives ALL_TRACKS. Each playlist the manager delivers takes its repeat
     * mode from here.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app794002.SoundBoardActivity", MODE_PRIVATE);
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        if (name != null) {
            try {
                return Playlist.RepeatMode.valueOf(name);
            } catch (IllegalArgumentException ex) {
            }
        }
        return Playlist.RepeatMode.OFF;
    }

    private CacheIndex cacheSource;
    /**
     * At most one run is tracked. startCacheStatusTask cancels the old run before replacing it,
     * and onStop cancels and drops it.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * The last text put in the title view by setStatusText. It is saved in the Bundle and applied
     * again in onCreate.
     */
    private String statusText;
    /**
     * Starts at -1, so onCreate always fills it from AppUtils.getActivityIndex. Both share
     * fallbacks pass it to AppUtils.getActivityName.
     */
    int themeColor = -1;

    /**
     * Contents of the track-info dialog. They are set by the InfoTask listener or by setTrackInfo,
     * read by onPrepareDialog, and all written to the saved Bundle, so the dialog can be filled
     * again after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description text. onSaveInstanceState reads it from the open dialog,
     * and onPrepareDialog applies it with a posted scrollTo. Every new result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is saved as a parcelable, and a non-null value
     * restored in onCreate marks a fetch that was under way. The task callbacks and the progress
     * dialog's cancel listener clear it.
     */
    AudioItem pendingTrackItem;

    /**
     * The fetch in progress. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    InfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status request failed. isNewInvalidHtml compares against
     * it so the same failing stream is not requested again, and it survives recreation through the
     * Bundle.
     */
    volatile String lastInvalidHtml;

    /**
     * Static, so it applies to every instance. The Download and Download-and-play context entries
     * appear only while it is true.
     */
    private static boolean cacheEnabled = true;

    /**
     * Permission request code and track index kept while a rationale dialog, a system permission
     * prompt or the write-settings screen is open; -1 means nothing is pending. Each way out of
     * those flows sets both back to -1.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;

    /**
     * Flipped on every tick of blinkTimer, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler built with no arguments uses the looper of the thread creating the activity, which
     * is the main thread. Runnables that task callbacks post here therefore do their dialog work
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView titleTextView;
    private View trackInfoView;
    /**
     * One toast is reused for the repeat and shuffle messages. Quick repeated taps update its text
     * instead of creating a new toast each time.
     */
    private Toast statusToast = null;
    private int titleColor = -536870913;
    private int subtitleColor = -536870913;
    private int toolbarColor;
    /**
     * Read from the default display at the end of onCreate; it is -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Handles the player buttons. Play gives the service this playlist and sends the play action
     * with the playlist's current index, or 0 with no playlist. Previous and next go to the
     * service only when it plays this playlist; otherwise they move the local current index and
     * redraw the rows, or show a toast when there is no playlist. Shuffle and repeat step through
     * their modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // The service's player type is set to 2 on the field and sent again as the
                // PLAYER_TYPE extra. Every path in this activity that hands the playlist to the
                // service sets the field to the same value.
                audioService.playerType = 2;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", index);
                serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast31771");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.prev) {
            // isPlayingThisPlaylist checks audioService for null, so the service calls in this
            // branch are guarded. In the local branch only the playlist's index moves, and the
            // adapter is redrawn so the new current row shows.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);

            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackOrder(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackOrder(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            // The playlist's own repeat mode takes precedence, and the stored preference is used
            // only without a playlist or mode. Each tap steps OFF to ONE_TRACK to ALL_TRACKS and
            // back to OFF, so a stored ALL_TRACKS with no playlist yet becomes OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : getSavedRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE,
     * where getSavedRepeatMode finds it for each playlist the manager delivers later. commit
     * writes the preference synchronously before the toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app794002.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // The options-menu repeat entries pass null and show no toast; the toolbar buttons pass a
        // message string.
        if (statusText != null && statusText.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(statusText);
                statusToast.show();
            }
        }
    }

    /**
     * Applies the mode to the playlist and, when the service plays this playlist, to the
     * service's copy. A null or empty statusText shows no toast.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (isPlayingThisPlaylist()) {
            audioService.getPlaylist().shuffleMode = shuffleMode;
        }
        if (statusText != null && statusText.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(statusText);
                statusToast.show();
            }
        }
    }

    /**
     * Walks the playlist off the UI thread and brings each track's cache entry in line with disk
     * and player. It clears the file flag of downloaded entries whose file is missing or whose
     * storage isn't readable, starts queued downloads when storage is available, marks the current
     * track PLAYING, STREAMING or PAUSED, and resets other playing or streaming entries to
     * STOPPED. The returned flag tells onPostExecute whether anything changed.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStatusTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Read once, so changes made on the UI thread don't affect this run.
            final Playlist playlist = Podcast31771.this.playlist;
            final AudioCacheService audioCacheService = Podcast31771.this.audioCacheService;
            final AudioService audioService = Podcast31771.this.audioService;
            boolean modified = false;

            if (playlist != null && audioCacheService != null) {
                // When external storage isn't readable, keepAllFiles is false, so every downloaded
                // entry loses its file flag below whether or not its file exists. autoDownloadMode
                // only controls whether QUEUED entries are started.
                boolean keepAllFiles = StorageUtils.isExternalStorageReadable();
                boolean autoDownloadMode = StorageUtils.isExternalStorageAvailable();

                // With the player bound, the loop also syncs play status; without it, only the
                // file check runs.
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist plays, currentItem is AudioItem.empty() and
                    // playingThisPlaylist is false, so every PLAYING or STREAMING entry here is
                    // reset to STOPPED.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    // The loop checks isCancelled on every pass, so a cancel(true) from a newer
                    // run or from onStop ends the walk at the next track.
                    for (int i = 0; i < itemCount && isCancelled() == false; i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Remove local file if user doesn't want to keep cached/downloaded files and it's cached.
                                // Also remove local file if the file isn't actually there.
                                if (cacheItem.downloaded && !(keepAllFiles && isDownloadedFilePresent(uri))) {
                                    audioCacheService.setHasFile(uri, false);
                                    modified = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Only remote tracks that are not live streams are started. The
                                // third download argument is false here, as for the plain Download
                                // menu entry, while Download and play passes true.
                                if (autoDownloadMode && (status == CacheItem.CacheStatus.QUEUED)) {
                                    // Start the queued download.
                                    if (audioItem.isRemote() && audioItem.type.isLiveStream() == false) {
                                        audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (playingThisPlaylist == false || isCurrent == false)) {
                                    // Clear PLAYING/STREAMING status
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    modified = true;
                                }
                            }
                            // This check sits outside the contains test, so setStatus is also
                            // called for the current track when contains returned false. A current
                            // track that is neither playing nor paused keeps its previous status.
                            if (playingThisPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    // Set PLAYING or STREAMING status
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    modified = true;
                                } else if (audioService.isPaused()) {
                                    // Set PAUSED status
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && isCancelled() == false; i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Remove local file if user doesn't want to keep cached/downloaded files and it's cached.
                            // Also remove local file if the file isn't actually there.
                            if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).downloaded
                                    && !(keepAllFiles && isDownloadedFilePresent(uri))) {
                                audioCacheService.setHasFile(uri, false);
                                modified = true;
                            }
                        }
                    }
                }

            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }

            return new Boolean(modified);
        }

        /**
         * Runs on the UI thread and redraws the rows only when the background pass changed an
         * entry.
         */
        @Override
        protected void onPostExecute(Boolean modified) {
            if (isCancelled() == false && modified.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Each call cancels the previous task, starts a new one and stores it in cacheStatusTask,
     * which onStop cancels.
     */
    private void startCacheStatusTask() {
        if (cacheStatusTask != null) {
            // cancel(true) allows the old walk to be interrupted, and its loop also stops at its
            // next isCancelled check, so two runs don't go on updating entries side by side.
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute();
        }
    }

    /**
     * Asks the cache service for the uri's local path and checks that the file exists. It returns
     * false for a null or empty uri and while the cache service is disconnected. The field is
     * copied to a local once, so the null check and the call see the same reference while the
     * background task runs.
     */
    private boolean isDownloadedFilePresent(String uri) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getLocalPath(uri)).exists();
    }

    /**
     * Builds share text: the title, then in parentheses whichever of album, artist and date exist,
     * separated by commas, then a space and the uri, all wrapped in the listening_to string. For
     * example, title "E1" with only an artist "X" gives "E1 (X) " followed by the uri. Without a
     * title the label is the uri alone, and with neither it is empty inside listening_to.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackLabel = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of album, artist or date is
                // present; a title on its own stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (hasYear) {
                            Date yearDate = DateParser.parse(year);
                            sb.append(", ");
                            sb.append(DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) {
                            Date yearDate = DateParser.parse(year);
                            sb.append(", ");
                            sb.append(DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasYear) {
                        Date yearDate = DateParser.parse(year);
                        sb.append(DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }
                    sb.append(")");
                    title = sb.toString();
                }

                StringBuilder sb = new StringBuilder();
                // title is non-empty here, since the branch required it and the parenthesised part
                // only adds to it, so the label is title, a space, then the uri.
                if (title.length() > 0) {
                    sb.append(title);
                    sb.append(" ");
                }
                sb.append(audioItem.uri);
                trackLabel = sb.toString();

            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackLabel = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * On connect, the service's playlist is adopted if it matches ours, so both share one object
     * and its current track and state. If the service has no playlist or an empty one, ours is
     * handed to it; a different non-empty playlist is left alone. Then a cache status pass runs, a
     * pending auto-play starts, and the options menu is rebuilt.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // There was no playlist in the service or it was empty. Put our current playlist in the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else {
                    // There was a playlist in the service. If it matches ours, use it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                startCacheStatusTask();
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // onPrepareOptionsMenu reads audioService to decide whether goto_current_track shows,
            // so the menu is invalidated once the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * On connect, switches the cache service to this activity's cache file, enables cache use on
     * the player if it plays this playlist, gives the adapter the cache as its data source and
     * starts a status pass. On disconnect, every reference to the service is dropped, including
     * the adapter's, so rows stop reading cache status.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCacheFile(CACHE_FILENAME);

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            // The adapter can still be null if the playlist hasn't arrived yet; refreshAdapter
            // passes the cache to a new adapter when it creates one.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheDataSource(audioCacheService);
            }

            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSource = null;
            audioCacheService = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheDataSource(null);
            }
        }
    };

    /**
     * Reacts to cache-service broadcasts. A status change redraws the rows, and a finished or
     * already-cached download of one of our tracks starts playback when its AUTOPLAY extra is
     * true. A deletion of one of our tracks shows a toast, a LOADED for this activity's cache file
     * reruns the status pass, and an error shows its message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast31771.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.indexOfUri(uri);
                    }
                    if (trackIndex != -1) {
                        // The plain Download entry sends AUTOPLAY false when it starts the service
                        // by intent, so its completion doesn't start playback; Download and play
                        // sends true.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                        if (autoPlay == true) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }
                            // The PLAY intent names AudioService directly, so playback starts even
                            // if the service isn't bound yet. bindAudioService then connects, and
                            // it returns at once when a bind is already active or pending.
                            Intent serviceIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, Podcast31771.this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                            startService(serviceIntent);
                            bindAudioService();
                        }
                    }
                }

            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(uri) != -1) {
                            Toast.makeText(Podcast31771.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }

            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
                // The cache service can load other cache files; only a LOADED for this activity's
                // own file refreshes these rows.
                if (filename != null && filename.equals(CACHE_FILENAME)) {
                    startCacheStatusTask();

                    RecyclerView.Adapter adapter = Podcast31771.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast31771.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Ignores every broadcast unless the service plays this playlist. A state change redraws the
     * rows, a position change moves the seek bar and the time text, and an error message replaces
     * the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist() == false) {
                return;
            }

            if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast31771.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action)) {
                // A position is shown only while a seek bar view is held; onStop sets it to null.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }

            } else if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * While the service plays, it copies the position to the seek bar and time text and reposts
     * itself on the seek bar once per second. It stops when playback stops or when there is no
     * seek bar. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable(){
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible through blinkVisible;
     * nothing happens until setCurrentTimeText has found that view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Returns "podcast_event": "Podcast" in lower case plus the suffix.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Looks up the time view once and keeps it; the blink timer then uses the same cached view.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // findViewById runs right after this call, so the recycler has to be in the layout by
        // then; the layout for this activity is audio_main, set in setContentView().
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast31771_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor starts at -1 on every new instance, so this runs on each creation.
        if (themeColor == -1) {
            themeColor = AppUtils.getActivityIndex(this, getClass().getName());
        }

        boolean startTrackInfoTask = false;

        // With a saved Bundle, the dialog fields, the refresh flags and the status text come back.
        // A non-null GettingTrackInfo item sets startTrackInfoTask, which keeps the playlist load
        // below at maxAge 0.
        if (savedInstanceState == null) {
            // Fresh start. No instance state to restore.
        } else {
            // Restore activity state from bundle (i.e., Activity suspended, then re-started)

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            startTrackInfoTask = false;
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                startTrackInfoTask = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            // progressPending lets onCreateOptionsMenu start the refresh spinner again once the
            // menu exists.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;
        // If the manager is already loading, no new load starts here. Otherwise an expandable
        // playlist is requested from the manager, and a plain one is built from the resource
        // arrays and shown at once.
        if (!Podcast31771_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31771_track_types, R.array.Podcast31771_track_files);
            if (playlistExpandable) {
                refreshActionPending = true;
                long maxAge = 0;  // assume rotation. Don't expire immediately.
                if (!showingTrackInfo && !startTrackInfoTask) {
                    // We're not showing a dialog and we didn't just rotate. Refresh if needed.
                    maxAge = DateUtils.DAY_IN_MILLIS;   // anything more than 1 day old.
                }
                // After a restore with the info dialog open or a fetch saved, maxAge stays 0;
                // otherwise DAY_IN_MILLIS (86,400,000 ms) goes out. The answer arrives as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, which onStart
                // registers after this call.
                Intent refreshIntent = new Intent("com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager.action.LOAD", null, this, Podcast31771_PlaylistManager.class);
                refreshIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                refreshIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(refreshIntent);
            } else {
                // Built synchronously with the same id, load mode, repeat mode and detail class
                // that refreshPlaylist uses, so both paths produce the same kind of playlist.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.id = "Podcast31771/podcast_playlist_794002_295341_31771";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this, R.array.Podcast31771_track_files, R.array.Podcast31771_track_titles, R.array.Podcast31771_track_descriptions, R.array.Podcast31771_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.MANUAL;
                // On a new instance neither the playlist nor the service is set yet, so
                // getPlaybackOrder returns SEQUENTIAL here.
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = EPISODE_DETAIL_CLASS_NAME;
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, a fresh start still works out expandability so the
            // refresh item appears; a restored start already read it from the Bundle.
            if (savedInstanceState == null) {
                // If it's expandable, make sure we know how to refresh it.
                refreshActionPending = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31771_track_types, R.array.Podcast31771_track_files);
            }
            // An expansion in progress shows the spinner; its PLAYLIST_EXPANDED or ERROR broadcast
            // stops it later.
            if (Podcast31771_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31771_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no swatch, in which case toolbarColor keeps its current value.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchIndex) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * True only when the service is bound, a playlist is loaded and isSamePlaylist accepts the
     * service's playlist. Callers use it as the null guard before calling audioService.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /////////////////////////////////////////////////////////
    // Playlist Refresh
    /////////////////////////////////////////////////////////
    private boolean refreshActionPending;

    /**
     * Builds a playlist with only id, modes and detail class set, hands it to the manager, and
     * asks the manager to EXPAND the resource arrays and save the result under PLAYLIST_FILENAME.
     * The spinner starts at once. PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING stops it.
     */
    private void refreshPlaylist() {
        // Get the playlist fresh from network and/or components
        Intent intent = new Intent("com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast31771_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Podcast31771/podcast_playlist_794002_295341_31771";
        playlistBuilder.loadMode = Playlist.LoadMode.MANUAL;
        playlistBuilder.shuffleMode = getPlaybackOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.activityClassName = EPISODE_DETAIL_CLASS_NAME;

        Podcast31771_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31771_track_files);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31771_track_titles);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31771_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31771_track_types);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAction();
    }

    /**
     * Creates the adapter on the first call, passing this activity as its three listeners; later
     * calls swap in the current playlist and the cache source. Then it scrolls to the row
     * saveListPosition stored and runs a pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast31771));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheDataSource(audioCacheService);
                }
            }
        }

        // getPreferences is private to this activity class, so listIndex does not mix with other
        // activities' saved positions.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (autoPlayPending && playlist != null && audioService != null) {
            boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
            // Auto-play does not interrupt playback: track 0 starts only when the service is
            // stopped, or paused on another playlist. The flag is cleared either way.
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private boolean progressPending;
    private MenuItem refreshMenuItem;

    /**
     * Puts the spinner layout on the refresh item. Before the menu exists, only progressPending is
     * set, and onCreateOptionsMenu calls this again once refreshMenuItem is known.
     */
    private void startRefreshAction() {
        progressPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
    }

    /**
     * Removes the spinner and clears the pending flag, so a later menu rebuild does not start the
     * spinner again.
     */
    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /////////////////////////////////////////////////////////
    // End Playlist Refresh
    /////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////
    // Playlist Save
    /////////////////////////////////////////////////////////

    private void savePlaylist() {
        // Save the playlist to storage (in case it still doesn't exist or has changed)
        Intent intent = new Intent("com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager.action.SAVE", null, this, Podcast31771_PlaylistManager.class);
        // setCurrentPlaylist runs before startService, so the manager already holds this playlist
        // when it handles SAVE.
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast31771_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /////////////////////////////////////////////////////////
    // End Playlist Save
    /////////////////////////////////////////////////////////

    // If the service holds a matching playlist, carry its current track and state over to the new one.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing changes. Without a service playlist, the new
        // one is handed over with no index or state carried across.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service's playlist equals the playlist field, the index search is skipped
                // and only the state is copied. Otherwise a playlist that isSamePlaylist rejects
                // ends the method and leaves the service unchanged.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the item the service
                    // reports as current. Otherwise that item is looked up in the new playlist by
                    // object, then by uri; for example, index 3 whose track moved to position 5
                    // becomes 5. Without a current item the result is -1.
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            serviceTrackIndex = newPlaylist.indexOf(currentTrack);    // Try to find the new index based on track object
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);    // Try to find the new index based on path
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An invalid index, including -1, leaves the new playlist's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist whenever the
                // service had a playlist.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Receives the manager's results. A loaded or expanded playlist replaces ours, takes the
     * stored repeat mode and the current shuffle order, is reconciled with the service and shown.
     * A NOT_LOADED result starts an expansion from resources, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field changes: true when the service has no playlist or one
                // matching the old list. In that case the service is switched to the new object
                // below.
                boolean playingNewList = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playingNewList = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // getPlaybackOrder still reads the outgoing playlist here, so the user's shuffle
                // choice carries over to the new one.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast31771_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved back right away; the expanded branch relies on
                    // the SAVE_AFTER_EXPANDING extra that refreshPlaylist sent.
                    savePlaylist();
                    if (playingNewList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();

            } else if ("com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingNewList = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playingNewList = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast31771_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    if (playingNewList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAction();
            } else if ("com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus doesn't contain.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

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
     * Allows one bind at a time: it returns while a bind is active or pending. BIND_AUTO_CREATE
     * creates the service if needed, and the START action and player type 2 travel in the bind
     * intent.
     */
    private void bindAudioService() {
        if (audioServiceBound || audioBindPending) {
            return;
        }
        audioBindPending = true;
        Intent serviceIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.START", null, this, AudioService.class);
        serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
        bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Maps a RingtoneManager type to its label text. Any other type throws
     * IllegalArgumentException; setAsSound passes only the three types used here.
     */
    private String soundTypeName(int ringtoneType) {
        int res = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(res);
    }

    /**
     * These request codes are also stored in pendingGroupId. setSoundWithPermissionCheck and
     * onRequestPermissionsResult map them to the ringtone, notification and alarm types, and
     * onContextItemSelected uses the same numbers 1 to 3 as group ids.
     */
    private static final int WRITE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int WRITE_PERMISSION_REQUEST_SOUND = 2;
    private static final int WRITE_PERMISSION_REQUEST_ALARM = 3;

    /**
     * These start false, and each set-as-sound case in onContextItemSelected acts only while its
     * flag is true; otherwise the selection is consumed with no action.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * Controls both the share entry in every row menu and its handling in onContextItemSelected.
     */
    private boolean canShare = true;
    /**
     * When true the toolbar share action is always shown with its icon; when false it is removed
     * from the menu.
     */
    private boolean canShowShareAction = true;

    /**
     * Both buttons go to one listener, which tells them apart by its which argument. Back or a
     * touch outside goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request so the callbacks can resume it, then either shows a rationale dialog
     * whose OK requests storage permission, requests it directly, or, with the permission already
     * held, sets the sound at once and clears the pending pair. A request's answer comes back in
     * onRequestPermissionsResult with the same request code.
     */
    private void setSoundWithPermissionCheck(int requestCode, int trackIndex) {
        pendingGroupId = requestCode;
        pendingItemId = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingGroupId holds the requestCode stored above, so the answer
                                // maps back to the same sound type.
                                ActivityCompat.requestPermissions(Podcast31771.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroupId);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                };
                int resId = R.string.file_save_permission_request;
                showPermissionDialog(getString(resId), listener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case WRITE_PERMISSION_REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_PERMISSION_REQUEST_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_PERMISSION_REQUEST_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Before Android M (API 23), writing system settings needs no runtime grant, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Explains the need, then on OK opens the system write-settings screen for this package with
     * request code 50. onActivityResult checks the grant and resumes through
     * setSoundWithPermissionCheck with the stored pair; the negative button or a cancel clears the
     * pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingGroupId = requestCode;
        pendingItemId = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri thisApp = Uri.parse("package:com.mivorio.dev295341.app794002");
                        goToSettings.setData(thisApp);
                        startActivityForResult(goToSettings, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        };
        int resId = R.string.write_settings_permission_request;
        showPermissionDialog(getString(resId), listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. The result code isn't read;
        // canWriteSettings checks the grant again instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With write-settings granted, the flow moves on to the storage-permission check,
                // which may prompt again before the sound is set.
                if (pendingGroupId != -1 && pendingItemId != -1) {
                    setSoundWithPermissionCheck(pendingGroupId, pendingItemId);
                }
            } else {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each managed dialog is built once and reused until removeDialog. The info dialog inflates
     * its body into trackInfoView for onPrepareDialog to fill. The progress dialog's cancel stops
     * the fetch and removes the dialog, so the next request builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo, so
                                // onPrepareDialog, onSaveInstanceState and onCreate treat the
                                // dialog as closed.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog drops the managed instance rather than only hiding it,
                            // so the next showDialog creates a fresh progress dialog.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is either forced to always show with its icon or removed. The refresh item
     * is kept only while a refresh action is pending and is stored so the spinner can be put on
     * it, and a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (canShowShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshActionPending is set only for expandable playlists, so other playlists get no
        // refresh item.
        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference; the unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Each case either handles the item or leaves an intent for the shared startActivity at the
     * end, and items with neither go to the base class. goto_current_track opens the episode
     * screen for the playing track, or shows a toast when this playlist isn't playing or has no
     * current index.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();

                    if (playingThisPlaylist && currentTrackIndex != -1) {
                        intent = new Intent(this, Podcast31771_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        // Only the index goes in the intent; the playlist is handed over through
                        // the manager's setCurrentPlaylist.
                        Podcast31771_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshAdapter can restore it once the
                // expanded playlist arrives.
                saveListPosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast31771");
                Analytics.trackEvent("Podcast", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareTrackText = "";

                // Share text prefers what the service is playing: its now-playing text unless that
                // equals the no_track string, then the current uri. Otherwise it uses the label of
                // the playlist's current track, and failing both a generic line naming this
                // activity.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareTrackText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareTrackText.length() > 0) {
                            shareTrackText += " ";
                        }
                        shareTrackText = shareTrackText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareTrackText = buildTrackLabel(playlist.getCurrentItem());
                }

                if (shareTrackText.length() == 0) {
                    shareTrackText = getString(R.string.listening_to, AppUtils.getActivityName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTrackText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackOrder(shuffleMode, null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackOrder(shuffleMode, null);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // An item already handled returns true; otherwise a prepared intent is started, and the
        // base class decides for anything else.
        if (!handled) {
            if (intent != null) {
                startActivity(intent);
                handled = true;

            } else if (!super.onOptionsItemSelected(item)) {
                handled = false;
            } else {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Saves the list position and the play state each time the activity leaves the foreground,
     * then clears configurationChanging.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        configurationChanging = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it shows each metadata row only when its text
     * is non-empty and restores the description scroll. For the progress dialog it starts the
     * fetch for pendingTrackItem, choosing a stream status request, an asset read or a remote read
     * by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filling is skipped when the dialog shows without fresh data or before its view
                // has been inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // An empty or missing title shows the track_has_no_title text instead.
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = trackInfoTitle;
                    }
                    textView.setText(title);
                }

                View headingView;
                View lineView;

                // Each metadata field has a heading, a divider line and a text view that are shown
                // or hidden together. The same pattern repeats for artist, album, year, shoutcast
                // and description.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out, when the restored offset fits the new content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams query their status with StreamInfoTask. A uri that already
                    // failed, as recorded in lastInvalidHtml, skips the request and shows the
                    // item's basic info at once.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewInvalidHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
                                @Override
                                public void onResult(DownloadResult result) {
                                    showTrackInfo(audioItem, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Remember the failing status page so it isn't requested again.
                                    lastInvalidHtml = audioItem.uri;
                                    showTrackInfo(audioItem, DownloadResult.empty());
                                }
                            });
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        InfoTask.Listener listener = new InfoTask.Listener() {
                            @Override
                            public void onResult(DownloadResult result) {
                                // title and description are null here, so the dialog shows the
                                // item's own title and description, and only album, artist and
                                // year come from the result.
                                String title = null, album = result.album, artist = result.artist, year = result.year, description = null;
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = description != null && description.length() > 0 ? description : audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }

                            @Override
                            public void onError(String url, int code) {
                                showTrackInfo(audioItem, DownloadResult.empty());
                            }
                        };
                        // Assets are opened under the playlist's audioFolder when one is set; for
                        // example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String assetName = audioItem.uri;
                                String folder = playlist.audioFolder;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                AssetFileDescriptor assetDescriptor = getAssets().openFd(assetName);
                                task.execute(assetDescriptor);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            HtmlInfoTask task = new HtmlInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so a posted runnable removes
                    // the progress dialog and the event is logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the text for the Bundle and shows it in the title view, looked up on first use. The
     * lookup repeats after onStop or playTrack drop the cached view.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleTextView == null) {
            titleTextView = (TextView)findViewById(R.id.track_title);
        }
        if (titleTextView != null) {
            titleTextView.setText(text);
        }
    }

    /**
     * True for any non-null uri other than the last failing one; a null uri gives false.
     */
    private boolean isNewInvalidHtml(String url) {
        return url != null && !url.equals(lastInvalidHtml);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's state name and current index, in this activity's preferences. refreshAdapter
     * reads listIndex back to scroll.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int completelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                completelyVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", completelyVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Fills the dialog fields for a live stream. With a result, a non-empty stream title is added
     * to the item title after a blank line, and the shoutcast text lists online status, current
     * and unique listeners, peak, maximum and bitrate, one per line. A null result, or the object
     * DownloadResult.empty() returns, leaves the item title and an empty shoutcast text. Artist,
     * album and year are cleared so those rows hide.
     */
    private void setTrackInfo(AudioItem audioItem, DownloadResult result) {
        String description;
        if (result != null && result != DownloadResult.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getStreamTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline + result.getStreamTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            int statusResId;
            // Any non-zero serverStatus counts as online.
            if (result.serverStatus != 0) {
                statusResId = R.string.metadata_status_online;
            } else {
                statusResId = R.string.metadata_status_offline;
            }

            StringBuilder sb = new StringBuilder();
            sb.append(getString(statusResId));
            sb.append(newline);
            sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)));
            sb.append(newline);
            sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)));
            sb.append(newline);
            sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)));
            sb.append(newline);
            sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)));
            description = sb.toString();
        } else {
            trackInfoTitle = audioItem.title;
            description = "";
        }
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the fetch state at once, then on the main thread replaces the progress dialog with
     * the info dialog filled by setTrackInfo. Stream results arrive here, and so do failures from
     * both fetch kinds, which pass DownloadResult.empty().
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.trackEvent("Podcast", "Show Track Info", isNewInvalidHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * The steps of showTrackInfo the track-info companions take themselves: the fetch is over,
     * the dialog opens scrolled to the top, and no item is pending any more.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * Makes the description start at the top the next time onPrepareDialog fills the dialog.
     */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending item, so a later saved Bundle no longer carries a fetch to resume.
     */
    void prepareTrackInfoDialog() {
        pendingTrackItem = null;
    }

    /**
     * goto_current_track shows only when the service plays this playlist and it has a current
     * index, the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                visible = playingThisPlaylist && currentTrackIndex != -1;
            }
            gotoCurrentTrack.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Resumes the stored track for the request code when the first result is granted; a denied or
     * empty result does nothing. The pending pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case WRITE_PERMISSION_REQUEST_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case WRITE_PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * The interstitial is reset only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resetInterstitial();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the system is keeping state across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Invoked to save our state Bundle in case the activity gets removed from memory and
     * re-created on restart.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Only a fetch in progress is saved; finding it on restore tells onCreate that a fetch was
        // under way.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastInvalidHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view only while the dialog shows. Otherwise no
        // TrackInfoScrollY is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services, skipping each while a bind is active or pending, and
     * registers the four receivers. Each receiver is registered only if its field is null; onStop
     * clears those fields, so every onStart after an onStop registers them again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        bindAudioService();

        // cacheBindPending is set before bindService, so onStop unbinds this connection even if it
        // hasn't connected yet.
        if (!cacheServiceBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent cacheIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev295341.app794002.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, playerFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev295341.app794002.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev295341.app794002.Podcast31771.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is in progress, cancels the
     * status pass, unbinds both services, detaches the adapter from the cache and unregisters
     * every receiver. Finally it drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (Podcast31771_PlaylistManager.isSaving(this) == false) {
                // Playlist exists and isn't saved yet. Go ahead and save it.
                savePlaylist();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding a connection that was never bound throws IllegalArgumentException; the flags
        // limit unbindService to connections for which bindService was called.
        if (audioServiceBound || audioBindPending) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindPending = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheDataSource(null);
        }
        if (cacheServiceBound || cacheBindPending) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleTextView = null;
        seekBar = null;
        stopRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the row menu from cache and player state. A remote track without a local file offers
     * download entries while caching is on and its status allows, cancel while downloading, stream
     * when not streaming, downloading, downloaded or playing, and pause, stop or rewind by player
     * state. Other tracks offer play, pause, stop, rewind and delete. Share is added whenever
     * canShare allows, even with the cache service unbound.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isCurrent = false;

                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.hasFile(item.uri)) {
                    if (cacheEnabled) {
                        boolean needDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(item.uri);
                            needDownload = (cacheStatus != CacheItem.CacheStatus.QUEUED)
                                    && (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
                                    && (cacheStatus != CacheItem.CacheStatus.DOWNLOADED)
                                    && (cacheStatus != CacheItem.CacheStatus.PLAYING);
                        }
                        if (needDownload) {
                            // Download and play is hidden while the track streams, but plain
                            // Download stays available.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean needCancelDownload = false;
                    if (audioCacheService != null) {
                        needCancelDownload = (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING);
                    }
                    if (needCancelDownload) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean notStreaming = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(item.uri);
                        notStreaming = (cacheStatus != CacheItem.CacheStatus.STREAMING)
                                && (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
                                && (cacheStatus != CacheItem.CacheStatus.DOWNLOADED)
                                && (cacheStatus != CacheItem.CacheStatus.PLAYING);
                    }
                    if (notStreaming) {
                        menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    if (audioService != null) {
                        isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    }
                    // isCurrent can only be true when audioService was non-null, so the isPlaying
                    // and isPaused calls are guarded.
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        // Rewind needs a position past 0 for the current track. For other tracks
                        // it appears when getSize is above 0; playTrack sends that value as
                        // SEEK_TO, so such a track would not start from the beginning.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getSize(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }

                } else {
                    if (audioService != null) {
                        isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    }
                    // This branch reads the playlist's own state, which updateServicePlaylist
                    // copies from the service.
                    AudioService.PlaybackState playbackState = playlist.state;
                    // A current paused track shows Play, Stop and, past position 0, Rewind. A
                    // current playing track shows Pause and Stop but not Play.
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getSize(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && audioCacheService.hasFile(item.uri)) {
                        menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (canShare) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Makes index current. When the adapter has an item there and the service is bound, it hands
     * over the playlist and sends PLAY with the index and the cached resume point. Without a bound
     * service only the current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(index);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // getSize serves as the resume point: 0 or more is sent as SEEK_TO, so a size of 0
                // after a rewind starts at 0. A negative value leaves the extra out.
                int seekTo = audioCacheService.getSize(trackItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Dropping the cached title view makes setStatusText look it up again.
            titleTextView = null;
            // audioBindPending is set before bindService, so onStop unbinds this connection even
            // if it hasn't connected yet.
            if (audioServiceBound == false) {
                audioBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Opens the episode screen for the row after an interstitial, through AdLoader and
     * ActivityLauncher. The index goes in the intent and the playlist through the manager;
     * negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast31771_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast31771_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * The item id is the row position and the group id the action, as set in
     * onCreateItemContextMenu. An id of -1 and unknown groups go to the base class; every other
     * group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int rowId = item.getItemId();
        if (rowId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // onPrepareDialog for the progress dialog reads pendingTrackItem and starts the fetch.
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(rowId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Set as ringtone
                if (canSetRingtone) {
                    // Each sound type first needs write-settings on API 23 and later, then storage
                    // permission; both steps keep rowId in pendingItemId so the flow can resume.
                    if (canWriteSettings()) {
                        setSoundWithPermissionCheck(WRITE_PERMISSION_REQUEST_RINGTONE, rowId);
                    } else {
                        requestWriteSettingsPermission(WRITE_PERMISSION_REQUEST_RINGTONE, rowId);
                    }
                    return true;
                }
                break;
            case 2:
                // Set as notification sound
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermissionCheck(WRITE_PERMISSION_REQUEST_SOUND, rowId);
                    } else {
                        requestWriteSettingsPermission(WRITE_PERMISSION_REQUEST_SOUND, rowId);
                    }
                    return true;
                }
                break;
            case 3:
                // Set as alarm
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermissionCheck(WRITE_PERMISSION_REQUEST_ALARM, rowId);
                    } else {
                        requestWriteSettingsPermission(WRITE_PERMISSION_REQUEST_ALARM, rowId);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_SHARE:
                // Share this track
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(rowId);
                        if (audioItem != null) {
                            String shareTrackText = buildTrackLabel(audioItem);
                            if (shareTrackText.length() == 0) {
                                shareTrackText = getString(R.string.listening_to, AppUtils.getActivityName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareTrackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // With the cache service bound, the download is requested directly;
                        // otherwise an intent starts the service with the uri and the same
                        // autoplay flag.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast31771");
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(rowId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_GROUP_STREAM:
            case MENU_GROUP_PLAY:
                playTrack(rowId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast31771");
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case MENU_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // For the current track the player seeks to 0 and the stored size is reset.
                    // For another track only the stored size is reset, so the next playTrack sends
                    // SEEK_TO 0.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(rowId), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(rowId), 0);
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
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
     * a ringtone is refused on a device whose phone type is PHONE_TYPE_NONE. Otherwise
     * SetRingtoneService gets the item, the audio folder and the type, and each refusal shows a
     * toast naming the sound type.
     */
    private void setAsSound(int itemId, int ringtoneType) {
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isMounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String cannotSetStream = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
                        Toast.makeText(this, cannotSetStream, Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                                Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as having a phone, so only
                        // PHONE_TYPE_NONE blocks ringtones; notification and alarm sounds are
                        // never blocked here.
                        boolean noPhone = telephonyManager != null
                                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                        if (noPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            serviceIntent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }
}
