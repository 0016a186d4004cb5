/*
 * Plays a playlist with one MediaPlayer at a time. onStartCommand maps the actions to play, pause,
 * stop, next and previous. play builds a new player for each track and prepares it asynchronously,
 * and onPrepared, onCompletion and onError carry playback on from there. Each state change is
 * stored here and in the playlist, then broadcast. While useCache is set and the AudioCacheService
 * bound in onCreate is connected, each step also writes the item's status and position into that
 * cache. Bound screens call setPlaylist and setUseCache directly.
 */
package com.mivorio.dev295341.app794002;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.mivorio.dev295341.app794002.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist the podcast screens hand over: the downloaded copy when the audio cache has one,
 * else the stream. Started with the actions below and bound by the screens; it tells them what happens by
 * broadcasts (category DEFAULT).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public static final String ACTION_START = "com.mivorio.dev295341.app794002.audio.action.START";
    public static final String ACTION_PLAY = "com.mivorio.dev295341.app794002.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev295341.app794002.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev295341.app794002.audio.action.STOP";
    public static final String ACTION_NEXT = "com.mivorio.dev295341.app794002.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.mivorio.dev295341.app794002.audio.action.PREVIOUS";
    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev295341.app794002.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev295341.app794002.extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_TO = "com.mivorio.dev295341.app794002.extra.SEEK_TO";
    public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev295341.app794002.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED =
            "com.mivorio.dev295341.app794002.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev295341.app794002.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.mivorio.dev295341.app794002.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev295341.app794002.broadcast.ERROR";
    public static final String EXTRA_STATE = "com.mivorio.dev295341.app794002.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev295341.app794002.extra.CURRENT_ITEM";
    public static final String EXTRA_FILE = "com.mivorio.dev295341.app794002.extra.FILE";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev295341.app794002.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev295341.app794002.extra.ERROR_MESSAGE";

    /** Written 2 by the podcast screens before they hand a playlist over; echoed in STATE_CHANGED. */
    public int playerType;
    /** Index in the playlist of the loaded track, -1 when none. */
    public int currentTrackIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    /**
     * Set only through setPlaylist. Until one is set, PLAY does nothing and NEXT and PREVIOUS are
     * ignored.
     */
    private Playlist playlist;
    private boolean useCache;
    /**
     * Starts as an empty item and keeps the last loaded item after stop, so its title and uri stay
     * readable.
     */
    private AudioItem currentItem = AudioItem.empty();
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release. getPosition, getDuration and seekTo check
     * it because a MediaPlayer may not be queried or sought before it is prepared.
     */
    private boolean prepared;
    /**
     * true for an asset, a device file or a downloaded copy, false for the network;
     * setCacheStatus, isStreaming and isPlayingLocalFile read it.
     */
    private boolean localSource;
    /**
     * Milliseconds to seek to once preparation finishes; set by play, and by seekTo while not
     * prepared.
     */
    private int startPosition;
    /**
     * null until the bind connects and again after a disconnect; every use goes through
     * isCacheInUse or a null test.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE starts the cache service if it is not running. The connection arrives
        // later, so a track started before then plays with no cache lookup.
        bindService(new Intent("com.mivorio.dev295341.app794002.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        cacheService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so nothing happens; START_NOT_STICKY asks the system
        // not to restart the service after a kill.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // Example: PLAY with no index while the playlist's current index is 3 plays track 3.
            // With no current index (-1), or with no playlist, it starts at 0.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist == null ? -1 : playlist.getCurrentIndex());
            if (index == -1) {
                index = 0;
            }
            if (playlist != null && playlist.isValidIndex(index)) {
                // The player type changes only when the extra is present, so a PLAY without it
                // keeps the earlier type.
                if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
                    playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
                }
                play(index, intent.getIntExtra(EXTRA_SEEK_TO, 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // Nothing happens when the playlist reports there is no next track.
            if (playlist.next(Playlist.Advance.MANUAL)) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            if (playlist.previous()) {
                play(playlist.getCurrentIndex(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    private void play(int index, int position) {
        // Resume path: when the same track is loaded and paused or playing, the player is
        // restarted, seeking first if a position was given, without being rebuilt. A track still
        // Preparing falls through and is rebuilt.
        if (player != null && index == currentTrackIndex
                && (state == PlaybackState.Paused || state == PlaybackState.Playing)) {
            if (position > 0) {
                seekTo(position);
            }
            player.start();
            setState(PlaybackState.Playing);
            setCacheStatus();
            return;
        }
        // Before the track is switched, the outgoing item's position is saved as STOPPED;
        // getPosition gives -1 if that player never prepared.
        if (player != null && isCacheInUse()) {
            cacheService.setSizeAndStatus(currentItem.uri, getPosition(), CacheStatus.STOPPED);
        }
        releasePlayer();
        // The playlist's index is moved before the item is read, so later NEXT and PREVIOUS start
        // from this track. TRACK_CHANGED goes out only when the index actually changes.
        playlist.setCurrentIndex(index);
        if (currentTrackIndex != index) {
            currentTrackIndex = index;
            broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        }
        currentItem = playlist.getItem(index);
        startPosition = position;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            openDataSource(currentItem);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Opening errors take the same path as player errors: release, ERROR broadcast, cache
            // status ERROR and state Stopped. Preparing is never set in that case.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        // Set after prepareAsync returns; onPrepared or onError arrives later through the
        // listeners set above.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
    }

    /** Bundled asset, device file or downloaded copy: a local source; otherwise the network. */
    private void openDataSource(AudioItem item) throws IOException {
        // Assumed local; only the network branch clears it.
        localSource = true;
        if (item.isAsset()) {
            String folder = playlist.audioFolder;
            // Example: with audioFolder "audio" and uri ep1.mp3, the asset opened is
            // audio/ep1.mp3; an empty folder opens ep1.mp3 at the asset root. MediaPlayer allows
            // the descriptor to be closed as soon as setDataSource returns.
            AssetFileDescriptor fd = getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
        } else if (item.isLocalFile()) {
            player.setDataSource(item.uri);
        } else if (item.isRemote() && cacheService != null && cacheService.hasFile(item.uri)
                && new File(cacheService.getLocalPath(item.uri)).exists()) {
            player.setDataSource(cacheService.getLocalPath(item.uri));
        } else {
            localSource = false;
            player.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek comes before start, so a resumed track does not play its opening first.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
        setCacheStatus();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (isCacheInUse()) {
            // A finished track has its saved position reset to 0, so it starts from the beginning
            // next time.
            cacheService.setSizeAndStatus(currentItem.uri, 0, CacheStatus.STOPPED);
        }
        releasePlayer();
        // When the playlist reports no next track, playback stops and the service stops itself.
        if (playlist != null && playlist.next(Playlist.Advance.AUTOMATIC)) {
            play(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.unable_to_play, currentItem.title)));
        if (isCacheInUse()) {
            cacheService.setStatus(currentItem.uri, CacheStatus.ERROR);
        }
        setState(PlaybackState.Stopped);
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // afterwards.
        return true;
    }

    private void pause() {
        // Pause applies only while playing; during Preparing it is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            int position = getPosition();
            broadcastPosition(position);
            if (isCacheInUse()) {
                cacheService.setSizeAndStatus(currentItem.uri, position, CacheStatus.PAUSED);
            }
        }
    }

    private void stop() {
        if (player != null) {
            int position = getPosition();
            broadcastPosition(position);
            if (isCacheInUse()) {
                cacheService.setSizeAndStatus(currentItem.uri, position, CacheStatus.STOPPED);
            }
            releasePlayer();
        }
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        // stopSelf ends the started state only; the service lives on while a screen is still bound
        // to it.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so getPosition and getDuration give -1 after any
        // release.
        prepared = false;
    }

    private boolean isCacheInUse() {
        return useCache && cacheService != null;
    }

    /** Playback started: STREAMING from the network, PLAYING from a local source. */
    private void setCacheStatus() {
        if (isCacheInUse()) {
            cacheService.setStatus(currentItem.uri, localSource ? CacheStatus.PLAYING : CacheStatus.STREAMING);
        }
    }

    /** Every change of state also goes to the playlist, where the list rows and the episode screens read it. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        // The current item travels as a parcel, along with the state name and the player type.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, getCurrentItem()));
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_FILE, currentItem.uri)
                .putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void broadcast(Intent intent) {
        // Every broadcast here carries CATEGORY_DEFAULT, while the cache services use
        // CATEGORY_NONE.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist without touching playback. When the new playlist's current item is the loaded track,
     * it takes over the track's index and state.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Example: the loaded track has uri X, and the new playlist's current item is X at index
        // 5. currentTrackIndex becomes 5, and the new playlist takes the current state. A stopped
        // service, or a different item, leaves both unchanged.
        if (playlist != null && isActive() && currentItem.isSameAs(playlist.getCurrentItem())) {
            currentTrackIndex = playlist.getCurrentIndex();
            playlist.state = state;
        }
    }

    /** While true, the cache status and saved position of the current item follow playback. */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /** The loaded or last loaded item; an empty item before anything was played. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** A track is loaded. */
    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    /** Duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return isActive() && !localSource;
    }

    public boolean isPlayingLocalFile() {
        return isActive() && localSource;
    }

    /** Position in ms, -1 when not prepared. */
    public int getPosition() {
        // Also -1 after stop or an error, since prepared is cleared on every release.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when not prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Not prepared yet: the position the pending preparation starts at. */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            // The position is broadcast only after a real seek; before preparation the value is
            // only kept for onPrepared.
            broadcastPosition(ms);
        } else {
            startPosition = ms;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL while no playlist is set.
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public String getNowPlayingText() {
        return isActive() ? currentItem.title : getString(R.string.no_track);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
