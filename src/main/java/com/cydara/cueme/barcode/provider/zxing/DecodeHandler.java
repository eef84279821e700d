package com.cydara.cueme.barcode.provider.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.Result;
import com.cydara.mmi.barcode.support.res.R;

/**
 * This class handles all the messaging which comprises the state machine for
 * capture.
 */
public final class DecodeHandler extends Handler {

	enum DecodeState {
		/**
		 * A decode is in progress.
		 */
		DECODING,
		/**
		 * Not doing a scan.
		 */
		IDLE,
		/**
		 * Not doing a scan, and it shouldn't be restarted.
		 */
		STOPPED,
	}

	private final BarcodeScannerActivity activity;
	private final DecodeThread decodeThread;
	private DecodeState state;
	private CameraManager cameraManager;

	DecodeHandler(BarcodeScannerActivity activity, String formatsToScan, boolean beginScanning,
	CameraManager cameraManager) {
		this.activity = activity;
		this.cameraManager = cameraManager;
		decodeThread = new DecodeThread(activity, this.cameraManager);
		// The decode thread must be running before startDecode posts frame requests to its
		// handler.
		decodeThread.start();
		// IDLE is set first so startDecode's guard lets the first decode through.
		state = DecodeState.IDLE;

		// Start ourselves capturing previews and decoding.
		this.cameraManager.startPreview();

		// When false, the preview shows but nothing is decoded until restart_preview arrives.
		if (beginScanning) {
			startDecode();
		}
	}

	@Override
	public final void handleMessage(Message message) {
		switch (message.what) {
			case R.id.auto_focus:
				// Autofocus is re-armed only while decoding, so the loop stops after a result or
				// quit.
				if (state == DecodeState.DECODING) {
					cameraManager.requestAutoFocus(this, R.id.auto_focus);
				}
				break;
			case R.id.decode_succeeded:
				// Going IDLE ends the autofocus loop. A later restart_preview can resume scanning.
				state = DecodeState.IDLE;

				Bundle bundle = message.getData();
				Bitmap barcode = bundle == null ? null : (Bitmap) bundle.getParcelable("barcode_bitmap");

				if (cameraManager.isFullFrame()) {
					// mirror test mode; use special handler
					activity.handleMirrorTestResult((Result) message.obj);
				} else {
					// normal QR Code mode; use normal handler
					activity.handleDecode((Result) message.obj, barcode);
				}

				break;
			case R.id.decode_failed:
				// We're decoding as fast as possible, so when one decode fails, start another.
				state = DecodeState.DECODING;
				cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
				break;

			case R.id.launch_product_query:
				String url = (String) message.obj;

				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				break;
			case R.id.return_scan_result:
				activity.setResult(Activity.RESULT_OK, (Intent) message.obj);
				break;
			case R.id.restart_preview:
				startDecode();
				break;
		}
	}

	/**
	 * Stops the preview and the decode thread.
	 */
	public final void quit() {
		// STOPPED is set first so a late autofocus message can't re-arm focusing, and startDecode
		// won't restart.
		state = DecodeState.STOPPED;
		cameraManager.stopPreview();
		Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
		quit.sendToTarget();
		try {
			// Blocks until the decode thread has exited. An interrupt is ignored.
			decodeThread.join();
		} catch (InterruptedException ie) {

		}
		// Drops result and failure messages already queued, so the activity is not called back
		// after quit.
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}

	private void startDecode() {

		// Only IDLE starts a decode. DECODING avoids duplicate frame requests, and STOPPED is
		// final.
		if (state == DecodeState.IDLE) {
			state = DecodeState.DECODING;
			cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
			cameraManager.requestAutoFocus(this, R.id.auto_focus);
			activity.drawViewfinder();
		}
	}
}
