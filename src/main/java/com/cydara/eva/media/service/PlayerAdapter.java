package com.cydara.eva.media.service;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;

import androidx.annotation.NonNull;

/**
 * Base class for media player wrapper. Sub-classes can extend and override the methods as required
 * for supporting various player implementations
 */
public abstract class PlayerAdapter {

    /**
     * The context is accepted for subclass constructors but not stored here.
     */
    public PlayerAdapter(@NonNull Context context) {
    }

    /**
     * Play if previously paused
     */
    public final void play() {
        onPlay();
    }

    protected abstract void onPlay();

    /**
     * Pause if previously playing
     */
    public final void pause() {
        onPause();
    }

    protected abstract void onPause();

    /**
     * Stop playback
     * @param releasePlayer - whether the player should be released
     */
    public final void stop(boolean releasePlayer) {
        onStop(releasePlayer);
    }

    protected abstract void onStop(boolean fullStop);

    /**
     * Move to specific position (in millis) in the media stream
     * @param position - Position in milliseconds
     */
    public abstract void seekTo(long position);

    /**
     * Set the playback volume
     * @param volume
     */
    public abstract void setVolume(float volume);

    /**
     * Start playback for new media
     * @param mediaMetadata - Instance representing new media item to play
     */
    public abstract void playFromMedia(MediaMetadataCompat mediaMetadata);

    /**
     * Return the current media item being played
     * @return
     */
    public abstract MediaMetadataCompat getCurrentMedia();

    /**
     * Get playing/ paused state
     * @return
     */
    public abstract boolean isPlaying();

    /**
     * Fast Forward
     */
    public abstract void onFastForward();

    /**
     * Rewind
     */
    public abstract void onRewind();

    /**
     * Offline download
     */
    public abstract void onDownload();
}
