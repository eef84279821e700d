/*
 * STAND-IN for part of the ExoPlayer 2.10 API (com.google.android.exoplayer2), which the served
 * versions no longer have: only the members this project calls, playing through
 * android.media.MediaPlayer and downloading over plain HTTP.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays a playlist of progressive sources: each source is first opened through its data source
 * (so a missing file is a source error), then played by the device's MediaPlayer (whose failures
 * are renderer errors), on the video surface given to it. Listeners hear of changes on the main
 * thread.
 */
public class SimpleExoPlayer implements ExoPlayer, Player.VideoComponent {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private List<ProgressiveMediaSource> playlist = new ArrayList<>();
    private int index;
    private MediaPlayer player;
    private SurfaceHolder display;
    private boolean prepared;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long pendingPosition;
    private int generation;

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    @Override
    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    @Override
    public void removeVideoListener(VideoListener listener) {
        videoListeners.remove(listener);
    }

    @Override
    public Player.VideoComponent getVideoComponent() {
        return this;
    }

    /** The device's player draws the video on the surface (null: on none). */
    @Override
    public void setVideoSurfaceView(SurfaceView surfaceView) {
        display = surfaceView == null ? null : surfaceView.getHolder();
        if (player != null) {
            player.setDisplay(display);
        }
    }

    @Override
    public void clearVideoSurfaceView(SurfaceView surfaceView) {
        if (surfaceView != null && surfaceView.getHolder() == display) {
            setVideoSurfaceView(null);
        }
    }

    /**
     * Ignores both arguments in this stub, unlike ExoPlayer's SimpleExoPlayer, which applies the
     * attributes to its audio output and manages audio focus when handleAudioFocus is true.
     */
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
    }

    @Override
    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        boolean changed = this.playWhenReady != playWhenReady;
        this.playWhenReady = playWhenReady;
        if (prepared) {
            if (playWhenReady) {
                player.start();
            } else if (player.isPlaying()) {
                player.pause();
            }
        }
        if (changed) {
            notifyState();
        }
    }

    /**
     * resetState is ignored here, while ExoPlayer uses it to decide whether the timeline, manifest
     * and track selections are reset; any source other than a progressive or concatenating one
     * leaves the playlist empty, so load() ends at once.
     */
    @Override
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        playlist = mediaSource instanceof ConcatenatingMediaSource
                ? ((ConcatenatingMediaSource) mediaSource).playlist() : new ArrayList<>();
        if (mediaSource instanceof ProgressiveMediaSource) {
            playlist.add((ProgressiveMediaSource) mediaSource);
        }
        index = 0;
        if (resetPosition) {
            pendingPosition = 0;
        }
        load();
    }

    /** Opens the current source on a loader thread, then hands it to the device's player. */
    private void load() {
        releasePlayer();
        final int loading = ++generation;
        if (index >= playlist.size()) {
            setState(STATE_ENDED);
            return;
        }
        final ProgressiveMediaSource source = playlist.get(index);
        setState(STATE_BUFFERING);
        new Thread(() -> {
            IOException failure = null;
            try {
                DataSource dataSource = source.dataSourceFactory.createDataSource();
                dataSource.open(source.uri);
                dataSource.close();
            } catch (IOException e) {
                failure = e;
            }
            final IOException error = failure;
            main.post(() -> {
                if (loading != generation) {
                    return;
                }
                if (error != null) {
                    fail(ExoPlaybackException.createForSource(error));
                } else {
                    play(source, loading);
                }
            });
        }, "ExoPlayer:Loader").start();
    }

    private void play(ProgressiveMediaSource source, final int loading) {
        player = new MediaPlayer();
        player.setDisplay(display);
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            for (VideoListener listener : videoListeners) {
                // Rotation and pixel ratio are always reported as 0 and 1 in this stub, where
                // ExoPlayer passes the values read from the stream.
                listener.onVideoSizeChanged(width, height, 0, 1f);
            }
        });
        player.setOnPreparedListener(mp -> {
            if (loading != generation) {
                return;
            }
            prepared = true;
            if (pendingPosition > 0) {
                mp.seekTo((int) pendingPosition);
            }
            if (playWhenReady) {
                mp.start();
            }
            setState(STATE_READY);
        });
        player.setOnCompletionListener(mp -> {
            pendingPosition = 0;
            if (index + 1 < playlist.size()) {
                index++;
                load();
                for (Player.EventListener listener : listeners) {
                    listener.onPositionDiscontinuity(0);
                }
            } else {
                releasePlayer();
                setState(STATE_ENDED);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            fail(ExoPlaybackException.createForRenderer(new IOException("MediaPlayer error " + what + "/" + extra)));
            return true;
        });
        try {
            player.setDataSource(context, source.uri);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(ExoPlaybackException.createForRenderer(e));
        }
    }

    private void fail(ExoPlaybackException error) {
        releasePlayer();
        setState(STATE_IDLE);
        for (Player.EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    private void setState(int newState) {
        state = newState;
        notifyState();
    }

    private void notifyState() {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            if (prepared) {
                pendingPosition = player.getCurrentPosition();
            }
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void stop(boolean reset) {
        generation++;
        releasePlayer();
        if (reset) {
            playlist = new ArrayList<>();
            pendingPosition = 0;
        }
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        stop(true);
        listeners.clear();
        videoListeners.clear();
    }

    @Override
    public void seekTo(long positionMs) {
        pendingPosition = positionMs;
        if (prepared) {
            player.seekTo((int) positionMs);
        }
        for (Player.EventListener listener : listeners) {
            listener.onSeekProcessed();
        }
    }

    @Override
    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : pendingPosition;
    }

    @Override
    public long getDuration() {
        // Gives 0 while nothing is prepared, where ExoPlayer gives C.TIME_UNSET for an unknown
        // duration.
        return prepared ? player.getDuration() : 0;
    }
}
