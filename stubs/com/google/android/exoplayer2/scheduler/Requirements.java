/*
 * STAND-IN for part of the ExoPlayer 2.10 API (com.google.android.exoplayer2), which the served
 * versions no longer have: only the members this project calls, playing through
 * android.media.MediaPlayer and downloading over plain HTTP.
 */
package com.google.android.exoplayer2.scheduler;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The network that downloads need. */
public final class Requirements {
    public static final int NETWORK = 1;
    public static final int NETWORK_UNMETERED = 1 << 1;

    private final int requirements;

    public Requirements(int requirements) {
        this.requirements = requirements;
    }

    public boolean checkRequirements(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if ((requirements & (NETWORK | NETWORK_UNMETERED)) != 0 && (network == null || !network.isConnected())) {
            return false;
        }
        return (requirements & NETWORK_UNMETERED) == 0 || !connectivity.isActiveNetworkMetered();
    }
}
