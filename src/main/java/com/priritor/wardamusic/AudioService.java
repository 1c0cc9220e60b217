package com.priritor.wardamusic;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist with a MediaPlayer. Clients bind it (START action) to query it and
 * send PLAY, PAUSE, STOP, PREVIOUS and NEXT as started-service intents; every change is reported
 * through local broadcasts.
 */
public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PREFIX = "com.priritor.wardamusic.audio.action.";
    private static final String BROADCAST_PREFIX = "com.priritor.wardamusic.broadcast.";
    private static final String EXTRA_PREFIX = "com.priritor.wardamusic.extra.";
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running service, set in onCreate and cleared in onDestroy; the playlist manager's
     * callbacks reach it through this.
     */
    private static volatile AudioService instance;

    /**
     * Position in ms that the next track starts from, when auto-resume is on; reset once used.
     */
    public int resumePosition;
    private boolean autoResume = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private boolean streaming;
    private int playerType;
    /**
     * Id of the list asked for by a PLAY for a list this service did not hold, and the track to
     * play once it arrives; null when nothing is awaited.
     */
    private String waitingPlaylistId;
    private int waitingTrackIndex = -1;

    /**
     * Called by the playlist manager on its worker thread with a loaded list.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Called by the playlist manager on its worker thread when a list has been expanded.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist list) {
        final AudioService service = instance;
        if (service == null || list == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.onPlaylistArrived(list);
            }
        });
    }

    /**
     * Plays the awaited track when the list is the one a PLAY asked for.
     */
    private void onPlaylistArrived(Playlist list) {
        if (waitingPlaylistId == null || !waitingPlaylistId.equals(list.id)) {
            return;
        }
        final int trackIndex = waitingTrackIndex;
        waitingPlaylistId = null;
        waitingTrackIndex = -1;
        setPlaylist(list);
        play(trackIndex);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);

        if (action.equals(getPlayAction())) {
            final int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // not our list: have the manager load it, play once it is handed over
                final PendingIntent loadIntent =
                        intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    waitingPlaylistId = playlistId;
                    waitingTrackIndex = trackIndex;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        waitingPlaylistId = null;
                    }
                }
            } else {
                waitingPlaylistId = null;
                play(trackIndex);
            }
        } else if (action.equals(getPauseAction())) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPreviousAction())) {
            if (playlist != null && playlist.size() > 0) {
                playIndex(playlist.previous());
            }
        } else if (action.equals(getNextAction())) {
            if (playlist != null && playlist.size() > 0) {
                playIndex(playlist.next(Playlist.AdvanceMode.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Resumes the paused track when it is the one asked for, leaves it alone when it is already
     * preparing or playing, and starts the track at trackIndex (the list's cursor, or the first
     * track, when the index is not valid) otherwise.
     */
    private void play(int trackIndex) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            trackIndex = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (player != null && AudioItem.isSameTrack(playlist.getItem(trackIndex), currentItem)) {
            if (state == PlaybackState.Paused) {
                playlist.setCurrentIndex(trackIndex);
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                return;
            }
        }
        playIndex(trackIndex);
    }

    /**
     * Loads the track at trackIndex into a new player and prepares it; an index that is not
     * valid stops playback.
     */
    private void playIndex(int trackIndex) {
        final AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        final Intent textIntent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);

        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                final String path = folder == null || folder.length() == 0
                        ? item.uri : folder + "/" + item.uri;
                final AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                final String cachedPath = getCachedPath(item.uri);
                streaming = cachedPath == null;
                player.setDataSource(streaming ? item.uri : cachedPath);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * The cached copy's path when the shared cache holds the uri as cached and its file exists,
     * null otherwise.
     */
    private static String getCachedPath(String uri) {
        final AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && uri != null && cache.isCached(uri)) {
            final String path = cache.getFilePath(uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * Stops and reports the current track as not playable. The state goes first, so the error
     * text stays in the client's title.
     */
    private void fail() {
        stop();
        final Intent errorIntent = new Intent(BROADCAST_PREFIX + "ERROR");
        errorIntent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.error_playing_track, getNowPlayingText()));
        broadcast(errorIntent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        if (autoResume && resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        resumePosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Moves on as the list's repeat and shuffle modes say; stops when the list has ended.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist == null) {
            stop();
            return;
        }
        playIndex(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        final Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * The track last loaded into the player; null before the first one.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Playback position in ms; -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Track length in ms; -1 when no track is prepared or the length is not known.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPrepared() {
        return prepared;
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

    /**
     * True while the loaded track is played from its remote uri, not from the assets or the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Seeks the prepared track and broadcasts POSITION_CHANGED.
     */
    public void seekTo(int position) {
        if (!prepared) {
            return;
        }
        player.seekTo(position);
        final Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
        broadcast(intent);
    }

    /**
     * Whether a starting track seeks to resumePosition.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null
                ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list as the one to play; the track being played goes on, and the list gets the
     * current state.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * The current track's title, or its uri when it has none; empty without a track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
