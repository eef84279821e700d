/*
 * Drives FingerprintDialog through Robolectric. Each test builds a fresh LauncherActivity as host,
 * shows a dialog whose listener is the test itself, and reads its views by id. Timed behaviour is
 * checked by moving the paused main looper forward with later, so delays run without real waiting.
 * The listener callbacks append to heard, which lets the button test check which callbacks fired
 * and in what order.
 */
package com.cydara.cueme.device.biometrics.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cydara.cueme.device.biometrics.res.R;
import com.cydara.cueme.launcher.LauncherActivity;
import com.cydara.mmi.log.CuemeLogger;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The fingerprint prompt, shown by the test as its caller on the program's host. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintDialogTest implements FingerprintDialog.Listener {
    /**
     * Filled only by the two listener methods; JUnit makes a new test instance for each test, so
     * it starts empty every time.
     */
    private final List<String> heard = new ArrayList<>();
    private LauncherActivity host;

    @Before
    public void start() {
        host = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    public void onFingerprintDialogFallback(boolean intermediate) {
        heard.add("fallback");
    }

    public void onFingerprintDialogCanceled(boolean intermediate) {
        heard.add("canceled");
    }

    private FingerprintDialog show(String fallbackText) {
        // A null fallbackText gives the dialog no fallback label, and buttonsReachTheListener
        // relies on that to keep the button hidden.
        FingerprintDialog dialog = new FingerprintDialog(host, "Sign in", "Confirm it is you", "Touch the sensor",
                fallbackText, this, CuemeLogger.getLogger("test"));
        dialog.show();
        return dialog;
    }

    private static String status(FingerprintDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.fingerprint_status)).getText().toString();
    }

    private static void later(long millis) {
        // Runs the main-looper tasks that fall due within the given time, so posted delays fire as
        // if that much time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void showsItsTextsAndIcon() {
        FingerprintDialog dialog = show(null);
        assertEquals("Sign in", ((TextView) dialog.findViewById(R.id.fingerprint_title)).getText().toString());
        assertEquals("Confirm it is you", ((TextView) dialog.findViewById(R.id.fingerprint_description)).getText().toString());
        assertEquals("Touch the sensor", status(dialog));
        assertNotNull(((ImageButton) dialog.findViewById(R.id.fingerprint_icon)).getDrawable());
    }

    @Test
    public void statusChangesAndTheirFollowUps() {
        FingerprintDialog dialog = show(null);
        dialog.showError("Not recognised");
        assertEquals("Not recognised", status(dialog));
        // An error must also change the status text to the error color.
        assertEquals(Color.parseColor("#F4511E"), ((TextView) dialog.findViewById(R.id.fingerprint_status)).getCurrentTextColor());
        // The error must still show at 1900 ms and be gone by 2100 ms in all, which puts its reset
        // delay between those two times.
        later(1900);
        assertEquals("Not recognised", status(dialog));
        later(200);
        assertEquals("Touch the sensor", status(dialog));

        dialog.showTransientError("Too fast", false);
        // The transient error must likewise give way to the hint within 2100 ms, and the dialog
        // must stay open.
        later(2100);
        assertEquals("Touch the sensor", status(dialog));
        assertTrue(dialog.isShowing());

        dialog.showError("Not recognised");
        // resetStatus brings the hint back at once, without the wait.
        dialog.resetStatus();
        assertEquals("Touch the sensor", status(dialog));

        dialog.showSuccess("Recognised", false);
        assertEquals("Recognised", status(dialog));
        // After a success the dialog closes itself within 1100 ms.
        later(1100);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void buttonsReachTheListener() {
        FingerprintDialog dialog = show("Use password");
        Button fallback = (Button) dialog.findViewById(R.id.fingerprint_fallback);
        // With fallback text the button starts INVISIBLE, which keeps its space in the layout, and
        // showFallbackButton switches it on and off.
        assertEquals(View.INVISIBLE, fallback.getVisibility());
        dialog.showFallbackButton(true);
        assertEquals(View.VISIBLE, fallback.getVisibility());
        dialog.showFallbackButton(false);
        assertEquals(View.INVISIBLE, fallback.getVisibility());
        dialog.showFallbackButton(true);
        fallback.performClick();
        // A fallback click closes the dialog and must reach onFingerprintDialogFallback.
        assertFalse(dialog.isShowing());

        dialog = show(null);
        dialog.showFallbackButton(true);
        // Without fallback text, asking to show the button has no effect.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.fingerprint_fallback).getVisibility());
        dialog.findViewById(R.id.fingerprint_cancel).performClick();
        assertFalse(dialog.isShowing());
        // The order shows that the fallback click reported first and the cancel click second, and
        // that neither click reported twice.
        assertEquals("[fallback, canceled]", heard.toString());
    }
}
