/*
 * Checks the save job: each test launches its own app with one request route and two answer
 * routes, raises save, answers the permission prompt through answer and reads the outcome on the
 * page. A grant writes the data into the public Downloads folder and reports the file's absolute
 * path. A refusal reports the missing permission.
 */
package com.cydara.mmi.fileservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.cydara.cueme.launcher.TestContainer;
import com.cydara.test.TestApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The save job, from an app page through the IM, with the user answering the permission prompt. */
@RunWith(RobolectricTestRunner.class)
public class FileServiceComponentTest {

    private static TestApp launch() throws Exception {
        return TestApp.launch(TestApp.scxml("save", "x-file", "save", "_eventdata.target", "_eventdata.data",
                "saveSuccess", "x-html", "execute", "'onSaved'", "_eventdata.data",
                "saveFail", "x-html", "execute", "'onSaveFailed'", "_eventdata.data"),
                FileServiceComponent.class.getName());
    }

    /**
     * Waits for the prompt, requires it to carry SAVE_REQUEST_CODE, then answers it for
     * WRITE_EXTERNAL_STORAGE alone with the given result.
     */
    private static void answer(TestApp app, int result) throws Exception {
        assertTrue(TestContainer.await(() -> shadowOf(app.container.activity).getLastRequestedPermission() != null));
        assertEquals(FileServiceComponent.SAVE_REQUEST_CODE,
                shadowOf(app.container.activity).getLastRequestedPermission().requestCode);
        app.container.answerPermissions(FileServiceComponent.SAVE_REQUEST_CODE,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {result});
    }

    @Test
    public void grantedSaveWritesThePagesData() throws Exception {
        TestApp app = launch();
        app.page.raiseEvent("save", "notes", "{\"fileName\":\"notes.txt\",\"data\":\"hello file\"}");
        answer(app, PackageManager.PERMISSION_GRANTED);
        // The fileName is placed in the public Downloads folder; the page gets its absolute path
        // and the file holds the data as UTF-8.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
        assertTrue(app.awaitScript("javascript:onSaved('" + file.getAbsolutePath() + "')"));
        assertEquals("hello file", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void refusedPermissionFailsWithItsDetails() throws Exception {
        TestApp app = launch();
        app.page.raiseEvent("save", "notes", "{\"fileName\":\"notes.txt\",\"data\":\"x\"}");
        answer(app, PackageManager.PERMISSION_DENIED);
        // The failure names the required permission with isPermissionGranted false.
        assertTrue(app.awaitScript("javascript:onSaveFailed({\"success\":false,\"requiredPermissions\":[{"
                + "\"permission\":\"android.permission.WRITE_EXTERNAL_STORAGE\",\"isPermissionGranted\":false"));
    }
}
