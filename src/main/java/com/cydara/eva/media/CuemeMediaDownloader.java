/*
 * Sends add, remove, pause, resume and requirement commands to CuemeDownloadService through
 * ExoPlayer's DownloadService intents, and reads the current downloads back from the shared
 * CuemeMediaHelper download manager. The constructor must run first: it initialises that helper
 * and registers a local broadcast receiver for the service's three actions. The receiver turns
 * each broadcast into one JSON event for the single listener. The receiver stays registered until
 * shutdownDownloadService, which is also what stops the service.
 */
package com.cydara.eva.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydara.mmi.log.Logger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.Requirements;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Downloads media for offline use through CuemeDownloadService, one download a URL, and reports
 * what the service broadcasts: "downloadProgress", "downloadComplete", "downloadError",
 * "downloadStateChanged" and "downloadRemoved", each with the URL and the state.
 */
public class CuemeMediaDownloader {

	/**
	 * Only one listener is held; a later setDownloadListener replaces it, and events received
	 * while it is null are dropped.
	 */
	public interface DownloadListener {
		void onDownloadEvents(String eventName, JSONObject data);
	}

	/**
	 * Indexed by ExoPlayer's Download state value, so 0 is "queued", 3 is "completed" and 5 is
	 * "removing".
	 */
	private static final String[] STATES = {"queued", "stopped", "downloading", "completed", "failed", "removing"};

	private final Context mContext_;
	private final Logger mLogger_;
	private DownloadListener mListener_;

	private final BroadcastReceiver mReceiver_ = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				// The URL comes from the "url" extra when the broadcast carries one, and otherwise
				// from "id", which holds the request id; startDownload sets that id to the URL
				// string.
				String url = intent.hasExtra("url") ? intent.getStringExtra("url") : intent.getStringExtra("id");
				// A broadcast without a state is reported as queued.
				int state = intent.getIntExtra("state", Download.STATE_QUEUED);
				JSONObject data = new JSONObject().put("url", url).put("state", STATES[state]);
				// The action is checked before the state. A progress or remove action always wins;
				// otherwise the state picks the event. For example, an ONCHANGE broadcast with
				// state 3 gives "downloadComplete" with state "completed", and state 2 gives
				// "downloadStateChanged".
				String event = "downloadStateChanged";
				if ("CUEME_DOWNLOAD_PROGRESS_MESSAGE".equals(action)) {
					event = "downloadProgress";
					// The defaults -1 for percent and length mean the service did not send them.
					data.put("percentDownloaded", intent.getFloatExtra("percentDownloaded", -1))
							.put("bytesDownloaded", intent.getLongExtra("bytesDownloaded", 0))
							.put("contentLength", intent.getLongExtra("contentLength", -1));
				} else if ("CUEME_DOWNLOAD_REMOVE_EVENTS".equals(action)) {
					event = "downloadRemoved";
				} else if (state == Download.STATE_COMPLETED) {
					event = "downloadComplete";
				} else if (state == Download.STATE_FAILED) {
					event = "downloadError";
				}
				if (mListener_ != null) {
					mListener_.onDownloadEvents(event, data);
				}
			} catch (JSONException e) {
				mLogger_.error("CuemeMediaDownloader : onReceive() : %s", e);
			}
		}
	};

	public CuemeMediaDownloader(Context context, Logger logger, String userAgent) {
		// The application context is kept so that the receiver, the service commands and the
		// helper do not hold on to an activity.
		this.mContext_ = context.getApplicationContext();
		this.mLogger_ = logger;
		// This initialisation must happen before any status call, because the helper has no
		// download manager until it runs.
		CuemeMediaHelper.getInstance().init(mContext_, userAgent);
		IntentFilter filter = new IntentFilter("CUEME_DOWNLOAD_PROGRESS_MESSAGE");
		filter.addAction("CUEME_DOWNLOAD_ONCHANGE_EVENTS");
		filter.addAction("CUEME_DOWNLOAD_REMOVE_EVENTS");
		// A local broadcast only reaches receivers in this process, so the service must send its
		// reports through the same LocalBroadcastManager.
		LocalBroadcastManager.getInstance(mContext_).registerReceiver(mReceiver_, filter);
	}

	public void setDownloadListener(DownloadListener listener) {
		this.mListener_ = listener;
	}

	/** Downloads the URL; the configuration (such as its "title") travels with the download. */
	public void startDownload(Uri uri, JSONObject config) {
		// The whole configuration travels as UTF-8 JSON bytes in the request's data, so the
		// service can read fields such as the title back from the Download.
		byte[] data = config.toString().getBytes(StandardCharsets.UTF_8);
		// The request id is the URL string, so adding the same URL again addresses the same
		// download rather than creating a second one. The final false asks the service not to
		// start in the foreground.
		DownloadService.sendAddDownload(mContext_, CuemeDownloadService.class, new DownloadRequest(uri.toString(), uri, data), false);
	}

	/** Cancels the download of the URL or deletes what it downloaded. */
	public void removeDownload(Uri uri, JSONObject config) {
		// The download is found by its id, the URL string.
		DownloadService.sendRemoveDownload(mContext_, CuemeDownloadService.class, uri.toString(), false);
	}

	public void setDownloadRequirements(boolean wifiOnly) {
		// Wi-Fi only maps to the unmetered-network requirement; otherwise any network will do.
		DownloadService.sendSetRequirements(mContext_, CuemeDownloadService.class,
				wifiOnly ? Requirements.NETWORK_UNMETERED : Requirements.NETWORK, false);
	}

	public void pauseAll() {
		DownloadService.sendPauseDownloads(mContext_, CuemeDownloadService.class, false);
	}

	public void resumeAll() {
		DownloadService.sendResumeDownloads(mContext_, CuemeDownloadService.class, false);
	}

	/** The download of the URL, or null when there is none. */
	public JSONObject getDownloadStatus(Uri uri) {
		// The lookup is by the URL string, the same id startDownload used.
		Download download = CuemeMediaHelper.getInstance().getDownloadManager().getDownload(uri.toString());
		return download == null ? null : toJson(download);
	}

	public JSONArray getAllDownloads() {
		JSONArray downloads = new JSONArray();
		List<Download> all = CuemeMediaHelper.getInstance().getDownloadManager().getDownloads();
		for (Download download : all) {
			downloads.put(toJson(download));
		}
		return downloads;
	}

	public void shutdownDownloadService() {
		// Unregistering first means that no events reach the listener once shutdown has started.
		LocalBroadcastManager.getInstance(mContext_).unregisterReceiver(mReceiver_);
		mContext_.stopService(new Intent(mContext_, CuemeDownloadService.class));
	}

	private JSONObject toJson(Download download) {
		JSONObject status = new JSONObject();
		try {
			// The state name is mapped through STATES and the file path comes from the shared
			// download manager. If a put fails, the fields written before it are still returned.
			status.put("url", download.request.id).put("state", STATES[download.state])
					.put("percentDownloaded", download.getPercentDownloaded())
					.put("bytesDownloaded", download.getBytesDownloaded())
					.put("file", CuemeMediaHelper.getInstance().getDownloadManager().getDownloadFile(download.request.id).getPath());
		} catch (JSONException e) {
			mLogger_.error("CuemeMediaDownloader : toJson() : %s", e);
		}
		return status;
	}
}
