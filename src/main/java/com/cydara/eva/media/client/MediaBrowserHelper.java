/*
 * Connects to a media browser service and keeps a MediaControllerCompat for the session it
 * exposes. Controller callbacks live in a list that outlives any one controller. The list is
 * replayed onto each new controller in ConnectionCallback.onConnected, so callbacks registered
 * early, or before a reconnection, are not lost. One connection attempt is made per setup call.
 * Its outcome reaches the setup listener: success, failure, suspension, or destruction on release.
 * Subclasses hook in through onConnected and onChildrenLoaded, which are called in that order
 * after a successful connection.
 */
package com.cydara.eva.media.client;

import android.content.ComponentName;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.eva.media.content.MusicLibrary;
import com.cydara.mmi.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects to a media browser service and keeps the controller of its session. Callbacks
 * registered before the connection are put on the controller once it is made.
 */
public class MediaBrowserHelper {

	/** Tells how the connection to the service went. */
	public interface IMediaPlayerSetupListener {
		void onSetupSuccess(MediaControllerCompat mediaController);

		void onSetupFail(String message);

		void onConnectionSuspended(String message);

		void onDestroy(String message);
	}

	private final Context mContext_;
	private final Class<? extends MediaBrowserServiceCompat> mServiceClass_;
	private final Logger mLogger_;
	/**
	 * Callbacks are never removed from this list, so after a reconnection every callback ever
	 * registered is put on the new controller.
	 */
	private final List<MediaControllerCompat.Callback> mCallbacks_ = new ArrayList<MediaControllerCompat.Callback>();
	private MediaBrowserCompat mMediaBrowser_;
	private MediaControllerCompat mMediaController_;
	private IMediaPlayerSetupListener mSetupListener_;

	public MediaBrowserHelper(IApplicationContext applicationContext, Context context,
			Class<? extends MediaBrowserServiceCompat> serviceClass, MusicLibrary musicLibrary, Logger logger) {
		this.mContext_ = context;
		this.mServiceClass_ = serviceClass;
		this.mLogger_ = logger;
	}

	public void registerCallback(MediaControllerCompat.Callback callback) {
		mCallbacks_.add(callback);
		// When already connected, the callback is attached right away; otherwise it waits for
		// onConnected.
		if (mMediaController_ != null) {
			mMediaController_.registerCallback(callback);
		}
	}

	/** Connects to the service; the listener hears the outcome. */
	public void setup(IMediaPlayerSetupListener listener) {
		// The listener must be set before connect, because the connection callbacks call it
		// without a null check.
		this.mSetupListener_ = listener;
		mMediaBrowser_ = new MediaBrowserCompat(mContext_, new ComponentName(mContext_, mServiceClass_),
				new ConnectionCallback(), null);
		// The connection is made asynchronously; the result arrives in ConnectionCallback.
		mMediaBrowser_.connect();
	}

	/** Disconnects from the service, or stops a connection still being made. */
	public void release() {
		// Callbacks are taken off the controller before it is dropped, so they get no further
		// events from the session.
		if (mMediaController_ != null) {
			for (MediaControllerCompat.Callback callback : mCallbacks_) {
				mMediaController_.unregisterCallback(callback);
			}
			mMediaController_ = null;
		}
		if (mMediaBrowser_ != null) {
			mMediaBrowser_.disconnect();
		}
		mMediaBrowser_ = null;
		if (mSetupListener_ != null) {
			// The listener hears "released" even when no connection was ever made.
			mSetupListener_.onDestroy("released");
		}
	}

	public MediaControllerCompat getMediaController() {
		return mMediaController_;
	}

	public MediaControllerCompat.TransportControls getTransportControls() {
		if (mMediaController_ == null) {
			// Callers must wait for onSetupSuccess, or check getMediaController, before asking for
			// controls.
			throw new IllegalStateException("The media service is not connected");
		}
		return mMediaController_.getTransportControls();
	}

	public void removeMediaItem(android.support.v4.media.MediaMetadataCompat metadata) {
		if (mMediaController_ != null) {
			mMediaController_.removeQueueItem(metadata.getDescription());
		}
	}

	/** Called once the controller is made. */
	protected void onConnected(@NonNull MediaControllerCompat mediaController) {
	}

	/** Called with the children of the service's root. */
	protected void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
	}

	private final class ConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
		@Override
		public void onConnected() {
			try {
				// The controller can only be built after the connection, because the session token
				// comes from the connected browser.
				mMediaController_ = new MediaControllerCompat(mContext_, mMediaBrowser_.getSessionToken());
			} catch (RuntimeException e) {
				mLogger_.error("MediaBrowserHelper : onConnected() : %s", e);
				// On failure, the controller stays null and nothing is subscribed.
				mSetupListener_.onSetupFail(e.getMessage());
				return;
			}
			// Callbacks are wired before the subclass hook and before onSetupSuccess, so both
			// already see a controller that delivers events.
			for (MediaControllerCompat.Callback callback : mCallbacks_) {
				mMediaController_.registerCallback(callback);
			}
			MediaBrowserHelper.this.onConnected(mMediaController_);
			final String root = mMediaBrowser_.getRoot();
			// Subscribing to the root makes the service send its top-level items; they reach the
			// overridable onChildrenLoaded.
			mMediaBrowser_.subscribe(root, new MediaBrowserCompat.SubscriptionCallback() {
				@Override
				public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
					MediaBrowserHelper.this.onChildrenLoaded(parentId, children);
				}
			});
			mSetupListener_.onSetupSuccess(mMediaController_);
		}

		@Override
		public void onConnectionSuspended() {
			// The controller is dropped, but the callback list is kept, so the next onConnected
			// attaches the callbacks again.
			mMediaController_ = null;
			mSetupListener_.onConnectionSuspended("The media service connection was suspended");
		}

		@Override
		public void onConnectionFailed() {
			mSetupListener_.onSetupFail("The media service refused the connection");
		}
	}
}
