/*
 * Runs the camera component end to end under Robolectric: a test raises a page event, the routes
 * built in launch carry it to x-camera, and each answer comes back through x-html as a javascript
 * call that the test awaits. PictureCamera replaces Camera's behaviour: it offers two picture
 * sizes, focuses at once and hands over a generated JPEG. It keeps the Parameters it returns in a
 * static field that the picture test reads. Once a capture starts, a test calls showPreview to
 * fire the surface callbacks, then clicks the overlay's ImageButtons or pauses the activity to
 * decide the outcome.
 */
package com.cydara.mmi.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.cydara.cueme.launcher.TestContainer;
import com.cydara.test.TestApp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** x-camera from an app page through the IM; the test plays the camera hardware through Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraComponentTest.PictureCamera.class)
public class CameraComponentTest {
    private TestApp app;

    /**
     * Encodes a blank 32x24 RGB image as JPEG into memory with ImageIO; the IOException is
     * rethrown unchecked so the shadow's callback can call this without a throws clause.
     */
    static byte[] jpeg() {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(32, 24, java.awt.image.BufferedImage.TYPE_INT_RGB),
                    "jpg", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The camera's part: it offers 1024x768 and 1024x576 pictures, autofocus succeeds and a picture
     * taken is a small JPEG.
     */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Holds the last Parameters handed out by getParameters, kept static so a test can read
         * back the picture size the component set on it.
         */
        static Camera.Parameters parameters;
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            // Adds the supported-sizes key that Camera.Parameters parses for
            // getSupportedPictureSizes; both sizes are 1024 wide, so only the height, 768 or 576,
            // shows which one the component chose.
            parameters = super.getParameters();
            parameters.set("picture-size-values", "1024x768,1024x576");
            return parameters;
        }

        @Implementation
        @Override
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Reports success at once on the caller's thread, so a capture that waits for focus
            // goes straight on to takePicture.
            callback.onAutoFocus(true, camera);
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Shutter comes first, then the JPEG, the order a device reports them in; the raw
            // callback is never called, and either of the other two may be null.
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(jpeg(), camera);
            }
        }
    }

    @Before
    public void launch() throws Exception {
        // Camera info is static in ShadowCamera, so it is cleared before id 0 is registered as
        // back-facing and id 1 as front-facing; cameraDevicesAreListed expects exactly those ids.
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Each route is five flat strings: event name, target, event at the target, then the
        // target and data expressions; the three requests go to x-camera.
        List<String> routes = new ArrayList<>();
        for (String event : new String[] {"getCameraDevices", "startPictureCapture", "startVideoCapture"}) {
            routes.addAll(Arrays.asList(event, "x-camera", event, "_eventdata.target", "_eventdata.data"));
        }
        for (String answer : new String[] {"cameraDevices", "getCameraDevicesFail", "onPictureCaptureComplete", "ImageData",
                "onPictureCaptureFail", "onPictureCaptureAborted", "onVideoCaptureComplete", "VideoFile", "onVideoCaptureFail",
                "onVideoCaptureAborted"}) {
            // Each answer goes to x-html's execute with its own quoted name and the event data,
            // which is the javascript call of that name the tests await.
            routes.addAll(Arrays.asList(answer, "x-html", "execute", "'" + answer + "'", "_eventdata.data"));
        }
        app = TestApp.launch(TestApp.scxml(routes.toArray(new String[0])), CameraComponent.class.getName());
    }

    /**
     * Grants on the application so the component's check passes without a prompt; the refusal test
     * skips this call so that a prompt appears.
     */
    private void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        return TestApp.find(view, type, found -> true);
    }

    /** The screen's preview surface comes up, as the device makes it. */
    private SurfaceView showPreview() throws Exception {
        // The preview view appears only after the start event is handled, so the test awaits it
        // and then looks it up again to use it.
        assertTrue(TestContainer.await(() -> find(app.container.activity.getWindow().getDecorView(), SurfaceView.class) != null));
        SurfaceView preview = find(app.container.activity.getWindow().getDecorView(), SurfaceView.class);
        SurfaceHolder holder = preview.getHolder();
        // The callback list is copied so that a callback which adds or removes callbacks cannot
        // break the loop; created runs before changed, with a 640x480 surface.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 640, 480);
        }
        return preview;
    }

    @Test
    public void cameraDevicesAreListed() throws Exception {
        grant(Manifest.permission.CAMERA);
        // Empty data lists starting from camera 0 (back); "front" picks camera 1.
        app.page.raiseEvent("getCameraDevices", null, "");
        assertTrue(app.awaitScript("javascript:cameraDevices([{\"cameraId\":0,\"facing\":\"back\""));
        app.page.raiseEvent("getCameraDevices", null, "front");
        assertTrue(app.awaitScript("javascript:cameraDevices([{\"cameraId\":1,\"facing\":\"front\""));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp")
    public void pictureIsCapturedAndReachesThePage() throws Exception {
        grant(Manifest.permission.CAMERA);
        app.page.raiseEvent("startPictureCapture", "pic", "{\"cameraId\":0}");
        SurfaceView preview = showPreview();
        // A second start while one capture is open must fail and must leave the first preview
        // attached.
        app.page.raiseEvent("startPictureCapture", "again", "{\"cameraId\":0}");
        assertTrue(app.awaitScript("javascript:onPictureCaptureFail("));
        assertTrue(preview.isAttachedToWindow());
        // The first ImageButton in the tree is used as the shutter.
        ImageButton shutter = find(app.container.activity.getWindow().getDecorView(), ImageButton.class);
        shutter.performClick();
        assertTrue(app.awaitScript("javascript:onPictureCaptureComplete()"));
        assertTrue(app.awaitScript("javascript:ImageData('"));
        // A height of 768 shows that the component set 1024x768 and not 1024x576 from the offered
        // list.
        assertEquals(768, PictureCamera.parameters.getPictureSize().height);
    }

    /** The three jobs share the refusal path (requestRuntimePermissions); the picture takes it here. */
    @Test
    public void permissionRefusedFailsTheCapture() throws Exception {
        // With no grant the component must ask: the test waits for the request, answers it as
        // denied with the request code the activity recorded, and expects error code 8888.
        app.page.raiseEvent("startPictureCapture", "x", "{}");
        assertTrue(TestContainer.await(() -> shadowOf(app.container.activity).getLastRequestedPermission() != null));
        app.container.answerPermissions(shadowOf(app.container.activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(app.awaitScript("javascript:onPictureCaptureFail({\"errorCode\":8888"));
    }

    @Test
    public void closingThePreviewCancelsAndPausingAborts() throws Exception {
        grant(Manifest.permission.CAMERA);
        app.page.raiseEvent("startPictureCapture", "pic", "{\"cameraId\":0}");
        showPreview();
        java.util.List<ImageButton> buttons = new ArrayList<>();
        collect(app.container.activity.getWindow().getDecorView(), buttons);
        // The last collected button acts as the close control; closing reports a fail with no
        // data.
        buttons.get(buttons.size() - 1).performClick();
        assertTrue(app.awaitScript("javascript:onPictureCaptureFail()"));

        app.page.raiseEvent("startPictureCapture", "pic", "{\"cameraId\":0}");
        showPreview();
        // Pausing the activity during a second capture reports an abort instead.
        app.container.controller.pause();
        assertTrue(app.awaitScript("javascript:onPictureCaptureAborted()"));

        app.container.controller.resume();
        // After resume a preview comes up again with no new event, and its shutter still delivers
        // the picture.
        showPreview();
        find(app.container.activity.getWindow().getDecorView(), ImageButton.class).performClick();
        assertTrue(app.awaitScript("javascript:ImageData('"));
        // After 1.5 s and an idle, loaded must not find an ImageData script, so the picture is not
        // delivered a second time.
        Thread.sleep(1500);
        TestContainer.idle();
        assertFalse(TestContainer.loaded(app.webView, "javascript:ImageData('"));
    }

    @Test
    public void videoIsRecordedWithTheAudioLockTaken() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        File folder = new File(app.container.activity.getFilesDir(), "videos");
        app.page.raiseEvent("startVideoCapture", null, "{\"cameraId\":0,\"proposedFileName\":\"" + folder + "\"}");
        showPreview();
        // A fresh AudioRecorder must get null from acquireLock while the video preview is up.
        assertNull(new com.cydara.cueme.platform.audio.AudioRecorder(null, com.cydara.mmi.log.CuemeLogger.getLogger("test"))
                .acquireLock());
        java.util.List<ImageButton> buttons = new ArrayList<>();
        collect(app.container.activity.getWindow().getDecorView(), buttons);
        // The last button toggles recording: one click starts, the idle lets that run, and the
        // second click stops and completes the capture.
        ImageButton record = buttons.get(buttons.size() - 1);
        record.performClick();
        TestContainer.idle();
        record.performClick();
        assertTrue(app.awaitScript("javascript:onVideoCaptureComplete()"));
        // The reported file lies under the proposed folder.
        assertTrue(app.awaitScript("javascript:VideoFile('" + folder));
        View screen = app.container.activity.getWindow().getDecorView();
        // When recording ends the preview is removed and the app's own WebView is still on screen.
        assertTrue(TestContainer.await(() -> find(screen, SurfaceView.class) == null));
        assertNotNull(TestApp.find(screen, android.webkit.WebView.class, page -> page == app.webView));
    }

    /**
     * Walks the tree depth first, each parent before its children, so buttons are listed in view
     * order; ZoomButton subclasses ImageButton and is left out, and for a view that is not a group
     * the loop runs zero times.
     */
    private static void collect(View view, java.util.List<ImageButton> buttons) {
        if (view instanceof ImageButton && !(view instanceof android.widget.ZoomButton)) {
            buttons.add((ImageButton) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), buttons);
        }
    }
}
