/*
 * Drives a podcast episode list screen: it builds or loads the episode playlist, shows it in a
 * RecyclerView, and turns taps, toolbar buttons, context-menu picks and option-menu picks into
 * intents for an audio playback service and an audio cache service. On start it binds both
 * services and registers four broadcast receivers, and on stop it undoes each of these, so the
 * fields audioService, audioCacheService and the receivers are only usable between onStart and
 * onStop. The playlist field is shared by every path and can be swapped in place by the playlist
 * manager receiver or the audio connection. A background CacheCleanupTask reconciles cache entries
 * with files on disk and the player state after each service connect or cache load. Ringtone,
 * notification and alarm actions go through a two-stage permission flow whose progress is held in
 * pendingRequestCode and pendingPermissionAction.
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

public class Podcast31757 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so it applies to every instance; while false the context menu offers neither
     * download entry (groups 11 and 12).
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared helper used only by isParentReachable to decide if the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * Filled in by audioConnection once the bind completes and read everywhere with a null check;
     * it is cleared in onDestroy, not when unbinding in onStop.
     */
    private AudioService audioService;
    private String statusText;
    /**
     * True while the track info dialog is open; saved in the instance state so a recreated screen
     * restores it, and cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu sees it and starts the spinner then.
     */
    private boolean progressWhenReady;
    /**
     * Decides if onCreateOptionsMenu keeps the refresh item; it is true only for a playlist that
     * the manager can expand.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * The running track info lookup, if any; the progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo clears it on completion.
     */
    InfoTask trackInfoTask;
    /**
     * Holds the uri of the last live stream whose info lookup reported an error, so a later
     * request for the same uri skips the network lookup. It is volatile because the error callback
     * that writes it comes from the lookup task.
     */
    volatile String lastBad7Html;
    /**
     * Item whose info is being fetched; set before the progress dialog is shown and read by
     * onPrepareDialog to start the lookup, and saved across recreation.
     */
    AudioItem pendingItem;
    /**
     * The playlist shown by this screen. It may be replaced by the service's own instance on
     * connect, or by a loaded or expanded playlist from the manager.
     */
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    /**
     * cacheBound is true after the cache connection fires; cacheBinding is true from bindService
     * until onStop, which together stop onStart from binding twice.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate looks up the index once by class name and it is then
     * used for the fallback share text.
     */
    int themeId = -1;
    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayMode streamType = PlayMode.STREAM;
    private int colorOverride = -536870913;
    private int textColorOverride = -536870913;
    /**
     * audioBound is set by the connection callback, audioBinding as soon as bindService is called;
     * onStop unbinds if either is set so a pending bind is also released.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * These three flags gate the ringtone, notification and alarm context actions (groups 1 to 3);
     * while false, onContextItemSelected ignores those picks.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the context-menu share entry and its handler; shareVisible decides if the
     * toolbar share action is kept or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Toggled on every blink tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;

    /**
     * The runnable flips the current-time view's visibility and then the flag, so successive ticks
     * give visible, invisible, visible; it does nothing until the view has been looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != timeCurrentView) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Assigned in onCreate; the receivers, service callbacks and menu handlers call
     * recyclerView.getAdapter() without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * The single live cleanup task; startCacheCleanup cancels the old one before replacing it and
     * onStop cancels and drops it.
     */
    private CacheCleanupTask cleanupTask;
    private CacheIndex cacheListener;

    /**
     * Builds the share text for an item. With title "Ep 1", artist "A" and album "B" it gives "Ep
     * 1 (A, B) " plus the uri. A date is appended as an abbreviated locale date. With no title,
     * only the uri is used. With neither, an empty string is returned.
     */
    private String buildTrackLabel(AudioItem item) {
        // Starting empty means an item with neither title nor uri falls through every branch and
        // yields the empty string at the end.
        String title = "";

        if (null != item) {
            if (null != item.title && item.title.length() > 0) {
                title = item.title;
                boolean hasArtist = null != item.artist && item.artist.length() > 0;
                boolean hasAlbum = null != item.album && item.album.length() > 0;
                boolean hasYear = null != item.date && item.date.length() > 0;

                // The parenthesis is added only when at least one of artist, album or date is
                // present, so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += item.artist;
                        if (hasAlbum) {
                            title += ", " + item.album;
                        }
                        if (hasYear) {
                            // The date string is parsed and then formatted by DateUtils with the
                            // device locale, shown as an abbreviated date without time.
                            Date date = DateParser.parse(item.date);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += item.album;
                        if (hasYear) {
                            Date date = DateParser.parse(item.date);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(item.date);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                // The uri always follows the title block, separated by the single space added
                // above.
                title += item.uri;
            } else {
                // Without a title the label is only the uri; a null or empty uri leaves title
                // empty.
                String track = item.uri;
                if (null != track && track.length() > 0) {
                    title = item.uri;
                }
            }
        }

        // The built text is formatted into R.string.listening_to as its argument; an empty label
        // is returned as "" so callers can detect it and fall back.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * -1 means no request is pending. Codes 1, 2 and 3 stand for ringtone, notification and alarm;
     * the action value is the playlist position the request applies to.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionAction = -1;

    /**
     * Both values are stored first because the permission answer comes back later through
     * onRequestPermissionsResult or onActivityResult. When storage write is already granted the
     * sound is set at once and the pending values are cleared; otherwise a rationale dialog or the
     * system prompt is shown and the values stay set until the result arrives.
     */
    private void requestSetTone(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionAction = position;

        if (PackageManager.PERMISSION_GRANTED != android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is used here, so the answer reaches
                                // onRequestPermissionsResult under the same 1, 2 or 3 that selects
                                // the sound type.
                                ActivityCompat.requestPermissions(Podcast31757.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button drops the pending request, so a
                                // later permission result cannot act on a stale position.
                                pendingRequestCode = -1;
                                pendingPermissionAction = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionAction = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The mapping matches onRequestPermissionsResult: 1 gives TYPE_RINGTONE, 2
            // TYPE_NOTIFICATION, 3 TYPE_ALARM; any other code sets nothing but still clears the
            // pending values below.
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionAction = -1;
        }
    }

    /**
     * Runs as the InfoTask listener's result. Task and pending item are cleared first so that a
     * late cancel of the progress dialog finds no task; the dialog work is then posted to the
     * handler, which was created with the activity and so runs it on that thread.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String statusStr = "";
                    // A null result or one that is the same object as DownloadResult.empty()
                    // leaves only the item title; any other result adds the stream title and
                    // listener statistics.
                    if (null != result && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (result.getStreamTitle().length() > 0) {
                            // With a stream title the dialog title becomes the item title, a blank
                            // line, then the stream title, using the platform line separator.
                            trackInfoTitle = item.title + newLine + newLine + result.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero serverStatus selects the online text, zero the offline one;
                        // the following lines add current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        statusStr = getString(result.serverStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = statusStr;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows; only
                    // title, status block and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top; onSaveInstanceState overwrites
                    // this with the live scroll offset while the dialog is showing.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends only on whether this uri differs from the last
                    // uri whose lookup failed, checked after the lookup finished.
                    boolean valid7 = isDifferentFromLastBad(item.uri);
                    Analytics.trackEvent("Podcast", "Show Track Info", valid7 ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * The same click listener is used for OK and Cancel, so callers tell them apart by the button
     * constant; the cancel listener covers back and outside taps.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A null uri counts as not different, so the caller treats it like a known failure and skips
     * the lookup.
     */
    private boolean isDifferentFromLastBad(String current) {
        return null != current && !current.equals(lastBad7Html);
    }

    /**
     * Applies the mode to the service, then to the playlist, then stores its name under
     * REPEAT_MODE in a private preferences file; a null or empty message skips the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(newMode);
        }
        if (null != playlist) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app794002.SoundBoardActivity", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously on the calling thread before returning.
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            // One Toast is created lazily and reused, so quick repeated taps replace the text
            // instead of queuing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the playlist and, when the service plays this playlist, to the
     * service's copy. A null or empty message shows no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newMode, String message) {
        if (null != playlist) {
            playlist.shuffleMode = newMode;
        }
        // isPlayingPlaylist already checks that audioService is non-null, so the service's
        // playlist is reached only when it is this screen's playlist.
        if (isPlayingPlaylist()) {
            audioService.getPlaylist().shuffleMode = newMode;
        }
        if (null != message && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the track the service is on. If the service
     * holds another playlist object that isSamePlaylist rejects, the method returns and the
     * service keeps its own list. Otherwise the index is carried over: the service's index is kept
     * when its item matches the service's current item, else the current item is looked up in
     * newPlaylist by item and then by uri. Example: service index -1 while playing uri X, which
     * sits at position 5 of newPlaylist, so newPlaylist is moved to index 5.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        if (audioService != null && null != newPlaylist) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                if (!currentPlaylist.equals((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(
                            currentPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service already had a playlist,
                // including when it is the same object, so the list rows show the service's state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Uses the same player type value this screen passes in every PLAYER_TYPE extra.
            audioService.playerType = 2;
        }
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can save it; the view is looked up
     * lazily because playTrack and onStop drop the cached reference.
     */
    private void setStatusText(String newText) {
        statusText = newText;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(newText);
        }
    }

    /**
     * Moves the playlist to the position and, only when the service is bound and the adapter
     * returns an item, gives the playlist to the service and starts a play intent for that index.
     * Without a bound service the selection changes but nothing plays. The adapter must be a
     * PlaylistAdapter because the cast has no check.
     */
    private void playTrack(int position) {
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (null != adapter) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", position);

            if (null != audioCacheService) {
                // The cache's stored value for this uri is sent as the seek position, so playback
                // resumes where it stopped; a negative value sends no seek, and the rewind action
                // sets this value to 0.
                int seekPosition = audioCacheService.getSize(item.uri);
                if (seekPosition >= 0) {
                    serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.SEEK_TO", seekPosition);
                }
            }

            startService(serviceIntent);
            trackTitleView = null;
            // startService alone would play, but binding here makes audioService available when
            // the screen was not yet bound; audioBinding blocks a second bind until the connection
            // fires.
            if (!audioBound) {
                audioBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid and that the item is not a live stream, showing a long toast for the first failing
     * check. Passing items are handed to SetRingtoneService with the item, the playlist's audio
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type) {
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());

        if (hasExternalStorage) {
            if (null != playlist) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Podcast31757.this
                                , getString(R.string.unable_to_set_live_stream, soundTypeName(type))
                                , Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as having a phone; only a device
                        // reporting PHONE_TYPE_NONE is refused, and then only for the ringtone
                        // type.
                        boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (hasPhone || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(Podcast31757.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage
                    , soundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used when the app may not write system settings. The pending values are stored first; OK
     * opens the system screen for this package with request code 50, and onActivityResult then
     * retries requestSetTone with the stored code and position.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionAction = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev295341.app794002"));
                        startActivityForResult(intent, REQ_CODE_PERMISSION_FROM_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionAction = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionAction = -1;
            }
        });
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String soundTypeName(int type) {
        int res = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:         res = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:     res = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:            res = R.string.alarm_sound; break;
            default:                                    throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * False without a bound cache service or with a null or empty uri; otherwise the cache
     * resolves the uri to a local path and the file's presence on disk decides.
     */
    private boolean cachedFileExists(String uri) {
        return null != audioCacheService && null != uri && uri.length() > 0
                && new File(audioCacheService.getLocalPath(uri)).exists();
    }

    /**
     * Negative positions are ignored. The playlist goes into Podcast31757_PlaylistManager's static
     * holder rather than the intent, and the launch intent is handed to AdLoader.showInterstitial
     * wrapped in an ActivityLauncher.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast31757_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast31757_PlaylistManager.setPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Menu entries carry the action in the group id and the playlist position in the item id,
     * which onContextItemSelected decodes: 4 share, 11 download and play, 12 download, 13 cancel
     * download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Without a bound cache
     * service only share can be added. Remote items not yet cached get the download and stream
     * set; local or cached items get play, pause, stop, rewind and delete.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (null != audioCacheService) {
                if (null != item && item.isRemote() && !item.isLocalFile() && !audioCacheService.hasFile(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status;
                        // Download is offered only when the cache status is none of QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING. Example: status STREAMING passes
                        // this test but fails the next one, so only the plain download entry
                        // appears.
                        boolean canDownload = null != audioCacheService
                                && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while the entry is DOWNLOADING, which is exactly the
                    // case where both download entries were withheld.
                    if (null != audioCacheService && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus status;
                    // Stream is offered unless the entry is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING; QUEUED items can still be streamed.
                    boolean canStream = null != audioCacheService
                            && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row is the current track only when the service plays this same playlist
                    // and the row's position is the playlist's current index.
                    boolean isCurrentTrack = null != audioService && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (null != audioService && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getSize(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentTrack = null != audioService && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // This branch reads the playlist's copied state, not the service's live flags
                    // as the branch above does; play is hidden only when this row is current and
                    // that state is Playing.
                    AudioService.PlaybackState state = playlist.state;
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Pause also shows while Preparing, so a track that has not started
                        // sounding yet can still be paused.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (null != audioService && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getSize(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache reports a file for the uri.
                    if (null != item && audioCacheService.hasFile(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Registered in onStart and dropped in onStop. Every broadcast is ignored unless the service
     * plays this screen's playlist; state changes redraw the list, position changes move the seek
     * bar and time text, and errors go to the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    // The broadcast position is used both as the seek bar progress and, formatted
                    // by TimeFormatter, as the time text, so both share one unit.
                    int position = intent.getIntExtra("com.mivorio.dev295341.app794002.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrentText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev295341.app794002.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                if (null != status) {
                    setStatusText(status);
                }
            }
        }
    }

    /**
     * Reacts to the cache service: status changes redraw rows, finished or already cached
     * downloads can start playback, deletions of this playlist's files show a toast, loading of
     * this screen's cache file starts cleanup, and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Only uris found in this playlist are acted on; a missing or empty uri or one
                // from another list is ignored.
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    int index = -1;

                    if (null != playlist) {
                        index = playlist.indexOfUri(fromUri);
                    }
                    if (-1 != index) {
                        // AUTOPLAY comes from the download request (true for download-and-play);
                        // when set, the playlist is handed to the bound service and a play intent
                        // for the found index is sent.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            if (null != audioService) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }
                            // The action and class are named directly, so the play intent works
                            // even when audioService is null; startAudioService then binds if the
                            // screen is not bound yet.
                            Intent serviceIntent = new Intent("com.mivorio.dev295341.app794002.audio.action.PLAY", null, Podcast31757.this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                            startService(serviceIntent);

                            startAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    int index = -1;

                    if (null != playlist) {
                        index = playlist.indexOfUri(fromUri);
                    }
                    if (-1 != index) {
                        Toast.makeText(Podcast31757.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.FILENAME");
                if (null != filename) {
                    // Only this screen's cache file triggers work; other screens' files share the
                    // broadcast and are skipped.
                    if ("Podcast31757_cache.dat".equals(filename)) {
                        startCacheCleanup();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE");
                if (null != error && error.length() > 0) {
                    Toast.makeText(Podcast31757.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles the player bar buttons. Next and previous go through the service when it plays this
     * playlist, otherwise they only move the local current index and redraw; play always sends the
     * playlist's current index.
     */
    @Override
    public void onClick(View v) {
        if (null != v) {
            switch (v.getId()) {
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Podcast31757.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (null != playlist) {
                            playlist.next(Playlist.Advance.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Podcast31757.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_repeat:
                    String msg;
                    // A missing playlist or repeat mode counts as OFF. Each tap advances OFF,
                    // ONE_TRACK, ALL_TRACKS and back to OFF, so the first tap from OFF repeats one
                    // track.
                    Playlist.RepeatMode newMode = null != playlist && null != playlist.repeatMode
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (newMode) {
                        case OFF:
                            newMode = Playlist.RepeatMode.ONE_TRACK;
                            msg = getString(R.string.repeating_current_song);
                            break;

                        case ONE_TRACK:
                            newMode = Playlist.RepeatMode.ALL_TRACKS;
                            msg = getString(R.string.repeating_all_songs);
                            break;

                        case ALL_TRACKS:
                            newMode = Playlist.RepeatMode.OFF;
                            msg = getString(R.string.repeat_is_off);
                            break;

                        default:
                            return;
                    }
                    setRepeatMode(newMode, msg);
                    break;

                case R.id.indicator_shuffle:
                    // Toggles against getShuffleMode, so any value other than SEQUENTIAL turns
                    // shuffle off.
                    Playlist.ShuffleMode newShuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                            ? Playlist.ShuffleMode.SHUFFLE
                            : Playlist.ShuffleMode.SEQUENTIAL;
                    String message = newShuffleMode == Playlist.ShuffleMode.SHUFFLE
                            ? getString(R.string.audio_shuffle_is_on)
                            : getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(newShuffleMode, message);
                    break;

                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast31757.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (null != playlist) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Podcast31757.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.play:
                    if (null != audioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Podcast31757.this, audioService.getClass());
                        // Without a playlist the index sent is 0; with one it is the playlist's
                        // current index, which can be -1 when nothing is selected.
                        serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                        startService(serviceIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast31757");
                    }
                    break;

                case R.id.pause:
                    if (null != audioService) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Podcast31757.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (null != audioService) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Podcast31757.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
            }
        }
    }

    /**
     * Shared by setRepeatMode and setShuffleMode; created on first use.
     */
    private Toast toast = null;

    /**
     * Stays -1 if no display is returned; onCreate records the display rotation into it.
     */
    private int displayRotation = -1;

    /**
     * Below API level 23 (Build.VERSION_CODES.M) there is no runtime check and the result is true;
     * from 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Created while the activity is constructed, so posted runnables run on that thread;
     * showTrackInfo and the info lookup post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service position to the seek bar and time text, then reschedules itself 1000 ms
     * later only while the service is playing, so updates stop on their own after pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only with a bound service, a playlist, and the service's playlist judged the same by
     * isSamePlaylist.
     */
    private boolean isPlayingPlaylist() {
        return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks the view up lazily and tolerates a layout without it.
     */
    private void setTimeCurrentText(String text) {
        if (null == timeCurrentView) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (null != timeCurrentView) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Ids for the managed dialogs used by showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
            {
                // The scroll position is saved before the playlist is re-expanded, so setupAdapter
                // can restore it when the expanded list arrives.
                savePosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast31757");
                Analytics.trackEvent("Podcast", "Refresh", null);
                handled = true;
            } break;

            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
            } break;

            // Opens the episode screen on the current track only when the service plays this
            // playlist and an index is selected; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
            {
                Intent intent = null;
                if (null != playlist && null != audioService) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isPlayingPlaylist && currentTrack != -1) {
                        intent = new Intent(this, Podcast31757_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast31757_PlaylistManager.setPlaylist(playlist);
                    }
                }
                if (null != intent) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
            } break;

            case R.id.stop:
                if (null != audioService) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
                handled = true;
            } break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
                handled = true;
            } break;

            // The repeat items are handled only when a playlist exists; without one handled stays
            // false and the pick goes to the parent class.
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String shareText = "";
                // When the service is active the text comes from its now-playing text and current
                // uri. Example: text "Ep 3" and uri u give the listening_to text for "Ep 3", a
                // space, then u; text equal to R.string.no_track is left out, leaving only the
                // uri.
                if (null != audioService && audioService.isActive()) {
                    String text = audioService.getNowPlayingText();
                    if (null != text && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                // If neither source gave text, the share falls back to the listening_to text with
                // this screen's name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getActivityName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(MIME_TYPE_TEXT);
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
            } break;

            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Takes the mode from the playlist first, then from the bound service, and uses SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (null == shuffleMode) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31757_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared helper with the "material"
        // key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Starts a fresh load of the episode list. An empty playlist shell with this screen's id,
     * manual load mode, current shuffle mode and repeat OFF goes into the manager's static holder,
     * then the manager service gets the EXPAND action with the resource arrays for files, titles,
     * descriptions and types and a save-after-expanding flag. The result returns as a
     * PLAYLIST_EXPANDED or ERROR broadcast, both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast31757_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast31757/podcast_playlist_794002_295341_31757";
        expander.loadMode = Playlist.LoadMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.mivorio.dev295341.app794002.Podcast31757_Episode";

        // The shell is placed in the manager's static holder before the service is started.
        Podcast31757_PlaylistManager.setPlaylist(expander.build());

        // source of playlist
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31757_track_files);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31757_track_titles);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31757_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31757_track_types);
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", "Podcast31757_playlist.json");
        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu; before that the request is
     * remembered in progressWhenReady and replayed when the menu is built.
     */
    private void startProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the remembered request too, so a menu built later does not restart the spinner.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Decodes entries built in onCreateItemContextMenu: the group id selects the action and the
     * item id is the playlist position. An item id of -1 and unknown groups go to the parent
     * class; every handled group returns true even when its conditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: /* ringtone */
                if (ringtoneAllowed) {
                    // When system settings may be written, the storage permission step follows;
                    // otherwise the write-settings screen is requested first and onActivityResult
                    // continues with the same code and position.
                    if (canWriteSettings()) {
                        requestSetTone(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;

            case 2: /* notification */
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetTone(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;

            case 3: /* alarm */
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetTone(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;

            case 4: /* share */
                if (shareEnabled) {
                    if (null != playlist) {
                        // The position comes from the menu, so it is assumed valid for the
                        // playlist at the time of selection.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (null != audioItem) {
                            String shareText = buildTrackLabel(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getActivityName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType(MIME_TYPE_TEXT);
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Podcast31757.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Podcast31757.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;

            case 6: /* show track info */
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (null != audioItem) {
                        boolean streaming = audioItem.type.isLiveStream();
                        // The item is stored before showDialog because onPrepareDialog reads
                        // pendingItem to start the lookup.
                        pendingItem = audioItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                //  download and play
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (null != audioItem && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (null != audioCacheService) {
                            // With the bound service the download is started directly; otherwise
                            // an intent starts the cache service. The last argument matches the
                            // AUTOPLAY extra of the intent path, so the cache receiver later plays
                            // the item.
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast31757");
                    }
                }
                break;

            case 12:
                //  download
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (null != audioItem && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (null != audioCacheService) {
                            // Same as download-and-play but with autoplay off, so the file is only
                            // cached.
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev295341.app794002.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                //  cancel download
                if (null != playlist && null != audioCacheService) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (null != audioItem) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:    //  stream
            case 15:    //  play
                // Stream and play share one path; whether the item streams or plays from cache is
                // left to the service, which gets setUseCache(true) in playTrack.
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast31757");
                break;

            case 16:
                //  pause
                if (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                //  stop
                if (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                //  rewind
                if (null != audioService && null != playlist) {
                    boolean changed = false;
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For the current track the player is seeked to 0 and the stored resume value
                    // reset; for any other row only the stored value is reset. The list is redrawn
                    // when either happened.
                    if (isPlayingPlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (null != audioCacheService) {
                            audioCacheService.setSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (null != audioCacheService) {
                        audioCacheService.setSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                //  delete
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (null != audioItem) {
                        if (null != audioCacheService) {
                            // With the bound service the file is deleted directly; otherwise a
                            // DELETE intent starts the cache service, and the DELETED broadcast
                            // later shows the toast.
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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
     * Yields "podcast_event": the lower-cased "Podcast" followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * On connect the cache switches to this screen's own cache file before anything reads it, the
     * audio service is told to use the cache if it plays this playlist, the adapter gets the cache
     * as its data source, and a cleanup pass starts. On disconnect all cache references are
     * cleared and the adapter is detached.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; its serviceReference supplies the service
            // object.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCacheFile("Podcast31757_cache.dat");
            if (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setCacheDataSource(audioCacheService);
            }
            startCacheCleanup();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
            audioCacheService = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setCacheDataSource(null);
            }
        }
    };

    /**
     * Background pass over the playlist that reconciles each cache entry with the file on disk and
     * with what the service is playing, returning Boolean true when any entry changed.
     * onPostExecute redraws only if not cancelled, so a replaced task cannot redraw with stale
     * results.
     */
    final class CacheCleanupTask extends AsyncTask {
        public CacheCleanupTask() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && null != recyclerView) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;

            // The fields are read once into locals, so a playlist swap or service disconnect
            // during the pass does not change the objects the loop works on.
            Playlist currentPlaylist = playlist;
            AudioService audioService = Podcast31757.this.audioService;
            AudioCacheService audioCacheService = Podcast31757.this.audioCacheService;

            if (null != currentPlaylist && null != audioCacheService) {
                // Files are only checked for presence when storage is readable, and queued
                // downloads only resume when storage is available.
                boolean autoDeleteAllowed = StorageUtils.isExternalStorageReadable();
                boolean autoDownloadAllowed = StorageUtils.isExternalStorageAvailable();

                if (null != audioService) {
                    boolean isPlayingPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty(), and
                    // the later checks also require isPlayingPlaylist, so no entry is marked as
                    // playing.
                    AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    // isCancelled is checked on every item, so cancel(true) from startCacheCleanup
                    // or onStop ends the pass early.
                    for (int playlistIndex = 0, count = currentPlaylist.size(); playlistIndex < count && !isCancelled(); playlistIndex++) {
                        AudioItem item = currentPlaylist.getItem(playlistIndex);
                        if (null != item) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // A downloaded entry keeps its file flag only when the storage is readable
                                // and its file is still on disk. Otherwise the flag is cleared and the
                                // list is flagged for redraw.
                                boolean keep = false;
                                if (cacheItem.downloaded) {
                                    if (autoDeleteAllowed && cachedFileExists(uri)) {
                                        keep = true;
                                    }
                                    if (!keep) {
                                        audioCacheService.setHasFile(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries resume downloading when storage is available and
                                // the item is remote and not live, with autoplay off.
                                if (autoDownloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrentItem)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item is marked STREAMING or PLAYING from the service
                            // while it plays, or PAUSED while paused; a stopped service leaves the
                            // mark as the checks above set it.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only downloaded entries are unflagged, under the same
                    // keep rule as above. Status fields are left alone because there is no player
                    // state to compare against.
                    for (int playlistIndex = 0, count = currentPlaylist.size(); playlistIndex < count && !isCancelled(); playlistIndex++) {
                        AudioItem item = currentPlaylist.getItem(playlistIndex);
                        if (null != item) {
                            String uri = item.uri;
                            if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).downloaded
                                    && !(autoDeleteAllowed && cachedFileExists(uri))) {
                                audioCacheService.setHasFile(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Called when the cache service connects, when the audio service connects, and when this
     * screen's cache file finishes loading. Each call cancels the previous task and starts a new
     * one, which onStop cancels.
     */
    private void startCacheCleanup() {
        if (null != cleanupTask) {
            // cancel(true) makes the older task stop at its next loop check and skip its redraw,
            // so only the newest pass updates the list.
            cleanupTask.cancel(true);
        }
        cleanupTask = new CacheCleanupTask();
        if (null != cleanupTask) {
            cleanupTask.execute(new Void[0]);
        }
    }

    /**
     * On connect, if the service has no playlist or an empty one it gets this screen's playlist;
     * if it already plays the same playlist, this screen adopts the service's instance so index
     * and state are shared and the adapter shows it. A different non-empty playlist is left
     * untouched. A cleanup pass follows, and the options menu is rebuilt so the
     * go-to-current-track item reflects the new service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            audioBound = true;

            if (null != playlist && null != audioService) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (null == currentPlaylist || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // After this line the field and the service hold the same object, so later
                        // index changes in either are seen by both.
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                startCacheCleanup();
                // needsRefresh asks for the first track to be played once; it is cleared after use
                // so later reconnects do not restart playback.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    /**
     * When true, the first of audioConnection or setupAdapter to run with a service plays track 0;
     * onCreate sets it false.
     */
    private boolean needsRefresh;
    /**
     * Request code for the write-settings screen opened by requestWriteSettings.
     */
    private final static int REQ_CODE_PERMISSION_FROM_SETTINGS = 50;

    /**
     * Return from the write-settings screen: if writing is now allowed and a request is pending,
     * the tone flow resumes at the storage permission step; if not, the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQ_CODE_PERMISSION_FROM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionAction != -1) {
                    requestSetTone(pendingRequestCode, pendingPermissionAction);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionAction = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1, 2 and 3 are the ones requestSetTone uses; on a grant the sound is set for the
     * stored position. Denials, empty results and other codes end the request, because the pending
     * values are cleared after the switch in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionAction = -1;
    }

    /**
     * Binds the audio and cache services and registers the four receivers. Each step is guarded by
     * its flag or null check, so calling onStart again before onStop does not bind or register
     * twice; onStop reverses every step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayMode(this);

        startAudioService();

        if (!cacheBound) {
            if (!cacheBinding) {
                cacheBinding = true;

                Intent serviceIntent = new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null, this, AudioCacheService.class);
                bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (null == audioCacheReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app794002.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (null != audioCacheReceiver) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }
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

        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app794002.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (null == playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Binds with the START action and the player type extra; the binding flag blocks another bind
     * while one is pending, and audioConnection sets audioBound when it completes.
     */
    private void startAudioService() {
        if (!audioBound) {
            if (!audioBinding) {
                audioBinding = true;

                Intent intent = new Intent("com.mivorio.dev295341.app794002.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev295341.app794002.extra.PLAYER_TYPE", 2);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private static final String MIME_TYPE_TEXT = "text/plain";

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cleanup task,
     * unbinds both services if bound or still binding, detaches the cache from the adapter,
     * unregisters all receivers and drops cached views, then stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast31757_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (null != cleanupTask) {
            cleanupTask.cancel(true);
            cleanupTask = null;
        }
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        // The adapter loses its cache source before the cache service is unbound, so rows do not
        // query a released service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) {
            adapter.setCacheDataSource(null);
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (null != audioCacheReceiver) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (null != audioServiceReceiver) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopProgress();
    }

    /**
     * Puts the playlist into the manager's static holder and sends a SAVE intent naming the
     * playlist file; a PLAYLIST_SAVED or ERROR broadcast follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager.action.SAVE", null, this, Podcast31757_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", "Podcast31757_playlist.json");
        Podcast31757_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the info lookup keeps its listener from posting dialog work after the
        // activity is gone.
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Text shown by the track info dialog. showTrackInfo fills them, onPrepareDialog shows each
     * one and hides empty ones, and they are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Stores the first fully visible row, 0 when none is fully visible, in this activity's
     * preferences, plus the playlist's state name and current index; setupAdapter scrolls back to
     * listIndex.
     */
    private void savePosition() {
        if (null != layoutManager) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listIndex);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Besides the dialog text, the pending item is saved so a recreated screen knows a lookup was
     * in progress, and the dialog's live scroll offset is taken from its scroll view while it is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != pendingItem) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here means the list position survives even when the screen is destroyed without
        // onStop running normally.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the interstitial state is reset when the user comes back to
        // the screen.
        if (playlistExpandable) {
            AdLoader.resetInterstitial();
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list, restores saved dialog and menu state, then obtains the playlist. If the
     * manager is not loading, an expandable playlist is loaded from its file through the manager,
     * and any other playlist is built at once from resource arrays and shown. If the manager is
     * already busy, the screen waits for its broadcast and only shows the spinner when expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast31757_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getActivityIndex(this, getClass().getName());
        }

        boolean trackInfoActive = false;
        if (null != savedInstanceState) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was running, which counts as active track info
            // for the cache age below.
            if (null != pendingItem) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsRefresh = false;

        if (!Podcast31757_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast31757_track_types, R.array.Podcast31757_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 24*60*60*1000 = 86,400,000 ms, one day, in normal use; when
                // track info was showing or a lookup was pending it is sent as 0.
                long maxAgeMillis = !showingTrackInfo && !trackInfoActive ? 24*60*60*1000L : 0L;

                Intent serviceIntent = new Intent("com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager.action.LOAD", null, this
                        , Podcast31757_PlaylistManager.class);
                serviceIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.FILENAME", "Podcast31757_playlist.json");
                serviceIntent.putExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(serviceIntent);

            } else {
                //  Create local playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast31757/podcast_playlist_794002_295341_31757";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Podcast31757_track_files
                        , R.array.Podcast31757_track_titles
                        , R.array.Podcast31757_track_descriptions
                        , R.array.Podcast31757_track_types);
                withTracks.loadMode = Playlist.LoadMode.MANUAL;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.activityClassName = "com.mivorio.dev295341.app794002.Podcast31757_Episode";
                // A resource-built playlist uses manual loading, the current shuffle mode and
                // repeat OFF, and names the episode screen as its activity.
                playlist = withTracks.build();

                setupAdapter();
            }

        } else {
            // With no saved state, the expandable flag and refresh action are recomputed; with
            // saved state the restored values are kept.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast31757_track_types, R.array.Podcast31757_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast31757_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates the adapter on the first call with this activity as click and context-menu listener;
     * later calls give the existing adapter the new playlist and, if bound, the cache. It then
     * scrolls to the saved row and, when needsRefresh is set and the service is bound, may play
     * the first track.
     */
    private void setupAdapter() {
        if (null == recyclerView) {
            return;
        }
        if (null == recyclerView.getAdapter()) {
            PlaylistAdapter adapter = new PlaylistAdapter(Podcast31757.this
                    , this
                    , this
                    , playlist
                    , audioCacheService
                    , R.layout.podcast_list_row_podcast31757);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
                if (null != audioCacheService) {
                    adapter.setCacheDataSource(audioCacheService);
                }
            }
        }

        int listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            listIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (needsRefresh && null != playlist && null != audioService) {
            boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so the first track plays when the service is stopped, or
            // when it is paused on another playlist; a service paused on this playlist is left
            // alone.
            if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist) {
                playTrack(0);
            }
            needsRefresh = false;
        }
    }

    /**
     * The go-to-current-track item is visible only while the service plays this playlist and a
     * track is selected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.goto_current_track);
        if (null != item) {
            boolean isEnabled = false;
            if (null != playlist && null != audioService) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isPlayingPlaylist && currentTrack != -1) {
                    isEnabled = true;
                }
            }
            item.setVisible(isEnabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                // When share is visible it is always shown as an action with the share icon.
                int flags = MenuItem.SHOW_AS_ACTION_ALWAYS;
                item.setShowAsAction(flags);

                if (null != item) {
                    flags = MenuItem.SHOW_AS_ACTION_ALWAYS;
                    item.setShowAsAction(flags);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for an expandable playlist, and a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            // Indeterminate progress while the lookup runs; cancelling it cancels the task, clears
            // the pending item and removes the dialog only when a task exists.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For track info it fills the view; for the progress
     * dialog it starts the lookup that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && null != trackInfoView) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != textView) {
                        String titleText;
                        // An empty or missing title is shown as the track_has_no_title text.
                        if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        textView.setText(titleText);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows its heading, divider line and text together, or
                    // hides all three when the value is null or empty.
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != headingView) headingView.setVisibility(View.VISIBLE);
                        if (null != lineView) lineView.setVisibility(View.VISIBLE);
                        if (null != textView) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != headingView) headingView.setVisibility(View.GONE);
                        if (null != lineView) lineView.setVisibility(View.GONE);
                        if (null != textView) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != headingView) headingView.setVisibility(View.VISIBLE);
                        if (null != lineView) lineView.setVisibility(View.VISIBLE);
                        if (null != textView) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != headingView) headingView.setVisibility(View.GONE);
                        if (null != lineView) lineView.setVisibility(View.GONE);
                        if (null != textView) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != headingView) headingView.setVisibility(View.VISIBLE);
                        if (null != lineView) lineView.setVisibility(View.VISIBLE);
                        if (null != textView) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != headingView) headingView.setVisibility(View.GONE);
                        if (null != lineView) lineView.setVisibility(View.GONE);
                        if (null != textView) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != headingView) headingView.setVisibility(View.VISIBLE);
                        if (null != lineView) lineView.setVisibility(View.VISIBLE);
                        if (null != textView) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != headingView) headingView.setVisibility(View.GONE);
                        if (null != lineView) lineView.setVisibility(View.GONE);
                        if (null != textView) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != headingView) headingView.setVisibility(View.VISIBLE);
                        if (null != lineView) lineView.setVisibility(View.VISIBLE);
                        if (null != textView) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // The scroll is posted so it runs after the view is laid out; a
                                // scroll applied before layout would be lost.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != headingView) headingView.setVisibility(View.GONE);
                        if (null != lineView) lineView.setVisibility(View.GONE);
                        if (null != textView) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (null != item) {
                    // Live streams use StreamInfoTask unless the uri is the last one that failed,
                    // which goes straight to a title-only result. The error callback records the
                    // uri so the next request skips the lookup.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingItem = item;
                            InfoTask.Listener listener = new InfoTask.Listener() {
                                @Override
                                public void onResult(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    lastBad7Html = item.uri;
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        InfoTask.Listener listener = new InfoTask.Listener() {
                            @Override
                            public void onResult(DownloadResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                showTrackInfo(item, DownloadResult.empty());
                            }
                        };
                        // Non-live items use AssetInfoTask for bundled assets and HtmlInfoTask
                        // otherwise; both errors fall back to a title-only result.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String audioFolder = playlist.audioFolder;
                                // A non-empty audio folder is joined with a slash: folder "audio"
                                // and uri "ep1.mp3" open "audio/ep1.mp3"; a null or empty folder
                                // opens the uri alone.
                                String path = null != audioFolder && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (null != handler) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            HtmlInfoTask htmlTask = new HtmlInfoTask(listener);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item the progress dialog is removed through the handler
                    // and an error event is logged.
                    if (null != handler) {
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
        }

    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // -1 is treated as no colour, leaving the previous toolbar colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev295341.app794002.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev295341.app794002.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED swaps in the loaded playlist, reattaches it to the
     * service, shows it and saves it; NOT_LOADED starts an expansion; EXPANDED does the same swap
     * without saving and stops the spinner. Only an ERROR_EXPANDING status stops the spinner among
     * the errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed from the old playlist before it is replaced: true when the service is
                // bound and has no playlist or the same one, in which case the new list is handed
                // to the service afterwards.
                boolean autoPlay = (null != audioService) && ((null == audioService.getPlaylist())
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast31757_PlaylistManager.getPlaylist();
                if (null != newPlaylist) {
                    // Repeat and shuffle keep the current selection.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    setupAdapter();
                    // Only the loaded path saves here; expansion was started with a
                    // save-after-expanding flag.
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

            } else if ("com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = (null != audioService) && ((null == audioService.getPlaylist())
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast31757_PlaylistManager.getPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    setupAdapter();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopProgress();

            } else if ("com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev295341.app794002.Podcast31757.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev295341.app794002.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

}
