/*
 * A soundboard variant of AudioService. It answers its own set of intent actions and turns most
 * persistence hooks (position, queue, pause and stop callbacks) into no-ops. onStartCommand maps
 * each incoming action to a handle method. A play request arriving while a clip is already playing
 * rewinds it to the start before the inherited play logic runs. onPrepared marks the state
 * Playing, updates the notification and notifies listeners. Audio focus is requested only while
 * not already focused.
 */
package com.valmelio.indo;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * {@inheritDoc}
     */
    @Override
    final void handlePlay(Intent intent) {
        // reset the player if we're playing already
        if (this.playbackState == PlaybackState.Playing && this.player != null)
            if (this.player.canPerform(ManagedMediaPlayer.Operation.SEEK_TO)) {
                // Seeking to 0 while Playing makes a repeated play request replay the clip from
                // the beginning instead of ignoring it. The seek happens only when the player
                // reports SEEK_TO as allowed in its current state.
                this.player.seekTo(0);
            }
        // In both cases the inherited play handling then processes the intent.
        super.handlePlay(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void savePosition(String url, long position) {
        // N/A
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final int getNotificationId() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final int getStartMode() {
        return 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onUrlLoaded(String url) {
        // N/A
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getPlayAction() {
        // onStartCommand compares incoming actions against these exact strings, so intents sent to
        // this service must use them.
        return "com.valmelio.indo.soundboard.action.PLAY";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getPauseAction() {
        return "com.valmelio.indo.soundboard.action.PAUSE";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getStopAction() {
        return "com.valmelio.indo.soundboard.action.STOP";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getNextAction() {
        return "com.valmelio.indo.soundboard.action.SKIP";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getRewindAction() {
        return "com.valmelio.indo.soundboard.action.REWIND";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void saveQueue() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void restoreQueue() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onPaused() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind call returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // This runs after the player finishes preparing. The state is set to Playing first, then
        // the notification reads the current title followed by the playing label in parentheses,
        // and only then are listeners notified.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyPlaybackStarted();
    }

    /**
     * Dispatches the soundboard actions.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and any action not matched below falls through with nothing
        // done.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                handlePlay(intent);
            } else if (getPauseAction().equals(action)) {
                handlePause(true);
            } else if (getNextAction().equals(action)) {
                handleSkip();
            } else if (getStopAction().equals(action)) {
                handleStop();
            } else if (getRewindAction().equals(action)) {
                handleRewind();
            } else if ("com.valmelio.indo.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.valmelio.indo.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.valmelio.indo.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onStopped() {
        // N/A
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final void requestAudioFocus() {
        // requests audio focus if not already focused
        if (this.focusState != FocusState.Focused
                && this.focusHelper != null) {
            // The state becomes Focused only when the request succeeds. A refused request leaves
            // it unchanged, so the next call tries again.
            if (this.focusHelper.requestFocus(3))
                this.focusState = FocusState.Focused;
        }
    }

}
