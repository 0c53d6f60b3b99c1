/*
 * A foreground Service that owns one ManagedMediaPlayer and plays the Playlist a bound screen
 * passes in. onStartCommand routes the PLAY, PAUSE, STOP, NEXT, PREVIOUS and REWIND intents to the
 * handle methods. load picks the track's source and prepares it asynchronously, and the player
 * callbacks (onPrepared, onCompletion, onError) carry playback on from there. Every state change
 * goes through setPlaybackState, which copies the state into the playlist, mirrors it into the
 * cache service when enabled and broadcasts it, while position updates go out once a second during
 * play. The queue is saved on load, pause and stop, and restored in onCreate.
 */
package com.valmelio.indo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of the playlist that a screen hands over after binding: a bundled asset, a
 * file downloaded by AudioCacheService, or the stream. Screens drive it with PLAY, PAUSE, STOP,
 * next and previous intents and follow it through its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from load until onPrepared. Stopped is the initial state and the one that
     * handleStop and fail leave behind.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Records whether a focus request was granted; playback does not wait for it.
     */
    public enum FocusState { NoFocus, Focused }

    private static final String TAG = "AudioService";
    private static final String EXTRA_PLAYER_TYPE = "com.valmelio.indo.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.valmelio.indo.extra.TRACK_INDEX";
    /**
     * The private file that saveQueue writes and that restoreQueue reads back when a new instance
     * is created.
     */
    private static final String QUEUE_FILE = "audio_service_queue.json";
    /**
     * The notification channel used on Android O and later; it is created again on every
     * notification update.
     */
    private static final String CHANNEL_ID = "playback";
    private static final long POSITION_INTERVAL_MS = 1000;

    /** The kind of screen the playlist came from: 0 bundled tracks, 2 podcasts. */
    int playerType;
    /**
     * Assigned only in setPlaybackState, which keeps the playlist's copy, the cache status and the
     * STATE_CHANGED broadcast in step.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /** Index in the playlist of the track the player holds; -1 for none. */
    int currentTrackIndex = -1;
    /**
     * Created on the first load, then reset and reused for every later track; released only in
     * onDestroy.
     */
    ManagedMediaPlayer player;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper focusHelper;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    /**
     * Bound to the main looper, so positionUpdate runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * streaming and fromCache describe the current track's source: load sets them and handleStop
     * clears them.
     */
    private boolean streaming;
    private boolean fromCache;
    /** Where the track being prepared starts, in ms; -1 for the beginning. */
    private int startPosition = -1;
    /**
     * Off by default; it gates both updateCacheState and savePosition.
     */
    private boolean updateCacheStatus;
    /** Tells which tracks are downloaded, and where. */
    private AudioCacheService audioCacheService;

    /**
     * The cache service arrives asynchronously after onCreate binds it. Until then, load treats no
     * track as downloaded and streams it.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a ServiceBinder is accepted; any other binder leaves audioCacheService null.
            if (service instanceof ServiceBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder<?>) service).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    /**
     * Reschedules itself only while Playing, so the chain ends on its own at the first run after
     * playback leaves that state.
     */
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper();
        // BIND_AUTO_CREATE starts the cache service if it is not running; it stays bound for this
        // service's whole life and is unbound in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Restored before any screen can bind, so the first screen to call getPlaylist sees the
        // last saved queue.
        restoreQueue();
    }

    /** Every bind intent gets the same binder, whatever its action. */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart may deliver a null intent. A null intent, like any unknown
        // action, only returns the start mode.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                handlePlay(intent);
            } else if (getPauseAction().equals(action)) {
                handlePause(true);
            } else if (getStopAction().equals(action)) {
                handleStop();
            } else if (getNextAction().equals(action)) {
                handleSkip();
            } else if (getPreviousAction().equals(action)) {
                handlePrevious();
            } else if (getRewindAction().equals(action)) {
                handleRewind();
            }
        }
        return getStartMode();
    }

    @Override
    public void onDestroy() {
        // Position updates stop before the player is released and nulled, so no queued update
        // reads a released player.
        handler.removeCallbacks(positionUpdate);
        if (player != null) {
            player.release();
            player = null;
        }
        focusHelper.abandonFocus();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    // ---- what the screens use

    /** Keeps the given instance, so the screen and the service share its index and state. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The index is recomputed from the track the player holds, so it refers to the new
        // playlist and not the old one. With no playlist or no track it is -1.
        currentTrackIndex = (playlist != null && currentItem != null) ? playlist.indexOf(currentItem) : -1;
        if (playlist != null) {
            // The new playlist takes the service's state, not the other way round.
            playlist.playbackState = playbackState;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track the player holds; the empty item when there is none. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** Seeks now when the player allows it, else the track being prepared starts there. */
    public void seekTo(int position) {
        // While preparation is still running, the position is kept and applied in onPrepared,
        // which ignores positions of 0 or less.
        if (player != null && player.canPerform(ManagedMediaPlayer.Operation.SEEK_TO)) {
            player.seekTo(position);
        } else {
            startPosition = position;
        }
        // The requested position is broadcast at once, even when the seek is deferred.
        broadcastPosition(position);
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True while a prepared track is playing or paused: its duration and title are known. */
    public boolean isPrepared() {
        // Preparing and Stopped are left out because the player then has no valid position or
        // duration to report.
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    /** Position in ms; -1 when no track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms; -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** The current track is played from its remote address. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The current track is played from its downloaded copy. */
    public boolean isPlayingFromCache() {
        return fromCache;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** The current title, or the no-track text when nothing is loaded. */
    public String getNowPlayingText() {
        // A Stopped service reports no_track even though currentItem still holds the last track.
        return (currentItem != null && playbackState != PlaybackState.Stopped) ? getCurrentTitle() : getString(R.string.no_track);
    }

    public String getPlayAction() {
        return "com.valmelio.indo.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.valmelio.indo.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.valmelio.indo.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.valmelio.indo.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.valmelio.indo.audio.action.PREVIOUS";
    }

    /** Restarts the current track. */
    public String getRewindAction() {
        return "com.valmelio.indo.audio.action.REWIND";
    }

    /**
     * Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether the download cache is kept up to date with the player: the current track's playback
     * state (STREAMING or PLAYING, PAUSED, STOPPED), which the screens show, and a paused track's
     * position as its resume point.
     */
    public void setUpdateCacheStatus(boolean updateCacheStatus) {
        this.updateCacheStatus = updateCacheStatus;
    }

    // ---- intents

    /**
     * Plays the playlist's track at TRACK_INDEX (the current one without it), from SEEK_TO when
     * given. The track already loaded resumes if paused and otherwise goes on as it is.
     */
    void handlePlay(Intent intent) {
        // PLAYER_TYPE is updated only when the extra is present, so a plain PLAY keeps the type
        // set earlier.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Example: with a current index of 2 and no TRACK_INDEX, track 2 plays. When getItem
        // returns null for the index, the failure is broadcast as an error.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Focus is requested on every play. A denial does not stop playback, and the request is
        // skipped when focus is already held.
        requestAudioFocus();
        // The playlist's index moves before the same-track check, so both branches leave it at the
        // requested track.
        playlist.setCurrentIndex(index);
        // The same track while Preparing, Playing or Paused is not reloaded: a paused track
        // resumes at its position, and the other states carry on untouched.
        if (item.isSameAs(currentItem) && playbackState != PlaybackState.Stopped) {
            currentTrackIndex = index;
            if (playbackState == PlaybackState.Paused) {
                setPlaybackState(PlaybackState.Playing);
                updateNotification(playingText());
                notifyPlaybackStarted();
            }
            return;
        }
        // Every other case, including the same track after a stop, reloads the track and starts it
        // from SEEK_TO or from the beginning.
        load(index, intent.getIntExtra("com.valmelio.indo.extra.SEEK_TO", -1));
    }

    /** Pauses a playing track; with savePosition its position is kept as the resume point. */
    void handlePause(boolean savePosition) {
        // Only a Playing player that accepts PAUSE is paused; in any other state the call returns
        // silently.
        if (playbackState != PlaybackState.Playing || !player.canPerform(ManagedMediaPlayer.Operation.PAUSE)) {
            return;
        }
        player.pause();
        handler.removeCallbacks(positionUpdate);
        setPlaybackState(PlaybackState.Paused);
        // Read after pause, so the broadcast and the saved resume point both hold the position
        // where playback actually halted.
        int position = player.getCurrentPosition();
        broadcastPosition(position);
        if (savePosition) {
            savePosition(currentItem.uri, position);
        }
        // Passing false leaves the notification up while the service leaves the foreground.
        stopForeground(false);
        onPaused();
    }

    void handleStop() {
        handler.removeCallbacks(positionUpdate);
        if (player != null) {
            // reset rather than release, so the next load reuses the same player object.
            player.reset();
        }
        streaming = false;
        fromCache = false;
        startPosition = -1;
        setPlaybackState(PlaybackState.Stopped);
        // An empty text tells receivers that nothing is playing.
        broadcastNowPlayingText("");
        stopForeground(true);
        if (focusState == FocusState.Focused) {
            focusHelper.abandonFocus();
            focusState = FocusState.NoFocus;
        }
        onStopped();
        // stopSelf ends the started state; a screen that is still bound keeps the service alive
        // until it unbinds.
        stopSelf();
    }

    /** Next track in play order (shuffle and repeat apply). */
    void handleSkip() {
        move(true);
    }

    /** Previous track in play order. */
    void handlePrevious() {
        move(false);
    }

    void handleRewind() {
        seekTo(0);
    }

    /** Plays the intent's data address on its own. */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null) {
            return;
        }
        AudioItem item = new AudioItem();
        item.uri = url;
        // With no type, the source is decided by the url's scheme alone.
        item.source = AudioItem.Source.fromType(null, url);
        Playlist single = new Playlist();
        single.items.add(item);
        // Replaces whatever playlist a screen had set, and once this url is prepared the saved
        // queue holds only it.
        setPlaylist(single);
        requestAudioFocus();
        load(0, -1);
    }

    /** Pauses for an interruption, without keeping the position. */
    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            // Passing false keeps an interruption from overwriting the saved resume point.
            handlePause(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            // Resumes only a paused track. The intent is read as a PLAY intent, so its TRACK_INDEX
            // still applies.
            handlePlay(intent);
        }
    }

    // ---- player

    private void move(boolean forward) {
        if (playlist == null) {
            return;
        }
        // The shuffle order is rebuilt when its size no longer matches the playlist, for example 5
        // entries for a playlist that now holds 6.
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlist.shuffleOrder.size() != playlist.size()) {
            playlist.shuffle();
        }
        // When advance or previous returns false, playback and broadcasts are left as they were.
        if (!(forward ? playlist.advance(Playlist.AdvanceReason.MANUAL) : playlist.previous())) {
            return;
        }
        // While stopped, only the selection moves and is announced. While preparing, playing or
        // paused, the new track is loaded and will play.
        if (playbackState == PlaybackState.Stopped) {
            broadcastTrackChanged(playlist.getCurrentIndex());
        } else {
            load(playlist.getCurrentIndex(), -1);
        }
    }

    /** Loads a track from its own source: the asset, the downloaded file, or the stream. */
    private void load(int index, int startAt) {
        // Position updates for the old track stop before the player is reset.
        handler.removeCallbacks(positionUpdate);
        if (player == null) {
            player = new ManagedMediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        // The outgoing track is marked STOPPED in the cache here, while currentItem still names
        // it; after the next lines the same call would reach the new track.
        if (playbackState != PlaybackState.Stopped) {
            updateCacheState(PlaybackState.Stopped);
        }
        currentItem = playlist.getItem(index);
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        startPosition = startAt;
        streaming = false;
        fromCache = false;
        // Screens hear the new index and title before preparation, so their display updates while
        // the track is still loading.
        broadcastTrackChanged(index);
        broadcastNowPlayingText(getCurrentTitle());
        setPlaybackState(PlaybackState.Preparing);
        try {
            if (currentItem.isAsset()) {
                // Example: folder audio and uri intro.mp3 open the asset audio/intro.mp3, while a
                // null or empty folder opens intro.mp3.
                String path = (playlist.folder != null && playlist.folder.length() > 0)
                        ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closing once setDataSource returns is allowed, because the player keeps its
                    // own reference to the data.
                    fd.close();
                }
            } else if (audioCacheService != null && audioCacheService.isDownloaded(currentItem.uri)) {
                // A downloaded copy takes precedence over the remote address; this check needs the
                // cache service to be connected.
                player.setDataSource(audioCacheService.getPath(currentItem.uri));
                fromCache = true;
            } else {
                player.setDataSource(currentItem.uri);
                // A LOCAL file played by path does not count as streaming; REMOTE and LIVE tracks
                // do.
                streaming = !currentItem.isLocal();
            }
            // Preparation finishes later in onPrepared or onError, and the state stays Preparing
            // until then.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad asset path, a missing file and a player state error all end in fail.
            Log.w(TAG, "Unable to play " + currentItem.uri, e);
            fail();
        }
    }

    /** Starts at the pending position and plays. */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Example: a SEEK_TO of 90000 starts 90 s in, while -1 and 0 both start at the beginning.
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        // Cleared so that the next preparation does not inherit this position.
        startPosition = -1;
        setPlaybackState(PlaybackState.Playing);
        updateNotification(playingText());
        notifyPlaybackStarted();
        // Saves the queue now that the track is known to play.
        onUrlLoaded(currentItem.uri);
    }

    /**
     * At the end of a track the playlist moves on by itself when its advance mode is AUTOMATIC:
     * ONE_TRACK plays the track again, ALL_TRACKS wraps. Otherwise playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advanceMode == Playlist.AdvanceMode.AUTOMATIC) {
            // ONE_TRACK reloads the same index and ignores shuffle.
            if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                load(currentTrackIndex, -1);
                return;
            }
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlist.shuffleOrder.size() != playlist.size()) {
                playlist.shuffle();
            }
            // load runs when advance moved on, or with ALL_TRACKS whatever advance returned, using
            // the index the playlist reports afterwards. Otherwise control falls through to
            // handleStop.
            if (playlist.advance(Playlist.AdvanceReason.MANUAL) || playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                load(playlist.getCurrentIndex(), -1);
                return;
            }
        }
        // Any advance mode other than AUTOMATIC, a missing playlist, or a failed advance without
        // ALL_TRACKS ends here.
        handleStop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.w(TAG, "Player error " + what + "/" + extra + " on " + getCurrentItem().uri);
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Stops, then reports: the error is the last thing the screens are told of the failure. */
    private void fail() {
        String message = getString(R.string.unable_to_play, getCurrentTitle());
        handleStop();
        broadcastError(message);
    }

    // ---- state, notification and focus

    /** Sets the state, copies it into the playlist and broadcasts it. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        updateCacheState(state);
        Intent intent = new Intent("com.valmelio.indo.broadcast.STATE_CHANGED");
        intent.putExtra("com.valmelio.indo.extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // CURRENT_ITEM is null until the first load; after that it is the last loaded track, even
        // after a stop.
        intent.putExtra("com.valmelio.indo.extra.CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    /** The current track's cache state follows the player's, once its source is known. */
    private void updateCacheState(PlaybackState state) {
        if (updateCacheStatus && audioCacheService != null && currentItem != null && currentItem.uri != null
                && state != PlaybackState.Preparing) {
            // Example: Paused maps to PAUSED and Stopped to STOPPED. Playing maps to STREAMING for
            // a streamed track, or to PLAYING for an asset, local or cached one.
            audioCacheService.setStatus(currentItem.uri, state == PlaybackState.Paused ? CacheItem.CacheState.PAUSED
                    : state == PlaybackState.Stopped ? CacheItem.CacheState.STOPPED
                    : streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        }
    }

    /** Starts the prepared player, and the position broadcasts while it plays. */
    void notifyPlaybackStarted() {
        // start is skipped when the player does not accept it, but the position broadcasts are
        // scheduled regardless.
        if (player != null && player.canPerform(ManagedMediaPlayer.Operation.START)) {
            player.start();
        }
        // Removing first keeps a single update chain running after repeated starts.
        handler.removeCallbacks(positionUpdate);
        handler.post(positionUpdate);
    }

    /** Shows the text in the service's notification and keeps the service in the foreground. */
    void updateNotification(String text) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists leaves it as it is, so doing so on each
            // update is enough; IMPORTANCE_LOW posts the notification without sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        // Every call posts under the same id, so the notification is replaced rather than
        // duplicated.
        startForeground(getNotificationId(), builder.build());
    }

    private String playingText() {
        return getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
    }

    String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        // Example: an item with no title shows its uri instead.
        return currentItem.title != null ? currentItem.title : currentItem.uri;
    }

    int getNotificationId() {
        return 2;
    }

    int getStartMode() {
        return START_STICKY;
    }

    void requestAudioFocus() {
        // Focused is set only when the request is granted; a denied request leaves NoFocus and is
        // tried again on the next play.
        if (focusState != FocusState.Focused && focusHelper != null
                && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.Focused;
        }
    }

    /** Asks the system for audio focus and pauses playback when another app takes it. */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Fetched when the helper is made in onCreate, once the service has its context.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(int durationHint) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Permanent and transient losses both pause without saving the position. A duck
                // request changes nothing, and a later GAIN does not resume playback.
                focusState = FocusState.NoFocus;
                pauseIfPlaying();
            }
        }
    }

    // ---- saved position and queue (SoundboardService keeps neither)

    protected void savePosition(String url, long position) {
        if (updateCacheStatus && audioCacheService != null && url != null) {
            // The long is narrowed to int and stored as the track's progress in the cache service.
            audioCacheService.setProgress(url, (int) position);
        }
    }

    /**
     * Protected hooks, each of which saves the queue as it stands.
     */
    protected void onUrlLoaded(String url) {
        saveQueue();
    }

    protected void onPaused() {
        saveQueue();
    }

    protected void onStopped() {
        saveQueue();
    }

    /** Writes the playlist and its current track, so a new instance of the service starts with them. */
    protected void saveQueue() {
        if (playlist != null) {
            try {
                // A failure is only logged, and playback carries on.
                new Playlist.PlaylistFile(playlist).write(this, QUEUE_FILE);
            } catch (IOException e) {
                Log.w(TAG, "Unable to save the queue", e);
            }
        }
    }

    protected void restoreQueue() {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        try {
            // A failure to open leaves the service without a playlist until a screen sets one.
            file.open(this, QUEUE_FILE);
        } catch (IOException e) {
            return;
        }
        // A null read is ignored in the same way.
        Playlist saved = file.read(this);
        if (saved != null) {
            setPlaylist(saved);
        }
    }

    // ---- broadcasts

    private void broadcastPosition(int position) {
        Intent intent = new Intent("com.valmelio.indo.broadcast.POSITION_CHANGED");
        intent.putExtra("com.valmelio.indo.extra.SEEK_POSITION", position);
        // FILE tells receivers which track the position belongs to; it is null when no track is
        // loaded.
        intent.putExtra("com.valmelio.indo.extra.FILE", getCurrentItem().uri);
        broadcast(intent);
    }

    private void broadcastTrackChanged(int index) {
        Intent intent = new Intent("com.valmelio.indo.broadcast.TRACK_CHANGED");
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(intent);
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = new Intent("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.valmelio.indo.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("com.valmelio.indo.broadcast.ERROR");
        intent.putExtra("com.valmelio.indo.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage keeps these broadcasts within this app's package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
