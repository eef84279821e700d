package com.cydara.cueme.barcode.provider.zxing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cydara.mmi.barcode.support.res.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.concurrent.CountDownLatch;

/**
 * Decodes the preview frames the camera hands over: a frame that holds a code goes back to the
 * scanner as decode succeeded (the Result, and its picture under "barcode_bitmap"), any other as
 * decode failed, so the next frame is asked for.
 */
final class DecodeThread extends Thread {
    private final BarcodeScannerActivity activity;
    private final CameraManager cameraManager;
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Released once run has assigned the handler. Until then getHandler blocks, so callers never
     * see the handler unset.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    private Handler handler;

    DecodeThread(BarcodeScannerActivity activity, CameraManager cameraManager) {
        this.activity = activity;
        this.cameraManager = cameraManager;
    }

    /** The thread's handler, once its looper runs. */
    Handler getHandler() {
        try {
            ready.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored. The handler returned may then still be null.
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        // This must come before the Handler is created so that the handler binds to this thread's
        // looper and its messages are handled here.
        Looper.prepare();
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == R.id.decode) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == R.id.quit) {
                    // Ends Looper.loop, so run returns and the thread finishes.
                    Looper.myLooper().quit();
                }
            }
        };
        // Counted down only after the handler is assigned. The latch also makes that write visible
        // to the waiting thread.
        ready.countDown();
        Looper.loop();
    }

    private void decode(byte[] data, int width, int height) {
        LuminanceSource source = cameraManager.buildLuminanceSource(data, width, height, false);
        Result result = null;
        // A null source means no decode attempt and a decode failed reply.
        if (source != null) {
            try {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // no code in this frame
            } finally {
                // The reader is reset after every attempt, found or not, so state from one frame
                // does not carry into the next.
                reader.reset();
            }
        }
        if (result != null) {
            Message message = Message.obtain(activity.getHandler(), R.id.decode_succeeded, result);
            Bundle bundle = new Bundle();
            // This requires buildLuminanceSource to return a BitmapLuminanceSource.
            bundle.putParcelable("barcode_bitmap", ((BitmapLuminanceSource) source).toBitmap());
            message.setData(bundle);
            message.sendToTarget();
        } else {
            // The scanner asks for the next frame on this reply.
            Message.obtain(activity.getHandler(), R.id.decode_failed).sendToTarget();
        }
    }
}
