/*
 * Drives the barcode component inside a launched test app. An SCXML route table sends page events
 * to x-barcode and sends each x-barcode answer back to a page function through x-html execute, and
 * each test then waits for that JavaScript to load in the page. The tests cover choosing among the
 * configured providers, a DataWedge-style broadcast reaching the page, a ZXing scan decoding a
 * synthetic QR preview frame, and a scan failing on cancel or on refused camera permission. The
 * FrameCamera shadow records in its static field the camera that was last given a preview
 * callback, so a test can push frames into it; tests reset that field to null before they wait on
 * it.
 */
package com.cydara.mmi.barcode.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cydara.cueme.launcher.TestContainer;
import com.cydara.test.TestApp;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** x-barcode from an app page through the IM, with the ZXing camera scanner and the DataWedge provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BarcodeScannerComponentTest.FrameCamera.class)
public class BarcodeScannerComponentTest {
    /**
     * The provider class names go into the launch configuration under the keys zxing and
     * datawedge, and setProvider chooses one by its key.
     */
    private static final String ZXING = "com.cydara.cueme.barcode.provider.zxing.ZXingScannerProvider";
    private static final String DATAWEDGE = "com.cydara.cueme.barcode.provider.motorola.MotorolaBarcodeScannerProvider";
    private TestApp app;

    @Before
    public void launch() throws Exception {
        // Before each test the device is given a single back-facing camera with id 0.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        List<String> routes = new ArrayList<>();
        // Each page event becomes five strings: the event, the component x-barcode, the same event
        // name, and the target and data taken from the event data.
        for (String event : new String[] {"getProvidersList", "setProvider", "enable", "disable", "scan", "cancel"}) {
            routes.addAll(Arrays.asList(event, "x-barcode", event, "_eventdata.target", "_eventdata.data"));
        }
        // Each answer is routed to x-html execute with its own name quoted as a string literal, so
        // for example barcodeData runs javascript:barcodeData(...) in the page.
        for (String answer : new String[] {"getProviderListResponse", "setProviderSuccess", "barcodeScanFail", "barcodeData",
                "barcode"}) {
            routes.addAll(Arrays.asList(answer, "x-html", "execute", "'" + answer + "'", "_eventdata.data"));
        }
        JSONObject providers = new JSONObject().put("zxing", ZXING).put("datawedge", DATAWEDGE);
        app = TestApp.launch(TestApp.scxml(routes.toArray(new String[0])),
                new JSONObject().put("configuration", new JSONObject().put("provider", providers)),
                BarcodeScannerComponent.class.getName());
    }

    @Test
    public void providersCanBeListedAndChosen() throws Exception {
        // Only the start of the list call is checked, because the order of the providers in the
        // answer is not fixed here.
        app.page.raiseEvent("getProvidersList", null, null);
        assertTrue(app.awaitScript("javascript:getProviderListResponse(["));
        app.page.raiseEvent("setProvider", "datawedge", "{}");
        assertTrue(app.awaitScript("javascript:setProviderSuccess()"));
        // A key that is not in the configuration gets barcodeScanFail rather than
        // setProviderSuccess.
        app.page.raiseEvent("setProvider", "nope", "{}");
        assertTrue(app.awaitScript("javascript:barcodeScanFail({"));

        app.page.raiseEvent("setProvider", "zxing", "{}");
        assertTrue(app.awaitScript("javascript:setProviderSuccess()"));
        app.page.raiseEvent("enable", null, null);
        assertTrue(app.awaitScript("javascript:barcodeScanFail({"));
    }

    @Test
    public void dataWedgeBroadcastReachesThePage() throws Exception {
        app.page.raiseEvent("setProvider", "datawedge", "{}");
        assertTrue(app.awaitScript("javascript:setProviderSuccess()"));
        app.page.raiseEvent("enable", null, null);
        // The pause and idle come before the broadcast, so that the scan raised just above has
        // been processed when the intent arrives.
        app.page.raiseEvent("scan", null, "{}");
        Thread.sleep(300);
        TestContainer.idle();
        // The intent carries an EAN-13 string with its label type and source as DataWedge extras,
        // and the page expects the data string quoted in barcode('4006381333931').
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.cydara.scanner.recv")
                .putExtra("com.motorolasolutions.emdk.datawedge.data_string", "4006381333931")
                .putExtra("com.motorolasolutions.emdk.datawedge.label_type", "LABEL-TYPE-EAN13")
                .putExtra("com.motorolasolutions.emdk.datawedge.source", "scanner"));
        assertTrue(app.awaitScript("javascript:barcode('4006381333931')"));

        // Disabling is followed by a pause and idle so that the provider's teardown runs inside
        // the test.
        app.page.raiseEvent("disable", null, null);
        Thread.sleep(300);
        TestContainer.idle();
    }

    /** The scanner's preview surface comes up, as the device makes it. */
    private void startPreview() throws Exception {
        View decor = app.container.activity.getWindow().getDecorView();
        // Waits until any SurfaceView appears under the decor view, then plays the device's part
        // by reporting the surface as created and sized 640x480.
        assertTrue(TestContainer.await(() -> TestApp.find(decor, SurfaceView.class, surface -> true) != null));
        SurfaceView preview = TestApp.find(decor, SurfaceView.class, surface -> true);
        // The callbacks are copied first because running them may add or remove callbacks, which
        // would change the list while it is being iterated.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(preview.getHolder());
            callback.surfaceChanged(preview.getHolder(), 0, 640, 480);
        }
    }

    /** The camera's preview frame (NV21) showing a QR code of the text across its middle. */
    private static byte[] frameWithCode(String text, int width, int height) throws Exception {
        // The QR matrix is a square whose side is half the height; with a 640x480 preview that is
        // 240 by 240.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height / 2, height / 2);
        // An NV21 frame is a width*height luma plane followed by interleaved chroma at half that
        // size: 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Centres the code; for 640x480 this gives left = (640-240)/2 = 200 and top = (480-240)/2
        // = 120.
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Only the luma plane is written: each dark module becomes 0 at
                    // row*width+column, and everything else stays 255.
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    /** The camera's part: it keeps the preview callback the scanner sets, to hand it frames. */
    @Implements(Camera.class)
    public static class FrameCamera extends ShadowCamera {
        /**
         * Shared between the shadow and the tests; a test resets it to null before it waits for a
         * new callback.
         */
        static FrameCamera last;
        /**
         * The Camera being shadowed, kept so the preview size can be read from its parameters.
         */
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void setPreviewCallback(Camera.PreviewCallback callback) {
            // The super call stores the callback, which is what later lets invokePreviewCallback
            // hand it frames.
            super.setPreviewCallback(callback);
            // A null callback clears the preview, so last moves only when a scanner sets a real
            // callback.
            if (callback != null) {
                last = this;
            }
        }

        Camera.Size previewSize() {
            // The frame must match the size the scanner configured, so it is read from the camera
            // instead of being fixed.
            return camera.getParameters().getPreviewSize();
        }
    }

    @Test
    public void zxingScanDecodesAPreviewFrame() throws Exception {
        // With the permission already granted, the scan opens the camera without asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FrameCamera.last = null;
        // The scanner's beep player, as the device has it ready.
        DataSource beep = DataSource.toDataSource("beep");
        // Registers the beep source with a duration of 100 ms and no preparation delay; the
        // listener gives every new player that source and the PREPARED state.
        ShadowMediaPlayer.addMediaInfo(beep, new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.doSetDataSource(beep);
            shadow.setState(ShadowMediaPlayer.State.PREPARED);
        });
        // The device's first camera faces front; a scan that names none opens the back one.
        ShadowCamera.clearCameraInfo();
        // Id 0 faces front and id 1 faces back, so the assertion on id 1 shows that a scan with no
        // data opens the back camera.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(id, info);
        }
        app.page.raiseEvent("scan", null, null);
        startPreview();
        assertTrue(TestContainer.await(() -> FrameCamera.last != null));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The surface goes away in the background and comes back: the scan goes on on the new one.
        SurfaceView preview = TestApp.find(app.container.activity.getWindow().getDecorView(), SurfaceView.class, surface -> true);
        // Only the destroyed callbacks run here; last is cleared next so that the wait sees the
        // callback set again on the new surface.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceDestroyed(preview.getHolder());
        }
        FrameCamera.last = null;
        startPreview();
        assertTrue(TestContainer.await(() -> FrameCamera.last != null));
        Camera.Size size = FrameCamera.last.previewSize();
        // The decoded text has to arrive in the page as barcodeData with a data field of item 42.
        FrameCamera.last.invokePreviewCallback(frameWithCode("item 42", size.width, size.height));
        assertTrue(app.awaitScript("javascript:barcodeData({\"data\":\"item 42\"})"));
    }

    @Test
    public void cancelAndRefusedPermissionFailTheScan() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.page.raiseEvent("scan", null, "{}");
        startPreview();
        // Cancelling the scan in progress is expected to fail it with error code 3001.
        app.page.raiseEvent("cancel", null, null);
        assertTrue(app.awaitScript("\"errorCode\":3001})"));

        // With the permission denied, the scan asks for it; the test answers that request as
        // denied and expects error code 8888.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        app.page.raiseEvent("scan", null, "{}");
        assertTrue(TestContainer.await(() -> shadowOf(app.container.activity).getLastRequestedPermission() != null));
        app.container.answerPermissions(shadowOf(app.container.activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(app.awaitScript("\"errorCode\":8888"));
    }
}
