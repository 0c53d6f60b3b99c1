/*
 * Each state-changing call records the matching State only after the platform call returns. The
 * prepared, completion and error callbacks are always wrapped, so the transitions MediaPlayer
 * makes on its own are recorded too. canPerform answers from that recorded state, so callers can
 * skip a call that MediaPlayer would reject with IllegalStateException.
 */
package com.valmelio.indo;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * A MediaPlayer that keeps track of its own state, so callers can ask whether an operation is
 * allowed before making it (MediaPlayer throws IllegalStateException otherwise).
 */
public class ManagedMediaPlayer extends MediaPlayer {

    /** The states of the MediaPlayer state machine. */
    public enum State { Idle, Initialized, Preparing, Prepared, Started, Paused, Stopped, PlaybackCompleted, Error, End }

    /** Operations whose validity depends on the state. */
    public enum Operation { START, PAUSE, STOP, SEEK_TO }

    /**
     * Starts at Idle to match a newly built MediaPlayer; it is written both by the overridden
     * calls and by the callback wrappers.
     */
    private State state = State.Idle;

    public ManagedMediaPlayer() {
        super();
        // The listeners below keep the state when nobody else has set one.
        setOnPreparedListener(null);
        setOnCompletionListener(null);
        setOnErrorListener(null);
    }

    /** True when the operation is allowed in the current state. */
    public boolean canPerform(Operation operation) {
        // Example: after prepareAsync the state is Preparing, so START and SEEK_TO answer false
        // until onPrepared moves it to Prepared. PAUSE needs playback to have been started, and
        // Idle, Initialized, Preparing, Error and End allow none of the operations.
        switch (operation) {
            case START:
            case SEEK_TO:
                return state == State.Prepared || state == State.Started || state == State.Paused
                        || state == State.PlaybackCompleted;
            case PAUSE:
                return state == State.Started || state == State.Paused;
            case STOP:
                return state == State.Prepared || state == State.Started || state == State.Paused
                        || state == State.PlaybackCompleted || state == State.Stopped;
            default:
                return false;
        }
    }

    @Override
    public void setDataSource(String path) throws IOException {
        super.setDataSource(path);
        // Set only after super returns, so a call that throws leaves the recorded state as it was;
        // the other overrides follow the same order.
        state = State.Initialized;
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        super.setDataSource(fd, offset, length);
        state = State.Initialized;
    }

    @Override
    public void prepareAsync() {
        super.prepareAsync();
        // Prepared is reached later, through the wrapped OnPreparedListener.
        state = State.Preparing;
    }

    @Override
    public void start() {
        super.start();
        state = State.Started;
    }

    @Override
    public void pause() {
        super.pause();
        state = State.Paused;
    }

    @Override
    public void stop() {
        super.stop();
        state = State.Stopped;
    }

    @Override
    public void reset() {
        super.reset();
        state = State.Idle;
    }

    @Override
    public void release() {
        super.release();
        state = State.End;
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        // A later call replaces this wrapper with a new one, so only the latest caller listener
        // runs, while the state update always runs before it.
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                state = State.Prepared;
                if (listener != null) {
                    listener.onPrepared(mp);
                }
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        super.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = State.PlaybackCompleted;
                if (listener != null) {
                    listener.onCompletion(mp);
                }
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        super.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                state = State.Error;
                // The state becomes Error whatever the listener does; false is returned when there
                // is no listener or the listener does not handle the error.
                return listener != null && listener.onError(mp, what, extra);
            }
        });
    }
}
