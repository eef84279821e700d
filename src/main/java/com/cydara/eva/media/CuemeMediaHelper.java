package com.cydara.eva.media;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

/**
 * What playback and downloads share: the HTTP data source, which sends the page's cookies, and
 * the download manager. The downloader of the running app sets it up; until then there is no
 * download manager.
 */
public final class CuemeMediaHelper {
	/**
	 * One instance for the process. Its fields are read and written under its lock.
	 */
	private static final CuemeMediaHelper sInstance = new CuemeMediaHelper();

	private Context mContext_;
	private DefaultHttpDataSourceFactory mDataSourceFactory_;
	private DownloadManager mDownloadManager_;
	private String mCookies_;

	public static CuemeMediaHelper getInstance() {
		return sInstance;
	}

	/** One download manager a running app (its application context). */
	synchronized void init(Context context, String userAgent) {
		// Compared by identity: the same application context keeps the manager, and another one
		// builds a new factory and manager.
		if (mContext_ != context) {
			mContext_ = context;
			mDataSourceFactory_ = new DefaultHttpDataSourceFactory(Util.getUserAgent(context, userAgent));
			mDownloadManager_ = new DownloadManager(context, new File(context.getFilesDir(), "downloads"), mDataSourceFactory_);
			// Cookies set before init reach the new factory.
			setCookies(mCookies_);
		}
	}

	/** The Cookie header sent with each media request; null sends none. */
	public synchronized void setCookies(String cookies) {
		mCookies_ = cookies;
		// null removes the Cookie header, so no cookies go out.
		if (mDataSourceFactory_ != null && cookies != null) {
			mDataSourceFactory_.getDefaultRequestProperties().put("Cookie", cookies);
		} else if (mDataSourceFactory_ != null) {
			mDataSourceFactory_.getDefaultRequestProperties().remove("Cookie");
		}
	}

	public synchronized String getCookies() {
		return mCookies_;
	}

	public synchronized DownloadManager getDownloadManager() {
		return mDownloadManager_;
	}

	public synchronized MediaSource buildMediaSource(Uri uri, String overrideExtension) {
		// Uses the factory init made, so init must run first.
		return new ProgressiveMediaSource.Factory(mDataSourceFactory_).createMediaSource(uri);
	}
}
