package com.cydara.eva.media.service;

import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Callback listener for playback related events
 */
public abstract class PlaybackInfoListener {
    /**
     * Callback for playback state change
     * @param state
     */
    public abstract void onPlaybackStateChange(PlaybackStateCompat state);

    /**
     * Callback for playback completion
     */
    public void onPlaybackCompleted(){

    }
}
