/*
 * Builds the media-style notification for a playback service and creates its low-importance
 * channel once, in the constructor. The caller supplies the metadata, playback state and session
 * token for each build and posts the result under NOTIFICATION_ID. onDestroy cancels that same id.
 */
package com.cydara.eva.media.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.eva.media.content.MusicLibrary;
import com.cydara.mmi.log.Logger;

/**
 * The music service's notification (id 412): what plays, whether it plays, and the session it
 * belongs to.
 */
public class MediaNotificationManager {
	/**
	 * The same id must be used to post and to cancel, or onDestroy will miss the notification.
	 */
	public static final int NOTIFICATION_ID = 412;
	private static final String CHANNEL_ID = "media_playback_channel";

	private final Service mService_;
	private final NotificationManager mNotificationManager_;

	public MediaNotificationManager(IApplicationContext appContext, Service service, MusicLibrary musicLibrary, Logger logger) {
		this.mService_ = service;
		this.mNotificationManager_ = (NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE);
		// Low importance keeps the playback notification silent.
		mNotificationManager_.createNotificationChannel(
				new NotificationChannel(CHANNEL_ID, "Media playback", NotificationManager.IMPORTANCE_LOW));
	}

	public NotificationManager getNotificationManager() {
		return mNotificationManager_;
	}

	public void onDestroy() {
		mNotificationManager_.cancel(NOTIFICATION_ID);
	}

	public Notification getNotification(MediaMetadataCompat metadata, PlaybackStateCompat state,
			MediaSessionCompat.Token token) {
		// A null state counts as not playing.
		boolean playing = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mService_, CHANNEL_ID)
				.setStyle(new MediaStyle().setMediaSession(token))
				.setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setOngoing(playing);
		// Without metadata, the notification has no title or text.
		if (metadata != null) {
			MediaDescriptionCompat description = metadata.getDescription();
			builder.setContentTitle(description.getTitle()).setContentText(description.getSubtitle());
		}
		return builder.build();
	}
}
